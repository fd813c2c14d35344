package app.map;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static image loading and drawing helpers.
 */
public final class ImageUtil {
    private static int count;
    public static int[] entryOffsets;
    public static int[] pngIds;
    private static String source;
    private static boolean scrollPaused;
    private static int width;
    private static int height;
    private static int x;
    private static int y;
    private static int textFont;
    private static int textFontFrame;
    private static int offset;
    private static int limit;
    private static Image iconSheet;
    private static int[] indicators;

    /**
     * Prepare the indicator slots and load the indicator sheet.
     * @param promptCount Unused
     */
    public static void initIcons(int promptCount) {
        // The slots start at -1 so drawIndicators shows nothing until setIndicators is called.
        if (indicators == null) {
            indicators = new int[2];
            indicators[0] = indicators[1] = -1;

        }

        if (iconSheet == null) {
            iconSheet = loadImage(4, 0);
        }
    }

/**
     * Set the current indicator available
     * @param left The first indicator (-1 for none)
     * @param right The second indicator (-1 for none)
     */
    public static final void setIndicators(int left, int right) {
        // initIcons must run first, or the slots array is still null.
        indicators[0] = left;
        indicators[1] = right;
    }

    /**
     * Draw the indicators
     * @param g The graphics context
     */
    public static final void drawIndicators(Graphics g) {
        drawIndicatorPair(g, indicators[0], indicators[1]);
    }

    /**
     * @param g The graphics context
     * @param left The left indicator
     * @param right The right indicator
     */
    public static final void drawIndicatorPair(Graphics g, int left, int right) {
        if (left >= 0) {
            // Both indicators sit 2 pixels inside the bottom corners of the view; a negative index
            // draws nothing.
            drawIndicator(g, left, 2, Screen.viewHeight - 13 - 2);
        }

        if (right >= 0) {
            drawIndicator(g, right, Screen.viewWidth - 15 - 2, Screen.viewHeight - 13 - 2);
        }
    }

    /**
     * @param g The graphics context
     * @param index The index
     * @param x The X coordinate
     * @param y The Y coordinate
     */
    public static final void drawIndicator(Graphics g, int index, int x, int y) {
        // The clip limits drawing to one 15 by 13 cell of the sheet, and it is left set for the
        // next caller.
        g.setClip(x, y, 15, 13);

        if (iconSheet != null) {
            // The sheet is laid out two cells wide, each cell 15 by 13; index 3 is shifted left by
            // 15 and up by 13 so the clip shows column 1, row 1.
            g.drawImage(iconSheet, x - ((index & 1) * 15), y - ((index >> 1) * 13), 0);
        }
    }

    /**
     * Load and parse an image file.
     * @param index The image index
     * @param kind The PNG variant
     * @return The image, or null on failure
     */
    public static final Image loadImage(int index, int kind) {
        Image img = null;

        try {
            InputStream in;
            // The whole resource is read into a buffer sized by available(), so the stream must
            // report its full length up front.
            byte[] data = new byte[(in = Camera.openResource("/PNG_" + index)).available()];
            new DataInputStream(in).readFully(data);
            in.close();

            // Families are numbered from 1 here, so family 0 becomes -1, which keeps the file's
            // own PLTE chunk instead of a variant palette.
            kind--;

            // Any failure while reading or parsing leaves img null, so callers must handle a null
            // image.
            img = Image.createImage(data = filterPngChunks(data, kind), 0, data.length);
        } catch (Exception error) {
        }

        return img;
    }

    /**
     * Keep only the PNG chunks needed for the chosen variant; a variant's
     * custom palette chunk is written out as "PLTE".
     * @param data The data
     * @param kind The PNG variant
     * @return The filtered data
     * @throws IOException If IO fails
     */
    private static byte[] filterPngChunks(byte[] data, int kind) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(out);

        int ptr = 0;
        // The 8-byte PNG signature is copied unchanged before any chunk.
        dout.write(data, ptr, 8);
        ptr += 8;

        int chunkType;

        // Chunks are walked until IEND is copied; data that lacks an IEND chunk runs off the array
        // and throws, which loadImage turns into a null image.
        do {
            int size = ByteUtil.readInt(data, ptr);
            ptr += 4;

            chunkType = ByteUtil.readInt(data, ptr);

            // The custom chunk for this variant is emitted under the "PLTE" type so the platform
            // decoder uses it as the palette, then its type is restored in the source buffer so
            // the array can be filtered again for another variant.
            if (chunkType == 0x6A41566F + kind && kind >= 0) {
                ByteUtil.writeInt(data, ptr, 0x504C5445); // "PLTE"
                // A chunk is 4 length bytes, 4 type bytes, size data bytes and a 4-byte CRC, so 8
                // + size + 4 bytes are copied starting at the length field.
                dout.write(data, ptr - 4, 8 + size + 4);
                ByteUtil.writeInt(data, ptr, 0x6A41566F + kind);
            } else if (chunkType == 0x504C5445 && kind < 0 // "PLTE"
                    || chunkType == 0x49484452 // "IHDR"
                    || chunkType == 0x49444154 // "IDAT"
                    || chunkType == 0x74524E53 // "tRNS"
                    || chunkType == 0x49454E44) { // "IEND"
                dout.write(data, ptr - 4, 8 + size + 4);
            }

            ptr += size + 4;
            ptr += 4;
        } while (chunkType != 0x49454E44); // "IEND"

        return out.toByteArray();
    }

    /**
     * Load the internal image index.
     */
    public static void loadIndex() {
        // Any read failure is ignored, leaving entryOffsets and pngIds as far as they were filled.
        try {
            StringBuffer str = new StringBuffer();
            DataInputStream in;

        	in = new DataInputStream(str.getClass().getResourceAsStream("/IMGZ"));

            // The index begins with an unsigned byte count, so it holds at most 255 entries, each
            // a PNG id byte followed by a 4-byte offset into IMGZ.
            entryOffsets = new int[count = in.readUnsignedByte()];
            pngIds = new int[count];

            for (int i = 0; i < count; i++) {
            	pngIds[i] = in.readUnsignedByte();
                entryOffsets[i] = in.readInt();
            }

            in.close();
        } catch (Exception e) {
       }
    }

    /**
     * Create a new image-backed tile
     * @param index The texture index
     * @param image The image
     * @param action The action index
     * @return The new image
     */
    private static SpriteAnimation createTile(int index, Image image, int action) {
        Frame tile = new Frame();
        tile.load(index, image, action);

        return tile;
    }

    /**
     * Load a new image-backed tile
     * @param index The texture index
     * @return The new image
     */
    public static final SpriteAnimation loadTile(int index) {
        return createTile(index, null, 0);
    }

    /**
     * Load a new image-backed tile
     * @param index The texture index
     * @param image The backing image
     * @return The new image
     */
    public static final SpriteAnimation loadTileWith(int index, Image image) {
        return createTile(index, image, 0);
    }

    /**
     * Load a new image-backed tile
     * @param index The texture index
     * @param action The action index
     * @return The new image
     */
    public static final SpriteAnimation loadTileAt(int index, int action) {
        return createTile(index, null, action);
    }

    /**
     * Clear the screen to black
     * @param color Unused
     */
    public static final void clearScreen(int color) {
        Camera.currentGraphics.setColor(0);
        Camera.currentGraphics.setClip(-Camera.currentGraphics.getTranslateX(),
                -Camera.currentGraphics.getTranslateY(),
                Screen.designWidth, Screen.designHeight);
        Camera.currentGraphics.fillRect(0, 0, Screen.designWidth, Screen.designHeight);
    }

    /**
     * Clip the screen
     */
    public static final void clipToView() {
        Camera.currentGraphics.setClip(-Camera.currentGraphics.getTranslateX(), -Camera.currentGraphics.getTranslateY(),
                Screen.viewWidth, Screen.viewHeight);
    }

    /**
     * Fill the view
     * @param color The color
     */
    public static final void fillView(int color) {
        Camera.currentGraphics.setColor(color);
        Camera.currentGraphics.fillRect(-Camera.currentGraphics.getTranslateX(), -Camera.currentGraphics.getTranslateY(),
                Screen.viewWidth, Screen.viewHeight);
    }

    /**
     * Draw and stretch an image
     * @param g The graphics context
     * @param x The X coordinate of the dialog object
     * @param y The Y coordinate of the dialog object
     * @param cx The width of the dialog object
     * @param cy The height of the dialog object
     * @param img The image to stretch
     * @param left Unused
     * @param right The fill color (-1 for none, -2 to tile the center image)
     */
    public static final void drawNineSlice(Graphics g, int x, int y, int cx, int cy, SpriteAnimation img, int left, int right) {
        // Both ends of the fill take the right color
        left = right;

        // Slot 1 is the top-left corner; its size sets the border width and height, and twice that
        // is the space the two borders take.
        int ix = img.widths[1];
        int iy = img.heights[1];

        int cix = ix << 1;
        int ciy = iy << 1;

        // Since left was set to right, the gradient branch below never runs; -1 draws no fill and
        // -2 tiles slot 9 across the center.
        if (right != -1) {
            if (right == left) {
                if (right == -2) {
                    if (cx > cix && cy > ciy) {
                        tileRegion(x + ix, y + iy, cx - cix, cy - ciy, img, 9);
                    }
                } else {
                    Camera.currentGraphics.setColor(right);
                    Camera.currentGraphics.fillRect(x + ix, y + iy, cx - cix, cy - ciy);
                }
            } else {
                int ax = x + ix - 7;
                int ay = y + iy - 7;
                int w = cx - cix + 14;
                int h = cy - ciy + 14;

                int c1 = right;
                int c2 = left;

                int r1 = c1 >> 16;
                int g1 = (c1 >> 8) & 0x000000FF;
                int b1 = c1 & 0x000000FF;

                int r2 = c2 >> 16;
                int g2 = ((c2 >> 8) & 0x000000FF);
                int b2 = c2 & 0x000000FF;

                r1 -= r2;
                g1 -= g2;
                b1 -= b2;

                // The gradient covers h rows; the loop runs to lines inclusive, so it draws one
                // row past the fill height.
                int lines = h + 1;

                if (lines > 0) {
                    int i = 0;

                    for (; i <= lines; i++) {
                        int average = (r1 * i / lines);
                        int red = (c1 >> 16) - (average);
                        average = (g1 * i / lines);
                        int green = (c1 >> 8) - (average);
                        average = (b1 * i / lines);
                        int blue = c1 - (average);

                        red &= 0x000000FF;
                        green &= 0x000000FF;
                        blue &= 0x000000FF;

                        red <<= 16;
                        green <<= 8;

                        Camera.currentGraphics.setColor(red | green | blue);
                        Camera.currentGraphics.fillRect(ax, ay + i, w, 1);
                    }

                    if (i > lines) {
                        Camera.currentGraphics.fillRect(ax, ay + lines, w, 1);
                    }
                }
            }
        }

        int stw;
        int etw;
        int ebh;
        int sth;

        if (cx > cix) {
            stw = ix;
            etw = ix;
        } else {
            // When the box is narrower than both corners, each side corner gets half the width,
            // the right one taking the odd pixel: width 9 gives 4 and 5.
            stw = cx >> 1;
            etw = cx - stw;
        }

        if (cy > ciy) {
            sth = iy;
            ebh = iy;
        } else {
            sth = cy >> 1;
            ebh = cy - sth;
        }

        // The edge strips are clipped to the corner depth so that short boxes do not draw edges
        // over the opposite corner.
        if (cx > cix) {
            g.setClip(x + ix, y, cx - cix, sth);
            tileRegion(x + ix, y, cx - cix, iy, img, 5);

            g.setClip(x + ix, y + cy - ebh, cx - cix, ebh);
            tileRegion(x + ix, y + cy - iy, cx - cix, iy, img, 6);
        }

        if (cy > ciy) {
            g.setClip(x, y + iy, stw, cy - ciy);
            tileRegion(x, y + iy, ix, cy - ciy, img, 7);

            g.setClip(x + cx - etw, y + iy, etw, cy - ciy);
            tileRegion(x + cx - ix, y + iy, ix, cy - ciy, img, 8);
        }

        // Corners are drawn last, each clipped to its share, so they lie over the edge and center
        // tiles.
        g.setClip(x, y, stw, sth);
        img.drawFrameInClip(x, y, 1);

        g.setClip(x + cx - etw, y, etw, sth);
        img.drawFrameInClip(x + cx - ix, y, 2);

        g.setClip(x, y + cy - ebh, stw, ebh);
        img.drawFrameInClip(x, y + cy - iy, 3);

        g.setClip(x + cx - etw, y + cy - ebh, etw, ebh);
        img.drawFrameInClip(x + cx - ix, y + cy - iy, 4);
    }

    /**
     * Tile the quadrant
     * @param x The X position of the quadrant
     * @param y The Y position of the quadrant
     * @param w The width of the quadrant
     * @param h The height of the quadrant
     * @param img The image to tile
     * @param pos The position to tile
     */
    private static void tileRegion(int x, int y, int w, int h, SpriteAnimation img, int pos) {
        int oldX = Camera.currentGraphics.getClipX();
        int oldY = Camera.currentGraphics.getClipY();
        int oldW = Camera.currentGraphics.getClipWidth();
        int oldH = Camera.currentGraphics.getClipHeight();

        int cx = x;
        int cy = y;

        int ax = cx + w;
        int ay = cy + h;

        int iw = img.getWidth(pos);
        int ih = img.getHeight(pos);

        while (cy < ay) {
            while (cx < ax) {
                // The image is clipped to the region on every pass because drawFrameInClip may change
                // the clip; the last tile in a row or column is cut at the region edge.
                Camera.currentGraphics.clipRect(x, y, w, h);
                img.drawFrameInClip(cx, cy, pos);

                cx += iw;
            }

            cx = x;
            cy += ih;
        }

        // The caller's clip is put back, since the tiling leaves it narrowed.
        Camera.currentGraphics.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Draw a diagonal-striped rectangle
     * @param x The X coordinate
     * @param y The Y coordinate
     * @param width The start rectangle width
     * @param height The start rectangle height
     */
    private static void drawStripes(int x, int y, int width, int height) {
        Camera.currentGraphics.clipRect(x, y, width, height);

        // Lines run at 45 degrees every 2 pixels along the longer side, starting far enough past
        // it to fill the far corner.
        if (height > width) {
            int cy = y;
            int ax = x + width - 1;
            int ay = y + height + width;

            width--;

            for (; cy < ay; cy += 2) {
                Camera.currentGraphics.drawLine(x, cy, ax, cy - width);
            }
        } else {
            int cx = x;
            int ax = x + width + height;
            int ay = y + height - 1;

            height--;

            for (; cx < ax; cx += 2) {
                Camera.currentGraphics.drawLine(cx, y, cx - height, ay);
            }
        }

        // The clip is reset to the whole view after the stripes are drawn.
        clipToView();
    }

    /**
     * Clear the text
     */
    public static void resetText() {
        source = null;
    }

    /**
     * Setup the text display
     * @param text The text
     * @param left The left edge
     * @param top The upper edge
     * @param width The text box width
     * @param height The text box height
     * @param x Unused
     * @param y Unused
     */
    public static void setup(String text, int left, int top, int width, int height, int x, int y) {
        source = text;
        scrollPaused = false;

        ImageUtil.x = left;
        ImageUtil.y = top;
        ImageUtil.width = width;
        ImageUtil.height = height;

        // The scroll offset is fixed point with 10 fraction bits; it starts a full box height
        // below the top, so the text scrolls in from the bottom.
        offset = -(height << 10);
        textFont = 1;
        textFontFrame = 1;
        // The scroll limit is the laid-out line count times the line height, in the same 10-bit
        // fixed point as offset.
        limit = BitmapFont.layoutLines(source, width) * BitmapFont.cellHeights[textFont] << 10;
    }

    /**
     * Update the text box
     * @return 3 if key 128 is held, 2 if auto-scrolling was toggled,
     *         1 if the end of the text was passed, else 0
     */
    public static int tick() {
        if (Camera.isKeyHeld(128)) {
            return 3;
        }

        if (Camera.consumeKey(20)) {
            // A press jumps ahead by frameDelta/12 lines of 1024, but never by less than 10 fixed-point
            // units.
            offset += Math.max((Camera.frameDelta << 10) / 12, 10);
        }

        if (Camera.consumeKey(32)) {
            scrollPaused = !scrollPaused;
            return 2;
        }

        if (!scrollPaused) { 
        	// While auto-scroll is on, each tick moves frameDelta << 9 >> 5, which is frameDelta * 16 units;
        	// with frameDelta 4 that is 64, or 1/16 pixel.
        	int depth = Camera.frameDelta << 9;
            offset += depth >> 5;

        }

        // Held keys are cleared and the limit is doubled past the offset, so 1 is returned once
        // rather than on every tick.
        if (offset > limit) {
            Camera.clearKeys(0xFFFFF);
            limit = offset << 1;
            return 1;
        }

        return 0;
    }

    /**
     * Draw the dialog
     * @param g The graphics context
     * @param top The height of the upper striped band
     * @param bottom The height of the lower striped band
     * @param fg The upper band color
     * @param bg The lower band color
     */
    public static void drawPanel(Graphics g, int top, int bottom, int fg, int bg) {
        BitmapFont.selectFont(textFont);
        BitmapFont.setFrame(textFontFrame);

        g.setClip(x, y, width, height);
        // offset >> 10 turns the fixed-point scroll value into whole pixels.
        BitmapFont.drawWrapped(source, x, y, width, height, offset >> 10, Graphics.HCENTER | Graphics.TOP);
        clipToView();

        g.setColor(fg);
        drawStripes(x, y, width, top);

        clipToView();
        g.setColor(bg);
        drawStripes(x, y + height - bottom, width, bottom);
    }

    /**
     * Draw the dialog bar
     * @param g The graphics context
     */
    public static void drawBar(Graphics g) {
        // Indicator 0 is shown while auto-scroll is paused and 3 while it runs; 4 is always on the
        // right.
        drawIndicatorPair(g, scrollPaused ? 0 : 3, 4);
    }
}
