/*
 * Runs the game in the emulator from its first launch to the exit and a second launch, reading and
 * setting MainCanvas's public fields and pressing keys through the shared helpers. JUnit runs the
 * tests in name order on one running MIDlet, so each test starts where the last one stopped. For
 * example, t02 leaves the language picker, t06 saves options that t13 reads back, and t12 ends the
 * MIDlet before t13 starts it again. A daemon thread records each state seen until the language
 * picker, for t01 to compare.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The 2D game's jobs from its start to the main menu and each menu entry, in the order a player
 * meets them.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuJobsTest extends Game2DJobs {
    /**
     * Codes as handed to keyPressed: negative codes for the arrow and soft keys, and 53, the
     * character code of '5', for the key that chooses.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_5 = 53;
    // Every change of state (and of the credit page) up to the language picker, recorded as it
    // happens.
    static final List<String> seen = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        emulator = MidpDevice.init();
        startGame();
    }

    static void startGame() throws Exception {
        seen.clear();
        // The jad gives the version that t08 expects in versionText and the buy URL that t10 waits
        // for.
        launch( "MIDlet-Version: 1.2.3\nMIDlet-Vodafone-Url: http://localhost/test-buy\n" );
        Thread watcher = new Thread() {
            public void run() {
                String last = "";
                try {
                    // The watcher stops once it has recorded the picker (state 26), so later
                    // states are not recorded; an exception ends it silently.
                    while ( !last.equals( "26" ) ) {
                        int state = mc( "state" );
                        // Credit pages share state 2, so the selection is added to tell them
                        // apart, as "2/1" for the second page.
                        String now = state + ( state == 2 ? "/" + mc( "selection" ) : "" );
                        if ( !now.equals( last ) ) {
                            // seen is also read by the test thread's waitFor, so both sides lock
                            // it.
                            synchronized ( seen ) {
                                seen.add( now );
                            }
                            last = now;
                        }
                        // The state is polled, so a state that lasts less than about one poll can
                        // be missed.
                        Thread.sleep( 2 );
                    }
                } catch ( Exception e ) {
                }
            }
        };
        // As a daemon, the watcher cannot keep the JVM alive if the picker never comes.
        watcher.setDaemon( true );
        watcher.start();
        waitFor( "language picker", () -> {
            synchronized ( seen ) {
                return seen.contains( "26" );
            }
        } );
    }

    static boolean getFlag( String field ) throws Exception {
        return (Boolean) st( "MainCanvas", field );
    }

    // Moves the highlight of the current menu page to slot and chooses it.
    static void choose( int slot ) throws Exception {
        // The limit of 9 presses is enough to go round a page of up to 8 entries, which wraps. A
        // slot that never comes then fails at the assert instead of looping.
        for ( int i = 0; i < 9 && mc( "currentSlot" ) != slot; i++ ) {
            press( DOWN );
        }
        assertEquals( "state " + mc( "state" ) + " page " + mc( "currentPage" ), slot, mc( "currentSlot" ) );
        press( KEY_5 );
    }

    static void backToMainMenu() throws Exception {
        press( LEFT_SOFT );
        waitFor( "main menu", () -> mc( "state" ) == 6 && mc( "currentPage" ) == 0 );
    }

    @Test
    public void t01IntroThenThreeCreditPagesThenLanguagePicker() {
        List<String> states = new ArrayList<String>( seen );
        // The sublist starts at "1", so any state before the intro is left out.
        assertEquals( Arrays.asList( "1", "2/0", "2/1", "2/2", "26" ), states.subList( states.indexOf( "1" ), states.size() ) );
    }

    @Test
    public void t02LanguagePickerSetsTheLanguage() throws Exception {
        press( DOWN );
        // The language changes as the highlight moves: one DOWN from English (0) gives French (1).
        // RIGHT_SOFT then confirms English.
        assertEquals( "French is applied while highlighted", 1, st( "Language", "language" ) );
        press( UP );
        assertEquals( 0, st( "Language", "language" ) );
        press( RIGHT_SOFT );
        waitFor( "end of the picker", () -> mc( "state" ) != 26 );
        assertEquals( 0, st( "Language", "language" ) );
    }

    @Test
    public void t03LoadingBarFillsThenMusicPrompt() throws Exception {
        waitFor( "music prompt", () -> mc( "state" ) == 6 && mc( "currentPage" ) == 7 );
        assertEquals( "the bar's last paint filled its 31 squares: 47 steps", 31, mc( "barLevel" ) );
        // t13 expects slot 1 here after t06 has saved music on.
        assertEquals( "music is off on a first start", 2, mc( "currentSlot" ) );
    }

    @Test
    public void t04MusicPromptThenPressAKeyThenMainMenu() throws Exception {
        // KEY_5 accepts the preselected slot 2, so music stays off.
        press( KEY_5 );
        waitFor( "press a key", () -> mc( "state" ) == 5 );
        assertFalse( getFlag( "musicOn" ) );
        press( RIGHT );
        waitFor( "main menu", () -> mc( "state" ) == 6 && mc( "currentPage" ) == 0 );
    }

    @Test
    public void t05MainMenuListsEveryEntry() throws Exception {
        List<String> labels = new ArrayList<String>();
        for ( int i = 0; i < 8; i++ ) {
            int slot = mc( "currentSlot" );
            // menus[0][slot] is the table 0 string id of the highlighted entry. The menu opens on
            // slot 1, so 8 presses read slots 1 to 8 and wrap back to 1.
            labels.add( text( 0, ( (int[][]) st( "MainCanvas", "menus" ) )[0][slot] ) );
            press( DOWN );
        }
        assertEquals( Arrays.asList( "Buy full game", "Play", "Options", "Language", "High scores", "Help", "About", "Exit" ), labels );
        assertEquals( "the highlight wraps", 1, mc( "currentSlot" ) );
    }

    @Test
    public void t06OptionsAreSavedInTheRecord() throws Exception {
        // Slots count from 1 in the order t05 reads, so slot 3 is Options. Choosing its slots 1, 2
        // and 3 changes music, hints and vibrate, and the record is read before the page is left,
        // so each change is saved at once.
        choose( 3 );
        waitFor( "options", () -> mc( "currentPage" ) == 3 );
        choose( 1 );
        choose( 2 );
        choose( 3 );
        assertArrayEquals( "music on, hints off, vibrate off", new byte[] { 1, 0, 0 }, Arrays.copyOf( savedRecord(), 3 ) );
        backToMainMenu();
    }

    @Test
    public void t07HighScorePage() throws Exception {
        choose( 5 );
        waitFor( "high scores", () -> mc( "state" ) == 7 );
        backToMainMenu();
    }

    @Test
    public void t08AboutScrollsTheCreditsWithTheVersion() throws Exception {
        choose( 7 );
        waitFor( "credits", () -> mc( "state" ) == 10 );
        assertEquals( "1.2.3", st( "MainCanvas", "versionText" ) );
        int start = mc( "scrollPos" );
        // A move of more than 8 from the first position shows that the text keeps scrolling, not
        // just a single step.
        waitFor( "scrolling", () -> mc( "scrollPos" ) > start + 8 );
        backToMainMenu();
    }

    @Test
    public void t09HelpTextPages() throws Exception {
        // Slot 6 is Help. Its slot 3 opens the help text (state 9), where RIGHT turns to the next
        // page. The first LEFT_SOFT leaves the text, and backToMainMenu's LEFT_SOFT leaves the
        // help page.
        choose( 6 );
        waitFor( "help", () -> mc( "currentPage" ) == 4 );
        choose( 3 );
        waitFor( "help text", () -> mc( "state" ) == 9 );
        assertEquals( 0, mc( "selection" ) );
        press( RIGHT );
        assertEquals( 1, mc( "selection" ) );
        press( LEFT_SOFT );
        backToMainMenu();
    }

    @Test
    public void t10BuyOpensThePurchaseUrl() throws Exception {
        String[] requested = { "" };
        // The emulator reports the platform request as a message whose text holds the URL.
        Message.addListener( ( level, title, text, error ) -> requested[0] = text );
        choose( 1 );
        waitFor( "the request for the jad's URL", () -> requested[0].indexOf( "http://localhost/test-buy" ) >= 0 );
        assertFalse( "painting waits for the next key", getFlag( "needsRepaint" ) );
        press( RIGHT );
        assertTrue( getFlag( "needsRepaint" ) );
    }

    @Test
    public void t11CheatCodeTogglesUnlockAll() throws Exception {
        // The character codes of '*', '#', '1' and '3'. The first entry opens every move (mask
        // 65535) and 10 levels, and the second entry sets both back to 1.
        int[] code = { 42, 35, 49, 51 };
        for ( int key : code ) {
            press( key );
        }
        assertEquals( 65535, st( "Actor", "unlockedMoves" ) );
        assertEquals( 10, mc( "unlockedLevels" ) );
        waitFor( "message gone", () -> mc( "state" ) == 6 );
        for ( int key : code ) {
            press( key );
        }
        assertEquals( 1, st( "Actor", "unlockedMoves" ) );
        assertEquals( 1, mc( "unlockedLevels" ) );
        waitFor( "message gone", () -> mc( "state" ) == 6 );
    }

    @Test
    public void t12ExitAsksThenEndsTheMidlet() throws Exception {
        choose( 8 );
        waitFor( "exit page", () -> mc( "currentPage" ) == 6 );
        // Slot 1 is Yes and slot 2 is No, so KEY_5 here returns to the menu, and UP then KEY_5
        // later confirms the exit.
        assertEquals( "No is preselected", 2, mc( "currentSlot" ) );
        press( KEY_5 );
        waitFor( "main menu", () -> mc( "currentPage" ) == 0 );
        choose( 8 );
        waitFor( "exit page", () -> mc( "currentPage" ) == 6 );
        press( UP );
        press( KEY_5 );
        waitFor( "game loop ended", () -> mc( "state" ) == 0 );
        // cMIDlet.destroyApp runs when the loop ends, and the bridge then no longer holds this
        // MIDlet.
        waitFor( "MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet );
    }

    @Test
    public void t13NextStartReadsTheOptionsBackAndThePickedLanguageGivesItsTexts() throws Exception {
        // The record store is kept in memory in this JVM, so the record saved by t06 is still
        // there for the new launch.
        startGame();
        // UP from English wraps to the last entry, Spanish (4).
        press( UP );
        press( RIGHT_SOFT );
        waitFor( "music prompt", () -> mc( "state" ) == 6 && mc( "currentPage" ) == 7 );
        assertEquals( "music on is preselected", 1, mc( "currentSlot" ) );
        assertFalse( getFlag( "hintsOn" ) );
        assertFalse( getFlag( "vibrateOn" ) );
        assertEquals( "Spanish, the entry above English", 4, st( "Language", "language" ) );
        // Strings.get maps table 0 under language 4 to table 2 + 2 * 4 + 0 = 10. Setting the
        // language back to 0 reads table 0, so different texts show that the Spanish table was
        // loaded.
        String prompt = text( 0, 30 );
        setSt( "Language", "language", 0 );
        assertNotEquals( "the prompt comes from the Spanish table, not the English one", text( 0, 30 ), prompt );
    }
}
