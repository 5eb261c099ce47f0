/**
 * A Screen2 with lifecycle hooks. GameMIDlet calls attach from its constructor and shutdown on
 * quit.
 */
public interface Screen
extends Screen2 {
    public void attach(GameMIDlet var1, MenuCanvas var2, GameDisplay var3);

    public void shutdown();

    public int performAction(int var1, int[] var2, String var3);
}
