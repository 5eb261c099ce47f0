import java.io.File;
import java.lang.reflect.Field;

import org.microemu.app.Common;

/**
 * Starts MicroEmulator 2.0.4 on the suite's launcher:
 * java -cp target/microemulator.jar:target/suite-m3g.jar tools/Emulator.java [target/suite.jad]
 * The emulator opens the jad again each time its launcher starts a MIDlet, which resets the
 * launcher to its first MIDlet; forgetting the jad's name once it is open keeps the choice.
 */
public class Emulator {
    public static void main(String[] args) throws Exception {
        org.microemu.app.Main.main(new String[0]);
        Common.openMIDletUrlSafe(new File(args.length > 0 ? args[0] : "target/suite.jad").toURI().toString());
        Field instance = Common.class.getDeclaredField("instance");
        Field url = Common.class.getDeclaredField("midletClassOrUrl");
        instance.setAccessible(true);
        url.setAccessible(true);
        url.set(instance.get(null), null);
    }
}
