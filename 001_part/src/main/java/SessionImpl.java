/*
 * Adapts a MIDP Canvas to GameDisplay. Paint, key and command callbacks are forwarded to the bound
 * GameMIDlet, and any Throwable from those handlers is swallowed, so the callback returns
 * normally. Hiding the canvas pauses the game and showing it resumes the game, unless a one-shot
 * flag set through setPaused suppresses the next such event. Soft keys are kept in two slots, one
 * for the positive command types and one for the negative ones. bindMidlet must run before any
 * event arrives, since each forwarder dereferences game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SessionImpl extends Canvas implements GameDisplay, CommandListener {
    protected GameMIDlet game = null;
    private Command primaryCommand = null;
    private Command secondaryCommand = null;
    private Command extraCommand = null;
    private boolean ignoreShow = false;
    private boolean ignoreHide = false;

    public void bindMidlet(GameMIDlet midlet) {
        // Registers this canvas as its own listener, so that commandAction reaches the game.
        game = midlet;
        this.setCommandListener(this);
    }

    public void paint(Graphics g) {
        try {
            game.paintCanvas(g);
        } catch (Throwable e) {
        }

    }

    protected void keyPressed(int keyCode) {
        try {
            game.onKeyPressed(keyCode);
        } catch (Throwable e) {
        }

    }

    protected void keyRepeated(int keyCode) {
        try {
            game.onKeyRepeated(keyCode);
        } catch (Throwable e) {
        }

    }

    protected void keyReleased(int keyCode) {
        try {
            game.onKeyReleased(keyCode);
        } catch (Throwable e) {
        }

    }

    protected void hideNotify() {
        try {
            // A hide announced by setPaused(false) is consumed here once instead of pausing the
            // game.
            if (ignoreHide) {
                ignoreHide = false;
            } else {
                Log.debug("SumeaBasicCanvas.hideNotify - pauseApp");
                game.pauseApp();
            }
        } catch (Throwable e) {
        }

    }

    protected void showNotify() {
        try {
            if (ignoreShow) {
                ignoreShow = false;
            } else {
                game.resume();
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Setting ignoreShow before setCurrent makes the showNotify that follows skip resume;
     * passing false makes the next hideNotify skip pauseApp.
     */
    public void setPaused(boolean show) {
        if (show) {
            ignoreShow = true;
            // The flag is set before setCurrent, so it is already in place when the resulting
            // showNotify runs.
            Display.getDisplay(game).setCurrent(this);
        } else {
            ignoreHide = true;
        }
    }

    public void setSoftKey(Command command, Image noIcon) {
        // Adding to a filled slot first removes the previous command from the canvas. For example,
        // setting BACK after EXIT leaves only BACK on screen. Types outside both groups are added
        // without replacing anything, and the icon argument is ignored.
        switch(command.getCommandType()) {
        case Command.SCREEN:
        case Command.OK:
        case Command.HELP:
        case Command.ITEM:
            if (primaryCommand != null) {
                this.removeCommand(primaryCommand);
            }

            primaryCommand = command;
            break;
        case Command.BACK:
        case Command.CANCEL:
        case Command.STOP:
        case Command.EXIT:
            if (secondaryCommand != null) {
                this.removeCommand(secondaryCommand);
            }

            secondaryCommand = command;
            break;
        default:
            break;
        }

        this.addCommand(command);
    }

    public void removeSoftKey(Command command) {
        // A slot is cleared only when it holds this exact instance, but removeCommand runs either
        // way.
        if (command == secondaryCommand) {
            secondaryCommand = null;
        } else if (command == primaryCommand) {
            primaryCommand = null;
        }

        this.removeCommand(command);
    }

    public void commandAction(Command command, Displayable displayable) {
        game.onCommand(command);
    }
}
