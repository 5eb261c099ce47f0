import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.microemu.MIDletEntry;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;

/**
 * Starts MicroEmulator 2.0.4 on the suite's launcher, or straight into one of its MIDlets:
 * java -cp target/microemulator.jar:target/suite-m3g.jar tools/Emulator.java [target/suite.jad [MIDlet]]
 * The emulator opens the jad again each time its launcher starts a MIDlet, which resets the
 * launcher to its first MIDlet; forgetting the jad's name once it is open keeps the choice.
 * What ends a launcher (the jad's opening, a MIDlet's start) runs on that launcher's event thread,
 * as a key press would, so that no paint of the launcher runs while its display goes.
 */
public class Emulator {
    public static void main(String[] args) throws Exception {
        org.microemu.app.Main.main(new String[0]);
        // The emulator opens the jad by URL, so the path becomes a file: URI.
        String jad = new File(args.length > 0 ? args[0] : "target/suite.jad").toURI().toString();
        // Waiting means the new launcher exists before its private fields are read below.
        onEventThread(() -> Common.openMIDletUrlSafe(jad)).await();
        Object common = field(Common.class, "instance").get(null);
        field(Common.class, "midletClassOrUrl").set(common, null);
        if (args.length > 1) {
            Launcher launcher = (Launcher) field(Common.class, "launcher").get(null);
            Vector entries = (Vector) field(Launcher.class, "midletEntries").get(null);
            // the awaited opening started the new launcher, so its list is there
            List list = (List) field(Launcher.class, "menuList").get(launcher);
            for (int i = 0; i < entries.size(); i++) {
                if (((MIDletEntry) entries.elementAt(i)).getName().equals(args[1])) {
                    // Selecting the entry first makes SELECT_COMMAND start that MIDlet, as
                    // choosing it on screen would.
                    list.setSelectedIndex(i, true);
                    onEventThread(() -> launcher.commandAction(List.SELECT_COMMAND, list));
                }
            }
        }
    }

    private static CountDownLatch onEventThread(Runnable task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The launcher is read on each call, so once the jad is open this is the new one.
        Display.getDisplay((Launcher) field(Common.class, "launcher").get(null)).callSerially(() -> {
            task.run();
            done.countDown();
        });
        return done;
    }

    private static Field field(Class owner, String name) throws Exception {
        // These fields are private to the emulator, so access has to be forced.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
