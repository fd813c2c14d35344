/*
 * Stand-in for the Nokia UI sound API, which no package registry serves. It holds the tone data
 * and the play state SoundClip sets; it makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int gain;
    private int loops = -1;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        if (data != null) {
            loops = loop;
        }
    }

    public void stop() {
        loops = -1;
    }

    public void release() {
        stop();
        data = null;
    }
}
