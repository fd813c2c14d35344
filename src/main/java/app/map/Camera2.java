package app.map;

import javax.microedition.lcdui.Graphics;

/** The gameplay screen (GameState.createState(3)): the stage map, its units, the walker and the HUD. */
public final class Camera2 implements Updatable {

    // save slot fields (GameState.readSlot, writeSlot) and the menu's choices (GameScreen)
    public static String playerName;
    /** 1, 2 or 4, as resetSlot reads it. */
    public static int difficulty;
    /** The stage reached; resetSlot writes 0. */
    public static int lives;
    public static int score;
    public static int bestScore;
    public static int timeLeft;
    public static int totalScore;
    public static boolean showHints;
    public static boolean autoFire;
    public static boolean invertAxes;
    public static int randomSeed;
    public static byte saveVersion;
    /** True for a new game, false to continue the slot. */
    public static boolean needsUpdate;
    public static int flagMask;

    // the map: tileFlags holds the tile type in the low byte and the 2 x 2 sub-cell blocking bits in bits 8..15
    public static short[][] tileFlags;
    /** Map size in 26-pixel tiles. */
    public static int mapWidth;
    public static int mapHeight;
    /** World size in fixed point (10 fractional bits). */
    public static int worldW;
    public static int worldH;
    /** Camera position in pixels. */
    public static int scrollX;
    public static int scrollY;
    public static int viewShift;
    public static int viewFlags;
    public static int mode;
    public static int cameraMode;
    public static int cameraTimer;

    // units
    /** Enemies, the targets of the player's shots. */
    public static Actor[] units;
    public static Actor[] extraUnits;
    /** Map objects the walker takes cover at and pushes. */
    public static MapUnit[] mapUnits;
    /** Pickups; obtainEffect takes its free slots. */
    public static MapUnit[] hitUnits;
    public static MapUnit[] tempUnits;
    /** The projectile and explosion pool of obtainUnit. */
    public static MapUnit[] projectiles = new MapUnit[32];

    // sprites
    /** One effects sheet: sequences 0, 1 explosions, 2 ring, 3 dust, 8..10 overlays. */
    public static SpriteAnimation effects;
    public static SpriteAnimation normalSprite;
    public static SpriteAnimation alternateSprite;
    public static SpriteAnimation selectedSprite;

    // game state
    public static MessageBox messageBox;
    /** Game time in ms. */
    public static int tick;
    public static int blinkTick;
    public static boolean blocked;
    public static boolean editMode;
    public static int godMode;
    public static boolean flagHit;
    public static boolean canRespawn;
    public static boolean hasBonus;
    public static int lastMove;
    public static int hitCount;
    public static int rewardA;
    public static int rewardB;
    public static int kills;
    public static int deaths;
    public static int bonusPoints;
    public static int collected;
    public static int collectLimit;

    public void start() {
    }

    public int update(int dt) {
        return 3;
    }

    public void paint(Graphics g) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void release() {
    }

    /** Returns a free projectile unit (one in the removed state 0x2f07). */
    public static MapUnit obtainUnit() {
        return obtainFree(projectiles, 0x80000000);
    }

    /** Returns a free slot of hitUnits (empty or in the removed state 0x2f07). */
    public static MapUnit obtainEffect() {
        return obtainFree(hitUnits, 0x1000000);
    }

    /** The first unit of pool in the removed state 0x2f07, empty slots filled with new units of kind. */
    private static MapUnit obtainFree(MapUnit[] pool, int kind) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == null) {
                pool[i] = new MapUnit(kind);
            }
            if ((pool[i].stateFlags & 0xffff) == 0x2f07) {
                return pool[i];
            }
        }
        // every slot is in use: the caller gets a unit that is never drawn
        return new MapUnit(kind);
    }

    /**
     * Walks the line from (x0, y0) to (x1, y1), in pixels, in 13-pixel steps; returns
     * 0x80000000 | x << 16 | y of the first blocked point, or 0 when the line is clear.
     */
    public static int traceRoute(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 13;
        for (int i = 1; i <= steps; i++) {
            int x = x0 + dx * i / steps;
            int y = y0 + dy * i / steps;
            if (MapUnit.isWalkable(x / 13, y / 13)) {
                return 0x80000000 | x << 16 | y & 0xffff;
            }
        }
        return 0;
    }

    /** Sparks from the attacker at (x, y) toward the target. */
    public static void reveal(int x, int y, Actor target) {
        ParticleSystem.spawnSparks(x, y, target.tileX - x, target.tileY - y);
    }

    /** An explosion at (x, y) that hurts both sides; spread also removes the map objects it touches. */
    public static void spawnEffect(int x, int y, boolean spread) {
        MapUnit unit = obtainUnit();
        // the damage of kind 4, whose landing explodes the same way
        unit.kindFlags = 0x80000000 | 0x8000000 | 0x10000000 | 4;
        unit.boxWidth = 53248;
        unit.boxHeight = 39936;
        unit.launch(x, y, 1, spread);
    }
}
