import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// Writes the 2D game's level data into 002_part/src/main/resources: the tile sheets /s1sk (skin),
// /s1bk (blocks) and /s1lm (light maps), /l0a (six map blocks for each of the 12 levels) and /l0b
// (spawn lists, scripts and level strings). Run from the repository root: java tools/LevelData.java
// Formats are the ones MainCanvas's loaders parse (pack: u16 count, u32 offsets, data) and the
// sheet layout of Animation.load. Tile art is a blank placeholder: flat colours, solid blocks
// with a visible edge. Levels 1-10 stay empty entries: no reachable screen loads them.
public final class LevelData {
    static final String DIR = "002_part/src/main/resources/";
    static final int LEVELS = 12;

    public static void main( String[] args ) throws IOException {
        write( "s1sk", pack( skinSheet() ) );
        write( "s1bk", pack( blockSheet() ) );
        write( "s1lm", pack( lightSheet() ) );
        // a holds six blocks per level grouped by kind, with block k of level L at 12 * k + L. b
        // holds spawn lists at L and scripts at 12 + L. For language g, b holds string ends at 24
        // + 24 * g + L and characters at 36 + 24 * g + L, 144 entries in all. Unset entries stay
        // null and pack as empty.
        byte[][] a = new byte[6 * LEVELS][];
        byte[][] b = new byte[LEVELS * 2 + 5 * 24][];
        stage0( a, b );
        menu11( a, b );
        write( "l0a", pack( a ) );
        write( "l0b", pack( b ) );
    }

    // ---- sheets (Animation.load layout) ----

    // One sheet of 16x16 modules with the given encoded pixels, no frames or animations, and
    // one palette.
    static byte[] sheet( int encoding, byte[][] modules, int[] palette ) {
        // Layout: encoding, module count, then per module its width, height and a u16 data offset.
        // Then the total data size, the data, zero frames, zero animations and one palette. The
        // palette length is a u8, so a palette holds at most 255 colours.
        Out o = new Out();
        o.u8( encoding );
        o.u16( modules.length );
        int off = 0;
        for ( byte[] m : modules ) {
            o.u8( 16 );
            o.u8( 16 );
            o.u16( off );
            off += m.length;
        }
        o.u32( off );
        for ( byte[] m : modules ) {
            o.bytes( m );
        }
        o.u16( 0 );
        o.u16( 0 );
        o.u8( 1 );
        o.u8( palette.length );
        for ( int c : palette ) {
            o.u32( c );
        }
        return o.toBytes();
    }

    // Run code of Animation encoding 0 and MainCanvas.buildTileImage: a byte above 127 repeats the
    // next byte (byte - 128) times.
    static byte[] runs( int[] px ) {
        Out o = new Out();
        for ( int i = 0; i < px.length; ) {
            int n = 1;
            // A run stops at 127, so 128 + n stays a single byte above 127, and a single pixel
            // still takes two bytes. Example: 256 equal pixels give runs of 127, 127 and 2,
            // written 255, v, 255, v, 130, v.
            while ( i + n < px.length && px[i + n] == px[i] && n < 127 ) {
                n++;
            }
            o.u8( 128 + n );
            o.u8( px[i] );
            i += n;
        }
        return o.toBytes();
    }

    // Module 0 is the plain backdrop behind every cell.
    static byte[] skinSheet() {
        return sheet( 0, new byte[][] { runs( new int[256] ) }, new int[] { 0xff283848 } );
    }

    // Module 0 is a solid block: a light top-left edge, a dark bottom-right edge and a grey fill.
    // Module 1 is a non-solid back wall in a darker grey. /d2 entry 21 gives their collision
    // bytes: 8 for module 0, 0 for module 1.
    static byte[] blockSheet() {
        int[] solid = new int[256];
        int[] back = new int[256];
        for ( int i = 0; i < 256; i++ ) {
            int x = i % 16;
            int y = i / 16;
            // Palette index 1 is the light top row and left column, 2 the dark right column and
            // bottom row, 3 the fill. The top-right and bottom-left corners get 1 because the
            // light test comes first. Index 0 is not used.
            solid[i] = x == 0 || y == 0 ? 1 : x == 15 || y == 15 ? 2 : 3;
            back[i] = x == 0 || y == 0 ? 2 : 4;
        }
        return sheet( 0, new byte[][] { runs( solid ), runs( back ) }, new int[] { 0, 0xffd0d0d0, 0xff202020, 0xff808080, 0xff484848 } );
    }

    // Module 0: 4 bits per pixel, all light 0. 16 light entries, all black, which leaves the block
    // colours as they are.
    static byte[] lightSheet() {
        int[] pal = new int[16];
        for ( int i = 0; i < 16; i++ ) {
            pal[i] = 0xff000000;
        }
        // 16 x 16 pixels at 4 bits each are 128 bytes, all zero.
        return sheet( 1, new byte[][] { new byte[128] }, pal );
    }

    // ---- maps ----

    // Cell values of the block map: 0 empty, 1 solid block, 2 back wall.
    static final int E = 0, S = 1, W = 2;

    // Fills the six /l0a blocks of level L: skin header and map (every cell skin 0), block
    // header (size, then block index 0 none, 1 module 0, 2 module 1) and map, light header and map.
    static void level( byte[][] a, int L, int[][] map ) {
        int w = map[0].length;
        int h = map.length;
        byte[] blocks = new byte[w * h];
        for ( int y = 0; y < h; y++ ) {
            for ( int x = 0; x < w; x++ ) {
                blocks[x + y * w] = (byte) map[y][x];
            }
        }
        // w and h are written as single bytes, so a map is at most 255 cells on a side.
        a[L] = header( w, h, 0 );
        a[12 + L] = rle( new byte[w * h] );
        // -1 goes out as 0xffff for index 0 (no block), and modules 0 and 1 follow as indices 1
        // and 2.
        a[24 + L] = header( w, h, -1, 0, 1 );
        a[36 + L] = rle( blocks );
        a[48 + L] = header( w, h, 0 );
        a[60 + L] = rle( new byte[w * h] );
    }

    static byte[] header( int w, int h, int... ids ) {
        Out o = new Out();
        o.u8( w );
        o.u8( h );
        o.u8( ids.length );
        for ( int id : ids ) {
            o.u16( id );
        }
        return o.toBytes();
    }

    // MainCanvas.expandRle: a control byte below 128 repeats the next byte that many times.
    static byte[] rle( byte[] cells ) {
        Out o = new Out();
        for ( int i = 0; i < cells.length; ) {
            int n = 1;
            // The map is flattened row by row, so a run can cross rows. n stays at most 127 to
            // keep the control byte below 128. Example: 480 equal cells give runs of 127, 127, 127
            // and 99.
            while ( i + n < cells.length && cells[i + n] == cells[i] && n < 127 ) {
                n++;
            }
            o.u8( n );
            o.u8( cells[i] );
            i += n;
        }
        return o.toBytes();
    }

    static int[][] grid( int w, int h ) {
        return new int[h][w];
    }

    static void fill( int[][] m, int x0, int y0, int x1, int y1, int v ) {
        // Bounds are inclusive, and m is indexed [row][column].
        for ( int y = y0; y <= y1; y++ ) {
            for ( int x = x0; x <= x1; x++ ) {
                m[y][x] = v;
            }
        }
    }

    // ---- level 0: the stage of the demo flow ----

    // Spawn list ops of MainCanvas.rebuildSprites: n, then n shorts (op, x, y, args).
    static void spawn( Out o, int... v ) {
        // The count is of shorts, not ops, and is a single u8. Negative values such as -1 go out
        // as 0xffff.
        o.u8( v.length );
        for ( int s : v ) {
            o.u16( s );
        }
    }

    // A 40x16 room. Ground rows 13-15 with a pit at columns 18-19, walls at columns 0 and 39, a
    // one-tile step and a ledge two tiles above it, a back wall behind the start.
    static void stage0( byte[][] a, byte[][] b ) {
        int[][] m = grid( 40, 16 );
        fill( m, 1, 6, 6, 12, W );
        fill( m, 0, 13, 39, 15, S );
        fill( m, 0, 0, 0, 15, S );
        fill( m, 39, 0, 39, 15, S );
        fill( m, 8, 12, 9, 12, S );
        fill( m, 10, 10, 13, 12, S );
        // The pit is carved after the ground fill; done earlier, the ground fill would cover it
        // again.
        fill( m, 18, 13, 19, 15, E );
        level( a, 0, m );

        // Spawn coordinates are pixels on 16-pixel tiles. y 207 is the pixel row just above the
        // ground top (row 13 at 208), 159 is just above the ledge top (row 10 at 160). The exit
        // zone at 592 ends at 624, where the column 39 wall begins.
        Out s = new Out();
        // player start, facing right
        spawn( s, 0, 40, 207, 0 );
        // hint zone over the start: offset 0,0, 40x64 pixels, no picture, banner string 1
        spawn( s, 13, 24, 144, 0, 0, 40, 64, -1, 1 );
        // a zone at the start running script 0 (event 400) once
        spawn( s, 11, 16, 144, 48, 64, 400, 0, 1 );
        // checkpoint on the ledge: 48x48 zone, respawn at 200,159, door 0 (keeps the facing)
        spawn( s, 12, 176, 112, 48, 48, 200, 159, 0, 0 );
        // rope over the pit: 8 links from 296,128, hanging still until pushed (not a straight rope)
        spawn( s, 9, 296, 128, 8, 0, 0 );
        // health and power pickup before the crusher
        spawn( s, 16, 352, 207, 0, 0, 0 );
        // crusher trap (type 6, sheet 4): event 0, anim set 0, state 0, waits 20 and 20
        // ticks, phase 0, one segment 16 pixels wide
        spawn( s, 6, 400, 160, 0, 0, 0, 20, 20, 0, 1, 16 );
        // enemy kind 1 patrolling 480..560, waits 20/20, facing left, with the short sight of 50
        // pixels (20: kind 1, above 10) so that a hero waiting for the crusher does not draw it
        // under the crusher; counters 20 %, and in a fight attacks 30 %, steps back 15 % and
        // forward 30 % of its turns (weights 1530). A hero who runs past the crusher meets it
        // about 30 pixels before its left end, clear of the crush zone (about 380..420).
        spawn( s, 1, 528, 207, 480, 560, 20, 20, 1, 20, 20, 30, 1530 );
        // power pickup that allows the time freeze
        spawn( s, 16, 560, 207, 2, 0, 0 );
        // exit: a 32x64 zone at the right wall firing event 255 (level end), removed after
        spawn( s, 11, 592, 144, 32, 64, 255, 0, 1 );
        b[0] = s.toBytes();

        // script 0: show tip string 0 over the cutscene bars for 30 frames
        b[12] = scripts( new byte[] { 43, 3, 0, 42, 30 } );

        // string 0: the tip of script 0; string 1: the banner of the hint zone
        strings( b, 0, new String[][] {
            { "Reach the exit at the far right.", "4 / 6 walk, hold them to run. 2 jumps and climbs, 5 attacks." },
            { "Atteignez la sortie tout \u00e0 droite.", "4 / 6 pour marcher, maintenez pour courir. 2 saute et grimpe, 5 attaque." },
            { "Erreiche den Ausgang ganz rechts.", "4 / 6 gehen, halten zum Rennen. 2 springt und klettert, 5 greift an." },
            { "Raggiungi l'uscita in fondo a destra.", "4 / 6 cammina, tieni premuto per correre. 2 salta e si arrampica, 5 attacca." },
            { "Llega a la salida del extremo derecho.", "4 / 6 anda, mant\u00e9n para correr. 2 salta y trepa, 5 ataca." },
        } );
    }

    // ---- level 11: the menu backdrop and the move viewer ----

    // The hero's animations shown by viewer entries 0-6 (move demos: run, jump, climb, rope swing,
    // attack, block, crouched step) and 7-15 (the animations Actor plays for the unlockable moves
    // 1-9; the time freeze, entry 12, has none of its own and shows the hero standing).
    static final int[] VIEWER_ANIMS = { 7, 26, 38, 50, 69, 85, 21, 81, 78, 79, 102, 103, 0, 46, 104, 103 };

    // A 12x14 map: a floor at rows 11-13 and back walls. Each script spawns the hero in slot 0 at
    // 88,175 on sheet 0 and layer 2, plays one animation to its end and waits 12 frames; the
    // viewer starts it again. MainCanvas draws entry 12's sparks once its script has run more
    // than 30 steps, so that entry waits 27 single frames instead, then 36 frames with sparks.
    static void menu11( byte[][] a, byte[][] b ) {
        int[][] m = grid( 12, 14 );
        fill( m, 0, 11, 11, 13, S );
        fill( m, 1, 4, 3, 10, W );
        fill( m, 8, 4, 10, 10, W );
        level( a, 11, m );
        byte[][] body = new byte[16][];
        for ( int i = 0; i < 16; i++ ) {
            // 175 is outside the byte range, so it is cast and stored as -81.
            body[i] = new byte[] { 21, 0, 20, 0, 88, 0, (byte) 175, 0, 2, 26, 0, (byte) VIEWER_ANIMS[i], 41, 0, 42, 12 };
        }
        Out freeze = new Out();
        // The first 14 bytes are the spawn and the animation play. The trailing 42, 12 wait is
        // dropped in favour of the waits below.
        freeze.write( body[12], 0, 14 );
        for ( int i = 0; i < 27; i++ ) {
            freeze.bytes( new byte[] { 42, 1 } );
        }
        freeze.bytes( new byte[] { 42, 36 } );
        body[12] = freeze.toBytes();
        b[12 + 11] = scripts( body );
        // Level 11 has no strings, so every language gets empty ends and characters entries.
        strings( b, 11, new String[5][0] );
    }

    // A script entry: byte 0 (skipped), then each script as u16 length and body.
    static byte[] scripts( byte[]... bodies ) {
        Out o = new Out();
        o.u8( 0 );
        for ( byte[] s : bodies ) {
            o.u16( s.length );
            o.bytes( s );
        }
        return o.toBytes();
    }

    // Level strings in Strings.load's layout (u16 end offsets, Latin-1 bytes), one list per
    // language: English, French, German, Italian, Spanish.
    static void strings( byte[][] b, int L, String[][] texts ) {
        for ( int g = 0; g < 5; g++ ) {
            Out ends = new Out();
            Out chars = new Out();
            for ( String t : texts[g] ) {
                for ( char c : t.toCharArray() ) {
                    // Each char is written as one byte, so a char above U+00FF keeps only its low
                    // byte.
                    chars.u8( c );
                }
                // Ends are cumulative: texts of 3 and 5 characters give 3, then 8.
                ends.u16( chars.size() );
            }
            b[24 + 24 * g + L] = ends.toBytes();
            b[36 + 24 * g + L] = chars.toBytes();
        }
    }

    // ---- pack files ----

    static byte[] pack( byte[]... entries ) {
        Out o = new Out();
        // The count is of offsets, one more than the entries: a leading 0, then each entry's end.
        // A null entry adds nothing, so its start equals its end. Entries of 3 bytes, none and 2
        // bytes give a count of 4, then 0, 3, 3, 5.
        o.u16( entries.length + 1 );
        int off = 0;
        o.u32( 0 );
        for ( byte[] e : entries ) {
            off += e == null ? 0 : e.length;
            o.u32( off );
        }
        for ( byte[] e : entries ) {
            if ( e != null ) {
                o.bytes( e );
            }
        }
        return o.toBytes();
    }

    static void write( String name, byte[] data ) throws IOException {
        try ( FileOutputStream f = new FileOutputStream( DIR + name ) ) {
            f.write( data );
        }
    }

    /**
     * Values are little-endian and keep only their low bytes, whereas Pack3D's DataOutputStream
     * files are big-endian.
     */
    static final class Out extends ByteArrayOutputStream {
        void u8( int v ) {
            write( v );
        }

        void u16( int v ) {
            write( v );
            write( v >> 8 );
        }

        void u32( int v ) {
            u16( v );
            u16( v >> 16 );
        }

        void bytes( byte[] b ) {
            write( b, 0, b.length );
        }

        byte[] toBytes() {
            return toByteArray();
        }
    }
}
