/*
 * Plays EAS3D runs end to end in the emulator through EAS3DMenuTest's static helpers and its
 * shared boot. Three of the four tests call menu() first, drive keys and soft keys, and poll
 * GameState, DialogManager and the current screen's commands. They end on the main menu so the
 * next test can reuse the MIDlet. The OpenLevels test instead restarts on fresh stores and stops
 * the MIDlet itself. Each openRecord or createRecordWriter here is followed by flushRecords before
 * the game uses the store again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.*;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The 3D game's run-side jobs through EAS3D as the emulator starts it, driven with the menu
 * helpers of EAS3DMenuTest.
 */
public class EAS3DGameTest {

    /**
     * Drops the MIDlet shared with EAS3DMenuTest once this class is done, so the next class's
     * menu() boots afresh.
     */
    @AfterClass
    public static void quit() throws Exception {
        EAS3DMenuTest.stop();
    }

    /**
     * Starts a run from the main menu: item 0, then Yes on the state-8 confirmation. It returns
     * once state 4 shows resource text 19, read from DialogManager's private text field.
     */
    static void play() throws Exception {
        EAS3DMenuTest.choose(0);
        EAS3DMenuTest.waitFor("the confirmation", () -> GameState.getState() == 8 && EAS3DMenuTest.command("Yes") != null);
        EAS3DMenuTest.soft("Yes");
        EAS3DMenuTest.waitFor("the opening text", () -> GameState.getState() == 4 && DialogManager.ready
                && ResourceLoader.getText(19).equals(GameSceneTest.field(DialogManager.class, "text")));
    }

    @Test
    public void newGameConfirmationNoGoesBackToTheMenu() throws Exception {
        EAS3DMenuTest.menu();
        EAS3DMenuTest.choose(0);
        EAS3DMenuTest.waitFor("the confirmation", () -> GameState.getState() == 8 && EAS3DMenuTest.command("No") != null);
        EAS3DMenuTest.soft("No");
        EAS3DMenuTest.waitFor("the main menu", () -> GameState.getState() == 1 && EAS3DMenuTest.command("Exit") != null);
    }

    @Test
    public void menuSoftKeyLeavesTheRunAndContinueReopensIt() throws Exception {
        EAS3DMenuTest.menu();
        play();
        EAS3DMenuTest.soft("Menu");
        EAS3DMenuTest.waitFor("the main menu", () -> GameState.getState() == 1 && EAS3DMenuTest.command("Exit") != null);
        // Counter 6 at 0 means Continue is listed, so choose(-1) below maps to select(0), Continue
        // itself.
        assertEquals("continue is offered", 0, GameState.getCounter(6));
        EAS3DMenuTest.choose(-1);
        EAS3DMenuTest.waitFor("the run again", () -> GameState.getState() == 4 && DialogManager.ready
                && EAS3DMenuTest.command("Menu") != null);
        assertEquals(1, GameState.getIntValue(7));
        EAS3DMenuTest.soft("Menu");
        EAS3DMenuTest.waitFor("the main menu", () -> GameState.getState() == 1 && EAS3DMenuTest.command("Exit") != null);
    }

    @Test
    public void runScoreGoesIntoTheHighScoreTable() throws Exception {
        EAS3DMenuTest.menu();
        // One 16 and one 15 in a combo, banked by clearEffects, end the run with the 1100 that the
        // first HoF row must hold.
        Effects.startEffect(19);
        Effects.play(16);
        Effects.play(15);
        Effects.clearEffects();
        // The record is read as a UTF string, a second UTF string that must be a single space,
        // then the row's int score; only the first row is read.
        DataInputStream in = GameState.openRecord("HoF");
        in.readUTF();
        assertEquals(" ", in.readUTF());
        assertEquals("first row", 1100, in.readInt());
        GameState.flushRecords();
        GameState.setIntValue(8, 1);
        EAS3DMenuTest.choose(1);
        // The table is state 6; it is ready once DialogManager's text holds 1100 past its first
        // character.
        EAS3DMenuTest.waitFor("the table", () -> GameState.getState() == 6
                && String.valueOf(GameSceneTest.field(DialogManager.class, "text")).indexOf("1100") > 0);
        EAS3DMenuTest.soft("Menu");
        EAS3DMenuTest.waitFor("the main menu", () -> GameState.getState() == 1 && EAS3DMenuTest.command("Exit") != null);
    }

    @Test
    public void openLevelsRecordIsCreatedOnFirstStartAndReadAfter() throws Exception {
        // On fresh stores the first start writes OpenLevels as ten bytes of 2.
        EAS3DMenuTest.start(false);
        DataInputStream in = GameState.openRecord("OpenLevels");
        for (int i = 0; i < 10; i++) {
            assertEquals(2, in.readByte());
        }
        GameState.flushRecords();
        // Overwrites the record with 0..9 and restarts on the kept stores, so counters 10..19 must
        // come from the record and not from the first-start default.
        DataOutputStream out = GameState.createRecordWriter("OpenLevels");
        for (int i = 0; i < 10; i++) {
            out.writeByte(i);
        }
        GameState.flushRecords();
        EAS3DMenuTest.start(true);
        for (int i = 0; i < 10; i++) {
            assertEquals(i, GameState.getCounter(10 + i));
        }
        EAS3DMenuTest.stop();
    }
}
