/*
 * Menu screen driven by the MenuData scene, option and action tables. init loads the tables and
 * background on first use and enters the saved scene. enterScene and layoutScene compute a centred
 * panel and cache its content rectangle in fields that paint and the icon drawing reuse. pollInput
 * handles the title, text-entry, 0x17 and slot scenes itself and reports codes for the rest.
 * onCommand and onSelect apply toggles and action-table steps, and dispose frees what init loaded.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen: loads menus from .mnu resources, handles navigation
 * and draws the menu panel for the current scene.
 */
public final class GameMenu extends MenuData {

    private static int panelWidth;        // menu panel width
    private static int panelHalf; // half of the panel width

    /**
     * Sizes scale a 320-pixel-wide reference and are fixed when the class initialises, so 4 * 240
     * / 320 = 3 on a 240-pixel screen; Gfx must already hold the screen size by then.
     */
    public static final int itemGap = 4 * Gfx.screenWidth / 320;

    public static final int rowGap = 4 * Gfx.screenWidth / 320;

    private static int topPadding = 6 * Gfx.screenWidth / 320;
    private static int bottomPadding = 6 * Gfx.screenWidth / 320;
    private static int boxLeft; // panel left edge

    private static int labelX; // panel center X for labels
    private int boxHeight;
    private int boxTop;
    private int contentX;            // cached left X of current menu content
    private int contentWidth;        // cached width of current menu content
    private int contentHeight;
    private int contentY;            // cached top Y where items start drawing

    private static int leftOffset;
    private static int topOffset;

    private static int rowHeight;
    private static int separatorHeight; // gap below title row


    // ===== Constants/Fields =====
    private static int leftColumnX;       // total box height in scene 3
    private static int rightColumnX;      // total box height in scene 5
    private static final int iconSize = 12 * Gfx.screenWidth / 320;
    private static int bottomOffset;
    private static int rightOffset;
    private static int smallGap;
    private static int titleGap ;

    static {
        // Panel width follows screen height (200 at 240, 266 at 320). labelX is centerX -
        // panelHalf + panelHalf, which is simply centerX.
        panelWidth = 200 * Gfx.screenHeight / 240;
        panelHalf = panelWidth >> 1;
        leftColumnX = 240 * Gfx.screenWidth / 320;
        rightColumnX = 280 * Gfx.screenWidth / 320;

        leftOffset = -4 * Gfx.screenHeight / 240;
        topOffset = -4 * Gfx.screenHeight / 240;
        rightOffset = 4 * Gfx.screenHeight / 240;
        bottomOffset = 4 * Gfx.screenHeight / 240;

        rowHeight = 6 * Gfx.screenWidth / 320;
        separatorHeight = 2 * Gfx.screenWidth / 320;
        smallGap = 1 * Gfx.screenWidth / 320;
        titleGap = 8 * Gfx.screenWidth / 320;

        boxLeft = Gfx.centerX - panelHalf;
        labelX = boxLeft + panelHalf;


    }

    private Image[] images;

    /**
     * Sound is started and settings read only when the menu tables are first loaded. After
     * entering the saved scene, options[2][0] is set to the sound label matching soundOn. Each of
     * the three slots gets action 0x08 (clear text input in onCommand) when unlocked or 0x0b when
     * locked.
     */
    public final int init() {
        if (images == null) {
            images = new Image[1];
            images[0] = Gfx.loadImage(1, 0);
        }
        Gfx.setPalette(0, 0, 0);
        boxHeight = 0;

        if (MenuData.sceneData == null) {
            MenuData.load("/main.mnu");
            if (GameState.soundOn) Gfx.playSound(0, true);
            GameState.loadSettings();
        }

        enterScene(GameState.sceneId);
        MenuData.options[2][0] = GameState.soundOn ? 0xef : 0xee;
        GameState.refreshSlots();
        for (int i = 0; i < 3; i++) {
            MenuData.actions[10][i] = GameState.isSlotUnlocked(i) ? 0x08 : 0x0b;
        }
        return 0;
    }

    // ══════════════════════════════════════════════════════════
    //  生命周期 (Lifecycle)
    // ══════════════════════════════════════════════════════════
    public final void pause() {
        Gfx.releaseResources();
    }

    public final void restart() {
        if (GameState.soundOn) Gfx.playSound(0, true);
    }

    // ==========================================
    // UI 导航与场景进入 (UI Navigation)
    // ==========================================
    private void enterScene(int index) {
        // Scene 5 draws its icon now because paint only adds the HUD and footer for it.
        MenuData.scene = index;
        MenuData.cursor = 0;

        layoutScene(index);

        if (index == 5) {
            Gfx.drawIcon(GameState.iconName, contentX, contentY, contentWidth, contentHeight, 0, 0);
        }
    }

    /**
     * The panel height is a fixed frame of 6 + rowHeight + titleGap + 6 (26 at width 320), plus a
     * title line when the scene has a name, plus a content height per scene. Only geometry changes
     * here, not MenuData.scene.
     */
    private void layoutScene(int index) {
        if (index == 0x19) return;
        // At screen height 240 both offsets are -4, so contentX is boxLeft + 4 and contentWidth is
        // 200 - 8 + 4 + 4 - 8 = 192.
        contentX = boxLeft + 8 + leftOffset;
        contentWidth = panelWidth - 8 - leftOffset - topOffset - 8;
        int title = 0;
        boxHeight = 6 + rowHeight + titleGap + 6;


        // The separator is added when the scene has options or is scene 3, 4 or 5, which paint
        // fills with their own content.
        if (index < 0x18 && MenuData.sceneData[index][0] != -1) {
            title = title + Gfx.lineHeights[0];

            if (MenuData.options[index].length > 0 || isSpecialScene(index) || index == 4)
                title += separatorHeight;
        }

        boxHeight += title;

        if (index < 0x18) {

            switch (index) {
                // Scene 4 holds five rows with four gaps, scene 8 two lines, and scene 10 three
                // rows with two gaps.
                case 3:
                    contentHeight = leftColumnX - boxHeight;
                    break;
                case 5:
                    contentHeight = rightColumnX - boxHeight;
                    break;
                case 4:
                    contentHeight = (Gfx.lineHeights[0]) * 5 + (smallGap << 2);
                    break;
                case 8:
                    contentHeight = Gfx.lineHeights[0] << 1;
                    break;
                case 10:
                    contentHeight = (Gfx.lineHeights[0]) * 3 + (smallGap << 1);
                    break;
                default: {
                    // Text scenes 0xe to 0x16 are sized by Gfx.fitWidth of string 0xac + (index -
                    // 0xe) at contentWidth. Other scenes get n rows with n - 1 gaps, so three rows
                    // of 14 with gap 1 give 44.
                    if (index >= 0xe && index <= 0x16) {
                        contentHeight = Gfx.fitWidth(0xac + (index - 0xe), contentWidth);
                        break;
                    }
                    contentHeight = (Gfx.lineHeights[0]) * MenuData.options[index].length + (smallGap * (MenuData.options[index].length - 1));
                }
            }
        }

        boxHeight += contentHeight;

        // The panel is centred on centerY, and contentY is where item drawing starts below the
        // frame and title.
        boxTop = Gfx.centerY - (boxHeight >> 1);

        contentY = (boxTop + 6 + rowHeight) + title;
    }

    private static boolean isSpecialScene(int index) {
        if (index == 3) return true;
        if (index == 5) return true;
        return false;
    }

    // ══════════════════════════════════════════════════════════
    //  输入轮询 (Input Polling)
    //  Scene-dependent key handling; returns 0=none, 1=back, 2=confirm, 3=down, 4=up
    // ══════════════════════════════════════════════════════════
    public final int pollInput() {
        // On the title scene, any key in the 20-bit mask goes to scene 0 and still reports 0.
        if (MenuData.scene == 0x19) {
            if (Gfx.isKeyHeld(0x000FFFFF)) {
                enterScene(0);
                MenuData.cursor = 0;
            }
        } else if (MenuData.scene == 8) {
            // Scene 8 is text entry. Confirm with non-empty text stores it as the level name and
            // moves to scene 9.
            if (Gfx.isKeyHeld(0x80))
                return 1;
            Gfx.updateTimer(System.currentTimeMillis());


            // While keyBits holds a value, five keys add fixed bits. A total of exactly plus or
            // minus 8 clears the input, any other total is consumed, and keyBits is reset for the
            // next poll.
            if (Gfx.keyBits != 0) {
                if (Gfx.isKeyHeld(1024))
                    Gfx.addKeyBits(1);

                if (Gfx.isKeyHeld(4096))
                    Gfx.addKeyBits(8);

                if (Gfx.isKeyHeld(16384))
                    Gfx.addKeyBits(2);

                if (Gfx.isKeyHeld(65536))
                    Gfx.addKeyBits(4);

                if (Gfx.isKeyHeld(8192))
                    Gfx.addKeyBits(16);

                if (Math.abs(Gfx.keyBits) == 8)
                    Gfx.clearInput();
                else
                    Gfx.consumeKeys(0, 8);
                Gfx.keyBits = 0;
            } else {
                // Otherwise each held key from 1 << 8 to 1 << 17 is consumed, with 4096 and 8192
                // first adding 8 and 16, and 1 << 18 clears the input.
                for (int i = 8; i <= 17; i++) {
                    int bit = (1 << i);
                    if (Gfx.isKeyHeld(bit)) {
                        if (bit == 4096)
                            Gfx.addKeyBits(8);

                        if (bit == 8192)
                            Gfx.addKeyBits(16);

                        Gfx.consumeKeys(bit, 8);
                    }
                }
                if (Gfx.isKeyHeld(0x00040000))
                    Gfx.clearInput();
            }

            if (Gfx.isKeyHeld(48)
                    && Gfx.getText().length() > 0) {
                GameScreen.levelName = Gfx.getText();
                enterScene(9);
            }
        } else if (MenuData.scene == 0x17) {
            // This runs on every poll while scene 0x17 is shown, resetting Gfx, setting menu state
            // 0 and saving settings.
            Gfx.reset();
            MenuData.state = 0;
            GameState.saveSettings();
            Gfx.playMusic(false);
        } else if (MenuData.scene == 0xa) {
            if (Gfx.isKeyHeld(0x80))
                return 1;

            // Up and down wrap over the three slots, so up from 0 gives 2.
            if (Gfx.isKeyHeld(1)) {
                MenuData.cursor--;
                if (MenuData.cursor < 0) MenuData.cursor = 2;
            } else if (Gfx.isKeyHeld(4)) {
                MenuData.cursor++;
                if (MenuData.cursor >= 3) MenuData.cursor = 0;
            }

            if (Gfx.isKeyHeld(48)) {
                GameState.selectedSlot = MenuData.cursor;
                GameScreen.levelName = GameState.slotNames[MenuData.cursor];
                return 2;
            }
        } else if (MenuData.scene == 5 || MenuData.scene == 3) {
            if ((Gfx.getPadState() & 0x1) != 0)
                return 1;
        } else if (MenuData.scene == 4) {
            // Mask 176 is the back mask 128 combined with the confirm mask 48.
            if (Gfx.isKeyHeld(176))
                return 1;
        } else if (MenuData.scene >= 0xe && MenuData.scene <= 0x16) {
            if (Gfx.isKeyHeld(176))
                return 1;
        } else {


            // Back is tested first, so it wins over confirm if both are held.
            if (Gfx.isKeyHeld(128))
                return 1;

            if (Gfx.isKeyHeld(48))
                return 2;

            if (Gfx.isKeyHeld(1))
                return 4;

            if (Gfx.isKeyHeld(4))
                return 3;
        }


        return 0;
    }

    // ══════════════════════════════════════════════════════════
    //  导航/动作框架 (Navigation & Action Framework)
    // ══════════════════════════════════════════════════════════
    protected final boolean onCommand(int itemIndex, int tag, int param) {
        // Parameters 0x9a to 0x9f pick slot 0 to 5. 0xee/0xef flip sound and 0x112/0x113 flip
        // hints, each also rewriting the option label at the cursor, and all three save settings.
        // Any other value re-lays out for the scene in the action table unless that action is
        // 0x1D, which opens text entry below.
        switch (param) {
            case 0x9a:
            case 0x9b:
            case 0x9c:
            case 0x9d:
            case 0x9e:
            case 0x9f: {
                Gfx.setSlot((byte) (param - 0x9a));
                activate(1, MenuData.scene, MenuData.cursor);
                GameState.saveSettings();
                Gfx.playMusic(false);
                break;
            }
            case 0xee:
            case 0xef:
                GameState.soundOn = !GameState.soundOn;
                MenuData.options[MenuData.scene][MenuData.cursor] = GameState.soundOn ? 0xef : 0xee;
                if (GameState.soundOn)
                    Gfx.playSound(0, true);
                else
                    Gfx.stopSound(0);

                GameState.saveSettings();
                Gfx.playMusic(false);
                break;
            case 0x112:
            case 0x113:
                GameState.hintOn = !GameState.hintOn;
                MenuData.options[MenuData.scene][MenuData.cursor] = GameState.hintOn ? 0x113 : 0x112;
                GameState.saveSettings();
                Gfx.playMusic(false);
                break;

            default:
                if (MenuData.actions[itemIndex][tag] != 0x1D) {
                    layoutScene(MenuData.actions[itemIndex][tag]);
                }
                break;
        }


        // The action table then adds its own step regardless of the parameter. 0x05 and 0x03 draw
        // the saved icon or string 0x83 into the content area, 0x08 clears text input, and 0x0b
        // does nothing. 0x1a sets menu state 0, and 0x1f and 0x20 set state 3.
        if (MenuData.actions[itemIndex][tag] == 0x05 || MenuData.actions[itemIndex][tag] == 0x03) {

            String name = null;

            if (MenuData.actions[itemIndex][tag] == 0x05) {
                name = GameState.iconName;
            } else {
                name = Gfx.getString(0x83);
            }
            Gfx.drawIcon(name, contentX, contentY, contentWidth, contentHeight, 0, 0);

        } else if (MenuData.actions[itemIndex][tag] == 0x08) {
            clearText();
        } else if (MenuData.actions[itemIndex][tag] != 0x0b) {

            if (MenuData.actions[itemIndex][tag] == 0x1a) {

                MenuData.state = 0;
                GameState.saveSettings();
                Gfx.playMusic(false);

            } else if (MenuData.actions[itemIndex][tag] == 0x20 || MenuData.actions[itemIndex][tag] == 0x1f) {

                if (MenuData.actions[itemIndex][tag] == 0x1f) {
                    // The cursor row becomes a one-hot bit, so row 2 gives 4.
                    GameScreen.selectedBits = (1 << MenuData.cursor);
                    GameState.applyItem(GameState.selectedSlot);
                    Gfx.playMusic(false);
                    GameScreen.fading = true;
                } else {
                    GameScreen.fading = false;
                }

                MenuData.state = 3;
            } else if (MenuData.actions[itemIndex][tag] == 0x1d) {
                clearText();
                enterScene(0x8);
            }
        }


        return true;
    }

    /**
     * Items 3 and 5 clear the panel first; layout then follows tag for item indexes below 0x18.
     */
    protected final boolean onSelect(int itemIndex, int tag) {
        if (itemIndex == 0x05 || itemIndex == 0x03) {
            Gfx.clearPanel();
        }
        if (itemIndex < 0x18) {
            layoutScene(tag);
        }
        return true;
    }

    // ══════════════════════════════════════════════════════════
    //  渲染 (Rendering)
    //  Panel + label + item list; switches between the title screen (0x19)
    //  and standard menu rendering based on scene ID
    // ══════════════════════════════════════════════════════════
    public final void paint(Graphics g) {
        Gfx.resetClip();

        if (MenuData.scene == 0x19) {
            // The prompt shows while blinkTimer's low byte is 128 or more, which is half of every
            // 256-tick cycle.
            g.drawImage(images[0], Gfx.centerX - (images[0].getWidth() >> 1), 0, 0);

            if (((Gfx.blinkTimer & 0xff) >= 128)) {
                Gfx.setFont(0);
                Gfx.setColor(0);
                Gfx.drawText(Gfx.getString(0xe1), Gfx.centerX, (Gfx.screenHeight - iconSize), 9);
            }
            return;
        }

        g.drawImage(images[0], Gfx.centerX - (images[0].getWidth() >> 1), 0, 0);

        GameState.drawHeader(g, boxLeft, boxTop, panelWidth, boxHeight);

        // yOff starts where contentY does before the title, so the title row and its separator are
        // added here.
        int yOff = boxTop + (6 + rowHeight);

        if (MenuData.scene < 0x18) {
            int nameId = MenuData.sceneData[MenuData.scene][0];
            if (nameId != -1) {
                Gfx.setFont(0);
                Gfx.setColor(0);
                if (nameId < 0)
                    Gfx.drawText(GameScreen.levelName.toUpperCase(), labelX, yOff, 1);
                else Gfx.drawText(Gfx.getString(nameId).toUpperCase(), labelX, yOff, 1);

                yOff += Gfx.lineHeights[0];

                if (MenuData.options[MenuData.scene].length > 0) yOff += separatorHeight;
            }
        }

        Gfx.setFont(0);
        if (MenuData.scene == 4) {
            // Five rows of left and right values, with the right ones at the content's right edge
            // using anchor 2 and the four gaps layoutScene reserved.
            for (int i = 0; i < 5; i++) {
                Gfx.setColor(0);
                Gfx.drawText("" + GameState.leftValues[i], contentX, yOff, 0);

                Gfx.setColor(0);
                Gfx.drawText("" + GameState.rightValues[i], contentX + contentWidth, yOff, 2);

                yOff += Gfx.lineHeights[0];
                if (i < 4)
                    yOff += smallGap;

            }
            Gfx.drawBox(g, 5, 4);
            return;
        } else if (MenuData.scene == 0xa) {
            Gfx.setColor(0);

            for (int i = 0; i < 3; i++) {
                // The cursor slot gets the selection bar, and an empty slot shows string 0x4c.
                if (MenuData.cursor == i) {
                    GameState.drawSelection(g, contentX, yOff, contentWidth, Gfx.lineHeight);
                }
                Gfx.setColor(0);
                if (GameState.slotNames[i] == null)
                    Gfx.drawText(Gfx.getString(0x4c), Gfx.centerX, yOff, 1);
                else
                    Gfx.drawText(GameState.slotNames[i], Gfx.centerX, yOff, 1);

                yOff += Gfx.lineHeights[0];

                if (i < 4)
                    yOff += smallGap;
            }

            Gfx.drawBox(g, 5, 4);
            return;
        } else if (isSpecialScene(MenuData.scene)) {
            Gfx.drawHud(g);

            Gfx.drawFooter(g);
            return;
        } else if (MenuData.scene == 8) {

            // The field is sized for nine characters plus 8. The underscore shows while keyState
            // bit 8 is clear and the text is under 8 characters, so it disappears at 8.
            int fw = Gfx.charWidth * 9 + 8;
            int tw = rightOffset + fw + bottomOffset;

            Gfx.resetClip();
            g.setColor(0x0f0e02);
            g.fillRect(labelX - (tw >> 1), yOff, tw, Gfx.lineHeight);
            g.setColor(0x2f251a);
            g.drawRect(labelX - (tw >> 1), yOff, tw - 1, Gfx.lineHeight - 1);
            Gfx.setColor(0);
            Gfx.drawText(Gfx.getText() + ((Gfx.keyState & 0x100) == 0 && Gfx.getText().length() < 8 ? "_" : ""), labelX - (fw >> 1), yOff, 0);
            Gfx.setColor(0);
            Gfx.drawText(Gfx.getString(0x52), Gfx.centerX, yOff + Gfx.lineHeight, 1);


            Gfx.drawBox(g, 5, 4);
            return;
        } else if (MenuData.scene == 13) {
            paintItems(g, yOff, true);
            Gfx.drawBox(g, 5, 4);
            return;
        } else if (MenuData.scene >= 0xe && MenuData.scene <= 0x16) {
            Gfx.setColor(0);

            Gfx.drawRow(Gfx.getString(0xac + (MenuData.scene - 0xe)), contentX, yOff, contentWidth, contentHeight, 1);
            Gfx.drawBox(g, 5, 4);
            return;
        }

        paintItems(g, yOff, false);
        Gfx.drawBox(g, 5, 4);

    }

    /**
     * Draws the scene's options downward from yOff, with the text id taken from the low 16 bits.
     * List mode (five true) gives the cursor row a flat fill, left-aligns rows and adds a marker
     * after row i when bit i of GameScreen.collected is set. Otherwise rows centre on labelX over
     * the standard selection bar.
     */
    private void paintItems(Graphics g, int yOff, boolean five) {
        for (int i = 0; i < MenuData.options[MenuData.scene].length; i++) {
            // Entries with bit 30 take no space but keep their index, so the cursor and collected
            // bits still use the full option index.
            if ((MenuData.options[MenuData.scene][i] & 0x40000000) != 0) continue;

            if (MenuData.cursor == i) {

                if (five) {
                    Gfx.resetClip();
                    g.setColor(0x2f251a);
                    g.fillRect(contentX, yOff, contentWidth, Gfx.lineHeight);
                } else {
                    GameState.drawSelection(g, contentX, yOff, contentWidth, Gfx.lineHeight);
                }

                Gfx.setColor(0);
            } else {
                Gfx.setColor(0);
            }

            String text = Gfx.getString((MenuData.options[MenuData.scene][i]) & 0xffff);

            if (five) {
                Gfx.drawText(text, contentX, yOff, 0);
                if ((GameScreen.collected & (1 << i)) != 0)
                    Gfx.drawText("(" + 0x48 + ")", contentX + Gfx.textWidth(text), yOff, 0);
            } else {
                Gfx.drawText(text, labelX, yOff, 1);
            }

            yOff += Gfx.lineHeights[0];
            if (i < MenuData.options[MenuData.scene].length - 1)
                yOff += smallGap;
        }
    }

    /**
     * Used before text entry and by the 0x08 action of unlocked slots.
     */
    private static void clearText() {
        Gfx.setText("");
        Gfx.addKeyBits(0x000FFFFF);
    }

    /**
     * images is nulled so a later init reloads the background.
     */
    public final void dispose() {
        Gfx.freeImages(images);
        images = null;
        Gfx.releaseResources();
        Gfx.clearTextBuffers();
        MenuData.clear();
        System.gc();
        System.gc();
    }
}
