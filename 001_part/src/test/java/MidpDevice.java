import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: gives MicroEmulator's own MIDP implementation (Image, Font, RecordStore, Display)
 * a device in this JVM, as its Headless launcher does, with record stores kept in memory.
 */
public final class MidpDevice {
    /**
     * One emulator for the whole JVM, built on first use and reused.
     */
    private static Common emulator;

    /** Sets the device up once; later calls only clear the record stores. */
    public static synchronized Common init() {
        return setUp(null);
    }

    /**
     * Starts a MIDlet of the suite as the emulator does (startApp included), loaded by this JVM's
     * class loader so that a test sees the same static state, and returns it.
     */
    public static synchronized MIDlet start(String midletClass) {
        setUp(midletClass);
        emulator.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The display of the running MIDlet: keyPressed/keyReleased, getCurrent, paint. */
    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key on the running MIDlet and gives its event thread time to run. */
    public static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // Gives the MIDlet's event thread 100 ms to handle the key.
        Thread.sleep(100);
    }

    private static Common setUp(String midletClass) {
        try {
            if (emulator == null) {
                // Takes the Common that Headless builds, from its private field, instead of
                // launching the emulator's window.
                Field field = Headless.class.getDeclaredField("emulator");
                field.setAccessible(true);
                emulator = (Common) field.get(new Headless());
            }
            List<String> params = new ArrayList<String>();
            // Record stores live in memory, so nothing is left behind on disk.
            params.add("--rms");
            params.add("memory");
            if (midletClass != null) {
                // MIDlet classes come from the system class loader, the same one the tests use, so
                // both see the same statics.
                params.add("--appclassloader");
                params.add("system");
                params.add(midletClass);
            }
            emulator.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            // Every init and start deletes all stores. A restart that keeps them calls initMIDlet
            // itself.
            String[] stores = emulator.getRecordStoreManager().listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                emulator.getRecordStoreManager().deleteRecordStore(stores[i]);
            }
            return emulator;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
