/*
 * Drives the EAS3D MIDlet in MicroEmulator through keys and soft keys, and checks the language,
 * sound, menu, options, help, name entry, More games, pause and exit flows. Results are read by
 * polling GameState, DialogManager, the MIDlet's flowState and the current Displayable's commands.
 * One MIDlet is booted on demand by menu() and kept in the static midlet field; atMenu records
 * that the boot reached the main menu. Tests that restart or quit clear atMenu so the next menu()
 * boots again. Every helper waits for a visible result before the next input, because key and
 * command events are handled on the emulator's event thread.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import static org.junit.Assert.*;
import org.junit.AfterClass;
import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;

/**
 * The 3D game's framework jobs, driven through EAS3D as the emulator starts it: keys and soft keys
 * go through SessionImpl to GameMIDlet, MenuCanvas reads the "m" script and DialogManager draws.
 * The menu tests share one boot and each ends on the main menu.
 */
public class EAS3DMenuTest {
    /**
     * The running MIDlet, or null once stop has destroyed it or the exit test has let it quit.
     */
    private static EAS3D midlet;
    /**
     * True only after a boot reached the main menu; menu() reboots when it is false or when the
     * state is no longer 1.
     */
    private static boolean atMenu;

    /**
     * A check polled by waitFor; it may throw, so reflection and record reads can go inside it.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 20 ms for up to 30 s and fails with the description on timeout; a condition that
     * already holds returns at once.
     */
    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Command command(String label) throws Exception {
        Displayable current = MidpDevice.display().getCurrent();
        // Displayable has no public getCommands in the MIDP API, so the emulator's method is
        // reached by reflection and its result cast to a Vector of the screen's commands.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(current);
        for (int i = 0; i < list.size(); i++) {
            Command c = (Command) list.elementAt(i);
            // Labels must match exactly, in the screen's own language, as the German test shows;
            // the first match is returned.
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        // Null tells callers the current screen does not offer that command yet.
        return null;
    }

    /**
     * Waits for the command to exist, fires it through the display as its soft key would, then
     * sleeps 100 ms for the handler to run.
     */
    static void soft(final String label) throws Exception {
        waitFor("soft key " + label, () -> command(label) != null);
        MidpDevice.display().commandAction(command(label), MidpDevice.display().getCurrent());
        Thread.sleep(100);
    }

    /**
     * Codes go in order, each pressed and released with MidpDevice's 100 ms pause; no result is
     * awaited.
     */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            MidpDevice.press(code);
        }
    }

    /** Starts EAS3D on empty record stores (or restarts it on the stores it left) up to the language list. */
    static void start(boolean keepStores) throws Exception {
        // Any running MIDlet is destroyed first, so only one instance drives the shared static
        // state.
        stop();
        // Restarting through the emulator's initMIDlet keeps the stores, whereas MidpDevice.start
        // would delete every record store first.
        if (keepStores) {
            Field emulator = MidpDevice.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common) emulator.get(null)).initMIDlet(true);
            midlet = (EAS3D) MIDletBridge.getCurrentMIDlet();
        } else {
            midlet = (EAS3D) MidpDevice.start("EAS3D");
        }
        // flowState 1 is the language list; it is 2, the sound prompt, when a language is already
        // stored.
        waitFor("the first flow state", () -> midlet.flowState > 0);
    }

    /** From the language list through the sound prompt (no sound) and the boot into the main menu. */
    static void bootToMenu() throws Exception {
        // Select takes the highlighted language and No answers the sound prompt, so the menu tests
        // run with sound off.
        start(false);
        soft("Select");
        soft("No");
        waitFor("the main menu", () -> {
            // Key 0 is pressed on every poll to skip the splash and loading screens until the menu
            // is ready.
            MidpDevice.press(Canvas.KEY_NUM0);
            return GameState.getNextState() == 0 && command("Select") != null;
        });
        atMenu = true;
    }

    static void stop() throws Exception {
        if (midlet != null) {
            // destroyApp(true) through MIDletBridge runs the MIDlet's own shutdown, as the
            // emulator does on quit.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            midlet = null;
        }
        atMenu = false;
    }

    static void menu() throws Exception {
        // A test that left the menu elsewhere, or a state other than 1, forces a fresh boot.
        if (!atMenu || GameState.getState() != 1) {
            bootToMenu();
        }
    }

    /** Selects main-menu item n (0 New game .. 5 Exit), counting Continue when it is shown. */
    static void choose(int n) throws Exception {
        // While Continue is shown every item moves down by one. For example, choose(2) selects
        // index 3 with Continue shown and 2 without; choose(-1) then picks Continue.
        select(n + (GameState.getCounter(6) == 0 ? 1 : 0));
    }

    /** Moves the list's cursor to item target, waiting for each step, and selects the item. */
    static void select(int target) throws Exception {
        // GameState.selection is the highlighted index. Each step presses 8 to go down or 2 to go
        // up and waits for the index to change before the next key.
        while (GameState.selection != target) {
            int from = GameState.selection;
            keys(from < target ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
            waitFor("the cursor to move", () -> GameState.selection != from);
        }
        // Key 5 selects the highlighted item.
        keys(Canvas.KEY_NUM5);
    }

    @AfterClass
    public static void quit() throws Exception {
        stop();
    }

    @Test
    public void mainMenuMovesSelectsAndGoesBack() throws Exception {
        menu();
        // Up is pressed until the top, then once more, to check that the cursor stops there and
        // does not wrap.
        while (GameState.selection > 0) {
            keys(Canvas.KEY_NUM2);
        }
        keys(Canvas.KEY_NUM2);
        assertEquals("the cursor stops at the top", 0, GameState.selection);
        // The Options item's index, 2 or 3 with Continue shown; after Back the cursor must still
        // be on it.
        int options = 2 + (GameState.getCounter(6) == 0 ? 1 : 0);
        choose(2);
        waitFor("the options list", () -> GameState.getState() == 2 && command("Back") != null);
        toMain();
        assertEquals("the cursor is kept per screen", options, GameState.selection);
    }

    @Test
    public void firstRunLanguageChoiceIsRememberedAfterQuit() throws Exception {
        start(false);
        assertEquals("the language list comes first", 1, midlet.flowState);
        // Up at the top does nothing, so down lands on the second language, index 1, which int
        // value 2 must hold after the restart.
        keys(Canvas.KEY_NUM2, Canvas.KEY_NUM8);
        // the soft key names the highlighted language in its own words
        soft("Auswählen");
        waitFor("the sound prompt", () -> command("Ja") != null);
        stop();
        // On the kept stores the language list is skipped and the sound prompt still speaks
        // German.
        start(true);
        waitFor("the sound prompt", () -> command("Ja") != null);
        assertEquals("the list is skipped", 2, midlet.flowState);
        assertEquals(1, GameState.getIntValue(2));
        stop();
    }

    @Test
    public void soundPromptSwitchesSound() throws Exception {
        // Each half starts on fresh stores: Yes gives int value 3 = 0 and the loader's sound on,
        // No gives 1 and sound off; flowState 3 follows the prompt.
        start(false);
        soft("Select");
        soft("Yes");
        waitFor("the boot", () -> midlet.flowState == 3);
        assertEquals(0, GameState.getIntValue(3));
        assertTrue(soundEnabled());
        start(false);
        soft("Select");
        soft("No");
        waitFor("the boot", () -> midlet.flowState == 3);
        assertEquals(1, GameState.getIntValue(3));
        assertFalse(soundEnabled());
        stop();
    }

    static boolean soundEnabled() throws Exception {
        // LoaderImpl keeps the switch in a private field, read by reflection from the MIDlet's
        // loader.
        Field enabled = LoaderImpl.class.getDeclaredField("soundEnabled");
        enabled.setAccessible(true);
        return enabled.getBoolean(midlet.loader);
    }

    @Test
    public void splashAndLoadingEndInTheMenuOnceTheLevelLoads() throws Exception {
        start(false);
        soft("Select");
        soft("No");
        // The private phase field is read by reflection: 0 on the splash, 1 on the loading screen
        // and 3 once the menu is up.
        Field phase = EAS3D.class.getDeclaredField("phase");
        phase.setAccessible(true);
        waitFor("the splash", () -> phase.getInt(midlet) == 0);
        keys(Canvas.KEY_NUM0);
        waitFor("the loading screen", () -> phase.getInt(midlet) == 1);
        keys(Canvas.KEY_NUM0);
        waitFor("the main menu", () -> GameState.getNextState() == 0 && command("Select") != null);
        assertEquals(3, phase.getInt(midlet));
        // The test ends on the main menu, so it marks the boot as reusable.
        atMenu = true;
    }

    @Test
    public void optionCyclingSwitchesSoundAtOnce() throws Exception {
        menu();
        openOptions();
        assertFalse(soundEnabled());
        // Right (6) on the first option turns sound on and left (4) turns it off, each applied to
        // the loader without leaving the list.
        keys(Canvas.KEY_NUM6);
        waitFor("sound on", () -> GameState.getIntValue(3) == 0 && soundEnabled());
        keys(Canvas.KEY_NUM4);
        waitFor("sound off", () -> GameState.getIntValue(3) == 1 && !soundEnabled());
        toMain();
    }

    static void openOptions() throws Exception {
        choose(2);
        waitFor("the options list", () -> GameState.getState() == 2 && command("Back") != null);
        // The options list keeps its last cursor, so it is moved back to item 0.
        while (GameState.selection != 0) {
            keys(Canvas.KEY_NUM2);
        }
    }

    static void toMain() throws Exception {
        soft("Back");
        waitFor("the main menu", () -> GameState.getState() == 1 && command("Exit") != null);
    }

    @Test
    public void languageListInTheMenuStoresTheChoice() throws Exception {
        menu();
        openOptions();
        // Down then select opens the language list, state 14, whose cursor must start on the
        // stored language, int value 2.
        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        waitFor("the language list", () -> GameState.getState() == 14 && command("Select") != null);
        assertEquals("the current language is highlighted", GameState.getIntValue(2), GameState.selection);
        // left and right on the second language change nothing
        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM5);
        waitFor("the options list", () -> GameState.getState() == 2 && command("Back") != null);
        // Int value 2 is reset to 0 so later tests see the first language's labels such as Select
        // and Back.
        assertEquals(1, GameState.getIntValue(2));
        GameState.setIntValue(2, 0);
        toMain();
    }

    @Test
    public void helpTextPagesAndLeavesAfterTheLastPage() throws Exception {
        menu();
        choose(3);
        waitFor("the help text", () -> GameState.getState() == 3 && DialogManager.ready);
        assertFalse(DialogManager.isLastPage());
        keys(Canvas.KEY_NUM8);
        waitFor("page 2", () -> DialogManager.pageIndex == 1);
        keys(Canvas.KEY_NUM2);
        waitFor("page 1 again", () -> DialogManager.pageIndex == 0);
        while (!DialogManager.isLastPage()) {
            int page = DialogManager.pageIndex;
            keys(Canvas.KEY_NUM8);
            waitFor("the next page", () -> DialogManager.pageIndex == page + 1);
        }
        keys(Canvas.KEY_NUM8);
        waitFor("the main menu", () -> GameState.getState() == 1 && command("Exit") != null);
    }

    @Test
    public void nameEntryTakesMultiTapLettersAndClear() throws Exception {
        menu();
        openOptions();
        // Item 2 of the options opens name entry, state 7.
        select(2);
        waitFor("the name entry", () -> GameState.getState() == 7 && command("OK") != null);
        // Two presses of 2 cycle to B, then 6 starts a new letter, M.
        keys(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM6);
        waitFor("BM typed", () -> "BM".equals(GameState.getString(0)));
        // Clear removes M; the 6 pressed next must start a new M instead of cycling the removed
        // one, so the name reads BM again.
        soft("Clear");
        waitFor("B left", () -> "B".equals(GameState.getString(0)));
        keys(Canvas.KEY_NUM6);
        waitFor("a key after Clear", () -> !"B".equals(GameState.getString(0)));
        assertEquals("6 after Clear starts a new letter", "BM", GameState.getString(0));
        soft("OK");
        waitFor("the options list", () -> GameState.getState() == 2 && command("Back") != null);
        toMain();
    }

    /**
     * The last text passed to the emulator's Message listener, written by the listener and read
     * after the menu returns.
     */
    static String requested = "";

    @Test
    public void moreGamesOpensTheDownloadUrlAndReturns() throws Exception {
        menu();
        // The listener keeps the text of each message; after Yes it must contain download past its
        // first character.
        Message.addListener((level, title, text, error) -> requested = text);
        choose(4);
        waitFor("the confirmation", () -> GameState.getState() == 9 && command("Yes") != null);
        soft("Yes");
        waitFor("the main menu", () -> GameState.getState() == 1 && command("Exit") != null);
        assertTrue(requested, requested.indexOf("download") > 0);
    }

    @Test
    public void pauseReturnsFromPlayToTheMenuAndResumeShowsIt() throws Exception {
        menu();
        choose(0);
        soft("Yes");
        waitFor("play", () -> GameState.getState() == 4 && command("Menu") != null);
        // pauseApp then startApp, as on suspend and resume: the game comes back to the main menu
        // with Continue on offer.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor("the main menu", () -> GameState.getState() == 1 && command("Exit") != null);
        assertEquals("continue is offered", 0, GameState.getCounter(6));
        // Stopping here makes the next menu() boot afresh.
        stop();
    }

    @Test
    public void exitAsksAndQuitsOnNo() throws Exception {
        menu();
        // Exit is item 5 and its confirmation is state 10; No there quits, seen as next state 4.
        choose(5);
        waitFor("the confirmation", () -> GameState.getState() == 10 && command("No") != null);
        soft("No");
        waitFor("the quit", () -> GameState.getNextState() == 4);
        // The settings record exists once the quit has saved it; the read is ended with
        // flushRecords.
        waitFor("the settings saved on quit", () -> GameState.openRecord("settings") != null);
        GameState.flushRecords();
        // The MIDlet quit by itself, so it is dropped without destroyApp and the next menu() boots
        // again.
        midlet = null;
        atMenu = false;
    }
}
