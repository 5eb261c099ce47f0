/*
 * Contract for a screen driven by the game thread: entered when it becomes current, then ticked,
 * updated and painted each frame, with key and command callbacks.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface BasicScreen {
    public void tick();

    public void enter();

    public void update(int delta, int time);

    public void paint(Graphics g, boolean fullRedraw);

    public void keyPressed(int keyCode, int action);

    public void keyReleased(int keyCode, int action);

    public void keyRepeated(int keyCode, int action);

    public void handleCommand(Command command);
}
