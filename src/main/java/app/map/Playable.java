package app.map;

/**
 * A sound that LevelLoader can play, stop and release.
 */
public interface Playable {

    void play(boolean loop);

    void stopAll();

    void release();
}
