package app.map;

/** The gameplay screen's message box: pickup messages, the active power-up and hint pages. */
public final class MessageBox {

    /** The message shown, or null for none. */
    public String text;
    /** Bit value 4 freezes the world while a hint page is shown (Actor.advance tests it). */
    public int flags;
    /** Style of the message (index into GameState.bonusDurations and bonusFlags). */
    public int style;
    /** Time left to show the message, in ms. */
    public int timer;
    public int argA;
    public int argB;
    /** The active power-up: 0 none, 2 reward A, 3 reward B. */
    public int mode;
    /** The hint page shown, or -1 for none. */
    public int page = -1;

    public final void show(int style, String text, int a, int b) {
        this.style = style;
        this.text = text;
        this.argA = a;
        this.argB = b;
        this.timer = GameState.bonusDurations[style];
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /** Shows hint page p when hints are on; the world stays frozen until a key is pressed. */
    public final void setPage(int p) {
        if (Camera2.showHints) {
            this.page = p;
            this.flags |= 4;
        }
    }
}
