/*
 * Keeps the game's global state in static fields: settings, a five-entry high-score table,
 * save-slot data, screen-layout constants and the shared image bank. The settings, scores and
 * slots are copied to and from the shared byte buffer SaveStore.data at fixed offsets.
 * initDefaults rebuilds that buffer, and the read methods then fill the fields from it. The write
 * methods change only the buffer; only initDefaults, resetSlot and addRecord call SaveStore.sync.
 * The static initializer scales the layout values from Screen's design size once, and the drawing
 * helpers need ensureImages to have loaded imageBank first.
 */
package app.map;

import javax.microedition.lcdui.Graphics;

public final class GameState {
    /**
     * The jad's default-lang, or -1 when there is none; initDefaults stores it in the language
     * byte, and readSettings turns -1 into 0.
     */
    public static byte defaultLanguage = -1;
    /**
     * Filled from save byte 0 by readSettings, which maps -1 to 0, so after that call it is never
     * -1.
     */
    public static byte language;
    /**
     * readSettings treats any nonzero save byte as on, and writeSettings stores these flags back
     * as exactly 1 or 0.
     */
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static int[] fieldSizes = {
        2, 2, 2, 4, 2, 4, 4, 4, 2, 4, 4
    };
    public static String[] stageNames = {
        "LOGO", "MENU", "JUN1",
        "JUN2", "CIT1", "CIT2",
        "BOSS", "YWIN", "YLOS"
    };
    public static String version = "0.16.0";
    public static String credits;
    public static int saveSlot;
    public static int menuState;
    public static TileCache tileCache;
    public static final int[] fontFrameCounts = {
        2, 3, 1
    };
    /**
     * Stays null until ensureImages loads it; drawPanel, drawBar and the border getters all
     * dereference it.
     */
    public static SpriteAnimation imageBank;
    /**
     * Mirrors save bytes 3..52 and is kept in descending score order, with index 0 holding the
     * best score; addRecord's insertion relies on that order.
     */
    public static String[] recordNames = new String[5];
    public static short[] recordScores = new short[5];
    /**
     * hasSavedSlots fills only indices 0..2, storing null for an empty slot; the other two entries
     * are not touched in this class.
     */
    public static String[] slotNames = new String[5];
    /**
     * Holds what ByteUtil.readString returns for an all-zero 8-byte field, so a slot whose name
     * bytes were zeroed by initDefaults counts as empty.
     */
    private static String emptyName;
    public static final int panelWidth;
    private static int panelHalfWidth;
    public static final int panelRightX;
    public static final int titleOffsetY;
    public static final int titleOffsetX;
    public static final int menuMarginX;
    public static final int menuGapX;
    public static final int menuGapY;
    public static final int menuSpacingX;
    public static final int menuWidth;
    public static final int labelOffsetY;
    public static final int labelOffsetX;
    public static final int iconOffsetY;
    public static final int iconMarginX;
    public static final int iconMarginY;
    public static final int boardSize;
    public static final int boardHalfSize;
    public static final int boardHeight;
    private static int boardHalfHeight;
    public static final int boardRightX;
    public static final int scoreOffsetY;
    public static final int scoreOffsetX;
    public static final int scoreMarginY;
    private static int barThickness;
    public static final int barOffsetX;
    public static final int barMarginX;
    public static final int barMarginY;
    public static final int barSpacing;
    public static final int[] stageDelays = {
        750, 2500, 1250,
        1000, 1000, 1000
    };
    public static final int hudOffsetY;
    public static final int hudSpacing;
    public static final int[] bonusDurations = {
        750, 1500, 1500,
        2000
    };
    public static final boolean[] bonusFlags = {
        true, false, true,
        false
    };
    private static int centerX;
    private static int rightGap;
    public static final int rightColumnX;
    public static final int cursorOffsetX;
    public static final int cursorOffsetY;
    private static int nameOffsetX;
    private static int nameOffsetY;
    public static final int nameX;
    public static final int nameY;
    private static int rowHeight;
    public static final int rowHalfHeight;
    public static final int rowRemainder;
    public static final int rowPadX;
    public static final int rowPadY;
    public static final int rowGapX;
    public static final int rowGapY;
    public static final int footerHeight;
    public static final int footerY;
    public static final int footerOffsetY;
    public static final int footerMarginY;
    public static final int footerGapX;
    public static final int footerGapY;
    public static final int footerShiftX;
    public static final int footerZero;
    public static final int footerStepX;
    public static final int footerStepY;
    public static final int footerTextX;
    public static final int footerTextY;
    public static final int footerIconX;
    public static final int footerIconY;

    public GameState() {
    }

    /**
     * Also fetches the shared TileCache for id 8 into tileCache. The credits text is a fixed list
     * of section headings and names separated by newlines, with version inserted after the "v" on
     * the second line.
     */
    public static final void loadCredits() {
        tileCache = TileCache.getInstance(8);
        credits = (new StringBuffer()).append("El Che:\nv").append(version).append("\n").append("info@studio.example\n").append("studio.example\n").append("\n").append("\n")
                .append("\n").append("PROGRAMMING\n").append("Pablo R. Medina\n").append("\n").append("ADDITIONAL PROGRAMMING\n").append("Lucas T.K. Ferrand\n")
                .append("Diego Salas\n").append("Mateo Quiroga\n").append("\n").append("ART\n").append("Bruno Lattes\n").append("Tomas Araoz\n").append("\n")
                .append("GAME DESIGNER \n").append("Ramiro Olmos\n").append("\n").append("PRODUCER\n").append("Emilio Castro\n").append("\n").append("TECHNOLOGY\n")
                .append("DIRECTOR\n").append("Hugo Benitez\n").append("\n").append("ART DIRECTOR\n").append("Ivan Molina\n").append("\n").append("QA TEAM\n")
                .append("Gaston Pereyra\n").append("Ramiro Olmos\n").append("\n").append("PORTING\n").append("Sergio Lamas\n").append("Marco Villalba\n").append("\n")
                .append("COMPOSER\n").append("Ariel Godoy\n").append("\n").append("GENERAL\n").append("MANAGER\n").append("Julio Ponce\n").append("\n")
                .append("EXECUTIVE\n").append("PRODUCER\n").append("Ruben Acosta").toString();
    }

    /**
     * Loads the image bank only on the first call; later calls reuse the same object.
     */
    public static void ensureImages() {
        if (imageBank == null) {
            imageBank = ImageUtil.loadTile(18);
        }

    }

    /**
     * Ids 1, 2 and 3 map to the three screen types; any other id returns null, so callers must
     * check the result.
     */
    public static Updatable createState(int id) {
        Updatable state = null;

        switch(id) {
            case 1:
                state = new GameStateScreen();
                break;
            case 2:
                state = new GameScreen();
                break;
            case 3:
                state = new Camera2();
        }

        return state;
    }

    /**
     * Rebuilds the whole save buffer. Byte 0 is the language, bytes 1 and 2 are sound and vibration,
     * bytes 3..52 hold five 10-byte records (8-byte name plus a short score), and bytes 53..190
     * hold three 46-byte slots.
     */
    public static final void initDefaults() {
        SaveStore.data[0] = defaultLanguage;
        SaveStore.data[1] = 1;
        SaveStore.data[2] = 1;
        // The default entries are written in descending score order, which addRecord needs so that
        // it inserts at the right place.
        ByteUtil.writeString(SaveStore.data, 3, "Pablo", 8);
        ByteUtil.writeShort(SaveStore.data, 11, (short)25000);
        ByteUtil.writeString(SaveStore.data, 13, "Lucas", 8);
        ByteUtil.writeShort(SaveStore.data, 21, (short)10000);
        ByteUtil.writeString(SaveStore.data, 23, "Ramiro", 8);
        ByteUtil.writeShort(SaveStore.data, 31, (short)5000);
        ByteUtil.writeString(SaveStore.data, 33, "Kiwi", 8);
        ByteUtil.writeShort(SaveStore.data, 41, (short)2500);
        ByteUtil.writeString(SaveStore.data, 43, "Tango", 8);
        ByteUtil.writeShort(SaveStore.data, 51, (short)714);

        // Zeroing 53..190 clears all three 46-byte slots, so each slot name then matches emptyName
        // and hasSavedSlots returns false.
        for(int i = 53; i < 191; ++i) {
            SaveStore.data[i] = 0;
        }

        // The buffer is synced first and then read back, so the static fields match exactly what
        // was stored.
        SaveStore.sync(false);
        readSettings();
        readRecords();
    }

    public static final void readSettings() {
        language = SaveStore.data[0];
        // The "never set" marker becomes language 0, so callers never see -1.
        if (language == -1) {
            language = 0;
        }

        soundOn = SaveStore.data[1] != 0;
        vibrationOn = SaveStore.data[2] != 0;
    }

    /**
     * Changes only the buffer; a later SaveStore.sync is needed for the change to reach storage.
     */
    public static final void writeSettings() {
        SaveStore.data[0] = language;
        SaveStore.data[1] = (byte)(soundOn ? 1 : 0);
        SaveStore.data[2] = (byte)(vibrationOn ? 1 : 0);
    }

    /**
     * Each record takes 10 bytes starting at byte 3. For example, record 4 has its name at 43..50
     * and its score at 51..52, matching the layout initDefaults writes.
     */
    public static final void readRecords() {
        int pos = 3;

        for(int i = 0; i < 5; ++i) {
            recordNames[i] = ByteUtil.readString(SaveStore.data, pos, 8);
            pos += 8;
            recordScores[i] = ByteUtil.readShort(SaveStore.data, pos);
            pos += 2;
        }

    }

    public static final void writeRecords() {
        int pos = 3;

        for(int i = 0; i < 5; ++i) {
            ByteUtil.writeString(SaveStore.data, pos, recordNames[i], 8);
            pos += 8;
            ByteUtil.writeShort(SaveStore.data, pos, recordScores[i]);
            pos += 2;
        }

    }

    /**
     * Returns true if at least one of the three slots has a name different from emptyName. As a
     * side effect it refreshes slotNames, so isEmptySlot depends on this having run.
     */
    public static final boolean hasSavedSlots() {
        boolean anySaved = false;

        for(int i = 0; i < 3; ++i) {
            slotNames[i] = ByteUtil.readString(SaveStore.data, 53 + i * 46, 8);
            if (isEmptySlot(i)) {
                slotNames[i] = null;
            } else {
                anySaved = true;
            }
        }

        return anySaved;
    }

    /**
     * The null check comes first, so a slot already marked null never reaches compareTo. id must
     * be a valid index into slotNames.
     */
    public static final boolean isEmptySlot(int id) {
        return slotNames[id] == null || slotNames[id].compareTo(emptyName) == 0;
    }

    // Save slots are 46 bytes each, stored after the settings and the record table.
    public static final void readSlot(int id) {
        // Slot id starts at 53 + 46*id; for example, slot 2 covers bytes 145..190, the end of the
        // area that initDefaults clears.
        int pos = 53 + id * 46;
        Camera2.playerName = ByteUtil.readString(SaveStore.data, pos, 8);
        pos += 8;
        int initTimer;
        // The difficulty byte is stored into Camera2.difficulty inside the condition, and the same
        // value then selects the starting timer used below.
        if ((Camera2.difficulty = SaveStore.data[pos++]) == 1) {
            initTimer = 300;
        } else if (Camera2.difficulty == 2) {
            initTimer = 250;
        } else {
            initTimer = 200;
        }

        Camera2.score = ByteUtil.readShort(SaveStore.data, pos);
        pos += 2;
        Camera2.bestScore = ByteUtil.readShort(SaveStore.data, pos);
        pos += 2;
        // readShort gives back only the 16 bits that writeSlot stored.
        Walker.current.packedHealth = ByteUtil.readShort(SaveStore.data, pos);
        // Only the low 16 bits of packedHealth are saved. The high 16 bits are rebuilt from the
        // difficulty's starting timer, e.g. difficulty 2 with a stored 40 gives (250 << 16) | 40.
        Walker.current.packedHealth |= initTimer << 16;
        pos += 2;
        Walker.current.lives = SaveStore.data[pos++];
        Camera2.stage = SaveStore.data[pos++];
        Walker.current.kind = SaveStore.data[pos++];
        Walker.current.ownedWeapons = SaveStore.data[pos++];

        int i;
        // Only indices 1..6 are saved and restored. Index 0 of savedAmmo and savedClips is left
        // unchanged.
        for(i = 1; i < 7; ++i) {
            Walker.current.savedAmmo[i] = SaveStore.data[pos++];
        }

        for(i = 1; i < 7; ++i) {
            Walker.current.savedClips[i] = SaveStore.data[pos++];
        }

        // The fields from here on must be read in exactly the order writeSlot writes them, or
        // every later field shifts.
        Walker.current.pendingMove = SaveStore.data[pos++];
        Camera2.timeLeft = ByteUtil.readShort(SaveStore.data, pos);
        pos += 2;
        Camera2.totalScore = ByteUtil.readInt(SaveStore.data, pos);
        pos += 4;
        Camera2.showHints = SaveStore.data[pos++] != 0;
        Camera2.autoFire = SaveStore.data[pos++] != 0;
        Camera2.invertAxes = SaveStore.data[pos++] != 0;
        Camera2.randomSeed = ByteUtil.readInt(SaveStore.data, pos);
        pos += 4;
        // saveVersion is the last byte of the slot, at offset 45, so no increment is needed.
        Camera2.saveVersion = SaveStore.data[pos];
    }

    /**
     * Writes the same 46-byte layout that readSlot reads, field by field in the same order. Unlike
     * resetSlot, it only updates SaveStore.data and does not call SaveStore.sync.
     */
    public static final void writeSlot(int id) {
        int initPlayer = 53 + id * 46;
        ByteUtil.writeString(SaveStore.data, initPlayer, Camera2.playerName, 8);
        initPlayer += 8;
        SaveStore.data[initPlayer++] = (byte)Camera2.difficulty;
        // The (short) cast keeps only the low 16 bits, so a score of 40000 would be stored as
        // -25536.
        ByteUtil.writeShort(SaveStore.data, initPlayer, (short)Camera2.score);
        initPlayer += 2;
        ByteUtil.writeShort(SaveStore.data, initPlayer, (short)Camera2.bestScore);
        initPlayer += 2;
        // The cast drops the high 16 bits of packedHealth; readSlot rebuilds them from the
        // difficulty.
        ByteUtil.writeShort(SaveStore.data, initPlayer, (short)Walker.current.packedHealth);
        initPlayer += 2;
        SaveStore.data[initPlayer++] = (byte)Walker.current.lives;
        SaveStore.data[initPlayer++] = (byte)Camera2.stage;
        // Weapon 5 is saved as weapon 1, so loading that slot resumes with weapon 1.
        SaveStore.data[initPlayer++] = (byte)(Walker.current.kind != 5 ? Walker.current.kind : 1);
        SaveStore.data[initPlayer++] = (byte)Walker.current.ownedWeapons;

        int i;
        for(i = 1; i < 7; ++i) {
            SaveStore.data[initPlayer++] = (byte)Walker.current.savedAmmo[i];
        }

        for(i = 1; i < 7; ++i) {
            SaveStore.data[initPlayer++] = (byte)Walker.current.savedClips[i];
        }

        SaveStore.data[initPlayer++] = (byte)Walker.current.pendingMove;
        ByteUtil.writeShort(SaveStore.data, initPlayer, (short)Camera2.timeLeft);
        initPlayer += 2;
        ByteUtil.writeInt(SaveStore.data, initPlayer, Camera2.totalScore);
        initPlayer += 4;
        SaveStore.data[initPlayer++] = (byte)(Camera2.showHints ? 1 : 0);
        SaveStore.data[initPlayer++] = (byte)(Camera2.autoFire ? 1 : 0);
        SaveStore.data[initPlayer++] = (byte)(Camera2.invertAxes ? 1 : 0);
        ByteUtil.writeInt(SaveStore.data, initPlayer, Camera2.randomSeed);
        initPlayer += 4;
        SaveStore.data[initPlayer] = Camera2.saveVersion;
        // The seed is cleared to non-negative only after it has been written, so the stored value
        // keeps its original sign bit.
        Camera2.randomSeed &= 0x7fffffff;
    }

    /**
     * Writes a fresh slot for the current Camera2.playerName and Camera2.difficulty, so both must
     * be set before the call. The slot is synced at once.
     */
    public static final void resetSlot(int id) {
        int initTimer;
        // These are the same starting timers as in readSlot. They are stored as the low short of
        // packedHealth.
        if (Camera2.difficulty == 1) {
            initTimer = 300;
        } else if (Camera2.difficulty == 2) {
            initTimer = 250;
        } else {
            initTimer = 200;
        }

        int initPlayer = 53 + id * 46;
        ByteUtil.writeString(SaveStore.data, initPlayer, Camera2.playerName, 8);
        initPlayer += 8;
        SaveStore.data[initPlayer++] = (byte)Camera2.difficulty;
        ByteUtil.writeShort(SaveStore.data, initPlayer, (short)0);
        initPlayer += 2;
        ByteUtil.writeShort(SaveStore.data, initPlayer, (short)0);
        initPlayer += 2;
        ByteUtil.writeShort(SaveStore.data, initPlayer, (short)initTimer);
        initPlayer += 2;
        // Starting lives are 3 for difficulty 1, 2 for difficulty 2, and 1 for any other
        // difficulty.
        SaveStore.data[initPlayer++] = Camera2.difficulty == 1 ? (byte)3 : (Camera2.difficulty == 2 ? (byte)2 : (byte)1);
        SaveStore.data[initPlayer++] = 0;
        // The weapon byte starts at -1 (no weapon).
        SaveStore.data[initPlayer++] = -1;
        SaveStore.data[initPlayer++] = 0;

        int i;
        for(i = 1; i < 7; ++i) {
            SaveStore.data[initPlayer++] = 0;
        }

        for(i = 1; i < 7; ++i) {
            SaveStore.data[initPlayer++] = 0;
        }

        SaveStore.data[initPlayer++] = 0;
        ByteUtil.writeShort(SaveStore.data, initPlayer, (short)0);
        initPlayer += 2;
        ByteUtil.writeInt(SaveStore.data, initPlayer, 0);
        initPlayer += 4;
        // showHints and autoFire start on; invertAxes starts on only for difficulty 4.
        SaveStore.data[initPlayer++] = 1;
        SaveStore.data[initPlayer++] = 1;
        SaveStore.data[initPlayer++] = (byte)(Camera2.difficulty == 4 ? 1 : 0);
        ByteUtil.writeInt(SaveStore.data, initPlayer, 0);
        initPlayer += 4;
        SaveStore.data[initPlayer] = 0;
        SaveStore.sync(false);  
    }

    /**
     * Finds the first entry whose score is strictly lower and inserts there, shifting lower
     * entries down one place and dropping the last. For example, with scores 25000, 10000, 5000,
     * 2500 and 714, adding 6000 returns 2 and pushes 714 out. It returns -1 and changes nothing
     * when the score does not beat any entry.
     */
    public static final int addRecord(String player, short score) {
        for(int i = 0; i < recordScores.length; ++i) {
            // The comparison is strict, so a tie goes below the existing equal score; a score
            // equal to the last entry is not added.
            if (score > recordScores[i]) {
                int j = recordScores.length - 1;
                // The loop copies from the bottom up so that no entry is overwritten before it has
                // been moved.
                while(j > i) {
                    recordNames[j] = recordNames[j - 1];
                    recordScores[j] = recordScores[j - 1];
                    --j;
                }

                recordNames[i] = player;
                recordScores[i] = score;
                writeRecords();
                SaveStore.sync(false);
                return i;
            }
        }

        return -1;
    }

    // Quadratic easing in 10-bit fixed point.
    public static final int easeInQuad(int time, int init, int delta, int maxTime) {
        // time becomes a fraction of maxTime in 1024ths, and the result is delta*t*t. For example,
        // time 5, maxTime 10 and delta 100 give t=512, then 50, then 25. maxTime must not be 0.
        time = (time << 10) / maxTime;
        delta = delta * time >> 10;
        return delta * time >> 10;
    }

    /**
     * Computes delta*t*(2-t) with t in 1024ths, which starts fast and slows down. For example,
     * time 5, maxTime 10 and delta 100 give t=512, delta=50, 50*(512-2048)>>10 = -75, and after
     * negation 75.
     */
    public static final int easeOutQuad(int time, int init, int delta, int maxTime) {
        time = (time << 10) / maxTime;
        delta = delta * time >> 10;
        return -(delta * (time - 2048) >> 10);
    }

    /**
     * Interpolates each 8-bit channel linearly from color1 toward color2 and repeats every
     * maxTime. For example, black to 0xFF0000 at time 5 of 10 gives red 5*255/10 = 127. Because of
     * the modulo, time equal to maxTime wraps back to color1.
     */
    public static int blendColor(int color1, int color2, int time, int maxTime) {
        int R1 = color1 >> 16 & 255;
        int G1 = color1 >> 8 & 255;
        int B1 = color1 & 255;
        int R2 = color2 >> 16 & 255;
        int G2 = color2 >> 8 & 255;
        int B2 = color2 & 255;
        int timer = time % maxTime;
        int R = R1 + timer * (R2 - R1) / maxTime;
        int G = G1 + timer * (G2 - G1) / maxTime;
        int B = B1 + timer * (B2 - B1) / maxTime;
        R = Math.abs(R);
        G = Math.abs(G);
        B = Math.abs(B);
        return R << 16 | G << 8 | B;
    }

    /**
     * Draws a nine-slice box from the image bank, then narrows the clip to the box before drawing
     * frame 9 at the centre of its bottom edge. Any part of that frame outside the box is
     * therefore not painted, and the clip is left set to the box afterwards.
     */
    public static final void drawPanel(Graphics graphics, int x, int y, int width, int height)  {
        ImageUtil.clipToView();
        ImageUtil.drawNineSlice(graphics, x, y, width, height, imageBank, 1, 4933395);
        graphics.setClip(x, y, width, height);
        imageBank.drawFrameInClip(x + (width >> 1), y + height, 9);
    }

    /**
     * Draws frame 12 as the left cap and frame 13 as the right cap, and fills the gap between
     * them. For example, width 100 with 8-pixel caps fills 84 pixels starting at x+8.
     */
    public static final void drawBar(Graphics graphics, int x, int y, int width, int height) {
        ImageUtil.clipToView();
        graphics.setColor(3089690);
        imageBank.drawFrame(x, y, 12);
        graphics.fillRect(x + imageBank.widths[12], y, width - imageBank.widths[12] - imageBank.widths[13], height);
        imageBank.drawFrame(x + width - imageBank.widths[13], y, 13);
    }

    /**
     * This and the next three getters return the sizes of the border frames 7, 8, 5 and 6 in
     * imageBank.
     */
    public static int getLeftBorderWidth() {
        return imageBank.widths[7];
    }

    public static int getRightBorderWidth() {
        return imageBank.widths[8];
    }

    public static int getTopBorderHeight() {
        return imageBank.heights[5];
    }

    public static int getBottomBorderHeight() {
        return imageBank.heights[6];
    }

    static {
        // This must be set before any isEmptySlot call; running it first in the static initializer
        // guarantees that.
        emptyName = ByteUtil.readString(new byte[8], 0, 8);
        // Layout values scale from a 240-pixel-high or 320-unit reference using integer math, so
        // they truncate toward zero. For example, with Screen.designHeight 320 this gives 200*320/240 =
        // 266, and -3*320/240 = -4.
        panelWidth = 200 * Screen.designHeight / 240;
        // For example, a panelWidth of 266 gives a half width of 133, so panelRightX is
        // designWidth minus 133.
        panelHalfWidth = panelWidth >> 1;
        panelRightX = Screen.designWidth - panelHalfWidth;
        titleOffsetY = -3 * Screen.designHeight / 240;
        titleOffsetX = -3 * Screen.designHeight / 240;
        menuMarginX = 5 * Screen.designWidth / 320;
        menuGapX = 1 * Screen.designWidth / 320;
        menuGapY = 1 * Screen.designWidth / 320;
        menuSpacingX = 9 * Screen.designWidth / 320;
        menuWidth = 280 * Screen.designWidth / 320;
        labelOffsetY = -12 * Screen.designHeight / 240;
        labelOffsetX = -12 * Screen.designHeight / 240;
        iconOffsetY = 3 * Screen.designHeight / 240;
        iconMarginX = 3 * Screen.designWidth / 320;
        iconMarginY = 5 * Screen.designWidth / 320;
        boardSize = 200 * Screen.designHeight / 240;
        boardHalfSize = boardSize >> 1;
        boardHeight = 200 * Screen.designHeight / 240;
        boardHalfHeight = boardHeight >> 1;
        boardRightX = Screen.designWidth - boardHalfHeight;
        scoreOffsetY = -10 * Screen.designHeight / 240;
        scoreOffsetX = -10 * Screen.designHeight / 240;
        scoreMarginY = 6 * Screen.designHeight / 240;
        // barThickness is assigned inside the expression and then doubled; with designHeight 240
        // that gives 2 and 4.
        barOffsetX = (barThickness = 2 * Screen.designHeight / 240) << 1;
        barMarginX = 8 * Screen.designWidth / 320;
        barMarginY = 3 * Screen.designWidth / 320;
        barSpacing = 10 * Screen.designWidth / 320;
        hudOffsetY = 32 * Screen.designHeight / 240;
        hudSpacing = Screen.designWidth / 8;
        centerX = panelWidth >> 1;
        rightGap = Screen.designWidth - centerX;
        // This works out to centerX + (Screen.designWidth - centerX), i.e. Screen.designWidth itself.
        rightColumnX = centerX + rightGap;
        cursorOffsetX = -4 * Screen.designHeight / 240;
        cursorOffsetY = -4 * Screen.designHeight / 240;
        nameOffsetX = -12 * Screen.designHeight / 240;
        nameOffsetY = 12 * Screen.designHeight / 240;
        nameX = rightColumnX + nameOffsetX;
        nameY = rightColumnX + nameOffsetY;
        rowHeight = 6 * Screen.designHeight / 240;
        rowHalfHeight = rowHeight >> 1;
        // The remainder makes the two halves add back to rowHeight when it is odd; for example, a
        // rowHeight of 7 splits into 3 and 4.
        rowRemainder = rowHeight - rowHalfHeight;
        rowPadX = 7 * Screen.designWidth / 320;
        rowPadY = 2 * Screen.designWidth / 320;
        rowGapX = 4 * Screen.designWidth / 320;
        rowGapY = 6 * Screen.designWidth / 320;
        footerHeight = 230 * Screen.designHeight / 240;
        // Subtracts half the footer height from designWidth, with the shift rounding that half
        // down for an odd height.
        footerY = Screen.designWidth - (footerHeight >> 1);
        footerOffsetY = -4 * Screen.designHeight / 240;
        footerMarginY = 4 * Screen.designHeight / 240;
        footerGapX = 5 * Screen.designWidth / 320;
        footerGapY = 9 * Screen.designWidth / 320;
        footerShiftX = -10 * Screen.designWidth / 320;
        footerZero = 0 * Screen.designWidth / 320;
        footerStepX = 2 * Screen.designWidth / 320;
        footerStepY = 4 * Screen.designWidth / 320;
        footerTextX = 16 * Screen.designWidth / 320;
        footerTextY = 2 * Screen.designWidth / 320;
        footerIconX = 11 * Screen.designWidth / 320;
        footerIconY = 9 * Screen.designWidth / 320;
    }
}
