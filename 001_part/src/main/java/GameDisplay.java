/*
 * Contract for a game screen: MIDlet binding, pause state, soft-key commands and mapping key codes
 * to game actions.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public interface GameDisplay
{
  public void bindMidlet(GameMIDlet midlet);
  public void setPaused(boolean show);
  public void setSoftKey(Command cmd, Image img);
  public void addCommand(Command cmd);
  public void removeSoftKey(Command cmd);
  public int getGameAction(int keyCode);
}
