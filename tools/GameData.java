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
    static final Path OUT = Path.of( "002_part/src/main/resources" );
    static final int CLEAR = 0x00000000;

    // A sprite sheet as Animation.load reads it.
    static class Sheet {
        int encoding;
        List<int[]> modules = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        List<int[]> palettes = new ArrayList<>();

        Sheet( int encoding ) {
            this.encoding = encoding;
        }

        // pixels: palette indices, row by row
        int module( int w, int h, int[] pixels ) {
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
            frames.add( parts );
            return frames.size() - 1;
        }

        // aframes: frame, duration, x offset, y offset, flags, ...
        void anim( int... aframes ) {
            anims.add( aframes );
        }

        // count frames of the same duration, cycling through the given frames
        void anim( int count, int duration, int... use ) {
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

        byte[] bytes() {
            Out o = new Out();
            o.u8( encoding );
            Out pixels = new Out();
            o.u16( modules.size() );
            for ( int[] m : modules ) {
                o.u8( m[0] );
                o.u8( m[1] );
                o.u16( pixels.size() );
                pixels.write( encode( encoding, m, 2, m[0] * m[1] ) );
            }
            o.u32( pixels.size() );
            o.write( pixels.toByteArray() );
            o.u16( frames.size() );
            for ( int[] f : frames ) {
                o.u8( f.length / 4 );
                for ( int i = 0; i < f.length; i += 4 ) {
                    o.u16( f[i] );
                    o.u16( f[i + 1] );
                    o.u16( f[i + 2] );
                    o.u8( f[i + 3] );
                }
            }
            o.u16( anims.size() );
            for ( int[] a : anims ) {
                o.u8( a.length / 5 );
            }
            for ( int[] a : anims ) {
                for ( int v : a ) {
                    o.u8( v );
                }
            }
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
            for ( int i = 0; i < n; i += 2 ) {
                o.u8( px[from + i] << 4 | ( i + 1 < n ? px[from + i + 1] : 0 ) );
            }
            return o.toByteArray();
        }
        for ( int i = 0; i < n; ) {
            int run = 1;
            while ( i + run < n && run < 127 && px[from + i + run] == px[from + i] ) {
                run++;
            }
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

        void u16( int v ) {
            u8( v );
            u8( v >> 8 );
        }

        void u32( int v ) {
            u16( v );
            u16( v >> 16 );
        }

        @Override
        public void write( byte[] b ) {
            write( b, 0, b.length );
        }
    }

    // The pack layout loadResourceFile reads; a null entry is stored empty.
    static byte[] pack( byte[]... entries ) {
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
        Files.write( OUT.resolve( name ), b );
    }

    // ---- fonts ----

    // Glyph frame i is the i-th of these characters; sharedData maps the rest to 255 (none).
    static final String GLYPHS;
    static {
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
            int f = GLYPHS.indexOf( (char) i );
            map[i] = (byte) ( f < 0 ? 255 : f );
        }
        return map;
    }

    // Glyphs in index 1 with a shadow in index 2 one pixel below; each glyph is as wide
    // as its ink (space 3 pixels), all as high as the font. Palettes give text and shadow colours.
    static Sheet font( Font awt, int[][] colours ) {
        Sheet s = new Sheet( 0 );
        BufferedImage probe = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
        FontMetrics fm = probe.createGraphics().getFontMetrics( awt );
        int ascent = fm.getAscent() - 1;
        int h = ascent + fm.getDescent();
        for ( int i = 0; i < GLYPHS.length(); i++ ) {
            char c = GLYPHS.charAt( i );
            int cw = Math.max( 1, fm.charWidth( c ) ) + 4;
            BufferedImage img = new BufferedImage( cw, h + 1, BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = img.createGraphics();
            g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
            g.setFont( awt );
            g.setColor( Color.WHITE );
            g.drawString( String.valueOf( c ), 2, ascent );
            int left = cw;
            int right = -1;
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
            if ( right < 0 ) {
                w = 3;
                px = new int[w * h];
            } else {
                w = right - left + 1;
                px = new int[w * h];
                for ( int y = 0; y < h; y++ ) {
                    for ( int x = 0; x < w; x++ ) {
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
        for ( int[] c : colours ) {
            s.palette( CLEAR, c[0], c[1] );
        }
        return s;
    }

    static boolean ink( BufferedImage img, int x, int y ) {
        return x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight() && ( img.getRGB( x, y ) >>> 24 ) > 127;
    }

    // ---- placeholder sheets ----

    // One flat box module drawn as frame 0 with its anchor at the given point of the box.
    static Sheet panel( int w, int h, int ax, int ay, int fill, int edge ) {
        Sheet s = new Sheet( 0 );
        s.frame( s.box( w, h, 1, 2 ), -ax, -ay, 0 );
        s.palette( CLEAR, fill, edge );
        return s;
    }

    // An actor sheet: frameCount boxes of w x h anchored at the bottom centre, animations
    // given as frame counts, each frame lasting one tick.
    static Sheet actors( int w, int h, int frameCount, int[] animFrames ) {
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
        s.palette( CLEAR, 0x40C0A060, 0xFFE0C080, 0xFFFF4040 );
        return s;
    }

    static int[] repeat( int count, int value ) {
        int[] a = new int[count];
        java.util.Arrays.fill( a, value );
        return a;
    }

    public static void main( String[] args ) throws Exception {
        Files.createDirectories( OUT );
        // /d1: character map, logo, crest, small font (palettes 0-3), main font (palettes 0-13).
        Font main = new Font( "DejaVu Sans Condensed", Font.BOLD, 10 );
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
        for ( int i = 0; i < 5; i++ ) {
            s0[i] = panel( 150, 40, 75, 0, 0xFF401010, 0xFFE0A040 ).bytes();
        }
        Sheet hud = new Sheet( 0 );
        hud.box( 176, 14, 1, 1 );   // 0 top band
        hud.box( 16, 14, 1, 2 );    // 1 item slot
        hud.box( 176, 14, 1, 1 );   // 2 bottom band
        hud.box( 176, 1, 2, 2 );    // 3 top edge
        hud.box( 176, 1, 2, 2 );    // 4 bottom edge
        hud.box( 2, 3, 3, 3 );      // 5 health bar end
        hud.box( 2, 3, 3, 3 );      // 6 power bar end
        hud.box( 8, 8, 3, 2 );      // 7 power on
        hud.box( 8, 8, 0, 2 );      // 8 power off
        for ( int i = 9; i < 18; i++ ) {
            hud.box( 1, 1, 0, 0 );  // 9-17 unused
        }
        hud.box( 5, 5, 3, 3 );      // 18 banner marker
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
        hud.palette( CLEAR, 0xFF2B210F, 0xFF5D461C, 0xFFF0E0A0 );
        s0[5] = hud.bytes();
        Sheet border = new Sheet( 0 );
        border.box( 176, 2, 1, 1 );
        border.box( 60, 8, 0, 1 );
        border.frame( 0, -88, 0, 0 );   // 0 top
        border.frame( 0, -88, -2, 0 );  // 1 bottom
        border.frame();                 // 2 unused
        border.frame( 1, -30, -4, 0 );  // 3 pause ornament
        border.palette( CLEAR, 0xFF8C6A28 );
        s0[6] = border.bytes();
        Sheet story = new Sheet( 0 );
        story.box( 150, 110, 1, 2 );
        for ( int i = 0; i < 5; i++ ) {
            story.frame( 0, -75, -70, 0 );
        }
        story.palette( CLEAR, 0xFF181020, 0xFF605070 );
        s0[7] = story.bytes();
        save( "s0", pack( s0 ) );

        // /s2: actor sheets 0-17, then 18-25 the own modules of palettes 1-8 of sheet 0.
        byte[][] s2 = new byte[26][];
        int[] heroAnims = repeat( 112, 8 );
        heroAnims[80] = 24;         // the code waits for frame 22
        Sheet hero = actors( 16, 36, 8, heroAnims );
        // The hero moves by its frames' offsets (Actor.applyFrameOffset): per animation the
        // distance covered, x then y in pixels, and the height of an arc: 5 step, 7 run, 21/23
        // crouched steps, 22/23 steps in the fight stance, 26/27 standing and running jump, 28
        // landing, 30 stepping off an edge, 37-39 climbing 1-3 tiles, 66/67 the finisher's dash
        // in and back, 44 climbing out of a hang (63 pixels below the ledge top) onto the ledge, to
        // the spot two tiles ahead and four up that Actor.startJumpState tests.
        int[][] moves = { { 5, 16, 0, 0 }, { 7, 32, 0, 0 }, { 21, 16, 0, 0 }, { 22, 16, 0, 0 },
            { 23, 16, 0, 0 }, { 66, 16, 0, 0 }, { 67, -16, 0, 0 },
            { 26, 16, 0, 20 }, { 27, 48, 0, 24 }, { 28, 16, 0, 0 }, { 30, 8, 0, 0 },
            { 37, 16, -16, 0 }, { 38, 16, -32, 0 }, { 39, 16, -48, 0 }, { 44, 32, -64, 0 } };
        for ( int[] mv : moves ) {
            int[] a = hero.anims.get( mv[0] );
            int n = a.length / 5;
            for ( int i = 0; i < n; i++ ) {
                a[i * 5 + 2] = mv[1] * ( i + 1 ) / n;
                a[i * 5 + 3] = mv[2] * ( i + 1 ) / n - (int) Math.round( mv[3] * Math.sin( Math.PI * ( i + 1 ) / n ) );
            }
        }
        s2[0] = hero.bytes();
        for ( int i = 1; i < 18; i++ ) {
            s2[i] = actors( 16, 16, 12, repeat( 16, 8 ) ).bytes();
        }
        s2[12] = actors( 16, 4, 2, new int[] { 1, 1 } ).bytes();  // shadow frames 0 and 1
        // The crusher (sheet 4) hits only in phase 0, through the bounds of animation 0's frame
        // (Actor.crushActor): that frame reaches from 16 pixels above the anchor down to the floor
        // 48 pixels below it (stage 0's crusher hangs at y 160 over the floor at 208), into the
        // crush box of a hero standing there (y 183 to 213). The other phases show the raised
        // 16x16 box.
        Sheet crusher = actors( 16, 16, 12, repeat( 16, 8 ) );
        int down = crusher.frame( crusher.box( 16, 64, 1, 2 ), -8, -16, 0 );
        for ( int i = 0; i < 8; i++ ) {
            crusher.anims.get( 0 )[i * 5] = down;
        }
        s2[4] = crusher.bytes();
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
        Out cos = new Out();
        for ( int d = 0; d <= 180; d++ ) {
            cos.u16( (int) Math.round( 256 * Math.cos( Math.toRadians( d ) ) ) );
        }
        d2[0] = cos.toByteArray();
        for ( int lang = 0; lang < 5; lang++ ) {
            byte[][] t0 = table( Texts.MENU );
            byte[][] t1 = table( Texts.GAME );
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
        for ( int i = 0; i < 5; i++ ) {
            save( i + ".mid", midi( tunes[i] ) );
        }
    }

    // A string table: end offsets (u16 each) and the Latin-1 bytes.
    static byte[][] table( String[] texts ) {
        Out a = new Out();
        Out b = new Out();
        for ( String t : texts ) {
            b.write( t.getBytes( StandardCharsets.ISO_8859_1 ) );
            a.u16( b.size() );
        }
        return new byte[][] { a.toByteArray(), b.toByteArray() };
    }

    static void png( String name, int w, int h ) throws IOException {
        BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = img.createGraphics();
        g.setColor( Color.WHITE );
        g.drawRect( 0, 0, w - 1, h - 1 );
        ImageIO.write( img, "png", new File( OUT.resolve( name ).toString() ) );
    }

    // A one-track MIDI file playing the notes as quarter notes.
    static byte[] midi( int[] notes ) {
        Out track = new Out();
        for ( int n : notes ) {
            track.write( new byte[] { 0, (byte) 0x90, (byte) n, 100 } );
            track.write( new byte[] { (byte) 0x83, 0x60, (byte) 0x80, (byte) n, 0 } );
        }
        track.write( new byte[] { 0, (byte) 0xFF, 0x2F, 0 } );
        Out o = new Out();
        o.write( "MThd".getBytes( StandardCharsets.ISO_8859_1 ) );
        o.write( new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 1, (byte) 0xE0 } );
        o.write( "MTrk".getBytes( StandardCharsets.ISO_8859_1 ) );
        int len = track.size();
        o.write( new byte[] { (byte) ( len >> 24 ), (byte) ( len >> 16 ), (byte) ( len >> 8 ), (byte) len } );
        o.write( track.toByteArray() );
        return o.toByteArray();
    }

    // The English texts; the other languages repeat them.
    static class Texts {
        // Table 0: menu labels, ids 0-46.
        static final String[] MENU = {
            "Main menu", "Buy full game", "Play", "Options", "Language", "High scores", "Help", "About", "Exit",
            "Select stage", "Continue", "Challenge", "New challenge", "Continue challenge",
            "Music: on", "Music: off", "Vibrate: on", "Vibrate: off", "Hints: on", "Hints: off",
            "Moves", "Unlocked moves", "Instructions", "",
            "Resume", "Restart", "Quit", "Really exit?", "Yes", "No", "Enable music?", "Yes", "No",
            "Back", "Select", "", "Next", "Skip", "", "Retry",
            "Language", "English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol", ""
        };
        // Table 1: game texts, ids 0-169.
        static final String[] GAME = new String[170];
        static {
            java.util.Arrays.fill( GAME, "" );
            String[] list = {
                "0", "Select a chapter",
                "1", "Chapter 1", "2", "Chapter 2", "3", "Chapter 3", "4", "Chapter 4",
                "5", "The harbour", "6", "The fortress", "7", "The gardens", "8", "The throne",
                "9", "Select a stage",
                "10", "1.1 The pier", "11", "1.2 The ship", "12", "1.3 The beach",
                "13", "2.1 The gate", "14", "2.2 The halls", "15", "2.3 The tower",
                "16", "3.1 The fountains", "17", "3.2 The maze", "18", "3.3 The bridge",
                "19", "4.1 The throne room",
                "22", "The ship reaches the island.", "23", "Its keeper waits beyond the walls.",
                "24", "The way in is barred.", "25", "Find another way.",
                "26", "The halls are quiet.", "27", "Too quiet.",
                "28", "A light burns in the tower.", "29", "Climb to it.",
                "30", "The sand glows.", "31", "Time bends to your will.",
                "32", "The gardens are overgrown.", "33", "Guards lurk among the trees.",
                "34", "The bridge is the only way.", "35", "Cross it fast.",
                "36", "The throne room at last.", "37", "The keeper rises.", "38", "It is time.", "39", "Fight!",
                "40", "The island falls silent.", "41", "The journey is over.", "42", "For now.",
                "44", "Loading...", "45", "Level",
                "46", "Stage complete", "47", "Stage", "48", "Enemies: ", "49", "Pickups: ", "50", "Time: ",
                "51", " s", "52", "Deaths: ", "53", "Score", "54", "New high score!", "55", "Best score: ",
                "56", "Total", "57", "Level ", "58", " cleared", "59", "Level bonus", "60", "Time: ",
                "61", "Time limit: ", "62", "Fight!",
                "63", "Time is up!", "64", "You are dead.", "65", "Challenge over.",
                "68", "Please wait",
                "69", "Demo version", "70", "Play the first stage", "72", "Enjoyed the demo?", "73", "Get the full game",
                "74", "with every stage.", "75", "Buy", "76", "Exit", "78", "Left key: play",
                "79", "You beat every challenge level!", "80", "All challenge levels are open.",
                "81", "You finished the game!", "82", "A new move awaits you.",
                "83", "Cheat on: everything unlocked", "84", "Cheat off: progress reset",
                "85", "Progress saved.", "86", "You are dead.",
                "87", "CONTROLS\n\n4 / 6: walk\nTwice: run\n2: jump, climb\n8: crouch, let go\n5: attack\n1 / 3: block\n#: freeze time\nRight key: pause",
                "88", "FIGHTING\n\nNear an enemy you take\na fighting stance.\nChain 5 with 4, 6, 2\nor 8 for combos.\nBlock with 1 or 3\nbefore a blow lands.",
                "89", "SAND\n\nPickups fill your health\nand the sand of time.\nWith a full glass, #\nfreezes time while\nthe sand runs out.",
                "90", "Walk and run\n4 / 6, twice to run", "91", "Jump\n2, with 4 or 6", "92", "Climb\n2 below a ledge",
                "93", "Swing\n2 to catch a rope", "94", "Attack\n5", "95", "Block\n1 or 3", "96", "Roll\n8 while running",
                "97", "Spin slash", "98", "Double strike", "99", "Wall flip", "100", "Sweep", "101", "Grab and throw",
                "102", "Leap strike", "103", "Vault kill", "104", "Overhead strike", "105", "Power throw",
                "106", "Double strike\n5 5", "107", "Spin slash\n4 5", "108", "Sweep\n8 5",
                "109", "Freeze time\n#", "110", "Grab and throw\n5 on a stunned enemy", "111", "Wall flip\n6 at a wall",
                "112", "Vault kill\n2 5", "113", "Overhead strike\n2 5 5", "114", "Power throw\n5 after a kick",
                "115", "Locked\nFinish more stages\nto learn this move.", "116", "New move!",
                "117", "Novice", "118", "Warrior", "119", "Master",
                "120", "*", "121", "2D ACTION GAME", "122", "Version ", "123", "-",
                "124", "*", "125", "GAME DESIGN", "126", "The design team", "127", "",
                "128", "PROGRAMMING", "129", "The programming team", "130", "",
                "131", "ART", "132", "The art team", "133", "",
                "134", "MUSIC AND SOUND", "135", "The sound team", "136", "",
                "137", "TESTING", "138", "The test team", "139", "",
                "140", "THANKS", "141", "Everyone who played", "142", "*",
                "169", "Press any key"
            };
            for ( int i = 0; i < list.length; i += 2 ) {
                GAME[Integer.parseInt( list[i] )] = list[i + 1];
            }
        }
    }
}
