package app.map;

import javax.microedition.lcdui.Graphics;

/**
 * A scene that Camera runs: update returns the id of the scene to run next (1 loading, 2 menu,
 * 3 game); any other id quits, because GameState.createState returns null for it.
 */
public interface Updatable {

    void start();

    int update(int dt);

    void paint(Graphics g);

    void pause();

    void resume();

    void release();
}
