/*
 * Plays one named sound at a time, and each play stops what is sounding and reloads. The name MENU
 * opens /MENU.mid as a looping MMAPI Player. Any other name reads up to 100 bytes of /<name>.dat
 * into a buffer shared by all instances and plays it as a Nokia Sound. stopAll stops both, and
 * release also frees the Sound.
 */
package app.map;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Sound player: Nokia Sound for .dat tone data and an MMAPI Player
 * for the looping MENU MIDI track.
 */
public final class SoundClip implements Playable {

    private static byte[] buffer = new byte[100];
    private String name;
    private Player player;
    private Sound sound;

    public SoundClip() {
        this.player = null;
    }

    public final void setName(String s) {
        name = s;
        this.sound = null;
    }

    /**
     * Loads the named sound; returns true when the MIDI player was started.
     */
    private boolean load(String name) {
        // Any failure returns false with sound left null, so play then does nothing.
        try {
            sound = null;

            if (name.equals("MENU")) {
                // An earlier MIDI player is closed before the new one starts with loop count -1,
                // which repeats without end.
                if (player != null) {
                    player.stop();
                    player.deallocate();
                    player.close();
                    player = null;
                }
                InputStream is = getClass().getResourceAsStream("/" + name + ".mid");
                player = Manager.createPlayer(is, "audio/midi");
                player.realize();
                player.prefetch();
                player.setLoopCount(-1);
                player.start();
                return true;

            }

            DataInputStream sr = new DataInputStream(buffer.getClass().getResourceAsStream("/" + name + ".dat"));
            // A fresh buffer is read until it is full or the data ends; the rest stays zero.
            buffer = new byte[100];
            for (int n = 0, read; (read = sr.read(buffer, n, buffer.length - n)) > 0; n += read) {
            }
            sr.close();

            sound = new Sound(buffer, 1);
            sound.setGain(0xff);
            return false;

        } catch (Exception exception) {
            return false;
        }
    }

    public final void play(boolean loop) {
        stopAll();

        if (!GameState.soundOn) {
            return;
        }

        // A started MIDI track ends play here. Otherwise the freshly loaded tone data plays,
        // looping until stopped with 0 or once with 1.
        if (load(name)) return;

        if (sound == null) return;

        sound.init(buffer, 1);

        if (loop) {
            sound.play(0);
        } else {
            sound.play(1);
        }

    }

    public final void stopAll() {
        if (sound != null) sound.stop();
        if (player != null) {
            // MediaException and any other error while closing the player are ignored.
            try {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            } catch (MediaException e) {

            } catch (Exception e2) {


            }
        }

    }

    public final void release() {
        stopAll();
        if (sound != null) {
            sound.release();
            sound = null;
        }
    }
}
