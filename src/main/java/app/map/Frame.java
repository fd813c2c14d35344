/*
 * Draws sprite frames as regions of one image, using per-frame offset, size, advance and transform
 * tables inherited from SpriteAnimation, on that class's shared graphics. The methods differ in
 * clip handling, in anchor adjustment and in mirroring.
 */
package app.map;

import javax.microedition.lcdui.Image;

public final class Frame extends SpriteAnimation
{
    private Image image;
    /**
     * Indexed by a frame's flags with the low bit toggled, giving the drawRegion transform for the
     * mirrored variant.
     */
    private static final int[] FLIP_TABLE = {0, 2, 6, 4, 3, 1, 5, 7};

    protected final void onImageLoaded(Image img)
    {
        this.image = img;
    }

    public final Image getImage()
    {
        return image;
    }

    public final void drawFrame(int x, int y, int frameIndex)
    {
        // With flag 4 set, the per-frame advances shift the draw position to anchor the frame.
        if ((flags & 4) != 0)
        {
            x -= xAdvances[frameIndex];
            y -= yAdvances[frameIndex];
        }
        
        // Replaces any earlier clip with a 4095-pixel square starting at the canvas origin in
        // translated coordinates. drawFrameInClip keeps the current clip instead.
        graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), 4095, 4095);
        graphics.drawRegion(image, 
            xOffsets[frameIndex], 
            yOffsets[frameIndex], 
            widths[frameIndex], 
            heights[frameIndex], 
            transformOrder[frameFlags[frameIndex]], 
            x, y, 0);
    }

    public final void drawFrameInClip(int x, int y, int frameIndex)
    {
        if ((flags & 4) != 0)
        {
            x -= xAdvances[frameIndex];
            y -= yAdvances[frameIndex];
        }
        
        graphics.drawRegion(image, 
            xOffsets[frameIndex], 
            yOffsets[frameIndex], 
            widths[frameIndex], 
            heights[frameIndex], 
            transformOrder[frameFlags[frameIndex]], 
            x, y, 0);
    }

    public final void drawPart(int x, int y, int frameIndex)
    {
        // Draws at the exact position with no advance adjustment and with the current clip.
        graphics.drawRegion(image, 
            xOffsets[frameIndex], 
            yOffsets[frameIndex], 
            widths[frameIndex], 
            heights[frameIndex], 
            transformOrder[frameFlags[frameIndex]], 
            x, y, 0);
    }

    public final void drawPartMirrored(int x, int y, int frameIndex)
    {
        int destX;
        // Here x is the right edge. When bit 2 is set, the drawn width comes from heights, as for
        // a transform that swaps width and height. A width of 16 at x=100 gives destX 84.
        if ((frameFlags[frameIndex] & 2) != 0)
            destX = x - heights[frameIndex];
        else
            destX = x - widths[frameIndex];
        
        graphics.drawRegion(image, 
            xOffsets[frameIndex], 
            yOffsets[frameIndex], 
            widths[frameIndex], 
            heights[frameIndex], 
            FLIP_TABLE[frameFlags[frameIndex] ^ 1], 
            destX, y, 0);
    }

    public final void drawFrameByClip(int x, int y, int frameIndex)
    {
        // Clips to the frame rectangle and draws the whole image shifted, so only that region
        // shows; the clip stays set afterwards.
        graphics.setClip(x, y, widths[frameIndex], heights[frameIndex]);
        graphics.drawImage(image, x - xOffsets[frameIndex], y - yOffsets[frameIndex], 0);
    }
}
