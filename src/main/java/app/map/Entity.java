package app.map;

import javax.microedition.lcdui.Graphics;

public class Entity
{
    public int x;
    public int y;
    public int screenX;
    public int screenY;
    public int width;
    public int height;
    public int flags;

    public void draw(Graphics g)
{
    SpriteAnimation sprite = null;
    int unitFlags = flags;
    
    if (((flags & 0x40000000) != 0) || ((flags & 0x10000000) != 0))
    {
        if ((flags & 0x10000000) != 0)
        {
            sprite = Camera2.selectedSprite;
            unitFlags &= 0xEFFFFFFF;
        }
        else
        {
            if (Camera2.blocked != 0)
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
            screenX - Camera2.scrollX,
            screenY - Camera2.scrollY,
            unitFlags,
            sprite.setTime(unitFlags & 0xFFFF, Camera2.paletteIndex & 0xFFFF)
        );
    }
    else
    {
        sprite.onStep(
            screenX - Camera2.scrollX,
            screenY - Camera2.scrollY,
            unitFlags & 0xFFFF
        );
    }
}

    public final Actor[] findNearbyUnits()
{
    Actor[] result = new Actor[10];
    int count = 0;
    
    if (isNearPlayer(x, y))
    {
        result[count++] = Walker.current;
    }
    
    // at most ten hits fit; once the array is full the rest are dropped
    try
    {
        for (int i = 0; i < 2; i++)
        {
            Actor[] units = (i == 0) ? Camera2.leftItems : Camera2.rightItems;
            
            for (int j = units.length; j-- != 0; )
            {
                Actor unit = units[j];
                if (unit != null && (unit.stateBits & 0x400) == 0)
                {
                    int dx = unit.x - x;
                    int dy = unit.y - y;
                    int thresholdX = (unit.width + width >> 1) - 2048;
                    int thresholdY = (unit.height + height >> 1) - 2048;
                    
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
    MapUnit current = null;
    int j = targets.length;
    
    do
    {
        if (j-- == 0) break;
        
        current = targets[j];
        
        if (current != null && current != this && (current.stateFlags & 2048) == 0)
        {
            int dx = current.x - startX;
            int dy = current.y - startY;
            int xThreshold = (current.width + width >> 1) - 2048;
            int yThreshold = (current.height + height >> 1) - 2048;
            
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
    Entity result = null;
    int j = entities.length;
    
    do
    {
        if (j-- == 0) break;
        
        result = entities[j];
        if (result != null && result != this)
        {
            int dx = result.x - x;
            int dy = result.y - y;
            int halfWidth = (result.width + this.width >> 1) - 2048;
            int halfHeight = (result.height + this.height >> 1) - 2048;
            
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
    int dx = Walker.current.x - targetX;
    int dy = Walker.current.y - targetY;
    int xThreshold = (Walker.current.width + width >> 1) - 2048;
    int yThreshold = (Walker.current.height + height >> 1) - 2048;
    return Math.abs(dx) < xThreshold && Math.abs(dy) < yThreshold;
}
}
