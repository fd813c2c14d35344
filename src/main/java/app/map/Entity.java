/*
 * Holds a world position, a box size, a screen position and a packed sprite word for one map
 * object. draw picks one of three shared sprites on Camera2 from flag bits in the word and draws
 * either a timed animation or a fixed frame, shifted by the scroll. The query methods share one
 * overlap test: two boxes overlap when the centre distance on each axis is under half their summed
 * size minus 2048.
 */
package app.map;

import javax.microedition.lcdui.Graphics;

public class Entity
{
    public int worldX;
    public int worldY;
    public int tileX;
    public int tileY;
    public int boxWidth;
    public int boxHeight;
    /**
     * The low 16 bits select the animation or frame. Bit 28 picks the selected sprite, bit 30 the
     * alternate sprite, and bit 31 a plain frame draw.
     */
    public int spriteWord;

    public void draw(Graphics g)
{
    SpriteAnimation sprite = null;
    int unitFlags = spriteWord;
    
    if (((spriteWord & 0x40000000) != 0) || ((spriteWord & 0x10000000) != 0))
    {
        // When bits 28 and 30 are both set, the selected sprite wins and bit 30 stays in
        // unitFlags.
        if ((spriteWord & 0x10000000) != 0)
        {
            sprite = Camera2.selectedSprite;
            unitFlags &= 0xEFFFFFFF;
        }
        else
        {
            // Alternate-sprite entities are not drawn at all while Camera2.blocked is set.
            if (Camera2.blocked)
                return;
            sprite = Camera2.alternateSprite;
            unitFlags &= 0xBFFFFFFF;
        }
    } 
    else
    {
        sprite = Camera2.normalSprite;
    }
    
    // the top bit selects a plain frame draw instead of the timed animation
    if ((unitFlags & 0x80000000) == 0)
    {
        sprite.paint(
            tileX - Camera2.scrollX,
            tileY - Camera2.scrollY,
            unitFlags,
            sprite.setTime(unitFlags & 0xFFFF, Camera2.tick & 0xFFFF)
        );
    }
    else
    {
        sprite.drawFrame(
            tileX - Camera2.scrollX,
            tileY - Camera2.scrollY,
            unitFlags & 0xFFFF
        );
    }
}

    public final Actor[] findNearbyUnits()
{
    // Returns ten slots with the hits first and nulls after them. The player comes first, then
    // units scanned from the highest index down.
    Actor[] result = new Actor[10];
    int count = 0;
    
    if (isNearPlayer(worldX, worldY))
    {
        result[count++] = Walker.current;
    }
    
    // at most ten hits fit; once the array is full the rest are dropped
    try
    {
        for (int i = 0; i < 2; i++)
        {
            Actor[] units = (i == 0) ? Camera2.units : Camera2.extraUnits;
            
            for (int j = units.length; j-- != 0; )
            {
                Actor unit = units[j];
                // Units with state bit 0x400 set are ignored.
                if (unit != null && (unit.stateFlags & 0x400) == 0)
                {
                    int dx = unit.worldX - worldX;
                    int dy = unit.worldY - worldY;
                    // Addition binds tighter than >>, so widths of 8192 and 8192 give 8192 - 2048
                    // = 6144. The boxes must overlap by more than 2048 units to count.
                    int thresholdX = (unit.boxWidth + boxWidth >> 1) - 2048;
                    int thresholdY = (unit.boxHeight + boxHeight >> 1) - 2048;
                    
                    if (Math.abs(dx) < thresholdX && Math.abs(dy) < thresholdY)
                    {
                        result[count++] = unit;
                    }
                }
            }
        }
    }
    catch (ArrayIndexOutOfBoundsException e) {}
    
    return result;
}

    public final MapUnit findTarget(MapUnit[] targets, int startX, int startY)
{
    // Returns the first overlap found scanning from the end, tested at startX/startY instead of
    // this entity's position. It skips itself, nulls and targets with state bit 2048.
    MapUnit current = null;
    int j = targets.length;
    
    do
    {
        // Post-decrement ends the scan once every index is tried, so an empty array returns null.
        if (j-- == 0) break;
        
        current = targets[j];
        
        if (current != null && current != this && (current.stateFlags & 2048) == 0)
        {
            int dx = current.worldX - startX;
            int dy = current.worldY - startY;
            int xThreshold = (current.boxWidth + boxWidth >> 1) - 2048;
            int yThreshold = (current.boxHeight + boxHeight >> 1) - 2048;
            
            if (Math.abs(dx) < xThreshold && Math.abs(dy) < yThreshold)
            {
                return current;
            }
        }
    }
    while (true);
    
    return null;
}

    public final Entity findNearestEntity(Entity[] entities, int x, int y)
{
    // Same backward overlap scan as findTarget but with no state-bit filter.
    Entity result = null;
    int j = entities.length;
    
    do
    {
        if (j-- == 0) break;
        
        result = entities[j];
        if (result != null && result != this)
        {
            int dx = result.worldX - x;
            int dy = result.worldY - y;
            int halfWidth = (result.boxWidth + this.boxWidth >> 1) - 2048;
            int halfHeight = (result.boxHeight + this.boxHeight >> 1) - 2048;
            
            if (Math.abs(dx) < halfWidth && Math.abs(dy) < halfHeight)
            {
                return result;
            }
        }
    }
    while (true);
    
    return null;
}

    public final boolean isNearPlayer(int targetX, int targetY)
{
    // Uses the same shrunken-box test with the player as the other box, at the given point instead
    // of this entity's own position.
    int dx = Walker.current.worldX - targetX;
    int dy = Walker.current.worldY - targetY;
    int xThreshold = (Walker.current.boxWidth + boxWidth >> 1) - 2048;
    int yThreshold = (Walker.current.boxHeight + boxHeight >> 1) - 2048;
    return Math.abs(dx) < xThreshold && Math.abs(dy) < yThreshold;
}
}
