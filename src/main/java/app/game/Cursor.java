package app.game;

/**
 * Holds a pair of cursor offsets.
 */
public final class Cursor {
    int offsetY;
    int offsetX;

    /**
     * The host argument is not used.
     */
    public Cursor(GameScreen host) {

    }
}
