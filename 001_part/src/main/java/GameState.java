/*
 * Holds the game's global state in static fields: the current and next state ids, a selection
 * index, a redraw flag, and indexed int, counter and string slots. It also reads and writes the
 * first record of a named record store through one shared slot. A write is a sequence:
 * createRecordWriter returns a stream into memory, the caller writes to it, and flushRecords
 * commits the bytes to the store and closes the open streams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameState {
    private static int state = 0;
    /**
     * Starts at 5, which GameMIDlet.pickScreen treats like any unknown value, keeping the current
     * screen.
     */
    private static int nextState = 5;
    public static int selection = 0;
    public static int[] screenSelections;
    public static boolean redraw;
    public static String message;
    public static int value;
    /**
     * One shared slot for a pending write and an open read; a second createRecordWriter before
     * flushRecords replaces the first buffer.
     */
    private static String recordName;
    private static ByteArrayOutputStream recordBuffer;
    private static DataOutputStream recordWriter;
    private static DataInputStream recordReader;
    private static int[] intValues;
    private static int[] counters;
    private static String[] strings;

    public static void setIntValue(int index, int newValue) {
        intValues[index] = newValue;
    }

    public static int getIntValue(int index) {
        return intValues[index];
    }

    public static void setCounter(int index, int newValue) {
        counters[index] = newValue;
    }

    public static int getCounter(int index) {
        return counters[index];
    }

    public static void setString(int index, String string) {
        strings[index] = string;
    }

    public static String getString(int index) {
        return strings[index];
    }

    public static void setState(int newState) {
        state = newState;
    }

    public static int getState() {
        return state;
    }

    public static void setNextState(int newState) {
        nextState = newState;
    }

    public static int getNextState() {
        return nextState;
    }

    public static DataInputStream openRecord(String name) {
        try {
            // Opens the store without creating it, so a missing store throws and null is returned,
            // which callers treat as no saved data. Record 1 is copied into memory, so the store
            // is closed straight away.
            RecordStore recordStore = RecordStore.openRecordStore(name, false);
            recordReader = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            recordReader = null;
        }
        return recordReader;
    }

    public static DataOutputStream createRecordWriter(String name) {
        try {
            recordName = name;
            recordBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBuffer);
        } catch (Exception exception) {
            // empty catch block
        }
        return recordWriter;
    }

    /**
     * Also closes the reader from openRecord, so a read should be followed by this call too.
     */
    public static void flushRecords() {
        try {
            if (recordBuffer != null) {
                GameState.writeRecord();
            }
            if (recordWriter != null) {
                recordWriter.close();
                recordWriter = null;
            }
            if (recordReader != null) {
                recordReader.close();
                recordReader = null;
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }

    private static void writeRecord() {
        try {
            byte[] data = recordBuffer.toByteArray();
            recordBuffer.close();
            // Cleared before the store is opened, so a failed write is not retried by a later
            // flush.
            recordBuffer = null;
            // Creates the store if needed. An existing first record is overwritten, and an empty
            // store gets its first record, which RMS numbers 1.
            RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            // empty catch block
        }
    }

    static {
        redraw = false;
        message = null;
        value = 0;
        recordName = null;
        recordBuffer = null;
        recordWriter = null;
        recordReader = null;
        // Slot counts are 12 int values, 23 counters and 1 string; an index outside these throws
        // ArrayIndexOutOfBoundsException.
        intValues = new int[12];
        counters = new int[23];
        strings = new String[1];
    }
}
