/**
 * Debug output. A MIDlet's System.out goes to the emulator's log window.
 */
public final class Log {
    public static void debug(String message) {
        // Callers still pay for building the message even when nobody sees the output.
        System.out.println(message);
    }
}
