import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The sheet layout, flips and bounds, text layout and string tables the 2D game's screens rest on. */
public class SheetTextTest {
    // One 4x2 module (row 0: three pixels of 1 as a run, then a 2; row 1: a run of four 0),
    // frame 0 placing it at (1, -2) from the anchor, animation 0 with two frames (the first
    // lasting 3 ticks with offset 5, -1), three colours.
    static final byte[] SHEET = {
        0, 1, 0, 4, 2, 0, 0, 5, 0, 0, 0, (byte) 0x83, 1, 2, (byte) 0x84, 0,
        1, 0, 1, 0, 0, 1, 0, -2, -1, 0,
        1, 0, 2, 0, 3, 5, -1, 0, 0, 0, 0, 0, 1,
        1, 3, 0, 0, 0, 0, 0, 0, -1, -1, -1, 0, 0, -1 };
    /**
     * The sheet's colours at indices 1 and 2 as ARGB, as the assertions read them back.
     */
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    @Before
    public void device() {
        MidpDevice.init();
    }

    /**
     * Row y of the image as ARGB, one int per pixel.
     */
    static int[] row( Image img, int y ) {
        int[] px = new int[img.getWidth()];
        img.getRGB( px, 0, px.length, 0, y, px.length, 1 );
        return px;
    }

    @Test
    public void framesDrawAroundTheAnchorAndMirrorWithTheFlags() {
        Animation sheet = new Animation();
        sheet.load( SHEET, 0 );
        assertEquals( 2, sheet.frameCount( 0 ) );
        assertEquals( 3, sheet.frameDuration( 0, 0 ) );
        assertEquals( "offsets are signed", -1, sheet.frames[3] );
        Image img = Image.createImage( 20, 20 );
        sheet.drawFrame( img.getGraphics(), 0, 10, 10, 0, 0, 0 );
        // The anchor is (10, 10) and frame 0 puts the module at (1, -2), so its top row lands on y
        // 8 from x 11 to 14.
        int[] px = row( img, 8 );
        assertArrayEquals( new int[] { RED, RED, RED, BLUE }, new int[] { px[11], px[12], px[13], px[14] } );
        img = Image.createImage( 20, 20 );
        // animation frame 1 carries flag 1 and is drawn with flag 1 again: no flip
        sheet.drawFrame( img.getGraphics(), 0, 1, 10, 10, 1, 0, 0 );
        assertEquals( BLUE, row( img, 8 )[14] );
        img = Image.createImage( 20, 20 );
        // Flag 1 mirrors about the anchor: the row moves to x 5 to 8 (10 - 1 - 4) and reads right
        // to left.
        sheet.drawFrame( img.getGraphics(), 0, 0, 10, 10, 1, 0, 0 );
        px = row( img, 8 );
        assertArrayEquals( "mirrored", new int[] { BLUE, RED, RED, RED }, new int[] { px[5], px[6], px[7], px[8] } );
        int[] r = new int[4];
        // 8.8 fixed point, left, top, right, bottom, with right and bottom one past the last pixel
        // drawn above.
        sheet.frameBounds( r, 0, 0, 10 << 8, 10 << 8, 1, 0, 0 );
        assertArrayEquals( new int[] { 5 << 8, 8 << 8, 9 << 8, 10 << 8 }, r );
        // The module's own 4x2 box at the anchor; flag 1 does not move it.
        sheet.moduleBounds( r, 0, 10 << 8, 10 << 8, 1 );
        assertArrayEquals( new int[] { 10 << 8, 10 << 8, 14 << 8, 12 << 8 }, r );
    }

    @Test
    public void textWrapsAtSpacesAndNewlines() {
        // A font of one glyph, 'a': the 4x2 module at the anchor. Other characters have none.
        byte[] glyphs = SHEET.clone();
        glyphs[21] = glyphs[23] = glyphs[24] = 0;
        Animation font = new Animation();
        font.load( glyphs, 0 );
        font.reset();
        Animation.glyphMap = new byte[256];
        java.util.Arrays.fill( Animation.glyphMap, (byte) 255 );
        Animation.glyphMap['a'] = 0;
        font.measure( "aa aa\naa" );
        assertEquals( "two lines of 2 px and a line gap", 2 + 2 + 2, Animation.textHeight );
        StringBuilder line = new StringBuilder();
        for ( int i = 0; i < 9; i++ ) {
            line.append( "aaa " );
        }
        font.measure( line.toString().trim() );
        assertEquals( "27 glyphs and 8 spaces need 176 px: two lines", 2 + 2 + 2, Animation.textHeight );
        font.spacing = 1;
        font.measure( line.toString().trim() );
        assertEquals( "with tighter spacing they do", 2, Animation.textHeight );
    }

    @Test
    public void stringsFollowTheLanguageAndAreNeverNull() {
        // End offsets 5 and 5, low byte first: text 0 is all of Hello, text 1 is empty.
        Strings.load( 1, new byte[] { 5, 0, 5, 0 }, "Hello".getBytes() );
        Strings.load( 5, new byte[] { 7, 0 }, "Bonjour".getBytes() );
        assertEquals( "Hello", Strings.get( 1, 0 ) );
        assertEquals( "", Strings.get( 1, 1 ) );
        // Language 1 reads table 1 + 4 = 5, so table 0 maps to table 4, which is never loaded.
        Language.language = 1;
        try {
            assertEquals( "Bonjour", Strings.get( 1, 0 ) );
            assertEquals( "", Strings.get( 0, 0 ) );
        } finally {
            Language.language = 0;
        }
        Strings.release( 3 );
        assertEquals( "", Strings.get( 3, 0 ) );
        // Null offsets and bytes leave the table empty instead of throwing.
        Strings.load( 3, null, null );
        assertEquals( "", Strings.get( 3, 2 ) );
    }
}
