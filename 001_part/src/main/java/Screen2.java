import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Per-frame contract: tick, enter on a screen change, update, then paint. Key methods receive the
 * raw key code and its game action.
 */
public interface Screen2 {
    public void tick();

    public void enter();

    public void update(int var1, int var2);

    public void paint(Graphics var1, boolean var2);

    public void keyPressed(int var1, int var2);

    public void keyReleased(int var1, int var2);

    public void keyRepeated(int var1, int var2);

    public void handleCommand(Command var1);
}
