package app.map;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** The gameplay screen (GameState.createState(3)): the stage map, its units, the walker and the HUD. */
public final class Camera2 implements Updatable {

    // save slot fields (GameState.readSlot, writeSlot) and the menu's choices (GameScreen)
    public static String playerName;
    /** 1, 2 or 4, as resetSlot reads it. */
    public static int difficulty;
    /** The stage reached; resetSlot writes 0. */
    public static int stage;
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
    public static boolean newGame;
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
    public static int difficultyShift;
    public static int powerUpFlags;
    public static int mode;
    public static int cameraMode;
    public static int cameraTimer;

    // units
    /** Enemies, the targets of the player's shots. */
    public static Actor[] units;
    public static Actor[] extraUnits;
    /** Map objects the walker takes cover at and pushes. */
    public static MapUnit[] mapUnits;
    /** Pickups; obtainPickup takes its free slots. */
    public static MapUnit[] pickups;
    public static MapUnit[] tempUnits;
    /** The projectile and explosion pool of obtainUnit. */
    public static MapUnit[] projectiles;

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

    /** Ground decals: plain entities drawn under everything else. */
    public static Entity[] decals;
    /** The map tiles, one frame a tile type. */
    public static SpriteAnimation tileSprite;
    /** Time left to show the end of the game (its jingle) before the records; 0 while playing. */
    private static int endTimer;

    /** TileCache entries of the sheets: enemies, effects, map objects, pickups, tiles, the walker. */
    private static final int[] SHEETS = {0, 1, 2, 3, 4, 5};

    public void start() {
        Walker walker = Walker.current = new Walker();
        GameState.readSlot(GameState.saveSlot);
        if (walker.kind >= 0) {
            walker.rounds = walker.savedAmmo[walker.kind];
            walker.spareClips = walker.savedClips[walker.kind];
        }
        difficultyShift = difficulty >> 1;
        Actor.initTables();
        ParticleSystem.initParticles();
        // no overlay while playing; finish blinks it in to black
        ParticleSystem.blinkTimer = -1;
        ParticleSystem.flashColor = 0;
        TileCache cache = GameState.tileCache;
        cache.clear();
        cache.queueTiles(new int[][] {SHEETS, new int[SHEETS.length]});
        while (!cache.loadStep(100)) {
        }
        SpriteAnimation[] sheets = cache.tiles[0];
        effects = sheets[1];
        normalSprite = sheets[2];
        // no entity of these stages carries bit 28 (Entity.draw's selectedSprite): it shares the pickups
        alternateSprite = selectedSprite = sheets[3];
        tileSprite = sheets[4];
        walker.attachTo(sheets[5], null);
        walker.speed = 44032;
        messageBox = new MessageBox();
        projectiles = new MapUnit[32];
        pickups = new MapUnit[24];
        extraUnits = new Actor[0];
        tempUnits = new MapUnit[0];
        rewardA = rewardB = collected = collectLimit = mode = endTimer = 0;
        loadStage(sheets[0]);
        LevelLoader.playByName(stage + 2, 0, 0);
        resume();
    }

    /**
     * Reads /LVL&lt;stage&gt;: u8 width, u8 height, the tiles column by column (u16), the walker's
     * position, u8 units (the arguments of Actor's full constructor, a position, the setAnim id of
     * their behaviour and the items they drop) and u8 objects (type id and position). An object's
     * type picks it through Actor's per-type tables: a ground decal, a map object (bit 31 of its
     * spriteIds entry) or a pickup; the low byte of spriteIds is its sequence, or its item + 2.
     */
    private static void loadStage(SpriteAnimation unitSheet) {
        try {
            DataInputStream in = new DataInputStream(Camera.openResource("/LVL" + stage));
            mapWidth = in.readUnsignedByte();
            mapHeight = in.readUnsignedByte();
            tileFlags = new short[mapWidth][mapHeight];
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    tileFlags[x][y] = in.readShort();
                }
            }
            worldW = mapWidth * 26 << 10;
            worldH = mapHeight * 26 << 10;
            place(Walker.current, in.readShort(), in.readShort());
            units = new Actor[in.readUnsignedByte()];
            for (int i = 0; i < units.length; i++) {
                Actor unit = units[i] = new Actor(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                unit.attachTo(unitSheet, Walker.current.map);
                place(unit, in.readShort(), in.readShort());
                unit.setAnim(in.readUnsignedByte());
                unit.pathNodes = new int[in.readUnsignedByte()];
                for (int j = 0; j < unit.pathNodes.length; j++) {
                    // item 13 (a medal) is one of the stage's collectables
                    if ((unit.pathNodes[j] = in.readUnsignedByte()) == 15) {
                        collectLimit++;
                    }
                }
            }
            int count = in.readUnsignedByte();
            decals = new Entity[count];
            mapUnits = new MapUnit[count];
            for (int i = 0; i < count; i++) {
                int type = in.readUnsignedByte();
                int sprite = Actor.spriteIds[type] & 0xff;
                int x = in.readShort();
                int y = in.readShort();
                if (Actor.groundFlags[type] != 0) {
                    place(decals[i] = new Entity(), x, y);
                    decals[i].spriteWord = sprite;
                } else if (Actor.spriteIds[type] < 0) {
                    MapUnit object = mapUnits[i] = new MapUnit(0x800000);
                    place(object, x, y);
                    object.spriteWord = sprite;
                    // the box as Actor.attachTo derives it from the frame's bounds
                    int[] bounds = normalSprite.getBounds(sprite, 0);
                    object.boxWidth = bounds[2] - bounds[0] << 10;
                    object.boxHeight = bounds[3] - bounds[1] << 9;
                } else {
                    Actor.spawnItem(sprite, x << 10, y << 10);
                }
            }
            in.close();
        } catch (IOException e) {
        }
    }

    /** Puts an entity at a pixel position without the state change of Actor.setPosition. */
    private static void place(Entity entity, int x, int y) {
        entity.tileX = x;
        entity.tileY = y;
        entity.worldX = x << 10;
        entity.worldY = y << 10;
    }

    public int update(int dt) {
        if (endTimer > 0) {
            return (endTimer -= dt) > 0 ? 3 : 2;
        }
        // a hint page holds the world still until a key is pressed
        if ((messageBox.flags & 4) != 0) {
            if (Camera.consumeKey(0xFFFFF)) {
                messageBox.flags &= ~4;
                messageBox.page = -1;
            }
            return 3;
        }
        if (Camera.consumeKey(128)) {
            saveSlot();
            GameState.menuState = 0;
            return 2;
        }
        tick += dt;
        // the blink phase, about two seconds: units look around only in its even half
        blinkTick = tick >> 11;
        if ((messageBox.timer -= dt) <= 0) {
            messageBox.text = null;
        }
        Walker walker = Walker.current;
        control(walker);
        walker.advance(dt);
        walker.updateTileFlag();
        boolean cleared = true;
        for (int i = 0; i < units.length; i++) {
            units[i].advance(dt);
            units[i].updateTileFlag();
            cleared &= (units[i].stateFlags & 0xff) != 2;
        }
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i] != null) {
                projectiles[i].advance(dt);
            }
        }
        // the power-ups: reward A quickens the walker, reward B shields it
        powerUpFlags = (rewardA != 0 ? 8 : 0) | (rewardB != 0 ? 2 : 0);
        if (mode == 2 && (cameraTimer -= dt) <= 0) {
            aimEnd(walker);
        }
        follow(walker);
        // a hint page opened by the last moment of the stage is read before the stage ends
        if ((messageBox.flags & 4) != 0) {
            return 3;
        }
        if (walker.lives < 0) {
            finish(8);
        } else if (cleared && stage == 4) {
            finish(7);
        } else if (cleared) {
            stage++;
            saveSlot();
            release();
            start();
        }
        return 3;
    }

    /** The keys: directions, fire, weapon change (left soft key) and dodge or vault (0). */
    private static void control(Walker walker) {
        // dying or dead: the walker takes no orders
        if ((walker.spriteWord & 0x40000000) != 0 || (walker.stateFlags & 0x400) != 0) {
            return;
        }
        if (Camera.isKeyHeld(8)) {
            walker.moveLeft();
        } else if (Camera.isKeyHeld(2)) {
            walker.moveRight();
        }
        if (Camera.isKeyHeld(invertAxes ? 4 : 1)) {
            walker.moveUp();
        } else if (Camera.isKeyHeld(invertAxes ? 1 : 4)) {
            walker.moveDown();
        }
        if (Camera.consumeKey(256)) {
            // toward the facing side: left 4, right 8, up 1, down 2; a roll only when free of cover
            int side = (walker.attrBits & 8) != 0 ? 4 : (walker.attrBits & 2) != 0 ? 8 : (walker.attrBits & 1) != 0 ? 1 : 2;
            walker.applyDirection(side, 15 ^ side);
        }
        if (Camera.consumeKey(32)) {
            changeWeapon(walker);
        }
        if (autoFire ? Camera.isKeyHeld(16) : Camera.consumeKey(16)) {
            fire(walker);
        }
    }

    /** Selects the next weapon owned in ownedWeapons; the grenades (6) only while some are left. */
    private static void changeWeapon(Walker walker) {
        int slot = mode == 2 ? 6 : walker.kind;
        for (int i = 1; i <= 7; i++) {
            int next = (slot + i) % 7;
            if ((walker.ownedWeapons & 1 << next) != 0 && (next != 6 || walker.savedAmmo[6] > 0)) {
                mode = 0;
                walker.selectSlot(next);
                return;
            }
        }
    }

    /**
     * Fires the current weapon at the nearest enemy in view, or ahead. Without a weapon the
     * walker only strikes an enemy within reach; an empty clip is refilled from a spare one.
     */
    private static void fire(Walker walker) {
        if (walker.progress != 0) {
            return;
        }
        if (mode == 2) {
            walker.spawnMissile(walker.posX >> 10, walker.posY >> 10);
            aimEnd(walker);
            return;
        }
        if ((walker.stateFlags & 0x8000000) == 0) {
            aim(walker);
        }
        if (walker.kind < 0) {
            if (walker.target != null && Math.abs(walker.posX - walker.worldX) < 26624 && Math.abs(walker.posY - walker.worldY) < 26624) {
                walker.strikeOrFire();
            }
            return;
        }
        if (walker.rounds <= 0) {
            if (walker.spareClips == 0) {
                return;
            }
            if (walker.spareClips > 0) {
                walker.spareClips--;
            }
            walker.rounds = Actor.ammoCapacity[walker.kind];
        }
        walker.strikeOrFire();
        walker.progress = Actor.attackDelay[walker.kind];
    }

    /** Targets the nearest living enemy in view, or the point 52 pixels ahead. */
    private static void aim(Walker walker) {
        Actor nearest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < units.length; i++) {
            Actor unit = units[i];
            int distance = Math.abs(unit.tileX - walker.tileX) + Math.abs(unit.tileY - walker.tileY);
            if ((unit.stateFlags & 0xff) == 2 && unit.worldX > Walker.viewLeft && unit.worldX < Walker.viewRight
                    && unit.worldY > Walker.viewTop && unit.worldY < Walker.viewBottom && distance < best) {
                nearest = unit;
                best = distance;
            }
        }
        walker.target = nearest;
        if (nearest == null) {
            walker.aimAhead();
        } else {
            walker.posX = nearest.worldX;
            walker.posY = nearest.worldY;
            walker.faceToward(walker.posX, walker.posY);
        }
    }

    /** Leaves the grenade aim that selectSlot(6) started. */
    private static void aimEnd(Walker walker) {
        mode = 0;
        walker.stateFlags &= ~0x8000000;
    }

    /** Centres the view on the walker, or on the aim while scrolling, and keeps it on the map. */
    private static void follow(Walker walker) {
        boolean scrolling = (walker.stateFlags & 0x8000000) != 0;
        scrollX = Math.max(0, Math.min((scrolling ? walker.posX >> 10 : walker.tileX) - Screen.centerX, mapWidth * 26 - Screen.viewWidth));
        scrollY = Math.max(0, Math.min((scrolling ? walker.posY >> 10 : walker.tileY) - Screen.centerY, mapHeight * 26 - Screen.viewHeight));
        Walker.viewLeft = scrollX << 10;
        Walker.viewTop = scrollY << 10;
        Walker.viewRight = scrollX + Screen.viewWidth << 10;
        Walker.viewBottom = scrollY + Screen.viewHeight << 10;
    }

    /** Stores the current weapon's clip and spare clips with the slot and saves it. */
    private static void saveSlot() {
        Walker walker = Walker.current;
        if (walker.kind >= 0) {
            walker.savedAmmo[walker.kind] = walker.rounds;
            walker.savedClips[walker.kind] = walker.spareClips;
        }
        GameState.writeSlot(GameState.saveSlot);
        SaveStore.sync(false);
    }

    /** The game is won (jingle 7) or lost (8): the score goes to the records, which the menu shows next. */
    private static void finish(int jingle) {
        LevelLoader.playByName(jingle, 0, 0);
        LevelLoader.play(jingle, false);
        GameState.addRecord(playerName, (short) score);
        GameState.menuState = 4;
        endTimer = 2500;
        ParticleSystem.blinkTimer = 1000;
    }

    public void paint(Graphics g) {
        for (int x = Math.max(0, scrollX / 26); x < mapWidth && x * 26 < scrollX + Screen.viewWidth; x++) {
            for (int y = Math.max(0, scrollY / 26); y < mapHeight && y * 26 < scrollY + Screen.viewHeight; y++) {
                tileSprite.drawFrame(x * 26 - scrollX, y * 26 - scrollY, tileFlags[x][y] & 0xff);
            }
        }
        drawAll(g, decals);
        drawAll(g, mapUnits);
        drawAll(g, pickups);
        drawAll(g, units);
        Walker walker = Walker.current;
        walker.draw(g);
        drawAll(g, projectiles);
        ParticleSystem.render(g, Camera.frameDelta);
        ParticleSystem.updateRings(Camera.frameDelta);

        ImageUtil.clipToView();
        if ((walker.stateFlags & 0x8000000) != 0) {
            g.setColor(0xFFFFFF);
            g.drawArc((walker.posX >> 10) - scrollX - 5, (walker.posY >> 10) - scrollY - 5, 10, 10, 0, 360);
        }
        // health, from the low half of packedHealth out of the full value in the high half
        g.setColor(0x400000);
        g.fillRect(4, 4, 60, 5);
        g.setColor(0xE00000);
        g.fillRect(4, 4, 60 * (walker.packedHealth & 0xFFFF) / Math.max(1, walker.packedHealth >>> 16), 5);
        BitmapFont.selectFont(2);
        BitmapFont.setFrame(0);
        BitmapFont.drawString("x" + walker.lives, 68, 4, 0);
        BitmapFont.drawString(String.valueOf(score), Screen.viewWidth - 4, 4, 2);
        if (walker.kind >= 0) {
            BitmapFont.drawString(walker.kind + ": " + walker.rounds + (walker.spareClips < 0 ? "" : " / " + walker.spareClips), 4, Screen.viewHeight - 10, 0);
        }
        messageBox.paint(g);
    }

    private static void drawAll(Graphics g, Entity[] entities) {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null) {
                entities[i].draw(g);
            }
        }
    }

    public void pause() {
        LevelLoader.stopAll();
    }

    public void resume() {
        if (GameState.soundOn) {
            LevelLoader.play(stage + 2, true);
        }
    }

    /** Stops the music, empties the TileCache and drops the stage, so the next game starts clean. */
    public void release() {
        LevelLoader.stopAll();
        LevelLoader.release();
        GameState.tileCache.clear();
        Walker.current.clearRefs();
        for (int i = 0; i < units.length; i++) {
            units[i].clearRefs();
        }
        units = null;
        mapUnits = pickups = null;
        decals = null;
        tileFlags = null;
    }

    /** Returns a free projectile unit (one in the removed state 0x2f07). */
    public static MapUnit obtainUnit() {
        return obtainFree(projectiles, 0x80000000);
    }

    /** Returns a free slot of pickups (empty or in the removed state 0x2f07). */
    public static MapUnit obtainPickup() {
        return obtainFree(pickups, 0x1000000);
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
            if (MapUnit.isBlocked(x / 13, y / 13)) {
                return 0x80000000 | x << 16 | y & 0xffff;
            }
        }
        return 0;
    }

    /** Sparks from the attacker at (x, y) toward the target. */
    public static void spawnSparks(int x, int y, Actor target) {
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
