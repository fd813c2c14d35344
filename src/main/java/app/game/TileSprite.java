/*
 * Draws frames that are regions of one shared Image, using each frame's source rectangle, size and
 * transform from Sprite; the variants differ in anchoring, clipping and mirroring.
 */
package app.game;

/**
 * Tile sprite: all frames are regions of one Image, drawn with
 * the per-frame transform, optionally mirrored.
 */
public final class TileSprite extends Sprite {

    private javax.microedition.lcdui.Image image;

    private static final int[] flipTable = {0, 2, 6, 4, 3, 1, 5, 7};

    public final javax.microedition.lcdui.Image getImage() {
        return image;
    }

    protected final void setImage(javax.microedition.lcdui.Image img) {
        image = img;
    }

    public final void drawFlipped(int x, int y, int idx) {
        if ((flags & 4) != 0) {
            x -= anchorX[idx];
            y -= anchorY[idx];
        }
        // The clip is widened to the whole drawable area in untranslated coordinates, which undoes
        // a clip left by drawClipped.
        graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), 4095, 4095);
        graphics.drawRegion(image, srcX[idx], srcY[idx], width[idx], height[idx], transformTable[transform[idx]], x, y, 0);
    }

    public final void drawPlain(int x, int y, int idx) {
        graphics.drawRegion(image, srcX[idx], srcY[idx], width[idx], height[idx], transformTable[transform[idx]], x, y, 0);
    }

    public final void drawRotated(int x, int y, int idx) {
        int newX;

        // x is the right edge, so the frame's width is subtracted, or its height when transform
        // bit 1 is set.
        if ((transform[idx] & 2) != 0) {
            newX = (x - height[idx]);
        } else {
            newX = (x - width[idx]);
        }


        graphics.drawRegion(image, srcX[idx], srcY[idx], width[idx], height[idx], flipTable[(transform[idx] ^ 1)], newX, y, 0);
    }

    public final void drawClipped(int x, int y, int idx) {
        // Clipping the whole image to the frame's rectangle shows only that frame, and the clip
        // stays set afterwards.
        graphics.setClip(x, y, width[idx], height[idx]);
        graphics.drawImage(image, x - srcX[idx], y - srcY[idx], 0);
    }
}
