import javax.microedition.midlet.MIDlet;

// The MIDlet of the 2D game. The canvas starts its own thread and intro; this class only hands
// the life cycle on to it.
public final class cMIDlet extends MIDlet {
    public static cMIDlet app;
    private MainCanvas canvas;
    private boolean destroyed;

    protected void startApp() {
        // The MainCanvas constructor reads app, so it is set first.
        if ( canvas == null ) {
            app = this;
            canvas = new MainCanvas();
            return;
        }
        // A later startApp reuses the canvas rather than building a second one.
        canvas.requestRestore();
        canvas.refresh();
    }

    protected void pauseApp() {
        // This runs only after startApp, so canvas is already set.
        canvas.pauseAndRelease();
    }

    // Also called by the game on exit. State 0 ends the game loop, which saves and calls this
    // again, so only the first call acts.
    protected void destroyApp( boolean unconditional ) {
        if ( destroyed ) {
            return;
        }
        destroyed = true;
        // Set before notifyDestroyed, so the game loop stops even when the platform makes this
        // call.
        MainCanvas.state = 0;
        MainCanvas.stopMusic();
        notifyDestroyed();
    }
}
