package app.map;

import javax.microedition.lcdui.Graphics;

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
    public int font;
    public int fontFrame;
    /** The active power-up: 0 none, 2 reward A, 3 reward B. */
    public int mode;
    /** The hint page shown, or -1 for none. */
    public int page = -1;

    public final void show(int style, String text, int font, int fontFrame) {
        this.style = style;
        this.text = text;
        this.font = font;
        this.fontFrame = fontFrame;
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
            // only a key pressed from now on closes the page
            Camera.clearKeys(0xFFFFF);
        }
    }

    /**
     * Draws the active power-up's name at the top, then the hint page with "press a key", or the
     * message in its font and font frame, on a panel when its style asks for one (bonusFlags).
     */
    public final void paint(Graphics g) {
        if (mode != 0) {
            BitmapFont.selectFont(2);
            BitmapFont.setFrame(0);
            BitmapFont.drawId(148 + mode, Screen.centerX, 14, 1);
        }
        if (page >= 0) {
            GameState.drawPanel(g, 10, Screen.quarterHeight, Screen.viewWidth - 20, Screen.centerY);
            BitmapFont.selectFont(1);
            BitmapFont.setFrame(0);
            BitmapFont.drawText(StringTable.get(172 + page), 14, Screen.quarterHeight + 4, Screen.viewWidth - 28, Screen.centerY - 24, 1);
            BitmapFont.drawId(225, Screen.centerX, Screen.quarterHeight + Screen.centerY - 16, 1);
        } else if (text != null) {
            if (GameState.bonusFlags[style]) {
                GameState.drawPanel(g, 10, Screen.centerY - 12, Screen.viewWidth - 20, 24);
            }
            BitmapFont.selectFont(font);
            BitmapFont.setFrame(fontFrame);
            BitmapFont.drawText(text, 14, Screen.centerY - 8, Screen.viewWidth - 28, 16, 1);
        }
    }
}
