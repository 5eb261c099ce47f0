/**
 * A BasicScreen with lifecycle hooks. GameMIDlet calls attach from its constructor and shutdown on
 * quit.
 */
public interface Screen
extends BasicScreen {
    public void attach(GameMIDlet midlet, MenuCanvas menu, GameDisplay display);

    public void shutdown();

    public int performAction(int track, int[] score, String text);
}
