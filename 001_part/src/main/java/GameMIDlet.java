/*
 * Provides the MIDlet lifecycle and a single game thread for the game. The constructor builds the
 * display, sound loader, menu canvas and store, and reads the saved language. startApp starts the
 * thread, which stays in run until quitting is set. Each loop measures a smoothed frame time, then
 * either steps the boot flow through updateState and paintState while running is true, or asks
 * pickScreen for the screen matching GameState's next state. A new screen is entered on change,
 * then ticked, updated and repainted synchronously. Key and command callbacks go to the current
 * screen, or during boot to handleMenuKey and pendingCommand.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet with one game thread. While running is true it drives its own flow: -1 loads images,
 * 1 is the language list, 2 is the sound prompt, 3 is the boot via updateGame. After that it
 * dispatches to the BasicScreen chosen by GameState's next state.
 */
public abstract class GameMIDlet
extends MIDlet
implements Runnable,
BasicScreen {
    /**
     * Milliseconds since the last resetTiming, summed from raw, unclamped frame times; passed to
     * screens as time.
     */
    private int totalTime = -1;
    private long lastTimeMillis = -1L;
    private int sampleIndex = -1;
    /**
     * The last eight clamped frame times in a ring indexed by sampleIndex; sampleSum is kept equal
     * to their sum.
     */
    private int[] samples = null;
    private int sampleSum = -1;
    /**
     * Current screen; null during boot, which makes the run loop and input callbacks use the boot
     * flow.
     */
    private BasicScreen screen = null;
    protected GameDisplay display = null;
    protected SoundLoader loader = null;
    protected SumeaVibra vibra = null;
    protected MenuCanvas menuCanvas = null;
    protected Screen store = null;
    /**
     * Set by destroyApp, or by pickScreen on next state 4, and read by the game thread, hence
     * volatile; it ends the run loop.
     */
    private volatile boolean quitting = false;
    private boolean started = false;
    /**
     * When destroyApp started the quit, run skips notifyDestroyed.
     */
    private boolean destroyedBySystem = false;
    /**
     * Set by pauseApp and cleared by resume; the loop keeps sleeping without updates while it is
     * set.
     */
    private volatile boolean paused = false;
    /**
     * Makes shutdownResources run at most once.
     */
    private boolean resourcesReleased = false;
    private boolean fullRedraw = false;
    /**
     * True only inside requestRepaint, so paintCanvas ignores repaints the game thread did not
     * request.
     */
    private boolean inRepaint = false;
    private boolean unusedFlag = false;
    /**
     * False when no "settings" record exists, which is the only case where the language list is
     * shown.
     */
    private boolean hasSettings = true;
    private static Thread unusedThread = null;
    private static int unusedCounter = 0;
    private static boolean unusedStatic = false;
    /**
     * True from the first startApp until the boot ends; while it is true, pickScreen returns null.
     */
    private boolean running = false;
    public int flowState = -1;
    /**
     * Command queued by onCommand or the FIRE key during boot, and consumed by updateState on the
     * game thread.
     */
    private Command pendingCommand = null;
    private boolean screenInitialized = false;
    private Command selectCommand = null;
    private Command backCommand = null;
    private int languageIndex;
    private int languageCount;
    String[] selectLabels = null;
    private boolean languagesLoaded = false;
    private Thread gameThread = null;
    public static int screenWidth;
    public static int screenHeight;
    private static GameMIDlet instance;

    public GameMIDlet() {
    	// Set before anything else so getInstance works for code called during construction.
    	GameMIDlet.instance = this;
        try {
            this.samples = new int[8];
            this.resetTiming();
            this.display = Factory.createSession();
            GameMIDlet.screenWidth = ((Canvas)this.display).getWidth();
            GameMIDlet.screenHeight = ((Canvas)this.display).getHeight();
            this.loader = Factory.createLoader();
            this.menuCanvas = new MenuCanvas(this.display);
            // Reads back the language index that run saves into int value 2 on quit.
            DataInputStream dataInputStream = GameState.openRecord("settings");
            if (dataInputStream != null) {
                GameState.setIntValue(2, dataInputStream.readInt());
                dataInputStream.close();
            } else {
                this.hasSettings = false;
            }
            GameState.flushRecords();
            ResourceLoader.init();
            String[] languages = ResourceLoader.loadLanguages();
            // With only one language available, counter 2 is set to 1.
            if (languages.length == 1) {
                GameState.setCounter(2, 1);
            }
            DialogManager.setCounts(this.menuCanvas.getBorderStyles());
            GameState.setCounter(4, 1);
            this.store = Factory.createStore();
            this.store.attach(this, this.menuCanvas, this.display);
        } catch (Throwable throwable) {
            // empty catch block
        }
    }

    public static GameMIDlet getInstance() {
        return instance;
    }

    /**
     * Calls initGame, then closes ResourceLoader's streams, only on the first call.
     */
    private void shutdownResources() {
        if (!this.resourcesReleased) {
            this.initGame();
            ResourceLoader.closeStreams();
            this.resourcesReleased = true;
        }
    }

    /**
     * The first call does one-time setup and starts the game thread; later calls come after a
     * pause and only resume.
     */
    protected void startApp() {
        try {
            if (this.started) {
                this.resume();
            } else {
                this.running = true;
                this.loadSave();
                this.onStart();
                this.display.bindMidlet(this);
                this.display.setPaused(true);
                this.gameThread = new Thread(this);
                this.gameThread.start();
                this.started = true;
            }
        } catch (Throwable throwable) {
            // empty catch block
        }
    }

    /**
     * Stops all sounds, then lets the subclass react through onPause; the loop stops updating
     * until resume.
     */
    protected void pauseApp() {
        try {
            this.loader.stopAll();
            this.paused = true;
            this.onPause();
        } catch (Throwable throwable) {
            // empty catch block
        }
    }

    protected void resume() {
        try {
            // flowState is -1 both before the boot flow first runs and after it ends, so music
            // restarts here once the game is past boot.
            if (this.flowState == -1) {
                this.startMusic();
            }
            GameState.redraw = true;
            // Restarting the clock keeps the paused span out of the next frame time.
            this.lastTimeMillis = System.currentTimeMillis();
            this.paused = false;
            if (this.flowState != -1) {
                DialogManager.scroll(0);
            }
        } catch (Throwable throwable) {
            // empty catch block
        }
    }

    /**
     * Sets quitting and waits for the game thread, so the settings are saved and resources
     * released before this returns.
     */
    protected void destroyApp(boolean unconditional) {
        try {
            this.destroyedBySystem = true;
            this.quitting = true;
            if (this.gameThread != null) {
                this.gameThread.join();
                this.gameThread = null;
            }
        } catch (Throwable throwable) {
            // empty catch block
        }
    }

    public void run() {
        try {
            while (!this.quitting) {
                if (!this.paused) {
                    // The frame time is measured on every unpaused loop, whether or not a screen
                    // is current.
                    int delta = this.smoothedDelta();
                    // A screen picked since the last frame (the boot's end) is entered first.
                    BasicScreen picked = this.pickScreen();
                    if (this.screen != picked && picked != null) {
                        picked.enter();
                        this.resetTiming();
                    }
                    this.screen = picked;
                    if (this.screen != null) {
                        this.screen.tick();
                        // Picked again after tick, so a state change made during tick takes effect
                        // before update.
                        BasicScreen repicked = this.pickScreen();
                        if (this.screen != repicked) {
                            if (repicked != null) {
                                repicked.enter();
                                this.resetTiming();
                            }
                            this.screen = repicked;
                        } else if (this.screen == this.menuCanvas) {
                            this.syncSound();
                        }
                        if (!this.quitting && !this.paused) {
                            // preUpdate is skipped when the screen is this MIDlet itself.
                            if (this.screen != this) {
                                this.preUpdate(delta, this.totalTime);
                            }
                            this.screen.update(delta, this.totalTime);
                            this.requestRepaint();
                        }
                    } else if (this.running) {
                        // Boot path: runs while no screen is current and running is still true.
                        boolean repaint = this.updateState(delta, this.totalTime);
                        if (!this.quitting && !this.paused && repaint) {
                            this.requestRepaint();
                        }
                    }
                }
                try {
                    // A frame lasts at least 10 ms, the step the scenes floor their updates at;
                    // shorter frames would average to 0 ms and stop the game's clocks.
                    Thread.sleep(10);
                } catch (Exception exception) {
                    // empty catch block
                }
            }
            if (this.quitting) {
                this.loader.stopAll();
                // Saves the language index in its own record, which the constructor reads back on
                // the next launch; flushRecords writes it to the store.
                DataOutputStream dataOutputStream = GameState.createRecordWriter("settings");
                dataOutputStream.writeInt(GameState.getIntValue(2));
                dataOutputStream.close();
                GameState.flushRecords();
                this.onExit();
                this.releaseResources();
                this.store.shutdown();
                this.shutdownResources();
                // A system-initiated destroy already ends the MIDlet, so only a self-initiated
                // quit reports it.
                if (!this.destroyedBySystem) {
                    this.notifyDestroyed();
                }
            }
        } catch (Throwable throwable) {
            // empty catch block
        }
    }

    /**
     * serviceRepaints blocks until the paint is done, so inRepaint stays true for the whole of
     * paintCanvas.
     */
    public void requestRepaint() {
        this.inRepaint = true;
        Canvas canvas = (Canvas)this.display;
        canvas.repaint();
        canvas.serviceRepaints();
        this.inRepaint = false;
    }

    public void paintCanvas(Graphics graphics) {
        if (!this.inRepaint) {
            return;
        }
        if (this.screen != null) {
            // The shared backdrop is drawn under every screen except this MIDlet's own one, and
            // only when redraw is set.
            if (this.screen != this && GameState.redraw) {
                this.paintBackdrop(graphics);
            }
            this.screen.paint(graphics, this.fullRedraw);
        } else if (this.running) {
            this.paintState(graphics);
        }
    }

    public void onKeyPressed(int keyCode) {
        int action = 0;
        try {
            // If the key has no game action, or the lookup throws, action stays 0.
            action = this.display.getGameAction(keyCode);
        } catch (Exception exception) {
            // empty catch block
        }
        // During boot, pressed keys go to handleMenuKey, and released and repeated keys are
        // dropped.
        if (this.screen != null) {
            this.screen.keyPressed(keyCode, action);
        } else if (this.running) {
            this.handleMenuKey(keyCode, action);
        }
    }

    public void onKeyReleased(int keyCode) {
        int action = 0;
        try {
            action = this.display.getGameAction(keyCode);
        } catch (Exception exception) {
            // empty catch block
        }
        if (this.screen != null) {
            this.screen.keyReleased(keyCode, action);
        }
    }

    public void onKeyRepeated(int keyCode) {
        int action = 0;
        try {
            action = this.display.getGameAction(keyCode);
        } catch (Exception exception) {
            // empty catch block
        }
        if (this.screen != null) {
            this.screen.keyRepeated(keyCode, action);
        }
    }

    /**
     * During boot the command is only stored; updateState acts on it on the game thread.
     */
    public void onCommand(Command command) {
        if (this.screen != null) {
            this.screen.handleCommand(command);
        } else if (this.running) {
            this.pendingCommand = command;
        }
    }

    protected abstract void initGame();

    protected abstract void loadSave();

    protected abstract void startMusic();

    protected abstract void onPause();

    protected abstract void releaseResources();

    protected abstract void onStart();

    protected abstract void onExit();

    protected abstract void loadImages();

    protected abstract void clearImages();

    protected abstract boolean updateGame(int delta, int time);

    protected abstract void paintGame(Graphics graphics);

    protected abstract void paintBackdrop(Graphics graphics);

    protected abstract void preUpdate(int delta, int time);

    protected abstract void syncSound();

    public abstract int[][] getLevelData();

    public abstract String formatValue(int track, int column, int value);

    public abstract void keyPressed(int keyCode, int action);

    private void initFlow() {
        this.loadImages();
    }

    private void releaseFlow() {
        this.clearImages();
    }

    /**
     * Flow state 1: key '8' or DOWN moves down, bounded by languageCount - 1. Key '2' or UP moves up,
     * bounded by 0. Key '5' or FIRE queues the selection. The soft key is replaced so its label
     * names the highlighted entry.
     */
    private void handleMenuKey(int keyCode, int action) {
        switch (this.flowState) {
            case 1: {
                if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
                    if (this.languageIndex < this.languageCount - 1) {
                        // GameState.selection moves in step with languageIndex.
                        ++GameState.selection;
                        DialogManager.scroll(1);
                        ++this.languageIndex;
                        this.display.removeSoftKey(this.selectCommand);
                        this.selectCommand = new Command(this.selectLabels[this.languageIndex], Command.OK, 1);
                        this.display.setSoftKey(this.selectCommand, null);
                    }
                } else if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
                    if (this.languageIndex > 0) {
                        --GameState.selection;
                        DialogManager.scroll(-1);
                        --this.languageIndex;
                        this.display.removeSoftKey(this.selectCommand);
                        this.selectCommand = new Command(this.selectLabels[this.languageIndex], Command.OK, 1);
                        this.display.setSoftKey(this.selectCommand, null);
                    }
                } else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
                    this.pendingCommand = this.selectCommand;
                }
                break;
            }
            case 3: {
                // During boot loading, keys reach the subclass's keyPressed, which in EAS3D
                // requests a skip of the current phase.
                this.keyPressed(keyCode, action);
            }
        }
    }

    /**
     * Steps the boot flow once per frame and reports whether to repaint.
     */
    private boolean updateState(int delta, int time) {
        boolean repaint = true;
        switch (this.flowState) {
            case -1: {
                this.initFlow();
                this.flowState = 1;
                // After loading images, flow state 1 runs in the same frame through a single
                // recursive call.
                repaint = this.updateState(delta, time);
                break;
            }
            case 1: {
                // With saved settings the language list is skipped and the sound prompt follows.
                if (this.hasSettings) {
                    this.flowState = 2;
                    break;
                }
                if (!this.languagesLoaded) {
                    String[] languages = ResourceLoader.loadLanguages();
                    this.languageCount = languages.length;
                    this.selectLabels = new String[this.languageCount];
                    // Each language is selected in turn to read its own text 69 as the soft key
                    // label; the chosen language is applied again when the selection is confirmed.
                    int language = 0;
                    while (language < this.languageCount) {
                        ResourceLoader.selectLanguage(language);
                        this.selectLabels[language] = ResourceLoader.getText(69);
                        ++language;
                    }
                    this.languageIndex = ResourceLoader.findLocale();
                    // With no matching locale, the list starts on the first entry.
                    if (this.languageIndex == -1) {
                        this.languageIndex = 0;
                    }
                    this.selectCommand = new Command(this.selectLabels[this.languageIndex], Command.OK, 1);
                    this.display.setSoftKey(this.selectCommand, null);
                    DialogManager.openList(languages.length, null, -1, 1, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
                    int i = 0;
                    while (i < languages.length) {
                        DialogManager.setItem(i, null, languages[i], 0);
                        ++i;
                    }
                    GameState.selection = this.languageIndex;
                    DialogManager.scroll(0);
                    this.languagesLoaded = true;
                    break;
                }
                // A command other than the select command is discarded, and the list stays.
                if (this.pendingCommand != null) {
                    if (this.pendingCommand == this.selectCommand) {
                        DialogManager.close();
                        this.display.removeSoftKey(this.selectCommand);
                        this.selectCommand = null;
                        ResourceLoader.selectLanguage(this.languageIndex);
                        GameState.setIntValue(2, this.languageIndex);
                        this.flowState = 2;
                    }
                    this.pendingCommand = null;
                    break;
                }
                break;
            }
            case 2: {
                if (!this.screenInitialized) {
                    this.selectCommand = new Command(ResourceLoader.getText(73), Command.OK, 1);
                    this.backCommand = new Command(ResourceLoader.getText(74), Command.CANCEL, 1);
                    this.display.setSoftKey(this.selectCommand, null);
                    this.display.setSoftKey(this.backCommand, null);
                    DialogManager.openDialog(ResourceLoader.loadImage(0), -1, 1, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
                    DialogManager.setText(ResourceLoader.getText(75));
                    this.screenInitialized = true;
                    break;
                }
                // Select stores 0 in int value 3 and enables sound, while back stores 1 and
                // disables it. Any other command also closes the prompt and leaves value 3 as it
                // was.
                if (this.pendingCommand != null) {
                    if (this.pendingCommand == this.selectCommand) {
                        GameState.setIntValue(3, 0);
                        if (this.loader != null) {
                            this.loader.setSoundEnabled(true);
                        }
                    } else if (this.pendingCommand == this.backCommand) {
                        GameState.setIntValue(3, 1);
                        if (this.loader != null) {
                            this.loader.setSoundEnabled(false);
                        }
                    }
                    DialogManager.close();
                    this.display.removeSoftKey(this.selectCommand);
                    this.display.removeSoftKey(this.backCommand);
                    this.selectCommand = null;
                    this.backCommand = null;
                    this.flowState = 3;
                    break;
                }
                break;
            }
            case 3: {
                // When the boot ends, flowState goes back to -1 and running drops to false, so
                // pickScreen starts returning screens. Next state 0 then selects the menu canvas,
                // and no repaint is requested for this frame.
                if (!this.updateGame(delta, time)) {
                    this.releaseFlow();
                    this.flowState = -1;
                    this.running = false;
                    repaint = false;
                    GameState.setNextState(0);
                    break;
                }
                break;
            }
        }
        return repaint;
    }

    private void paintState(Graphics graphics) {
        // Nothing is painted in flow state -1, which always passes on to state 1 within the same
        // update.
        switch (this.flowState) {
            case 1: {
                DialogManager.paint(graphics);
                break;
            }
            case 2: {
                DialogManager.paint(graphics);
                break;
            }
            case 3: {
                this.paintGame(graphics);
            }
        }
    }

    /**
     * Seeds all eight samples with 40 ms so the first averages start at 40 instead of 0; 320 is
     * their sum, 8 * 40.
     */
    protected void resetTiming() {
        this.totalTime = 0;
        this.lastTimeMillis = System.currentTimeMillis();
        this.sampleIndex = 0;
        int n = 0;
        while (n < 8) {
            this.samples[n] = 40;
            ++n;
        }
        this.sampleSum = 320;
    }

    /**
     * Returns the mean of the last eight frame times, each clamped to 500 ms, while totalTime
     * takes the raw time. Example: straight after a reset, a 1000 ms stall replaces one 40 with
     * 500, giving (7 * 40 + 500) >> 3 = 97.
     */
    private int smoothedDelta() {
        long now = System.currentTimeMillis();
        int delta = (int)(now - this.lastTimeMillis);
        this.totalTime += delta;
        this.lastTimeMillis = now;
        if (delta > 500) {
            delta = 500;
        }
        this.sampleSum -= this.samples[this.sampleIndex];
        this.sampleSum += delta;
        this.samples[this.sampleIndex] = delta;
        // The + binds before &, so the index wraps from 7 back to 0.
        this.sampleIndex = this.sampleIndex + 1 & 7;
        return this.sampleSum >> 3;
    }

    /**
     * Maps GameState's next state to a screen: 0 gives the menu canvas, 1 this MIDlet and 2 the
     * store. 3 and unknown values keep the current screen, and 4 starts quitting and returns null.
     */
    private BasicScreen pickScreen() {
        if (this.running) {
            return null;
        }
        switch (GameState.getNextState()) {
            case 0: {
                return this.menuCanvas;
            }
            case 1: {
                return this;
            }
            case 2: {
                return this.store;
            }
            case 3: {
                return this.screen;
            }
            case 4: {
                this.quitting = true;
                return null;
            }
        }
        return this.screen;
    }
}
