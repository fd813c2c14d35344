/*
 * Static int fields that hold the screen's metrics for any code to read; nothing in this class
 * assigns them, so each stays zero until other code writes it.
 */
package app.map;

/**
 * Screen metrics, written by Camera.sizeChanged.
 */
public final class Screen {
    public static int designWidth;
    public static int designHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;
    public static int eighthWidth;
    public static int eighthWidthAlt;
    public static int sixteenthWidth;
    public static int sixteenthWidthAlt;
    public static int quarterHeight;
    public static int eighthHeight;
    public static int sixteenthHeight;
}
