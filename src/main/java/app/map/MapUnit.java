/*
 * Per-frame map objects: advance moves thrown objects along a straight or arced path by counting
 * down progress, and on landing calls launch. launch turns the unit into a timed effect, storing
 * the end tick in targetX and the start tick in progress, and can retire overlapping map units.
 * draw shows each kind and applies hits and area damage. stateFlags bit 0x100 stops drawing and
 * 0x400 stops advancing; setFlags(0x2f07, true) sets both, and state 8 (0x808) marks a running
 * effect that advance retires after its end tick. findBlockingCell and isBlocked read a half-tile
 * collision grid, canPlaceAt adds occupancy checks, and applyAction gives a pickup to
 * Walker.current.
 */
package app.map;

import javax.microedition.lcdui.Graphics;

/**
 * A map object whose behaviour is chosen by the high bits of kindFlags; for kinds with bit 31 set,
 * the spriteWord field holds either a projectile's flight data or an explosion's animation state.
 */
public class MapUnit extends Entity {

    public int  targetX;
    public int  targetY;
    public int  stateFlags;
    public int  kindFlags;
    public int  progress;

    /**
     * Kinds with bit 31 or bit 24 start as 0x2f07, so they are neither drawn nor advanced until
     * launch or the beam path sets state 0x808; kinds with bit 23 start in state 2.
     */
    public MapUnit( int kind ) {
        this.kindFlags = kind;

        if ( ( kind & 0x81000000 ) != 0 ) {
            setFlags( 0x2f07, true );
        } else if ( ( 0x800000 & kind ) != 0 ) {
            setFlags( 2, true );
        }
    }

    public void draw( Graphics g ) {
        if ( ( this.stateFlags & 0x100 ) != 0 ) {
            return;
        }
        // For bit-31 kinds, spriteWord bit 31 marks an object still in flight or a beam not yet
        // fired; when it is clear, the low 16 bits are the effect id being played.
        if ( ( this.kindFlags & 0x80000000 ) != 0 ) {
            ImageUtil.clipToView();
            if ( ( Integer.MIN_VALUE & this.spriteWord ) != 0 ) {
                if ( ( this.kindFlags & 0x40000000 ) != 0 ) {
                    // The shadow offset scales spriteWord's low 29 bits by progress / 1000; with
                    // 40 and progress 500 it sits 20 pixels below the object.
                    int shadowOffset = ( this.spriteWord & 0x1fffffff ) * this.progress / 1000;
                    g.setColor( 1447186 );
                    g.fillArc( ( this.tileX - app.map.Camera2.scrollX ) - 5, ( shadowOffset + this.tileY ) - app.map.Camera2.scrollY - 2, 11, 5, 0, 360 );
                    // parabolic arc height over the flight progress
                    int arcHeight = ( this.progress * ( 1000 - this.progress ) * 52 ) / 250000;
                    app.map.Walker.current.map.paint( this.tileX - app.map.Camera2.scrollX, ( this.tileY - app.map.Camera2.scrollY ) - arcHeight, 91, app.map.Walker.current.map.setTime( 91, app.map.Camera2.tick & 0xffff ) );
                } else if ( ( this.kindFlags & 0x20000000 ) != 0 ) {
                    ParticleSystem.spawnDust( this.tileX, this.tileY );
                } else {
                    // Beam: the colour is spriteWord's low 24 bits, and the line runs from the
                    // unit, offset by an effect part's y, to the target point. The hit is applied
                    // in the same frame.
                    g.setColor( this.spriteWord & 0xffffff );
                    g.drawLine( this.tileX - app.map.Camera2.scrollX, ( this.tileY - app.map.Camera2.scrollY ) + app.map.Camera2.effects.getPartPosition( 0, 0, 0, 0 )[1], this.targetX - app.map.Camera2.scrollX, this.targetY - app.map.Camera2.scrollY );
                    setFlags( 0x808, true );
                    Actor target = null;
                    if ( ( this.kindFlags & 0x8000000 ) != 0 ) {
                        // A bit-27 kind hits something in Camera2.units. A bit-28 kind hits the
                        // player if near, otherwise something in extraUnits, replacing any bit-27
                        // result.
                        target = ( Actor ) findTarget( app.map.Camera2.units, this.worldX, this.worldY );
                    }
                    if ( ( this.kindFlags & 0x10000000 ) != 0 ) {
                        if ( isNearPlayer( this.worldX, this.worldY ) ) {
                            target = app.map.Walker.current;
                        } else {
                            target = ( Actor ) findTarget( app.map.Camera2.extraUnits, this.worldX, this.worldY );
                        }
                    }
                    if ( target != null ) {
                        app.map.Camera2.spawnSparks( this.tileX, this.tileY, target );
                        // Actors with bit 28 in flags are moved but take no damage.
                        if ( ( target.flags & 0x10000000 ) == 0 ) {
                            target.takeDamage( Actor.damageAmounts[ this.kindFlags & 0xffff ], false );
                        }
                    }
                    // The beam becomes effect 0 with bit 29 clear, so it does no area damage. The
                    // end tick goes into targetX and state 0x808 lets advance retire it.
                    this.spriteWord = 0;
                    this.targetX = app.map.Camera2.tick + app.map.Camera2.effects.durations[ this.spriteWord ];
                    this.progress = app.map.Camera2.tick;
                }
            } else {
                // The effect frame follows the ticks elapsed since the start tick kept in
                // progress.
                app.map.Camera2.effects.paint( this.tileX - app.map.Camera2.scrollX, this.tileY - app.map.Camera2.scrollY, this.spriteWord & 0xffff, app.map.Camera2.effects.setTime( this.spriteWord & 0xffff, app.map.Camera2.tick - this.progress ) );
                // Area damage happens once, after an eighth of the effect's duration (100 ticks of
                // 800), and only while spriteWord bit 29 is set; clearing it below prevents a
                // repeat.
                if ( ( 0x20000000 & this.spriteWord ) != 0 && app.map.Camera2.tick - this.progress > ( app.map.Camera2.effects.durations[ this.spriteWord & 0xffff ] >> 3 ) ) {
                    Actor[] actors = findNearbyUnits();
                    int index = 0;
                    int hits = 0;
                    // The nearby list ends at its first null entry.
                    while ( index < actors.length ) {
                        Actor actor = actors[ index++ ];
                        if ( actor == null ) {
                            break;
                        }
                        // An actor with flag 0x4000000 is hit only by bit-27 kinds, and one with
                        // 0x8000000 only by bit-28 kinds.
                        if ( ( ( this.kindFlags & 0x8000000 ) != 0 || ( actor.flags & 0x4000000 ) == 0 ) && ( ( this.kindFlags & 0x10000000 ) != 0 || ( actor.flags & 0x8000000 ) == 0 ) ) {
                            actor.takeDamage( Actor.damageAmounts[ this.kindFlags & 0xffff ], true );
                        }
                        // Actors with flag 0x1000 are counted for bit-27 blasts whether or not
                        // they were damaged; three in one blast opens message page 3.
                        if ( ( actor.flags & 0x1000 ) != 0 && ( this.kindFlags & 0x8000000 ) != 0 ) {
                            hits++;
                        }
                    }
                    if ( hits >= 3 ) {
                        app.map.Camera2.messageBox.setPage( 3 );
                    }
                    this.spriteWord &= 0xdfffffff;
                }
            }
        } else {
            // Other kinds use the alternate sprite if kind bit 24 is set. spriteWord bit 31 clear
            // animates from the global tick; set draws a fixed frame.
            SpriteAnimation sprite = ( this.kindFlags & 0x1000000 ) != 0 ? app.map.Camera2.alternateSprite : app.map.Camera2.normalSprite;
            if ( ( this.spriteWord & 0x80000000 ) == 0 ) {
                sprite.paint( this.tileX - app.map.Camera2.scrollX, this.tileY - app.map.Camera2.scrollY, this.spriteWord & 0xffff, sprite.setTime( this.spriteWord & 0xffff, app.map.Camera2.tick & 0xffff ) );
            } else {
                sprite.drawFrame( this.tileX - app.map.Camera2.scrollX, this.tileY - app.map.Camera2.scrollY, this.spriteWord & 0xffff );
            }
        }
    }

    public void advance( int step ) {
        if ( ( this.stateFlags & 0x400 ) != 0 ) {
            return;
        }
        if ( ( this.kindFlags & 0x80000000 ) != 0 ) {
            // State 8 is a running effect, retired once the tick passes the end tick kept in
            // targetX.
            if ( ( this.stateFlags & 0xff ) == 8 ) {
                if ( this.targetX < app.map.Camera2.tick ) {
                    setFlags( 0x2f07, false );
                }
            } else if ( ( this.kindFlags & 0x60000000 ) != 0 ) {
                // With bit 29 clear, progress counts down from 1000. Otherwise it packs total <<
                // 16 | remaining: 0x00C80064 is total 200 and remaining 100, and a step of 10
                // stores 0x00C8005A.
                boolean linear = ( this.kindFlags & 0x20000000 ) == 0;
                int remaining = linear ? this.progress - step : ( this.progress & 0xffff ) - step;
                int total = linear ? 1000 : this.progress >>> 16;
                if ( remaining < 0 ) {
                    // On landing the effect starts at the end point and spreads to overlapping map
                    // units.
                    int landX = this.tileX = this.targetX & 0xffff;
                    int landY = this.targetY & 0xffff;
                    if ( app.map.GameState.vibrationOn ) {
                        app.map.Camera.vibrate( 500 );
                    }
                    launch( landX, landY, 1, true );
                } else {
                    // start and end points are packed as (start << 16) | end
                    int startX = ( this.targetX & 0xffff0000 ) >>> 6;
                    int endX = ( this.targetX & 0xffff ) << 10;
                    int startY = ( this.targetY & 0xffff0000 ) >>> 6;
                    int endY = ( this.targetY & 0xffff ) << 10;
                    this.worldX = endX - ( ( ( endX - startX ) * remaining ) / total );
                    this.worldY = endY - ( ( ( endY - startY ) * remaining ) / total );
                    this.tileX = this.worldX >> 10;
                    this.tileY = this.worldY >> 10;
                    this.progress = linear ? remaining : remaining | ( total << 16 );
                }
            }
        }
    }

    /**
     * Without replace, bits 16 to 29 are kept, the low 16 are replaced and bits 30 and 31 cleared:
     * 0x40012f07 with 0x808 becomes 0x00010808.
     */
    public final void setFlags( int value, boolean replace ) {
        if ( replace ) {
            this.stateFlags = value;
        } else {
            this.stateFlags = ( this.stateFlags & 0x3fff0000 ) | ( value & 0xffff );
        }
    }

    /**
     * Positions are fixed point with 10 fraction bits; tile coordinates are the pixel part.
     */
    public boolean setPosition( int newFixedX, int newFixedY ) {
        this.worldX = newFixedX;
        this.worldY = newFixedY;
        this.tileX = this.worldX >> 10;
        this.tileY = this.worldY >> 10;
        return true;
    }

    // returns 0 when free, otherwise a packed result of direction bits and cell coordinates
    public final int findBlockingCell( int posX, int posY ) {
        // Collision cells are 13 pixels square; offsetX and offsetY are the position inside the
        // cell.
        int px = posX >> 10;
        int py = posY >> 10;
        int cellX = px / 13;
        int cellY = py / 13;
        int offsetX = px - ( cellX * 13 );
        int offsetY = py - ( cellY * 13 );
        if ( isBlocked( cellX, cellY ) ) {
            // Result layout: bit 0 means the own cell is blocked, bits 1 and 2 a cell to the left
            // or right, bits 3 and 4 one above or below; cellX sits in bits 6 to 18 and cellY in
            // bits 19 to 31.
            return ( ( cellX << 6 ) & 0x7ffc0 ) | 1 | ( ( cellY << 19 ) & -524288 );
        }
        int corner = 4;
        while (true) {
            int previous = corner;
            corner--;
            if ( previous == 0 ) {
                return 0;
            }
            // Corner bit 0 picks left or right and bit 1 top or bottom. With boxWidth 10 << 10
            // (half width 5) and offsetX 2, the left reach is 2, so the cell to the left is
            // tested. A corner whose box stays inside the cell retests the own cell, already known
            // to be free.
            int reachX = ( ( this.boxWidth >> 11 ) - 1 ) + ( ( corner & 1 ) == 0 ? -offsetX : offsetX );
            int reachY = ( ( this.boxHeight >> 11 ) - 1 ) + ( ( corner & 2 ) == 0 ? -offsetY : offsetY );
            int nextX = cellX + ( ( corner & 1 ) == 0 ? reachX > 0 ? -1 : 0 : reachX > 13 ? 1 : 0 );
            int nextY = cellY + ( ( corner & 2 ) == 0 ? reachY > 0 ? -1 : 0 : reachY > 13 ? 1 : 0 );
            if ( isBlocked( nextX, nextY ) ) {
                return ( ( corner & 1 ) == 0 ? 2 : 4 ) | ( ( corner & 2 ) == 0 ? 8 : 16 ) | ( ( nextX << 6 ) & 0x7ffc0 ) | ( ( nextY << 19 ) & -524288 );
            }
        }
    }

    /**
     * Anything outside the map, or above row 3, counts as blocked.
     */
    public static boolean isBlocked( int cellX, int cellY ) {
        if ( cellX < 0 || cellX >= ( app.map.Camera2.mapWidth << 1 ) || cellY < 3 || cellY >= ( app.map.Camera2.mapHeight << 1 ) ) {
            return true;
        }
        // Each tile holds a 2-bit mask per quarter: 0x300 shifted by 2 for odd x and by 4 for odd
        // y, so the quarters use bits 8-9, 10-11, 12-13 and 14-15.
        return ( app.map.Camera2.tileFlags[ cellX >> 1 ][ cellY >> 1 ] & ( 768 << ( ( ( cellX & 1 ) << 1 ) | ( ( cellY & 1 ) << 2 ) ) ) ) != 0;
    }

    /**
     * True only when no collision cell is blocked and findTarget returns null for units,
     * extraUnits, pickups and mapUnits.
     */
    public final boolean canPlaceAt( int targetX, int targetY ) {
        // The walker is exempt from the isNearPlayer check, so it is not stopped by itself.
        return ( findBlockingCell( targetX, targetY ) == 0 && findTarget( app.map.Camera2.units, targetX, targetY ) == null && findTarget( app.map.Camera2.extraUnits, targetX, targetY ) == null && ( this == app.map.Walker.current || !isNearPlayer( targetX, targetY ) ) && findTarget( app.map.Camera2.pickups, targetX, targetY ) == null && findTarget( app.map.Camera2.mapUnits, targetX, targetY ) == null );
    }

    public final void applyAction() {
        int item;
        // The message id is the item before the 8 to 11 remap, plus 136.
        int messageIndex = item = ( this.spriteWord & 0xffff ) - 2;
        boolean highlighted = item == 14 || item == 15;
        if ( item < 0 ) {
            // A negative item does nothing once both 16-bit halves of packedHealth are equal.
            if ( ( app.map.Walker.current.packedHealth >>> 16 ) == ( app.map.Walker.current.packedHealth & 65535 ) ) {
                return;
            }
            app.map.Walker.current.restoreHealth();
        } else if ( item >= 0 && item <= 6 || item >= 8 && item <= 11 ) {
            if ( item > 6 ) {
                item -= 6;
            }
            // If the slot is the current weapon, the live counts are saved first so the update
            // below starts from them.
            if ( app.map.Walker.current.kind == item ) {
                app.map.Walker.current.savedClips[ item ] = app.map.Walker.current.spareClips;
                app.map.Walker.current.savedAmmo[ item ] = app.map.Walker.current.rounds;
            }
            // An empty slot is refilled to ammoCapacity, and a slot with negative maxClips gets -1
            // clips.
            if ( app.map.Walker.current.savedAmmo[ item ] == 0 ) {
                app.map.Walker.current.savedAmmo[ item ] = Actor.ammoCapacity[ item ];
                if ( Actor.maxClips[ item ] < 0 ) {
                    app.map.Walker.current.savedClips[ item ] = -1;
                }
            } else {
                // A slot whose counter has reached maxClips is already full, and the pickup is left
                // unused.
                if ( app.map.Walker.current.savedClips[ item ] == Actor.maxClips[ item ] ) {
                    return;
                }
                if ( Actor.maxClips[ item ] > 0 ) {
                    app.map.Walker.current.savedClips[ item ]++;
                    // Slot 5 gains 4 per pickup in total, capped at its maxClips value.
                    if ( item == 5 && ( app.map.Walker.current.savedClips[ 5 ] += 3 ) > Actor.maxClips[ 5 ] ) {
                        app.map.Walker.current.savedClips[ 5 ] = Actor.maxClips[ 5 ];
                    }
                }
            }
            // A newly owned weapon other than slot 6 is selected. If the slot is the current
            // weapon, the live counts are reloaded from it.
            if ( item != 6 && ( app.map.Walker.current.ownedWeapons & ( 1 << item ) ) == 0 ) {
                app.map.Walker.current.selectSlot( item );
            } else if ( app.map.Walker.current.kind == item ) {
                app.map.Walker.current.spareClips = app.map.Walker.current.savedClips[ item ];
                app.map.Walker.current.rounds = app.map.Walker.current.savedAmmo[ item ];
            }
            app.map.Walker.current.ownedWeapons |= 1 << item;
        } else if ( item == 7 ) {
            app.map.Walker.current.lives++;
        } else if ( item == 12 ) {
            app.map.Camera2.spawnEffect( this.tileX, this.tileY, true );
        } else if ( item == 13 ) {
            app.map.Camera2.collected++;
            app.map.Camera2.score += 150;
        } else if ( item == 14 ) {
            app.map.Camera2.rewardA = 10000;
            app.map.Camera2.messageBox.setMode( 2 );
        } else if ( item == 15 ) {
            app.map.Camera2.rewardB = 8000;
            app.map.Camera2.messageBox.setMode( 3 );
        }
        // Items 14 and 15 show in box mode 2 with arguments 0, others use 0 and 1. Item 13 appends
        // the count, such as " (3/10)".
        app.map.Camera2.messageBox.show( highlighted ? 2 : 0, new StringBuffer().append( StringTable.get( messageIndex + 136 ) ).append( item == 13 ? new StringBuffer().append( " (" ).append( app.map.Camera2.collected ).append( "/" ).append( app.map.Camera2.collectLimit ).append( ")" ).toString() : "" ).toString(), highlighted ? 0 : 1, highlighted ? 0 : 1 );
        // Only a used pickup reaches here; the early returns keep it on the map.
        setFlags( 0x2f07, true );
    }

    /**
     * Sets up effect 1 at the given pixel position in state 8, keeping stateFlags bits 16 to 29.
     * The end tick goes into targetX and the start tick into progress.
     */
    public final void launch( int posX, int posY, int animation, boolean spread ) {
        this.tileX = posX;
        this.tileY = posY;
        this.worldX = this.tileX << 10;
        this.worldY = this.tileY << 10;
        setFlags( 0x808, false );
        this.spriteWord = 1;
        // The effect is raised by its first part's y offset.
        this.tileY -= app.map.Camera2.effects.getPartPosition( this.spriteWord, 0, 0, 0 )[ 1 ];
        this.worldY = this.tileY << 10;
        this.targetX = app.map.Camera2.tick;
        this.targetX += app.map.Camera2.effects.durations[ this.spriteWord ];
        this.progress = app.map.Camera2.tick;
        if ( spread ) {
            // Bit 29 makes draw apply area damage once after an eighth of the duration.
            this.spriteWord |= 0x20000000;
            Entity self = this;
            int length = app.map.Camera2.mapUnits.length;
            // trigger every overlapping map unit as well
            do {
                int previous = length;
                length = previous - 1;
                if ( previous == 0 ) {
                    return;
                }
                MapUnit other = app.map.Camera2.mapUnits[ length ];
                if ( other != null ) {
                    int dx = other.worldX - self.worldX;
                    int dy = other.worldY - self.worldY;
                    // Overlap means centres closer than half the summed boxes minus 2 pixels on
                    // both axes; two 16-pixel boxes give 14 pixels. Each such unit is set to
                    // 0x2f07, so it is neither drawn nor advanced.
                    int rangeX = ( ( other.boxWidth + self.boxWidth ) >> 1 ) - 2048;
                    int rangeY = ( ( other.boxHeight + self.boxHeight ) >> 1 ) - 2048;
                    if ( Math.abs( dx ) < rangeX && Math.abs( dy ) < rangeY ) {
                        other.setFlags( 0x2f07, true );
                    }
                }
            } while ( length >= 0 );
        }
    }
}
