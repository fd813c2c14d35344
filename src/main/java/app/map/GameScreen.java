/*
 * Runs the front-end menu screens. It loads the title and backdrop images, starts menu music, and
 * keeps the shared GameState2 tables (current state, selection, labels, items, actions) in step
 * with the sound, vibration and save-slot settings. Every change of state goes through
 * layoutScreen, which computes a target panel height and the content positions. paint then eases
 * the panel from its current height toward that target, and draws the contents only once animStep
 * is back at -1. While the panel animates, pollInput leaves keys alone; otherwise it handles text
 * entry, slot choice and scrolling text itself, or returns a code that the caller feeds back
 * through handleAction and updateLayout.
 */
package app.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameState2 {

    /**
     * images[0] is drawn only in state 25 and images[1] behind every other state; initScreen loads
     * them once and destroy releases them.
     */
    private Image[] images;
    /**
     * Metrics are scaled from a 320x240 design; at 320x240, panelWidth is 200 and halfPanelWidth
     * is 100. These static initializers run once when the class loads, so the Screen size
     * must already be set when GameScreen is first used.
     */
    private static int panelWidth = 200 * Screen.designHeight / 240;
    
    private static int halfPanelWidth  = panelWidth >> 1;
    /**
     * At 320 px wide these are 240 and 280; layoutScreen uses them as the complete panel height
     * for states 3 and 5.
     */
    private static int helpPanelHeight    = 240 * Screen.designWidth / 320;
    private static int creditsPanelHeight = 280 * Screen.designWidth / 320;

    public static final int gapX            = 4 * Screen.designWidth / 320;
    public static final int gapY            = 4 * Screen.designWidth / 320;
    private static int marginX              = 6 * Screen.designWidth / 320;
    private static int marginY              = 6 * Screen.designWidth / 320;
    /**
     * The panel is centred on Screen.centerX, so centerX always equals Screen.centerX (when
     * halfPanelWidth is added back); centred labels and items use it.
     */
    private static int panelX               = Screen.centerX - halfPanelWidth;
    private static int centerX              = panelX + halfPanelWidth;
    /**
     * These shifts are negative, so subtracting them in layoutScreen widens textWidth; at a height
     * of 240 each is -4, which adds 8 in total.
     */
    private static int leftInset            = -4 * Screen.designHeight / 240;
    private static int rightInset           = -4 * Screen.designHeight / 240;
    private static int bottomGapY           = 4 * Screen.designHeight / 240;
    private static int topGapY              = 4 * Screen.designHeight / 240;
    private static int rowPadding           = 6 * Screen.designWidth / 320;
    private static int iconGap              = 2 * Screen.designWidth / 320;
    private static int itemGap              = 1 * Screen.designWidth / 320;
    private static int titleGap             = 8 * Screen.designWidth / 320;
    /**
     * Layout results written by layoutScreen and read by paint and by the ImageUtil.setup calls.
     */
    private int panelTop;
    /**
     * currentHeight is the panel height drawn now; startHeight and targetHeight are the two ends
     * of the running resize.
     */
    private int currentHeight;
    private int startHeight;
    private int targetHeight;
    /**
     * -1 means the panel is settled; any other value is frame time elapsed in the resize, advanced
     * by paint until it reaches 250.
     */
    private int animStep;
    private int textX;
    private int textWidth;
    private int bottomY;
    /**
     * Vertical extent of the content below the label; it is added into targetHeight and passed as
     * the area height to ImageUtil.setup and BitmapFont.drawText.
     */
    private int itemWidth;
    /**
     * Distance from Screen.designWidth at which the blinking hint is drawn in state 25.
     */
    private static final int bottomHintOffset = 30 * Screen.designWidth / 320;

    public final int initScreen() {
        // Images are loaded only on the first call; destroy nulls the array so the next init
        // reloads them.
        if (images == null) {
            images = new Image[2];
            images[0] = ImageUtil.loadImage(1, 0);
            images[1] = ImageUtil.loadImage(1, 1);
        }
        
        LevelLoader.playByName(1, 0, 0);
        
        // Zeroing all three heights makes the first layout grow the panel from nothing.
        targetHeight = 0;
        currentHeight = 0;
        startHeight = 0;

        // A null labelTable means the menu is not loaded yet, so loading the menu, starting music
        // and reading settings happen only then.
        if (GameState2.labelTable == null) {
            GameState2.loadMenu("/main.mnu");
            if (GameState.soundOn) {
                LevelLoader.play(1, true);
            }
            GameState.readSettings();
        }

        // The initial state is taken from GameState.menuState.
        enterScreen(GameState.menuState);
        
        // Row 2 shows the on or off string for each current setting; handleAction flips between
        // the same id pairs when the user toggles them.
        GameState2.itemTable[2][0] = GameState.soundOn     ? 239 : 238;
        GameState2.itemTable[2][1] = GameState.vibrationOn ? 275 : 274;
        GameState.hasSavedSlots();
        
        // An empty slot maps to action 8, which clears the text field for a new name. An occupied
        // slot maps to 11, for which handleAction does nothing further.
        for (int slot = 0; slot < 3; slot++) {
            GameState2.actionTable[10][slot] = GameState.isEmptySlot(slot) ? 8 : 11;
        }
        
        // Backdrops are loaded once; a failed load is swallowed and leaves them null, so the next
        // initScreen tries again.
        if (Camera.touchBarImage == null) {
            try {
                Camera.touchBarImage = Image.createImage("/TBR1.png");
                Camera.touchBarImageAlt = Image.createImage("/TBR2.png");
            } catch (Exception e) {
            }
        }
        
        return 0;
    }

    public final void clearSound() {
        LevelLoader.stopAll();
    }

    public final void restartSound() {
        if (GameState.soundOn) {
            LevelLoader.play(1, true);
        }
    }

    /**
     * Switches to the state with the selection on its first entry. For state 5 it also starts the
     * credits text, using the textX, bottomY, textWidth and itemWidth just computed, so
     * layoutScreen must run first.
     */
    private void enterScreen(int state) {
        GameState2.currentState = state;
        GameState2.selectedIndex = 0;
        layoutScreen(state);
        
        if (state == 5) {
            ImageUtil.setup(GameState.credits, textX, bottomY, textWidth, itemWidth, 1, 1);
        }
    }

    /**
     * Target height is the badge margins plus rowPadding, titleGap, label height and content
     * height, and the panel is then centred vertically. For example, state 10 at 320 px wide with
     * 16 px item rows gets content 2*1 + 3*16 = 50. currentHeight is left untouched so paint can
     * animate from it.
     */
    private void layoutScreen(int state) {
        // State 25 has no panel; marking it settled lets pollInput accept keys at once.
        if (state == 25) {
            animStep = -1;
            return;
        }
        
        textX = panelX + GameState.getLeftBorderWidth() + leftInset;
        textWidth = panelWidth - GameState.getLeftBorderWidth() - leftInset - rightInset - GameState.getRightBorderWidth();
        // Starting from the height shown now makes one screen's panel resize into the next instead
        // of restarting from zero.
        startHeight = currentHeight;
        animStep = 0;
        
        targetHeight = GameState.getTopBorderHeight() + rowPadding + titleGap + GameState.getBottomBorderHeight();
        
        int labelHeight = 0;
        // Label id -1 means no title. The gap below the title is counted only when items,
        // scrolling text or the record table follow it.
        if (state < 24 && GameState2.labelTable[state][0] != -1) {
            labelHeight = labelHeight + BitmapFont.cellHeights[0];
            if (GameState2.itemTable[state].length > 0 || isScrollingText(state) || state == 4) {
                labelHeight += iconGap;
            }
        }
        targetHeight += labelHeight;
        
        if (state < 24) {
            switch (state) {
                case 3:
                case 5:
                    // itemWidth takes whatever makes targetHeight come out exactly at helpPanelHeight
                    // for state 3 or creditsPanelHeight for state 5, for example 240 or 280 at 320 px
                    // wide.
                    itemWidth = (state == 3 ? helpPanelHeight : creditsPanelHeight) - targetHeight;
                    break;
                case 4:
                    // Five record rows with four gaps, matching the record loop in paint.
                    itemWidth = (itemGap << 2) + (BitmapFont.cellHeights[1] * 5);
                    break;
                case 8:
                    // Text entry reserves two item-font rows.
                    itemWidth = BitmapFont.cellHeights[1] << 1;
                    break;
                case 10:
                    itemWidth = (itemGap << 1) + (BitmapFont.cellHeights[1] * 3);
                    break;
                default:
                    if (state >= 14 && state <= 22) {
                        // States 14 to 22 show string ids 172 to 180 wrapped to textWidth; state
                        // 16, for example, measures id 174.
                        itemWidth = BitmapFont.measureIdHeight(state - 14 + 172, textWidth);
                    } else {
                        // n items with n-1 gaps between them; 4 items with 16 px rows and a 1 px
                        // gap give 3 + 64 = 67.
                        itemWidth = (GameState2.itemTable[state].length - 1) * itemGap
                                + (BitmapFont.cellHeights[1] * GameState2.itemTable[state].length);
                    }
                    break;
            }
        }
        
        targetHeight += itemWidth;
        // Half the target height sits above Screen.centerY.
        panelTop = Screen.centerY - (targetHeight >> 1);
        // bottomY is the top of the content area, below the badge, padding and label. titleGap and
        // getBottomBorderHeight are counted in targetHeight but fall below the content.
        bottomY = panelTop + GameState.getTopBorderHeight() + rowPadding + labelHeight;
    }

    /**
     * True for the two scrolling-text states, which also get the gap after their label.
     */
    private static boolean isScrollingText(int state) {
        if (state == 3) return true;
        if (state == 5) return true;
        return false;
    }

    /**
     * Returns 0 when there is nothing for the caller. Otherwise it returns a code from the
     * consumed key: 1 or 2 from masks 128 and 48 on plain menus, 4 and 3 from keys 1 and 4, 1 when
     * scrolling text ends. While the panel animates, no key is consumed.
     */
    public final int pollInput() {
        if (animStep != -1) {
            return 0;
        }
        
        if (GameState2.currentState == 25) {
            // On the title, any key in this mask leads to state 0.
            if (Camera.consumeKey(1048575)) {
                enterScreen(0);
                GameState2.selectedIndex = 0;
            }
        } else if (GameState2.currentState == 8) {
            // Text input state
            if (Camera.consumeKey(128)) {
                return 1;
            }
            
            // A pause of over one second since the last key makes the next multitap key append a
            // character instead of cycling one.
            TextInput.resetMultitapIfExpired(System.currentTimeMillis());
            
            // Keys 1<<8 to 1<<17 (256 to 131072) are the multitap keys; TextInput maps each to
            // a keyTable group, so 1024 gives group 2. Digits 2, 4, 5, 6 and 8 also carry a
            // direction or fire bit (Camera.mapKey), so they are read first and that bit cleared.
            if (Camera.typedKey == 0) {
                for (int i = 8; i <= 17; i++) {
                    int key = 1 << i;
                    if (Camera.consumeKey(key)) {
                        if (key == 1024) Camera.clearKeys(1);
                        if (key == 4096) Camera.clearKeys(8);
                        if (key == 16384) Camera.clearKeys(2);
                        if (key == 65536) Camera.clearKeys(4);
                        if (key == 8192) Camera.clearKeys(16);
                        TextInput.pressKey(key, 8);
                    }
                }
            }
            
            // Key 8 sets typedKey to 8 so that the branch below deletes a character.
            if (Camera.consumeKey(8)) {
                Camera.typedKey = 8;
            }
            
            // While typedKey is set, the listed key bits are consumed and their paired masks
            // cleared so they do not also type. Then typedKey 8 deletes the last character, and
            // any other non-zero value sends code 0, which ends the multitap run in TextInput.
            if (Camera.typedKey != 0) {
                int mask;
                mask = 1024;   if (Camera.consumeKey(mask)) { Camera.clearKeys(1); }
                mask = 4096;   if (Camera.consumeKey(mask)) { Camera.clearKeys(8); }
                mask = 16384;  if (Camera.consumeKey(mask)) { Camera.clearKeys(2); }
                mask = 65536;  if (Camera.consumeKey(mask)) { Camera.clearKeys(4); }
                mask = 8192;   if (Camera.consumeKey(mask)) { Camera.clearKeys(16); }
                
                if (Math.abs(Camera.typedKey) == 8) {
                    TextInput.deleteLast();
                } else {
                    TextInput.pressKey(0, 8);
                }
                Camera.typedKey = 0;
            } else {
                // Only one of keys 1, 4 and 2 acts per poll; TextInput uses them to append or step
                // letters.
                if (Camera.consumeKey(1)) {
                    TextInput.pressKey(1, 8);
                } else if (Camera.consumeKey(4)) {
                    TextInput.pressKey(4, 8);
                } else if (Camera.consumeKey(2)) {
                    TextInput.pressKey(2, 8);
                }
                
                if (Camera.consumeKey(262144)) {
                    TextInput.deleteLast();
                }
            }
            
            // Confirming needs a non-empty name. The text is kept in Camera2.playerName for state
            // 9, whose negative label id draws it.
            if (Camera.consumeKey(48) && TextInput.getText().length() > 0) {
                Camera2.playerName = TextInput.getText();
                enterScreen(9);
            }
        } else if (GameState2.currentState == 23) {
            // This runs on every poll while state 23 is current, each time clearing nextScene and
            // saving settings.
            Camera.openPlatformUrl();
            GameState2.nextScene = 0;
            GameState.writeSettings();
            SaveStore.sync(false);
        } else if (GameState2.currentState == 10) {
            if (Camera.consumeKey(128)) {
                return 1;
            }
            // The three slots wrap: up from 0 goes to 2, and down from 2 goes to 0.
            if (Camera.consumeKey(1)) {
                if (--GameState2.selectedIndex < 0) {
                    GameState2.selectedIndex = 2;
                }
            } else if (Camera.consumeKey(4)) {
                if (++GameState2.selectedIndex >= 3) {
                    GameState2.selectedIndex = 0;
                }
            }
            if (Camera.consumeKey(48)) {
                // saveSlot holds the chosen slot index; handleAction's target 31 later resets
                // that slot.
                GameState.saveSlot = GameState2.selectedIndex;
                Camera2.playerName = GameState.slotNames[GameState2.selectedIndex];
                return 2;
            }
        } else if (GameState2.currentState == 5 || GameState2.currentState == 3) {
            // An odd tick result from the scrolling text leaves the screen.
            if ((ImageUtil.tick() & 1) != 0) {
                return 1;
            }
        } else if (GameState2.currentState == 4) {
            if (Camera.consumeKey(176)) {
                return 1;
            }
        } else if (GameState2.currentState >= 14 && GameState2.currentState <= 22) {
            if (Camera.consumeKey(176)) {
                return 1;
            }
        } else {
            if (Camera.consumeKey(128)) {
                return 1;
            }
            if (Camera.consumeKey(48)) {
                return 2;
            }
            if (Camera.consumeKey(1)) {
                return 4;
            }
            if (Camera.consumeKey(4)) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * First applies the setting named by the action id, then follows up according to the
     * actionTable target of the chosen cell, and always returns true. Toggles rewrite the selected
     * item so its label flips; pressing 238, for example, turns sound on and the item becomes 239.
     */
    protected final boolean handleAction(int colIndex, int rowIndex, int action) {
        switch (action) {
            case 238:
            case 239:
                GameState.soundOn = !GameState.soundOn;
                GameState2.itemTable[GameState2.currentState][GameState2.selectedIndex] = GameState.soundOn ? 239 : 238;
                if (GameState.soundOn) {
                    LevelLoader.play(1, true);
                } else {
                    LevelLoader.stop(1);
                }
                GameState.writeSettings();
                SaveStore.sync(false);
                break;
                
            case 274:
            case 275:
                GameState.vibrationOn = !GameState.vibrationOn;
                GameState2.itemTable[GameState2.currentState][GameState2.selectedIndex] = GameState.vibrationOn ? 275 : 274;
                if (GameState.vibrationOn) {
                    Camera.vibrate(400);
                }
                GameState.writeSettings();
                SaveStore.sync(false);
                break;
                
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159:
                // Ids 154 to 159 select variants 0 to 5; 156 selects variant 2.
                StringTable.load((byte) (action - 154));
                updateItem(1, GameState2.currentState, GameState2.selectedIndex);
                GameState.writeSettings();
                SaveStore.sync(false);
                break;
                
            default:
                // Target 29 gets its layout through enterScreen below; every other target is laid
                // out here.
                if (GameState2.actionTable[colIndex][rowIndex] != 29) {
                    layoutScreen(GameState2.actionTable[colIndex][rowIndex]);
                }
                break;
        }
        
        // The follow-up runs for every action, toggles included, and is keyed on the target state
        // of the chosen cell.
        if (GameState2.actionTable[colIndex][rowIndex] == 5 || GameState2.actionTable[colIndex][rowIndex] == 3) {
            String text = (GameState2.actionTable[colIndex][rowIndex] == 5) 
                    ? GameState.credits : StringTable.get(131);
            ImageUtil.setup(text, textX, bottomY, textWidth, itemWidth, 1, 1);
        } else if (GameState2.actionTable[colIndex][rowIndex] == 8) {
            resetText();
        } else if (GameState2.actionTable[colIndex][rowIndex] == 11) {
            // no further action
        } else if (GameState2.actionTable[colIndex][rowIndex] == 26) {
            GameState2.nextScene = 0;
            GameState.writeSettings();
            SaveStore.sync(false);
        } else if (GameState2.actionTable[colIndex][rowIndex] == 32 
                || GameState2.actionTable[colIndex][rowIndex] == 31) {
            if (GameState2.actionTable[colIndex][rowIndex] == 31) {
                // The chosen entry becomes a single bit, so index 2 gives 4. The slot picked on
                // screen 10 is reset and saved before nextScene moves to 3.
                Camera2.difficulty = 1 << GameState2.selectedIndex;
                GameState.resetSlot(GameState.saveSlot);
                SaveStore.sync(false);
                Camera2.newGame = true;
            } else {
                Camera2.newGame = false;
            }
            GameState2.nextScene = 3;
        } else if (GameState2.actionTable[colIndex][rowIndex] == 29) {
            resetText();
            enterScreen(8);
        }
        
        return true;
    }

    /**
     * Leaving a scrolling-text screen stops its text; then the panel is laid out for actionIndex,
     * but only when state is below 24.
     */
    protected final boolean updateLayout(int state, int actionIndex) {
        if (state == 5 || state == 3) {
            ImageUtil.resetText();
        }
        if (state < 24) {
            layoutScreen(actionIndex);
        }
        return true;
    }

    /**
     * State 25 draws the title image and a blinking hint; every other state draws the backdrop and
     * the panel. While animStep is not -1, only the resizing panel is drawn and the animation
     * advances. Contents appear once it reaches 250 and snaps to targetHeight.
     */
    public final void paint(Graphics g) {
        ImageUtil.clipToView();

        
        if (GameState2.currentState == 25) {
            g.drawImage(images[0], Screen.centerX - (images[0].getWidth() >> 1), 0, 0);
            
            // The hint shows for half of every 256 time units: totalTime 400 gives 144 and is
            // shown, while 300 gives 44 and is hidden.
            if ((Camera.totalTime & 0xff) >= 128) {
                BitmapFont.selectFont(1);
                BitmapFont.setFrame(0);
                BitmapFont.drawString(
                        StringTable.get(225),
                        Screen.centerX,
                        Screen.designWidth - bottomHintOffset,
                        9);
            }
        } else {
            g.drawImage(images[1], Screen.centerX - (images[1].getWidth() >> 1), 0, 0);
            int y;
            
            if (animStep == -1) {
                y = panelTop;
                // The text entry panel is drawn 25 higher and 50 taller than its layout; y gets
                // those 25 back further down so the content lines up.
                if (GameState2.currentState == 8) {
                    y -= 25;
                    GameState.drawPanel(g, panelX, y, panelWidth, currentHeight + 50);
                } else {
                    GameState.drawPanel(g, panelX, y, panelWidth, currentHeight);
                }
                
                y += GameState.getTopBorderHeight() + rowPadding;
                
                if (GameState2.currentState < 24) {
                    int labelId = GameState2.labelTable[GameState2.currentState][0];
                    if (labelId != -1) {
                        BitmapFont.selectFont(0);
                        BitmapFont.setFrame(0);
                        
                        // A negative id other than -1 shows the user's entered text instead of a
                        // table string.
                        if (labelId < 0) {
                            BitmapFont.drawString(Camera2.playerName, centerX, y, 1);
                        } else {
                            BitmapFont.drawString(StringTable.get(labelId), centerX, y, 1);
                        }
                        
                        y += BitmapFont.cellHeights[0];
                        if (GameState2.itemTable[GameState2.currentState].length > 0) {
                            y += iconGap;
                        }
                    }
                }
                
                if (GameState2.currentState == 8) {
                    y += 25;
                }
                
                BitmapFont.selectFont(1);
                
                if (GameState2.currentState == 4) {
                    // Names are drawn from textX and scores end at textX + textWidth, with one
                    // itemGap between rows.
                    for (int i = 0; i < 5; i++) {
                        BitmapFont.setFrame(2);
                        BitmapFont.drawString((new StringBuffer()).append("").append(GameState.recordNames[i]).toString(), textX, y, 0);
                        BitmapFont.setFrame(1);
                        BitmapFont.drawString((new StringBuffer()).append("").append(GameState.recordScores[i]).toString(), textX + textWidth, y, 2);
                        y += BitmapFont.cellHeights[1];
                        if (i < 4) {
                            y += itemGap;
                        }
                    }
                    ImageUtil.drawIndicatorPair(g, 5, 4);
                } else if (GameState2.currentState == 10) {
                    BitmapFont.setFrame(0);
                    
                    for (int i = 0; i < 3; i++) {
                        if (GameState2.selectedIndex == i) {
                            GameState.drawBar(g, textX, y, textWidth, BitmapFont.currentCellHeight);
                            BitmapFont.setFrame(2);
                        } else {
                            BitmapFont.setFrame(0);
                        }
                        
                        // A null name marks an empty slot, shown as string 76.
                        if (GameState.slotNames[i] == null) {
                            BitmapFont.drawString(StringTable.get(76), Screen.centerX, y, 1);
                        } else {
                            BitmapFont.drawString(GameState.slotNames[i], Screen.centerX, y, 1);
                        }
                        
                        y += BitmapFont.cellHeights[1];
                        if (i < 4) {
                            y += itemGap;
                        }
                    }
                    
                    ImageUtil.drawIndicatorPair(g, 5, 4);
                } else if (isScrollingText(GameState2.currentState)) {
                    // State 5 uses the gap and state 3 the margin, 4 and 6 respectively at 320 px
                    // wide.
                    int gapXVal = (GameState2.currentState == 5) ? gapX : marginX;
                    int gapYVal = (GameState2.currentState == 5) ? gapY : marginY;
                    
                    ImageUtil.drawPanel(g, gapXVal, gapYVal, 4933395, 4933395);
                    ImageUtil.drawBar(g);
                } else if (GameState2.currentState == 8) {
                    // The box width is both gaps plus nine line heights plus 8; a line height of
                    // 10 gives 4 + 98 + 4 = 106, centred on centerX.
                    int lineCount = 9;
                    int maxLineHeight = lineCount * BitmapFont.currentLineHeight + 8;
                    int totalHeight = bottomGapY + maxLineHeight + topGapY;
                    
                    ImageUtil.clipToView();
                    g.setColor(0xF0E02);
                    g.fillRect(centerX - (totalHeight >> 1), y, totalHeight, BitmapFont.currentCellHeight);
                    g.setColor(0x2F251A);
                    g.drawRect(centerX - (totalHeight >> 1), y, totalHeight - 1, BitmapFont.currentCellHeight - 1);
                    
                    BitmapFont.setFrame(2);
                    String lastChar = "";
                    
                    if (TextInput.getText().length() > 0) {
                        lastChar = TextInput.getText().substring(TextInput.getText().length() - 1);
                    }
                    
                    BitmapFont.drawString(TextInput.getText(), centerX - (maxLineHeight >> 1), y, 0);
                    // The two indicators sit 20 below and 20 above the left edge of the last
                    // character: the text start minus 3, plus the text width, minus the last
                    // character's width. Widths of 20 and 10 put them 7 right of the start.
                    ImageUtil.drawIndicator(g, 8, centerX - (maxLineHeight >> 1) - 3 + BitmapFont.measureWidth(TextInput.getText()) - BitmapFont.measureWidth(lastChar), y + 20);
                    ImageUtil.drawIndicator(g, 9, centerX - (maxLineHeight >> 1) - 3 + BitmapFont.measureWidth(TextInput.getText()) - BitmapFont.measureWidth(lastChar), y - 20);
                    BitmapFont.setFrame(1);
                    ImageUtil.drawIndicatorPair(g, 5, 4);
                } else if (GameState2.currentState == 13) {
                    paintItems(g, y, true);
                    ImageUtil.drawIndicatorPair(g, 5, 4);
                } else if (GameState2.currentState >= 14 && GameState2.currentState <= 22) {
                    BitmapFont.setFrame(1);
                    // This is the same id that layoutScreen measured, so the text fits the
                    // reserved height.
                    BitmapFont.drawText(StringTable.get(GameState2.currentState - 14 + 172), textX, y, textWidth, itemWidth, 1);
                    ImageUtil.drawIndicatorPair(g, 5, 4);
                } else {
                    paintItems(g, y, false);
                    ImageUtil.drawIndicatorPair(g, 5, 4);
                }
            } else {
                // Advances the resize by the frame time; at 250 the panel snaps to its target and
                // is marked settled, so the next frame draws the contents and pollInput accepts
                // keys again.
                animStep += Camera.frameDelta;
                if (animStep >= 250) {
                    animStep = -1;
                    currentHeight = targetHeight;
                } else {
                    // Eases from startHeight toward targetHeight over 250 units, shrinking when
                    // the target is smaller.
                    currentHeight = startHeight + GameState.easeOutQuad(animStep, 0, targetHeight - startHeight, 250);
                }
                
                if (GameState2.currentState == 8) {
                    GameState.drawPanel(g, panelX, Screen.centerY - (currentHeight >> 1) - 25, panelWidth, currentHeight + 50);
                } else {
                    GameState.drawPanel(g, panelX, Screen.centerY - (currentHeight >> 1), panelWidth, currentHeight);
                }
            }
        }
    }

    /**
     * Draws the current state's items downward from y. The low 16 bits of each entry give its
     * string id, and bit 0x40000000 hides the entry without advancing y. Hidden entries keep their
     * index, so selectedIndex and flagMask bits still count table positions. With alignLeft, the
     * highlight is a solid fill, text starts at textX, and an icon marks rows whose bit is set in
     * Camera2.flagMask; otherwise text is centred and highlighted with drawBar.
     */
    private void paintItems(Graphics g, int y, boolean alignLeft) {
        for (int i = 0; i < GameState2.itemTable[GameState2.currentState].length; i++) {
            if ((GameState2.itemTable[GameState2.currentState][i] & 0x40000000) != 0) {
                continue;
            }
            
            if (GameState2.selectedIndex == i) {
                if (alignLeft) {
                    ImageUtil.clipToView();
                    g.setColor(0x2F251A);
                    g.fillRect(textX, y, textWidth, BitmapFont.currentCellHeight);
                } else {
                    GameState.drawBar(g, textX, y, textWidth, BitmapFont.currentCellHeight);
                }
                BitmapFont.setFrame(2);
            } else {
                BitmapFont.setFrame(0);
            }
            
            String itemText = StringTable.get(
                    GameState2.itemTable[GameState2.currentState][i] & 0xFFFF);
            
            if (alignLeft) {
                BitmapFont.drawString(itemText, textX, y, 0);
                
                if ((Camera2.flagMask & (1 << i)) != 0) {
                    GameState.imageBank.drawFrame(textX + textWidth, y, 10);
                }
            } else {
                BitmapFont.drawString(itemText, centerX, y, 1);
            }
            
            y += BitmapFont.cellHeights[1];
            // Gaps go only between items, matching the item-height formula in layoutScreen.
            if (i < GameState2.itemTable[GameState2.currentState].length - 1) {
                y += itemGap;
            }
        }
    }

    /**
     * Empties the name and clears pending keys in mask 0xfffff, so nothing already queued is read
     * by the text-entry branch of pollInput.
     */
    private static void resetText() {
        TextInput.setText("");
        Camera.clearKeys(0xfffff);
    }

    /**
     * Nulling images makes the next initScreen reload them; audio is stopped and released and the
     * shared tables are cleared.
     */
    public final void destroy() {
        ByteUtil.releaseImages(images);
        images = null;
        LevelLoader.stopAll();
        LevelLoader.release();
        GameState2.clearTables();
        System.gc();
        System.gc();
    }
}
