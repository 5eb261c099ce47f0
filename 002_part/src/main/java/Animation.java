import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite sheet, also used as a bitmap font. Modules are rectangles of palette-indexed pixels,
// frames place modules around an anchor, and animations list frames with a duration and an
// offset. Each module is decoded once per palette into an Image and kept, so after prepare the
// raw pixels and the palettes may be dropped.
//
// Sheet layout read by load, all numbers little-endian:
//   u8  pixel encoding: 0 = one byte per pixel, where a byte above 127 gives (byte - 128) copies
//       of the next byte and any other byte is one palette index; 1 = 4 bits per pixel, high
//       nibble first (the light maps of /s1lm, which MainCanvas decodes itself: Animation only
//       draws encoding 0)
//   u16 module count, then per module: u8 width, u8 height, u16 offset of its pixels
//   u32 pixel data length, then the pixel data (rows top to bottom)
//   u16 frame count, then per frame: u8 part count, then per part: u16 module, s16 x, s16 y
//       (top-left corner relative to the anchor), u8 flags (1 flips x, 2 flips y)
//   u16 animation count, then per animation: u8 frame count
//   then per animation frame, animations in order: u8 frame, u8 duration in ticks (0 holds),
//       s8 x offset, s8 y offset, u8 flags
//   u8 palette count, u8 colours per palette, then the colours as u32 ARGB (alpha 0 is clear)
// A font is a sheet whose frame i is a glyph with its anchor at the top-left; glyphMap maps a
// Latin-1 character code to its glyph frame, 255 meaning none.
public final class Animation {
    /**
     * Shared by every font, since it is static.
     */
    public static byte[] glyphMap;
    // Scratch ARGB buffer for decoding one module.
    public static int[] cache = new int[4096];
    public static int textHeight;
    /**
     * The wrap limit in pixels, the same for every sheet.
     */
    private static final int WRAP_WIDTH = 170;
    public byte[] anims;
    public short[] animStart;
    public byte[] frames;
    /**
     * May be dropped after prepare: image() then returns only modules already decoded.
     */
    public byte[] data;
    public short[] offsets;
    public int[][] palettes;
    public int paletteCount;
    /**
     * The palette drawModule and the text methods draw with.
     */
    public int palette;
    /**
     * Extra pixels after each glyph and between lines. Set to 2 by reset and 0 until then.
     */
    public int spacing;
    private int moduleCount;
    private byte[] moduleW;
    private byte[] moduleH;
    // Per frame: the index of its first part in the part arrays, and one more entry for the end.
    private short[] frameParts;
    private short[] partModule;
    private short[] partX;
    private short[] partY;
    private byte[] partFlags;
    // Per frame: left, top, right, bottom around the anchor, unflipped.
    private short[] frameRect;
    // The lowest bottom edge of all frames: a font's line height.
    private int height;
    /**
     * images[palette][module], rows and images made only when first asked for.
     */
    private Image[][] images;

    public final void load( byte[] buf, int off ) {
        // After the encoding byte.
        int p = off + 1;
        moduleCount = u16( buf, p );
        p += 2;
        moduleW = new byte[moduleCount];
        moduleH = new byte[moduleCount];
        offsets = new short[moduleCount];
        for ( int i = 0; i < moduleCount; i++ ) {
            moduleW[i] = buf[p];
            moduleH[i] = buf[p + 1];
            offsets[i] = (short) u16( buf, p + 2 );
            p += 4;
        }
        // A u32 read as two u16 halves: a length of 70000 is low 4464 plus high 1 << 16.
        int length = u16( buf, p ) | u16( buf, p + 2 ) << 16;
        p += 4;
        data = new byte[length];
        System.arraycopy( buf, p, data, 0, length );
        p += length;
        int frameCount = u16( buf, p );
        p += 2;
        frameParts = new short[frameCount + 1];
        int parts = 0;
        // First pass counts the parts to size the part arrays. Each part is 7 bytes (u16, s16,
        // s16, u8).
        for ( int i = 0, q = p; i < frameCount; i++ ) {
            parts += buf[q] & 0xff;
            q += 1 + 7 * ( buf[q] & 0xff );
        }
        partModule = new short[parts];
        partX = new short[parts];
        partY = new short[parts];
        partFlags = new byte[parts];
        frameRect = new short[frameCount * 4];
        parts = 0;
        for ( int i = 0; i < frameCount; i++ ) {
            frameParts[i] = (short) parts;
            int n = buf[p++] & 0xff;
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            for ( int j = 0; j < n; j++, parts++ ) {
                int m = u16( buf, p );
                // The short casts sign-extend the s16 offsets.
                int x = (short) u16( buf, p + 2 );
                int y = (short) u16( buf, p + 4 );
                partModule[parts] = (short) m;
                partX[parts] = (short) x;
                partY[parts] = (short) y;
                partFlags[parts] = buf[p + 6];
                p += 7;
                // The first part seeds the bounds. A frame without parts keeps 0, 0, 0, 0.
                if ( j == 0 || x < left ) {
                    left = x;
                }
                if ( j == 0 || y < top ) {
                    top = y;
                }
                if ( j == 0 || x + ( moduleW[m] & 0xff ) > right ) {
                    right = x + ( moduleW[m] & 0xff );
                }
                if ( j == 0 || y + ( moduleH[m] & 0xff ) > bottom ) {
                    bottom = y + ( moduleH[m] & 0xff );
                }
            }
            frameRect[i * 4] = (short) left;
            frameRect[i * 4 + 1] = (short) top;
            frameRect[i * 4 + 2] = (short) right;
            frameRect[i * 4 + 3] = (short) bottom;
            // height starts at 0, so a frame wholly above its anchor does not lower it.
            height = Math.max( height, bottom );
        }
        // End sentinel: frame i's parts run from frameParts[i] to frameParts[i + 1] - 1.
        frameParts[frameCount] = (short) parts;
        int animCount = u16( buf, p );
        p += 2;
        anims = new byte[animCount];
        animStart = new short[animCount];
        int total = 0;
        for ( int i = 0; i < animCount; i++ ) {
            anims[i] = buf[p++];
            animStart[i] = (short) total;
            // animStart is a running sum: counts 3 and 2 give starts 0 and 3, and total 5 gives 25
            // bytes.
            total += anims[i] & 0xff;
        }
        frames = new byte[total * 5];
        System.arraycopy( buf, p, frames, 0, total * 5 );
        p += total * 5;
        // 16 slots, more than any file holds: the game adds its own tinted palettes.
        paletteCount = buf[p++] & 0xff;
        int colours = buf[p++] & 0xff;
        palettes = new int[16][];
        for ( int i = 0; i < paletteCount; i++ ) {
            palettes[i] = new int[colours];
            for ( int j = 0; j < colours; j++, p += 4 ) {
                // Each colour is a little-endian u32, read as two halves.
                palettes[i][j] = u16( buf, p ) | u16( buf, p + 2 ) << 16;
            }
        }
        images = new Image[16][];
        // A newly loaded sheet always draws with palette 0.
        palette = 0;
    }

    private static int u16( byte[] b, int p ) {
        return b[p] & 0xff | ( b[p + 1] & 0xff ) << 8;
    }

    // Restores the default text spacing.
    public final void reset() {
        spacing = 2;
    }

    // Returns a copy of a palette with every colour channel dimmed by level/8; alpha is kept.
    public static int[] tintPalette( int level, int[] src ) {
        int[] dst = new int[src.length];
        for ( int i = 0; i < src.length; i++ ) {
            int c = src[i];
            // Level 0 keeps a channel and level 8 makes it 0. Level 2 turns 200 into 200 * 6 / 8 =
            // 150.
            int r = ( c >> 16 & 0xff ) * ( 8 - level ) / 8;
            int g = ( c >> 8 & 0xff ) * ( 8 - level ) / 8;
            int b = ( c & 0xff ) * ( 8 - level ) / 8;
            dst[i] = c & ~0xffffff | r << 16 | g << 8 | b;
        }
        return dst;
    }

    // Decodes modules first..last (last -1 = the last module) into palette pal's images, or with
    // copyPal >= 0 shares that palette's images.
    public final void prepare( int pal, int first, int last, int copyPal ) {
        if ( last < 0 ) {
            last = moduleCount - 1;
        }
        for ( int m = first; m <= last; m++ ) {
            // The same Image objects are stored in both rows, so both palettes draw identical
            // pixels.
            if ( copyPal >= 0 ) {
                imagesOf( pal )[m] = image( copyPal, m );
            } else {
                image( pal, m );
            }
        }
    }

    // Gives palette pal its own pixels for some modules: d holds a u16 count, then per module a
    // u16 index (added to first) and its pixels in this sheet's encoding, decoded with palettes[pal].
    public final void setModulePixels( int pal, int first, byte[] d ) {
        if ( d == null ) {
            return;
        }
        int n = u16( d, 0 );
        int p = 2;
        for ( int i = 0; i < n; i++ ) {
            int m = first + u16( d, p );
            // The modules are packed back to back in d, so each decode starts where the last one
            // ended.
            p = decode( d, p + 2, m, palettes[pal] );
            // The image is built from cache before the next decode overwrites it.
            imagesOf( pal )[m] = Image.createRGBImage( cache, moduleW[m] & 0xff, moduleH[m] & 0xff, true );
        }
    }

    private Image[] imagesOf( int pal ) {
        if ( images[pal] == null ) {
            images[pal] = new Image[moduleCount];
        }
        return images[pal];
    }

    private Image image( int pal, int m ) {
        Image[] row = imagesOf( pal );
        // Gives null, and drawModule then draws nothing, when pixels or the palette are missing
        // and the module was never decoded.
        if ( row[m] == null && data != null && palettes != null && palettes[pal] != null ) {
            // Offsets are u16, so only the first 65536 bytes of pixel data can start a module.
            decode( data, offsets[m] & 0xffff, m, palettes[pal] );
            row[m] = Image.createRGBImage( cache, moduleW[m] & 0xff, moduleH[m] & 0xff, true );
        }
        return row[m];
    }

    // Decodes module m's pixels from src at pos into cache and returns the position after them.
    private int decode( byte[] src, int pos, int m, int[] pal ) {
        int n = ( moduleW[m] & 0xff ) * ( moduleH[m] & 0xff );
        if ( cache.length < n ) {
            cache = new int[n];
        }
        int i = 0;
        while ( i < n ) {
            int c = src[pos++] & 0xff;
            // A run: 131 followed by 5 gives three pixels of colour 5.
            if ( c > 127 ) {
                int v = pal[src[pos++] & 0xff];
                for ( c -= 128; c > 0; c-- ) {
                    cache[i++] = v;
                }
            } else {
                cache[i++] = pal[c];
            }
        }
        return pos;
    }

    public final int frameCount( int anim ) {
        return anims[anim] & 0xff;
    }

    public final int frameDuration( int anim, int aframe ) {
        // Byte 1 of the 5-byte entry: frame, duration, x, y, flags.
        return frames[( animStart[anim] + aframe ) * 5 + 1] & 0xff;
    }

    // Paints one module with its top-left corner at x,y.
    public final void drawModule( Graphics g, int module, int x, int y, int flags ) {
        Image img = image( palette, module );
        if ( img != null ) {
            // Flag 1 mirrors (TRANS_MIRROR 2), flag 2 flips vertically (TRANS_MIRROR_ROT180 1),
            // both turn it half round (TRANS_ROT180 3).
            int transform = ( flags & 3 ) == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : ( flags & 3 ) == 2 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180 : flags & 3;
            g.drawRegion( img, 0, 0, moduleW[module] & 0xff, moduleH[module] & 0xff, transform, x, y, Graphics.TOP | Graphics.LEFT );
        }
    }

    // Paints frame with its anchor at x+hx, y+hy; flags 1 and 2 mirror it around the anchor.
    public final void drawFrame( Graphics g, int frame, int x, int y, int flags, int hx, int hy ) {
        for ( int i = frameParts[frame]; i < frameParts[frame + 1]; i++ ) {
            int m = partModule[i];
            int px = partX[i];
            int py = partY[i];
            if ( ( flags & 1 ) != 0 ) {
                // Mirrors across the anchor: x 3 and width 10 become -13, so the module spans
                // -13..-3 instead of 3..13.
                px = -px - ( moduleW[m] & 0xff );
            }
            if ( ( flags & 2 ) != 0 ) {
                py = -py - ( moduleH[m] & 0xff );
            }
            // XOR with the part's own flags: a part stored flipped turns back when the whole frame
            // flips.
            drawModule( g, m, x + hx + px, y + hy + py, flags ^ partFlags[i] );
        }
    }

    // Paints frame aframe of animation anim. Its x/y offset is not drawn: actors move by it.
    public final void drawFrame( Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy ) {
        int i = ( animStart[anim] + aframe ) * 5;
        // & binds tighter than ^, so only the entry's two flip bits are combined.
        drawFrame( g, frames[i] & 0xff, x, y, flags ^ frames[i + 4] & 3, hx, hy );
    }

    // Bounds are left, top, right, bottom in 8.8 fixed point, like x, y, hx and hy.
    public final void frameBounds( int[] r, int frame, int x, int y, int flags, int hx, int hy ) {
        int left = frameRect[frame * 4];
        int top = frameRect[frame * 4 + 1];
        int right = frameRect[frame * 4 + 2];
        int bottom = frameRect[frame * 4 + 3];
        if ( ( flags & 1 ) != 0 ) {
            int t = left;
            left = -right;
            right = -t;
        }
        if ( ( flags & 2 ) != 0 ) {
            int t = top;
            top = -bottom;
            bottom = -t;
        }
        // Pixel bounds shifted into 8.8 fixed point: 5 px becomes 1280.
        r[0] = x + hx + ( left << 8 );
        r[1] = y + hy + ( top << 8 );
        r[2] = x + hx + ( right << 8 );
        r[3] = y + hy + ( bottom << 8 );
    }

    public final void frameBounds( int[] r, int anim, int aframe, int x, int y, int flags, int hx, int hy ) {
        int i = ( animStart[anim] + aframe ) * 5;
        frameBounds( r, frames[i] & 0xff, x, y, flags ^ frames[i + 4] & 3, hx, hy );
    }

    public final void moduleBounds( int[] r, int module, int x, int y, int flags ) {
        r[0] = x;
        r[1] = y;
        // Flags are ignored: a module's box is the same whichever way it is flipped.
        r[2] = x + ( ( moduleW[module] & 0xff ) << 8 );
        r[3] = y + ( ( moduleH[module] & 0xff ) << 8 );
    }

    private int glyph( char c ) {
        // Characters above 255 have no glyph.
        return c < 256 ? glyphMap[c] & 0xff : 255;
    }

    private int charWidth( char c ) {
        int f = glyph( c );
        // A glyph's width is its right edge from the anchor. A character with no glyph advances by
        // spacing alone.
        return ( f == 255 ? 0 : frameRect[f * 4 + 2] ) + spacing;
    }

    private int lineHeight() {
        return height + spacing;
    }

    private int lineWidth( String s ) {
        int w = 0;
        for ( int i = 0; i < s.length(); i++ ) {
            w += charWidth( s.charAt( i ) );
        }
        // The last character's spacing is not counted. An empty string gives -spacing.
        return w - spacing;
    }

    // Draws one line; the anchor takes the Graphics bits for left/centre/right and
    // top/centre/bottom.
    public final void drawText( Graphics g, String s, int x, int y, int anchor ) {
        // One line is placed by the font height, without spacing.
        int h = height;
        if ( ( anchor & Graphics.VCENTER ) != 0 ) {
            y -= h / 2;
        } else if ( ( anchor & ( Graphics.BOTTOM | Graphics.BASELINE ) ) != 0 ) {
            y -= h;
        }
        if ( ( anchor & Graphics.HCENTER ) != 0 ) {
            x -= lineWidth( s ) / 2;
        } else if ( ( anchor & Graphics.RIGHT ) != 0 ) {
            x -= lineWidth( s );
        }
        for ( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            int f = glyph( c );
            if ( f != 255 ) {
                drawFrame( g, f, x, y, 0, 0, 0 );
            }
            x += charWidth( c );
        }
    }

    // Splits the text at '\n' and wraps it at spaces to lines no wider than WRAP_WIDTH.
    private String[] lines( String s ) {
        // Each extra line uses up one space or '\n', so s.length() + 1 lines always fit.
        String[] out = new String[s.length() + 1];
        int n = 0;
        int start = 0;
        // With <=, a trailing '\n' adds an empty last line and an empty string gives one empty
        // line.
        while ( start <= s.length() ) {
            int end = s.indexOf( '\n', start );
            if ( end < 0 ) {
                end = s.length();
            }
            String line = s.substring( start, end );
            // Wraps only while a space follows the first character: a single word wider than 170
            // px stays on one line.
            while ( lineWidth( line ) > WRAP_WIDTH && line.indexOf( ' ' ) > 0 ) {
                int cut = line.lastIndexOf( ' ' );
                // Walks back to earlier spaces until the head fits or no earlier space is left.
                // The head may still be too wide.
                while ( cut > 0 && lineWidth( line.substring( 0, cut ) ) > WRAP_WIDTH && line.lastIndexOf( ' ', cut - 1 ) > 0 ) {
                    cut = line.lastIndexOf( ' ', cut - 1 );
                }
                out[n++] = line.substring( 0, cut );
                line = line.substring( cut + 1 );
            }
            out[n++] = line;
            start = end + 1;
        }
        String[] result = new String[n];
        System.arraycopy( out, 0, result, 0, n );
        return result;
    }

    // Sets textHeight to the height of the wrapped block.
    public final void measure( String s ) {
        // n lines take n line heights minus the last spacing: height 10, spacing 2 and 3 lines
        // give 34.
        textHeight = lines( s ).length * lineHeight() - spacing;
    }

    // Draws a block of lines; the vertical anchor bits place the whole block.
    public final void drawWrapped( Graphics g, String s, int x, int y, int anchor ) {
        String[] lines = lines( s );
        int h = lines.length * lineHeight() - spacing;
        if ( ( anchor & Graphics.VCENTER ) != 0 ) {
            y -= h / 2;
        } else if ( ( anchor & ( Graphics.BOTTOM | Graphics.BASELINE ) ) != 0 ) {
            y -= h;
        }
        for ( int i = 0; i < lines.length; i++ ) {
            // The block is already placed vertically, so each line keeps only the horizontal
            // anchor bits and is drawn from its top.
            drawText( g, lines[i], x, y + i * lineHeight(), anchor & ( Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT ) | Graphics.TOP );
        }
    }
}
