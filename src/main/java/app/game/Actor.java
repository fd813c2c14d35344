/*
 * Map object whose behaviour depends on the top bit of typeFlags. Without that bit, paint draws
 * one sprite frame from the effect or object sprite set, with the frame id in state's low 16 bits.
 * With it, the object is a projectile: update moves an arcing object or spark between two packed
 * points and calls launch on arrival, and launch places it and can start a burst. Paint then draws
 * the flight, a beam or the burst and applies effects to the objects reached. The flags word gates
 * both paths, since paint stops on bit 8 (256) and update on bit 10 (0x400).
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Map object: draws a sprite frame, or for projectile types a thrown
 * object, a beam or an explosion that applies its effect to the objects hit.
 */
public class Actor extends GameObject {

    public int targetX;
    public int targetY;
    public int typeFlags;
    public int flags;
    /**
     * While moving, this holds the remaining time out of 1000 for an arcing object, or for a spark
     * the duration in the high half and the remaining time in the low half; after launch or a beam
     * it holds the clock value at that moment.
     */
    public int startTime;

    /**
     * Types with bit 31 or bit 24 start with flags 12039 (0x2F07), which contains both 256 and
     * 0x400, so they are neither painted nor updated until their flags are rewritten.
     */
    public Actor(int type) {
        typeFlags = type;
        if ((type & 0x81000000) != 0) {
            setFlags(12039, true);
            return;
        }
        if ((type & 0x800000) != 0) {
            setFlags(2, true);
        }
    }

    public void paint(Graphics g) {

        if ((flags & 256) != 0) {
            return;
        }

        if ((typeFlags & 0x80000000) != 0) {

            Gfx.resetClip();

            if ((state & 0x80000000) != 0) {

                if ((typeFlags & 0x40000000) != 0) {
                    // The shadow sinks by state's low 29 bits scaled by the remaining time. The
                    // lift is a parabola in that time: at 500 it is 500*500*40/250000 = 40 pixels,
                    // and at 0 or 1000 it is 0.
                    int dropOffset = (state & 0x1fffffff) * startTime / 1000;
                    g.setColor(0x161512);
                    g.fillArc(posX - GameScreen.cameraX - 5, posY + dropOffset - GameScreen.cameraY - 2, 11, 5, 0, 360);
                    int arcHeight = ((startTime * (1000 - startTime)) * 40) / 250000;
                    Hero.hero.renderer.drawAt(posX - GameScreen.cameraX, posY - GameScreen.cameraY - arcHeight, 91, Hero.hero.renderer.frameAt(91, GameScreen.time & 65535));
                    return;
                }
                if ((typeFlags & 0x20000000) != 0) {
                    GameScreen.drawSpark(posX, posY, 16756224, Gfx.animFrame(9, 12));
                    return;
                }


                // Any other projectile is a beam, drawn as a line in the colour held in state's
                // low 24 bits from the object to targetX, targetY.
                g.setColor(state & 0xffffff);
                g.drawLine(posX - GameScreen.cameraX, posY - GameScreen.cameraY, targetX - GameScreen.cameraX, targetY - GameScreen.cameraY);
                // Replacing flags with 0x808 clears the hide and freeze bits and gives update a
                // low byte of 8, so update hides the object once the clock passes targetX, which
                // is set below to 500 ahead.
                setFlags(0x00000808, true);

                // Type bit 27 looks for an item at the world position; bit 28 takes the hero when
                // that position is occupied and otherwise an NPC. With both bits set, the second
                // lookup wins.
                GameObject2 hit = null;
                if ((typeFlags & 0x08000000) != 0) {
                    hit = (GameObject2) findAt(GameScreen.items, worldX, worldY);
                }
                if ((typeFlags & 0x10000000) != 0) {
                    if (isOccupied(worldX, worldY)) {
                        hit = Hero.hero;
                    } else {
                        hit = (GameObject2) findAt(GameScreen.npcs, worldX, worldY);
                    }
                }

                if (hit != null) {

                    GameScreen.drawObject(hit);

                    // Targets with objFlags bit 28 are drawn but get no effect; the effect is
                    // priorities indexed by typeFlags' low 16 bits.
                    if ((hit.objFlags & 0x10000000) == 0) {
                        hit.applyState(GameObject2.priorities[typeFlags & 0xffff], false);
                    }
                }

                // Clearing state ends the flight, so the next paint takes the path below, which
                // draws one spark and hides the object because state's low half is not 1.
                state = 0;
                targetX = GameScreen.time + 500;
                startTime = GameScreen.time;
                return;
            }
            // Low half 1 is what launch sets, and it draws Gfx.keyState / 20 sparks per frame (100
            // gives 5); any other value draws one spark and hides the object.
            if ((state & 0xffff) == 1) {
                Gfx.resetClip();
                int count = Gfx.keyState / 20;
                while (--count >= 0) {
                    GameScreen.drawSpark(posX, posY, 0xffff7f, Gfx.animFrame(18, 20));
                }
            } else {
                GameScreen.drawSpark(posX, posY, 16756224, Gfx.animFrame(9, 12));
                setFlags(12039, true);
            }

            if ((state & 0x20000000) != 0) {
                // The burst acts once, at the first paint more than 100 time units after launch;
                // clearing bit 29 afterwards stops any repeat.
                if (GameScreen.time - startTime > 100) {

                    int kills = 0;
                    // Scanning stops at the first null entry, so any entries after it are ignored.
                    GameObject2[] objs = getNearby();

                    for (int i = 0; i < objs.length; i++) {

                        GameObject2 obj = objs[i];

                        if (obj == null) {
                            break;
                        }

                        // An object is affected unless it has objFlags bit 26 while the type lacks
                        // bit 27, or objFlags bit 27 while the type lacks bit 28.
                        if (((typeFlags & 0x08000000) != 0 || (obj.objFlags & 0x04000000) == 0)
                                && ((typeFlags & 0x10000000) != 0 || (obj.objFlags & 0x08000000) == 0)) {
                            obj.applyState(GameObject2.priorities[typeFlags & 0xffff], true);
                        }

                        // The count is taken after the effect, only for types with bit 27, and
                        // whether or not the filter above applied the effect; three or more play
                        // cue 3.
                        if ((obj.objFlags & 0x00001000) != 0 && (typeFlags & 0x08000000) != 0) {

                            kills++;
                        }

                    }

                    if (kills >= 3) {
                        GameScreen.sounds.playCue(3);
                    }

                    state &= 0xdfffffff;
                    return;
                }
            }

        } else {

            Sprite res = null;
            int frame = 0;

            if ((typeFlags & 0x1000000) != 0) {
                res = GameScreen.fxSprites;
            } else {
                res = GameScreen.objSprites;
            }

            // With state bit 31 clear, the frame animates from the clock's low 16 bits; with it
            // set, the still frame state & 0xffff goes through drawFlipped.
            if ((state & 0x80000000) == 0) {
                frame = res.frameIndex(state & 65535, GameScreen.time & 65535);
                res.drawFrame(posX - GameScreen.cameraX, posY - GameScreen.cameraY, state & 65535, frame);
            } else {

                res.drawFlipped(posX - GameScreen.cameraX, posY - GameScreen.cameraY, state & 65535);
            }

        }
    }


    public void update(int delta) {

        int worldX2;
        int worldY2;
        int remaining;
        int duration;
        boolean linear;

        if ((flags & 0x400) != 0) {
            return;
        }

        if ((typeFlags & 0x80000000) != 0) {
            // Low byte 8 comes from launch or a beam hit. Once the clock passes targetX, merging
            // 12039 hides and freezes the object and keeps flag bits 16 to 29.
            if ((flags & 0xff) == 8) {
                if (targetX < GameScreen.time) {
                    setFlags(12039, false);
                }
            } else if ((typeFlags & (0x20000000 | 0x40000000)) != 0) {
                // Sparks (bit 29) carry their own duration; other movers use 1000.
                linear = (typeFlags & 0x20000000) == 0;

                if (linear) {
                    remaining = (startTime - delta);
                } else {
                    remaining = ((startTime & 65535) - delta);
                }

                if (linear) {
                    duration = 1000;
                } else {
                    duration = startTime >>> 16;
                }

                // When time runs out, the object lands at the end point and launch starts its
                // burst.
                if (remaining < 0) {
                    launch((posX = targetX & 0xffff), targetY & 0xffff, 1, true);
                } else {
                    // start point in the high halves, end point in the low halves
                    worldX2 = ((targetX & 0xffff0000) >>> 6);
                    worldX = ((targetX & 65535) << 10);
                    worldY2 = ((targetY & 0xffff0000) >>> 6);
                    worldY = ((targetY & 65535) << 10);
                    // The interpolation uses fixed point with 10 fraction bits. Going from 100 to
                    // 200 px with 250 of 1000 left gives 204800 - 102400*250/1000 = 179200, which
                    // is 175 px.
                    worldX = (worldX - (((worldX - worldX2) * remaining) / duration));
                    worldY = (worldY - (((worldY - worldY2) * remaining) / duration));
                    posX = (worldX >> 10);
                    posY = (worldY >> 10);

                    if (linear) {
                        startTime = remaining;
                    } else {
                        startTime = (remaining | (duration << 16));
                    }
                }

            }

        }
    }

    /**
     * Merge mode keeps bits 16 to 29 of the old word, takes the low 16 bits from value and clears
     * bits 30 and 31.
     */
    public final void setFlags(int value, boolean replace) {
        if (replace) {
            flags = value;
        } else {
            flags = flags & 0x3fff0000 | (value & 65535);
        }
    }

    public boolean moveTo(int worldX2, int worldY2) {
        worldX = worldX2;
        worldY = worldY2;
        posX = (worldX >> 10);
        posY = (worldY >> 10);

        return true;
    }

    /**
     * Works in cells of 10 pixels on the pixel position (world >> 10), so pixel 123 is cell 12
     * with offset 3. If that cell tests true in isWalkable, the result is 1 plus the packed cell.
     * Otherwise it is the first corner cell that tests true, flagged 2 or 4 for left or right plus
     * 8 or 16 for smaller or larger Y. Cell X is packed into bits 6 to 18 and Y into bits 19 to
     * 31, and 0 means no cell tested true.
     */
    public final int findFreeCell(int world_x_px, int world_y_px) {
        int cellX_initial = world_x_px >> 10;
        int cellY_initial = world_y_px >> 10;

        int cellX = cellX_initial / 10;
        int cellY = cellY_initial / 10;

        int local_x = cellX_initial - (cellX * 10);
        int local_y = cellY_initial - (cellY * 10);

        if (isWalkable(cellX, cellY)) {
            return 1 | ((cellX << 6) & 0x7FFC0) | ((cellY << 19) & 0xFFF80000);
        }
        int dist = halfW >> 11;
        int dist_y = halfH >> 11;
        // v counts 3 down to 0; bit 0 picks the larger-X side and bit 1 the larger-Y side.
        for (int v = 4; v-- != 0; ) {

            int current_dx = -local_x;
            if ((v & 1) != 0) {
                current_dx = local_x;
            }


            int current_dy = -local_y;
            if ((v & 2) != 0) {
                current_dy = local_y;
            }

            // A corner reaches the neighbouring cell when offset plus extent minus 1 passes the
            // edge. Offset 2 with extent 4 gives -2 + 3 = 1 > 0 on the left, but 2 + 3 = 5, not
            // over 10, on the right.
            current_dx += dist - 1;
            current_dy += dist_y - 1;

            int candidate_cell_x = cellX;


            if ((v & 1) == 0) {

                if (current_dx > 0) {
                    candidate_cell_x--;
                }
            } else {

                if (current_dx > 10) {
                    candidate_cell_x++;
                }
            }


            int candidate_cell_y = cellY;


            if ((v & 2) == 0) {

                if (current_dy > 0) {
                    candidate_cell_y--;
                }
            } else {

                if (current_dy > 10) {
                    candidate_cell_y++;
                }
            }

            if (isWalkable(candidate_cell_x, candidate_cell_y)) {

                int collision_flags = 4;
                if ((v & 1) == 0) {
                    collision_flags = 2;
                }


                if ((v & 2) == 0) {
                    collision_flags |= 8;
                } else {
                    collision_flags |= 16;
                }

                return collision_flags | ((candidate_cell_x << 6) & 0x7FFC0) | ((candidate_cell_y << 19) & 0xFFF80000);
            }
        }

        return 0;
    }

    /**
     * Each map tile covers 2 x 2 cells, and each cell owns a 2-bit pair in bits 8 to 15 of its
     * tileFlags entry, so cell (1, 0) tests 0x300 << 2 = 0xC00. Cells left of 0, above row 3 or
     * past the map edge return true.
     */
    public static boolean isWalkable(int tileX, int tileY) {
        if (tileX >= 0 && tileX < (GameScreen.mapWidth << 1) && tileY >= 3 && tileY < (GameScreen.mapHeight << 1)) {
            int flags = (0x0300 << (((tileX & 1) << 1) | ((tileY & 1) << 2)));

            return (GameScreen.tileFlags[tileX >> 1][tileY >> 1] & flags) != 0;

        }
        return true;
    }

    /**
     * The occupancy test is skipped when this object is the hero.
     */
    public final boolean canPlaceAt(int x, int y) {


        return findFreeCell(x, y) == 0 && findAt(GameScreen.items, x, y) == null && findAt(GameScreen.npcs, x, y) == null
                && (this == Hero.hero || !isOccupied(x, y)) && findAt(GameScreen.spriteList, x, y) == null;
    }

    /**
     * Puts the object at pixel position (worldX2, worldY2) with a flags low half of 0x808, so
     * update hides it 1000 time units later. State 1 selects the spark shower, and startTime
     * begins the burst's 100-unit delay.
     */
    public final void launch(int worldX2, int worldY2, int vectorX, boolean burst) {

        posX = worldX2;
        posY = worldY2;
        worldX = (posX << 10);
        worldY = (posY << 10);
        setFlags(0x00000808, false);

        state = 1;
        worldY = (posY << 10);
        targetX = GameScreen.time;
        targetX += 1000;
        startTime = GameScreen.time;

        if (burst) {
            // A burst also hides each sign whose distance on both axes is under half the summed
            // halfW or halfH minus 2048 world units (2 pixels).
            state |= 0x20000000;

            GameObject self = this;
            int i = GameScreen.signs.length;
            while (i-- != 0) {
                Actor other;
                if ((other = GameScreen.signs[i]) != null) {
                    int dx = other.worldX - self.worldX;
                    int dy = other.worldY - self.worldY;
                    {
                        int rangeX = (other.halfW + self.halfW >> 1) - 2048;
                        int rangeY = (other.halfH + self.halfH >> 1) - 2048;
                        if (Math.abs(dx) < rangeX && Math.abs(dy) < rangeY) {
                            other.setFlags(12039, true);
                        }
                    }
                }
            }
        }
    }
}
