import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The 2D game's jobs from its start to the main menu and each menu entry, in the order a player
 * meets them. cMIDlet runs in the emulator's MIDlet class loader, which serves the game's
 * resources, so its state is read through that loader.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuJobsTest {
    static final int UP = -1, DOWN = -2, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_5 = 53;
    static Common emulator;
    static MIDlet midlet;
    // Every change of state (and of the credit page or loading progress), recorded as it happens.
    static final List<String> seen = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        emulator = MidpDevice.init();
        startGame();
    }

    static void startGame() throws Exception {
        File jad = File.createTempFile( "game", ".jad" );
        FileWriter out = new FileWriter( jad );
        out.write( "MIDlet-Version: 1.2.3\nMIDlet-Vodafone-Url: http://localhost/test-buy\n" );
        out.close();
        seen.clear();
        emulator.initParams( new ArrayList<String>( Arrays.asList( "--rms", "memory", "--propertiesjad", jad.getPath(), "cMIDlet" ) ),
                new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true, false ), J2SEDevice.class );
        emulator.initMIDlet( true );
        midlet = MIDletBridge.getCurrentMIDlet();
        Thread watcher = new Thread() {
            public void run() {
                String last = "";
                try {
                    while ( true ) {
                        int state = getInt( "state" );
                        String now = state + ( state == 2 ? "/" + getInt( "selection" ) : state == 4 ? "/" + getInt( "loadProgress" ) : "" );
                        if ( !now.equals( last ) ) {
                            synchronized ( seen ) {
                                seen.add( now );
                            }
                            last = now;
                        }
                        Thread.sleep( 2 );
                    }
                } catch ( Exception e ) {
                }
            }
        };
        watcher.setDaemon( true );
        watcher.start();
        waitFor( "language picker", () -> {
            synchronized ( seen ) {
                return seen.contains( "26" );
            }
        } );
    }

    static Object get( String className, String field ) throws Exception {
        return midlet.getClass().getClassLoader().loadClass( className ).getField( field ).get( null );
    }

    static int getInt( String field ) throws Exception {
        return (Integer) get( "MainCanvas", field );
    }

    static boolean getFlag( String field ) throws Exception {
        return (Boolean) get( "MainCanvas", field );
    }

    static String text( int table, int id ) throws Exception {
        return (String) midlet.getClass().getClassLoader().loadClass( "Strings" ).getMethod( "get", int.class, int.class ).invoke( null, table, id );
    }

    static void waitFor( String what, Callable<Boolean> condition ) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while ( !condition.call() ) {
            assertTrue( "timed out waiting for " + what, System.currentTimeMillis() < end );
            Thread.sleep( 10 );
        }
    }

    // A key press as the game sees it: it is dropped during the input delay, read by the next
    // frame's paint and cleared by the one after, before which a new press would be lost.
    static void press( int key ) throws Exception {
        waitFor( "input delay", () -> getInt( "inputDelay" ) == 0 );
        MidpDevice.press( key );
        Thread.sleep( 300 );
    }

    // Moves the highlight of the current menu page to slot and chooses it.
    static void choose( int slot ) throws Exception {
        for ( int i = 0; i < 9 && getInt( "currentSlot" ) != slot; i++ ) {
            press( DOWN );
        }
        assertEquals( "state " + getInt( "state" ) + " page " + getInt( "currentPage" ), slot, getInt( "currentSlot" ) );
        press( KEY_5 );
    }

    static void backToMainMenu() throws Exception {
        press( LEFT_SOFT );
        waitFor( "main menu", () -> getInt( "state" ) == 6 && getInt( "currentPage" ) == 0 );
    }

    @Test
    public void t01IntroThenThreeCreditPagesThenLanguagePicker() {
        List<String> states = new ArrayList<String>( seen );
        assertEquals( Arrays.asList( "1", "2/0", "2/1", "2/2", "26" ), states.subList( states.indexOf( "1" ), states.size() ) );
    }

    @Test
    public void t02LanguagePickerSetsTheLanguage() throws Exception {
        press( DOWN );
        assertEquals( "French is applied while highlighted", 1, get( "Language", "language" ) );
        press( UP );
        assertEquals( 0, get( "Language", "language" ) );
        press( RIGHT_SOFT );
        waitFor( "end of the picker", () -> getInt( "state" ) != 26 );
        assertEquals( 0, get( "Language", "language" ) );
    }

    @Test
    public void t03LoadingBarFillsThenMusicPrompt() throws Exception {
        waitFor( "music prompt", () -> getInt( "state" ) == 6 && getInt( "currentPage" ) == 7 );
        List<String> states = new ArrayList<String>( seen );
        int most = 0;
        for ( String s : states ) {
            most = s.startsWith( "4/" ) ? Math.max( most, Integer.parseInt( s.substring( 2 ) ) ) : most;
        }
        assertTrue( "the bar fills, in 47 steps: " + states, most >= 47 );
        assertEquals( "music is off on a first start", 2, getInt( "currentSlot" ) );
    }

    @Test
    public void t04MusicPromptThenPressAKeyThenMainMenu() throws Exception {
        press( KEY_5 );
        waitFor( "press a key", () -> getInt( "state" ) == 5 );
        assertFalse( getFlag( "musicOn" ) );
        press( RIGHT );
        waitFor( "main menu", () -> getInt( "state" ) == 6 && getInt( "currentPage" ) == 0 );
    }

    @Test
    public void t05MainMenuListsEveryEntry() throws Exception {
        List<String> labels = new ArrayList<String>();
        for ( int i = 0; i < 8; i++ ) {
            int slot = getInt( "currentSlot" );
            labels.add( text( 0, ( (int[][]) get( "MainCanvas", "menus" ) )[0][slot] ) );
            press( DOWN );
        }
        assertEquals( Arrays.asList( "Buy full game", "Play", "Options", "Language", "High scores", "Help", "About", "Exit" ), labels );
        assertEquals( "the highlight wraps", 1, getInt( "currentSlot" ) );
    }

    @Test
    public void t06OptionsAreSavedInTheRecord() throws Exception {
        choose( 3 );
        waitFor( "options", () -> getInt( "currentPage" ) == 3 );
        choose( 1 );
        choose( 2 );
        choose( 3 );
        byte[] record = RecordStore.openRecordStore( "POPWW", false ).getRecord( 1 );
        assertArrayEquals( "music on, hints off, vibrate off", new byte[] { 1, 0, 0 }, Arrays.copyOf( record, 3 ) );
        assertEquals( "Music: on", text( 0, 14 ) );
        backToMainMenu();
    }

    @Test
    public void t07HighScorePage() throws Exception {
        choose( 5 );
        waitFor( "high scores", () -> getInt( "state" ) == 7 );
        assertEquals( "Novice", text( 1, 117 ) );
        backToMainMenu();
    }

    @Test
    public void t08AboutScrollsTheCreditsWithTheVersion() throws Exception {
        choose( 7 );
        waitFor( "credits", () -> getInt( "state" ) == 10 );
        assertEquals( "1.2.3", get( "MainCanvas", "versionText" ) );
        int start = getInt( "scrollPos" );
        waitFor( "scrolling", () -> getInt( "scrollPos" ) > start + 8 );
        backToMainMenu();
    }

    @Test
    public void t09HelpTextPages() throws Exception {
        choose( 6 );
        waitFor( "help", () -> getInt( "currentPage" ) == 4 );
        choose( 3 );
        waitFor( "help text", () -> getInt( "state" ) == 9 );
        assertEquals( 0, getInt( "selection" ) );
        press( RIGHT );
        assertEquals( 1, getInt( "selection" ) );
        assertTrue( text( 1, 87 + 1 ).length() > 0 );
        press( LEFT_SOFT );
        backToMainMenu();
    }

    @Test
    public void t10BuyOpensThePurchaseUrl() throws Exception {
        choose( 1 );
        assertEquals( "http://localhost/test-buy", get( "MainCanvas", "purchaseUrl" ) );
        assertFalse( "painting waits for the next key", getFlag( "needsRepaint" ) );
        press( RIGHT );
        assertTrue( getFlag( "needsRepaint" ) );
    }

    @Test
    public void t11CheatCodeTogglesUnlockAll() throws Exception {
        int[] code = { 42, 35, 49, 51 };
        for ( int key : code ) {
            press( key );
        }
        assertEquals( 65535, get( "Actor", "mask" ) );
        assertEquals( 10, getInt( "unlockedLevels" ) );
        waitFor( "message gone", () -> getInt( "state" ) == 6 );
        for ( int key : code ) {
            press( key );
        }
        assertEquals( 1, get( "Actor", "mask" ) );
        assertEquals( 1, getInt( "unlockedLevels" ) );
        waitFor( "message gone", () -> getInt( "state" ) == 6 );
    }

    @Test
    public void t12ExitAsksThenEndsTheMidlet() throws Exception {
        choose( 8 );
        waitFor( "exit page", () -> getInt( "currentPage" ) == 6 );
        assertEquals( "No is preselected", 2, getInt( "currentSlot" ) );
        press( KEY_5 );
        waitFor( "main menu", () -> getInt( "currentPage" ) == 0 );
        choose( 8 );
        waitFor( "exit page", () -> getInt( "currentPage" ) == 6 );
        press( UP );
        press( KEY_5 );
        waitFor( "game loop ended", () -> getInt( "state" ) == 0 );
        waitFor( "MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet );
    }

    @Test
    public void t13NextStartReadsTheOptionsBack() throws Exception {
        startGame();
        press( RIGHT_SOFT );
        waitFor( "music prompt", () -> getInt( "state" ) == 6 && getInt( "currentPage" ) == 7 );
        assertEquals( "music on is preselected", 1, getInt( "currentSlot" ) );
        assertFalse( getFlag( "hintsOn" ) );
        assertFalse( getFlag( "vibrateOn" ) );
    }
}
