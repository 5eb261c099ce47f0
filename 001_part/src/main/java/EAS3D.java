/*
 * Runs the game's boot sequence and then acts as the in-game screen. The boot is driven by
 * updateGame and paintGame through a phase counter: a 2000 ms splash, a second screen of up to
 * 5000 ms, then level loading one step per call with a progress bar, ending in phase 3. After boot
 * the same object works as a BasicScreen: enter sets up the dialog or stage for GameState's
 * current state, and the key, command and paint handlers queue work in pendingAction. tick then
 * hands that action to the menu canvas once. playScene is created on the first updateGame call,
 * and the screen methods use it afterwards.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EAS3D
extends GameMIDlet
implements BasicScreen {
    /**
     * Returned unchanged by getLevelData; a single row holding one value.
     */
    static final int[][] levelData;
    static {
        levelData = new int[][] { { 135 } };
    }
    /**
     * -1 before the first updateGame call, 0 for the splash, 1 for the second boot screen, 2 while
     * loading, and 3 once loading is done and keys go to the scene.
     */
    private int phase = -1;
    /**
     * Time, on updateGame's time scale, after which the current timed phase ends.
     */
    private int phaseEnd = -1;
    /**
     * Set by any key press before phase 3; it ends the current timed phase early and is cleared on
     * each phase change.
     */
    private boolean skipRequested = false;
    private Image splashImage = null;
    private Image loadingImage = null;
    private Image backdropImage = null;
    private Image logoImage = null;
    private Image titleImage;
    private PlayScene playScene;
    /**
     * Latches to true when loadLevel reports completion, so no further load steps run.
     */
    private boolean stageDone = false;
    /**
     * Set by a BACK command in state 10; paint then draws the closing text and queues the switch
     * away.
     */
    private boolean endScreen = false;
    /**
     * 0 means nothing is queued; 1 and 2 are handed to menuCanvas.handleResult by the next tick,
     * which then resets this to 0.
     */
    private int pendingAction = 0;
    private Command menuCommand = null;
    private Command cancelCommand = null;
    private Command okCommand = null;
    private Image unusedImage = null;
    private int[] clearColor = new int[]{255, 255, 255};
    private boolean soundOn = true;
    private boolean ready = true;
    private boolean visible = true;
    /**
     * Step index passed to loadLevel; it also sets the width of the loading bar.
     */
    private int loadProgress = 0;
    /**
     * Static guard so beginStage runs once between enter and the next tick or onPause that needs
     * it.
     */
    private static boolean stageStarted = false;
    private boolean running = true;

    protected void initGame() {
    }

    /**
     * The track and column are ignored; the value is only turned into its decimal text, so 42
     * gives "42".
     */
    public String formatValue(int track, int column, int value) {
        return new StringBuffer().append("").append(value).toString();
    }

    /**
     * Loads ten open-level bytes from the "OpenLevels" record into counters 10 to 19. When no
     * record exists, it writes ten 2s and sets those counters to 2. Either way the bytes then go
     * to Effects.apply together with the store.
     */
    protected void loadSave() {
        GameState.setCounter(6, 1);
        byte[] openLevels = new byte[10];
        try {
            DataInputStream dataInputStream = GameState.openRecord("OpenLevels");
            if (dataInputStream != null) {
                int n = 0;
                while (n < 10) {
                    openLevels[n] = dataInputStream.readByte();
                    GameState.setCounter(10 + n, openLevels[n]);
                    ++n;
                }
            } else {
                DataOutputStream dataOutputStream = GameState.createRecordWriter("OpenLevels");
                int n = 0;
                while (n < 10) {
                    openLevels[n] = 2;
                    dataOutputStream.writeByte(2);
                    GameState.setCounter(10 + n, 2);
                    ++n;
                }
            }
            // Commits the buffered bytes when a new record was written, and closes the reader
            // after a read.
            GameState.flushRecords();
        } catch (Exception exception) {
            // empty catch block
        }
        // Runs even after a failed read; entries not yet read stay 0.
        Effects.apply(openLevels, this.store);
    }

    /**
     * GameMIDlet.resume calls this while its flow state is -1.
     */
    protected void startMusic() {
    	GameMIDlet.getInstance().loader.play(-2147483626, -1);
    }

    /**
     * In state 4 this starts the stage at most once and queues action 2; because stageStarted is
     * now set, tick's own beginStage guard skips a second call.
     */
    protected void onPause() {
        if (GameState.getState() == 4 && !stageStarted) {
            this.playScene.beginStage();
            stageStarted = true;
            this.pendingAction = 2;
        }
    }

    protected void releaseResources() {
    }

    protected void onStart() {
    }

    protected void onExit() {
    }

    /**
     * Called once from the base class's flow state -1, before the language and sound prompts, so
     * these images and sounds exist when the boot phases draw and play them.
     */
    protected void loadImages() {
        this.splashImage = ResourceLoader.loadImage(4);
        this.loadingImage = ResourceLoader.loadImage(5);
        this.logoImage = ResourceLoader.loadImage(2);
        this.loader.loadSound(-2147483628);
        this.loader.loadSound(-2147483626);
        this.loader.loadSound(-2147483627);
        this.loader.loadSound(-2147483624);
        this.loader.loadSound(-2147483625);
        this.backdropImage = ResourceLoader.loadImage(6);
        this.titleImage = ResourceLoader.loadImage(18);
    }

    /**
     * Only the logo is left to drop here; phase 2 has already released the splash and
     * second-screen images.
     */
    protected void clearImages() {
        this.logoImage = null;
    }

    /**
     * time is GameMIDlet's accumulated time in ms. Returning false, which happens only once the
     * level has finished loading, ends the boot flow and hands over to the menu.
     */
    protected boolean updateGame(int delta, int time) {
        // Stays true until loadLevel reports the last step; returning false ends the boot.
        boolean booting = true;
        if (this.phase == -1) {
            // Example: a first call at time = 300 keeps the splash until time passes 2300.
            this.phaseEnd = time + 2000;
            this.phase = 0;
            this.playScene = new PlayScene();
        }
        // This is a separate if, so a first call with a skip already pending moves straight from
        // phase 0 to 1.
        if (this.phase == 0 && (this.phaseEnd < time || this.skipRequested)) {
            this.phaseEnd = time + 5000;
            this.phase = 1;
            // Cleared so the same key press does not also end phase 1.
            this.skipRequested = false;
            // Starts a sound through the loader as the second screen appears.
            this.loader.play(-2147483628, -1);
        }
        if (this.phase == 1) {
            if (this.phaseEnd < time || this.skipRequested) {
                this.phase = 2;
                this.skipRequested = false;
            }
        } else if (this.phase == 2) {
            this.splashImage = null;
            this.loadingImage = null;
            System.gc();
            if (!this.stageDone) {
                int result = this.playScene.loadLevel(this.loadProgress);
                // loadLevel's result decides the next step: -1 restarts from step 0, 1 moves on,
                // and 0 ends loading. Any other value repeats the same step on the next call.
                // Example: results 1, 1, 0 run steps 0, 1 and 2 and then finish.
                if (result == -1) {
                    this.loadProgress = 0;
                } else if (result == 1) {
                    ++this.loadProgress;
                } else if (result == 0) {
                    this.stageDone = true;
                    booting = false;
                    this.skipRequested = false;
                    this.phase = 3;
                }
            }
        }
        return booting;
    }

    protected void paintGame(Graphics graphics) {
        // Each phase clears the whole screen before drawing; -1 passed to setColor keeps only its
        // low 24 bits, which give white.
        if (this.phase == 0) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(-1);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (this.splashImage != null) {
                graphics.drawImage(this.splashImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (this.phase == 1) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (this.loadingImage != null) {
                graphics.drawImage(this.loadingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else if (this.phase == 2) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(7257558);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (this.logoImage != null) {
                graphics.drawImage(this.logoImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                int logoHeight = this.logoImage.getHeight();
                int logoWidth = this.logoImage.getWidth();
                graphics.setColor(16777215);
                // The bar is 5 pixels tall and as wide as the logo. Its top is logoHeight below
                // the screen centre, which puts it half a logo height under the logo's bottom
                // edge.
                graphics.drawRect((GameMIDlet.screenWidth >> 1) - (logoWidth >> 1), (GameMIDlet.screenHeight >> 1) + logoHeight, logoWidth, 5);
                // Fill width is (loadProgress + 1) tenths of the logo width. With a 120 pixel logo
                // and loadProgress 4 it is 5 * 120 / 10 = 60 pixels, and it reaches the full width
                // at loadProgress 9.
                graphics.fillRect((GameMIDlet.screenWidth >> 1) - (logoWidth >> 1), (GameMIDlet.screenHeight >> 1) + logoHeight, (this.loadProgress + 1) * logoWidth / 10, 5);
            }
        }
    }

    /**
     * In state 5 the scene is not advanced; enter has handed that state to a platform request
     * instead.
     */
    public void update(int delta, int time) {
        if (GameState.getState() != 5) {
            this.playScene.update(delta);
        }
    }

    /**
     * Reads the sound setting from int value 3, where 0 means on, as the base class's sound prompt
     * stores it, and pushes it to the loader. The run loop calls this every frame while the menu
     * canvas stays current. The music call fires only on an off-to-on change, so it is not
     * restarted each frame.
     */
    protected void syncSound() {
        boolean wasOn = this.soundOn;
        if (GameState.getIntValue(3) == 0) {
            this.soundOn = true;
        } else {
            this.soundOn = false;
        }
        this.loader.setSoundEnabled(this.soundOn);
        if (!wasOn && this.soundOn) {
        	GameMIDlet.getInstance().loader.play(-2147483626, -1);
        }
    }

    /**
     * Prepares the screen for GameState's current state each time the base class makes this object
     * current.
     */
    public void enter() {
        // States 8, 9 and 10 show a text dialog with two soft keys; the commands are built once
        // and reused until paint removes them on the end screen.
        if (GameState.getState() == 9 || GameState.getState() == 10) {
            this.showDialog(ResourceLoader.getText(92));
            if (this.okCommand == null) {
                this.okCommand = new Command(ResourceLoader.getText(74), Command.BACK, 1);
            }
            if (this.cancelCommand == null) {
                this.cancelCommand = new Command(ResourceLoader.getText(73), Command.OK, 1);
            }
            this.display.setSoftKey(this.okCommand, null);
            this.display.setSoftKey(this.cancelCommand, null);
            return;
        }
        if (GameState.getState() == 8) {
            this.showDialog(ResourceLoader.getText(94));
            if (this.okCommand == null) {
                this.okCommand = new Command(ResourceLoader.getText(74), Command.BACK, 1);
            }
            if (this.cancelCommand == null) {
                this.cancelCommand = new Command(ResourceLoader.getText(73), Command.OK, 1);
            }
            this.display.setSoftKey(this.okCommand, null);
            this.display.setSoftKey(this.cancelCommand, null);
            return;
        }
        // State 5 opens the address from the Download-URL application property. If the property is
        // missing or its lookup throws, it uses a built-in address instead, then queues action 2.
        if (GameState.getState() == 5) {
            String string = "";
            try {
                string = this.getAppProperty("Download-URL");
            } catch (Exception exception) {
                string = "http://www.download.example/test/index.wml";
            }
            if (string == null) {
                string = "http://www.download.example/test/index.wml";
            }
            try {
                this.platformRequest(string);
            } catch (Exception exception) {
                // empty catch block
            }
            this.pendingAction = 2;
            return;
        }
        // When int value 7 is 1, the dialog is reopened with the geometry and page that
        // DialogManager kept; otherwise the stage begins afresh.
        if (GameState.getIntValue(7) == 1) {
            if (DialogManager.ready) {
                DialogManager.openDialog(DialogManager.posX, DialogManager.posY, DialogManager.sizeW, DialogManager.sizeH, DialogManager.colorFg, DialogManager.colorBg, DialogManager.fontIndex);
                DialogManager.scroll(DialogManager.pageIndex);
            }
        } else {
            this.playScene.beginStage();
        }
        this.loader.play(-2147483627, -1);
        this.playScene.renderPlayer();
        // Cleared so that a later action 2 in tick, or onPause in state 4, calls beginStage again.
        stageStarted = false;
        // The menu soft key is added only when none is present; tick removes it when it hands an
        // action to the menu canvas.
        if (this.menuCommand == null) {
            this.menuCommand = new Command(ResourceLoader.getText(71), Command.BACK, 1);
            this.display.setSoftKey(this.menuCommand, null);
        }
        GameState.setCounter(6, 0);
    }

    public void tick() {
        // A finished scene queues action 1 itself; its flag is reset so the finish is reported
        // once.
        if (this.playScene.isFinished()) {
            this.playScene.finished = false;
            GameState.setCounter(6, 1);
            this.pendingAction = 1;
        }
        switch (this.pendingAction) {
            case 1: {
                if (this.menuCommand != null) {
                    this.display.removeSoftKey(this.menuCommand);
                    this.menuCommand = null;
                }
                this.menuCanvas.handleResult(1);
                break;
            }
            case 2: {
                if (!stageStarted) {
                    this.playScene.beginStage();
                    stageStarted = true;
                }
                if (this.menuCommand != null) {
                    this.display.removeSoftKey(this.menuCommand);
                    this.menuCommand = null;
                }
                this.menuCanvas.handleResult(2);
            }
        }
        // Reset after every tick, so each queued action is handed to the menu canvas exactly once.
        this.pendingAction = 0;
    }

    /**
     * Painting has side effects here. On the end screen it removes the dialog soft keys, sets next
     * state 4 and queues action 2; the base class's pickScreen turns state 4 into quitting.
     */
    public void paint(Graphics graphics, boolean fullRedraw) {
        if (GameState.getState() == 5) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        } else if (GameState.getState() == 9 || GameState.getState() == 8 || GameState.getState() == 10) {
            if (!this.endScreen) {
                this.paintTitle(graphics);
            } else {
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(254, 254, 254);
                graphics.drawString(ResourceLoader.getText(133), GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                if (this.okCommand != null) {
                    this.display.removeSoftKey(this.okCommand);
                    this.okCommand = null;
                }
                if (this.cancelCommand != null) {
                    this.display.removeSoftKey(this.cancelCommand);
                    this.cancelCommand = null;
                }
                GameState.setNextState(4);
                this.pendingAction = 2;
            }
        } else {
            this.playScene.render(graphics);
        }
    }

    public void keyPressed(int key, int action) {
        // Before phase 3, any key only requests a skip of the current boot phase.
        if (this.phase == 3) {
            if (GameState.getState() == 8 || GameState.getState() == 9 || GameState.getState() == 10) {
                // Scrolling down is blocked while the dialog reports itself open.
                if (action == Canvas.UP) {
                    DialogManager.scroll(-1);
                } else if (action == Canvas.DOWN && !DialogManager.isOpen()) {
                    DialogManager.scroll(1);
                }
            } else {
                this.playScene.handleKey(key, action);
            }
        } else {
            this.skipRequested = true;
        }
    }

    public void keyReleased(int key, int action) {
    }

    public void keyRepeated(int key, int action) {
        // Repeated keys reach the scene only after boot.
        if (this.phase == 3) {
            this.playScene.handleKeyRepeat(key, action);
        }
    }

    public void handleCommand(Command command) {
        // Commands are matched by type. okCommand has type BACK and cancelCommand has type OK.
        // menuCommand also has type BACK, so in these states it takes the same branches.
        if (GameState.getState() == 8 || GameState.getState() == 9) {
            if (command.getCommandType() == Command.BACK) {
            	GameMIDlet.getInstance().loader.play(-2147483626, -1);
                this.pendingAction = 2;
            }
            if (command.getCommandType() == Command.OK) {
                this.pendingAction = 1;
            }
        }
        if (GameState.getState() == 10) {
            if (command.getCommandType() == Command.BACK) {
            	GameMIDlet.getInstance().loader.stopAll();
                this.endScreen = true;
            }
            if (command.getCommandType() == Command.OK) {
                this.pendingAction = 1;
            }
        }
        // This test is independent of the state branches, so in states 8 and 9 the menu key runs
        // both the BACK branch and this one.
        if (command == this.menuCommand) {
        	GameMIDlet.getInstance().loader.play(-2147483626, -1);
            this.pendingAction = 2;
        }
    }

    public int[][] getLevelData() {
        return levelData;
    }

    /**
     * The base class calls this before update for every screen except this object's own game
     * screen. It feeds the frame delta to the scene and forces redraw on each frame.
     */
    protected void preUpdate(int delta, int time) {
        this.playScene.setInput(delta);
        GameState.redraw = true;
    }

    /**
     * Draws the full background only when GameState.redraw is set; preUpdate sets it on every
     * frame.
     */
    protected void paintBackdrop(Graphics graphics) {
        if (GameState.redraw) {
            graphics.setColor(7257558);
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            // The backdrop image sits on the screen's bottom edge.
            graphics.drawImage(this.backdropImage, 0, GameMIDlet.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            this.playScene.renderWorld(graphics);
        }
    }

    /**
     * Opens a dialog box 8 pixels in from each side, its top 10 pixels below the title that
     * paintTitle draws at y 40. Example: a 30 pixel title puts the top at 40 + 30 + 10 = 80.
     * titleImage must already be loaded by loadImages.
     */
    public void showDialog(String text) {
        int width = GameMIDlet.screenWidth - 16;
        int height = GameMIDlet.screenHeight - 83;
        DialogManager.openDialog(null, 91, 0, 8, 40 + (this.titleImage.getHeight() + 10), width, height, null);
        DialogManager.setText(text);
    }

    /**
     * Draws the backdrop first, then the centred title and the dialog over it.
     */
    protected void paintTitle(Graphics graphics) {
        this.paintBackdrop(graphics);
        graphics.drawImage(this.titleImage, GameMIDlet.screenWidth / 2, 40, Graphics.TOP | Graphics.HCENTER);
        DialogManager.paint(graphics);
    }

}
