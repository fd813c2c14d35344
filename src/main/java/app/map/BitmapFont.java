/*
 * Draws text from bitmap glyph sheets. loadFont reads a font's sheet frames and a .fnt table that
 * gives, for each character code, its position in the sheet and its advance. selectFont and
 * setFrame choose the font and frame that later calls use. wrapTextInto word-wraps text into the
 * shared static lines array and caches it by string identity, width and font. drawWrapped then
 * draws one page of those lines through drawString, which clips each glyph to its advance and
 * blits the sheet. Paging (pageIndex, advancePage) and typewriter reveal (drawScrolling,
 * scrollIndex) read that same layout, so the text on screen must be the last text laid out.
 */
package app.map;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * All state is static, so every caller shares one layout, one page position and one reveal
 * position; any measure call that lays out different text replaces what is on screen.
 */
public final class BitmapFont {

    /**
     * Per-font line height, taken from the advance stored for glyph code 42 in the font table and
     * copied into currentLineHeight by selectFont.
     */
    private static int[]                lineHeights;
    /**
     * Per-font cell height from fontSizes. It is used as the clip height of each glyph and,
     * through lineUnit, as the line spacing.
     */
    public static int[]                 cellHeights;
    public static int                   currentLineHeight;
    public static int                   currentCellHeight;

    private static int                  currentFont     = 1;
    /**
     * selectFont does not touch this, so a frame chosen for one font carries over when another
     * font is selected.
     */
    private static int                  currentFrame    = 0;
    private static int[]                glyphCounts;
    /**
     * glyphX and glyphY give each glyph's top-left corner inside the sheet, indexed by character
     * code; drawString subtracts them so the glyph lands at the pen position.
     */
    private static short[][]            glyphX;
    private static short[][]            glyphY;
    /**
     * Advance in pixels per character code, also used as the glyph's clip width; codes absent from
     * the .fnt table keep 0.
     */
    private static byte[][]             glyphAdvances;
    private static Image[][]            fontImages;

    /**
     * Wrapped lines of the current layout; only the first lineCount entries belong to it.
     */
    private static String[]             lines           = new String[ 256 ];
    private static StringBuffer         textBuffer      = new StringBuffer();
    /**
     * Collects the characters of the line being built by wrapTextInto.
     */
    private static StringBuffer         lineBuffer      = new StringBuffer();
    public static int                   lineCount;
    /**
     * Zero-based page being shown, each page holding pageHeight / lineUnit lines.
     */
    public static int                   pageIndex;
    public static int                   pageHeight;
    /**
     * Together with lastText and cachedFont this is the layout cache key checked by wrapTextInto.
     */
    private static int                  cachedWidth;
    private static int                  cachedFont;
    /**
     * Line spacing in pixels, set by selectFont to the current font's cell height; every page
     * calculation divides by it.
     */
    public static int                   lineUnit;

    /**
     * Set by drawWrapped from height / lineUnit before layout, because the '|' page padding in
     * wrapTextInto depends on it.
     */
    private static int                  linesPerPage;
    /**
     * Reveal speed: frameDelta is summed until the total exceeds this, then one more character is
     * shown; with a frameDelta of 20 that is every fourth call.
     */
    private static int                  scrollDelay     = 60;
    private static int                  scrollCounter   = 0;
    /**
     * Index of the last revealed character on the current page; -1 means no reveal, so whole lines
     * are drawn.
     */
    public static int                   scrollIndex     = -1;
    /**
     * Working budget for one draw: drawWrapped reduces it by each fully drawn line, and drawString
     * stops past it on the partly revealed line.
     */
    private static int                  scrollLimit     = -1;
    /**
     * True only while drawScrolling is running; drawWrapped clears it before returning.
     */
    private static boolean              scrolling       = false;
    private static String               lastText;

    private static int[]                fontSizes       = { 20, 12, 6 };

    /**
     * Allocates the tables for the three fonts. selectFont does nothing before this runs, and
     * loadFont needs these arrays to exist.
     */
    public static final void initArrays() {
        BitmapFont.glyphCounts = new int[ 3 ];
        BitmapFont.glyphX = new short[ 3 ][];
        BitmapFont.glyphY = new short[ 3 ][];
        BitmapFont.glyphAdvances = new byte[ 3 ][];
        fontImages = new Image[ 3 ][];
        lineHeights = new int[ 3 ];
        cellHeights = new int[ 3 ];
    }

    /**
     * A second call for an already loaded font returns before selectFont, so it does not switch to
     * that font.
     */
    public static final void loadFont( int font ) {
        int frame;
        if ( fontImages[ font ] != null ) {
            return;
        }
        fontImages[ font ] = new Image[ GameState.fontFrameCounts[ font ] ];
        for ( frame = 0; frame < GameState.fontFrameCounts[ font ]; frame++ ) {
            // Sheet frames come from image id font + 9, one per frame listed in
            // GameState.fontFrameCounts.
            fontImages[ font ][ frame ] = ImageUtil.loadImage( font + 9, frame );
        }
        // The glyph table is the classpath resource /FON<font>.fnt.
        InputStream inputStream = new StringBuffer().getClass().getResourceAsStream( new StringBuffer().append( "/FON" ).append( font ).append( ".fnt" ).toString() );
        DataInputStream dataInputStream = new DataInputStream( inputStream );
        try {
            // Format: a glyph count byte, then five unsigned bytes per glyph: code, sheet x, sheet
            // y, advance and one byte that is skipped.
            glyphCounts[ font ] = dataInputStream.readUnsignedByte();
            // Tables are indexed directly by character code.
            glyphX[ font ] = new short[ 255 ];
            glyphY[ font ] = new short[ 255 ];
            glyphAdvances[ font ] = new byte[ 255 ];
            for ( frame = 0; frame < glyphCounts[ font ]; frame++ ) {
                int code = dataInputStream.readUnsignedByte();
                glyphX[ font ][ code ] = ( short ) dataInputStream.readUnsignedByte();
                glyphY[ font ][ code ] = ( short ) dataInputStream.readUnsignedByte();
                glyphAdvances[ font ][ code ] = ( byte ) dataInputStream.readUnsignedByte();
                dataInputStream.readUnsignedByte();
            }
            lineHeights[ font ] = glyphAdvances[ font ][ 42 ];
            cellHeights[ font ] = fontSizes[ font ];
        } catch ( Exception e ) {
        }
        try {
            dataInputStream.close();
        } catch ( Exception e ) {
        }
        selectFont( font );
    }

    /**
     * Indices of 3 or more fall back to font 0. lineUnit changes with the font, so page sizes
     * follow it.
     */
    public static void selectFont( int font ) {
        if ( lineHeights == null ) {
            return;
        }
        if ( font >= 3 ) {
            font = 0;
        }
        currentFont = font;
        currentLineHeight = lineHeights[ currentFont ];
        currentCellHeight = cellHeights[ currentFont ];
        lineUnit = cellHeights[ currentFont ];
    }

    /**
     * Clamps to the current font's last frame: with 2 frames, a request for frame 5 becomes 1.
     */
    public static void setFrame( int frame ) {
        if ( frame >= GameState.fontFrameCounts[ currentFont ] ) {
            frame = GameState.fontFrameCounts[ currentFont ] - 1;
        }
        currentFrame = frame;
    }

    public static final int measureStringById( int id ) {
        return measureWidth( StringTable.get( id ) );
    }

    /**
     * Sums the per-character advances of the current font; each character is used directly as a
     * table index.
     */
    public static final int measureWidth( String string ) {
        byte[] bs = glyphAdvances[ currentFont ];
        int width = 0;
        int index = string.length();
        while ( index-- > 0 ) {
            width += bs[ string.charAt( index ) ];
        }
        return width;
    }

    public static final int measureIdWidth( int id, int font ) {
        return measureWidthInFont( StringTable.get( id ), font );
    }

    /**
     * Same sum as measureWidth, but in the given font rather than the current one.
     */
    public static final int measureWidthInFont( String string, int font ) {
        byte[] bs = glyphAdvances[ font ];
        int width = 0;
        int index = string.length();
        while ( index-- > 0 ) {
            width += bs[ string.charAt( index ) ];
        }
        return width;
    }

    public static final int countVisibleChars() {
        int perPage = pageHeight / lineUnit;
        int first = perPage * pageIndex;
        int last = first + perPage;
        if ( last > lineCount ) {
            last = lineCount;
        }
        int count = 0;
        for ( int line = first; line < last; ++line ) {
            count += lines[ line ].length();
        }
        return count;
    }

    /**
     * Used when the player confirms. If a reveal is still running, it jumps to the page end and
     * returns false. Otherwise it moves to the next page and returns false. When no page is left,
     * it returns true and resets if asked.
     */
    public static final boolean advancePage( boolean resetAfter ) {
        int lastChar = countVisibleChars() - 1;
        if ( scrollIndex < lastChar && scrollIndex != -1 ) {
            scrollIndex = lastChar;
            return false;
        }
        // With lineCount 12 and 5 lines per page, page 1 moves to page 2 because 10 < 12; from
        // page 2, 15 >= 12 means the text is finished.
        int perPage = pageHeight / lineUnit;
        if ( lineCount > perPage && ( pageIndex + 1 ) * perPage < lineCount ) {
            pageIndex += 1;
            // The reveal restarts on the new page only if one was in progress.
            if ( scrollIndex >= 0 ) {
                resetScroll();
            }
            return false;
        }
        if ( resetAfter ) {
            reset();
        }
        return true;
    }

    /**
     * Clearing lastText forces the next draw to lay the text out again. wrapTextInto calls this
     * before each new layout, so new text always starts on page 0 with the reveal restarted.
     */
    public static final void reset() {
        for ( int i = 0; i < 64; ++i ) {
            lines[ i ] = null;
        }
        textBuffer.delete( 0, textBuffer.length() );
        lineBuffer.delete( 0, lineBuffer.length() );
        lineCount = 0;
        pageIndex = 0;
        lastText = null;
        resetScroll();
    }

    /**
     * Outside drawScrolling the scrolling flag is false, so this sets -1; the next drawScrolling
     * then starts again from 0.
     */
    private static final void resetScroll() {
        scrollCounter = 0;
        if ( scrolling ) {
            scrollIndex = 0;
        } else {
            scrollIndex = -1;
        }
        scrollLimit = -1;
    }

    public static final boolean drawScrolling( String string, int x, int y, int width, int height, int offset, int anchor ) {
        scrolling = true;
        scrollCounter += Camera.frameDelta;
        if ( scrollIndex < 0 ) {
            scrollIndex = 0;
        }
        // One character is revealed per elapsed delay, never beyond the last character of the
        // current page.
        if ( scrollCounter > scrollDelay ) {
            int lastChar = countVisibleChars() - 1;
            boolean atEnd = scrollIndex >= lastChar;
            if ( !atEnd ) {
                ++scrollIndex;
            }
            scrollCounter = 0;
        }
        // scrolling stays true through drawWrapped, which relies on it to draw only the revealed
        // part.
        return drawWrapped( string, x, y, width, height, 0, 0 );
    }

    public static final boolean drawById( int id, int x, int y, int width, int height, int anchor ) {
        return drawWrapped( StringTable.get( id ), x, y, width, height, 0, anchor );
    }

    public static final boolean drawText( String string, int x, int y, int width, int height, int anchor ) {
        return drawWrapped( string, x, y, width, height, 0, anchor );
    }

    /**
     * Lays out the text, picks the lines of the current page (or of a pixel offset on page 0),
     * applies the anchor and draws them. It returns true once the offset has scrolled past the
     * whole text.
     */
    public static final boolean drawWrapped( String string, int x, int y, int width, int height, int offset, int anchor ) {
        if ( string == null ) {
            return false;
        }
        linesPerPage = height / lineUnit;
        layoutLines( string, width );
        pageHeight = height;
        cachedWidth = width;
        if ( pageIndex > 0 ) {
            offset = lineUnit * linesPerPage * pageIndex;
        }
        int first = offset >= 0 ? offset / lineUnit : 0;
        int last = first + linesPerPage + ( ( offset != 0 && pageIndex == 0 ) ? 2 : 0 );
        if ( last > lineCount ) {
            last = lineCount;
        }
        // Bit 1 moves x to the box centre and bit 2 to its right edge; drawString then aligns each
        // line from there. Bit 4 centres a short page vertically and is cleared so drawString does
        // not also centre each line in its cell.
        if ( anchor > 0 ) {
            if ( ( anchor & 1 ) != 0 ) {
                x += width >> 1;
            } else if ( ( anchor & 2 ) != 0 ) {
                x += width;
            }
            if ( ( anchor & 4 ) != 0 ) {
                int shown = last - first;
                if ( shown != linesPerPage ) {
                    // With height 60, 5 lines per page and 3 shown, y moves down by (60 - 36) / 2
                    // = 12.
                    y += ( height - height * shown / linesPerPage ) >> 1;
                }
                anchor &= -5;
            }
        }
        if ( scrolling ) {
            int line;
            // With lines of 10 and 8 characters and scrollIndex 13, the first line is drawn whole
            // and leaves a budget of 3, so the second line shows characters 0 to 3 and the loop
            // stops.
            scrollLimit = scrollIndex;
            for ( line = first; line < last; ++line ) {
                if ( lines[ line ].length() > scrollLimit ) {
                    drawString( lines[ line ], x, ( y + line * lineUnit ) - offset, anchor );
                    break;
                }
                drawString( lines[ line ], x, ( y + line * lineUnit ) - offset, anchor );
                scrollLimit -= lines[ line ].length();
            }
        } else {
            for ( int line = first; line < last; ++line ) {
                drawString( lines[ line ], x, ( y + line * lineUnit ) - offset, anchor );
            }
        }
        scrolling = false;
        // With 10 lines of 12 pixels, this becomes true once offset exceeds 120.
        return lineUnit * lineCount < offset;
    }

    public static final int layoutLines( String string, int width ) {
        return wrapTextInto( string, width, currentFont );
    }

    /**
     * Greedy word wrap. A line ends at '\n' or when the next advance would exceed width. A word
     * that overflows is moved to the next line if the line already has a space; otherwise it is
     * split at the overflowing character. Returns the number of lines.
     */
    private static int wrapTextInto( String string, int width, int font ) {
        // Layout is cached by string identity, width and font; an equal but different String object
        // is laid out again.
        if ( lastText == string && width == cachedWidth && font == cachedFont ) {
            return lineCount;
        }
        reset();

        int lineWidth;
        int pos = lineWidth = 0;
        lineCount = 0;
        int spaces = 0;
        int length = string.length();
        while ( pos < length ) {
            char ch = string.charAt( pos );
            lineWidth += glyphAdvances[ font ][ ch ];
            if ( ch == '|' ) {
                // '|' pads the remaining lines of the page with empty ones
                boolean pageStart;
                pageStart = lineCount % linesPerPage == 0;
                lineWidth = 0;
                while ( lineCount % linesPerPage != 0 ) {
                    lines[ lineCount++ ] = "";
                }
                if ( !pageStart ) {
                    --lineCount;
                } else {
                    ++pos;
                }
                ++pos;
            } else if ( lineWidth <= width && ch != '\n' ) {
                // Counting spaces tells the overflow branch whether a break point exists on this
                // line.
                if ( string.charAt( pos ) == ' ' ) {
                    ++spaces;
                }
                ++pos;
                lineBuffer.append( ch );
            } else {
                // For "ab cd" with room for four characters, 'd' overflows: pos walks back to the
                // space, dropping 'c' and the space from the buffer. The line becomes "ab" and the
                // next starts at 'c'. Without a space, the overflowing character is not consumed
                // and starts the next line.
                if ( ch != ' ' && ch != '\n' ) {
                    if ( spaces > 0 ) {
                        // move the last partial word to the next line
                        while ( string.charAt( pos ) != ' ' && pos > 0 ) {
                            if ( lineBuffer.length() != 0 ) {
                                lineBuffer.deleteCharAt( lineBuffer.length() - 1 );
                            }
                            --pos;
                        }
                        ++pos;
                    }
                } else {
                    // An overflowing space or a newline is consumed by the break, so it does not
                    // start the next line.
                    ++pos;
                }
                spaces = 0;
                lineWidth = 0;
                lines[ lineCount++ ] = lineBuffer.toString();
                lineBuffer.delete( 0, lineBuffer.length() );
            }
        }
        // The last line is always stored, so an empty string yields one empty line.
        lines[ lineCount++ ] = lineBuffer.toString();
        lineBuffer.delete( 0, lineBuffer.length() );
        lastText = string;
        cachedWidth = width;
        cachedFont = font;
        return lineCount;
    }

    /**
     * Wrapping uses the current font's advances while the height uses cellHeights[font]; the call
     * also replaces the shared layout.
     */
    public static final int measureLinesHeight( String string, int width, int font ) {
        return layoutLines( string, width ) * cellHeights[ font ];
    }

    public static final int measureIdHeight( int id, int width ) {
        return layoutLines( StringTable.get( id ), width ) * currentCellHeight;
    }

    /**
     * Wraps in the given font; font is part of the cache key, so this relays out whenever it
     * differs from the last layout.
     */
    public static final int measureIdHeightInFont( int id, int width, int font ) {
        return wrapTextInto( StringTable.get( id ), width, font ) * cellHeights[ font ];
    }

    public static final int drawId( int id, int x, int y, int anchor ) {
        return drawString( StringTable.get( id ), x, y, anchor );
    }

    /**
     * Returns -1 if nothing can be drawn; otherwise the pen x where drawing stopped, which is the
     * left edge of the last glyph reached, not the end of the text.
     */
    public static final int drawString( String string, int x, int y, int anchor ) {
        int index = 0;
        if ( string.length() == 0 ) {
            return -1;
        }
        if ( fontImages == null ) {
            return -1;
        }
        if ( fontImages[ currentFont ] == null ) {
            return -1;
        }
        Image image = fontImages[ currentFont ][ currentFrame ];
        if ( image == null ) {
            return -1;
        }
        boolean forward = true;
        boolean replaceClip = true;
        int length = string.length();
        // Anchor bits: 0x10 intersects with the caller's clip and restores it instead of replacing
        // it; 1 centres on x; 2 treats x as the right edge and draws from the last character
        // backwards; 8 treats y as the bottom and 4 as the vertical centre.
        if ( anchor > 0 ) {
            if ( ( anchor & 0x10 ) != 0 ) {
                replaceClip = false;
            }
            if ( ( anchor & 1 ) != 0 ) {
                x -= measureWidth( string ) >> 1;
            } else if ( ( anchor & 2 ) != 0 ) {
                forward = false;
                index = length - 1;
                x -= glyphAdvances[ currentFont ][ string.charAt( index ) ];
            }
            if ( ( anchor & 8 ) != 0 ) {
                y -= cellHeights[ currentFont ];
            } else if ( ( anchor & 4 ) != 0 ) {
                y -= cellHeights[ currentFont ] >> 1;
            }
        }
        do {
            // During a reveal, characters past scrollLimit are not drawn.
            if ( scrolling ) {
                if ( scrollIndex >= 0 ) {
                    if ( index > scrollLimit ) {
                        break;
                    }
                }
            }
            char ch = string.charAt( index );

            byte advance = glyphAdvances[ currentFont ][ ch ];
            if ( replaceClip ) {
                // Replacing the clip leaves it set to the last glyph's cell after the call.
                Camera.currentGraphics.setClip( x, y, advance, cellHeights[ currentFont ] );
                Camera.currentGraphics.drawImage( image, x - glyphX[ currentFont ][ ch ], y - glyphY[ currentFont ][ ch ], 0 );
            } else {
                // The caller's clip is saved, narrowed for the glyph and then restored.
                int clipX = Camera.currentGraphics.getClipX();
                int clipY = Camera.currentGraphics.getClipY();
                int clipWidth = Camera.currentGraphics.getClipWidth();
                int clipHeight = Camera.currentGraphics.getClipHeight();
                Camera.currentGraphics.clipRect( x, y, advance, cellHeights[ currentFont ] );
                Camera.currentGraphics.drawImage( image, x - glyphX[ currentFont ][ ch ], y - glyphY[ currentFont ][ ch ], 0 );
                Camera.currentGraphics.setClip( clipX, clipY, clipWidth, clipHeight );
            }
            if ( forward ) {
                // The pen moves only while characters remain, which is why the returned x is the
                // last glyph's left edge.
                if ( ++index < length ) {
                    x += advance;
                    continue;
                }
            } else if ( --index >= 0 ) {
                x -= glyphAdvances[ currentFont ][ string.charAt( index ) ];
                continue;
            }
            break;
        } while ( true );
        return x;
    }
}
