/*
 * Checks the settings record round trip through GameState on MidpDevice's in-memory stores. A
 * writer's data reaches the store only on flushRecords, and a later write replaces record 1 rather
 * than adding a record.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.Test;

public class GameStateTest {
    /**
     * MidpDevice.init deletes every store, so each test starts with no settings record.
     */
    @Before
    public void device() {
        MidpDevice.init();
    }

    @Test
    public void settingsRecordIsWrittenOnFlushAndReadBack() throws Exception {
        assertNull("no settings store before the first save", GameState.openRecord("settings"));
        DataOutputStream out = GameState.createRecordWriter("settings");
        out.writeInt(1);
        assertNull("nothing is stored before the flush", GameState.openRecord("settings"));
        GameState.flushRecords();
        DataInputStream in = GameState.openRecord("settings");
        assertEquals(1, in.readInt());
        GameState.flushRecords();
        GameState.createRecordWriter("settings").writeInt(0);
        GameState.flushRecords();
        in = GameState.openRecord("settings");
        assertEquals("record 1 is overwritten, not added", 0, in.readInt());
        assertEquals(-1, in.read());
        GameState.flushRecords();
    }
}
