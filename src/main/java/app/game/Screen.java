/*
 * Lifecycle contract for a screen: show, hide, refresh, paint, timed update, dispose.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Base screen interface.
 */
public interface Screen {

    void onShow();

    void onHide();

    void onRefresh();

    void paint(Graphics g);

    int update(int frameDelta);

    void onDispose();

}
