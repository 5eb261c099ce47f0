/*
 * Generates the game's resource files by building each piece in memory and writing it under OUT.
 * Sprite sheets are assembled in Sheet objects and serialised by bytes(), pack() bundles several
 * byte arrays into one offset-indexed file, and save() writes each result. main runs the whole
 * sequence once, creating the output directory and then stopping before any file is written if the
 * required font family is missing. Fonts are rasterised from an AWT font, flat-box art comes from
 * boxPixels, and string tables come from the Texts arrays; small PNG and MIDI files are written
 * alongside. Every multi-byte value in the sheet and pack formats goes through Out, which is
 * little-endian, while MIDI lengths are written big-endian by hand.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

// Writes the 2D game's data into 002_part/src/main/resources: /d1 (character map, logo, crest,
// small and main font), /s0 (titles, HUD, border, story pictures), /s2 (actor sheets), /d2 (cosine
// table, string tables, tile collision map), /voda.png, /cross.png, /tick.png and /0.mid../4.mid.
// Art is blank placeholders (flat boxes); the fonts are rendered from a system font.
// Packs: u16 count N, N u32 offsets from the data start (the last is the end), then the data.
// Sheets follow the layout described at the top of Animation.java.
// Run from the repository root: java tools/GameData.java
public class GameData {
    /**
     * A relative path, so it resolves against the working directory; run from anywhere else, main
     * creates and fills a different directory tree.
     */
    static final Path OUT = Path.of( "002_part/src/main/resources" );
    /**
     * Fully transparent ARGB. Every sheet puts it at palette index 0, so index-0 pixels (a box
     * fill of 0, the background around a glyph) draw nothing, and bytes() pads short palettes with
     * it.
     */
    static final int CLEAR = 0x00000000;

    // A sprite sheet as Animation.load reads it.
    static class Sheet {
        /**
         * Pixel encoding for every module of the sheet (see encode); it is written once as the
         * sheet's first byte, so one sheet cannot mix encodings.
         */
        int encoding;
        /**
         * A module is {w, h, then w*h palette indices}, a frame is a flat run of four-int parts
         * (module, x, y, flags), an animation is a flat run of five-int frames, and a palette is a
         * list of ARGB colours. The lists keep the arrays callers pass, and bytes() reads them
         * only when it is called, so main's in-place edits to the hero and crusher animations
         * reach the output.
         */
        List<int[]> modules = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        List<int[]> palettes = new ArrayList<>();

        Sheet( int encoding ) {
            this.encoding = encoding;
        }

        // pixels: palette indices, row by row
        int module( int w, int h, int[] pixels ) {
            // The pixels are copied, so the caller may reuse its array. The returned index is the
            // module's position, counted from 0 in call order, and it is the number that frame
            // parts refer to.
            int[] m = new int[2 + w * h];
            m[0] = w;
            m[1] = h;
            System.arraycopy( pixels, 0, m, 2, w * h );
            modules.add( m );
            return modules.size() - 1;
        }

        // A flat box of index fill with a one-pixel edge of index edge.
        int box( int w, int h, int fill, int edge ) {
            return module( w, h, boxPixels( w, h, fill, edge ) );
        }

        // parts: module, x, y, flags, ...
        int frame( int... parts ) {
            // An empty call, such as main's hud.frame(), adds a frame of zero parts that still
            // takes a frame number, so the frames after it keep their numbering.
            frames.add( parts );
            return frames.size() - 1;
        }

        // aframes: frame, duration, x offset, y offset, flags, ...
        void anim( int... aframes ) {
            // bytes() counts an animation's frames as the array length divided by five, so a
            // length that is not a multiple of five loses its tail.
            anims.add( aframes );
        }

        // count frames of the same duration, cycling through the given frames
        void anim( int count, int duration, int... use ) {
            // Offsets and flags stay 0. Frames are taken from use in turn, wrapping: count 5 with
            // use {0, 1} gives frames 0, 1, 0, 1, 0, each lasting duration ticks.
            int[] a = new int[count * 5];
            for ( int i = 0; i < count; i++ ) {
                a[i * 5] = use[i % use.length];
                a[i * 5 + 1] = duration;
            }
            anims.add( a );
        }

        void palette( int... argb ) {
            palettes.add( argb );
        }

        /**
         * Byte layout, in order: u8 encoding; u16 module count, then for each module u8 width, u8
         * height and a u16 offset into the pixel block; u32 pixel block length and the block
         * itself; u16 frame count, then for each frame a u8 part count and for each part u16
         * module, u16 x, u16 y and u8 flags; u16 animation count, every animation's u8 frame
         * count, then all animation values as u8; u8 palette count, u8 colours per palette, and
         * the u32 colours.
         */
        byte[] bytes() {
            Out o = new Out();
            o.u8( encoding );
            // The module pixels go into a separate buffer because the module table ahead of them
            // needs each module's offset into it, and the block's total length must be written
            // before the block.
            Out pixels = new Out();
            o.u16( modules.size() );
            for ( int[] m : modules ) {
                // Width and height are single bytes and so hold values only up to 255; the
                // 176-pixel HUD bands fit.
                o.u8( m[0] );
                o.u8( m[1] );
                // The offset is the block size before this module is appended: 0 for the first
                // module, and the first module's encoded length for the second. As a u16 it holds
                // only while the block before the module stays under 65536 bytes.
                o.u16( pixels.size() );
                pixels.write( encode( encoding, m, 2, m[0] * m[1] ) );
            }
            o.u32( pixels.size() );
            o.write( pixels.toByteArray() );
            o.u16( frames.size() );
            for ( int[] f : frames ) {
                o.u8( f.length / 4 );
                for ( int i = 0; i < f.length; i += 4 ) {
                    // Negative positions are written as their low 16 bits in two's complement, so
                    // -64 becomes 0xC0 0xFF.
                    o.u16( f[i] );
                    o.u16( f[i + 1] );
                    o.u16( f[i + 2] );
                    o.u8( f[i + 3] );
                }
            }
            o.u16( anims.size() );
            for ( int[] a : anims ) {
                // All frame counts come first and all frame data after them; the two are not
                // interleaved per animation.
                o.u8( a.length / 5 );
            }
            // Each value (frame, duration, x, y, flags) is one byte. Durations above 255 wrap, and
            // negative offsets become their low byte, so -16 is written as 0xF0.
            for ( int[] a : anims ) {
                for ( int v : a ) {
                    o.u8( v );
                }
            }
            // Every palette is written at the size of the longest one, and shorter palettes are
            // padded with CLEAR: a sheet with palettes of 3 and 4 colours writes both as 4.
            int colours = 0;
            for ( int[] p : palettes ) {
                colours = Math.max( colours, p.length );
            }
            o.u8( palettes.size() );
            o.u8( colours );
            for ( int[] p : palettes ) {
                for ( int i = 0; i < colours; i++ ) {
                    o.u32( i < p.length ? p[i] : CLEAR );
                }
            }
            return o.toByteArray();
        }
    }

    /**
     * The outer ring gets index edge and the inside gets fill. A 3x3 box has edge on 8 pixels and
     * fill only at the centre; a box one pixel wide or high is edge throughout.
     */
    static int[] boxPixels( int w, int h, int fill, int edge ) {
        int[] px = new int[w * h];
        for ( int y = 0; y < h; y++ ) {
            for ( int x = 0; x < w; x++ ) {
                px[y * w + x] = x == 0 || y == 0 || x == w - 1 || y == h - 1 ? edge : fill;
            }
        }
        return px;
    }

    // Encoding 0: a byte above 127 gives (byte - 128) copies of the next byte, any other byte is
    // one index. Encoding 1: 4 bits per pixel, high nibble first.
    static byte[] encode( int encoding, int[] px, int from, int n ) {
        Out o = new Out();
        if ( encoding == 1 ) {
            // Two pixels per byte; when n is odd, the last byte's low nibble is 0. An index above
            // 15 would spill past the high nibble and be cut by u8's mask, so only indices 0-15
            // come out as given.
            for ( int i = 0; i < n; i += 2 ) {
                o.u8( px[from + i] << 4 | ( i + 1 < n ? px[from + i + 1] : 0 ) );
            }
            return o.toByteArray();
        }
        // The test's 4x2 module (a row 1, 1, 1, 2 over a row of four 0) encodes as 0x83 1, then 2
        // on its own, then 0x84 0, five bytes in all.
        for ( int i = 0; i < n; ) {
            int run = 1;
            // Runs stop at 127 so the header 128 + run never exceeds 255: a run of 300 equal
            // pixels goes out as runs of 127, 127 and 46.
            while ( i + run < n && run < 127 && px[from + i + run] == px[from + i] ) {
                run++;
            }
            // An index of 128 or more cannot be written bare, because that byte would read as a
            // run header, so it goes out as a run of one (0x81 then the index). A run of two takes
            // two bytes whether written bare or as a header pair.
            if ( run == 1 && px[from + i] < 128 ) {
                o.u8( px[from + i] );
            } else {
                o.u8( 128 + run );
                o.u8( px[from + i] );
            }
            i += run;
        }
        return o.toByteArray();
    }

    static class Out extends ByteArrayOutputStream {
        void u8( int v ) {
            write( v & 0xff );
        }

        /**
         * Low byte first: u16(0x1234) writes 0x34 0x12, and u32 writes two such halves, the lower
         * one first. Bits above the written width are dropped, so u16(-1) gives 0xFF 0xFF.
         */
        void u16( int v ) {
            u8( v );
            u8( v >> 8 );
        }

        void u32( int v ) {
            u16( v );
            u16( v >> 16 );
        }

        /**
         * OutputStream.write(byte[]) declares IOException; this override goes through the
         * in-memory write(byte[], int, int), which declares none, so callers can write arrays
         * without handling the exception.
         */
        @Override
        public void write( byte[] b ) {
            write( b, 0, b.length );
        }
    }

    // The pack layout loadResourceFile reads; a null entry is stored empty.
    static byte[] pack( byte[]... entries ) {
        // The count is one more than the number of entries because the offsets give each entry's
        // start plus the final end. Entries of 3 bytes, null and 5 bytes give count 4, offsets 0,
        // 3, 3, 8 and then 8 data bytes; the null entry starts and ends at the same offset, so it
        // is empty. Offsets count from the first data byte, which follows the 2 + 4 x count header
        // bytes.
        Out o = new Out();
        o.u16( entries.length + 1 );
        int off = 0;
        o.u32( 0 );
        for ( byte[] e : entries ) {
            off += e == null ? 0 : e.length;
            o.u32( off );
        }
        for ( byte[] e : entries ) {
            if ( e != null ) {
                o.write( e );
            }
        }
        return o.toByteArray();
    }

    static void save( String name, byte[] b ) throws IOException {
        // Files.write without options creates the file or truncates an existing one, so each run
        // replaces the earlier output.
        Files.write( OUT.resolve( name ), b );
    }

    // ---- fonts ----

    // Glyph frame i is the i-th of these characters; glyphMap maps the rest to 255 (none).
    static final String GLYPHS;
    static {
        // The 95 printable ASCII characters (32-126) followed by the 96 Latin-1 characters
        // 160-255, 191 in all, so glyph frame numbers run from 0 to 190 and never reach 255. 'a'
        // (97) is frame 65 and the no-break space (160) is frame 95; control codes and 127-159 get
        // no glyph.
        StringBuilder s = new StringBuilder();
        for ( char c = 32; c < 127; c++ ) {
            s.append( c );
        }
        for ( char c = 160; c < 256; c++ ) {
            s.append( c );
        }
        GLYPHS = s.toString();
    }

    static byte[] charMap() {
        byte[] map = new byte[256];
        for ( int i = 0; i < 256; i++ ) {
            // Each character maps to its position in GLYPHS, for example map['A'] = 33; the 255
            // for a character without a glyph is stored as byte -1, which is written as 0xFF.
            int f = GLYPHS.indexOf( (char) i );
            map[i] = (byte) ( f < 0 ? 255 : f );
        }
        return map;
    }

    // Glyphs in index 1 with a shadow in index 2 one pixel below; each glyph is as wide
    // as its ink (space 3 pixels), all as high as the font. Palettes give text and shadow colours.
    static Sheet font( Font awt, int[][] colours ) {
        // Each glyph is drawn in white on its own transparent canvas with antialiasing off, so its
        // pixels are either clear or opaque enough to pass the alpha test. It is then cropped to
        // the columns that hold ink and becomes one module shown by one frame at (0, 0), so frame
        // i is GLYPHS.charAt(i).
        Sheet s = new Sheet( 0 );
        BufferedImage probe = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
        FontMetrics fm = probe.createGraphics().getFontMetrics( awt );
        // The baseline sits one row above the font's ascent, and the module height is that reduced
        // ascent plus the descent: a font with ascent 10 and descent 3 draws at baseline y 9 into
        // modules 12 rows high.
        int ascent = fm.getAscent() - 1;
        int h = ascent + fm.getDescent();
        for ( int i = 0; i < GLYPHS.length(); i++ ) {
            char c = GLYPHS.charAt( i );
            // Four extra columns, with the pen at x 2, leave two columns of margin on each side of
            // the advance width, so ink that overhangs the advance is still captured; a character
            // of width 0 still gets a 5-column canvas.
            int cw = Math.max( 1, fm.charWidth( c ) ) + 4;
            BufferedImage img = new BufferedImage( cw, h + 1, BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = img.createGraphics();
            g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
            g.setFont( awt );
            g.setColor( Color.WHITE );
            g.drawString( String.valueOf( c ), 2, ascent );
            int left = cw;
            int right = -1;
            // Scans the top h rows for pixels with alpha above 127 and keeps the leftmost and
            // rightmost such columns; right stays -1 when nothing was drawn.
            for ( int x = 0; x < cw; x++ ) {
                for ( int y = 0; y < h; y++ ) {
                    if ( ( img.getRGB( x, y ) >>> 24 ) > 127 ) {
                        left = Math.min( left, x );
                        right = Math.max( right, x );
                    }
                }
            }
            int w;
            int[] px;
            // Characters without ink, such as the space, become a 3-pixel-wide module of index 0
            // throughout, which draws nothing but keeps a width.
            if ( right < 0 ) {
                w = 3;
                px = new int[w * h];
            } else {
                // The width is the ink span, so ink from column 3 to column 8 gives w = 6. Rows
                // are not cropped, which gives every glyph of a font the same height and a shared
                // baseline.
                w = right - left + 1;
                px = new int[w * h];
                for ( int y = 0; y < h; y++ ) {
                    for ( int x = 0; x < w; x++ ) {
                        // Ink takes index 1, and a clear pixel directly below ink takes index 2 as
                        // its shadow one row lower. Where both could apply ink wins, so the shadow
                        // shows only under the glyph's lower edges.
                        if ( ink( img, left + x, y ) ) {
                            px[y * w + x] = 1;
                        } else if ( y > 0 && ink( img, left + x, y - 1 ) ) {
                            px[y * w + x] = 2;
                        }
                    }
                }
            }
            s.frame( s.module( w, h, px ), 0, 0, 0 );
        }
        // One palette for each entry of colours: index 0 clear, 1 text, 2 shadow. The 14 entries
        // main passes for the main font give palettes 0-13.
        for ( int[] c : colours ) {
            s.palette( CLEAR, c[0], c[1] );
        }
        return s;
    }

    static boolean ink( BufferedImage img, int x, int y ) {
        // The bounds test makes a probe outside the canvas count as no ink rather than throw.
        return x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight() && ( img.getRGB( x, y ) >>> 24 ) > 127;
    }

    // ---- placeholder sheets ----

    // One flat box module drawn as frame 0 with its anchor at the given point of the box.
    static Sheet panel( int w, int h, int ax, int ay, int fill, int edge ) {
        // Fill is index 1 and edge is index 2, mapped to the given colours by the sheet's only
        // palette. Drawing the box at (-ax, -ay) puts its point (ax, ay) on the anchor: (120, 40,
        // 60, 20) centres the box, and (40, 40, 20, 40) anchors it at its bottom centre.
        Sheet s = new Sheet( 0 );
        s.frame( s.box( w, h, 1, 2 ), -ax, -ay, 0 );
        s.palette( CLEAR, fill, edge );
        return s;
    }

    // An actor sheet: frameCount boxes of w x h anchored at the bottom centre, animations
    // given as frame counts, each frame lasting one tick.
    static Sheet actors( int w, int h, int frameCount, int[] animFrames ) {
        // Every frame shows the same single box module at (-w/2, -h); for a 16x36 box, x runs from
        // -8 and y from -36 up to the anchor. Animation k gets animFrames[k] frames numbered i %
        // frameCount, so with 8 frames an animation of 24 frames uses frames 0-7 three times.
        Sheet s = new Sheet( 0 );
        int m = s.box( w, h, 1, 2 );
        for ( int i = 0; i < frameCount; i++ ) {
            s.frame( m, -w / 2, -h, 0 );
        }
        for ( int n : animFrames ) {
            int[] use = new int[n];
            for ( int i = 0; i < n; i++ ) {
                use[i] = i % frameCount;
            }
            s.anim( n, 1, use );
        }
        // Index 1 is the fill, mostly see-through at alpha 0x40, and index 2 is the edge; the box
        // built here uses no index 3.
        s.palette( CLEAR, 0x40C0A060, 0xFFE0C080, 0xFFFF4040 );
        return s;
    }

    static int[] repeat( int count, int value ) {
        int[] a = new int[count];
        java.util.Arrays.fill( a, value );
        return a;
    }

    public static void main( String[] args ) throws Exception {
        // Runs first so that save and png have a directory to write to. The directory is not
        // cleared, so files that are no longer generated stay in it.
        Files.createDirectories( OUT );
        // /d1: character map, logo, crest, small font (palettes 0-3), main font (palettes 0-13).
        Font main = new Font( "DejaVu Sans Condensed", Font.BOLD, 10 );
        // AWT does not fail on an unknown font name but falls back to another family, so comparing
        // the family is what detects a missing font; both fonts name the same family, so one check
        // covers both.
        Font small = new Font( "DejaVu Sans Condensed", Font.PLAIN, 9 );
        if ( !main.getFamily().equals( "DejaVu Sans Condensed" ) ) {
            throw new IllegalStateException( "the fonts need DejaVu Sans Condensed (Debian: fonts-dejavu-extra)" );
        }
        int shadow = 0xFF000000;
        Sheet smallFont = font( small, new int[][] {
            { 0xFFFFFFFF, shadow }, { 0xFFFFD060, shadow }, { 0xFFA0A0A0, shadow }, { 0xFFFFE8A0, shadow } } );
        Sheet mainFont = font( main, new int[][] {
            { 0xFFFFFFFF, shadow }, // 0 normal
            { 0xFFFFC040, shadow }, // 1 score title
            { 0xFF9FC8FF, shadow }, // 2 tip, locked
            { 0xFFE8D8B0, shadow }, // 3 credits
            { 0xFFFFFFFF, shadow }, // 4 prompt blink on
            { 0xFF808080, shadow }, // 5 prompt blink off
            { 0xFFFFB000, shadow }, // 6 titles
            { 0xFF707070, shadow }, // 7 greyed
            { 0xFFE0E0E0, shadow }, // 8 menu entry
            { 0xFFFFFF40, shadow }, // 9 highlight blink
            { 0xFFFF9020, shadow }, // 10 highlight blink
            { 0xFFFFFFFF, shadow }, // 11
            { 0xFFFF6040, shadow }, // 12 emphasis
            { 0xFF80FFFF, shadow } } ); // 13 HUD hint
        save( "d1", pack( charMap(), panel( 120, 40, 60, 20, 0xFF202040, 0xFF8080C0 ).bytes(),
            panel( 40, 40, 20, 40, 0xFF302010, 0xFFC0A060 ).bytes(), smallFont.bytes(), mainFont.bytes() ) );

        // /s0: 0-4 title per language (frame 0 hangs from the anchor), 5 HUD, 6 border, 7 story
        // pictures (frames 0-4).
        byte[][] s0 = new byte[8][];
        // Five identical 150x40 boxes anchored at their top centre.
        for ( int i = 0; i < 5; i++ ) {
            s0[i] = panel( 150, 40, 75, 0, 0xFF401010, 0xFFE0A040 ).bytes();
        }
        Sheet hud = new Sheet( 0 );
        // The box arguments here are palette indices, not colours. A fill equal to the edge gives
        // a flat block, and the fill 0 of module 8 leaves only its outline, because index 0 is
        // CLEAR.
        hud.box( 176, 14, 1, 1 );   // 0 top band
        hud.box( 16, 14, 1, 2 );    // 1 item slot
        hud.box( 176, 14, 1, 1 );   // 2 bottom band
        hud.box( 176, 1, 2, 2 );    // 3 top edge
        hud.box( 176, 1, 2, 2 );    // 4 bottom edge
        hud.box( 2, 3, 3, 3 );      // 5 health bar end
        hud.box( 2, 3, 3, 3 );      // 6 power bar end
        hud.box( 8, 8, 3, 2 );      // 7 power on
        hud.box( 8, 8, 0, 2 );      // 8 power off
        // The nine 1x1 filler modules push the banner marker to module 18.
        for ( int i = 9; i < 18; i++ ) {
            hud.box( 1, 1, 0, 0 );  // 9-17 unused
        }
        hud.box( 5, 5, 3, 3 );      // 18 banner marker
        // Frame numbers follow call order, and the two empty frame() calls hold slots 4 and 6.
        // With y 13, frame 0 puts the 1-pixel top edge on the last of the 14 rows that frame 1
        // covers from y 0; frame 2 at y -14 puts the bottom edge on the first row of frame 3's
        // band.
        hud.frame( 3, -64, 13, 0 );                 // 0 top edge, drawn over the top band
        hud.frame( 0, -64, 0, 0 );                  // 1 top band
        hud.frame( 4, -64, -14, 0 );                // 2 bottom edge
        hud.frame( 2, -64, -14, 0 );                // 3 bottom band
        hud.frame();                                // 4 unused
        hud.frame( 5, 0, 0, 0 );                    // 5 health bar end
        hud.frame();                                // 6 unused
        hud.frame( 6, 0, 0, 0 );                    // 7 power bar end
        hud.frame( 7, -60, -11, 0 );                // 8 power on
        hud.frame( 8, -60, -11, 0 );                // 9 power off
        // Index 3 is the bar and power colour used by modules 5-7 and 18.
        hud.palette( CLEAR, 0xFF2B210F, 0xFF5D461C, 0xFFF0E0A0 );
        s0[5] = hud.bytes();
        Sheet border = new Sheet( 0 );
        // Module 0 is a 176x2 strip all in index 1. Module 1 has fill 0, so only its index-1
        // outline shows, and the palette needs just two colours.
        border.box( 176, 2, 1, 1 );
        border.box( 60, 8, 0, 1 );
        border.frame( 0, -88, 0, 0 );   // 0 top
        border.frame( 0, -88, -2, 0 );  // 1 bottom
        border.frame();                 // 2 unused
        border.frame( 1, -30, -4, 0 );  // 3 pause ornament
        border.palette( CLEAR, 0xFF8C6A28 );
        s0[6] = border.bytes();
        Sheet story = new Sheet( 0 );
        // All five frames show the same 150x110 box, placed so the anchor lies 75 pixels in from
        // its left edge and 70 down from its top.
        story.box( 150, 110, 1, 2 );
        for ( int i = 0; i < 5; i++ ) {
            story.frame( 0, -75, -70, 0 );
        }
        story.palette( CLEAR, 0xFF181020, 0xFF605070 );
        s0[7] = story.bytes();
        save( "s0", pack( s0 ) );

        // /s2: actor sheets 0-17, then 18-25 the own modules of palettes 1-8 of sheet 0.
        byte[][] s2 = new byte[26][];
        // 112 animations of eight one-tick frames; only animation 80 is made longer.
        int[] heroAnims = repeat( 112, 8 );
        heroAnims[80] = 24;         // the code waits for frame 22
        Sheet hero = actors( 16, 36, 8, heroAnims );
        // The hero moves by its frames' offsets (Actor.applyFrameOffset): per animation the
        // distance covered, x then y in pixels, and the height of an arc: 5 step, 7 run, 21/23
        // crouched steps, 22/23 steps in the fight stance, 26/27 standing and running jump, 28
        // landing, 30 stepping off an edge, 37-39 climbing 1-3 tiles, 66/67 the finisher's dash
        // in and back, 44 climbing out of a hang (63 pixels below the ledge top) onto the ledge, to
        // the spot two tiles ahead and four up that Actor.startClimbOut tests.
        int[][] moves = { { 5, 16, 0, 0 }, { 7, 32, 0, 0 }, { 21, 16, 0, 0 }, { 22, 16, 0, 0 },
            { 23, 16, 0, 0 }, { 66, 16, 0, 0 }, { 67, -16, 0, 0 },
            { 26, 16, 0, 20 }, { 27, 48, 0, 24 }, { 28, 16, 0, 0 }, { 30, 8, 0, 0 },
            { 37, 16, -16, 0 }, { 38, 16, -32, 0 }, { 39, 16, -48, 0 }, { 44, 32, -64, 0 } };
        // Edits the stored animation arrays in place before hero is serialised. Frame i of n gets
        // the total distance covered so far, mv[1] * (i + 1) / n with integer division, so the
        // last frame holds the full distance: 16 pixels over 8 frames gives x 2, 4, ..., 16.
        for ( int[] mv : moves ) {
            int[] a = hero.anims.get( mv[0] );
            int n = a.length / 5;
            for ( int i = 0; i < n; i++ ) {
                a[i * 5 + 2] = mv[1] * ( i + 1 ) / n;
                // The arc is subtracted, the same sign as the climbs' negative rises. sin(pi (i +
                // 1) / n) peaks halfway and is 0 on the last frame, so every arc ends at the rise
                // mv[2]. For animation 27 (48, 0, 24) over 8 frames the y offsets are -9, -17,
                // -22, -24, -22, -17, -9, 0.
                a[i * 5 + 3] = mv[2] * ( i + 1 ) / n - (int) Math.round( mv[3] * Math.sin( Math.PI * ( i + 1 ) / n ) );
            }
        }
        s2[0] = hero.bytes();
        // Generic 16x16 sheets fill slots 1-17. Slots 12 and 4 are replaced below, so this loop
        // has to run first.
        for ( int i = 1; i < 18; i++ ) {
            s2[i] = actors( 16, 16, 12, repeat( 16, 8 ) ).bytes();
        }
        // A 16x4 box, anchored like every actor frame at its bottom centre, (-8, -4).
        s2[12] = actors( 16, 4, 2, new int[] { 1, 1 } ).bytes();  // shadow frames 0 and 1
        // The crusher (sheet 4) hits only in phase 0, through the bounds of animation 0's frame
        // (Actor.crushActor): that frame reaches from 16 pixels above the anchor down to the floor
        // 48 pixels below it (stage 0's crusher hangs at y 160 over the floor at 208), into the
        // crush box of a hero standing there (y 183 to 213). The other phases show the raised
        // 16x16 box.
        Sheet crusher = actors( 16, 16, 12, repeat( 16, 8 ) );
        // actors made module 0 and frames 0-11, so this adds module 1 and down is frame 12.
        int down = crusher.frame( crusher.box( 16, 64, 1, 2 ), -8, -16, 0 );
        // Only animation 0's eight frames switch to frame 12; the other animations keep the 16x16
        // frames.
        for ( int i = 0; i < 8; i++ ) {
            crusher.anims.get( 0 )[i * 5] = down;
        }
        s2[4] = crusher.bytes();
        // These entries are built by hand rather than as a Sheet: u16 1, u16 0, then the
        // encoding-0 pixels of a 16x36 box (the hero module's size) with fill index 1 and edge
        // index 3. All eight are identical.
        for ( int i = 0; i < 8; i++ ) {
            Out o = new Out();
            o.u16( 1 );
            o.u16( 0 );
            o.write( encode( 0, boxPixels( 16, 36, 1, 3 ), 0, 16 * 36 ) );
            s2[18 + i] = o.toByteArray();
        }
        save( "s2", pack( s2 ) );

        // /d2: cosine table, string tables (English 0/1, then the same for French, German,
        // Italian, Spanish), and the collision byte of each /s1bk module (module 0 solid: 8).
        byte[][] d2 = new byte[22][];
        // 181 u16 values for 0-180 degrees, cosine scaled by 256: 0 degrees gives 256, 60 gives
        // 128, 90 gives 0, and 180 gives -256, stored as 0x00 0xFF.
        Out cos = new Out();
        for ( int d = 0; d <= 180; d++ ) {
            cos.u16( (int) Math.round( 256 * Math.cos( Math.toRadians( d ) ) ) );
        }
        d2[0] = cos.toByteArray();
        // Language lang fills slots 1 + 4 x lang through 4 + 4 x lang (English 1-4, French 5-8,
        // Spanish 17-20), and in each table the end offsets come before the bytes.
        for ( int lang = 0; lang < 5; lang++ ) {
            byte[][] t0 = table( Texts.MENU[lang] );
            byte[][] t1 = table( Texts.game( lang ) );
            d2[1 + 4 * lang] = t0[0];
            d2[2 + 4 * lang] = t0[1];
            d2[3 + 4 * lang] = t1[0];
            d2[4 + 4 * lang] = t1[1];
        }
        d2[21] = new byte[] { 8, 0 };
        save( "d2", pack( d2 ) );

        // Carrier screen images and soft key icons: blank placeholders.
        png( "voda.png", 40, 30 );
        png( "cross.png", 12, 12 );
        png( "tick.png", 12, 12 );
        // Music: 0 title, 1-3 stages, 4 the menu jingle.
        int[][] tunes = { { 60, 64, 67, 72 }, { 57, 60, 64, 69 }, { 55, 59, 62, 67 }, { 53, 57, 60, 65 }, { 72, 79 } };
        // Tune i is saved as i.mid, so the file number is the tune's index in tunes.
        for ( int i = 0; i < 5; i++ ) {
            save( i + ".mid", midi( tunes[i] ) );
        }
    }

    // A string table: end offsets (u16 each) and the Latin-1 bytes.
    static byte[][] table( String[] texts ) {
        // The end offset is taken after each string is appended, so string i spans from the
        // previous end (0 for the first) to its own. {"Hi", "", "Go"} gives ends 2, 2, 4 and the
        // bytes "HiGo", the empty string having equal bounds. getBytes turns characters outside
        // Latin-1 into '?', and the u16 offsets limit a table to 65535 bytes of text.
        Out a = new Out();
        Out b = new Out();
        for ( String t : texts ) {
            b.write( t.getBytes( StandardCharsets.ISO_8859_1 ) );
            a.u16( b.size() );
        }
        return new byte[][] { a.toByteArray(), b.toByteArray() };
    }

    static void png( String name, int w, int h ) throws IOException {
        // The image starts fully transparent; drawRect with w - 1 and h - 1 outlines exactly the
        // outermost pixels in white.
        BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = img.createGraphics();
        g.setColor( Color.WHITE );
        g.drawRect( 0, 0, w - 1, h - 1 );
        ImageIO.write( img, "png", new File( OUT.resolve( name ).toString() ) );
    }

    // A one-track MIDI file playing the notes as quarter notes.
    static byte[] midi( int[] notes ) {
        Out track = new Out();
        // Each note is a note-on at delta 0 on channel 0 with velocity 100, followed after the
        // variable-length delta 0x83 0x60 (3 x 128 + 96 = 480 ticks) by a note-off with velocity
        // 0.
        for ( int n : notes ) {
            track.write( new byte[] { 0, (byte) 0x90, (byte) n, 100 } );
            track.write( new byte[] { (byte) 0x83, 0x60, (byte) 0x80, (byte) n, 0 } );
        }
        // The end-of-track meta event that every MIDI track has to end with.
        track.write( new byte[] { 0, (byte) 0xFF, 0x2F, 0 } );
        Out o = new Out();
        o.write( "MThd".getBytes( StandardCharsets.ISO_8859_1 ) );
        // Header chunk: length 6, format 0, one track, and a division of 0x01E0 = 480 ticks per
        // quarter note, which makes each 480-tick note a quarter note.
        o.write( new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 1, (byte) 0xE0 } );
        o.write( "MTrk".getBytes( StandardCharsets.ISO_8859_1 ) );
        // MIDI chunk lengths are big-endian, so the length is written byte by byte rather than
        // with Out's little-endian u32.
        int len = track.size();
        o.write( new byte[] { (byte) ( len >> 24 ), (byte) ( len >> 16 ), (byte) ( len >> 8 ), (byte) len } );
        o.write( track.toByteArray() );
        return o.toByteArray();
    }

    // The texts of the five languages, in the order of Language: English, French, German,
    // Italian, Spanish. Placeholders say only what they stand for.
    static class Texts {
        // Table 0: menu labels, ids 0-46.
        static final String[][] MENU = {
            { "Main menu", "Buy full game", "Play", "Options", "Language", "High scores", "Help", "About", "Exit",
                "Select stage", "Continue", "Challenge", "New challenge", "Continue challenge",
                "Music: on", "Music: off", "Vibrate: on", "Vibrate: off", "Hints: on", "Hints: off",
                "Moves", "Unlocked moves", "Instructions", "",
                "Resume", "Restart", "Quit", "Really exit?", "Yes", "No", "Enable music?", "Yes", "No",
                "Back", "Select", "", "Next", "Skip", "", "Retry",
                "Language", "English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol", "" },
            { "Menu principal", "Acheter le jeu", "Jouer", "Options", "Langue", "Meilleurs scores", "Aide", "\u00c0 propos", "Quitter",
                "Choisir l'\u00e9tape", "Continuer", "D\u00e9fi", "Nouveau d\u00e9fi", "Continuer le d\u00e9fi",
                "Musique : oui", "Musique : non", "Vibreur : oui", "Vibreur : non", "Conseils : oui", "Conseils : non",
                "Mouvements", "Techniques acquises", "Instructions", "",
                "Reprendre", "Recommencer", "Abandonner", "Vraiment quitter ?", "Oui", "Non", "Activer la musique ?", "Oui", "Non",
                "Retour", "Choisir", "", "Suivant", "Passer", "", "R\u00e9essayer",
                "Langue", "English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol", "" },
            { "Hauptmen\u00fc", "Vollversion kaufen", "Spielen", "Optionen", "Sprache", "Bestenliste", "Hilfe", "Info", "Beenden",
                "Etappe w\u00e4hlen", "Weiter", "Herausforderung", "Neue Runde", "Runde fortsetzen",
                "Musik: an", "Musik: aus", "Vibration: an", "Vibration: aus", "Tipps: an", "Tipps: aus",
                "Bewegungen", "Gelernte Techniken", "Anleitung", "",
                "Fortsetzen", "Neu starten", "Aufgeben", "Wirklich beenden?", "Ja", "Nein", "Musik einschalten?", "Ja", "Nein",
                "Zur\u00fcck", "W\u00e4hlen", "", "Weiter", "\u00dcberspringen", "", "Nochmal",
                "Sprache", "English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol", "" },
            { "Menu principale", "Compra il gioco", "Gioca", "Opzioni", "Lingua", "Record", "Aiuto", "Informazioni", "Esci",
                "Scegli la tappa", "Continua", "Sfida", "Nuova sfida", "Continua la sfida",
                "Musica: s\u00ec", "Musica: no", "Vibrazione: s\u00ec", "Vibrazione: no", "Consigli: s\u00ec", "Consigli: no",
                "Movimenti", "Mosse sbloccate", "Istruzioni", "",
                "Riprendi", "Ricomincia", "Abbandona", "Uscire davvero?", "S\u00ec", "No", "Attivare la musica?", "S\u00ec", "No",
                "Indietro", "Scegli", "", "Avanti", "Salta", "", "Riprova",
                "Lingua", "English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol", "" },
            { "Men\u00fa principal", "Comprar el juego", "Jugar", "Opciones", "Idioma", "R\u00e9cords", "Ayuda", "Acerca de", "Salir",
                "Elegir fase", "Continuar", "Desaf\u00edo", "Nuevo desaf\u00edo", "Seguir desaf\u00edo",
                "M\u00fasica: s\u00ed", "M\u00fasica: no", "Vibraci\u00f3n: s\u00ed", "Vibraci\u00f3n: no", "Consejos: s\u00ed", "Consejos: no",
                "Movimientos", "T\u00e9cnicas aprendidas", "Instrucciones", "",
                "Reanudar", "Reiniciar", "Abandonar", "\u00bfSalir de verdad?", "S\u00ed", "No", "\u00bfActivar la m\u00fasica?", "S\u00ed", "No",
                "Atr\u00e1s", "Elegir", "", "Siguiente", "Saltar", "", "Reintentar",
                "Idioma", "English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol", "" } };
        // The words of the numbered placeholders: chapter, stage, stages, story line, move, rank.
        static final String[][] WORDS = {
            { "Chapter ", "Stage ", "Stages ", "Story %d, line %d", "Move ", "Rank " },
            { "Chapitre ", "\u00c9tape ", "\u00c9tapes ", "Histoire %d, ligne %d", "Technique ", "Rang " },
            { "Kapitel ", "Etappe ", "Etappen ", "Geschichte %d, Zeile %d", "Technik ", "Rang " },
            { "Capitolo ", "Tappa ", "Tappe ", "Storia %d, riga %d", "Mossa ", "Grado " },
            { "Cap\u00edtulo ", "Fase ", "Fases ", "Historia %d, l\u00ednea %d", "T\u00e9cnica ", "Rango " } };
        // Table 1: game texts as id and text pairs. Ids 106-114 hold the keys of moves 1-9, shown
        // under the move's name (ids 97-105) by move viewer entries 7-15. Move n is the one Actor
        // allows with Actor.unlockedMoves bit 1 << (n - 1) (move 1 needs none; bit 1 is always set), the
        // bit that unlocks entry 6 + n, and Actor shows its name with MainCanvas.addCount( 96 + n )
        // when it lands (move 6, the time freeze, lands nothing). Text 49 labels that count.
        static final String[][] GAME = {
            { "0", "Select a chapter", "9", "Select a stage",
                "44", "Loading...", "45", "Level",
                "46", "Stage complete", "47", "Stage", "48", "Enemies: ", "49", "Special moves: ", "50", "Time: ",
                "51", " s", "52", "Deaths: ", "53", "Score", "54", "New high score!", "55", "Best score: ",
                "56", "Total", "57", "Level ", "58", " cleared", "59", "Level bonus", "60", "Time: ",
                "61", "Time limit: ", "62", "Fight!",
                "63", "Time is up!", "64", "You are dead.", "65", "Challenge over.",
                "68", "Please wait",
                "69", "Demo version", "70", "Play the first stage", "72", "Enjoyed the demo?", "73", "Get the full game",
                "74", "with every stage.", "75", "Buy", "76", "Exit", "78", "Left key: play",
                "79", "You beat every challenge level!", "80", "All challenge levels are open.",
                "81", "You finished the game!", "82", "New move unlocked.",
                "83", "Cheat on: everything unlocked", "84", "Cheat off: progress reset",
                "85", "Progress saved.", "86", "You are dead.",
                "87", "CONTROLS\n\n4 / 6: walk\nHold: run\n2: jump, climb\n1 / 3: jump aside\n8: crouch, let go\n5: attack\n#: freeze time\nRight key: pause",
                "88", "FIGHTING\n\n5 takes the fight stance\nand strikes. Chain 5\nand 6 for combos,\n1 / 3 strike aside.\nHold 2 facing the\nenemy to block.",
                "89", "POWER\n\nPickups refill the\nhealth and power bars.\nAfter a power pickup,\n# freezes time until\nthe power bar is empty.",
                "90", "Walk and run\n4 / 6, hold to run", "91", "Jump\n2, or 1 / 3 to a side", "92", "Climb\n2 at a ledge",
                "93", "Rope\nJump to catch it,\n4 / 6 swing, 1 / 3 jump off", "94", "Attack\n5",
                "95", "Block\nHold 2 in the fight stance", "96", "Crouch\n8, then 4 / 6 to crawl",
                "106", "6 5 as an enemy\nwinds up a blow", "107", "8 5", "108", "5 5 5", "109", "6 5 6",
                "110", "5 on a stunned enemy", "111", "# freezes time\nafter a power pickup",
                "112", "Hold 2 in a jump\nonto an enemy", "113", "5 just after a block", "114", "1 or 3, then 5",
                "115", "Locked\nFinish more stages\nto learn this move.", "116", "New move!",
                "121", "2D ACTION GAME", "122", "Version ",
                "125", "GAME DESIGN", "126", "Design team", "128", "PROGRAMMING", "129", "Programming team",
                "131", "ART", "132", "Art team", "134", "MUSIC AND SOUND", "135", "Sound team",
                "137", "TESTING", "138", "Test team", "140", "THANKS", "141", "Thanks list",
                "169", "Press any key" },
            { "0", "Choisir un chapitre", "9", "Choisir une \u00e9tape",
                "44", "Chargement...", "45", "Niveau",
                "46", "\u00c9tape termin\u00e9e", "47", "\u00c9tape", "48", "Ennemis : ", "49", "Techniques : ", "50", "Temps : ",
                "51", " s", "52", "Morts : ", "53", "Score", "54", "Nouveau record !", "55", "Meilleur score : ",
                "56", "Total", "57", "Niveau ", "58", " termin\u00e9", "59", "Bonus de niveau", "60", "Temps : ",
                "61", "Temps limite : ", "62", "Combat !",
                "63", "Temps \u00e9coul\u00e9 !", "64", "Vous \u00eates mort.", "65", "D\u00e9fi termin\u00e9.",
                "68", "Patientez",
                "69", "Version d\u00e9mo", "70", "Jouez la 1re \u00e9tape", "72", "La d\u00e9mo vous a plu ?", "73", "Achetez le jeu complet",
                "74", "avec toutes les \u00e9tapes.", "75", "Acheter", "76", "Quitter", "78", "Touche gauche : jouer",
                "79", "Vous avez r\u00e9ussi tous les niveaux du d\u00e9fi !", "80", "Tous les niveaux du d\u00e9fi sont ouverts.",
                "81", "Vous avez fini le jeu !", "82", "Nouvelle technique acquise.",
                "83", "Triche activ\u00e9e : tout est ouvert", "84", "Triche d\u00e9sactiv\u00e9e : progression effac\u00e9e",
                "85", "Progression enregistr\u00e9e.", "86", "Vous \u00eates mort.",
                "87", "COMMANDES\n\n4 / 6 : marcher\nMaintenir : courir\n2 : sauter, grimper\n1 / 3 : sauter de c\u00f4t\u00e9\n8 : s'accroupir, l\u00e2cher\n5 : attaquer\n# : figer le temps\nTouche droite : pause",
                "88", "COMBAT\n\n5 passe en garde\net frappe. Encha\u00eenez 5\net 6 pour des combos,\n1 / 3 frappent de c\u00f4t\u00e9.\nMaintenez 2 face \u00e0\nl'ennemi pour parer.",
                "89", "\u00c9NERGIE\n\nLes bonus remplissent les\nbarres de vie et d'\u00e9nergie.\nApr\u00e8s un bonus d'\u00e9nergie,\n# fige le temps jusqu'\u00e0\nce que la barre soit vide.",
                "90", "Marcher et courir\n4 / 6, maintenir pour courir", "91", "Sauter\n2, ou 1 / 3 de c\u00f4t\u00e9", "92", "Grimper\n2 devant un rebord",
                "93", "Corde\nSautez pour la saisir,\n4 / 6 balancer, 1 / 3 l\u00e2cher", "94", "Attaquer\n5",
                "95", "Parer\nMaintenir 2 en garde", "96", "S'accroupir\n8, puis 4 / 6 pour ramper",
                "106", "6 5 quand un ennemi\npr\u00e9pare un coup", "107", "8 5", "108", "5 5 5", "109", "6 5 6",
                "110", "5 sur un ennemi \u00e9tourdi", "111", "# fige le temps apr\u00e8s\nun bonus d'\u00e9nergie",
                "112", "Maintenir 2 en sautant\nsur un ennemi", "113", "5 juste apr\u00e8s une parade", "114", "1 ou 3, puis 5",
                "115", "Verrouill\u00e9\nTerminez plus d'\u00e9tapes\npour apprendre ce coup.", "116", "Nouvelle technique !",
                "121", "JEU D'ACTION 2D", "122", "Version ",
                "125", "CONCEPTION", "126", "\u00c9quipe de conception", "128", "PROGRAMMATION", "129", "\u00c9quipe de programmation",
                "131", "GRAPHISMES", "132", "\u00c9quipe graphique", "134", "MUSIQUE ET SON", "135", "\u00c9quipe son",
                "137", "TESTS", "138", "\u00c9quipe de test", "140", "REMERCIEMENTS", "141", "Liste des remerciements",
                "169", "Appuyez sur une touche" },
            { "0", "Kapitel w\u00e4hlen", "9", "Etappe w\u00e4hlen",
                "44", "Laden...", "45", "Level",
                "46", "Etappe geschafft", "47", "Etappe", "48", "Gegner: ", "49", "Techniken: ", "50", "Zeit: ",
                "51", " s", "52", "Tode: ", "53", "Punkte", "54", "Neuer Rekord!", "55", "Bestwert: ",
                "56", "Gesamt", "57", "Level ", "58", " geschafft", "59", "Levelbonus", "60", "Zeit: ",
                "61", "Zeitlimit: ", "62", "Kampf!",
                "63", "Zeit abgelaufen!", "64", "Du bist tot.", "65", "Runde vorbei.",
                "68", "Bitte warten",
                "69", "Demoversion", "70", "Spiele die 1. Etappe", "72", "Gef\u00e4llt dir die Demo?", "73", "Hol dir die Vollversion",
                "74", "mit allen Etappen.", "75", "Kaufen", "76", "Beenden", "78", "Linke Taste: spielen",
                "79", "Du hast alle Level der Herausforderung geschafft!", "80", "Alle Level der Herausforderung sind offen.",
                "81", "Du hast das Spiel beendet!", "82", "Neue Technik gelernt.",
                "83", "Cheat an: alles offen", "84", "Cheat aus: Fortschritt gel\u00f6scht",
                "85", "Fortschritt gespeichert.", "86", "Du bist tot.",
                "87", "STEUERUNG\n\n4 / 6: gehen\nHalten: rennen\n2: springen, klettern\n1 / 3: seitlich springen\n8: ducken, loslassen\n5: angreifen\n#: Zeit anhalten\nRechte Taste: Pause",
                "88", "KAMPF\n\n5 geht in Kampfhaltung\nund schl\u00e4gt. Verbinde\n5 und 6 zu Combos,\n1 / 3 schlagen seitlich.\nHalte 2 zum Gegner\ngewandt, um zu blocken.",
                "89", "ENERGIE\n\nExtras f\u00fcllen die Leisten\nf\u00fcr Leben und Energie.\nNach einem Energie-Extra\nh\u00e4lt # die Zeit an, bis\ndie Energieleiste leer ist.",
                "90", "Gehen und rennen\n4 / 6, halten zum Rennen", "91", "Springen\n2, oder 1 / 3 zur Seite", "92", "Klettern\n2 an einer Kante",
                "93", "Seil\nSpringen zum Greifen,\n4 / 6 schwingen, 1 / 3 loslassen", "94", "Angreifen\n5",
                "95", "Blocken\n2 halten in Kampfhaltung", "96", "Ducken\n8, dann 4 / 6 zum Kriechen",
                "106", "6 5, wenn ein Gegner\nzum Schlag ausholt", "107", "8 5", "108", "5 5 5", "109", "6 5 6",
                "110", "5 auf einen bet\u00e4ubten\nGegner", "111", "# h\u00e4lt die Zeit an\nnach einem Energie-Extra",
                "112", "2 halten im Sprung\nauf einen Gegner", "113", "5 direkt nach einem Block", "114", "1 oder 3, dann 5",
                "115", "Gesperrt\nSchaffe mehr Etappen,\num dies zu lernen.", "116", "Neue Technik!",
                "121", "2D-ACTIONSPIEL", "122", "Version ",
                "125", "SPIELDESIGN", "126", "Designteam", "128", "PROGRAMMIERUNG", "129", "Programmierteam",
                "131", "GRAFIK", "132", "Grafikteam", "134", "MUSIK UND TON", "135", "Tonteam",
                "137", "TESTS", "138", "Testteam", "140", "DANK", "141", "Dankesliste",
                "169", "Dr\u00fccke eine Taste" },
            { "0", "Scegli un capitolo", "9", "Scegli una tappa",
                "44", "Caricamento...", "45", "Livello",
                "46", "Tappa completata", "47", "Tappa", "48", "Nemici: ", "49", "Mosse speciali: ", "50", "Tempo: ",
                "51", " s", "52", "Morti: ", "53", "Punteggio", "54", "Nuovo record!", "55", "Record: ",
                "56", "Totale", "57", "Livello ", "58", " superato", "59", "Bonus livello", "60", "Tempo: ",
                "61", "Tempo limite: ", "62", "Combatti!",
                "63", "Tempo scaduto!", "64", "Sei morto.", "65", "Sfida finita.",
                "68", "Attendere",
                "69", "Versione demo", "70", "Gioca la 1\u00aa tappa", "72", "Ti \u00e8 piaciuta la demo?", "73", "Compra il gioco completo",
                "74", "con tutte le tappe.", "75", "Compra", "76", "Esci", "78", "Tasto sinistro: gioca",
                "79", "Hai superato tutti i livelli della sfida!", "80", "Tutti i livelli della sfida sono aperti.",
                "81", "Hai finito il gioco!", "82", "Nuova mossa sbloccata.",
                "83", "Trucco attivo: tutto sbloccato", "84", "Trucco spento: progressi azzerati",
                "85", "Progressi salvati.", "86", "Sei morto.",
                "87", "COMANDI\n\n4 / 6: cammina\nTieni premuto: corri\n2: salta, arrampicati\n1 / 3: salta di lato\n8: abbassati, lascia\n5: attacca\n#: ferma il tempo\nTasto destro: pausa",
                "88", "COMBATTIMENTO\n\n5 mette in guardia\ne colpisce. Concatena\n5 e 6 per le combo,\n1 / 3 colpiscono di lato.\nTieni 2 verso il nemico\nper parare.",
                "89", "ENERGIA\n\nI bonus riempiono le\nbarre di vita e di energia.\nDopo un bonus di energia,\n# ferma il tempo finch\u00e9\nla barra non \u00e8 vuota.",
                "90", "Cammina e corri\n4 / 6, tieni per correre", "91", "Salta\n2, o 1 / 3 di lato", "92", "Arrampicati\n2 davanti a una sporgenza",
                "93", "Corda\nSalta per afferrarla,\n4 / 6 dondola, 1 / 3 lascia", "94", "Attacca\n5",
                "95", "Para\nTieni 2 in guardia", "96", "Abbassati\n8, poi 4 / 6 per strisciare",
                "106", "6 5 quando un nemico\ncarica un colpo", "107", "8 5", "108", "5 5 5", "109", "6 5 6",
                "110", "5 su un nemico stordito", "111", "# ferma il tempo dopo\nun bonus di energia",
                "112", "Tieni 2 in salto\nsopra un nemico", "113", "5 subito dopo una parata", "114", "1 o 3, poi 5",
                "115", "Bloccata\nCompleta altre tappe\nper impararla.", "116", "Nuova mossa!",
                "121", "GIOCO D'AZIONE 2D", "122", "Versione ",
                "125", "PROGETTAZIONE", "126", "Gruppo di progetto", "128", "PROGRAMMAZIONE", "129", "Gruppo di programmazione",
                "131", "GRAFICA", "132", "Gruppo grafico", "134", "MUSICA E SUONO", "135", "Gruppo audio",
                "137", "COLLAUDO", "138", "Gruppo di collaudo", "140", "RINGRAZIAMENTI", "141", "Elenco dei ringraziati",
                "169", "Premi un tasto" },
            { "0", "Elige un cap\u00edtulo", "9", "Elige una fase",
                "44", "Cargando...", "45", "Nivel",
                "46", "Fase completada", "47", "Fase", "48", "Enemigos: ", "49", "T\u00e9cnicas: ", "50", "Tiempo: ",
                "51", " s", "52", "Muertes: ", "53", "Puntos", "54", "\u00a1Nuevo r\u00e9cord!", "55", "R\u00e9cord: ",
                "56", "Total", "57", "Nivel ", "58", " superado", "59", "Bonus de nivel", "60", "Tiempo: ",
                "61", "Tiempo l\u00edmite: ", "62", "\u00a1Lucha!",
                "63", "\u00a1Se acab\u00f3 el tiempo!", "64", "Has muerto.", "65", "Desaf\u00edo terminado.",
                "68", "Espera",
                "69", "Versi\u00f3n demo", "70", "Juega la 1.\u00aa fase", "72", "\u00bfTe gust\u00f3 la demo?", "73", "Consigue el juego completo",
                "74", "con todas las fases.", "75", "Comprar", "76", "Salir", "78", "Tecla izquierda: jugar",
                "79", "\u00a1Has superado todos los niveles del desaf\u00edo!", "80", "Todos los niveles del desaf\u00edo est\u00e1n abiertos.",
                "81", "\u00a1Has terminado el juego!", "82", "Nueva t\u00e9cnica aprendida.",
                "83", "Truco activado: todo abierto", "84", "Truco desactivado: progreso borrado",
                "85", "Progreso guardado.", "86", "Has muerto.",
                "87", "CONTROLES\n\n4 / 6: andar\nMantener: correr\n2: saltar, trepar\n1 / 3: saltar de lado\n8: agacharse, soltarse\n5: atacar\n#: parar el tiempo\nTecla derecha: pausa",
                "88", "COMBATE\n\n5 pone en guardia\ny golpea. Encadena\n5 y 6 para combos,\n1 / 3 golpean de lado.\nMant\u00e9n 2 frente al\nenemigo para bloquear.",
                "89", "ENERG\u00cdA\n\nLos objetos llenan las\nbarras de vida y energ\u00eda.\nTras un objeto de energ\u00eda,\n# para el tiempo hasta\nque la barra se vac\u00eda.",
                "90", "Andar y correr\n4 / 6, mantener para correr", "91", "Saltar\n2, o 1 / 3 de lado", "92", "Trepar\n2 ante un saliente",
                "93", "Cuerda\nSalta para agarrarla,\n4 / 6 balancea, 1 / 3 suelta", "94", "Atacar\n5",
                "95", "Bloquear\nMant\u00e9n 2 en guardia", "96", "Agacharse\n8, luego 4 / 6 para gatear",
                "106", "6 5 cuando un enemigo\nprepara un golpe", "107", "8 5", "108", "5 5 5", "109", "6 5 6",
                "110", "5 sobre un enemigo\naturdido", "111", "# para el tiempo tras\nun objeto de energ\u00eda",
                "112", "Mant\u00e9n 2 al saltar\nsobre un enemigo", "113", "5 justo tras un bloqueo", "114", "1 o 3, luego 5",
                "115", "Bloqueada\nTermina m\u00e1s fases\npara aprender esto.", "116", "\u00a1Nueva t\u00e9cnica!",
                "121", "JUEGO DE ACCI\u00d3N 2D", "122", "Versi\u00f3n ",
                "125", "DISE\u00d1O", "126", "Equipo de dise\u00f1o", "128", "PROGRAMACI\u00d3N", "129", "Equipo de programaci\u00f3n",
                "131", "GR\u00c1FICOS", "132", "Equipo gr\u00e1fico", "134", "M\u00daSICA Y SONIDO", "135", "Equipo de sonido",
                "137", "PRUEBAS", "138", "Equipo de pruebas", "140", "AGRADECIMIENTOS", "141", "Lista de agradecimientos",
                "169", "Pulsa una tecla" } };

        // Table 1 of a language: ids 0-169, the numbered placeholders, then the language's pairs.
        static String[] game( int lang ) {
            // Every id starts as the empty string, so an id that no loop or pair sets reads ""
            // rather than null; ids must stay within 0-169, or the assignments below throw.
            String[] game = new String[170];
            java.util.Arrays.fill( game, "" );
            String[] w = WORDS[lang];
            // Chapters 1-4 (ids 1-4) hold stages 1.1-1.3, 2.1-2.3, 3.1-3.3 and 4.1 (ids 10-19);
            // ids 5-8 name those stages under the chapter.
            for ( int c = 1; c <= 4; c++ ) {
                // In English, c = 1 gives "Chapter 1" at id 1 and "Stages 1.1-1.3" at id 5;
                // chapter 4 has one stage, so id 8 is "Stage 4.1", with the singular word.
                game[c] = w[0] + c;
                game[4 + c] = c < 4 ? w[2] + c + ".1-" + c + ".3" : w[1] + c + ".1";
            }
            for ( int s = 0; s < 10; s++ ) {
                // Stage s goes to id 10 + s as chapter s / 3 + 1, number s % 3 + 1: s 0 is "Stage
                // 1.1", s 3 "Stage 2.1", s 9 "Stage 4.1".
                game[10 + s] = w[1] + ( s / 3 + 1 ) + "." + ( s % 3 + 1 );
            }
            // The picture stories: 4, 2, 2, 2, 4, 4 and 3 lines from id 22 (MainCanvas.messageBase).
            int[] lines = { 4, 2, 2, 2, 4, 4, 3 };
            for ( int s = 0, id = 22; s < lines.length; id += lines[s++] ) {
                for ( int l = 0; l < lines[s]; l++ ) {
                    game[id + l] = String.format( w[3], s + 1, l + 1 );
                }
            }
            // "Move 1" to "Move 9" at ids 97-105. These have to be set before the pair loop, which
            // reads them for ids 106-114.
            for ( int m = 0; m < 9; m++ ) {
                game[97 + m] = w[4] + ( m + 1 );
            }
            for ( int r = 0; r < 3; r++ ) {
                // Ranks 1-3 at ids 117-119.
                game[117 + r] = w[5] + ( r + 1 );
            }
            // Credit spacing lines.
            game[120] = game[124] = game[142] = "*";
            game[123] = "-";
            String[] list = GAME[lang];
            // The pairs are applied last and overwrite whatever the loops put at the same id. For
            // ids 106-114 the text goes under the move name nine ids earlier, so English id 107
            // becomes "Move 2\n8 5". Integer.parseInt throws on an id that is not a decimal
            // number.
            for ( int i = 0; i < list.length; i += 2 ) {
                int id = Integer.parseInt( list[i] );
                game[id] = id >= 106 && id <= 114 ? game[id - 9] + "\n" + list[i + 1] : list[i + 1];
            }
            return game;
        }
    }
}
