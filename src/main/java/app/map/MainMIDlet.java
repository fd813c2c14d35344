/*
 * Builds one Camera canvas on first start, puts it on the display each start, and passes pauses to
 * it.
 */
package app.map;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game canvas, which runs the scenes.
 */
public final class MainMIDlet extends MIDlet {
    private Camera camera;

    protected void startApp() {
        // The platform calls startApp again when resuming, so the existing canvas is kept.
        if (camera == null) {
            camera = new Camera(this);
        }
        Display.getDisplay(this).setCurrent(camera);
    }

    protected void pauseApp() {
        camera.pause();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
