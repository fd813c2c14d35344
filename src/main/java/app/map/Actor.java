/*
 * Runs one animated map unit per tick. advance(dt) is the entry point: it counts the state timer,
 * ends finished sprite states through setState, fires pending delayed actions, runs either the
 * frame-driven behaviour or one of the scripted approach modes, and finally moves through tryMove.
 * Behaviour comes from frameTable sequences: setAnim, nextFrame, advanceAnimation and
 * switchFrameChain choose a frame word, and applyFrame turns that word into speed, velocity, waits
 * and state bits. Combat runs from tryAttack through strikeOrFire to fireAt, which spawns units
 * from Camera2, while takeDamage and restoreHealth manage packedHealth. initTables must run before
 * the seven-argument constructor or any method that reads the static tables.
 */
package app.map;

import javax.microedition.lcdui.Graphics;

/**
 * An animated map unit driven by frame sequences from {@code frameTable}.
 * Besides the state inherited from {@link MapUnit}, an actor keeps:
 * <ul>
 *   <li>{@code map}: the {@link SpriteAnimation} used to draw its frames,</li>
 *   <li>{@code frames}/{@code frameIndex}/{@code frameWord}: the current frame sequence,
 *       the position in it and the word found there,</li>
 *   <li>{@code chainWord}: packed sequence numbers used by {@link #switchFrameChain()},</li>
 *   <li>{@code kind}: index into the per-kind tables filled by {@link #initTables()}.</li>
 * </ul>
 */
public class Actor extends MapUnit {

    /**
     * Movement speed in world units with 10 fractional bits; each per-tick velocity step is speed
     * >> 10, so the default 44032 gives 43. setPosition compares against 44032 exactly to choose
     * its walking state.
     */
    public int speed;
    /**
     * Position in frames. advanceAnimation resets it to 1 because word 0 of each sequence is the
     * chain header read by switchFrameChain, not a frame word.
     */
    private int frameIndex;
    /**
     * Zero means no chain is active, so the next switchFrameChain reads frames[0]. Otherwise it
     * holds the two sequence numbers that will be used next, the coming one in the low half.
     */
    private int chainWord;
    /**
     * Unit whose position drives aiming and the scripted modes. The scripted approach modes in
     * advance dereference it without a null check.
     */
    public Actor target;
    /**
     * Aim or destination point in world units (10 fractional bits). It is shifted right by 10
     * whenever it is compared with tile positions.
     */
    public int posX;
    public int posY;
    /**
     * Shots left in the current clip. fireAt subtracts one per projectile, and the reload branch
     * of advance refills it to half of ammoCapacity[kind].
     */
    public int rounds;
    /**
     * Sprite words that spreadItems hands to spawnItem on death; null means nothing is dropped.
     */
    public int[] pathNodes;
    /**
     * Time accumulated from dt since the last setState. It is compared with map.durations to end
     * timed states.
     */
    public int timer;
    public int scrollMaxY;
    /**
     * Timer threshold shared by all actors: a frame-87 strike lands once timer passes it.
     */
    public static int maxDistance;
    public int spareClips;
    /**
     * Shared timer threshold for kind 2 follow-up shots: the first fires after difficulty, the
     * second after twice that.
     */
    public static int difficulty;
    public int scrollMinY;
    public int scrollMaxX;
    /**
     * Current health in the low 16 bits and full health in the high 16 bits.
     */
    public int packedHealth;
    /**
     * Current frame sequence, which is a row of frameTable. advanceAnimation writes into it for
     * type 18, so those changes persist in frameTable itself.
     */
    private int[] frames;
    public int scrollMinX;
    /**
     * Shared by all actors. Types 15 to 18 use it as their cycle counter, and tryAttack uses it as
     * a shift on the attack wait.
     */
    public static int stage;
    /**
     * Serves several roles: the carrying unit while flag bit 15 is set (faceToward and setPosition
     * follow it), the map object touched in tryMove, and the held missile between spawnMissile and
     * throwHeld.
     */
    public MapUnit owner;
    public SpriteAnimation map;
    private static Actor noTarget;
    /**
     * Key for findById, where 0 always returns the player.
     */
    public int id;
    /**
     * Facing as one of the dirBits values or an OR of two of them. The low nibble is the direction
     * tested by masks, and draw reads further nibbles as frame offsets.
     */
    public int attrBits;
    /**
     * The low byte is the unit type tested throughout (15 to 18, 22) and indexes pointValues; the
     * upper bits are option flags.
     */
    public int flags;

    /** Current word of {@code frames}, selected by {@code frameIndex}. */
    public int frameWord;

    /** Blocked sides (1, 2, 4, 8) while touching a map object, with bit 4 set. */
    public int contactSides;

    /** Shared empty array used as the default {@code targetXY}. */
    private static int[] noArgs = new int[0];

    /** Target coordinates and parameters for scripted movement; empty by default. */
    public int[] targetXY = noArgs;

    /** Frame sequences selected by {@link #setAnim(int)}. Built in {@link #initTables()}. */
    private static int[][] frameTable;

    /** Wait durations selected by bits 8-9 of {@code frameWord}. */
    private static int[] waitTicks;

    /** Per-kind attack delay. */
    public static int[] attackDelay;

    /** Per-kind damage values. */
    public static int[] damageAmounts;

    /** Per-kind clip sizes, in rounds. */
    public static int[] ammoCapacity;

    /**
     * Per-kind clip limits; the first two kinds hold -1.
     */
    public static int[] maxClips;

    /** Index into the per-kind tables. */
    public int kind;

    /** Frame offsets added to ranged-state frames, indexed by {@code kind + 1}. */
    private static int[] frameOffsets;
    public static int[] spriteIds;
    public static int[] scoreValues;
    public static int[] dropWeights;
    public static int[] groundFlags;
    public static int[] animDelays;
    public static int[] tierLevels;

    /** Score granted on death, indexed by the low byte of {@code flags}. */
    private static int[] pointValues;
    public static int baseValue = 42;

    /** Direction bit sets selectable by the full constructor. */
    private static int[] dirBits;

    /**
     * Short form that touches none of the per-kind tables. initTables uses it for noTarget: a live
     * unit with facing 263204 and id -1.
     */
    public Actor(int kindFlags, int flags, int id) {
        super(kindFlags);
        this.flags = flags;
        this.id = id;
        this.attrBits = 263204;
        setFlags(2, true);
        setState(-2145320955);
        this.targetXY = noArgs;
        this.pathNodes = null;
    }

    /**
     * facing indexes dirBits (0 to 4), and kind indexes every per-kind table, so initTables must
     * already have run.
     */
    public Actor(int kindFlags, int baseAttributes, int attr, int health, int frameWord, int kind, int facing) {
        super(kindFlags);
        this.flags = baseAttributes;
        this.id = attr;
        this.attrBits = dirBits[facing];
        this.frameWord = frameWord;
        // Scales the health by the difficulty shift before it is packed. With a shift of 0, a value of
        // 32 gains 32 >> 4 = 2 and becomes 34. A result of zero or less makes the unit start in
        // its dead state.
        if ((health += health >> 4 - Camera2.difficultyShift) > 0) {
            setFlags(2, true);
            // Both halves start equal, so the high half keeps the full health for restoreHealth.
            this.packedHealth = health << 16 | health;
            // The three flag groups are tested in order 24576, 65536, 8388608, and the first match
            // picks the starting state. The dead branch below repeats this order.
            if ((baseAttributes & 24576) != 0) {
                setState(2097152);
            } else if ((baseAttributes & 65536) != 0) {
                setState(6553602);
            } else {
                if ((baseAttributes & 8388608) != 0) {
                    setState(18874368);
                } else {
                    setState(-2145320955);
                }
            }
        } else {
            // Flag group 3584 marks the unit as dead at start. attachTo checks for exactly this
            // value and then sets timer to the full duration, so the death state begins already
            // finished.
            setFlags(3584, true);
            if ((baseAttributes & 24576) != 0) {
                setState(1642070034);
            } else if ((baseAttributes & 65536) != 0) {
                setState(6553602);
            } else if ((baseAttributes & 8388608) != 0) {
                setState(1642070016);
            } else {
                setState(1642070106);
            }
        }

        this.kind = kind;
        // Units start with half a clip, so kind 2 with capacity 15 starts with 7 rounds.
        this.rounds = ammoCapacity[kind] >> 1;
        this.spareClips = -1;
        this.targetXY = noArgs;
        this.pathNodes = null;
    }

    /** Fills all static tables and creates the shared placeholder target. */
    public static final void initTables() {
        // applyFrame picks these by the two-bit wait field of the frame word minus one, so field
        // values 1 to 3 map to 200, 400 and 800.
        waitTicks = new int[]{200, 400, 800};
        attackDelay = new int[]{500, 166, 600, 800, 1000, 2000, 2000};
        damageAmounts = new int[]{50, 20, 20, 70, 100, 200, 100};
        ammoCapacity = new int[]{1, 6, 15, 8, 1, 1, 1};
        maxClips = new int[]{-1, -1, 9, 9, 9, 9, 9};
        // Indexed by kind + 1. Entry 0 is used only by draw, for kind 4 in its special states.
        frameOffsets = new int[]{88, 0, 60, 0, 21, 51, 42, 0};
        spriteIds = new int[]{
            -2113928704, -2113928703, -2096365054, -2042625533, 20972548, 20972549, 20972550, 20972551,
            20972552, 490734601, 499123210, 499123211, 499123212, 20972557, 16910350, -2125060081,
            -1856591856, -2125027311, -1806252014, 16781331, 16781331, 16781331, 16781331, 16781331,
            16781331, 16781331, 16781332, 16781332, 16781332, 16781332, 16781332, 16781332, 16781332,
            16781333, 16781333, 16781333, 16781333, 16781333, 16781333, 16781333, 16781334, 16781335,
            -2111629288, -2111629288, -1037887463
        };

        scoreValues = new int[]{
            1, 1, 1, 50, 50, 50, 50, 50, 50, 25, 25, 25, 25, 100, 125, 400, 500,
            1000, 800, 50, 50, 50, 50, 50, 50, 50, 75, 75, 75, 75, 75, 75, 75, 75, 75,
            75, 75, 75, 75, 75, 50, 125, 0, 0, 0
        };

        dropWeights = new int[]{
            2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 20, 21, 23, 1, 8, 15, 15, 15, 25, 8, 8, 8,
            8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 15, 15, 25
        };

        groundFlags = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0
        };

        animDelays = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 12, 8, 10, 9, 11, 5, 6, 12, 8, 10, 9, 11, 5, 6,
            12, 8, 10, 9, 11, 5, 6, 16, 12, 21, 21, 21
        };

        tierLevels = new int[]{
            0, 0, 0, 0, 1, 2, 3, 5, 4, 1, 1, 1, 0, 3, 0, 0, 0, 0, 0, 1, 1, 1,
            1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 5, 4, 1, 2, 4
        };

        pointValues = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1000, 1500, 2000, 2500, 3000,
            100, 100, 100, 100, 100, 100, 100, 200, 200, 200, 200, 200, 200, 200,
            250, 250, 250, 250, 250, 250, 250, 300, 350, 0, 0, 0
        };

        // Entries 0 and 2 are the same set. Their low nibbles are 4, 1, 4, 8 and 2, which is the
        // direction code that the masks in this class test.
        dirBits = new int[]{263204, 131601, 263204, 524600, 65842};

        Walker.cachedOffsets = new int[]{
            0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0,
            6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0
        };

        // Each row is one sequence. Word 0 is the chain header for switchFrameChain, whose low
        // half must be at least 1 because it is used as a one-based row number. Words from index 1
        // are frame words for applyFrame. setAnim and advanceAnimation index rows directly, up to
        // row 28.
        frameTable = new int[][]{
            {0, 0}, {0, 33555476}, {4, 262144}, {3, 524288}, {327684, 33817620},
            {393230, 33817620}, {524303, 33817620}, {524304, 33833988},
            {589837, 33822820, 33816616, 33823844, 33816616},
            {655373, 33820772, 33816616, 33821796, 33816616},
            {393230, 33822820, 33816616, 33823844, 33816616},
            {393230, 33820772, 33816616, 33821796, 33816616},
            {851971, 590080}, {917510, 34080788, 590080}, {983048, 34097172, 590080},
            {1048584, 34097172, 589824}, {0, 3072, 268501248},
            {0, 538974208, 33554452, 2235392}, {0, 538975232, 33554452, 2234368},
            {0, 606083072, 33554472, 2103296}, {0, 606084096, 33554472, 2104320},
            {1441795, 590080}, {0, 2103296}, {0, 2104320},
            {0, 570430504, 67108864, 33689650}, {0, 66304}, {0, 66048}, {0, 65792}, {0, 65536}
        };

        // Created last, after the tables it could depend on. It gives scripted point attacks a
        // non-null target.
        noTarget = new Actor(0, 0, -1);
    }

    /** Returns the player for id 0, otherwise the unit with that id from {@code Camera2.units} or {@code Camera2.extraUnits}, or null. */
    public static final Actor findById(int id) {
        // Walker.current is returned for id 0 without a search. If the same id appears in both
        // arrays, the entry in units wins because it is searched first.
        if (id == 0) {
            return Walker.current;
        } else {
            for (int i = 0; i < Camera2.units.length; i++) {
                if (Camera2.units[i] != null && Camera2.units[i].id == id) {
                    return Camera2.units[i];
                }
            }
            for (int i = 0; i < Camera2.extraUnits.length; i++) {
                if (Camera2.extraUnits[i] != null && Camera2.extraUnits[i].id == id) {
                    return Camera2.extraUnits[i];
                }
            }
            return null;
        }
    }

    /** Sets flag bit 29 while standing on a tile whose low byte is 1 to 20, clears it otherwise. */
    public final void updateTileFlag() {
        // Tiles are 26 px square, so a pixel position of 60 falls in tile 2.
        int tx = tileX / 26;
        // tileFlags is indexed [x][y]. Bit 29 of flags is read by draw to spawn dust each frame,
        // so a tile with low byte 5 makes the unit leave dust until it moves onto a tile outside 1
        // to 20.
        int ty = tileY / 26;
        int tile;
        if ((tile = Camera2.tileFlags[tx][ty] & 0xff) > 0 && tile <= 20) {
            flags |= 0x20000000;
        } else {
            flags &= ~0x20000000;
        }
    }

    /** Draws the current frame, the overlay effect and, for type 22, a red marker at the destination. */
    public final void draw(Graphics g) {
        // State bit 8 hides the unit entirely; no frame, overlay or marker is drawn.
        if ((stateFlags & 0x100) != 0)
            return;
        // Mirroring follows direction bit 3, which faceToward sets when facing toward smaller x
        // (524600).
        int mirror = (attrBits & 8) != 0 ? 2 : 0;

        int frame;
        // Sprite bits 16, 17 and 18 choose which nibble of attrBits is added to the base frame.
        // For example, with attrBits 65842 (0x10132), bits 4-7 hold 3, so a bit-16 word with base
        // 40 draws frame 42.
        if ((spriteWord & 0x10000) != 0) {
            frame = (spriteWord & 65535) + ((attrBits & 0xf0) >> 4) - 1;
        } else if ((spriteWord & 0x20000) != 0) {
            frame = (spriteWord & 65535) + ((attrBits & 0xf00) >> 8) - 1;
        } else if ((spriteWord & 0x40000) != 0) {
            // Bit 18 frames follow the owner, which must be an Actor. When the owner faces smaller
            // x, the unit's own direction sets are swapped and mirroring is forced on.
            int bits;
            if ((((Actor) owner).attrBits & 8) != 0) {
                mirror = 2;
                if ((attrBits & 8) != 0) {
                    bits = attrBits & ~0x80138 | 0x10132;
                } else if ((attrBits & 2) != 0) {
                    bits = attrBits & ~0x10132 | 0x80138;
                } else {
                    bits = attrBits;
                }
            } else {
                mirror = 0;
                bits = attrBits;
            }
            frame = (spriteWord & 65535) + ((bits & 0xf0000) >> 16) - 1;
            if ((bits & 8) != 0)
                frame = (frame & -7) - ((bits >> 16 & 6) >> 1);
        } else {
            frame = spriteWord & 65535;
        }
        // The sign bit adds the per-kind offset. For kind 1 this is frameOffsets[2] = 60, so frame
        // 5 becomes 65. Kind 4 in sprite bit 22 or with contact bit 4 uses entry 0 (88) instead.
        if ((spriteWord & Integer.MIN_VALUE) != 0) {
            if (kind == 4 && ((spriteWord & 4194304) != 0 || (contactSides & 16) != 0)) {
                frame += frameOffsets[0];
            } else {
                frame += frameOffsets[kind + 1];
            }
        }

        int wf = frame;
        // Only the low 16 bits of the timer are passed. setTime returns the time slot within the
        // frame, and paintFrame uses it.
        int t = map.setTime(wf, timer & 65535);
        map.paintFrame(tileX - Camera2.scrollX, tileY - Camera2.scrollY, wf, t, mirror);
        if ((flags & 0x20000000) != 0) {
            ParticleSystem.spawnDust(tileX, tileY);
        }

        if ((stateFlags & 0x40000) != 0) {
            // Overlay effect frame 8, 9 or 10, chosen by sprite bit 19 and then flag bit 23. It is
            // timed by the global tick, not by this unit's timer.
            int fx = (spriteWord & 0x80000) != 0 ? (flags & 0x800000) != 0 ? 10 : 9 : 8;
            Camera2.effects.paintFrame(tileX - Camera2.scrollX, tileY - Camera2.scrollY, fx, Camera2.effects.setTime(fx, Camera2.tick & 65535), mirror);
        }

        if ((flags & 255) == 22 && (spriteWord & 1073741824) == 0) {
            ImageUtil.clipToView();
            g.setColor(16711680);
            // The 5x5 circle's corner sits 2 px up and left of posX/posY in pixels, so it is
            // centred on the marker.
            g.fillArc((posX >> 10) - Camera2.scrollX - 2, (posY >> 10) - Camera2.scrollY - 2, 5, 5, 0, 360);
        }
    }

    /** Returns the sprite frame for the current state and facing. */
    public final int getFrameIndex() {
        // Repeats the frame choice from draw without mirroring. fireAt and the frame-80 throw use
        // it to locate part positions. Here frameOffsets[kind + 1] is added for every kind, with
        // no entry-0 case for kind 4.
        int frame;
        if ((spriteWord & 0x10000) != 0) {
            frame = (spriteWord & 65535) + ((attrBits & 0xf0) >> 4) - 1;
        } else if ((spriteWord & 0x20000) != 0) {
            frame = (spriteWord & 65535) + ((attrBits & 0xf00) >> 8) - 1;
        } else if ((spriteWord & 0x40000) != 0) {
            int bits = attrBits;
            if ((((Actor) owner).attrBits & 8) != 0) {
                if ((attrBits & 8) != 0) {
                    bits = attrBits & ~0x80138 | 0x10132;
                } else if ((attrBits & 2) != 0) {
                    bits = attrBits & ~0x10132 | 0x80138;
                }
            }
            frame = (spriteWord & 65535) + ((bits & 0xf0000) >> 16) - 1;
            if ((bits & 8) != 0)
                frame = (frame & -7) - ((bits >> 16 & 6) >> 1);
        } else {
            frame = spriteWord & 65535;
        }
        if ((spriteWord & Integer.MIN_VALUE) != 0)
            frame += frameOffsets[kind + 1];
        return frame;
    }

    /** Advances timers, behaviour and movement by {@code dt}. */
    public void advance(int dt) {
        // State bit 10 freezes the unit completely, timer included; nextFrame checks the same bit.
        if ((stateFlags & 1024) != 0)
            return;

        timer += dt;
        // While the message box flags have bit 2 set, only the timer runs and everything else is
        // frozen.
        if ((Camera2.messageBox.flags & 4) != 0)
            return;
        // kindFlags bit 18 marks kind 3 side shots within one fireAt call. It is cleared here on
        // the next tick.
        if ((kindFlags & 0x40000) != 0)
            kindFlags &= ~0x40000;

        // Sprite bit 20 marks a timed state. When its frame duration runs out, the next state is
        // chosen from the flag groups, contact and remaining rounds.
        if ((spriteWord & 1048576) != 0) {
            if (timer > map.durations[spriteWord & 65535]) {
                // State 32505939 is set by scripted movement on arrival when targetXY[2] is
                // non-zero, so at its end the target gets its full health back.
                if (spriteWord == 32505939) {
                    target.restoreHealth();
                }
                if ((flags & 24576) == 0) {
                    // States with sprite bit 26 need rounds left to return to idle; otherwise the
                    // reload branch runs.
                    if ((spriteWord & 67108864) == 0 || rounds > 0) {
                        if ((flags & 65536) == 0) {
                            if (contactSides == 0) {
                                if ((flags & 8388608) == 0) {
                                    setState(-2145320955);
                                } else {
                                    setState(18874368);
                                }
                            } else {
                                // Returning to idle while touching a map object uses the contact
                                // idle state and keeps contact bit 4 set.
                                setState(-2145320946);
                                contactSides |= 16;
                            }
                        } else if ((spriteWord & 2097152) == 0) {
                            setState(6553602);
                        } else if ((spriteWord & 65535) == 19) {
                            setState(7340052);
                        } else if ((spriteWord & 65535) == 20) {
                            setState(3145749);
                        } else {
                            setState(6553602);
                        }
                    } else {
                        // Running out of shots refills half a clip and starts
                        // the reload state with a 2200 wait, unless flag bit 30 is set.
                        rounds = ammoCapacity[kind] >> 1;
                        if ((flags & 65536) == 0) {
                            setState(3145811);
                        } else {
                            setState(6553602);
                        }
                        if ((flags & 1073741824) == 0)
                            progress = 2200;
                        // Frame word bit 28 turns on bit 25, so the behaviour block moves to the
                        // next frame word once the reload wait runs out.
                        if ((frameWord & 0x10000000) != 0)
                            frameWord |= 33554432;
                    }
                } else {
                    setState(2097152);
                }
            }
        } else if ((spriteWord & 1073741824) != 0) {
            // When a bit-30 state ends, the 3584 flag group is cleared.
            if (timer > map.durations[spriteWord & 65535]) {
                setFlags(3584, false);
            }
        }

        // Sprite bit 25 marks a pending action inside the current state: a delayed strike on frame
        // 87, a throw on frame 80, or the kind 2 follow-up shots. Each branch clears the bit once
        // it acts.
        if ((spriteWord & 33554432) != 0) {
            if ((spriteWord & 65535) == 87) {
                if (timer > maxDistance) {
                    spriteWord &= -33554433;
                    // The strike needs the target within 26 px on both axes (26624 world units).
                    // If actor and target share a direction bit, the whole packedHealth is passed
                    // as damage.
                    if (target != null && (target.flags & 4194304) == 0) {
                        if (Math.abs(worldX - target.worldX) < 26624 && Math.abs(worldY - target.worldY) < 26624) {
                            Camera2.spawnSparks(tileX, tileY, target);
                            target.takeDamage((attrBits & target.attrBits & 15) != 0 ? target.packedHealth : damageAmounts[0], false);
                        }
                    }
                }
            } else if ((spriteWord & 65535) == 80) {
                int frame = getFrameIndex();
                int t = map.setTime(frame, timer & 65535);
                // The throw happens at the animation slot whose first part has frame id 0. The
                // part offset is mirrored for direction bit 3.
                if (map.partFrameIds[map.sequenceStarts[frame] + map.rowStarts[frame][t]] == 0) {
                    spriteWord &= -33554433;
                    int[] pos = map.getPartPosition(frame, t, 0, 0);
                    throwHeld((attrBits & 8) != 0 ? -pos[0] : pos[0], pos[1]);
                }
            } else if (kind == 2) {
                // fireAt sets kindFlags bit 16 for kind 2. After difficulty time it fires again
                // and switches to bit 17; after twice that it fires once more and clears
                // everything.
                if ((kindFlags & 0x20000) != 0 && timer > (difficulty << 1)) {
                    int navRet = 0;
                    // traceRoute is consulted only while the player touches a map object. A
                    // negative result packs a tile x in bits 16-30 and a tile y in the low half,
                    // so (x << 16) >> 6 equals x << 10; for example, x = 100 gives 102400.
                    if (target != null && (Walker.current.contactSides & 16) != 0 && (navRet = Camera2.traceRoute(tileX, tileY, posX >> 10, posY >> 10)) < 0) {
                        fireAt((navRet & 2147418112) >> 6, (navRet & 65535) << 10);
                    } else {
                        fireAt(posX, posY);
                    }
                    faceToward(posX, posY);
                    spriteWord &= -33554433;
                    kindFlags &= -131073;
                } else if ((kindFlags & 0x10000) != 0 && timer > difficulty) {
                    int navRet = 0;
                    if (target != null && (Walker.current.contactSides & 16) != 0 && (navRet = Camera2.traceRoute(tileX, tileY, posX >> 10, posY >> 10)) < 0) {
                        fireAt((navRet & 2147418112) >> 6, (navRet & 65535) << 10);
                    } else {
                        fireAt(posX, posY);
                    }
                    faceToward(posX, posY);
                    kindFlags &= -65537;
                    kindFlags |= 0x20000;
                }
            }
        }

        // State bit 29 clear means frame-driven behaviour. When it is set, state bits 24, 23, 22
        // and 28 select the scripted modes below, in that priority.
        behaviour:
        if ((stateFlags & 536870912) == 0) {
            // applyFrame sets bit 17 while a frame word's wait runs. Until then only the else
            // branch below runs, and it re-applies the frame once progress is spent.
            if ((stateFlags & 131072) == 0) {
                if (progress != 0) {
                    // Bit 20 is set by tryAttack. When the attack wait ends, it is cleared and the
                    // next frame word is taken.
                    if ((stateFlags & 1048576) != 0) {
                        // still waiting after an attack
                        if (progress > 0) {
                            break behaviour;
                        }
                        stateFlags &= -1048577;
                        nextFrame();
                    } else if (progress <= 0) {
                        progress = 0;
                        if ((frameWord & 33554432) != 0) {
                            nextFrame();
                        } else if ((frameWord & 33554432) != 0) {
                            advanceAnimation();
                        }
                    }
                }

                // Movement field value 3 roams around the player: random steps of -1, 0 or 1 times
                // speed >> 10 on each axis, or, once within 78 px (sum of both axis distances), a
                // chase of posX/posY relative to the player.
                if ((frameWord & 7168) == 3072) {
                    boolean reached = false;
                    int sx = (posX >> 10) - Walker.current.tileX;
                    int sy = (posY >> 10) - Walker.current.tileY;
                    int absX = Math.abs(sx);
                    int absY = Math.abs(sy);
                    if ((frameWord & 8192) == 0) {
                        targetX = ((Random.nextInRange(0, 5) >> 1) - 1) * (speed >> 10);
                        targetY = ((Random.nextInRange(0, 5) >> 1) - 1) * (speed >> 10);
                    } else {
                        targetX = (sx < 0 ? speed : -speed) >> 10;
                        targetY = (sy < 0 ? speed : -speed) >> 10;
                        // Reached means the point lies within half the player's box on both axes.
                        // boxWidth >> 11 is half the box in pixels.
                        reached = absX < Walker.current.boxWidth >> 11 && absY < Walker.current.boxHeight >> 11;
                    }

                    if (absX + absY <= 78) {
                        frameWord |= 8192;
                    } else if ((frameWord & 8192) != 0) {
                        frameWord &= -8193;
                    }

                    if (reached) {
                        nextFrame();
                    }
                }

                // Mask 0xc04d0000 covers frame word bits 16, 18, 19, 22, 30 and 31, which are the
                // words that run a sight check.
                if ((frameWord & 0xc04d0000) != 0) {
                    // sight area in front of the actor, or around it once it has noticed a target
                    int minX;
                    int maxX;
                    int minY;
                    int maxY;
                    // Before noticing a target the view runs 182 px ahead of the facing. For
                    // example, facing 65842 at (100, 100) covers x 100 to 282 and y -82 to 282. A
                    // diagonal facing such as 65842|263204 gives dir 6 and a 182 px square from
                    // (100, 100).
                    if ((flags & 131072) == 0) {
                        int dir = attrBits & 15;
                        minX = (dir & 0x10132) != 0 ? tileX : tileX - 182;
                        maxX = minX + (attrBits != 131601 && attrBits != 263204 ? 182 : 364);
                        minY = (dir & 0x40424) != 0 ? tileY : tileY - 182;
                        maxY = minY + (attrBits != 65842 && attrBits != 524600 ? 182 : 364);
                    } else {
                        minX = tileX - 182;
                        maxX = minX + 364;
                        minY = tileY - 182;
                        maxY = minY + 364;
                    }

                    if (target == null) {
                        // Sight checks run only on even blink ticks, so a target is gained at most
                        // every other tick; it is kept while it stays in view.
                        if (Walker.current.tileX > minX && Walker.current.tileX < maxX && Walker.current.tileY > minY && Walker.current.tileY < maxY && isSelectable(Walker.current) && (Camera2.blinkTick & 1) == 0) {
                            target = Walker.current;
                            // posX/posY start midway between actor and target and then close half
                            // the remaining gap each tick. A target at 1000 from an aim of 0 gives
                            // 500, then 750, then 875, so the aim trails a moving target.
                            posX = worldX + target.worldX >> 1;
                            posY = worldY + target.worldY >> 1;
                        }
                    } else if (target.tileX >= minX && target.tileX <= maxX && target.tileY >= minY && target.tileY <= maxY && isSelectable(target)) {
                        posX += target.worldX - posX >> 1;
                        posY += target.worldY - posY >> 1;
                    } else {
                        target = null;
                    }

                    if (target != null) {
                        // Flag bit 17 stays set after the first sighting, which switches later
                        // checks to the 364 px square centred on the actor.
                        flags |= 131072;
                        faceToward(target.worldX, target.worldY);
                        // With a target, frame bit 18 switches chain and bit 30 advances the
                        // frame. Without one, bits 19, 31 and 22 do the same for the no-target
                        // case.
                        if ((frameWord & 262144) != 0) {
                            switchFrameChain();
                        } else if ((frameWord & 1073741824) != 0) {
                            nextFrame();
                        }
                    } else if ((frameWord & 524288) != 0) {
                        switchFrameChain();
                    } else if ((frameWord & -2147483648) != 0) {
                        nextFrame();
                    } else if ((frameWord & 4194304) != 0) {
                        advanceAnimation();
                    }
                }

                // Frame bit 16 calls tryAttack every tick; tryAttack itself waits until progress
                // runs out.
                if ((frameWord & 65536) != 0) {
                    tryAttack();
                }
            } else if (progress <= 0) {
                // This second applyFrame sees bit 17 still set, clears it and applies the velocity
                // and timing of the same word.
                applyFrame();
            }
        } else if ((stateFlags & 16777216) != 0) {
            // Follow mode stops within 26 px when targetXY[0] is non-zero, or within 91 px
            // otherwise, then clears state bits 21 and 24. targetXY must have at least one element
            // here.
            int absX = Math.abs(target.tileX - tileX);
            int absY = Math.abs(target.tileY - tileY);
            boolean far;
            if (targetXY[0] != 0) {
                far = !(absX <= 26 && absY <= 26);
            } else {
                far = !(absX <= 91 && absY <= 91);
            }

            if (far) {
                steerToward(target.tileX, target.tileY);
            } else {
                targetX = 0;
                targetY = 0;
                stateFlags &= 0xfedfffff;
            }
        } else if ((stateFlags & 8388608) != 0) {
            int absX = Math.abs(target.tileX - tileX);
            int absY = Math.abs(target.tileY - tileY);
            // Mounted units (flag bit 16) steer their owner rather than themselves.
            Actor mover = (flags & 65536) == 0 ? this : (Actor) owner;
            if (absX <= 91 && absY <= 91) {
                mover.targetX = 0;
                mover.targetY = 0;
                // The approach ends and clears bits 21 and 23 once the target is no longer in
                // state 2 or is in a bit-30 state. Until then the unit keeps attacking the
                // target's current position.
                if ((target.stateFlags & 255) != 2 || (target.spriteWord & 1073741824) != 0) {
                    stateFlags &= -10485761;
                } else {
                    posX = target.worldX;
                    posY = target.worldY;
                    tryAttack();
                    faceToward(posX, posY);
                }
            } else {
                mover.steerToward(target.tileX, target.tileY);
            }
        } else if ((stateFlags & 4194304) != 0) {
            int dx = targetXY[0] - tileX;
            int dy = targetXY[1] - tileY;
            // Point mode uses targetXY[0..1] as a tile destination and targetXY[2] as the time to
            // stay. For example, dx 60 and dy 80 give a distance of 100, so steering continues
            // until within 91.
            int distance = Random.sqrtInt(dx * dx + dy * dy);
            Actor mover = (flags & 65536) == 0 ? this : (Actor) owner;
            if (targetXY[2] > 0) {
                if (distance > 91) {
                    mover.steerToward(targetXY[0], targetXY[1]);
                } else {
                    mover.targetX = 0;
                    mover.targetY = 0;
                    targetXY[2] -= dt;
                    if ((spriteWord & 67108864) == 0) {
                        // noTarget stands in as target so that later code sees a non-null target.
                        // posX/posY are set to the destination point in world units.
                        target = noTarget;
                        posX = targetXY[0] << 10;
                        posY = targetXY[1] << 10;
                        if ((flags & 32768) == 0) {
                            // Carried units (flag bit 15) make their owner attack instead.
                            tryAttack();
                            stateFlags &= -2097153;
                        } else {
                            ((Actor) owner).tryAttack();
                            stateFlags &= -2097153;
                        }

                        faceToward(posX, posY);
                    }
                }
            } else {
                stateFlags &= -4194305;
            }
        } else if ((stateFlags & 268435456) != 0 && steerToward(targetXY[0], targetXY[1])) {
            stateFlags &= 0xefdfffff;
            if (targetXY[2] != 0) {
                setState(32505939);
            }
        }

        // Type 22 moves its marker posX/posY, not itself, and only inside the world bounds.
        if ((flags & 255) == 22) {
            int nextX = posX + targetX * dt;
            int nextY = posY + targetY * dt;
            if (nextX > 0 && nextX < Camera2.worldW && nextY > 0 && nextY < Camera2.worldH) {
                // Cells are 13 px, two per 26 px tile. For example, a marker at pixel x 40 is cell
                // 3, which is tile 1 with odd x, so the mask is 3 << 2 in the tile's high byte.
                int cellX = (nextX >> 10) / 13;
                int cellY = (nextY >> 10) / 13;
                short tile = Camera2.tileFlags[cellX >> 1][cellY >> 1];
                // each tile holds a 2x2 block of sub-cell bits in its high byte
                if (tile == 0 || (tile >>> 8 & 255 & 3 << ((cellX & 1) << 1 | (cellY & 1) << 2)) == 0) {
                    posX = nextX;
                    posY = nextY;
                    faceToward(posX, posY);
                }
            }
        } else if ((spriteWord & 16777216) == 0) {
            // Sprite bit 24 stops all self-movement. Otherwise each axis is tried separately so
            // that a blocked x still lets y slide. An axis is tried only when its velocity is
            // non-zero and its contact side bit (8 or 4 for x, 2 or 1 for y) is clear.
            boolean attempted = false;
            boolean blockedX;
            if (targetX != 0 && (targetX < 0 ? (contactSides & 8) == 0 : (contactSides & 4) == 0)) {
                attempted = true;
                blockedX = !tryMove(worldX + targetX * dt, worldY);
            } else {
                blockedX = true;
            }

            boolean blockedY;
            if (targetY != 0 && (targetY < 0 ? (contactSides & 2) == 0 : (contactSides & 1) == 0)) {
                attempted = true;
                blockedY = !tryMove(worldX, worldY + targetY * dt);
            } else {
                blockedY = true;
            }

            if (blockedX && blockedY) {
                // With both axes blocked the unit drops to idle, unless sprite bit 21 holds the
                // state.
                if ((spriteWord & 2097152) == 0) {
                    if ((flags & 24576) == 0) {
                        if (contactSides == 0) {
                            setState(-2145320955);
                        } else {
                            setState(-2145320946);
                        }
                    } else {
                        setState(2097152);
                    }
                }

                // Frame bit 29 gives up on a blocked move and takes the next frame word. Adding dt
                // cancels the progress -= dt at the end, so the new word's wait starts in full.
                if ((stateFlags & 536870912) == 0 && (frameWord & 536870912) != 0 && attempted) {
                    nextFrame();
                    progress += dt;
                }
            } else {
                // State bit 16, copied from frame bit 17 by applyFrame, locks the facing.
                // Otherwise the facing follows the velocity, as a diagonal OR when both axes move.
                if ((stateFlags & 65536) == 0) {
                    if (targetX != 0) {
                        this.attrBits = targetX < 0 ? 524600 : 65842;
                        if (targetY != 0) {
                            this.attrBits |= targetY < 0 ? 131601 : 263204;
                        }
                    } else {
                        this.attrBits = targetY < 0 ? 131601 : 263204;
                    }
                }

                if ((stateFlags & 536870912) == 0 && (frameWord & 2097152) != 0) {
                    // Frame bit 21 restarts the sequence once the box lies wholly outside the view
                    // rectangle.
                    if (worldX + (boxWidth >> 1) < Walker.viewLeft || worldX - (boxWidth >> 1) > Walker.viewRight || worldY + (boxHeight >> 1) < Walker.viewTop || worldY - (boxHeight >> 1) > Walker.viewBottom) {
                        advanceAnimation();
                    }
                }
            }
        }

        // Every wait stored in progress counts down here, once per tick.
        progress -= dt;
    }

    /** Sets the velocity toward a tile position; a zero coordinate leaves that axis unchanged.
     *  Returns true once both velocity components are zero. */
    public final boolean steerToward(int destTileX, int destTileY) {
        // A zero destination coordinate skips that axis, so tile 0 cannot be a destination and the
        // old velocity on that axis stays.
        int step = speed >> 10;
        if (destTileX != 0) {
            int dx;
            if ((dx = destTileX - tileX) == 0) {
                targetX = 0;
            } else if (dx < 0) {
                // Near the destination the velocity is reduced so the step does not overshoot.
                // Camera.frameDelta converts the distance in whole tiles to a per-tick step.
                if (-dx << 10 < step * Camera.frameDelta) {
                    targetX = (dx << 10) / Camera.frameDelta;
                } else {
                    targetX = -step;
                }
            } else if (dx << 10 < step * Camera.frameDelta) {
                targetX = (dx << 10) / Camera.frameDelta;
            } else {
                targetX = step;
            }
        }

        if (destTileY != 0) {
            int dy;
            if ((dy = destTileY - tileY) == 0) {
                targetY = 0;
            } else if (dy < 0) {
                if (-dy << 10 < step * Camera.frameDelta) {
                    targetY = (dy << 10) / Camera.frameDelta;
                } else {
                    targetY = -step;
                }
            } else if (dy << 10 < step * Camera.frameDelta) {
                targetY = (dy << 10) / Camera.frameDelta;
            } else {
                targetY = step;
            }
        }

        if ((targetX | targetY) == 0) {
            return true;
        } else {
            // In edit mode the player's velocity becomes a multiple of 130 through integer
            // division. A full step of 43 gives 130, while a reduced 40 gives 0.
            if (Camera2.editMode && this == Walker.current) {
                targetX = targetX / step * 130;
                targetY = targetY / step * 130;
            }

            return false;
        }
    }

    /** Attacks when the destination is within reach and no wait is pending. */
    private final void tryAttack() {
        // Sprite bit 23 or a pending wait blocks the attack. Bit 20 is set even when nothing was
        // in reach, so the behaviour block then moves to the next frame word.
        if ((spriteWord & 8388608) == 0 && progress <= 0) {
            int reach;
            // Type 22 fires at its marker regardless of distance and then waits 3200.
            if ((flags & 255) == 22) {
                fireAt(posX, posY);
                progress = 3200;
            } else {
                // Reach is 182 px, or 364 for kind 4 or flag bit 11. Half of it applies per axis,
                // so a normal unit needs the aim within 91 px on both axes.
                reach = kind != 4 && (flags & 2048) == 0 ? 182 : 364;
                int horizDiff = Math.abs((posX >> 10) - tileX);
                int vertDiff = Math.abs((posY >> 10) - tileY);
                if (horizDiff <= reach >> 1 && vertDiff <= reach >> 1) {
                    // The wait is four times attackDelay, so kind 1 waits 664.
                    progress = attackDelay[kind] << 2;
                    int route;
                    if (target != null && (Walker.current.contactSides & 16) != 0 && (route = Camera2.traceRoute(tileX, tileY, target.tileX, target.tileY)) < 0) {
                        fireAt((route & 2147418112) >> 6, (route & 0xFFFF) << 10);
                    } else {
                        strikeOrFire();
                    }
                }
            }

            // Flag bit 30 shortens the wait by the shared stage. For example, with stage 2 the 664
            // becomes 166.
            if ((flags & 1073741824) != 0) {
                progress >>= stage;
            }

            stateFlags |= 1048576;
        }
    }

    /** Restarts the current frame sequence; types 15 to 18 also move to a new position and pick a new sequence. */
    public final void advanceAnimation() {
        // Type 18 counts stage up to 3, then toggles bit 25 and the low byte 0x50 in frames[2].
        // That is a frameTable row, so every type-18 unit sees the change. applyFrame then waits
        // 80 * 50 = 4000, and the owner's flag bit 30 toggles with it.
        if ((flags & 255) == 18) {
            ++stage;
            if (stage >= 3) {
                stage = 3;
                if ((frames[2] & 33554432) == 0) {
                    frames[2] |= 0x2000050;
                    ((Actor) owner).flags |= 1073741824;
                } else {
                    frames[2] &= -33554513;
                    ((Actor) owner).flags &= -1073741825;
                }
            }
        }

        if ((flags & 255) == 15) {
            // State bit 12 makes tryMove skip cell blocking, so these units can enter from outside
            // the map cells.
            stateFlags |= 4096;
            ++stage;
            if (stage > 4) {
                stage = 1;
            }

            // Stage cycles 1 to 4. Even stages start past the right view edge, odd stages past the
            // left. The height is viewTop - 19968 plus (stage + 1) fifths of the view height, and
            // each side has its own sequence.
            setPosition((stage & 1) == 0 ? Walker.viewRight + (boxWidth >> 1) : Walker.viewLeft - (boxWidth >> 1), Walker.viewTop - 13312 - 6656 + (Walker.viewBottom - Walker.viewTop) / 5 * (stage + 1));
            frames = frameTable[17 + (stage & 1)];
        } else if ((flags & 255) == 16) {
            stateFlags |= 4096;
            // dir 0 starts past the right edge and any other value past the left. The height is
            // within 26 px of the view centre.
            int dir = Random.nextInRange(0, 2);
            int offset = Random.nextInRange(0, 52);
            int newX = dir == 0 ? Walker.viewRight + (boxWidth >> 1) : Walker.viewLeft - (boxWidth >> 1);
            setPosition(newX, (Walker.viewTop + Walker.viewBottom >> 1) + (offset - 26 << 10));
            frames = frameTable[19 + dir];
            ((Actor) owner).faceToward(newX, Walker.current.worldY);
        } else if ((flags & 255) == 17) {
            stateFlags |= 4096;
            int dir = Random.nextInRange(0, 2);
            // The pre-incremented stage picks one or two thirds of the view height. Stage bit 1
            // selects the owner's animation here and the speed in applyFrame.
            setPosition(dir == 0 ? Walker.viewRight + (boxWidth >> 1) : Walker.viewLeft - (boxWidth >> 1), Walker.viewTop + (Walker.viewBottom - Walker.viewTop) / 3 * ((++stage & 1) + 1));
            frames = frameTable[22 + dir];
            ((Actor) owner).attrBits = dir == 0 ? 524600 : 65842;
            if ((stage & 2) == 0) {
                ((Actor) owner).setAnim(0);
            } else {
                ((Actor) owner).setAnim(21);
            }
        } else if ((flags & 255) == 18) {
            stateFlags |= 4096;
            int offset = Random.nextInRange(0, 52) << 10;
            // Starts above the top edge, at the view centre shifted toward larger x by up to 52
            // px.
            int newX = (Walker.viewRight + Walker.viewLeft >> 1) + offset;
            setPosition(newX, Walker.viewTop - (boxHeight >> 1));
            frames = frameTable[24];
            ((Actor) owner).faceToward(newX, Walker.current.worldY);
        }

        // Every path restarts at word 1, after the chain header in word 0.
        frameIndex = 1;
        frameWord = frames[frameIndex];
        applyFrame();
    }

    /** Applies the current frame word: speed, velocity, wait time and state flags. */
    private final void applyFrame() {
        // Velocity and progress are reset first, so a word without movement or wait fields stops
        // the unit.
        targetY = 0;
        targetX = 0;
        progress = 0;
        if ((frameWord & 16384) != 0) {
            speed = 88064;
        } else {
            speed = 44032;
        }

        // State bit 25 lets tryMove attach the unit to a map object it bumps into.
        if ((frameWord & 0x8000) != 0) {
            stateFlags |= 33554432;
        } else {
            stateFlags &= -33554433;
        }

        if ((flags & 255) == 15) {
            speed = 177152;
        } else if ((flags & 255) == 16) {
            speed = 73728;
        } else if ((flags & 255) == 17) {
            speed = (stage & 2) == 0 ? 177152 : 73728;
        } else if ((flags & 255) == 18) {
            speed = 58368;
        }

        if ((frameWord & 131072) != 0) {
            stateFlags |= 65536;
        } else {
            stateFlags &= -65537;
        }

        // Wait field bits 8-9. The first call stores the wait, sets bit 17 and returns with
        // velocity zero; the call after the wait clears bit 17 and applies the rest. For example,
        // field value 2 waits waitTicks[1] = 400.
        if ((frameWord & 768) != 0) {
            if ((stateFlags & 131072) == 0) {
                progress = waitTicks[((frameWord & 768) >>> 8) - 1];
                stateFlags |= 131072;
                return;
            }

            stateFlags &= -131073;
        }

        int dx;
        // Movement field bits 10-12: 1 moves randomly, 2 closes in on the target, 3 sets a higher
        // speed and leaves the roaming to advance, 4 to 7 move along one axis, and 0 stands still.
        switch ((frameWord & 7168) >>> 10) {
            case 1:
                targetX = ((Random.nextInRange(0, 5) >> 1) - 1) * (speed >> 10);
                targetY = ((Random.nextInRange(0, 5) >> 1) - 1) * (speed >> 10);
                break;
            case 2:
                // Moves toward the target only while farther than 91 px (93184) on an axis, so the
                // unit settles at that distance. With no target the origin is used.
                int ox = worldX - (target != null ? target.worldX : 0);
                int oy = worldY - (target != null ? target.worldY : 0);
                if (ox < 0) {
                    if (ox < -93184) {
                        targetX = speed >> 10;
                    }
                } else if (ox > 93184) {
                    targetX = -(speed >> 10);
                }

                if (oy < 0) {
                    if (oy < -93184) {
                        targetY = speed >> 10;
                    }
                } else if (oy > 93184) {
                    targetY = -(speed >> 10);
                }
                break;
            case 3:
                speed = 103424;
                break;
            default:
                // For example, a field of 6144 sets targetX to -(speed >> 10), which is -43 at
                // default speed.
                dx = frameWord & 7168;
                targetY = dx == 4096 ? -(speed >> 10) : (dx == 5120 ? speed >> 10 : 0);
                targetX = dx == 6144 ? -(speed >> 10) : (dx == 7168 ? speed >> 10 : 0);
        }

        // diagonal movement: scale both components by about 1/sqrt(2)
        if (targetX != 0 && targetY != 0) {
            // 724/1024 is about 0.707, so 43 becomes 30 on each axis.
            targetX = targetX * 724 >> 10;
            targetY = targetY * 724 >> 10;
        }

        if ((frameWord & 0x3000000) != 0) {
            // Fields in bits 24-25 turn the low byte into a wait of 50 per unit; for example, 20
            // gives 1000.
            progress = (frameWord & 255) * 50;
        }

        if ((flags & 255) == 16) {
            ((Actor) owner).setAnim(21);
            if ((frameWord & 33554432) == 0) {
                flags |= 268435456;
            } else {
                flags &= -268435457;
            }
        } else if ((flags & 255) == 18) {
            if ((frameWord & 67108864) == 0) {
                ((Actor) owner).setAnim(0);
            } else {
                ((Actor) owner).setAnim(25 + stage);
            }
        }
    }

    /** Moves to the next frame word, restarting the sequence at its end. */
    private void nextFrame() {
        // State bit 10 freezes the sequence as well as the unit.
        if ((stateFlags & 1024) != 0)
            return;

        ++frameIndex;
        // Passing the last word restarts the sequence through advanceAnimation, which also
        // repositions types 15 to 18.
        if (frameIndex == frames.length) {
            advanceAnimation();
        } else {
            frameWord = frames[frameIndex];
            applyFrame();
        }
    }

    /** Selects a frame sequence from {@code frameTable} and starts it. */
    public final void setAnim(int animId) {
        frames = frameTable[animId];
        advanceAnimation();
        // Reset after advanceAnimation, so the next switchFrameChain reads the header of the new
        // sequence.
        chainWord = 0;
        if ((flags & 255) == 22) {
            computeDestination();
        }
    }

    /** Switches to the next sequence of the chain packed in the first word of the current sequence. */
    private void switchFrameChain() {
        System.out.println("changeeeeeeeeeeeeeeeeee");
        int ptr;
        // frames[0] packs two one-based sequence numbers. For example, 0x00050003 switches to row
        // 2 and leaves chainWord 0x00030005. The next call switches to row 4 and leaves
        // 0x00050003, so the two sequences alternate. A zero high half leaves chainWord 0, so the
        // next call reads the new sequence's header.
        if (chainWord == 0) {
            chainWord = frames[0];
            ptr = chainWord & 0xFFFF;
            int par = chainWord >>> 16 & 0xFFFF;
            if (par == 0) {
                par = 0;
            } else {
                par = par | ptr << 16;
            }

            chainWord = par;
        } else {
            ptr = chainWord & 0xFFFF;
            chainWord = chainWord >>> 16 & 0xFFFF | ptr << 16;
        }

        frames = frameTable[ptr - 1];
        advanceAnimation();
    }

    /** Attaches the sprite animation and derives the collision box from the current frame's bounds. */
    public final void attachTo(SpriteAnimation sprites, SpriteAnimation src) {
        map = sprites;
        // The source is copied only when given and flag bits 23 and 31 are both clear.
        if (src != null && (flags & 0x80800000) == 0) {
            map.copyFrom(src);
        }

        // Flag bit 9 makes a fixed unit. Its sprite word takes the type byte plus bit 22, which
        // setPosition skips, and bit 24, which advance's movement skips.
        if ((flags & 512) != 0) {
            spriteWord = flags & 255 | 4194304 | 16777216;
        }

        int[] b = sprites.getBounds(spriteWord & 0xFFFF, 0);
        // Pixel bounds become world units, with the height halved. For example, bounds 0, 0, 20,
        // 30 give boxWidth 20480 and boxHeight 15360.
        boxWidth = 1 * (b[2] - b[0]) << 10;
        boxHeight = 1 * (b[3] - b[1]) << 9;
        if (stateFlags == 3584) {
            timer = map.durations[spriteWord & 0xFFFF];
        }
    }

    /** Sets a new sprite state and resets the timer, unless both the old and new state carry bit 30. */
    public final void setState(int animId) {
        // Clearing kindFlags bits 16-18 cancels pending kind 2 follow-up shots. This runs even
        // when the state change below is refused.
        if ((kindFlags & 458752) != 0) {
            kindFlags &= -458753;
        }

        if ((spriteWord & animId & 1073741824) != 0)
            return;

        spriteWord = animId;
        timer = 0;
    }

    /** Moves to a world position (10 fractional bits), switching to a walking state and carrying a linked owner along. */
    public final boolean setPosition(int x, int y) {
        // States with sprite bit 22 are kept. Otherwise moving picks a walking state by flag
        // group, contact and whether speed is exactly 44032.
        if ((spriteWord & 4194304) == 0) {
            if ((flags & 24576) == 0) {
                if (contactSides == 0) {
                    if (speed == 44032) {
                        setState(-2143223800);
                    } else {
                        setState(-2143223797);
                    }
                } else {
                    setState(-2143223794);
                }
            } else {
                setState(4194305);
            }
        }

        worldX = x;
        worldY = y;
        tileX = worldX >> 10;
        tileY = worldY >> 10;
        // Carried units (flag bit 15) drag their owner to the same position, and this repeats up
        // the chain.
        if ((flags & 0x8000) != 0) {
            owner.setPosition(x, y);
        }

        return true;
    }

    /**
     * Tries to move to the world position ({@code newWorldX}, {@code newWorldY}), sliding around
     * blocking cell corners and attaching to map objects it bumps into.
     * Returns {@code true} if the position changed.
     */
    public final boolean tryMove(int newWorldX, int newWorldY) {
        if (newWorldY == worldY && newWorldX == worldX)
            return false;
        // State bit 19 confines the unit to the view rectangle, with an extra 39 px margin at the
        // top.
        if ((stateFlags & 0x80000) != 0
                && (newWorldX < Walker.viewLeft + (boxWidth >> 1)
                || newWorldY < Walker.viewTop + (boxHeight >> 1) + 39936
                || newWorldX > Walker.viewRight - (boxWidth >> 1)
                || newWorldY > Walker.viewBottom - (boxHeight >> 1))) {
            return false;
        } else {
            int cell;
            if ((stateFlags & 4096) == 0 && (cell = findBlockingCell(newWorldX, newWorldY)) != 0) {
                int cellX = (cell & 524224) >> 6;
                // findBlockingCell packs the cell as x in bits 6-18 and y from bit 19 up. Bits 1
                // and 3 are tested below as corner hints.
                int cellY = (cell & -524288) >> 19;
                int shift;
                // targetY of zero means the blocked move was horizontal, so the unit slides by the
                // same distance along y. Smaller y is tried first; larger y is used when the cells
                // above or the shifted spot are blocked. A move with both velocity components set
                // gets no slide.
                if (targetY == 0) {
                    // blocked horizontally: slide up or down around the cell
                    shift = Math.abs(worldX - newWorldX);
                    if (isBlocked(cellX, cellY - 1) && isBlocked(cellX, cellY - 2) && ((cell & 8) != 0 || isBlocked(cellX, cellY - 3))
                            || findBlockingCell(worldX, worldY - shift) != 0) {
                        if (isBlocked(cellX, cellY + 1) && isBlocked(cellX, cellY + 2)
                                || findBlockingCell(worldX, worldY + shift) != 0) {
                            return false;
                        }
                        newWorldX = worldX;
                        newWorldY = worldY + shift;
                    } else {
                        newWorldX = worldX;
                        newWorldY = worldY - shift;
                    }
                } else {
                    if (targetX != 0) {
                        return false;
                    }

                    // blocked vertically: slide left or right around the cell
                    shift = Math.abs(worldY - newWorldY);
                    if (isBlocked(cellX - 1, cellY) && isBlocked(cellX - 2, cellY) && ((cell & 2) != 0 || isBlocked(cellX - 3, cellY))
                            || findBlockingCell(worldX - shift, worldY) != 0) {
                        if (isBlocked(cellX + 1, cellY) && isBlocked(cellX + 2, cellY)
                                || findBlockingCell(worldX + shift, worldY) != 0) {
                            return false;
                        }
                        newWorldX = worldX + shift;
                        newWorldY = worldY;
                    } else {
                        newWorldX = worldX - shift;
                        newWorldY = worldY;
                    }
                }
            }

            MapUnit hit;
            if ((hit = findTarget(Camera2.mapUnits, newWorldX, newWorldY)) != null) {
                // A map object is attached only when the unit is already in contact or state bit
                // 25 is set. Otherwise the object just blocks the move.
                if (contactSides != 0 || (stateFlags & 33554432) != 0) {
                    owner = hit;
                    int offsetX = worldX - owner.worldX;
                    int offsetY = worldY - owner.worldY;
                    boolean left = false;
                    boolean up = false;
                    if (offsetX < 0) {
                        left = true;
                    }

                    if (offsetY < 0) {
                        up = true;
                    }

                    if (left) {
                        offsetX = -offsetX;
                    }

                    sideContact:
                    {
                        // For example, with boxWidth 20 px, an object 40 px wide and the unit 29
                        // px to one side: 29696 - 10240 = 19456 exceeds 18432, so this is side
                        // contact. At 28 px it is top or bottom contact.
                        if ((offsetX += boxWidth - owner.boxWidth >> 1) > 0) {
                            if (offsetX > boxWidth - 2048) {
                                contactSides = (left ? 8 : 4) | 16;
                                attrBits = left ? 65842 : 524600;
                                break sideContact;
                            }
                        }

                        contactSides = (up ? 2 : 1) | 16;
                        attrBits = up ? 263204 : 131601;
                    }

                    // Attaching slows the unit to 14 per step and clears sprite bits 21 and 22.
                    speed = 14336;
                    spriteWord &= -4194305;
                    spriteWord &= -2097153;
                }

                return false;
            } else if (findTarget(Camera2.units, newWorldX, newWorldY) != null) {
                return false;
            } else if (findTarget(Camera2.extraUnits, newWorldX, newWorldY) != null) {
                return false;
            } else if (this != Walker.current && (Walker.current.stateFlags & 2048) == 0 && isNearPlayer(newWorldX, newWorldY)) {
                if ((flags & 1048576) != 0 && (spriteWord & 1073741824) == 0) {
                    Walker.current.takeDamage(50, true);
                }

                return false;
            } else if (findTarget(Camera2.tempUnits, newWorldX, newWorldY) != null) {
                return false;
            } else {
                // Only the player triggers the action of units in pickups, and only when nothing
                // else blocked the move.
                if (this == Walker.current && (hit = findTarget(Camera2.pickups, newWorldX, newWorldY)) != null) {
                    hit.applyAction();
                }
                if (contactSides == 0) {
                    setPosition(newWorldX, newWorldY);
                    return true;
                } else {
                    // While in contact, the side is worked out again from the old position
                    // relative to owner. Each probe offset by the owner's size minus 2 px looks
                    // for a neighbouring map object, which then becomes the new owner.
                    int offsetX = worldX - owner.worldX;
                    int offsetY = worldY - owner.worldY;
                    boolean left = false;
                    boolean up = false;
                    if (offsetX < 0) {
                        left = true;
                    }

                    if (offsetY < 0) {
                        up = true;
                    }

                    if (left) {
                        offsetX = -offsetX;
                    }

                    offsetX += boxWidth - owner.boxWidth >> 1;
                    if (up) {
                        offsetY = -offsetY;
                    }

                    offsetY += boxHeight - owner.boxHeight >> 1;
                    cornerContact:
                    {
                        if (offsetX > 0) {
                            if (offsetX > boxWidth - 2048) {
                                if ((hit = findTarget(Camera2.mapUnits, newWorldX, newWorldY + (up ? owner.boxHeight - 2048 : -(owner.boxHeight - 2048)))) == null) {
                                    if (offsetY > 0) {
                                        if (offsetY > boxHeight - 2048) {
                                            if ((hit = findTarget(Camera2.mapUnits, newWorldX + (left ? owner.boxWidth - 2048 : -(owner.boxWidth - 2048)), newWorldY)) == null) {
                                                contactSides = (left ? 8 : 4) | (up ? 2 : 1) | 16;
                                                break cornerContact;
                                            }

                                            owner = hit;
                                            break cornerContact;
                                        }
                                    }

                                    contactSides = (left ? 8 : 4) | 16;
                                    break cornerContact;
                                }

                                owner = hit;
                                break cornerContact;
                            }
                        }

                        contactSides = (up ? 2 : 1) | 16;
                    }

                    setPosition(newWorldX, newWorldY);
                    return true;
                }
            }
        }
    }

    /** Sets {@code posX}/{@code posY} to a point 91 pixels ahead in the facing direction. */
    public final void computeDestination() {
        // Only the low nibble counts, so each mask tests one direction bit. Facing 65842|263204
        // gives dir 6 and a point 91 px ahead on both axes.
        int dir = attrBits & 15;
        posX = worldX + ((dir & 0x80138) != 0 ? -93184 : ((dir & 0x10132) != 0 ? 93184 : 0));
        posY = worldY + ((dir & 0x20211) != 0 ? -93184 : ((dir & 0x40424) != 0 ? 93184 : 0));
    }

    /** Turns the actor, or the unit carrying it, to face a world position. */
    public final void faceToward(int x, int y) {
        Actor root;
        // The loop follows owner through every unit with flag bit 15 set; each of them must be an
        // Actor. The outermost carrier receives the facing.
        for (root = this; (root.flags & 32768) != 0; root = (Actor) root.owner) {
        }

        int x1 = root.worldX - x;
        int y1 = root.worldY - y;
        int horizontal;
        if (x1 < 0) {
            x1 = -x1;
            horizontal = 65842;
        } else {
            horizontal = 524600;
        }

        int vertical;
        if (y1 < 0) {
            y1 = -y1;
            vertical = 263204;
        } else {
            vertical = 131601;
        }

        // The facing becomes diagonal when the smaller distance is at least half the larger. For
        // example, 100 and 60 give a diagonal; 100 and 40 give horizontal only. Equal distances,
        // including both zero, give a diagonal.
        if (x1 > y1) {
            int diff = x1 - y1;
            if (diff <= x1 >> 1) {
                root.attrBits = horizontal | vertical;
            } else {
                root.attrBits = horizontal;
            }
        } else {
            int diff = y1 - x1;
            if (diff <= y1 >> 1) {
                root.attrBits = horizontal | vertical;
            } else {
                root.attrBits = vertical;
            }
        }
    }

    /** Returns {@code true} when bit 9 of the unit's state flags is clear. */
    public static boolean isSelectable(Actor unit) {
        // The sight checks in advance use this to pass over units with state bit 9 set.
        if ((unit.stateFlags & 512) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /** Strikes a target in melee reach, otherwise fires at {@code posX}/{@code posY} with a random spread. */
    public final void strikeOrFire() {
        // A melee hit needs the target within 26 px on both axes, flag bit 21 clear on this unit
        // and flag bit 22 clear on the target. State 133234775 carries frame 87 and bit 25, so
        // advance deals the damage later.
        if (target != null && (flags & 2097152) == 0 && (target.flags & 4194304) == 0 && Math.abs(worldX - target.worldX) < 26624 && Math.abs(worldY - target.worldY) < 26624) {
            setState(133234775);
            if ((flags & 256) == 0) {
                progress = 2000;
                return;
            }

            progress = 500;
        } else {
            int offsetX = posX;
            int offsetY = posY;
            int x;
            int y;
            // Kind 5 aims above the point by the effect part's height and gets no spread. Other
            // kinds spread unless a scripted mode with targetXY[3] non-zero is active.
            if (kind != 5) {
                if ((stateFlags & 12582912) == 0 || targetXY[3] == 0) {
                    if (target != null) {
                        if ((target.flags & 256) != 0) {
                            // For example, a unit 20 px wide gets 10 + 3 = 13 px of x spread
                            // against a flag bit 8 target. A target with flag bit 9 gets no
                            // spread.
                            x = ((target.spriteWord & 4194304) == 0 ? 3 : 6) + (boxWidth >> 11);
                            y = ((target.spriteWord & 4194304) == 0 ? 3 : 6) + (boxHeight >> 11);
                        } else {
                            x = boxWidth >> 12;
                            y = boxHeight >> 12;
                        }

                        if ((target.flags & 512) != 0) {
                            y = x = 0;
                        }
                    } else {
                        y = x = 6;
                    }

                    offsetX += Random.nextInRange(-x, x) << 10;
                    offsetY += Random.nextInRange(-y, y) << 10;
                }
            } else {
                offsetY -= Camera2.effects.getPartPosition(0, 0, 0, 0)[1] << 10;
            }

            fireAt(offsetX, offsetY);
        }
    }

    /** Fires a projectile at the world position ({@code destX}, {@code destY}).
     *  Kind 3 also fires two side shots; kind 2 schedules follow-up shots. */
    public final void fireAt(int destX, int destY) {
        MapUnit cu;
        // kindFlags bits 16-18 clear marks a primary shot. Only primary shots change state and
        // apply kind effects; the inner calls only spawn.
        if ((kindFlags & 458752) == 0) {
            if (Camera2.editMode) {
                setState(611385347);
            } else {
                if ((flags & 65536) == 0) {
                    setState(-2018377728);
                } else {
                    setState(108265482);
                }

                if (kind == 3) {
                    // The side offsets are perpendicular to the aim line at one eighth of its
                    // length. For example, an aim 800 world units along x puts the side shots 100
                    // above and below the point.
                    int dx = destY - worldY >> 3;
                    int dy = destX - worldX >> 3;
                    if (Camera2.godMode == 0 || this != Walker.current) {
                        // The extra two rounds pay for the two side shots, so a triple shot costs
                        // one round in all.
                        rounds += 2;
                    }

                    // Bit 18 is set before the two recursive calls so that they skip the state
                    // change and the extra round, and only spawn their projectiles.
                    kindFlags |= 262144;
                    fireAt(destX + dx, destY - dy);
                    fireAt(destX - dx, destY + dy);
                } else if (kind == 2) {
                    kindFlags |= 65536;
                }
            }
        }

        cu = Camera2.obtainUnit();
        int[] pos = map.getPartPosition(getFrameIndex(), 0, 0, 0);
        // The muzzle is part 0 of the current frame, mirrored for direction bit 3 unless the
        // sprite follows its owner (bit 18).
        int px = tileX + (((spriteWord & 262144) == 0 && (attrBits & 8) != 0) ? -pos[0] : pos[0]);
        int py = tileY + pos[1];
        cu.kindFlags = -2147483648
                | ((flags & 1280) != 0 ? 134217728 : 268435456)
                | (Camera2.editMode ? 5 : kind);
        // Kind 4 lobs a unit from the muzzle. The high halves of targetX/targetY hold the start
        // tile and the low halves the end tile, and progress holds the flight length in both
        // halves. For example, 54000 world units along the longer axis gives 1000, packed as
        // 0x03E803E8.
        if (kind == 4) {
            cu.kindFlags |= 536870912;
            cu.worldX = px << 10;
            cu.worldY = py << 10;
            int dxWorld = Math.abs(destX - cu.worldX);
            int dyWorld = Math.abs(destY - cu.worldY);
            cu.targetX = px << 16 & -65536 | destX >> 10;
            cu.targetY = py << 16 & -65536 | destY >> 10;
            cu.progress = dxWorld > dyWorld ? dxWorld / 54 : dyWorld / 54;
            cu.progress |= cu.progress << 16;
            cu.boxWidth = 53248;
            cu.boxHeight = 39936;
            cu.spriteWord = -pos[1] | -2147483648;
        } else {
            // Other kinds put a zero-size unit at the destination itself, with the muzzle tile in
            // targetX/targetY. Its sprite alternates with tick parity.
            cu.boxWidth = 0;
            cu.boxHeight = 0;
            cu.worldX = destX;
            cu.worldY = destY;
            cu.targetX = px;
            cu.targetY = py;
            cu.spriteWord = ((Camera2.tick & 1) == 0 ? 7171416 : 6384248) | -2147483648;
        }

        cu.tileX = cu.worldX >> 10;
        cu.tileY = cu.worldY >> 10;
        cu.setFlags(2, true);
        // Shots by the player in god mode cost nothing. All others use one round per
        // projectile.
        if (Camera2.godMode == 0 || this != Walker.current) {
            --rounds;
        }
    }

    /** Spawns a unit held by this actor with the given parameters and starts the throwing state. */
    public final void spawnMissile(int dx, int dy) {
        // The missile is stored in owner but not activated. State 133234768 carries frame 80 and
        // bit 25, so advance calls throwHeld at the matching animation slot.
        MapUnit missile = Camera2.obtainUnit();
        missile.kindFlags = 0xc0000000
                | ((flags & 1280) != 0 ? 134217728 : 268435456)
                | 6;
        missile.targetX = dx;
        missile.targetY = dy;
        missile.progress = 1000;
        missile.boxWidth = 53248;
        missile.boxHeight = 39936;
        progress = 2000;
        setState(133234768);
        owner = missile;
        // Starting a throw ends any contact with a map object.
        if (contactSides != 0) {
            contactSides = 0;
        }
    }

    /** Releases the held unit at this actor's tile offset by ({@code dx}, {@code dy}) and consumes one from the player's stock. */
    public final void throwHeld(int dx, int dy) {
        int wx = tileX + dx;
        int wy = tileY + dy;
        // The local owner shadows the field, which is cleared at the end once the unit is
        // released.
        MapUnit owner = this.owner;
        owner.worldX = wx << 10;
        owner.worldY = wy << 10;
        // Only the high halves are OR'd in, so the start tile joins the values given to
        // spawnMissile.
        owner.targetX = owner.targetX | wx << 16 & -65536;
        owner.targetY = owner.targetY | wy << 16 & -65536;
        owner.tileX = owner.worldX >> 10;
        owner.tileY = owner.worldY >> 10;
        owner.setFlags(2, true);
        owner.spriteWord = -dy | -2147483648;
        if (this == Walker.current && Camera2.godMode == 0) {
            // The player's stock in slot 6 is taken from savedClips first and from savedAmmo once
            // that is empty.
            if (Walker.current.savedClips[6] > 0) {
                Walker.current.savedClips[6]--;
            } else {
                Walker.current.savedAmmo[6]--;
            }
        }

        this.owner = null;
    }

    /** Sets {@code posX}/{@code posY} to a point 52 pixels ahead in the facing direction. */
    public final void aimAhead() {
        int dir = attrBits & 15;
        posX = worldX + ((dir & 0x10132) != 0 ? 1 : ((dir & 0x80138) != 0 ? -1 : 0)) * 53248;
        posY = worldY + ((dir & 0x40424) != 0 ? 1 : ((dir & 0x20211) != 0 ? -1 : 0)) * 53248;
    }

    /** Applies {@code damage} to the health in the low half of {@code packedHealth}; returns true when the actor dies. */
    public boolean takeDamage(int damage, boolean fromTouch) {
        // Units in bit-30 states or with state bit 15 take no damage. For example, health 34 hit
        // for 50 drops below zero and dies, and packedHealth 0x00220022 becomes 0x00220000.
        if ((spriteWord & 1073741824) == 0 && (stateFlags & 32768) == 0) {
            int health;
            if ((health = (packedHealth & 65535) - damage) <= 0) {
                if ((flags & 512) != 0) {
                    // remove temporary units overlapping this one
                    int index = Camera2.tempUnits.length;
                    while (index-- != 0) {
                        if (Camera2.tempUnits[index] != null) {
                            int dx = Camera2.tempUnits[index].worldX - worldX;
                            int dy = Camera2.tempUnits[index].worldY - worldY;
                            int reachX = (Camera2.tempUnits[index].boxWidth + boxWidth >> 1) - 2048;
                            int reachY = (Camera2.tempUnits[index].boxHeight + boxHeight >> 1) - 2048;
                            if (Math.abs(dx) < reachX && Math.abs(dy) < reachY) {
                                Camera2.tempUnits[index] = null;
                            }
                        }
                    }

                    setFlags(12039, true);
                } else {
                    if ((flags & 24576) == 0) {
                        if ((flags & 536870912) != 0) {
                            setState(1642070124);
                        } else {
                            setState((flags & 8388608) == 0 ? (fromTouch ? 1642070108 : 1642070106) : 1642070016);
                        }

                        setFlags(2561, true);
                    } else {
                        setState(1642070034);
                        // A carried unit (flag bit 15) that dies takes its owner down too.
                        if ((flags & 32768) != 0) {
                            owner.setFlags(12039, true);
                        }
                    }

                    // Kills and points are counted unless flag bit 8 or 10 is set.
                    if ((flags & 1280) == 0) {
                        Camera2.kills++;
                        Camera2.score += pointValues[flags & 255];
                    }
                }

                if ((flags & 262144) != 0) {
                    Camera2.spawnEffect(tileX, tileY, (flags & 524288) != 0);
                }

                if (pathNodes != null) {
                    spreadItems();
                }

                health = 0;
            } else if ((frameWord & 67108864) != 0) {
                nextFrame();
            }

            // Only the low 16 bits hold current health; the high half keeps the full value that
            // restoreHealth puts back.
            packedHealth = packedHealth & -65536 | health;
            // A survivor hit by something other than touch turns toward the player, unless flag
            // bit 8 or 9 is set.
            if (health != 0 && !fromTouch && (flags & 768) == 0) {
                faceToward(Walker.current.worldX, Walker.current.worldY);
            }

            return health == 0;
        } else {
            return false;
        }
    }

    /** Revives the actor if needed and restores its health from the high half of {@code packedHealth}. */
    public final void restoreHealth() {
        // Units not in state 2 are revived. Flag bit 9 units keep their sprite word unless flag
        // bit 23 is set.
        if ((stateFlags & 255) != 2) {
            setFlags(2, true);
            if ((flags & 8388608) == 0) {
                if ((flags & 512) == 0) {
                    setState(-2145320955);
                }
            } else {
                setState(19922946);
            }

            // Revivals count as deaths and give 200 bonus points unless any of flag bits 8, 11 or
            // 12 is set.
            if ((flags & 6400) == 0) {
                Camera2.deaths++;
                Camera2.bonusPoints += 200;
            }
        }

        // Copies the high half (maximum health) into the low half. For example, a packedHealth of
        // 0x00050002 becomes 0x00050005.
        packedHealth = packedHealth & -65536 | packedHealth >>> 16;
    }

    /** Drops the entries of {@code pathNodes} on free cells around the actor, searching in growing rings. */
    public final void spreadItems() {
        int index = 0;
        int minX;
        int maxX;
        int minY;
        int maxY;
        // Items start 6 px outside the unit's box, or at its centre point when state bit 11 is
        // set.
        if ((stateFlags & 2048) == 0) {
            int halfWidth = (boxWidth >> 1) + 6144;
            int halfHeight = (boxHeight >> 1) + 6144;
            minX = worldX - halfWidth;
            maxX = worldX + halfWidth;
            minY = worldY - halfHeight;
            maxY = worldY + halfHeight;
        } else {
            minX = worldX;
            maxX = worldX;
            minY = worldY;
            maxY = worldY;
        }

        // Each ring grows 6 px on every side, and there are at most 200 rings. Items left over
        // after the last ring are not spawned.
        int rings = 200;

        while (rings-- > 0) {
            // Top and bottom edges are scanned from larger to smaller x, then the side columns
            // from larger to smaller y. Each free spot takes the next item in pathNodes order.
            for (int x = maxX; x >= minX; x -= 6144) {
                if (canPlaceAt(x, maxY)) {
                    spawnItem(pathNodes[index++], x, maxY);
                    if (index == pathNodes.length) {
                        return;
                    }
                }

                if (canPlaceAt(x, minY)) {
                    spawnItem(pathNodes[index++], x, minY);
                    if (index == pathNodes.length) {
                        return;
                    }
                }
            }

            for (int y = maxY + 6144; y > minY; y -= 6144) {
                if (canPlaceAt(maxX, y)) {
                    spawnItem(pathNodes[index++], maxX, y);
                    if (index == pathNodes.length) {
                        return;
                    }
                }

                if (canPlaceAt(minX, y)) {
                    spawnItem(pathNodes[index++], minX, y);
                    if (index == pathNodes.length) {
                        return;
                    }
                }
            }

            minX -= 6144;
            maxX += 6144;
            minY -= 6144;
            maxY += 6144;
        }
    }

    /** Spawns a single item ({@code spriteWord}) at world position ({@code spawnX}, {@code spawnY}),
     *  taken from {@code Camera2.obtainPickup()}. */
    public static final void spawnItem(int spriteWord, int spawnX, int spawnY) {
        MapUnit item;
        (item = Camera2.obtainPickup()).spriteWord = spriteWord | -2147483648;
        item.setFlags(2, true);
        item.worldX = spawnX;
        item.worldY = spawnY;
        item.tileX = item.worldX >> 10;
        item.tileY = item.worldY >> 10;
    }

    /** Clears references (animation, frames, owner, target, drops) so they can be reclaimed. */
    public final void clearRefs() {
        map = null;
        frames = null;
        owner = null;
        target = null;
        pathNodes = null;
    }
}
