/*
 * Runs the whole game on one GameCanvas. A thread started by the constructor plays the intro,
 * loads packed resources and then calls repaint at a fixed pace. paint dispatches on the static
 * state code to one screen handler, which both draws and reads input. Key callbacks fill keyState,
 * and paint turns it into keysPressed and keysHeld for the handlers. Menus, results and the
 * scrolling tile map share one 192x224 back buffer, and level entities live in static sprite lists
 * that addSprite fills while rebuildSprites replays a level's entity list. A level loads through
 * resetLevelState, loadLevel and rebuildSprites in that order, and progress and options persist in
 * the first record of a record store.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static, so the instance mainly supplies paint, the key callbacks and the
 * show and hide hooks. Constructing it makes it the current displayable and starts the thread that
 * runs run().
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    public static Image vodaImage;
    public static Image crossImage;
    public static Image tickImage;
    /**
     * Shared by the intro stripes, the streaks, the sparks and the star bursts; each use reduces
     * nextInt() modulo its own range.
     */
    public static Random random = new Random();
    /**
     * Read from the purchase URL app property in the constructor and handed to platformRequest by
     * openPurchasePage; getAppProperty gives null when the property is absent.
     */
    public static String purchaseUrl = null;
    public static String versionText = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    /**
     * Name of the record store that saveOrLoadRecord opens, creating it if it does not exist.
     */
    private static String recordStoreName = "POPWW";
    /**
     * Three pages that drawCreditPage shows for selection 0, 1 and 2; page 2 is drawn below the
     * crest image, the others are centred on the screen.
     */
    private static String[] creditTexts = {
        "\u00a9 2004 Halvard Studio.\nAll Rights Reserved.\nHalvard Studio\nand the Halvard Studio logo\nare trademarks of Halvard Studio\nin the US\nand/or other countries.\nPOPWW is a registered\ntrademark of Corvin Media\nin the US\nand/or other countries.",
        "Prince Of Persia\nWarrior Within\n\nAlso available on\nPC,\nPS2,\nXbox\nand\nGameCube.",
        "www.sands-info.example"
    };
    /**
     * Screen code that paint dispatches on, for example 1 intro flash, 2 credit pages, 4 loading
     * bar, 6 main menu, 16 gameplay, 17 pause menu and 26 language picker. The run loop ends when
     * it becomes 0.
     */
    public static int state;
    /**
     * State that showMessage dialogs switch back to when they close.
     */
    public static int returnState;
    /**
     * Per-screen frame count. Most screens rebuild their back-buffer picture when it reaches 1, so
     * setting it to 0 forces a rebuild on the next frame; finishLevel and drawResults use -1 so
     * that the first increment gives a setup frame of 0.
     */
    public static int frameCounter = 0;
    /**
     * Set by requestRestore; the next refresh makes this canvas current again before it repaints.
     */
    public static boolean needsRestore = false;
    /**
     * True between hideNotify and showNotify; the run loop then only yields and paint returns
     * early.
     */
    public static boolean paused = false;
    /**
     * Guards paint against re-entry; a nested call returns at once without drawing.
     */
    public static boolean painting = false;
    /**
     * Title assets from /d1 entries 1-4. logoAnim is dropped after the intro, while labelAnim
     * (soft-key labels, counters and small text) and textAnim (most other text) stay for the rest
     * of the run.
     */
    public static Animation logoAnim;
    public static Animation crestAnim;
    public static Animation labelAnim;
    public static Animation textAnim;
    /**
     * Entries of /s0. Entries 0-4 are chosen by Language.language through flagIndex and carry a
     * tinted second palette, 5 draws the HUD bars, 6 the top and bottom frame pieces, and slot 7
     * is filled only for the moment a picture is drawn.
     */
    public static Animation[] splashAnims;
    /**
     * Three sheets used while a level loads: 0 skin, 1 block and 2 light modules. Each slot goes
     * back to null once its images are built.
     */
    public static Animation[] tileSheets;
    /**
     * Entries 0-17 of /s2. Entry 9 supplies the HUD item icons and the page arrows, and entry 15
     * the animated item icon.
     */
    public static Animation[] iconAnims;
    /**
     * Also stored in Actor.camera and Actor.player by loadGameAssets. Positions are 8-bit fixed
     * point, and camera.posX and posY hold the negated view origin.
     */
    public static Actor camera;
    public static Actor player;
    // key sequence that toggles the cheat mode: '*', '#', '1', '3'
    private static int[] cheatKeys = {
        262144, 524288, 2, 8
    };
    /**
     * Progress through cheatKeys; a wrong key or 2000 ms without a matching key resets it to 0.
     */
    private static int cheatIndex = 0;
    /**
     * Time of the last matched cheat key or of the last reset.
     */
    private static long cheatTime = 0L;
    /**
     * Toggled by the cheat sequence through toggleHardMode, which also unlocks or relocks every
     * stage and move.
     */
    private static boolean isHard = false;
    /**
     * Result of the current attempt: 0 still playing, 1 the player finished dying (state 9 with
     * its frame done), 2 the timed run's clock reached zero.
     */
    public static int outcome = 0;
    /**
     * Multiplier on the 1000 / 12 ms frame period in run, so 1 gives about 83 ms per frame;
     * resetPlayFlags puts it back to 1.
     */
    public static int frameRate = 1;
    /**
     * When non-null, the camera follows this actor, centred, instead of the player.
     */
    public static Actor focus = null;
    public static boolean hintsOn = true;
    // The counter assist option: when non-zero, a key mashed five times lets every enemy counter.
    public static int comboAssist;
    /**
     * Screen-specific redraw bits, where -1 asks the current screen to redraw everything. The
     * loading bar uses bit 1 for the backdrop and bit 2 for new cells; drawLetterbox uses bit 1
     * for the top bar and bit 2 for the bottom bar and tip.
     */
    public static int dirtyFlags = -1;
    /**
     * Menu pages indexed by enterPage. Element 0 is the title text id (46 for none), elements 1 to
     * length-3 are the entries, and the last two are the commands for the left and right soft
     * keys. For page 1, {2, 10, 9, 33, 34}, the entries are 10 and 9, the left soft key runs 33
     * and the right one runs 34. updateUnlockFlags ORs 0x10000 into some entries at run time.
     */
    public static int[][] menus = {
        { 46, 1, 2, 3, 4, 5, 6, 7, 8, 46, 34 },
        { 2, 10, 9, 33, 34 },
        { 11, 13, 12, 33, 34 },
        { 3, 14, 16, 18, 33, 34 },
        { 6, 20, 21, 22, 33, 34 },
        { 46, 24, 3, 22, 25, 26, 8, 33, 34 },
        { 27, 28, 29, 33, 34 },
        { 30, 31, 32, 46, 34 },
        { 40, 41, 42, 43, 44, 45, 33, 34 }
    };
    /**
     * Cleared by openPurchasePage so that no frames are drawn while the platform request runs; any
     * key press sets it again.
     */
    public static boolean needsRepaint = true;
    /**
     * The packed file opened by loadResourceFile: its path, entry count, offset table and, when
     * preloaded, one byte array per entry. clearResourceBuffers resets all four.
     */
    public static String resourcePath;
    public static int resourceCount;
    public static int[] resourceOffsets;
    public static byte[][] resourceCache;
    /**
     * Off by default; runIntroSequence keeps it off until the player answers the sound question on
     * menu page 7.
     */
    public static boolean musicOn = false;
    public static boolean vibrateOn = true;
    /**
     * The one Player that is alive at a time; playMusicOrVibrate stops the previous one before it
     * creates the next.
     */
    public static Player musicPlayer;
    /**
     * Time of the last vibration, which limits vibrations to one 500 ms buzz per 500 ms.
     */
    public static long lastVibrate = 0L;
    /**
     * playMusicOrVibrate passes entry 2 to Manager.createPlayer for the .mid tracks.
     */
    public static String[] mimeTypes = {
        "audio/x-tone-seq", "audio/x-wav", "audio/midi"
    };
    /**
     * Game tick counter advanced by updateWorld unless Actor.isPaused. Checkpoints save and
     * restore it, and drawHud animates one icon from it.
     */
    public static int tickCount;
    /**
     * Start time of the current frame; waitMillis measures its delay from this value.
     */
    public static long frameStart;
    public static boolean flushPending;
    /**
     * The screen Graphics, set only while paint runs and null otherwise, so the static draw
     * helpers must be called from inside paint.
     */
    public static Graphics gfx;
    /**
     * Intro counter that runIntroSequence steps about every 20 ms from -1 up to 118.
     * drawIntroFlash draws only on steps 10-19, so the logo stays on screen until the loop ends.
     */
    public static int introStep = -1;
    /**
     * One colour per stripe band; later bands are drawn over earlier ones on the same rows.
     */
    public static int[] stripeColors = {
        3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215
    };
    /**
     * 8 bands x 20 rows x 2 sides of random insets, filled by initStripes and read back in the
     * same order by drawStripes.
     */
    public static int[] stripeInsets = new int[320];
    /**
     * Picker cursor and its value on the previous frame, compared to detect a change.
     */
    public static int languageIndex = 0;
    public static int lastLanguageIndex = 0;
    /**
     * Loading steps done so far, or -1 when nothing is loading; drawLoadingBar shows all 31 cells
     * at 47 steps.
     */
    public static int loadProgress = -1;
    /**
     * Number of bar cells already drawn, so that each frame fills only the new cells.
     */
    public static int barLevel = 0;
    /**
     * Index of the language image in splashAnims, copied from Language.language when that is 0-4.
     */
    public static int flagIndex = 0;
    /**
     * Menu history: each pushState stores the state, page and highlighted slot at stackTop + 1,
     * and popState restores them. The arrays hold eight levels.
     */
    public static int[] stateStack = new int[8];
    public static int[] pageStack = new int[8];
    public static int[] selectStack = new int[8];
    public static int stackTop = -1;
    /**
     * Page index, highlighted entry (1-based) and entry array set by enterPage, with optionCount
     * visible entries of which selectableCount are not greyed.
     */
    public static int currentPage;
    public static int currentSlot;
    public static int[] currentMenu;
    public static int optionCount;
    public static int selectableCount;
    /**
     * Drives the blinking highlight: palette 9 for four frames, then palette 10 for four.
     */
    public static int blinkCounter = 0;
    /**
     * Inclusive range and current entry for the move viewer and help pages; selection also picks
     * the credit page during the intro.
     */
    public static int menuFirst = 0;
    public static int menuLast = 1;
    public static int selection;
    /**
     * False while the move viewer shows a locked entry, which keeps its script sprites from being
     * drawn.
     */
    private static boolean menuEntryOk;
    /**
     * Credits layout: y offset of each text line (or -1), total scroll height, scroll position in
     * pixels, last 8-pixel row drawn, ring slot counter and scroll speed in 8-bit fixed point.
     */
    public static int[] scrollOffsets;
    public static int scrollHeight;
    public static int scrollPos;
    public static int lastRow;
    public static int rowCounter;
    public static int scrollSpeed;
    /**
     * Number of stages that can be chosen, kept to 1..10 by saveOrLoadRecord; stages are grouped
     * three per page.
     */
    public static int unlockedLevels;
    /**
     * Stage chosen in the stage menu; it also selects per-stage effects, music, endings and score
     * tables.
     */
    public static int selectedLevel;
    /**
     * Last selectable page and the highlighted page in drawPageMenu.
     */
    public static int maxPageIndex;
    public static int pageIndex;
    /**
     * Statistics for drawResults, cleared by applyStageFlags when a stage loads; elapsedFrames
     * counts play frames without a script or outcome.
     */
    public static int elapsedFrames;
    public static int killCount;
    public static int specialMoveCount;
    public static int deathCount;
    public static int score;
    /**
     * Best result per stage, shown by drawHighScores and saved in the record.
     */
    public static int[] highScores = new int[10];
    /**
     * Per-stage rank thresholds: a score below lowBounds gets text 117, one below highBounds gets
     * 118, and any other gets 119. For stage 0 a score of 500 falls between 110 and 610 and gets
     * 118.
     */
    public static short[] lowBounds = {
        110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750
    };
    public static short[] highBounds = {
        610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250
    };
    /**
     * True during the timed run, which plays level 10's map and spawns one entity group per run
     * level, from 1 to 15.
     */
    public static boolean timedMode;
    /**
     * Highest timed-run level allowed; a run ends at the bonus screen once level reaches it. It
     * starts at 1, and state 22 or hard mode raises it to 15.
     */
    public static int levelLimit;
    /**
     * Current timed-run level, with the phase (0 intro, 1 playing, 2 bonus screen, 3 final
     * picture) and a frame timer for the phase.
     */
    public static int level;
    public static int phase;
    public static int phaseTimer;
    /**
     * Values carried between timed-run levels and saved in the record; applyFlags(1) sets them to
     * 100, 100, 600 and 0.
     */
    public static int savedHealth;
    public static int savedPower;
    public static int savedTime;
    public static int savedScore;
    /**
     * Timed-run clock, decremented once per playing frame and shown as timeLeft / 10 seconds, so
     * 600 shows 1:00.
     */
    public static int timeLeft;
    /**
     * Score of the current timed run and the best ever reached.
     */
    public static int totalScore;
    public static int bestScore;
    /**
     * Bonus items collected in the timed run (see addCount) and the per-level bonuses that
     * updateBonusScreen draws.
     */
    public static int extraCount;
    public static int timeBonus;
    public static int levelBonus;
    /**
     * Set when play starts so that the next gameplay frame clears the screen and redraws the whole
     * HUD.
     */
    public static boolean repaintAll;
    /**
     * Index into messageBase, messageCount and messageSprite for the stage-ending pictures, and
     * the current text page of that ending.
     */
    public static int shotIndex;
    public static int shotTimer;
    /**
     * Per ending: the first text id, the number of text pages, and the frame of /s0 entry 7 to
     * show. Ending 3, for stage 4, shows frame 0 with texts 30 and 31.
     */
    public static final int[] messageBase;
    public static final int[] messageCount;
    public static final int[] messageSprite;
    /**
     * Set when drawResults stores a new per-stage best.
     */
    public static boolean newRecord;
    /**
     * Text, duration in ms and start time of the current showMessage dialog; a start of -1 marks
     * its first frame.
     */
    private static String dialogText;
    private static long dialogDuration;
    private static long dialogStart;
    /**
     * HUD redraw bits read by drawHud: 1 top bar, 2 hint text, 0x10000 bottom panel or banner,
     * 0x20000 health bar, 0x40000 power bar, 0x80000 flag icon. -1 redraws everything, and drawHud
     * clears the mask to 0.
     */
    public static int redrawMask;
    /**
     * Last icon drawn in each of the three HUD item slots, so that unchanged slots are skipped; -1
     * forces a redraw.
     */
    public static int[] hudCache;
    /**
     * Move-viewer entries already shown after being unlocked, one bit each; the final picture sets
     * bit 0x100.
     */
    public static int unlocks;
    /**
     * Text id shown in the top bar while hintTimer counts down, and the id that was drawn last
     * time.
     */
    public static int hintId;
    public static int lastHintId;
    public static int hintTimer;
    /**
     * Drawn health bar width (0..104, or -1 before the first draw), its flash countdown, and the
     * flashed span hpFrom..hpTo.
     */
    public static int hpBar;
    public static int hpPhase;
    public static int hpFrom;
    public static int hpTo;
    /**
     * The same fields as the health bar, for player.data[5].
     */
    public static int powerBar;
    public static int powerPhase;
    public static int powerFrom;
    public static int powerTo;
    /**
     * Actor.pendingFlag as it was last drawn in the bottom panel.
     */
    public static boolean lastFlag;
    /**
     * Black bars that slide in over the play area: popupState 1 opens to popupPos 4, 2 stays open,
     * and 3 closes back to 0. Each step is 8 pixels.
     */
    public static int popupPos;
    public static int popupState;
    /**
     * Table-3 text id shown in the bottom banner, or -1 for the normal bottom panel.
     */
    public static int bannerIndex;
    /**
     * Sprite lists by layer: -1 static, 0 background, 3 effects, and every other layer in actors.
     * enemies and ropes hold the actors of certain types, doorCount only counts, and each count
     * gives the used prefix of its array.
     */
    public static Actor[] staticSprites;
    public static int staticCount;
    public static Actor[] bgSprites;
    public static int bgCount;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] fxSprites;
    public static int fxCount;
    public static Actor[] enemies;
    public static int enemyCount;
    public static int doorCount;
    public static Actor[] ropes;
    public static int ropeCount;
    /**
     * Entry 21 of /d2, indexed by block module id to give each map cell the flag byte that tileAt
     * returns.
     */
    public static byte[] paletteMap;
    /**
     * Map size in 16-pixel cells, and the number of cells.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int mapCells;
    /**
     * Skin module id for each skin index used by tileLayer; negative ids get no image.
     */
    public static short[] tileIds;
    /**
     * Per-cell skin index, run-length expanded in loadLevel.
     */
    public static byte[] tileLayer;
    /**
     * Per-cell block and light indices into blockPalette and lightPalette; buildTileTable frees
     * all four once it has turned them into cellImageIds.
     */
    public static short[] blockPalette;
    public static byte[] blockMap;
    public static short[] lightPalette;
    public static byte[] lightMap;
    /**
     * Per-cell index into tileImages and cellFlags, or -1 when the cell has no combined image.
     */
    public static short[] cellImageIds;
    public static byte[] cellFlags;
    /**
     * Number of block and light combinations that get an image, at most 256.
     */
    public static int uniqueTileCount;
    /**
     * Packed block and light keys, sorted while buildTileTable runs and then freed.
     */
    public static int[] tileKeys;
    /**
     * Combined 16x16 block and light images, and the skin images; drawCell draws both.
     */
    public static Image[] tileImages;
    public static Image[] skinImages;
    /**
     * Level whose data is in memory, or -1 for none. 10 is the timed-run map, and 11 the menu
     * backdrop and move-viewer scene.
     */
    public static int loadedLevel;
    /**
     * Checkpoint data: saved actor states, their count, the stage they belong to (-1 for none) and
     * tickCount at the time.
     */
    public static int[][] snapshotSprites;
    public static int snapshotCount;
    public static int snapshotLevel;
    public static int snapshotTick;
    /**
     * Respawn point in 8-bit fixed point (-1 when unset), the facing, and an event replayed after
     * each rebuild.
     */
    public static int spawnX;
    public static int spawnY;
    public static boolean spawnFacing;
    public static int spawnEvent;
    /**
     * While true, addSprite hands out sequential ids, so each entity gets the same id every time a
     * level is rebuilt.
     */
    public static boolean loadingIds;
    public static int nextId;
    /**
     * Ids removed since the level was built, and the copy taken at the last checkpoint; both hold
     * at most 128.
     */
    public static int removedCount;
    public static int[] removedIds;
    public static int savedCount;
    public static int[] savedIds;
    /**
     * Set to 1 when the entity list contains a player entry.
     */
    public static int playerPlaced;
    /**
     * Entity list and cutscene scripts of the loaded level, both from /l0b.
     */
    public static byte[] levelData;
    public static byte[] scriptData;
    /**
     * Cutscene interpreter state: scriptFade drives the letterbox transition, scriptIndex is the
     * script number, scriptStart..scriptEnd its bytecode, scriptCursor the next opcode,
     * scriptSteps the opcodes run so far and scriptWait the frames left to wait.
     */
    public static boolean scriptActive;
    public static int scriptFade;
    public static int scriptIndex;
    public static int scriptStart;
    public static int scriptEnd;
    public static int scriptCursor;
    public static int scriptSteps;
    public static int scriptWait;
    /**
     * Camera position set by the script (8-bit fixed point), its target and the frames left to
     * reach it.
     */
    public static int scrollX;
    public static int scrollY;
    public static int scrollDX;
    public static int scrollDY;
    public static int scrollFrames;
    /**
     * Sixteen actors owned by the running script, and 32 script variables; stopScript moves the
     * player to the figure in slot 0.
     */
    public static Actor[] scriptSprites;
    public static int[] scriptVars;
    /**
     * Tip arrow x (a negative value hides it), frames until the tip hides, and the table-3 text id
     * of the tip (-1 for none).
     */
    public static int arrowX;
    public static int tipTimer;
    public static int tipId;
    /**
     * When true, the camera target moves toward (-lockX, -lockY) instead of following the player.
     */
    public static boolean cameraLocked;
    public static int lockX;
    public static int lockY;
    /**
     * Frames each direction pair has been held, used to shift the camera ahead of the player.
     */
    public static int holdLeft;
    public static int holdRight;
    public static int holdUp;
    public static int holdDown;
    /**
     * Camera position the view eases toward, in negated world coordinates and 8-bit fixed point.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * Scroll-ring state: lastViewX and lastViewY are the last view origin in pixels, tileCol and
     * tileRow the top-left map tile held in the ring, and wrapCol and wrapRow the ring slot that
     * holds that tile.
     */
    public static int lastViewX;
    public static int lastViewY;
    public static int tileCol;
    public static int tileRow;
    public static int wrapCol;
    public static int wrapRow;
    /**
     * Makes scrollView redraw the whole ring on its next call.
     */
    public static boolean fullRedraw;
    /**
     * Off-screen image shared by the menu screens and the scroll ring; gameplay sets fullRedraw
     * when it starts and after the pause menu, so the map is rebuilt after menus have drawn over
     * it.
     */
    public static Image backImage;
    public static Graphics backGfx;
    /**
     * Table of light by colour, built once by buildColorLut and kept for later levels.
     */
    public static int[][] colorLut;
    /**
     * Scratch space for one 16x16 tile: palette indices and final ARGB pixels.
     */
    public static byte[] decodeBuf;
    public static int[] pixelBuf;
    /**
     * Frames of vertical camera shake left.
     */
    public static int quakeFrames;
    /**
     * Camera position in whole pixels at the last check. viewChanged is true when it moved, and it
     * decides whether non-actor sprites update their screen positions.
     */
    public static int lastCamX;
    public static int lastCamY;
    public static boolean viewChanged;
    /**
     * Streak positions for stage 1; particlesReady marks that they have been seeded.
     */
    public static int[] particleX;
    public static int[] particleY;
    public static int particlesReady;
    /**
     * Spark and star-burst lifetimes and direction vectors, seeded on first use.
     */
    public static int[] sparkLife;
    public static int[] sparkVX;
    public static int[] sparkVY;
    public static int sparksReady;
    public static int[] starLife;
    public static int[] starVX;
    public static int[] starVY;
    public static int starsReady;
    /**
     * Keys down at the last paint, keys that went down since then, the raw state from the key
     * callbacks, and keys released before paint saw them.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keyState;
    public static int keysReleased;
    /**
     * Frames during which key presses are ignored; run counts it down once per frame.
     */
    public static int inputDelay;
    /**
     * Double-tap tracker: 1, 3 or 5 after a first tap of up, left or right, and 2, 4 or 6 when the
     * same direction follows within 500 ms.
     */
    public static int tapState;
    public static long lastTapTime;

    static {
        unlockedLevels = 1;
        selectedLevel = 0;
        timedMode = false;
        levelLimit = 1;
        level = 0;
        phase = 0;
        phaseTimer = 0;
        savedHealth = 0;
        savedPower = 0;
        savedTime = 0;
        savedScore = 0;
        timeLeft = 0;
        totalScore = 0;
        bestScore = 0;
        extraCount = 0;
        timeBonus = 0;
        levelBonus = 0;
        repaintAll = false;
        shotIndex = 0;
        shotTimer = 0;
        messageBase = new int[]{ 22, 26, 28, 30, 32, 36, 40 };
        messageCount = new int[]{ 4, 2, 2, 2, 4, 4, 3 };
        messageSprite = new int[]{ 0, 1, 4, 0, 2, 3, 0 };
        redrawMask = -1;
        hudCache = new int[]{ 0, 0, 0 };
        unlocks = 0;
        hintId = -1;
        lastHintId = -1;
        hintTimer = 0;
        hpBar = -1;
        hpPhase = 0;
        powerBar = -1;
        powerPhase = 0;
        lastFlag = false;
        popupPos = 0;
        popupState = 0;
        bannerIndex = -1;
        paletteMap = null;
        mapWidth = 0;
        mapHeight = 0;
        mapCells = 0;
        tileIds = null;
        tileLayer = null;
        blockPalette = null;
        blockMap = null;
        lightPalette = null;
        lightMap = null;
        cellImageIds = null;
        cellFlags = null;
        loadedLevel = -1;
        snapshotLevel = -1;
        spawnX = -1;
        spawnY = -1;
        spawnFacing = false;
        spawnEvent = 0;
        removedIds = new int[128];
        savedIds = new int[128];
        playerPlaced = 0;
        levelData = null;
        scriptActive = false;
        cameraLocked = false;
        holdLeft = 0;
        holdRight = 0;
        holdUp = 0;
        holdDown = 0;
        lastViewX = 0;
        lastViewY = 0;
        tileCol = 0;
        tileRow = 0;
        wrapCol = 0;
        wrapRow = 0;
        fullRedraw = false;
        backImage = null;
        backGfx = null;
        // 192x224 is 12x14 tiles of 16 pixels, more than the 176-pixel-wide, 177-pixel-high play
        // view, so whole tile columns and rows can be drawn in before they come into view.
        backImage = Image.createImage( 192, 224 );
        backGfx = backImage.getGraphics();
        decodeBuf = new byte[256];
        pixelBuf = new int[256];
        quakeFrames = 0;
        lastCamX = -1;
        lastCamY = -1;
        viewChanged = true;
        particleX = new int[32];
        particleY = new int[32];
        particlesReady = 0;
        sparkLife = new int[40];
        sparkVX = new int[40];
        sparkVY = new int[40];
        sparksReady = 0;
        starLife = new int[40];
        starVX = new int[40];
        starVY = new int[40];
        starsReady = 0;
        keysHeld = 0;
        keysPressed = 0;
        keyState = 0;
        keysReleased = 0;
        inputDelay = 0;
        tapState = 0;
        lastTapTime = 0L;
    }

    /**
     * Reads the purchase URL, shows this canvas and starts the game thread, so run begins as soon
     * as construction ends.
     */
    public MainCanvas() {
        super( false );
        purchaseUrl = cMIDlet.app.getAppProperty( "MIDlet-Vodafone-Url" );
        Display.getDisplay( cMIDlet.app ).setCurrent( this );
        new Thread( this ).start();
    }

    /**
     * Makes this canvas current again if requestRestore asked for it, then queues a repaint.
     */
    public final void refresh() {
        if ( needsRestore ) {
            needsRestore = false;
            Display.getDisplay( cMIDlet.app ).setCurrent( this );
        }
        repaint();
    }

    /**
     * Takes effect on the next refresh call.
     */
    public final void requestRestore() {
        needsRestore = true;
    }

    /**
     * Stops the music and clears the current displayable.
     */
    public final void pauseAndRelease() {
        stopMusic();
        Display.getDisplay( cMIDlet.app ).setCurrent( null );
    }

    /**
     * Stops the music and marks every screen and HUD part dirty for the return. During normal play
     * with no outcome, the pause menu (page 5) opens by itself; a timed run does so only while
     * playing, not in its intro or bonus phases.
     */
    public final void hideNotify() {
        paused = true;
        stopMusic();
        dirtyFlags = -1;
        redrawMask = -1;
        switch ( state ) {
        case 16:
            if ( outcome != 0 ) {
                return;
            }
            if ( timedMode && phase != 1 ) {
                return;
            }
            pushState();
            state = 17;
            enterPage( 5, 1 );
            break;
        default:
            break;
        }
    }

    /**
     * The run loop and paint resume on their next pass.
     */
    public final void showNotify() {
        paused = false;
    }

    // Reads the offset table of a packed resource file; with preload set, all entries are read into memory.
    private static boolean loadResourceFile( String path, boolean preload ) {
        // The file starts with a little-endian 16-bit count followed by that many little-endian
        // 32-bit offsets. Entry i spans offsets[i] to offsets[i + 1], so only count - 1 entries
        // exist. Any exception, including a missing file (null stream), makes the call return
        // false.
        clearResourceBuffers();
        resourcePath = path;
        try {
            // System.gc is called around each big allocation in this class so that freed buffers
            // are reclaimed first.
            System.gc();
            InputStream stream = "a".getClass().getResourceAsStream( path );
            System.gc();
            resourceCount = stream.read() & 0xff;
            resourceCount += ( stream.read() & 0xff ) << 8;
            resourceOffsets = new int[resourceCount];
            for ( int i = 0; i < resourceCount; i++ ) {
                resourceOffsets[i] = stream.read() & 0xff;
                resourceOffsets[i] += ( stream.read() & 0xff ) << 8;
                resourceOffsets[i] += ( stream.read() & 0xff ) << 16;
                resourceOffsets[i] += ( stream.read() & 0xff ) << 24;
            }
            // Entries are read back to back straight after the table, which matches the 2 + 4 *
            // count + offset skip in readResource. Offsets {0, 10, 10, 25} give a 10-byte entry 0,
            // a null entry 1 and a 15-byte entry 2.
            if ( preload ) {
                resourceCache = new byte[resourceCount][];
                for ( int i = 0; i < resourceCount - 1; i++ ) {
                    int size;
                    if ( ( size = resourceOffsets[i + 1] - resourceOffsets[i] ) > 0 ) {
                        resourceCache[i] = new byte[size];
                        new DataInputStream( stream ).readFully( resourceCache[i] );
                    }
                }
            }
            stream.close();
            System.gc();
            return true;
        } catch ( Exception ex ) {
            return false;
        }
    }

    /**
     * Drops the open file's tables, so readResource returns null until the next loadResourceFile.
     */
    private static void clearResourceBuffers() {
        resourcePath = null;
        resourceOffsets = null;
        resourceCache = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Releases the cache's reference to one entry after the caller has taken it; indices out of
     * range and files that were not preloaded are ignored.
     */
    private static void dropResource( int index ) {
        if ( index >= 0 && index < resourceCount - 1 && resourceCache != null ) {
            resourceCache[index] = null;
            return;
        }
    }

    /**
     * Returns entry index of the open file, or null for an index out of range or an empty entry.
     * With a preloaded cache it returns the cached array itself unless copy is set; without one it
     * reopens the file and skips to the entry. With 5 offsets and offsets[3] = 300, entry 3 starts
     * 2 + 20 + 300 = 322 bytes in.
     */
    private static byte[] readResource( int index, boolean copy ) {
        if ( index >= 0 && index < resourceCount - 1 ) {
            int size;
            if ( ( size = resourceOffsets[index + 1] - resourceOffsets[index] ) == 0 ) {
                return null;
            }
            if ( resourceCache != null ) {
                if ( copy ) {
                    byte[] copyBuf = new byte[size];
                    System.arraycopy( resourceCache[index], 0, copyBuf, 0, size );
                    return copyBuf;
                }
                return resourceCache[index];
            }
            byte[] data = null;
            try {
                InputStream stream;
                ( stream = "a".getClass().getResourceAsStream( resourcePath ) ).skip( 2 + 4 * resourceCount + resourceOffsets[index] );
                data = new byte[size];
                new DataInputStream( stream ).readFully( data );
                stream.close();
            } catch ( Exception ex ) {}
            System.gc();
            return data;
        }
        return null;
    }

    /**
     * True only while a Player exists and reports STARTED; any error counts as not playing.
     */
    public static final boolean isMusicPlaying() {
        if ( musicPlayer != null ) {
            try {
                if ( musicPlayer.getState() != Player.STARTED ) {
                    return false;
                }
                return true;
            } catch ( Exception ex ) {
                return false;
            }
        }
        return false;
    }

    /**
     * Id -1 vibrates for 500 ms when vibration is on and the last buzz was over 500 ms ago. An id
     * of 0 or more plays /id.mid as MIDI when music is on, replacing the current track. Other
     * negative ids, such as the -2 that cursor moves pass, have no effect here, and a track that
     * fails to start is ignored.
     */
    public static final void playMusicOrVibrate( int id ) {
        if ( id == -1 ) {
            if ( vibrateOn && System.currentTimeMillis() - lastVibrate > 500L ) {
                Display.getDisplay( cMIDlet.app ).vibrate( 500 );
                lastVibrate = System.currentTimeMillis();
            }
            return;
        }
        if ( musicOn && id >= 0 ) {
            stopMusic();
            try {
                musicPlayer = Manager.createPlayer( "".getClass().getResourceAsStream( new StringBuffer().append( "/" ).append( id ).append( ".mid" ).toString() ), mimeTypes[2] );
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.start();
                return;
            } catch ( Exception ex ) {
                return;
            }
        }
    }

    /**
     * Stops, deallocates and closes the player, then forgets it; if any of these steps throws,
     * musicPlayer stays set.
     */
    public static final void stopMusic() {
        if ( musicPlayer != null ) {
            try {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                return;
            } catch ( Exception ex ) {
                return;
            }
        }
    }

    /**
     * Clears Actor.player and collects garbage first, then preloads /d1 and releases its tables
     * once the animations are built.
     */
    private static void loadTitleAssets() {
        try {
            // Entry 0 of /d1 becomes Animation.glyphMap before the four title animations load
            // from entries 1-4. A failure leaves the remaining ones unset.
            Animation.cache[0] = 0;
            Actor.player = null;
            System.gc();
            Display.getDisplay( cMIDlet.app ).numAlphaLevels();
            loadResourceFile( "/d1", true );
            Animation.glyphMap = readResource( 0, false );
            ( logoAnim = new Animation() ).load( readResource( 1, false ), 0 );
            ( crestAnim = new Animation() ).load( readResource( 2, false ), 0 );
            ( labelAnim = new Animation() ).load( readResource( 3, false ), 0 );
            labelAnim.reset();
            ( textAnim = new Animation() ).load( readResource( 4, false ), 0 );
            textAnim.reset();
            clearResourceBuffers();
            return;
        } catch ( Exception ex ) {
            return;
        }
    }

    /**
     * Runs once on the game thread before the main loop: the logo flash, three timed credit pages,
     * the language picker, the asset load and finally menu page 7.
     */
    public final void runIntroSequence() {
        setFullScreenMode( true );
        loadTitleAssets();
        long last = System.currentTimeMillis();
        state = 1;
        // 119 frames, each at least 20 ms apart, take about 2.4 s; drawIntroFlash decides what
        // each step shows.
        while ( introStep < 118 ) {
            repaintIfEnabled();
            introStep++;
            do {
                Thread.yield();
            } while ( System.currentTimeMillis() - last < 20L );
            last = System.currentTimeMillis();
        }
        // The logo is not shown again, so it is released before the larger loads.
        logoAnim = null;
        state = 2;
        long firstPageStart = System.currentTimeMillis();
        selection = 0;
        repaintIfEnabled();
        // The credit pages stay up for 2 s, 2 s and 1 s, and no input is read meanwhile.
        while ( System.currentTimeMillis() - firstPageStart < 2000L ) {
            Thread.yield();
        }
        long secondPageStart = System.currentTimeMillis();
        selection = 1;
        repaintIfEnabled();
        while ( System.currentTimeMillis() - secondPageStart < 2000L ) {
            Thread.yield();
        }
        long thirdPageStart = System.currentTimeMillis();
        selection = 2;
        repaintIfEnabled();
        while ( System.currentTimeMillis() - thirdPageStart < 1000L ) {
            Thread.yield();
        }
        // The picker repaints every 150 ms and counts inputDelay down itself, because run's loop
        // has not started yet. drawLanguageSelect leaves state 26 when a choice is confirmed.
        state = 26;
        while ( state == 26 ) {
            long pickerStart = System.currentTimeMillis();
            while ( System.currentTimeMillis() - pickerStart < 150L && state == 26 ) {
                Thread.yield();
            }
            if ( inputDelay > 0 ) {
                inputDelay--;
            }
            repaintIfEnabled();
        }
        state = 4;
        loadGameAssets();
        state = 6;
        // loadGameAssets has just loaded the saved musicOn, so the sound question on page 7 opens
        // on entry 31 (music on) if music was on and on entry 32 (off) otherwise. Music stays off
        // until the player answers.
        int slot = musicOn ? 1 : 2;
        musicOn = false;
        enterPage( 7, slot );
        setInputDelay( 10 );
    }

    /**
     * Loads everything the menus and play need, stepping loadProgress so that drawLoadingBar can
     * advance, and ends by drawing the menu backdrop into the back buffer.
     */
    private void loadGameAssets() {
        // Restores the saved options and progress before anything reads them.
        saveOrLoadRecord( false );
        try {
            vodaImage = Image.createImage( "".getClass().getResourceAsStream( "/voda.png" ) );
            crossImage = Image.createImage( "".getClass().getResourceAsStream( "/cross.png" ) );
            tickImage = Image.createImage( "".getClass().getResourceAsStream( "/tick.png" ) );
        } catch ( Exception ex ) {}
        // Replaces the default version text with the descriptor's value.
        versionText = cMIDlet.app.getAppProperty( versionKey );
        System.gc();
        loadProgress = 0;
        try {
            loadResourceFile( "/s0", true );
            splashAnims = new Animation[8];
            // Only entries 0-6 of /s0 are kept. Entry 7 is loaded on demand by drawStageEnding and
            // updateSpecialScreen and dropped right after.
            for ( int i = 0; i < 8; i++ ) {
                if ( i != 7 ) {
                    ( splashAnims[i] = new Animation() ).load( readResource( i, false ), 0 );
                    dropResource( i );
                    if ( i >= 0 && i <= 4 ) {
                        // The tinted copy becomes palette 1, which drawLoadingBar shows first
                        // before it reveals palette 0 over it.
                        splashAnims[i].palettes[1] = Animation.tintPalette( 4, splashAnims[i].palettes[0] );
                        splashAnims[i].paletteCount = 2;
                        dirtyFlags = -1;
                    }
                    if ( i == 6 ) {
                        dirtyFlags = -1;
                    }
                    advanceLoading();
                }
            }
            clearResourceBuffers();
        } catch ( Exception ex ) {}
        advanceLoading();
        splashAnims[5].prepare( 0, 1, 1, -1 );
        splashAnims[5].prepare( 0, 5, 6, -1 );
        try {
            loadResourceFile( "/s2", true );
            iconAnims = new Animation[18];
            for ( int i = 0; i < 18; i++ ) {
                ( iconAnims[i] = new Animation() ).load( readResource( i, false ), 0 );
                dropResource( i );
                advanceLoading();
            }
            // Entries 18-25 hold the replacement pixels for module 0 of icon palettes 1-8.
            byte[][] extra = new byte[8][];
            for ( int i = 0; i < 8; i++ ) {
                extra[i] = readResource( 18 + i, false );
            }
            clearResourceBuffers();
            Animation icon;
            ( icon = iconAnims[0] ).paletteCount = 9;
            // iconAnims[0] ends up with nine palettes, the original and eight tinted copies, each
            // paired with its own module 0 pixels from extra.
            for ( int i = 1; i <= 8; i++ ) {
                icon.palettes[i] = Animation.tintPalette( 4, icon.palettes[0] );
            }
            icon.prepare( 0, 0, -1, -1 );
            for ( int i = 0; i < 8; i++ ) {
                icon.prepare( i + 1, 0, -1, 0 );
                icon.setModulePixels( i + 1, 0, extra[i] );
            }
            // Once prepared, the raw data, offsets and palettes are set to null to free memory;
            // icons 1-17 get the same treatment below.
            icon.data = null;
            icon.offsets = null;
            icon.palettes = null;
            System.gc();
            advanceLoading();
            for ( int i = 1; i < 18; i++ ) {
                iconAnims[i].prepare( 0, 0, -1, -1 );
                iconAnims[i].data = null;
                iconAnims[i].offsets = null;
                iconAnims[i].palettes = null;
                System.gc();
                advanceLoading();
            }
        } catch ( Exception ex ) {}
        loadResourceFile( "/d2", true );
        advanceLoading();
        // 181 little-endian shorts from /d2 entry 0, low byte first.
        Actor.cosTable = new short[181];
        byte[] table = readResource( 0, false );
        for ( int i = 0; i <= 180; i++ ) {
            Actor.cosTable[i] = (short) ( ( table[2 * i + 1] & 0xff ) << 8 | table[2 * i] & 0xff );
        }
        advanceLoading();
        // Text tables 0, 1 and 4-11 come from the entry pairs 1-2 through 19-20; loadLevel fills
        // table 3 for each level. Each pair is dropped right after it is loaded.
        Strings.load( 0, readResource( 1, false ), readResource( 2, false ) );
        dropResource( 1 );
        dropResource( 2 );
        Strings.load( 1, readResource( 3, false ), readResource( 4, false ) );
        dropResource( 3 );
        dropResource( 4 );
        Strings.load( 4, readResource( 5, false ), readResource( 6, false ) );
        dropResource( 5 );
        dropResource( 6 );
        Strings.load( 5, readResource( 7, false ), readResource( 8, false ) );
        dropResource( 7 );
        dropResource( 8 );
        Strings.load( 6, readResource( 9, false ), readResource( 10, false ) );
        dropResource( 9 );
        dropResource( 10 );
        advanceLoading();
        Strings.load( 7, readResource( 11, false ), readResource( 12, false ) );
        dropResource( 11 );
        dropResource( 12 );
        Strings.load( 8, readResource( 13, false ), readResource( 14, false ) );
        dropResource( 13 );
        dropResource( 14 );
        Strings.load( 9, readResource( 15, false ), readResource( 16, false ) );
        dropResource( 15 );
        dropResource( 16 );
        Strings.load( 10, readResource( 17, false ), readResource( 18, false ) );
        dropResource( 17 );
        dropResource( 18 );
        Strings.load( 11, readResource( 19, false ), readResource( 20, false ) );
        dropResource( 19 );
        dropResource( 20 );
        advanceLoading();
        paletteMap = readResource( 21, false );
        clearResourceBuffers();
        // These capacities are the limits addSprite enforces: 48 static, 48 background, 128 each
        // for actors, effects, enemies and ropes.
        staticSprites = new Actor[48];
        bgSprites = new Actor[48];
        actors = new Actor[128];
        fxSprites = new Actor[128];
        enemies = new Actor[128];
        ropes = new Actor[128];
        // Camera and player are created here and shared with Actor through its static fields.
        camera = new Actor();
        Actor.camera = camera;
        // The player uses type 262145, which snapshotLevelState leaves out of checkpoints.
        player = new Actor( 262145, 0, 0, 0, null );
        Actor.player = player;
        // resetLevelState clears the sprite arrays created above, so it has to come after them.
        resetLevelState();
        advanceLoading();
        // Builds the menu backdrop by loading level 11 and rendering it into the back buffer.
        drawPlayfield( backGfx );
        advanceLoading();
        // Ends the loading display; advanceLoading does nothing from here on.
        loadProgress = -1;
        frameStart = System.currentTimeMillis();
        System.gc();
        // Holds the finished loading screen for 400 ms, counted from the frameStart set just
        // above.
        waitMillis( 400L );
    }

    /**
     * Busy-waits, yielding, until millis have passed since frameStart.
     */
    private static void waitMillis( long millis ) {
        while ( System.currentTimeMillis() - frameStart < millis ) {
            Thread.yield();
        }
    }

    /**
     * Main loop after the intro. Each frame counts inputDelay down, paints synchronously, then
     * yields until frameRate * 1000 / 12 ms have passed since the frame began. When state becomes
     * 0 the record is saved and the MIDlet destroyed.
     */
    public final void run() {
        Thread.yield();
        runIntroSequence();
        tickCount = 0;
        while ( state != 0 ) {
            Thread.yield();
            // While paused the loop only spins on yield, without painting or counting inputDelay
            // down.
            if ( paused ) {
                continue;
            }
            if ( inputDelay > 0 ) {
                inputDelay--;
            }
            long now = System.currentTimeMillis();
            if ( flushPending ) {
                flushPending = false;
            }
            frameStart = now;
            repaintIfEnabled();
            while ( System.currentTimeMillis() - now < frameRate * 1000 / 12 ) {
                Thread.yield();
            }
        }
        saveOrLoadRecord( true );
        cMIDlet.app.destroyApp( true );
    }

    /**
     * serviceRepaints makes paint finish before it returns, so each loop iteration draws exactly
     * one frame; nothing is drawn while needsRepaint is false.
     */
    private void repaintIfEnabled() {
        if ( needsRepaint ) {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Each frame derives keysPressed as the bits of keyState that were not in keysHeld (keysHeld
     * 0x8000 and keyState 0x8004 give 0x4), updates keysHeld, then lets the handler for state draw
     * and act. A handler may change state, and the new handler runs on the next frame.
     */
    public final void paint( Graphics g ) {
        if ( painting ) {
            return;
        }
        painting = true;
        // Updated before the paused check, so a key already held during a pause does not count as
        // a new press afterwards.
        keysPressed = ~keysHeld & keyState;
        keysHeld = keyState;
        if ( paused ) {
            painting = false;
            return;
        }
        gfx = g;
        // Screen handlers assume a 176x205 drawing area.
        setClipView( 0, 0, 176, 205 );
        switch ( state ) {
        case 1:
            drawIntroFlash();
            break;
        case 2:
            drawCreditPage();
            break;
        case 4:
            drawLoadingBar();
            break;
        case 5:
            drawPressKey();
            break;
        case 6:
            drawMenuScreen();
            break;
        case 7:
            drawHighScores();
            break;
        case 8:
            drawMoveViewer();
            break;
        case 9:
            drawHelpPages();
            break;
        case 10:
            drawCredits();
            break;
        case 11:
            drawPageMenu();
            break;
        case 12:
            drawStageMenu();
            break;
        case 14:
            drawRunLoading();
            break;
        case 15:
            drawStageLoading();
            break;
        case 16:
            updateGameplay();
            break;
        case 17:
            drawPauseMenu();
            break;
        case 18:
            drawStageEnding();
            break;
        case 19:
            drawResults();
            break;
        case 20:
            drawMessage();
            break;
        case 21:
            drawMessageScreen();
            break;
        case 22:
            // State 22 runs twice. The first visit raises levelLimit to 15 and shows text 80,
            // which waits for a key and then returns here; the second visit goes back to the main
            // menu and starts the credits with the menu pushed beneath them.
            if ( levelLimit < 15 ) {
                frameCounter = 0;
                levelLimit = 15;
                showMessage( menuText( 1, 80 ), -1L, 22 );
                break;
            }
            frameCounter = 0;
            state = 6;
            pushState();
            enterCredits();
            break;
        case 23:
            drawStatLine();
            break;
        case 24:
            drawStatBlock();
            break;
        case 26:
            drawLanguageSelect();
            break;
        case 27:
            drawDownloadPrompt();
            break;
        default:
            break;
        }
        // A key released before paint saw it stays in keyState for this one frame, and afterwards
        // the whole keyState is cleared, so a quick tap still counts once.
        if ( keysReleased != 0 ) {
            keyState = 0;
        }
        keysReleased = 0;
        gfx = null;
        painting = false;
    }

    /**
     * State 24, reached after the results and the single-entry move viewer: a red screen of texts
     * 69 and 72-76, where any key goes to handleDownloadInput.
     */
    private static void drawStatBlock() {
        gfx.setColor( 255, 0, 0 );
        gfx.fillRect( 0, 0, 176, 205 );
        gfx.drawImage( vodaImage, 88, 75, 33 );
        gfx.setFont( Font.getFont( 0, 1, 16 ) );
        gfx.setColor( 16777215 );
        gfx.drawString( "PRINCE OF PERSIA", 88, 105, 33 );
        gfx.drawString( menuText( 1, 69 ), 88, 120, 33 );
        gfx.setFont( Font.getFont( 0, 1, 8 ) );
        gfx.drawString( menuText( 1, 72 ), 88, 145, 33 );
        gfx.drawString( menuText( 1, 73 ), 88, 155, 33 );
        gfx.drawString( menuText( 1, 74 ), 88, 165, 33 );
        gfx.drawString( menuText( 1, 75 ), 2, 204, 36 );
        gfx.drawString( menuText( 1, 76 ), 174, 204, 40 );
        if ( keysPressed != 0 ) {
            handleDownloadInput();
        }
    }

    /**
     * State 23, reached from main menu entry 2: the left soft key starts the selected stage and
     * the right one exits.
     */
    private static void drawStatLine() {
        gfx.setColor( 255, 0, 0 );
        gfx.fillRect( 0, 0, 176, 205 );
        gfx.drawImage( vodaImage, 88, 75, 33 );
        gfx.setFont( Font.getFont( 0, 1, 16 ) );
        gfx.setColor( 16777215 );
        gfx.drawString( "PRINCE OF PERSIA", 88, 105, 33 );
        gfx.drawString( menuText( 1, 69 ), 88, 120, 33 );
        gfx.drawString( menuText( 1, 70 ), 88, 135, 33 );
        gfx.setFont( Font.getFont( 0, 1, 8 ) );
        gfx.drawString( menuText( 1, 78 ), 88, 155, 33 );
        gfx.drawString( menuText( 0, 2 ), 2, 204, 36 );
        gfx.drawString( menuText( 1, 76 ), 174, 204, 40 );
        if ( keysPressed != 0 ) {
            handleTitleInput();
        }
    }

    /**
     * State 27: a fixed prompt in five languages, with tick and cross images in the soft-key
     * corners.
     */
    private static void drawDownloadPrompt() {
        gfx.setColor( 255, 0, 0 );
        gfx.fillRect( 0, 0, 176, 205 );
        gfx.drawImage( vodaImage, 88, 75, 33 );
        gfx.setFont( Font.getFont( 0, 1, 16 ) );
        gfx.setColor( 16777215 );
        gfx.drawString( "Download more?", 88, 105, 33 );
        gfx.drawString( "Mehr Herunterladen", 88, 120, 33 );
        gfx.drawString( "Télécharger plus?", 88, 135, 33 );
        gfx.drawString( "Scarichi ancora?", 88, 150, 33 );
        gfx.drawString( "¿Descargar más?", 88, 165, 33 );
        gfx.drawImage( crossImage, 174, 204, 40 );
        gfx.drawImage( tickImage, 2, 204, 36 );
        if ( keysPressed != 0 ) {
            handleDownloadInput();
        }
    }

    /**
     * The left soft key (0x8000) loads the selected stage as a normal stage and the right soft key
     * (0x10000) exits the MIDlet; afterwards input is blocked for 10 frames.
     */
    private static void handleTitleInput() {
        if ( ( keyState & 0x8000 ) != 0 ) {
            timedMode = false;
            state = 15;
        }
        if ( ( keyState & 0x10000 ) != 0 ) {
            cMIDlet.app.destroyApp( true );
        }
        setInputDelay( 10 );
    }

    /**
     * The left soft key opens the purchase URL and the right soft key exits; afterwards input is
     * blocked for 10 frames.
     */
    private static void handleDownloadInput() {
        if ( ( keyState & 0x8000 ) != 0 ) {
            openPurchasePage();
        }
        if ( ( keyState & 0x10000 ) != 0 ) {
            cMIDlet.app.destroyApp( true );
        }
        setInputDelay( 10 );
    }

    /**
     * Stops painting before the platform request; a failed request is ignored, and painting
     * resumes at the next key press.
     */
    private static void openPurchasePage() {
        try {
            needsRepaint = false;
            cMIDlet.app.platformRequest( purchaseUrl );
            return;
        } catch ( Exception ex ) {
            return;
        }
    }

    /**
     * State 26. The up and down pairs (0x404, 0x900) move the cursor through the five languages
     * with wrap-around, and Language.language follows the cursor at once. keyState is read
     * directly rather than keysPressed, so a change calls setInputDelay(1), which clears keyState
     * and makes one press move one step. The right soft key, fire or 5 (0x14020) confirms and
     * moves on to loading.
     */
    private static void drawLanguageSelect() {
        gfx.setColor( 0 );
        gfx.fillRect( 0, 0, 176, 205 );
        gfx.setColor( 16777215 );
        if ( Language.language == 0 ) {
            textAnim.palette = 9;
        } else {
            textAnim.palette = 8;
        }
        textAnim.drawWrapped( gfx, "English", 88, 70, Graphics.BOTTOM | Graphics.HCENTER );
        if ( Language.language == 1 ) {
            textAnim.palette = 9;
        } else {
            textAnim.palette = 8;
        }
        textAnim.drawWrapped( gfx, "Français", 88, 90, Graphics.BOTTOM | Graphics.HCENTER );
        if ( Language.language == 2 ) {
            textAnim.palette = 9;
        } else {
            textAnim.palette = 8;
        }
        textAnim.drawWrapped( gfx, "Deutsch", 88, 110, Graphics.BOTTOM | Graphics.HCENTER );
        if ( Language.language == 3 ) {
            textAnim.palette = 9;
        } else {
            textAnim.palette = 8;
        }
        textAnim.drawWrapped( gfx, "Italiano", 88, 130, Graphics.BOTTOM | Graphics.HCENTER );
        if ( Language.language == 4 ) {
            textAnim.palette = 9;
        } else {
            textAnim.palette = 8;
        }
        textAnim.drawWrapped( gfx, "Español", 88, 150, Graphics.BOTTOM | Graphics.HCENTER );
        if ( ( keyState & 0x404 ) != 0 ) {
            if ( languageIndex == 0 ) {
                languageIndex = 4;
            } else {
                languageIndex--;
            }
        }
        if ( ( keyState & 0x900 ) != 0 ) {
            if ( languageIndex == 4 ) {
                languageIndex = 0;
            } else {
                languageIndex++;
            }
        }
        textAnim.palette = 8;
        switch ( languageIndex ) {
        case 0:
            Language.language = 0;
            textAnim.drawWrapped( gfx, "SELECT YOUR LANGUAGE", 88, 20, Graphics.BOTTOM | Graphics.HCENTER );
            textAnim.drawWrapped( gfx, "SELECT", 174, 204, Graphics.BOTTOM | Graphics.RIGHT );
            break;
        case 1:
            Language.language = 1;
            textAnim.drawWrapped( gfx, "SELECTIONNER", 88, 20, Graphics.BOTTOM | Graphics.HCENTER );
            textAnim.drawWrapped( gfx, "VOTRE LANGUE", 88, 35, Graphics.BOTTOM | Graphics.HCENTER );
            textAnim.drawWrapped( gfx, "VALIDER", 174, 204, Graphics.BOTTOM | Graphics.RIGHT );
            break;
        case 2:
            Language.language = 2;
            textAnim.drawWrapped( gfx, "WÄHLE DEINE SPRACHE", 88, 20, Graphics.BOTTOM | Graphics.HCENTER );
            textAnim.drawWrapped( gfx, "WÄHLE", 174, 204, Graphics.BOTTOM | Graphics.RIGHT );
            break;
        case 3:
            Language.language = 3;
            textAnim.drawWrapped( gfx, "SELEZIONA LA LINGUA", 88, 20, Graphics.BOTTOM | Graphics.HCENTER );
            textAnim.drawWrapped( gfx, "SELEZIONA", 174, 204, Graphics.BOTTOM | Graphics.RIGHT );
            break;
        case 4:
            Language.language = 4;
            textAnim.drawWrapped( gfx, "SELECCIONA TU IDIOMA", 88, 20, Graphics.BOTTOM | Graphics.HCENTER );
            textAnim.drawWrapped( gfx, "SELECCIONA", 174, 204, Graphics.BOTTOM | Graphics.RIGHT );
            break;
        default:
            break;
        }
        if ( ( keyState & 0x14020 ) != 0 ) {
            state = 4;
            return;
        }
        if ( lastLanguageIndex != languageIndex ) {
            setInputDelay( 1 );
        }
        lastLanguageIndex = languageIndex;
    }

    /**
     * Each of the 8 bands has 20 rows with a left and a right inset made of a random 0-49, plus 20
     * per band, plus (row - 10) squared, so rows far from the middle are pulled in further. Row 0
     * of band 0 gets 100 plus 0-49 on each side.
     */
    private static void initStripes() {
        int index = 0;
        for ( int i = 0; i < 8; i++ ) {
            for ( int j = 0; j < 20; j++ ) {
                int d;
                if ( ( d = j - 10 ) < 0 ) {
                    d = -d;
                }
                int sq = d * d;
                stripeInsets[index++] = Math.abs( random.nextInt() % 50 ) + i * 20 + sq;
                stripeInsets[index++] = Math.abs( random.nextInt() % 50 ) + i * 20 + sq;
            }
        }
    }

    /**
     * Draws the first count bands on rows 92-111, widening every line by spread * 10 on each side,
     * and skips lines whose insets cross. All bands share the same rows, so each later, narrower
     * band paints over the middle of the one before.
     */
    private static void drawStripes( int count, int spread ) {
        int index = 0;
        for ( int i = 0; i < count; i++ ) {
            gfx.setColor( stripeColors[i] );
            for ( int j = 0; j < 20; j++ ) {
                int left = stripeInsets[index++] - spread * 10;
                int right = 176 - stripeInsets[index++] + spread * 10;
                if ( left < right ) {
                    gfx.drawLine( left, 92 + j, right, 92 + j );
                }
            }
        }
    }

    /**
     * Step 10 clears the screen and seeds the stripes. Steps 11-14 draw 2, 4, 6 and 8 bands with
     * spread 14, 10, 6 and 2, so the bands close in; steps 15-18 draw 2, 4, 6 and 8 bands with
     * spread 2, 4, 6 and 8, so they open out again; step 19 draws the logo over the cleared band.
     */
    private static void drawIntroFlash() {
        if ( introStep == 10 ) {
            gfx.setColor( 0 );
            gfx.fillRect( 0, 0, 176, 205 );
        }
        if ( introStep == 10 ) {
            initStripes();
        }
        if ( introStep >= 11 && introStep <= 19 ) {
            gfx.setColor( 0 );
            gfx.fillRect( 0, 82, 176, 40 );
        }
        if ( introStep >= 11 && introStep <= 14 ) {
            int step;
            drawStripes( step = ( introStep - 10 ) * 2, 2 * ( 9 - step ) );
        }
        if ( introStep >= 15 && introStep <= 18 ) {
            int step;
            drawStripes( step = ( introStep - 14 ) * 2, step );
        }
        if ( introStep == 19 ) {
            logoAnim.drawFrame( gfx, 0, 88, 102, 0, 0, 0 );
        }
    }

    /**
     * Draws creditTexts[selection] on black; the third page also shows the crest above its text.
     */
    private static void drawCreditPage() {
        gfx.setColor( -16777216 );
        gfx.fillRect( 0, 0, 176, 205 );
        textAnim.palette = 3;
        if ( selection == 2 ) {
            crestAnim.drawFrame( gfx, 0, 88, 122, 0, 0, 0 );
            textAnim.drawWrapped( gfx, creditTexts[selection], 88, 134, Graphics.TOP | Graphics.HCENTER );
            return;
        }
        textAnim.drawWrapped( gfx, creditTexts[selection], 88, 102, Graphics.HCENTER | Graphics.VCENTER );
    }

    /**
     * Counts one loading step and repaints at once, but only while a load is running (loadProgress
     * >= 0).
     */
    private void advanceLoading() {
        if ( loadProgress >= 0 ) {
            loadProgress++;
            repaintIfEnabled();
        }
    }

    /**
     * State 4. The cell count follows 31 * loadProgress / 47, clamped to 0..31, so progress 20
     * gives 13 cells. Bit 1 of dirtyFlags redraws the backdrop and the empty cells; bit 2 fills
     * the cells from barLevel up to the new count and reveals more of the language image.
     */
    private static void drawLoadingBar() {
        int filled;
        if ( ( filled = 31 * loadProgress / 47 ) < 0 ) {
            filled = 0;
        }
        if ( filled > 31 ) {
            filled = 31;
        }
        if ( barLevel != filled ) {
            dirtyFlags |= 2;
        }
        // The backdrop pass sets barLevel to 0, so when both bits are set, as with -1, the bit-2
        // pass refills every cell up to the current count.
        if ( ( dirtyFlags & 1 ) != 0 ) {
            setClipView( 0, 0, 176, 205 );
            gfx.setColor( 0 );
            gfx.fillRect( 0, 0, 176, 205 );
            if ( splashAnims != null ) {
                switch ( Language.language ) {
                case 0:
                    flagIndex = 0;
                    break;
                case 1:
                    flagIndex = 1;
                    break;
                case 2:
                    flagIndex = 2;
                    break;
                case 3:
                    flagIndex = 3;
                    break;
                case 4:
                    flagIndex = 4;
                    break;
                default:
                    break;
                }
                if ( splashAnims[flagIndex] != null ) {
                    splashAnims[flagIndex].palette = 1;
                    splashAnims[flagIndex].drawFrame( gfx, 0, 88, 82, 0, 0, 0 );
                    splashAnims[flagIndex].palette = 0;
                }
                if ( splashAnims[6] != null ) {
                    splashAnims[6].drawFrame( gfx, 0, 88, 0, 0, 0, 0 );
                    splashAnims[6].drawFrame( gfx, 1, 88, 205, 0, 0, 0 );
                }
            }
            gfx.setColor( 7798784 );
            gfx.drawRect( 9, 164, 157, 7 );
            gfx.setColor( 3342336 );
            for ( int i = 0; i < 31; i++ ) {
                gfx.fillRect( 11 + i * 5, 166, 4, 4 );
            }
            barLevel = 0;
        }
        if ( ( dirtyFlags & 2 ) != 0 ) {
            if ( splashAnims != null && splashAnims[flagIndex] != null ) {
                // The palette-0 image is redrawn clipped to a band from y 82 that grows to 20
                // pixels at 47 steps, uncovering it over the tinted version.
                setClipView( 0, 82, 176, 20 * loadProgress / 47 );
                splashAnims[flagIndex].drawFrame( gfx, 0, 88, 82, 0, 0, 0 );
                setClipView( 0, 0, 176, 205 );
            }
            gfx.setColor( 13369344 );
            for ( int i = barLevel; i < filled; i++ ) {
                gfx.fillRect( 11 + i * 5, 166, 4, 4 );
            }
            barLevel = filled;
        }
        dirtyFlags = 0;
    }

    /**
     * State 5: redraws its background only when dirty, draws text 169, and on any held key enters
     * menu page 0 with input blocked for 10 frames.
     */
    private static void drawPressKey() {
        if ( dirtyFlags != 0 ) {
            dirtyFlags = 0;
            gfx.setColor( 0 );
            gfx.fillRect( 0, 0, 176, 205 );
            splashAnims[flagIndex].drawFrame( gfx, 0, 88, 82, 0, 0, 0 );
            splashAnims[6].drawFrame( gfx, 0, 88, 0, 0, 0, 0 );
            splashAnims[6].drawFrame( gfx, 1, 88, 205, 0, 0, 0 );
        }
        textAnim.palette = frameCounter / 5 % 2 == 0 ? 4 : 5;
        textAnim.drawText( gfx, menuText( 1, 169 ), 88, 173, Graphics.BOTTOM | Graphics.HCENTER );
        if ( keysHeld != 0 ) {
            state = 6;
            enterPage( 0, 1 );
            frameCounter = 0;
            dirtyFlags = -1;
            setInputDelay( 10 );
        }
    }

    /**
     * Draws both soft-key labels from text table 0 in labelAnim palette 3.
     */
    private static void drawSoftKeys( Graphics g, int left, int right ) {
        // 46 means no command. The anchors pin the labels to the bottom corners.
        if ( left != 46 ) {
            labelAnim.palette = 3;
            labelAnim.drawText( g, menuText( 0, left ), 2, 204, Graphics.BOTTOM | Graphics.LEFT );
        }
        if ( right != 46 ) {
            labelAnim.palette = 3;
            labelAnim.drawText( g, menuText( 0, right ), 174, 204, Graphics.BOTTOM | Graphics.RIGHT );
        }
    }

    /**
     * Saves the state, page and highlighted slot one level deeper, then resets the slot and
     * frameCounter for the next screen.
     */
    public static final void pushState() {
        stackTop++;
        stateStack[stackTop] = state;
        pageStack[stackTop] = currentPage;
        selectStack[stackTop] = currentSlot;
        currentSlot = 1;
        frameCounter = 0;
    }

    /**
     * Restores the top saved screen, re-entering its page so hidden and greyed entries are checked
     * again with the saved slot, and resets frameCounter so the screen redraws.
     */
    public static final void popState() {
        state = stateStack[stackTop];
        enterPage( pageStack[stackTop], selectStack[stackTop] );
        stackTop--;
        frameCounter = 0;
    }

    /**
     * Saves the current screen and opens page with its first selectable entry highlighted.
     */
    private static void pushPage( int page ) {
        pushState();
        enterPage( page, 1 );
    }

    // Menu entries carry flags: 0x10000 greys an entry out, 0x20000 hides it.
    private static void enterPage( int page, int slot ) {
        // Counts visible entries (no 0x20000) and selectable ones (neither flag), then moves slot
        // forward with wrap-around until it rests on a selectable entry. The search runs only when
        // such an entry exists, so it always stops. Page 1 with entry 10 greyed has optionCount 2
        // and selectableCount 1, and slot 1 moves to 2.
        currentPage = page;
        currentSlot = slot;
        currentMenu = menus[page];
        optionCount = 0;
        selectableCount = 0;
        for ( int i = 1; i <= currentMenu.length - 3; i++ ) {
            if ( ( currentMenu[i] & 0x20000 ) == 0 ) {
                optionCount++;
                if ( ( currentMenu[i] & 0x10000 ) == 0 ) {
                    selectableCount++;
                }
            }
        }
        if ( selectableCount > 0 ) {
            while ( ( currentMenu[currentSlot] & 0x30000 ) != 0 ) {
                currentSlot++;
                if ( currentSlot > currentMenu.length - 3 ) {
                    currentSlot = 1;
                }
            }
        }
    }

    /**
     * Ids 14, 16 and 18 are toggles: text id is shown while the option is on and text id + 1 while
     * it is off.
     */
    public static final String menuLabel( int id ) {
        if ( id == 14 ) {
            return menuText( 0, musicOn ? id : id + 1 );
        }
        if ( id == 16 ) {
            return menuText( 0, vibrateOn ? id : id + 1 );
        }
        if ( id == 18 ) {
            return menuText( 0, hintsOn ? id : id + 1 );
        }
        return menuText( 0, id );
    }

    /**
     * Draws 16 centred spans on one row, each narrower and brighter than the last. i = 0 is grey
     * level 15 across all 176 pixels and i = 15 is 255 across only x 82-93, so the line fades from
     * white in the middle to dark at the edges.
     */
    private static void drawFade( Graphics g, int row ) {
        for ( int i = 0; i < 16; i++ ) {
            int shade = 15 + ( i << 4 );
            g.setColor( shade, shade, shade );
            int half = 88 - ( i * 88 >> 4 );
            g.drawLine( 88 - half, row, 88 + half - 1, row );
        }
    }

    /**
     * Lays the entries out 16 pixels apart, centred on centerY; a title moves the list down 10 and
     * is drawn 20 pixels above it with a fade line. Page 0 with eight visible entries and no
     * title, centred on 122, gives y = 122 - 64 - 13 = 45, so the rows fall at 61, 77 and on.
     * Greyed entries use palette 7.
     */
    private static void drawMenuBlock( Graphics g, int centerY ) {
        setClipArea( g, 0, 0, 176, 205 );
        int y = centerY - optionCount * 16 / 2;
        if ( ( currentMenu[0] & 0xffff ) != 46 ) {
            y += 10;
            textAnim.palette = 6;
            textAnim.drawText( g, menuLabel( currentMenu[0] & 0xffff ), 88, y - 20, Graphics.TOP | Graphics.HCENTER );
            drawFade( g, y - 4 );
        }
        y -= 13;
        textAnim.palette = 8;
        int row = 1;
        for ( int i = 1; i <= currentMenu.length - 3; i++ ) {
            int entry;
            if ( ( ( entry = currentMenu[i] ) & 0x20000 ) == 0 ) {
                if ( ( entry & 0x10000 ) != 0 ) {
                    textAnim.palette = 7;
                }
                textAnim.drawText( g, menuLabel( entry & 0xffff ), 88, y + row * 16, Graphics.TOP | Graphics.HCENTER );
                if ( ( entry & 0x10000 ) != 0 ) {
                    textAnim.palette = 8;
                }
                row++;
            }
        }
    }

    /**
     * Redraws only the highlighted entry with a blinking palette, using the same layout arithmetic
     * as drawMenuBlock; hidden entries before the slot are subtracted so the row matches.
     */
    private static void drawSelectionRow( Graphics g, int centerY ) {
        if ( selectableCount <= 0 ) {
            return;
        }
        int y = centerY - optionCount * 16 / 2 - 13;
        if ( ( currentMenu[0] & 0xffff ) != 46 ) {
            y += 10;
        }
        int row = currentSlot;
        for ( int i = 1; i < currentSlot; i++ ) {
            if ( ( currentMenu[i] & 0x20000 ) != 0 ) {
                row--;
            }
        }
        textAnim.palette = blinkCounter % 8 < 4 ? 9 : 10;
        textAnim.drawText( g, menuLabel( currentMenu[currentSlot] & 0xffff ), 88, y + row * 16, Graphics.TOP | Graphics.HCENTER );
        blinkCounter++;
        setClipArea( g, 0, 0, 176, 205 );
    }

    /**
     * Up and down move the highlight over selectable entries with wrap-around. The left soft key
     * runs the page's length-2 command, the right soft key its length-1 command, and fire or 5 the
     * highlighted entry. On pages 0 and 5 the cheat sequence is tracked afterwards.
     */
    private static void handleListInput() {
        if ( selectableCount > 0 ) {
            if ( ( keysPressed & 0x404 ) != 0 ) {
                playMusicOrVibrate( -2 );
                do {
                    currentSlot--;
                    if ( currentSlot <= 0 ) {
                        currentSlot = currentMenu.length - 3;
                    }
                } while ( ( currentMenu[currentSlot] & 0x30000 ) != 0 );
                blinkCounter = 0;
            } else if ( ( keysPressed & 0x900 ) != 0 ) {
                playMusicOrVibrate( -2 );
                do {
                    currentSlot++;
                    if ( currentSlot > currentMenu.length - 3 ) {
                        currentSlot = 1;
                    }
                } while ( ( currentMenu[currentSlot] & 0x30000 ) != 0 );
                blinkCounter = 0;
            }
        }
        if ( ( keysPressed & 0x8000 ) != 0 ) {
            if ( currentMenu[currentMenu.length - 2] != 46 ) {
                playMusicOrVibrate( 4 );
                handleMenuCommand( currentMenu[currentMenu.length - 2] );
            }
        } else if ( ( keysPressed & 0x10000 ) != 0 ) {
            if ( currentMenu[currentMenu.length - 1] != 46 ) {
                playMusicOrVibrate( 4 );
                handleMenuCommand( currentMenu[currentMenu.length - 1] );
            }
        } else if ( ( keysPressed & 0x4020 ) != 0 && selectableCount > 0 ) {
            playMusicOrVibrate( 4 );
            handleMenuCommand( currentMenu[currentSlot] );
        }
        // Each key of the sequence must come within 2 s of the previous one; a wrong key or a 2 s
        // pause starts over. Completing all four toggles hard mode, shows text 83 or 84 for 3 s,
        // and re-enters the page at its first entry.
        if ( currentPage == 0 || currentPage == 5 ) {
            long now;
            if ( ( now = System.currentTimeMillis() ) - cheatTime > 2000L ) {
                cheatTime = now;
                cheatIndex = 0;
            }
            if ( keysPressed != 0 ) {
                if ( ( keysPressed & cheatKeys[cheatIndex] ) != 0 ) {
                    cheatTime = now;
                    cheatIndex++;
                    if ( cheatIndex == cheatKeys.length ) {
                        cheatIndex = 0;
                        toggleHardMode();
                        if ( isHard ) {
                            showMessage( menuText( 1, 83 ), 3000L, state );
                        } else {
                            showMessage( menuText( 1, 84 ), 3000L, state );
                        }
                        enterPage( currentPage, 1 );
                        frameCounter = 0;
                        return;
                    }
                } else {
                    cheatTime = now;
                    cheatIndex = 0;
                }
            }
        }
    }

    /**
     * Runs a menu command id; ids carrying 0x10000 are greyed and ignored. Most commands push the
     * current screen so that the target's back command (29 or 33) can pop it.
     */
    private static void handleMenuCommand( int command ) {
        if ( ( command & 0x10000 ) != 0 ) {
            return;
        }
        switch ( command & 0xffff ) {
        case 0:
        case 38:
            pushPage( 0 );
            return;
        case 1:
            openPurchasePage();
            return;
        case 2:
            pushState();
            timedMode = false;
            state = 23;
            return;
        case 3:
            pushPage( 3 );
            return;
        case 4:
            pushPage( 8 );
            enterPage( 8, Language.language + 1 );
            return;
        case 5:
            pushState();
            state = 7;
            return;
        case 6:
            pushPage( 4 );
            return;
        case 7:
            pushState();
            enterCredits();
            return;
        case 8:
            pushPage( 6 );
            currentSlot = 2;
            return;
        case 9:
            pushState();
            timedMode = false;
            state = 11;
            return;
        case 10:
            pushState();
            timedMode = false;
            state = 15;
            return;
        case 11:
            updateUnlockFlags();
            pushPage( 2 );
            return;
        case 12:
            // Entry 12 starts a new timed run from level 1; entry 13 continues from the saved
            // level and is greyed by updateUnlockFlags while level is 1 or less.
            pushState();
            timedMode = true;
            applyFlags( 1 );
            state = 14;
            return;
        case 13:
            pushState();
            timedMode = true;
            state = 14;
            return;
        case 14:
            // Toggles are saved at once and reset frameCounter so the page redraws with the new
            // label.
            musicOn = !musicOn;
            if ( musicOn ) {
                playMusicOrVibrate( 4 );
            }
            saveOrLoadRecord( true );
            frameCounter = 0;
            return;
        case 16:
            vibrateOn = !vibrateOn;
            if ( vibrateOn ) {
                playMusicOrVibrate( -1 );
            }
            saveOrLoadRecord( true );
            frameCounter = 0;
            return;
        case 18:
            hintsOn = !hintsOn;
            saveOrLoadRecord( true );
            frameCounter = 0;
            if ( !hintsOn ) {
                clearBanner();
                return;
            }
            break;
        case 20:
            pushState();
            startMoveViewer( 0, -1 );
            return;
        case 21:
            pushState();
            startMoveViewer( 1, -1 );
            return;
        case 22:
            pushState();
            state = 9;
            menuFirst = 0;
            menuLast = 2;
            selection = 0;
            return;
        case 24:
            // Returns to the screen below and marks the whole screen and HUD dirty for a full
            // redraw.
            setInputDelay( 10 );
            dirtyFlags = -1;
            redrawMask = -1;
            popState();
            return;
        case 25:
            // Returns to the screen below, then restarts: applyFlags(255) resets the timed run to
            // level 1 and starts it, and applyStageFlags(255) drops the checkpoint and rebuilds
            // the stage.
            setInputDelay( 10 );
            popState();
            if ( timedMode ) {
                applyFlags( 255 );
                return;
            }
            applyStageFlags( 255 );
            return;
        case 26:
            // Leaves play: unloads the level, pops the pause menu and gameplay, and one more level
            // for stage 9 chosen from the stage menu, then shows text 85.
            resetLevelState();
            updateUnlockFlags();
            if ( state == 17 ) {
                popState();
            }
            if ( state == 16 ) {
                popState();
            }
            if ( state == 12 && selectedLevel == 9 ) {
                popState();
            }
            setInputDelay( 10 );
            showMessage( menuText( 1, 85 ), 0L, state );
            return;
        case 28:
            cMIDlet.app.destroyApp( true );
            return;
        case 29:
        case 33:
            popState();
            return;
        case 31:
            // Answers the sound question: turning music on plays track 0; both answers save and go
            // to the press-key screen.
            musicOn = true;
            playMusicOrVibrate( 0 );
            saveOrLoadRecord( true );
            state = 5;
            dirtyFlags = -1;
            setInputDelay( 10 );
            return;
        case 32:
            musicOn = false;
            saveOrLoadRecord( true );
            state = 5;
            dirtyFlags = -1;
            setInputDelay( 10 );
            return;
        case 34:
            // On most pages the right soft key runs the highlighted entry, as fire does.
            if ( selectableCount > 0 ) {
                handleMenuCommand( currentMenu[currentSlot] );
                return;
            }
            break;
        case 41:
            // Language entries switch Language.language and keep the highlight on the chosen
            // entry.
            Language.language = 0;
            enterPage( 8, 1 );
            frameCounter = 0;
            return;
        case 42:
            Language.language = 1;
            enterPage( 8, 2 );
            frameCounter = 0;
            return;
        case 43:
            Language.language = 2;
            enterPage( 8, 3 );
            frameCounter = 0;
            return;
        case 44:
            Language.language = 3;
            enterPage( 8, 4 );
            frameCounter = 0;
            return;
        case 45:
            Language.language = 4;
            enterPage( 8, 5 );
            frameCounter = 0;
            break;
        default:
            break;
        }
    }

    /**
     * Greys entry 13 of page 2 while the saved level is 1 or less, and entry 10 of page 1 while
     * only one stage is unlocked.
     */
    private static void updateUnlockFlags() {
        if ( level <= 1 ) {
            menus[2][1] |= 0x10000;
        } else {
            menus[2][1] &= ~0x10000;
        }
        if ( unlockedLevels <= 1 ) {
            menus[1][1] |= 0x10000;
            return;
        }
        menus[1][1] &= ~0x10000;
    }

    /**
     * Draws the menu backdrop: loads level 11 when needed, which unloads any other level, renders
     * every map cell at 16-pixel spacing, blacks out the top 48 and bottom 10 rows, and puts the
     * language image at the top.
     */
    private static void drawPlayfield( Graphics g ) {
        setClipArea( g, 0, 0, 176, 205 );
        if ( loadedLevel != 11 ) {
            resetLevelState();
            loadLevel( 11 );
        }
        if ( loadedLevel == 11 ) {
            for ( int cy = 0; cy < mapHeight; cy++ ) {
                int cell = cy * mapWidth;
                int py = cy * 16;
                for ( int cx = 0; cx < mapWidth; cx++ ) {
                    drawCell( g, cell, cx * 16, py );
                    cell++;
                }
            }
        }
        g.setColor( 0 );
        g.fillRect( 0, 0, 176, 48 );
        g.fillRect( 0, 195, 176, 10 );
        if ( splashAnims != null ) {
            switch ( Language.language ) {
            case 0:
                flagIndex = 0;
                break;
            case 1:
                flagIndex = 1;
                break;
            case 2:
                flagIndex = 2;
                break;
            case 3:
                flagIndex = 3;
                break;
            case 4:
                flagIndex = 4;
                break;
            default:
                break;
            }
            if ( splashAnims[flagIndex] != null ) {
                splashAnims[flagIndex].drawFrame( g, 0, 88, 4, 0, 0, 0 );
            }
        }
    }

    /**
     * State 6. On the first frame after entry the backdrop, menu and soft keys are drawn into the
     * back buffer; every frame then copies it, draws the blinking highlight and handles input.
     */
    private static void drawMenuScreen() {
        frameCounter++;
        if ( frameCounter == 1 ) {
            System.gc();
            drawPlayfield( backGfx );
            drawMenuBlock( backGfx, 122 );
            setBackClip( 0, 0, 176, 205 );
            drawSoftKeys( backGfx, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1] );
        }
        setClipView( 0, 0, 176, 205 );
        gfx.drawImage( backImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        drawSelectionRow( gfx, 122 );
        handleListInput();
    }

    /**
     * Turning it on unlocks every move, viewer entry and stage and allows 15 timed levels. Turning
     * it off puts those back to their starting values and resets timed progress, so progress
     * earned before is lost too. Either way the record is saved.
     */
    private static void toggleHardMode() {
        if ( isHard ) {
            isHard = false;
            Actor.unlockedMoves = 1;
            unlocks = 0;
            unlockedLevels = 1;
            levelLimit = 1;
            applyFlags( 1 );
        } else {
            isHard = true;
            Actor.unlockedMoves = 65535;
            unlocks = 65535;
            unlockedLevels = 10;
            if ( 0 + unlockedLevels >= 12 ) {
                unlockedLevels = 11;
            }
            levelLimit = 15;
        }
        saveOrLoadRecord( true );
    }

    /**
     * State 7 builds the table into the back buffer once. Rows are labelled page.stage from i / 3
     * + 1 and i % 3 + 1, so row 4 reads 2.2, and each row shows the score and a rank text from the
     * bounds; the score and rank columns move left for languages 3 and 4.
     */
    private static void drawHighScores() {
        frameCounter++;
        if ( ( keysPressed & 0x8000 ) != 0 ) {
            playMusicOrVibrate( 4 );
            popState();
            dirtyFlags = -1;
            return;
        }
        if ( frameCounter == 1 ) {
            setBackClip( 0, 0, 176, 205 );
            backGfx.setColor( -16777216 );
            backGfx.fillRect( 0, 0, 176, 205 );
            splashAnims[6].drawFrame( backGfx, 0, 88, 0, 0, 0, 0 );
            drawFade( backGfx, 42 );
            textAnim.palette = 1;
            textAnim.drawText( backGfx, menuText( 0, 5 ), 88, 25, Graphics.TOP | Graphics.HCENTER );
            textAnim.palette = 0;
            for ( int i = 0; i < 10; i++ ) {
                textAnim.drawText( backGfx, new StringBuffer().append( "" ).append( i / 3 + 1 ).toString(), 8, 50 + i * 13, Graphics.TOP | Graphics.HCENTER );
                textAnim.drawText( backGfx, ".", 16, 50 + i * 13, Graphics.TOP | Graphics.HCENTER );
                textAnim.drawText( backGfx, new StringBuffer().append( "" ).append( i % 3 + 1 ).toString(), 22, 50 + i * 13, Graphics.TOP | Graphics.HCENTER );
                if ( Language.language != 4 && Language.language != 3 ) {
                    textAnim.drawText( backGfx, new StringBuffer().append( "" ).append( highScores[i] ).toString(), 80, 50 + i * 13, Graphics.TOP | Graphics.RIGHT );
                } else {
                    textAnim.drawText( backGfx, new StringBuffer().append( "" ).append( highScores[i] ).toString(), 73, 50 + i * 13, Graphics.TOP | Graphics.RIGHT );
                }
                int rank;
                if ( highScores[i] < lowBounds[i] ) {
                    rank = 117;
                } else if ( highScores[i] < highBounds[i] ) {
                    rank = 118;
                } else {
                    rank = 119;
                }
                if ( Language.language != 4 && Language.language != 3 ) {
                    textAnim.drawText( backGfx, menuText( 1, rank ), 133, 50 + i * 13, Graphics.TOP | Graphics.HCENTER );
                } else {
                    textAnim.drawText( backGfx, menuText( 1, rank ), 126, 50 + i * 13, Graphics.TOP | Graphics.HCENTER );
                }
            }
            drawFade( backGfx, 180 );
            textAnim.drawText( backGfx, new StringBuffer().append( menuText( 1, 55 ) ).append( bestScore ).toString(), 88, 183, Graphics.TOP | Graphics.HCENTER );
            drawSoftKeys( backGfx, 33, 46 );
        }
        gfx.drawImage( backImage, 0, 0, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Opens the move viewer on level 11's script, /l0b entry 23, the same entry loadLevel(11)
     * uses. Set 0 covers entries 0-6 and set 1 entries 7-15, and an only of 0 or more limits the
     * viewer to that one entry, as after an unlock. The camera is fixed with the view origin 14
     * pixels down.
     */
    private static void startMoveViewer( int set, int only ) {
        if ( loadedLevel != 11 ) {
            resetLevelState();
            loadResourceFile( "/l0b", false );
            scriptData = readResource( 23, false );
            clearResourceBuffers();
        }
        cameraTargetX = 0;
        cameraTargetY = -3584;
        camera.posX = cameraTargetX;
        camera.posY = cameraTargetY;
        if ( set == 0 ) {
            menuFirst = 0;
            menuLast = 6;
        } else {
            menuFirst = 7;
            menuLast = 15;
        }
        if ( only != -1 ) {
            menuFirst = only;
            menuLast = only;
            playMusicOrVibrate( -2 );
        }
        selection = menuFirst;
        state = 8;
        frameCounter = 0;
        startScript( selection );
    }

    /**
     * State 8. In single-entry mode only the right soft key leaves: after entry 15 to the main
     * menu, otherwise to state 24. In browse mode the left soft key goes back, and left and right
     * step through the range with wrap-around, restarting the script. A finished script is started
     * again, so each move loops.
     */
    private static void drawMoveViewer() {
        frameCounter++;
        if ( !scriptActive ) {
            startScript( selection );
        }
        if ( menuFirst == menuLast ) {
            if ( ( keysPressed & 0x10000 ) != 0 ) {
                playMusicOrVibrate( 4 );
                stopScript();
                if ( menuFirst == 15 ) {
                    resetLevelState();
                    while ( currentPage != 0 ) {
                        popState();
                    }
                } else {
                    setInputDelay( 10 );
                    state = 24;
                    frameCounter = 0;
                }
                return;
            }
        } else {
            if ( ( keysPressed & 0x8000 ) != 0 ) {
                playMusicOrVibrate( 4 );
                stopScript();
                popState();
                return;
            }
            if ( ( keysPressed & 0x1010 ) != 0 ) {
                playMusicOrVibrate( -2 );
                stopScript();
                selection--;
                if ( selection < menuFirst ) {
                    selection = menuLast;
                }
                startScript( selection );
                frameCounter = 1;
            } else if ( ( keysPressed & 0x2040 ) != 0 ) {
                playMusicOrVibrate( -2 );
                stopScript();
                selection++;
                if ( selection > menuLast ) {
                    selection = menuFirst;
                }
                startScript( selection );
                frameCounter = 1;
            }
        }
        if ( scriptActive ) {
            // Forcing scriptFade to 0 skips the letterbox transition, so the script plays from its
            // first frame.
            scriptFade = 0;
            stepScript();
        }
        if ( frameCounter == 1 ) {
            menuEntryOk = true;
            setBackClip( 0, 0, 176, 205 );
            backGfx.setColor( -16777216 );
            backGfx.fillRect( 0, 0, 176, 205 );
            if ( loadedLevel == 11 ) {
                for ( int cy = 4; cy < mapHeight - 1; cy++ ) {
                    int cell = cy * mapWidth;
                    int py = cy * 16;
                    for ( int cx = 0; cx < mapWidth; cx++ ) {
                        drawCell( backGfx, cell, cx * 16, py );
                        cell++;
                    }
                }
            }
            splashAnims[6].drawFrame( backGfx, 0, 88, 0, 0, 0, 0 );
            drawFade( backGfx, 64 );
            drawFade( backGfx, 193 );
            if ( selection >= 0 && selection < 7 ) {
                if ( Language.language == 2 || Language.language == 1 || Language.language == 4 ) {
                    textAnim.spacing = 1;
                }
                textAnim.palette = 0;
                textAnim.drawWrapped( backGfx, menuText( 1, 90 + selection ), 88, 40, Graphics.HCENTER | Graphics.VCENTER );
                if ( Language.language == 2 || Language.language == 1 || Language.language == 4 ) {
                    textAnim.reset();
                }
            } else if ( selection >= 7 && selection <= 15 ) {
                // Entries 7-15 need bit 1 << (selection - 7) of Actor.unlockedMoves; entry 10 needs 8.
                // Locked entries show text 115, and their sprites are not drawn.
                int bit = 0;
                switch ( selection ) {
                case 7:
                    bit = 1;
                    break;
                case 8:
                    bit = 2;
                    break;
                case 9:
                    bit = 4;
                    break;
                case 10:
                    bit = 8;
                    break;
                case 11:
                    bit = 16;
                    break;
                case 12:
                    bit = 32;
                    break;
                case 13:
                    bit = 64;
                    break;
                case 14:
                    bit = 128;
                    break;
                case 15:
                    bit = 256;
                    break;
                default:
                    break;
                }
                if ( ( Actor.unlockedMoves & bit ) == 0 ) {
                    menuEntryOk = false;
                } else {
                    textAnim.palette = 0;
                    if ( Language.language == 2 || Language.language == 1 ) {
                        textAnim.spacing = 1;
                    }
                    textAnim.palette = 0;
                    textAnim.drawWrapped( backGfx, menuText( 1, 106 + selection - 7 ), 88, 40, Graphics.HCENTER | Graphics.VCENTER );
                    if ( Language.language == 2 || Language.language == 1 ) {
                        textAnim.reset();
                    }
                }
            }
            if ( !menuEntryOk ) {
                textAnim.palette = 2;
                textAnim.drawWrapped( backGfx, menuText( 1, 115 ), 88, 40, Graphics.HCENTER | Graphics.VCENTER );
            }
            if ( menuFirst == menuLast ) {
                textAnim.palette = 2;
                textAnim.drawText( backGfx, menuText( 1, 116 ), 88, 70, Graphics.TOP | Graphics.HCENTER );
                drawSoftKeys( backGfx, 46, 36 );
            } else {
                drawSelectionRows();
            }
        }
        gfx.drawImage( backImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        if ( scriptActive && menuEntryOk ) {
            setClipView( 0, 65, 176, 128 );
            drawScriptSprites();
            // Entry 12 adds the spark effect once the script has run 30 opcodes, placing the
            // player at 98, 163 in world pixels as the centre of the sparks.
            if ( selection == 12 && scriptSteps > 30 ) {
                player.posX = 25088;
                player.posY = 41728;
                drawSparks();
            }
            setClipView( 0, 0, 176, 205 );
        }
    }

    /**
     * State 9: three help pages (texts 87-89 for selection 0-2), browsed like the move viewer; the
     * left soft key goes back.
     */
    private static void drawHelpPages() {
        frameCounter++;
        if ( ( keysPressed & 0x8000 ) != 0 ) {
            playMusicOrVibrate( 4 );
            popState();
            dirtyFlags = -1;
            return;
        }
        if ( ( keysPressed & 0x1010 ) != 0 ) {
            playMusicOrVibrate( -2 );
            selection--;
            if ( selection < menuFirst ) {
                selection = menuLast;
            }
            frameCounter = 1;
        } else if ( ( keysPressed & 0x2040 ) != 0 ) {
            playMusicOrVibrate( -2 );
            selection++;
            if ( selection > menuLast ) {
                selection = menuFirst;
            }
            frameCounter = 1;
        }
        if ( frameCounter == 1 ) {
            setBackClip( 0, 0, 176, 205 );
            backGfx.setColor( -16777216 );
            backGfx.fillRect( 0, 0, 176, 205 );
            splashAnims[6].drawFrame( backGfx, 0, 88, 0, 0, 0, 0 );
            if ( Language.language != 4 && Language.language != 3 ) {
                textAnim.drawWrapped( backGfx, menuText( 1, 87 + selection ), 88, 30, Graphics.TOP | Graphics.HCENTER );
            } else {
                textAnim.drawWrapped( backGfx, menuText( 1, 87 + selection ), 88, 25, Graphics.TOP | Graphics.HCENTER );
            }
            drawSelectionRows();
        }
        gfx.drawImage( backImage, 0, 0, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Draws the two arrows and the position counter, so selection 9 in the range 7-15 reads 3 / 9,
     * plus the back soft key.
     */
    private static void drawSelectionRows() {
        iconAnims[9].drawFrame( backGfx, 4, 68, 199, 0, 0, 0 );
        iconAnims[9].drawFrame( backGfx, 0, 108, 199, 0, 0, 0 );
        backGfx.setColor( -16777216 );
        backGfx.fillRect( 68, 195, 41, 10 );
        labelAnim.palette = 0;
        labelAnim.drawText( backGfx, new StringBuffer().append( "" ).append( selection - menuFirst + 1 ).append( " / " ).append( menuLast - menuFirst + 1 ).toString(), 88, 203, Graphics.BOTTOM | Graphics.HCENTER );
        drawSoftKeys( backGfx, 33, 46 );
    }

    // Lays out the credit lines: empty lines and lines starting with '*' or '-' only add spacing.
    public static final void enterCredits() {
        // Texts 120-168 are the 49 credit lines. A plain line, a '*' line and another plain line
        // get offsets 0, -1 and 60. scrollHeight is the height plus 100, rounded down to a
        // multiple of 16, so 500 gives 592.
        scrollOffsets = new int[49];
        int height = 0;
        for ( int i = 0; i < 49; i++ ) {
            scrollOffsets[i] = -1;
            String line;
            if ( ( line = menuText( 1, 120 + i ) ).length() == 0 ) {
                height += 12;
            } else if ( line.charAt( 0 ) == '*' ) {
                height += 48;
            } else if ( line.charAt( 0 ) == '-' ) {
                height += 4;
            } else {
                scrollOffsets[i] = height;
                height += 12;
            }
        }
        scrollHeight = height + 100 & ~0xf;
        scrollPos = 0;
        lastRow = -1;
        rowCounter = 0;
        scrollSpeed = 512;
        frameCounter = 0;
        dirtyFlags = -1;
        state = 10;
        // The whole 192x224 buffer is cleared because drawCredits uses it as a ring of 24 rows.
        setBackClip( 0, 0, 192, 224 );
        backGfx.setColor( -16777216 );
        backGfx.fillRect( 0, 0, 192, 224 );
    }

    /**
     * State 10. Scroll speed moves a quarter of the way each frame toward 512 (2 pixels per
     * frame), or toward 2048 (8 pixels) while a key is held. Each time scrollPos enters a new
     * 8-pixel row, the next slot of the 24-row ring in the back buffer is cleared and every credit
     * line that overlaps that row is drawn into it, and the ring is then shown in two pieces
     * between y 10 and 194.
     */
    private static void drawCredits() {
        frameCounter++;
        if ( ( keysPressed & 0x8000 ) != 0 ) {
            scrollOffsets = null;
            playMusicOrVibrate( 4 );
            popState();
            return;
        }
        if ( dirtyFlags != 0 ) {
            dirtyFlags = 0;
            setClipView( 0, 0, 176, 205 );
            gfx.setColor( -16777216 );
            gfx.fillRect( 0, 0, 176, 205 );
            drawFade( gfx, 9 );
            drawFade( gfx, 194 );
            drawSoftKeys( gfx, 33, 46 );
        }
        int speed = keysHeld == 0 ? 512 : 2048;
        scrollSpeed = ( 3 * scrollSpeed + speed ) / 4;
        int shown = 0;
        scrollPos += scrollSpeed >> 8;
        if ( scrollPos >= scrollHeight ) {
            lastRow = -1;
            scrollPos = 0;
        }
        // row is the 8-pixel credits row at the top of the window and sub the pixel offset inside
        // it; scrollPos 83 gives row 10 and sub 3.
        int row = scrollPos / 8;
        int sub = scrollPos % 8;
        if ( row != lastRow ) {
            lastRow = row;
            rowCounter++;
            if ( rowCounter == 24 ) {
                rowCounter = 0;
            }
            int top;
            // The slot just behind rowCounter is the one that scrolls in at the bottom; rowCounter
            // 0 wraps to slot offset 184.
            if ( ( top = ( rowCounter - 1 ) * 8 ) < 0 ) {
                top += 192;
            }
            setBackClip( 0, top, 176, 8 );
            backGfx.setColor( -16777216 );
            backGfx.fillRect( 0, top, 176, 8 );
            int rowY = row * 8;
            for ( int i = 0; i < 49; i++ ) {
                int lineY;
                if ( ( lineY = scrollOffsets[i] ) >= 0 && lineY + 12 >= rowY ) {
                    if ( lineY > rowY + 8 ) {
                        break;
                    }
                    String s = menuText( 1, 120 + i );
                    if ( i == 2 ) {
                        s = new StringBuffer().append( s ).append( versionText ).toString();
                    }
                    textAnim.palette = 0;
                    textAnim.drawText( backGfx, s, 88, top + lineY - rowY, Graphics.TOP | Graphics.HCENTER );
                    shown++;
                }
            }
        }
        if ( shown == 0 ) {
            textAnim.palette = 0;
            textAnim.drawText( gfx, "Prince of Persia", 88, 102, Graphics.TOP | Graphics.HCENTER );
        }
        // offset is where the oldest visible row sits in the ring; the part from there to the
        // ring's end is drawn first and the wrapped part below it.
        int offset = rowCounter * 8;
        int rem;
        int fill;
        if ( ( fill = ( rem = 192 - offset ) - sub ) > 0 ) {
            if ( fill > 184 ) {
                fill = 184;
            }
            setClipView( 0, 10, 176, fill );
            gfx.drawImage( backImage, 0, 10 - sub - offset, Graphics.TOP | Graphics.LEFT );
        }
        if ( fill < 184 ) {
            setClipView( 0, 10 + fill, 176, 184 - fill );
            gfx.drawImage( backImage, 0, 10 + fill, Graphics.TOP | Graphics.LEFT );
        }
        setClipView( 0, 0, 176, 205 );
    }

    /**
     * State 11 picks one of up to four pages of three stages. Pages beyond (unlockedLevels - 1) /
     * 3 are greyed and skipped by the wrap, so with 7 stages unlocked pages 0-2 can be chosen.
     */
    private static void drawPageMenu() {
        if ( frameCounter == 0 ) {
            maxPageIndex = ( unlockedLevels - 1 ) / 3;
            pageIndex = selectedLevel / 3;
        }
        // With fewer than two stages unlocked there is nothing to choose, so the stage menu takes
        // over in the same frame.
        if ( unlockedLevels < 2 ) {
            state = 12;
            drawStageMenu();
            return;
        }
        if ( ( keysPressed & 0x14020 ) != 0 ) {
            playMusicOrVibrate( 4 );
            pushState();
            state = 12;
            return;
        }
        if ( ( keysPressed & 0x8000 ) != 0 ) {
            playMusicOrVibrate( 4 );
            popState();
            return;
        }
        if ( ( keysPressed & 0x404 ) != 0 ) {
            playMusicOrVibrate( -2 );
            pageIndex--;
            if ( pageIndex < 0 ) {
                pageIndex = maxPageIndex;
            }
        }
        if ( ( keysPressed & 0x900 ) != 0 ) {
            playMusicOrVibrate( -2 );
            pageIndex++;
            if ( pageIndex > maxPageIndex ) {
                pageIndex = 0;
            }
        }
        frameCounter++;
        if ( frameCounter == 1 ) {
            drawPlayfield( backGfx );
            textAnim.palette = 6;
            textAnim.drawText( backGfx, menuText( 1, 0 ), 88, 51, Graphics.TOP | Graphics.HCENTER );
            drawFade( backGfx, 68 );
            for ( int i = 0; i < 4; i++ ) {
                drawPageEntry( backGfx, 78 + 30 * i, i, i > maxPageIndex ? 7 : 8 );
            }
        }
        gfx.drawImage( backImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        drawPageEntry( gfx, 78 + 30 * pageIndex, pageIndex, blinkCounter % 8 < 4 ? 9 : 10 );
        blinkCounter++;
        drawSoftKeys( gfx, 33, 34 );
    }

    /**
     * Draws the two text lines of a page entry, ids 1 + page and 5 + page.
     */
    private static void drawPageEntry( Graphics g, int y, int page, int color ) {
        textAnim.palette = color;
        textAnim.drawText( g, menuText( 1, 1 + page ), 88, y, Graphics.TOP | Graphics.HCENTER );
        textAnim.drawText( g, menuText( 1, 5 + page ), 88, y + 12, Graphics.TOP | Graphics.HCENTER );
    }

    /**
     * State 12 chooses a stage within pageIndex. first is page * 3 and last is capped at the
     * highest unlocked stage, so page 2 with 7 unlocked offers only stage 6. Page 3 (stage 9) and
     * the single-stage case skip the choice and start loading at once.
     */
    private static void drawStageMenu() {
        timedMode = false;
        int first = pageIndex * 3;
        int last;
        if ( ( last = ( pageIndex + 1 ) * 3 - 1 ) > unlockedLevels - 1 ) {
            last = unlockedLevels - 1;
        }
        if ( frameCounter == 0 ) {
            if ( selectedLevel < first ) {
                selectedLevel = first;
            }
            if ( selectedLevel > last ) {
                selectedLevel = last;
            }
        }
        if ( pageIndex != 3 && unlockedLevels >= 2 ) {
            if ( ( keysPressed & 0x14020 ) != 0 ) {
                playMusicOrVibrate( 4 );
                // A stage chosen here does not resume an old checkpoint.
                pushState();
                snapshotLevel = -1;
                state = 15;
                return;
            }
            if ( ( keysPressed & 0x8000 ) != 0 ) {
                playMusicOrVibrate( 4 );
                popState();
                return;
            }
            if ( ( keysPressed & 0x404 ) != 0 ) {
                playMusicOrVibrate( -2 );
                selectedLevel--;
                if ( selectedLevel < first ) {
                    selectedLevel = last;
                }
            }
            if ( ( keysPressed & 0x900 ) != 0 ) {
                playMusicOrVibrate( -2 );
                selectedLevel++;
                if ( selectedLevel > last ) {
                    selectedLevel = first;
                }
            }
            frameCounter++;
            if ( frameCounter == 1 ) {
                drawPlayfield( backGfx );
                drawPageEntry( backGfx, 64, pageIndex, 6 );
                textAnim.palette = 6;
                textAnim.drawText( backGfx, menuText( 1, 9 ), 88, 111, Graphics.TOP | Graphics.HCENTER );
                drawFade( backGfx, 128 );
                for ( int i = 0; i < 3; i++ ) {
                    textAnim.palette = i + first > last ? 7 : 8;
                    textAnim.drawText( backGfx, menuText( 1, 10 + i + first ), 88, 134 + 16 * i, Graphics.TOP | Graphics.HCENTER );
                }
            }
            gfx.drawImage( backImage, 0, 0, Graphics.TOP | Graphics.LEFT );
            // Places the blinking highlight on the selected stage's row; rows are 16 pixels apart
            // from y 134.
            int rowIndex = selectedLevel - first;
            textAnim.palette = blinkCounter % 8 < 4 ? 9 : 10;
            textAnim.drawText( gfx, menuText( 1, 10 + selectedLevel ), 88, 134 + 16 * rowIndex, Graphics.TOP | Graphics.HCENTER );
            blinkCounter++;
            drawSoftKeys( gfx, 33, 34 );
            return;
        }
        snapshotLevel = -1;
        state = 15;
        drawStageLoading();
    }

    /**
     * State 14. Frame 1 shows the loading text, frame 2 loads level 10 (the timed-run map) while
     * that text is on screen, and then any key starts the run.
     */
    private static void drawRunLoading() {
        frameCounter++;
        if ( frameCounter == 1 ) {
            resetLevelState();
            System.gc();
        }
        if ( frameCounter == 1 || dirtyFlags != 0 ) {
            setClipView( 0, 0, 176, 205 );
            gfx.setColor( 0 );
            gfx.fillRect( 0, 0, 176, 205 );
            labelAnim.palette = 0;
            labelAnim.drawText( gfx, menuText( 1, 68 ), 171, 200, Graphics.BOTTOM | Graphics.RIGHT );
            textAnim.palette = 8;
            textAnim.drawText( gfx, menuText( 1, 44 ), 88, 102, Graphics.TOP | Graphics.HCENTER );
        }
        // Loading on the second frame lets the first frame's text reach the screen before the long
        // load.
        if ( frameCounter == 2 ) {
            frameStart = System.currentTimeMillis();
            loadLevel( 10 );
            saveOrLoadRecord( true );
            setInputDelay( 10 );
        }
        if ( frameCounter > 2 ) {
            gfx.setColor( -16777216 );
            gfx.fillRect( 0, 191, 176, 14 );
            if ( frameCounter % 8 > 4 ) {
                labelAnim.palette = 0;
                labelAnim.drawText( gfx, menuText( 1, 169 ), 88, 200, Graphics.BOTTOM | Graphics.HCENTER );
            }
            if ( keysHeld != 0 ) {
                applyFlags( 2 );
            }
        }
    }

    /**
     * Bit 1 resets timed progress to level 1 with 100 health, 100 power, 600 time (1:00) and no
     * score. Bit 2 enters gameplay at phase 0 with music track 3. 255 does both.
     */
    private static void applyFlags( int flags ) {
        if ( ( flags & 1 ) != 0 ) {
            level = 1;
            savedHealth = 100;
            savedPower = 100;
            savedTime = 600;
            savedScore = 0;
        }
        if ( ( flags & 2 ) != 0 ) {
            setInputDelay( 10 );
            fullRedraw = true;
            repaintAll = true;
            state = 16;
            phase = 0;
            phaseTimer = 0;
            playMusicOrVibrate( 3 );
        }
    }

    /**
     * State 15: like drawRunLoading, but it loads selectedLevel and builds its sprites before
     * waiting for a key.
     */
    private static void drawStageLoading() {
        frameCounter++;
        if ( frameCounter == 1 ) {
            resetLevelState();
            System.gc();
        }
        if ( frameCounter == 1 || dirtyFlags != 0 ) {
            setClipView( 0, 0, 176, 205 );
            gfx.setColor( 0 );
            gfx.fillRect( 0, 0, 176, 205 );
            labelAnim.palette = 0;
            labelAnim.drawText( gfx, menuText( 1, 68 ), 171, 200, Graphics.BOTTOM | Graphics.RIGHT );
            pageIndex = selectedLevel / 3;
            drawPageEntry( gfx, 56, pageIndex, 8 );
            textAnim.palette = 8;
            textAnim.drawText( gfx, menuText( 1, 10 + selectedLevel ), 88, 114, Graphics.TOP | Graphics.HCENTER );
        }
        if ( frameCounter == 2 ) {
            frameStart = System.currentTimeMillis();
            loadLevel( 0 + selectedLevel );
            applyStageFlags( 2 );
            saveOrLoadRecord( true );
            setInputDelay( 10 );
        }
        if ( frameCounter > 2 ) {
            gfx.setColor( -16777216 );
            gfx.fillRect( 0, 191, 176, 14 );
            if ( frameCounter % 8 > 4 ) {
                labelAnim.palette = 0;
                labelAnim.drawText( gfx, menuText( 1, 169 ), 88, 200, Graphics.BOTTOM | Graphics.HCENTER );
            }
            if ( keysHeld != 0 ) {
                applyStageFlags( 4 );
            }
        }
    }

    /**
     * Bit 1 drops the checkpoint and the sprites, bit 2 rebuilds the sprites and zeroes the stage
     * statistics, and bit 4 enters gameplay with music 1 for stages 0-1, 2 for stages 4 and 7, and
     * 3 for the others.
     */
    private static void applyStageFlags( int flags ) {
        if ( ( flags & 1 ) != 0 ) {
            resetSnapshot();
            clearSpriteLists();
        }
        if ( ( flags & 2 ) != 0 ) {
            rebuildSprites();
            deathCount = 0;
            killCount = 0;
            specialMoveCount = 0;
            elapsedFrames = 0;
        }
        if ( ( flags & 4 ) != 0 ) {
            setInputDelay( 10 );
            fullRedraw = true;
            repaintAll = true;
            state = 16;
            switch ( selectedLevel ) {
            case 0:
            case 1:
                playMusicOrVibrate( 1 );
                return;
            case 4:
            case 7:
                playMusicOrVibrate( 2 );
                return;
            default:
                playMusicOrVibrate( 3 );
                break;
            }
        }
    }

    private static void updateTimedRun() {
        switch ( phase ) {
        case 0:
            updateRunIntro();
            return;
        case 1:
            updateRunning();
            return;
        case 2:
            updateBonusScreen();
            return;
        case 3:
            updateSpecialScreen();
            break;
        default:
            break;
        }
    }

    /**
     * Phase 0. On its first frame the sprites are built twice, once as level 0 and once as the
     * current level; in timed mode rebuildSprites keeps only one group, so together they spawn
     * group 0 plus the level's group. The carried health (at least 1), power, time and score are
     * restored. The level texts then show for 20 frames and text 62 until frame 30; fire or 5
     * skips each part.
     */
    private static void updateRunIntro() {
        phaseTimer++;
        if ( phaseTimer == 1 ) {
            resetSnapshot();
            clearSpriteLists();
            int savedLevel = level;
            level = 0;
            rebuildSprites();
            level = savedLevel;
            rebuildSprites();
            if ( savedHealth <= 0 ) {
                savedHealth = 1;
            }
            player.hp = savedHealth;
            player.data[5] = savedPower;
            timeLeft = savedTime;
            totalScore = savedScore;
            saveOrLoadRecord( true );
        }
        updateCameraTarget();
        updateViewport();
        drawHud();
        if ( phaseTimer < 20 ) {
            if ( ( keysPressed & 0x4020 ) != 0 ) {
                phaseTimer = 20;
            }
            textAnim.palette = 0;
            textAnim.drawText( gfx, menuText( 1, 44 ), 88, 77, Graphics.TOP | Graphics.HCENTER );
            textAnim.drawText( gfx, new StringBuffer().append( menuText( 1, 45 ) ).append( " " ).append( level ).append( "/" ).append( 15 ).toString(), 88, 92, Graphics.TOP | Graphics.HCENTER );
            // timeLeft 1234 is 123 s and prints as 2:03.
            int minutes = timeLeft / 10 / 60;
            int seconds = timeLeft / 10 % 60;
            textAnim.drawText( gfx, new StringBuffer().append( menuText( 1, 60 ) ).append( minutes ).append( ":" ).append( seconds / 10 ).append( seconds % 10 ).toString(), 88, 107, Graphics.TOP | Graphics.HCENTER );
            return;
        }
        if ( phaseTimer < 30 ) {
            if ( ( keysPressed & 0x4020 ) != 0 ) {
                phaseTimer = 30;
            }
            textAnim.palette = 0;
            textAnim.drawText( gfx, menuText( 1, 62 ), 88, 92, Graphics.TOP | Graphics.HCENTER );
            return;
        }
        phase = 1;
        extraCount = 0;
        timeBonus = 0;
        levelBonus = 0;
        outcome = 0;
        phaseTimer = 0;
    }

    /**
     * Phase 1 counts the clock down each frame, runs the world and checks for death or time-out.
     * After an outcome, the left soft key returns to the menu with timed progress reset, and the
     * right soft key restarts the run at level 1.
     */
    private static void updateRunning() {
        if ( !scriptActive && outcome == 0 && ( keysPressed & 0x10000 ) != 0 ) {
            playMusicOrVibrate( 4 );
            pushState();
            state = 17;
            enterPage( 5, 1 );
            dirtyFlags = -1;
            return;
        }
        timeBonus++;
        if ( timeLeft > 0 ) {
            timeLeft--;
        }
        updateWorld();
        updateCameraTarget();
        updateViewport();
        drawHud();
        updateSprites();
        if ( outcome == 0 ) {
            if ( player.state == 9 && player.isFrameDone() ) {
                outcome = 1;
                playMusicOrVibrate( -2 );
            }
            if ( timeLeft == 0 ) {
                outcome = 2;
                playMusicOrVibrate( -2 );
            }
        }
        if ( outcome != 0 ) {
            gfx.setColor( 0 );
            gfx.fillRect( 0, 147, 176, 58 );
            gfx.setColor( 7829367 );
            gfx.drawLine( 0, 146, 176, 146 );
            gfx.setColor( 16777215 );
            gfx.drawLine( 0, 145, 176, 145 );
            textAnim.palette = 0;
            textAnim.drawWrapped( gfx, menuText( 1, 63 + outcome - 1 ), 88, 172, Graphics.HCENTER | Graphics.VCENTER );
            drawSoftKeys( gfx, 26, 25 );
            if ( ( keysPressed & 0x8000 ) != 0 ) {
                applyFlags( 1 );
                playMusicOrVibrate( 4 );
                handleMenuCommand( 26 );
                return;
            }
            if ( ( keysPressed & 0x10000 ) != 0 ) {
                applyFlags( 255 );
            }
            return;
        }
        // The level is cleared when no enemy or door sprites remain. The level message then
        // shows for 10 frames before the bonus screen.
        if ( phaseTimer == 0 && ( enemyCount == 0 && doorCount == 0 || isHard && ( keysPressed & 0x20000 ) != 0 ) ) {
            phaseTimer = 10;
        }
        // phaseTimer counts the 10 message frames down; at 0 the bonus screen follows, with input
        // blocked for 10 frames.
        if ( phaseTimer > 0 ) {
            textAnim.palette = 0;
            textAnim.drawText( gfx, new StringBuffer().append( menuText( 1, 57 ) ).append( level ).append( menuText( 1, 58 ) ).toString(), 88, 92, Graphics.TOP | Graphics.HCENTER );
            phaseTimer--;
            if ( phaseTimer == 0 ) {
                phase = 2;
                setInputDelay( 10 );
            }
        }
    }

    /**
     * Phase 2. The first frame scores the level: timeBonus = timeLeft / 10 and levelBonus = 1000 *
     * level + 100 * timeBonus + 100 * extraCount, and 400 is added to the clock (shown as +40).
     * Level 3 with 450 left and 2 extras gives 3000 + 4500 + 200 = 7700 and leaves 850.
     */
    private static void updateBonusScreen() {
        if ( phaseTimer == 0 ) {
            phaseTimer = 1;
            timeBonus = timeLeft / 10;
            levelBonus = 1000 * level + 100 * timeBonus + 100 * extraCount;
            timeLeft += 400;
            totalScore += levelBonus;
            if ( bestScore < totalScore ) {
                // A new best is saved at once, before the carried values below change.
                bestScore = totalScore;
                saveOrLoadRecord( true );
            }
            // These carried-over values are what updateRunIntro restores at the next level and
            // what the record saves.
            savedHealth = player.hp;
            savedPower = player.data[5];
            savedTime = timeLeft;
            savedScore = totalScore;
            setBackClip( 0, 0, 176, 205 );
            backGfx.setColor( 0 );
            backGfx.fillRect( 0, 0, 176, 205 );
            splashAnims[6].drawFrame( backGfx, 0, 88, 0, 0, 0, 0 );
            splashAnims[6].drawFrame( backGfx, 1, 88, 205, 0, 0, 0 );
            textAnim.palette = 12;
            textAnim.drawText( backGfx, new StringBuffer().append( menuText( 1, 57 ) ).append( level ).append( menuText( 1, 58 ) ).toString(), 88, 30, Graphics.TOP | Graphics.HCENTER );
            textAnim.palette = 0;
            drawScoreLine( backGfx, 55, menuText( 1, 59 ), 1000 * level );
            drawScoreLine( backGfx, 70, new StringBuffer().append( menuText( 1, 49 ) ).append( extraCount ).toString(), 100 * extraCount );
            drawScoreLine( backGfx, 85, new StringBuffer().append( menuText( 1, 60 ) ).append( timeBonus ).append( menuText( 1, 51 ) ).toString(), 100 * timeBonus );
            drawFade( backGfx, 100 );
            drawScoreLine( backGfx, 105, menuText( 1, 53 ), levelBonus );
            textAnim.drawText( backGfx, new StringBuffer().append( menuText( 1, 61 ) ).append( 40 ).append( menuText( 1, 51 ) ).toString(), 88, 130, Graphics.TOP | Graphics.HCENTER );
            textAnim.drawText( backGfx, new StringBuffer().append( menuText( 1, 56 ) ).append( ": " ).append( totalScore ).toString(), 88, 155, Graphics.TOP | Graphics.HCENTER );
            if ( bestScore == totalScore ) {
                textAnim.palette = 12;
                textAnim.drawText( backGfx, menuText( 1, 54 ), 88, 170, Graphics.TOP | Graphics.HCENTER );
            }
            drawSoftKeys( backGfx, 46, 36 );
            dirtyFlags = -1;
        }
        if ( dirtyFlags != 0 ) {
            dirtyFlags = 0;
            gfx.drawImage( backImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        }
        // On confirm, level 15 goes on to the final picture. Reaching levelLimit ends the run with
        // progress reset and text 79 for 5 s, so with the starting limit of 1 a run stops after
        // level 1. Otherwise the next level starts at phase 0.
        if ( ( keysPressed & 0x14020 ) != 0 ) {
            setInputDelay( 10 );
            if ( level == 15 ) {
                applyFlags( 1 );
                phaseTimer = 0;
                phase = 3;
                return;
            }
            if ( level >= levelLimit ) {
                applyFlags( 1 );
                snapshotLevel = -1;
                resetLevelState();
                while ( currentPage != 0 ) {
                    popState();
                }
                showMessage( menuText( 1, 79 ), 5000L, state );
                return;
            }
            level++;
            phase = 0;
            phaseTimer = 0;
            redrawMask = -1;
        }
    }

    /**
     * Phase 3 shows frame 0 of /s0 entry 7, loaded for this one draw and released. Confirming
     * unlocks move bit 0x100; the first time it also opens viewer entry 15, and later times return
     * to the main menu.
     */
    private static void updateSpecialScreen() {
        if ( phaseTimer == 0 ) {
            phaseTimer = 1;
            setBackClip( 0, 0, 176, 205 );
            backGfx.setColor( 0 );
            backGfx.fillRect( 0, 0, 176, 205 );
            loadResourceFile( "/s0", false );
            byte[] picture = readResource( 7, false );
            clearResourceBuffers();
            splashAnims[7] = new Animation();
            splashAnims[7].load( picture, 0 );
            splashAnims[7].drawFrame( backGfx, 0, 88, 86, 0, 0, 0 );
            splashAnims[7] = null;
            System.gc();
            splashAnims[6].drawFrame( backGfx, 0, 88, 0, 0, 0, 0 );
            splashAnims[6].drawFrame( backGfx, 1, 88, 205, 0, 0, 0 );
            textAnim.palette = 0;
            textAnim.drawWrapped( backGfx, menuText( 1, 82 ), 88, 181, Graphics.BOTTOM | Graphics.HCENTER );
            drawSoftKeys( backGfx, 46, 36 );
            dirtyFlags = -1;
        }
        if ( dirtyFlags != 0 ) {
            dirtyFlags = 0;
            gfx.drawImage( backImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        }
        if ( ( keysPressed & 0x14020 ) != 0 ) {
            playMusicOrVibrate( 4 );
            // Bit 0x100 is the bit of viewer entry 15.
            Actor.unlockedMoves |= 0x100;
            if ( ( unlocks & 0x100 ) == 0 ) {
                unlocks |= 0x100;
                saveOrLoadRecord( true );
                startMoveViewer( 1, 15 );
            } else {
                saveOrLoadRecord( true );
                resetLevelState();
                while ( currentPage != 0 ) {
                    popState();
                }
                showMessage( menuText( 1, 85 ), 0L, state );
            }
            setInputDelay( 10 );
            dirtyFlags = -1;
        }
    }

    /**
     * State 16 for normal stages. The world update can leave this state (finishLevel sets 18), and
     * then nothing more is drawn this frame. During a cutscene the letterbox replaces the HUD and
     * elapsedFrames does not count.
     */
    private static void updateGameplay() {
        // In hard mode '*' (0x40000) refills health and data[5] and sets Actor.pendingFlag.
        if ( isHard && outcome == 0 && ( keysPressed & 0x40000 ) != 0 ) {
            player.hp = 100;
            player.data[5] = 100;
            Actor.pendingFlag = true;
        }
        if ( timedMode ) {
            updateTimedRun();
            return;
        }
        if ( !scriptActive && outcome == 0 && ( keysPressed & 0x10000 ) != 0 ) {
            playMusicOrVibrate( 4 );
            pushState();
            state = 17;
            enterPage( 5, 1 );
            dirtyFlags = -1;
            return;
        }
        updateWorld();
        if ( state != 16 ) {
            return;
        }
        updateCameraTarget();
        updateViewport();
        if ( scriptActive ) {
            drawLetterbox();
        } else {
            drawHud();
            if ( outcome == 0 ) {
                elapsedFrames++;
            }
        }
        updateSprites();
        if ( repaintAll ) {
            repaintAll = false;
            gfx.setColor( 0 );
            gfx.fillRect( 0, 0, 176, 205 );
            redrawMask = -1;
        }
        if ( outcome == 0 && player.state == 9 && player.isFrameDone() ) {
            outcome = 1;
            playMusicOrVibrate( -2 );
        }
        if ( outcome == 1 ) {
            gfx.setColor( 0 );
            gfx.fillRect( 0, 147, 176, 58 );
            gfx.setColor( 7829367 );
            gfx.drawLine( 0, 146, 176, 146 );
            gfx.setColor( 16777215 );
            gfx.drawLine( 0, 145, 176, 145 );
            textAnim.palette = 0;
            textAnim.drawWrapped( gfx, menuText( 1, 86 ), 88, 172, Graphics.HCENTER | Graphics.VCENTER );
            drawSoftKeys( gfx, 26, 39 );
            if ( ( keysPressed & 0x8000 ) != 0 ) {
                playMusicOrVibrate( 4 );
                handleMenuCommand( 26 );
                return;
            }
            // The right soft key retries from the last checkpoint, because rebuildSprites restores
            // the saved spawn point and actor states. On stage 9 the second death also starts
            // script 1.
            if ( ( keysPressed & 0x10000 ) != 0 ) {
                deathCount++;
                clearSpriteLists();
                rebuildSprites();
                applyStageFlags( 4 );
                if ( selectedLevel == 9 && deathCount == 2 ) {
                    startScript( 1 );
                }
            }
            return;
        }
        if ( isHard && ( keysPressed & 0x20000 ) != 0 ) {
            finishLevel( 0 );
            return;
        }
    }

    private static void updateSprites() {
        // While Actor.isPaused only the player updates. Actors with 0x40000000 update even when
        // isNear(1) is false.
        if ( Actor.isPaused ) {
            player.update();
            return;
        }
        for ( int i = 0; i < bgCount; i++ ) {
            if ( bgSprites[i].isNear( 1 ) ) {
                bgSprites[i].update();
            }
        }
        for ( int i = 0; i < actorCount; i++ ) {
            if ( ( actors[i].flags & 0x40000000 ) != 0 || actors[i].isNear( 1 ) ) {
                actors[i].update();
            }
        }
        for ( int i = 0; i < fxCount; i++ ) {
            if ( fxSprites[i].isNear( 1 ) ) {
                fxSprites[i].update();
            }
        }
    }

    private static void drawPauseMenu() {
        frameCounter++;
        if ( frameCounter == 1 || dirtyFlags != 0 ) {
            System.gc();
            if ( dirtyFlags != 0 ) {
                updateViewport();
                if ( scriptActive ) {
                    drawLetterbox();
                } else {
                    drawHud();
                }
                setClipView( 0, 0, 176, 205 );
                gfx.setColor( 0 );
                for ( int x = -205; x < 176; x += 2 ) {
                    gfx.drawLine( x, 0, x + 205, 205 );
                }
                splashAnims[6].drawFrame( gfx, 3, 88, 102, 0, 0, 0 );
                drawSoftKeys( gfx, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1] );
                dirtyFlags = 0;
            }
            backGfx.setColor( 2826511 );
            backGfx.fillRect( 23, 46, 130, 112 );
            drawMenuBlock( backGfx, 102 );
            backGfx.setColor( 4207126 );
            backGfx.drawRect( 23, 46, 129, 111 );
            splashAnims[6].drawFrame( backGfx, 3, 88, 102, 0, 0, 0 );
            fullRedraw = true;
            redrawMask = -1;
        }
        setClipView( 23, 46, 130, 112 );
        gfx.drawImage( backImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        drawSelectionRow( gfx, 102 );
        handleListInput();
    }

    /**
     * Ends a normal stage: stops any script, unlocks the stage's move, saves, and enters state 18.
     */
    static void finishLevel( int arg ) {
        if ( scriptActive ) {
            stopScript();
        }
        int mask = 0;
        // Stages 0-6 set bits 2-128 of Actor.unlockedMoves, enabling viewer entries 8-14 (bit 1 <<
        // (entry - 7)).
        switch ( selectedLevel ) {
        case 0:
            mask = 2;
            break;
        case 1:
            mask = 4;
            break;
        case 2:
            mask = 8;
            break;
        case 3:
            mask = 16;
            break;
        case 4:
            mask = 32;
            break;
        case 5:
            mask = 64;
            break;
        case 6:
            mask = 128;
            break;
        default:
            break;
        }
        Actor.unlockedMoves |= mask;
        saveOrLoadRecord( true );
        state = 18;
        // -1 so drawStageEnding's first increment gives 0, its setup frame.
        frameCounter = -1;
    }

    /**
     * State 18. Stages 0, 1, 2, 4, 5, 8 and 9 map to endings 0-6, and other stages go straight to
     * the results. The picture comes from /s0 entry 7 after the level is freed. Each key press
     * moves to the next text page, and after messageCount pages the results follow, so stage 4
     * shows texts 30 and 31.
     */
    private static void drawStageEnding() {
        frameCounter++;
        if ( frameCounter == 0 ) {
            shotIndex = -1;
            shotTimer = 0;
            if ( selectedLevel == 0 ) {
                shotIndex = 0;
            }
            if ( selectedLevel == 1 ) {
                shotIndex = 1;
            }
            if ( selectedLevel == 2 ) {
                shotIndex = 2;
            }
            if ( selectedLevel == 4 ) {
                shotIndex = 3;
            }
            if ( selectedLevel == 5 ) {
                shotIndex = 4;
            }
            if ( selectedLevel == 8 ) {
                shotIndex = 5;
            }
            if ( selectedLevel == 9 ) {
                shotIndex = 6;
            }
            if ( shotIndex < 0 ) {
                state = 19;
                frameCounter = -1;
                return;
            }
            setBackClip( 0, 0, 176, 205 );
            backGfx.setColor( -16777216 );
            backGfx.fillRect( 0, 0, 176, 205 );
            resetLevelState();
            loadResourceFile( "/s0", false );
            byte[] picture = readResource( 7, false );
            clearResourceBuffers();
            splashAnims[7] = new Animation();
            splashAnims[7].load( picture, 0 );
            splashAnims[7].drawFrame( backGfx, messageSprite[shotIndex], 88, 86, 0, 0, 0 );
            splashAnims[7] = null;
            System.gc();
            splashAnims[6].drawFrame( backGfx, 0, 88, 0, 0, 0, 0 );
            splashAnims[6].drawFrame( backGfx, 1, 88, 205, 0, 0, 0 );
        }
        // The ending music starts on the frame after the picture is built.
        if ( frameCounter == 1 ) {
            playMusicOrVibrate( 0 );
        }
        // Any key counts here, soft keys included, because keysPressed is tested as a whole.
        if ( keysPressed != 0 ) {
            shotTimer++;
            if ( shotTimer >= messageCount[shotIndex] ) {
                state = 19;
                frameCounter = -1;
                return;
            }
            frameCounter = 1;
        }
        if ( frameCounter == 1 || dirtyFlags != 0 ) {
            gfx.drawImage( backImage, 0, 0, Graphics.TOP | Graphics.LEFT );
            textAnim.palette = 8;
            textAnim.drawWrapped( gfx, menuText( 1, messageBase[shotIndex] + shotTimer ), 88, 181, Graphics.BOTTOM | Graphics.HCENTER );
            drawSoftKeys( gfx, 46, 36 );
        }
    }

    /**
     * Draws a label on the left and its value right-aligned at x 166.
     */
    private static void drawScoreLine( Graphics g, int row, String label, int value ) {
        textAnim.drawText( g, label, 10, row, Graphics.TOP | Graphics.LEFT );
        textAnim.drawText( g, new StringBuffer().append( "" ).append( value ).toString(), 166, row, Graphics.TOP | Graphics.RIGHT );
    }

    /**
     * State 19 scores the stage once, stores a new best, and unlocks the next stage (selectedLevel
     * + 2, at most 10), so finishing stage 3 with 4 unlocked raises the count to 5. On confirm, a
     * stage 0-6 whose move has not been shown yet opens viewer entry selectedLevel + 8, stage 9
     * returns to the menu with text 81 and then state 22, and any other stage goes to state 24.
     */
    private static void drawResults() {
        frameCounter++;
        if ( frameCounter == 0 ) {
            // Example: stage 2 with killCount 4, specialMoveCount 3, 1200 frames and one death gives 3000 + 200
            // + 300 - 120 - 500 = 2880. Negative totals become 0.
            score = 1000 * ( 1 + selectedLevel ) + 50 * killCount + 100 * specialMoveCount - elapsedFrames / 10 - 500 * deathCount;
            if ( score < 0 ) {
                score = 0;
            }
            newRecord = false;
            if ( score > highScores[selectedLevel] ) {
                highScores[selectedLevel] = score;
                newRecord = true;
                saveOrLoadRecord( true );
            }
            if ( unlockedLevels <= selectedLevel + 1 ) {
                unlockedLevels = selectedLevel + 2;
            }
            if ( unlockedLevels > 10 ) {
                unlockedLevels = 10;
            }
            setBackClip( 0, 0, 176, 205 );
            backGfx.setColor( 0 );
            backGfx.fillRect( 0, 0, 176, 205 );
            splashAnims[6].drawFrame( backGfx, 0, 88, 0, 0, 0, 0 );
            splashAnims[6].drawFrame( backGfx, 1, 88, 205, 0, 0, 0 );
            textAnim.palette = 12;
            textAnim.drawText( backGfx, menuText( 1, 46 ), 88, 25, Graphics.TOP | Graphics.HCENTER );
            textAnim.palette = 0;
            drawScoreLine( backGfx, 50, menuText( 1, 47 ), 1000 * ( 1 + selectedLevel ) );
            drawScoreLine( backGfx, 65, new StringBuffer().append( menuText( 1, 48 ) ).append( killCount ).toString(), 50 * killCount );
            drawScoreLine( backGfx, 80, new StringBuffer().append( menuText( 1, 49 ) ).append( specialMoveCount ).toString(), 100 * specialMoveCount );
            int seconds = elapsedFrames / 10;
            drawScoreLine( backGfx, 95, new StringBuffer().append( menuText( 1, 50 ) ).append( seconds ).append( menuText( 1, 51 ) ).toString(), -seconds );
            drawScoreLine( backGfx, 110, new StringBuffer().append( menuText( 1, 52 ) ).append( deathCount ).toString(), -500 * deathCount );
            drawFade( backGfx, 130 );
            drawScoreLine( backGfx, 135, menuText( 1, 53 ), score );
            textAnim.palette = 12;
            int recordY = 160;
            if ( newRecord ) {
                textAnim.drawText( backGfx, menuText( 1, 54 ), 88, 150, Graphics.TOP | Graphics.HCENTER );
                recordY = 165;
            }
            int rank;
            if ( score < lowBounds[selectedLevel] ) {
                rank = 117;
            } else if ( score < highBounds[selectedLevel] ) {
                rank = 118;
            } else {
                rank = 119;
            }
            textAnim.drawText( backGfx, menuText( 1, rank ), 88, recordY, Graphics.TOP | Graphics.HCENTER );
            drawSoftKeys( backGfx, 46, 36 );
            dirtyFlags = -1;
        }
        if ( dirtyFlags != 0 ) {
            dirtyFlags = 0;
            gfx.drawImage( backImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        }
        // bit is cleared when the move was already shown, so the viewer opens only once per stage.
        if ( ( keysPressed & 0x14020 ) != 0 ) {
            int bit = 0;
            int next = 0;
            switch ( selectedLevel ) {
            case 0:
                bit = 2;
                next = 8;
                break;
            case 1:
                bit = 4;
                next = 9;
                break;
            case 2:
                bit = 8;
                next = 10;
                break;
            case 3:
                bit = 16;
                next = 11;
                break;
            case 4:
                bit = 32;
                next = 12;
                break;
            case 5:
                bit = 64;
                next = 13;
                break;
            case 6:
                bit = 128;
                next = 14;
                break;
            default:
                break;
            }
            if ( ( unlocks & bit ) != 0 ) {
                bit = 0;
            }
            unlocks |= bit;
            saveOrLoadRecord( true );
            if ( bit != 0 ) {
                startMoveViewer( 1, next );
                return;
            }
            if ( selectedLevel == 9 ) {
                while ( currentPage != 0 ) {
                    popState();
                }
                frameCounter = -1;
                showMessage( menuText( 1, 81 ), -1L, 22 );
                return;
            }
            selectedLevel = 0;
            state = 24;
            frameCounter = 0;
        }
    }

    // A negative duration shows a dialog that waits for a key instead of timing out.
    private static void showMessage( String text, long duration, int nextState ) {
        // A timed dialog (state 20) draws over the current screen and redraws only its text band
        // (dirtyFlags 1); the kind that waits for a key (state 21) redraws the whole screen.
        dialogText = text;
        dialogDuration = duration;
        dialogStart = -1L;
        returnState = nextState;
        if ( duration < 0L ) {
            state = 21;
            dirtyFlags = -1;
            return;
        }
        state = 20;
        dirtyFlags = 1;
    }

    /**
     * Fills rows top..bottom with the band colour and outlines them in black.
     */
    private static void fillBand( int top, int bottom ) {
        gfx.setColor( -61167 );
        gfx.fillRect( 0, top, 176, bottom - top );
        gfx.setColor( -16777216 );
        gfx.drawLine( 0, top, 176, top );
        gfx.drawLine( 0, bottom, 176, bottom );
    }

    /**
     * State 20. On its first frame the screen behind is hatched. The band is sized to the wrapped
     * text plus 20 pixels above and below, so text 30 pixels high fills rows 67-137. It closes on
     * a key press after at least 1 s, or once the duration has passed.
     */
    private static void drawMessage() {
        if ( ( dirtyFlags & 2 ) != 0 ) {
            dirtyFlags &= ~2;
            gfx.setColor( 0 );
            gfx.fillRect( 0, 0, 176, 205 );
        }
        if ( dialogStart < 0L ) {
            gfx.setColor( 11154227 );
            for ( int x = -205; x < 176; x += 2 ) {
                gfx.drawLine( x, 0, x + 205, 205 );
            }
        }
        if ( ( dirtyFlags & 1 ) != 0 ) {
            dirtyFlags &= ~1;
            textAnim.measure( dialogText );
            fillBand( 102 - Animation.textHeight / 2 - 20, 102 + Animation.textHeight / 2 + 20 );
            textAnim.palette = 0;
            textAnim.drawWrapped( gfx, dialogText, 88, 102, Graphics.HCENTER | Graphics.VCENTER );
        }
        long now = System.currentTimeMillis();
        if ( dialogStart < 0L ) {
            dialogStart = now;
        }
        if ( keysPressed != 0 && now - dialogStart >= 1000L || now - dialogStart >= dialogDuration ) {
            state = returnState;
            dirtyFlags = -1;
        }
    }

    /**
     * State 21: full-screen text over the frame images, until the right soft key, fire or 5
     * returns to returnState.
     */
    private static void drawMessageScreen() {
        if ( dirtyFlags != 0 ) {
            setBackClip( 0, 0, 176, 205 );
            backGfx.setColor( -16777216 );
            backGfx.fillRect( 0, 0, 176, 205 );
            splashAnims[6].drawFrame( backGfx, 0, 88, 0, 0, 0, 0 );
            splashAnims[6].drawFrame( backGfx, 1, 88, 205, 0, 0, 0 );
            textAnim.palette = 12;
            textAnim.drawWrapped( backGfx, dialogText, 88, 102, Graphics.HCENTER | Graphics.VCENTER );
            drawSoftKeys( backGfx, 46, 36 );
        }
        if ( dirtyFlags != 0 ) {
            dirtyFlags = 0;
            gfx.drawImage( backImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        }
        if ( ( keysPressed & 0x14020 ) != 0 ) {
            playMusicOrVibrate( 4 );
            state = returnState;
            dirtyFlags = -1;
        }
    }

    public static final void addCount( int textId ) {
        // Credited to the timed-run extras or to the stage's specialMoveCount, and text textId is the hint for
        // 30 frames.
        if ( timedMode ) {
            extraCount++;
        } else {
            specialMoveCount++;
        }
        playMusicOrVibrate( -2 );
        setHint( textId, 30 );
    }

    /**
     * Shows text id in the top bar for timer frames, counted down by drawHud.
     */
    public static final void setHint( int id, int timer ) {
        hintId = id;
        hintTimer = timer;
    }

    /**
     * Marks every upper HUD bit (0x10000 and above) so the bottom area is redrawn with the banner.
     */
    public static final void setBanner( int index ) {
        bannerIndex = index;
        redrawMask |= 0xffff0000;
    }

    /**
     * Removes the banner and marks the bottom panel and bars for redrawing.
     */
    public static final void clearBanner() {
        bannerIndex = -1;
        redrawMask |= 0xffff0000;
    }

    /**
     * Redraws only the HUD parts flagged in redrawMask and then clears it. Bar widths are value *
     * 104 / 100 clamped to 0..104, so 50 health gives 52 pixels.
     */
    private static void drawHud() {
        if ( hintTimer > 0 ) {
            hintTimer--;
        } else {
            hintId = -1;
        }
        // A changed hint redraws the top bar and its text (bits 1 and 2).
        if ( lastHintId != hintId ) {
            redrawMask |= 3;
        }
        int hpWidth;
        if ( ( hpWidth = player.hp * 104 / 100 ) < 0 ) {
            hpWidth = 0;
        }
        if ( hpWidth > 104 ) {
            hpWidth = 104;
        }
        if ( hpBar != hpWidth ) {
            redrawMask |= 0x20000;
            // A change after the first draw starts a flash countdown of 5 when the current count
            // is odd and 6 otherwise; the bar is highlighted on odd counts, so a countdown from 6
            // highlights at 5, 3 and 1.
            if ( hpBar >= 0 ) {
                if ( ( hpPhase & 1 ) != 0 ) {
                    hpPhase = 5;
                } else {
                    hpPhase = 6;
                }
                hpFrom = 0;
                hpTo = hpWidth;
            }
        }
        if ( hpPhase > 0 ) {
            hpPhase--;
            redrawMask |= 0x20000;
        }
        int powerWidth;
        if ( ( powerWidth = player.data[5] * 104 / 100 ) < 0 ) {
            powerWidth = 0;
        }
        if ( powerWidth > 104 ) {
            powerWidth = 104;
        }
        if ( powerBar != powerWidth ) {
            redrawMask |= 0x40000;
            // Power flashes only for changes of more than 4 pixels, so small changes just redraw
            // the bar.
            if ( powerBar >= 0 && Math.abs( powerBar - powerWidth ) > 4 ) {
                if ( ( powerPhase & 1 ) != 0 ) {
                    powerPhase = 5;
                } else {
                    powerPhase = 6;
                }
                powerFrom = 0;
                powerTo = powerWidth;
            }
        }
        if ( powerPhase > 0 ) {
            powerPhase--;
            redrawMask |= 0x40000;
        }
        if ( lastFlag != Actor.pendingFlag ) {
            redrawMask |= 0x80000;
        }
        setClipView( 0, 0, 176, 205 );
        // Opening adds 8 pixels per frame to black bars at the top (from y 14) and at the bottom;
        // with a banner the bottom bar stops at y 157, which takes 34 pixels off its height.
        if ( popupState != 0 ) {
            if ( popupState == 1 ) {
                popupPos++;
                if ( popupPos >= 4 ) {
                    popupState = 2;
                }
            }
            if ( popupState == 3 ) {
                popupPos--;
                if ( popupPos <= 0 ) {
                    popupState = 0;
                    redrawMask |= 0xffff0000;
                }
            }
            if ( popupPos > 0 ) {
                int band = popupPos * 8;
                int top = 191 - band;
                gfx.setColor( 0 );
                gfx.fillRect( 0, 14, 176, band );
                if ( bannerIndex >= 0 ) {
                    band = 157 - top;
                }
                if ( band > 0 ) {
                    gfx.fillRect( 0, top, 176, band );
                }
            }
        }
        // splashAnims[5] holds the HUD frames and modules used below.
        Animation bar = splashAnims[5];
        if ( ( redrawMask & 1 ) != 0 ) {
            bar.drawFrame( gfx, 1, 64, 0, 0, 0, 0 );
        }
        // Three item slots from Actor.keyBuf, up to Actor.keyIndex; a slot is redrawn only when
        // its icon changes. Icon 1 cycles through frames 0, 1, 2, 1 of iconAnims[15] with
        // tickCount and is cached as -1, so it redraws every frame.
        for ( int i = 0; i < 3; i++ ) {
            int icon = 0;
            if ( Actor.keyIndex >= i ) {
                icon = Actor.keyBuf[i];
            }
            if ( ( redrawMask & 1 ) != 0 ) {
                hudCache[i] = -1;
            }
            if ( icon != hudCache[i] ) {
                bar.drawModule( gfx, 1, 4 + i * 16, 0, 0 );
                Animation iconAnim = iconAnims[9];
                switch ( icon ) {
                case 1:
                    {
                        icon = -1;
                        int frame;
                        if ( ( frame = tickCount % 4 ) > 2 ) {
                            frame = 4 - frame;
                        }
                        iconAnims[15].drawFrame( gfx, frame, 14 + i * 16, 9, 0, 0, 0 );
                        break;
                    }
                case 2:
                    iconAnim.drawFrame( gfx, 2, 14 + i * 16, 9, 0, 0, 0 );
                    break;
                case 4:
                    iconAnim.drawFrame( gfx, 4, 14 + i * 16, 9, 0, 0, 0 );
                    break;
                case 5:
                    iconAnim.drawFrame( gfx, 8, 14 + i * 16, 9, 0, 0, 0 );
                    break;
                case 6:
                    iconAnim.drawFrame( gfx, 0, 14 + i * 16, 9, 0, 0, 0 );
                    break;
                case 8:
                    iconAnim.drawFrame( gfx, 6, 14 + i * 16, 9, 0, 0, 0 );
                    break;
                case 9:
                    iconAnim.drawFrame( gfx, 3, 14 + i * 16, 9, 0, 0, 0 );
                    break;
                case 10:
                    iconAnim.drawFrame( gfx, 1, 14 + i * 16, 9, 0, 0, 0 );
                    break;
                default:
                    break;
                }
                hudCache[i] = icon;
            }
        }
        // The hint text sits in the top bar, whose background is refilled unless the whole bar was
        // just redrawn.
        if ( ( redrawMask & 2 ) != 0 ) {
            if ( ( redrawMask & 1 ) == 0 ) {
                gfx.setColor( 2826511 );
                gfx.fillRect( 66, 0, 102, 11 );
            }
            if ( hintId >= 0 ) {
                textAnim.palette = 13;
                if ( Language.language == 4 ) {
                    textAnim.drawText( gfx, menuText( 1, hintId ), 113, 1, Graphics.TOP | Graphics.HCENTER );
                } else {
                    textAnim.drawText( gfx, menuText( 1, hintId ), 117, 1, Graphics.TOP | Graphics.HCENTER );
                }
            }
            lastHintId = hintId;
        }
        bar.drawFrame( gfx, 0, 64, 0, 0, 0, 0 );
        // The timed run's clock, drawn every frame in the system font.
        if ( timedMode ) {
            gfx.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL ) );
            gfx.setColor( 16777215 );
            int minutes = timeLeft / 10 / 60;
            int seconds = timeLeft / 10 % 60;
            gfx.drawString( new StringBuffer().append( "" ).append( minutes ).append( ":" ).append( seconds / 10 ).append( seconds % 10 ).toString(), 172, 20, Graphics.TOP | Graphics.RIGHT );
        }
        // A banner replaces the bars with table-3 text on a panel from y 157.
        if ( bannerIndex >= 0 ) {
            if ( ( redrawMask & 0x10000 ) != 0 ) {
                gfx.setColor( 2826511 );
                gfx.fillRect( 0, 157, 176, 48 );
                gfx.setColor( 6112796 );
                gfx.drawLine( 0, 158, 176, 158 );
                gfx.setColor( 0 );
                gfx.drawLine( 0, 157, 176, 157 );
                textAnim.palette = 0;
                if ( Language.language == 2 || Language.language == 1 || Language.language == 3 ) {
                    textAnim.spacing = 1;
                }
                textAnim.drawWrapped( gfx, menuText( 3, bannerIndex ), 88, 181, Graphics.HCENTER | Graphics.VCENTER );
                if ( Language.language == 2 || Language.language == 1 || Language.language == 3 ) {
                    textAnim.reset();
                }
                bar.drawModule( gfx, 18, 170, 200, 0 );
            }
        } else {
            if ( ( redrawMask & 0x10000 ) != 0 ) {
                bar.drawFrame( gfx, 3, 64, 205, 0, 0, 0 );
            }
            // The health bar uses rows 195-197 and the power bar rows 198-200, from x 39. The
            // filled part, the empty rest up to x 145, the flash overlay and the end cap are
            // redrawn together.
            if ( ( redrawMask & 0x20000 ) != 0 ) {
                if ( hpWidth > 0 ) {
                    gfx.setColor( 12255232 );
                    gfx.drawLine( 39, 195, 39 + hpWidth, 195 );
                    gfx.drawLine( 39, 197, 39 + hpWidth, 197 );
                    gfx.setColor( 16056320 );
                    gfx.drawLine( 39, 196, 39 + hpWidth, 196 );
                }
                gfx.setColor( 5177344 );
                gfx.drawLine( 39 + hpWidth, 195, 145, 195 );
                gfx.drawLine( 39 + hpWidth, 197, 145, 197 );
                gfx.setColor( 8781824 );
                gfx.drawLine( 39 + hpWidth, 196, 145, 196 );
                if ( hpPhase % 2 == 1 ) {
                    gfx.setColor( 13421772 );
                    gfx.drawLine( 39 + hpFrom, 195, 39 + hpTo + 2, 195 );
                    gfx.drawLine( 39 + hpFrom, 197, 39 + hpTo + 2, 197 );
                    gfx.setColor( 16777215 );
                    gfx.drawLine( 39 + hpFrom, 196, 39 + hpTo + 2, 196 );
                }
                if ( hpWidth > 0 ) {
                    bar.drawFrame( gfx, 5, 39 + hpWidth, 195, 0, 0, 0 );
                }
                hpBar = hpWidth;
            }
            if ( ( redrawMask & 0x40000 ) != 0 ) {
                if ( powerWidth > 0 ) {
                    gfx.setColor( 47093 );
                    gfx.drawLine( 39, 198, 39 + powerWidth, 198 );
                    gfx.drawLine( 39, 200, 39 + powerWidth, 200 );
                    gfx.setColor( 36027 );
                    gfx.drawLine( 39, 199, 39 + powerWidth, 199 );
                }
                gfx.setColor( 18822 );
                gfx.drawLine( 39 + powerWidth, 198, 145, 198 );
                gfx.drawLine( 39 + powerWidth, 200, 145, 200 );
                gfx.setColor( 11087 );
                gfx.drawLine( 39 + powerWidth, 199, 145, 199 );
                if ( powerPhase % 2 == 1 ) {
                    gfx.setColor( 13421772 );
                    gfx.drawLine( 39 + powerFrom, 198, 39 + powerTo + 2, 198 );
                    gfx.drawLine( 39 + powerFrom, 200, 39 + powerTo + 2, 200 );
                    gfx.setColor( 16777215 );
                    gfx.drawLine( 39 + powerFrom, 199, 39 + powerTo + 2, 199 );
                }
                if ( powerWidth > 0 ) {
                    bar.drawFrame( gfx, 7, 39 + powerWidth, 198, 0, 0, 0 );
                }
                powerBar = powerWidth;
            }
            if ( ( redrawMask & 0x80000 ) != 0 ) {
                bar.drawFrame( gfx, Actor.pendingFlag ? 8 : 9, 64, 205, 0, 0, 0 );
                lastFlag = Actor.pendingFlag;
            }
            bar.drawFrame( gfx, 2, 64, 205, 0, 0, 0 );
        }
        redrawMask = 0;
    }

    /**
     * Little-endian writer that returns the next position.
     */
    private static int writeShort( byte[] buf, int pos, short value ) {
        buf[pos++] = (byte) ( value & 0xff );
        buf[pos++] = (byte) ( value >>> 8 & 0xff );
        return pos;
    }

    private static int writeInt( byte[] buf, int pos, int value ) {
        buf[pos++] = (byte) ( value & 0xff );
        buf[pos++] = (byte) ( value >>> 8 & 0xff );
        buf[pos++] = (byte) ( value >>> 16 & 0xff );
        buf[pos++] = (byte) ( value >>> 24 & 0xff );
        return pos;
    }

    /**
     * Readers for the same layout. readShort sign-extends, so a saved 65535 comes back as -1, with
     * every bit set.
     */
    private static short readShort( byte[] buf, int pos ) {
        return (short) ( buf[pos++] & 0xff | ( buf[pos] & 0xff ) << 8 );
    }

    private static int readInt( byte[] buf, int pos ) {
        return buf[pos++] & 0xff | ( buf[pos++] & 0xff ) << 8 | ( buf[pos++] & 0xff ) << 16 | ( buf[pos] & 0xff ) << 24;
    }

    // Record layout: 3 option flags, two unlock masks, timed-run progress, best score, level selection, 10 high scores.
    private static void saveOrLoadRecord( boolean save ) {
        // Uses only the first record in the store: a save overwrites it, or adds it when none
        // exists, and a load does nothing without one. Any record-store error is passed over
        // without a message. The range clamps below run after both paths, keeping levelLimit in
        // 1..15 and unlockedLevels in 1..10.
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = ( store = RecordStore.openRecordStore( recordStoreName, true ) ).enumerateRecords( null, null, false );
            if ( save ) {
                // Byte offsets: 0-2 option flags, 3 and 5 the Actor.unlockedMoves and unlocks shorts,
                // 7 level, 8 levelLimit, 9 savedHealth, 10 savedPower, 11 savedTime short, 13
                // savedScore, 17 bestScore, 21 pageIndex, 22 unlockedLevels, 23 selectedLevel,
                // 24-63 the ten high scores. Byte fields keep only the low 8 bits of their value.
                byte[] buf = new byte[65];
                buf[0] = musicOn ? (byte) 1 : (byte) 0;
                buf[1] = hintsOn ? (byte) 1 : (byte) 0;
                buf[2] = vibrateOn ? (byte) 1 : (byte) 0;
                int progressPos = writeShort( buf, writeShort( buf, 3, (short) Actor.unlockedMoves ), (short) unlocks );
                buf[progressPos++] = (byte) level;
                buf[progressPos++] = (byte) levelLimit;
                buf[progressPos++] = (byte) savedHealth;
                buf[progressPos++] = (byte) savedPower;
                int pos = writeInt( buf, writeInt( buf, writeShort( buf, progressPos, (short) savedTime ), savedScore ), bestScore );
                buf[pos++] = (byte) pageIndex;
                buf[pos++] = (byte) unlockedLevels;
                buf[pos++] = (byte) selectedLevel;
                for ( int i = 0; i < 10; i++ ) {
                    pos = writeInt( buf, pos, highScores[i] );
                }
                if ( enumeration.hasNextElement() ) {
                    store.setRecord( enumeration.nextRecordId(), buf, 0, buf.length );
                } else {
                    store.addRecord( buf, 0, buf.length );
                }
            } else if ( enumeration.hasNextElement() ) {
                byte[] record = store.getRecord( enumeration.nextRecordId() );
                // pos only follows the layout and reaches 24, where the high scores start.
                int pos = 0;
                pos++;
                musicOn = record[0] != 0;
                pos++;
                hintsOn = record[1] != 0;
                pos++;
                vibrateOn = record[2] != 0;
                Actor.unlockedMoves = readShort( record, 3 );
                pos += 2;
                unlocks = readShort( record, 5 );
                pos += 2;
                pos++;
                level = record[7] & 0xff;
                pos++;
                levelLimit = record[8] & 0xff;
                pos++;
                savedHealth = record[9] & 0xff;
                pos++;
                savedPower = record[10] & 0xff;
                savedTime = readShort( record, 11 );
                pos += 2;
                savedScore = readInt( record, 13 );
                pos += 4;
                bestScore = readInt( record, 17 );
                pos += 4;
                pos++;
                pageIndex = record[21] & 0xff;
                pos++;
                unlockedLevels = record[22] & 0xff;
                pos++;
                selectedLevel = record[23] & 0xff;
                for ( int i = 0; i < 10; i++ ) {
                    highScores[i] = readInt( record, pos );
                    pos += 4;
                }
            }
            enumeration.destroy();
        } catch ( Exception ex ) {}
        if ( levelLimit < 1 ) {
            levelLimit = 1;
        }
        if ( levelLimit > 15 ) {
            levelLimit = 15;
        }
        if ( unlockedLevels < 1 ) {
            unlockedLevels = 1;
        }
        if ( unlockedLevels > 10 ) {
            unlockedLevels = 10;
        }
        try {
            if ( store != null ) {
                store.closeRecordStore();
            }
        } catch ( Exception ex ) {}
        System.gc();
    }

    /**
     * While loadingIds is set, each entity gets the next id in list order, and one whose id was
     * removed before the last checkpoint is dropped so it stays gone. Sprites go to the list for
     * their layer; when that list is full the sprite is dropped with no error.
     */
    public static final void addSprite( Actor sprite ) {
        if ( loadingIds ) {
            sprite.id = nextId++;
            for ( int i = 0; i < savedCount; i++ ) {
                if ( sprite.id == savedIds[i] ) {
                    return;
                }
            }
        } else {
            sprite.id = -1;
        }
        if ( sprite.layer == -1 ) {
            if ( staticCount < 48 ) {
                staticSprites[staticCount] = sprite;
                staticCount++;
                return;
            }
        } else if ( sprite.layer == 0 ) {
            if ( bgCount < 48 ) {
                bgSprites[bgCount] = sprite;
                bgCount++;
                return;
            }
        } else if ( sprite.layer == 3 ) {
            if ( fxCount < 128 ) {
                fxSprites[fxCount] = sprite;
                fxCount++;
                return;
            }
        } else if ( actorCount < 128 ) {
            actors[actorCount] = sprite;
            actorCount++;
            // Enemies, doors and ropes are also actors, so their lists cannot outgrow the 128
            // actor slots.
            if ( sprite.type == 458754 ) {
                enemies[enemyCount] = sprite;
                enemyCount++;
            }
            if ( sprite.type == 196621 ) {
                doorCount++;
            }
            if ( sprite.type == 10 ) {
                ropes[ropeCount] = sprite;
                ropeCount++;
            }
        }
    }

    /**
     * Records the id (up to 128) so that a later checkpoint keeps the sprite removed, then takes
     * the sprite off its layer list.
     */
    public static final void removeSprite( Actor sprite ) {
        if ( sprite == null ) {
            return;
        }
        if ( sprite.id != -1 && removedCount < removedIds.length ) {
            removedIds[removedCount++] = sprite.id;
        }
        if ( sprite.layer == -1 ) {
            staticCount = removeFromArray( sprite, staticSprites, staticCount );
            return;
        }
        if ( sprite.layer == 0 ) {
            bgCount = removeFromArray( sprite, bgSprites, bgCount );
            return;
        }
        if ( sprite.layer == 3 ) {
            fxCount = removeFromArray( sprite, fxSprites, fxCount );
            return;
        }
        // The enemy and rope lists swap in their last element, since their order does not
        // matter. The main lists keep order through removeFromArray.
        if ( sprite.type == 458754 ) {
            for ( int i = 0; i < enemyCount; i++ ) {
                if ( enemies[i] == sprite ) {
                    enemies[i] = enemies[enemyCount - 1];
                    enemies[enemyCount - 1] = null;
                    enemyCount--;
                    break;
                }
            }
        }
        if ( sprite.type == 196621 ) {
            doorCount--;
        }
        if ( sprite.type == 10 ) {
            for ( int i = 0; i < ropeCount; i++ ) {
                if ( ropes[i] == sprite ) {
                    ropes[i] = ropes[ropeCount - 1];
                    ropes[ropeCount - 1] = null;
                    ropeCount--;
                    break;
                }
            }
        }
        actorCount = removeFromArray( sprite, actors, actorCount );
    }

    /**
     * Removes every occurrence of sprite, shifting the later elements down so order is kept; i
     * steps back to check the shifted slot again. Returns the new count.
     */
    public static final int removeFromArray( Actor sprite, Actor[] list, int count ) {
        for ( int i = 0; i < count; i++ ) {
            if ( list[i] == sprite ) {
                list[i] = null;
                for ( int j = i + 1; j < count; j++ ) {
                    list[j - 1] = list[j];
                }
                count--;
                list[count] = null;
                i--;
            }
        }
        return count;
    }

    /**
     * Frees all level data and string table 3 and clears the sprite lists. The checkpoint survives
     * only for a normal stage whose snapshotLevel matches selectedLevel.
     */
    private static void resetLevelState() {
        camera.posX = 0;
        camera.posY = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        tileIds = null;
        tileLayer = null;
        blockPalette = null;
        blockMap = null;
        lightPalette = null;
        lightMap = null;
        cellImageIds = null;
        cellFlags = null;
        tileKeys = null;
        tileImages = null;
        skinImages = null;
        scriptData = null;
        levelData = null;
        Strings.release( 3 );
        loadedLevel = -1;
        if ( timedMode || snapshotLevel != selectedLevel ) {
            resetSnapshot();
        }
        System.gc();
        clearSpriteLists();
    }

    /**
     * Empties every sprite list and its count, then resets the per-attempt play flags.
     */
    private static void clearSpriteLists() {
        for ( int i = 0; i < 48; i++ ) {
            staticSprites[i] = null;
        }
        staticCount = 0;
        for ( int i = 0; i < 48; i++ ) {
            bgSprites[i] = null;
        }
        bgCount = 0;
        for ( int i = 0; i < 128; i++ ) {
            actors[i] = null;
        }
        actorCount = 0;
        for ( int i = 0; i < 128; i++ ) {
            fxSprites[i] = null;
        }
        fxCount = 0;
        for ( int i = 0; i < 128; i++ ) {
            enemies[i] = null;
        }
        enemyCount = 0;
        doorCount = 0;
        for ( int i = 0; i < 128; i++ ) {
            ropes[i] = null;
        }
        ropeCount = 0;
        resetPlayFlags();
    }

    /**
     * Puts per-attempt display and play state back to defaults, including a full map and HUD
     * redraw.
     */
    private static void resetPlayFlags() {
        outcome = 0;
        frameRate = 1;
        focus = null;
        popupPos = 0;
        popupState = 0;
        redrawMask = -1;
        fullRedraw = true;
        flushPending = false;
        scriptActive = false;
        hintTimer = 0;
        hintId = -1;
        tipId = -1;
        bannerIndex = -1;
        cameraLocked = false;
        System.gc();
    }

    /**
     * /l0a holds 12 entries per kind, indexed by level: 0-11 skin headers, 12-23 skin layers,
     * 24-35 block headers, 36-47 block maps, 48-59 light headers and 60-71 light maps. /l0b holds
     * entity lists at 0-11, scripts at 12-23, and from 24 two text entries per level, 24 entries
     * per language; language 2, level 3 uses 75 and 87.
     */
    private static void loadLevel( int levelIndex ) {
        loadedLevel = levelIndex;
        System.gc();
        loadResourceFile( "/l0a", true );
        tileLayer = readResource( 12 + levelIndex, false );
        blockMap = readResource( 36 + levelIndex, false );
        lightMap = readResource( 60 + levelIndex, false );
        byte[] skinHeader = readResource( 0 + levelIndex, false );
        byte[] blockHeader = readResource( 24 + levelIndex, false );
        byte[] lightHeader = readResource( 48 + levelIndex, false );
        clearResourceBuffers();
        // Bytes 0 and 1 of the block header give the map size in cells, and the three maps are
        // then expanded to one byte per cell.
        mapWidth = blockHeader[0] & 0xff;
        mapHeight = blockHeader[1] & 0xff;
        mapCells = mapWidth * mapHeight;
        tileLayer = expandRle( tileLayer, mapCells );
        blockMap = expandRle( blockMap, mapCells );
        lightMap = expandRle( lightMap, mapCells );
        loadResourceFile( "/l0b", true );
        scriptData = readResource( 12 + levelIndex, false );
        levelData = readResource( 0 + levelIndex, false );
        Strings.load( 3, readResource( 24 + levelIndex + Language.language * 12 * 2, false ), readResource( 36 + levelIndex + Language.language * 12 * 2, false ) );
        clearResourceBuffers();
        try {
            mapWidth = blockHeader[0] & 0xff;
            mapHeight = blockHeader[1] & 0xff;
            mapCells = mapWidth * mapHeight;
            int skinCount;
            // Each header has its entry count at byte 2 followed by that many little-endian shorts
            // from byte 3.
            tileIds = new short[skinCount = skinHeader[2] & 0xff];
            int pos = 3;
            for ( int i = 0; i < skinCount; i++ ) {
                tileIds[i] = (short) ( ( skinHeader[pos++] & 0xff ) + ( ( skinHeader[pos++] & 0xff ) << 8 ) );
            }
            System.gc();
            int blockCount;
            blockPalette = new short[blockCount = blockHeader[2] & 0xff];
            pos = 3;
            for ( int i = 0; i < blockCount; i++ ) {
                blockPalette[i] = (short) ( ( blockHeader[pos++] & 0xff ) + ( ( blockHeader[pos++] & 0xff ) << 8 ) );
            }
            System.gc();
            int lightCount;
            lightPalette = new short[lightCount = lightHeader[2] & 0xff];
            pos = 3;
            for ( int i = 0; i < lightCount; i++ ) {
                lightPalette[i] = (short) ( ( lightHeader[pos++] & 0xff ) + ( ( lightHeader[pos++] & 0xff ) << 8 ) );
            }
            System.gc();
        } catch ( Exception ex ) {}
        // The block and light sheets load before buildColorLut and buildTileTable need them; the
        // skin sheet loads last, for buildTileImages.
        camera.posX = 0;
        camera.posY = 0;
        tileSheets = new Animation[3];
        loadBlockSprites();
        loadLmSprites();
        buildColorLut();
        buildTileTable();
        loadSkinSprites();
        buildTileImages();
    }

    // Run-length decoding: a control byte with the high bit set is followed by that many literal bytes,
    // otherwise the next byte is repeated.
    private static byte[] expandRle( byte[] src, int size ) {
        // The low 7 bits of the control byte give the length, so 0x83 A B C 0x04 D expands to A B
        // C D D D D.
        byte[] dst = new byte[size];
        int length = src.length;
        int si = 0;
        int di = 0;
        while ( si < length ) {
            int code;
            if ( ( ( code = src[si++] & 0xff ) & 0x80 ) != 0 ) {
                int run = code & 0x7f;
                while ( run-- > 0 ) {
                    dst[di++] = src[si++];
                }
            } else {
                int run = code & 0x7f;
                byte value = src[si++];
                while ( run-- > 0 ) {
                    dst[di++] = value;
                }
            }
        }
        return dst;
    }

    /**
     * Preloads the file and keeps entry 0 as an animation in its tileSheets slot; on failure the
     * slot is left empty.
     */
    private static void loadSkinSprites() {
        try {
            loadResourceFile( "/s1sk", true );
            ( tileSheets[0] = new Animation() ).load( readResource( 0, false ), 0 );
            clearResourceBuffers();
            return;
        } catch ( Exception ex ) {
            return;
        }
    }

    /**
     * Same as loadSkinSprites, for the block modules in slot 1.
     */
    private static void loadBlockSprites() {
        try {
            loadResourceFile( "/s1bk", true );
            ( tileSheets[1] = new Animation() ).load( readResource( 0, false ), 0 );
            clearResourceBuffers();
            return;
        } catch ( Exception ex ) {
            return;
        }
    }

    /**
     * Same as loadSkinSprites, for the light modules in slot 2.
     */
    private static void loadLmSprites() {
        try {
            loadResourceFile( "/s1lm", true );
            ( tileSheets[2] = new Animation() ).load( readResource( 0, false ), 0 );
            clearResourceBuffers();
            return;
        } catch ( Exception ex ) {
            return;
        }
    }

    /**
     * Renders a 16x16 image for each skin module. For the menu backdrop (level 11) the skin uses a
     * second palette that puts the average of red, green and blue in the red channel only, with
     * green and blue zero and alpha kept.
     */
    private static void buildTileImages() {
        try {
            skinImages = new Image[tileIds.length];
            if ( loadedLevel == 11 ) {
                Animation skin;
                ( skin = tileSheets[0] ).paletteCount = 2;
                skin.palettes[1] = new int[skin.palettes[0].length];
                for ( int i = 0; i < skin.palettes[1].length; i++ ) {
                    int gray = ( ( ( skin.palettes[0][i] & 0xff0000 ) >> 16 ) + ( ( skin.palettes[0][i] & 0xff00 ) >> 8 ) + ( skin.palettes[0][i] & 0xff ) ) / 3;
                    skin.palettes[1][i] = skin.palettes[0][i] & ~0xffffff | gray << 16;
                }
                skin.palette = 1;
            }
            for ( int i = 0; i < tileIds.length; i++ ) {
                if ( tileIds[i] >= 0 ) {
                    skinImages[i] = Image.createImage( 16, 16 );
                    tileSheets[0].drawModule( skinImages[i].getGraphics(), tileIds[i], 0, 0, 0 );
                }
            }
        } catch ( Exception ex ) {}
        tileSheets[0] = null;
        System.gc();
    }

    // Collects the distinct block/light combinations of the map, most frequent first, and renders one image per combination.
    private static void buildTileTable() {
        // Each cell maps to a pair: block, the block module from blockPalette, and light, the light module
        // from lightPalette. The three work arrays are sized for the worst case where every cell
        // is distinct.
        short[] blockKeys = new short[mapCells];
        // count stores how many cells use each combination.
        short[] lightKeys = new short[mapCells];
        short[] count = new short[mapCells];
        int unique = 0;
        for ( int cy = 0; cy < mapHeight; cy++ ) {
            for ( int cx = 0; cx < mapWidth; cx++ ) {
                int cell = cx + cy * mapWidth;
                short block = blockPalette[blockMap[cell] & 0xff];
                short light = lightPalette[lightMap[cell] & 0xff];
                int found = -1;
                // A linear search, so building the table costs cells times distinct combinations.
                for ( int k = 0; k < unique; k++ ) {
                    if ( blockKeys[k] == block && lightKeys[k] == light ) {
                        found = k;
                        break;
                    }
                }
                if ( found < 0 ) {
                    found = unique;
                    unique++;
                    blockKeys[found] = block;
                    lightKeys[found] = light;
                }
                count[found]++;
            }
        }
        // Selection sort by descending count, moving blockKeys and lightKeys together with their counts.
        for ( int i = 0; i < unique; i++ ) {
            int best = i;
            for ( int j = i; j < unique; j++ ) {
                if ( count[j] > count[best] ) {
                    best = j;
                }
            }
            if ( best != i ) {
                short tmpCount = count[i];
                count[i] = count[best];
                count[best] = tmpCount;
                short tmpBlock = blockKeys[i];
                blockKeys[i] = blockKeys[best];
                blockKeys[best] = tmpBlock;
                short tmpLight = lightKeys[i];
                lightKeys[i] = lightKeys[best];
                lightKeys[best] = tmpLight;
            }
        }
        // uniqueTileCount becomes unique capped at 256. The frequency order only decides which
        // combinations fall within that cap; the first uniqueTileCount keys are then sorted by
        // value.
        uniqueTileCount = unique;
        for ( int i = 0; i < unique; i++ ) {
            if ( i >= 256 ) {
                uniqueTileCount = i;
                break;
            }
        }
        try {
            System.gc();
            tileKeys = new int[unique];
            for ( int i = 0; i < unique; i++ ) {
                // Packed key: block in the low 16 bits, light in the high 16. block is a short, so a negative
                // block (no block) sign-extends over the high half and those cells lose their light. For
                // example, every block of -1 packs to -1.
                tileKeys[i] = blockKeys[i] | lightKeys[i] << 16;
            }
            System.gc();
            for ( int i = 0; i < uniqueTileCount; i++ ) {
                int best = i;
                for ( int j = i; j < uniqueTileCount; j++ ) {
                    if ( tileKeys[j] < tileKeys[best] ) {
                        best = j;
                    }
                }
                if ( best != i ) {
                    int tmp = tileKeys[i];
                    tileKeys[i] = tileKeys[best];
                    tileKeys[best] = tmp;
                }
            }
            tileImages = new Image[unique];
        } catch ( Exception ex ) {}
        try {
            // Each cell finds its key by linear search over all combinations. A cell whose key
            // lies beyond the first uniqueTileCount gets an index whose image is never built, so
            // only its skin shows; cellFlags is filled only for cells with a block, and the rest
            // keep 0.
            cellImageIds = new short[mapCells];
            cellFlags = new byte[unique];
            for ( int i = 0; i < mapCells; i++ ) {
                short block = blockPalette[blockMap[i] & 0xff];
                int key = block | lightPalette[lightMap[i] & 0xff] << 16;
                int found = -1;
                int j = 0;
                while ( j < unique ) {
                    if ( tileKeys[j] != key ) {
                        j++;
                        continue;
                    }
                    found = j;
                    if ( block >= 0 ) {
                        cellFlags[j] = paletteMap[block];
                    }
                    break;
                }
                cellImageIds[i] = (short) found;
            }
            blockMap = null;
            lightMap = null;
            blockPalette = null;
            lightPalette = null;
            System.gc();
        } catch ( Exception ex ) {}
        try {
            // Combinations with no block get no image, and a missing light uses light module 0.
            for ( int i = 0; i < uniqueTileCount; i++ ) {
                short lo = (short) ( tileKeys[i] & 0xffff );
                short hi = (short) ( tileKeys[i] >> 16 );
                if ( lo < 0 ) {
                    tileImages[i] = null;
                } else {
                    if ( hi < 0 ) {
                        hi = 0;
                    }
                    tileImages[i] = buildTileImage( lo, hi );
                }
            }
            tileKeys = null;
        } catch ( Exception ex ) {}
        tileSheets[1] = null;
        tileSheets[2] = null;
        System.gc();
    }

    /**
     * Flag byte of the cell at x, y in cells: -1 outside the map, 0 for a cell without a combined
     * image, otherwise the paletteMap value of its block.
     */
    public static final int tileAt( int x, int y ) {
        if ( x < 0 || x >= mapWidth || y < 0 || y >= mapHeight ) {
            return -1;
        }
        short idx;
        if ( ( idx = cellImageIds[x + y * mapWidth] ) < 0 ) {
            return 0;
        }
        return cellFlags[idx];
    }

    /**
     * Forgets the checkpoint and the record of removed ids.
     */
    public static final void resetSnapshot() {
        spawnX = -1;
        spawnY = -1;
        spawnFacing = false;
        spawnEvent = 0;
        snapshotSprites = null;
        removedCount = 0;
        snapshotCount = 0;
        savedCount = 0;
    }

    /**
     * Saves the state of every actor except types 458754, 10, 262145 and 196622, copies the
     * removed ids, and records tickCount. On restore, element 0 of each saved array is matched
     * against the actor ids.
     */
    public static final void snapshotLevelState() {
        snapshotLevel = selectedLevel;
        snapshotCount = 0;
        snapshotSprites = new int[128][];
        System.gc();
        for ( int i = 0; i < actorCount; i++ ) {
            if ( actors[i].type != 458754 && actors[i].type != 10 && actors[i].type != 262145 && actors[i].type != 196622 ) {
                snapshotSprites[snapshotCount] = actors[i].saveState();
                snapshotCount++;
            }
        }
        for ( int i = 0; i < removedCount; i++ ) {
            savedIds[i] = removedIds[i];
        }
        savedCount = removedCount;
        snapshotTick = tickCount;
    }

    /**
     * Reapplies a checkpoint taken on the same stage after rebuildSprites: the removed ids carry
     * on, matching actors take their saved state, and tickCount goes back.
     */
    public static final void restoreSnapshotState() {
        if ( snapshotLevel != selectedLevel ) {
            return;
        }
        for ( int i = 0; i < savedCount; i++ ) {
            removedIds[i] = savedIds[i];
        }
        removedCount = savedCount;
        for ( int i = 0; i < actorCount; i++ ) {
            for ( int j = 0; j < snapshotCount; j++ ) {
                if ( snapshotSprites[j][0] == actors[i].id ) {
                    actors[i].loadState( snapshotSprites[j] );
                }
            }
        }
        tickCount = snapshotTick;
    }

    /**
     * Stores the respawn point, given in pixels, in 8-bit fixed point and takes a snapshot of the
     * level.
     */
    public static final void setCheckpoint( int x, int y, boolean facing, int event ) {
        spawnX = x << 8;
        spawnY = y << 8;
        spawnFacing = facing;
        spawnEvent = event;
        snapshotLevelState();
    }

    // Creates the level entities from the packed entity list; in timed mode only the current stage group is spawned.
    public static final void rebuildSprites() {
        // Each record is a count byte n followed by n little-endian signed shorts: op, x, y and up
        // to 14 arguments, with missing ones read as 0. Op 17 switches the group, op 0 places the
        // player, and ops 1 and 4-16 create actors of fixed types and sprite ids; other ops create
        // nothing.
        nextId = 0;
        loadingIds = true;
        int pos = 0;
        int[] values = new int[17];
        int[] args = new int[14];
        byte[] data = levelData;
        playerPlaced = 0;
        int group = 0;
        while ( pos < data.length ) {
            for ( int i = 0; i < 17; i++ ) {
                values[i] = 0;
            }
            int n = data[pos++] & 0xff;
            for ( int i = 0; i < n; i++ ) {
                values[i] = (short) ( ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 ) );
            }
            int op = values[0];
            int x = values[1];
            int y = values[2];
            for ( int i = 0; i < 14; i++ ) {
                args[i] = values[i + 3];
            }
            int type = -1;
            int spriteId = -1;
            if ( timedMode ) {
                // In timed mode, records before the current group are skipped except the group
                // markers, and the list stops at the first later group.
                if ( group < level && op != 17 ) {
                    continue;
                }
                if ( group > level ) {
                    break;
                }
            }
            switch ( op ) {
            case 0:
                playerPlaced = 1;
                // Without a checkpoint the player starts at the entry's position, facing by its
                // first argument, and the camera jumps straight to its target.
                if ( spawnX == -1 && spawnY == -1 ) {
                    spawnX = x << 8;
                    spawnY = y << 8;
                    spawnFacing = args[0] != 0;
                }
                addSprite( player );
                player.reset( spawnX, spawnY, spawnFacing );
                updateCameraTarget();
                camera.posX = cameraTargetX;
                camera.posY = cameraTargetY;
                fullRedraw = true;
                break;
            case 1:
                type = 458754;
                spriteId = 0;
                break;
            case 4:
                type = 5;
                spriteId = -1;
                break;
            case 5:
                type = 131079;
                spriteId = 3;
                break;
            case 6:
                type = 6;
                spriteId = 4;
                break;
            case 7:
                type = 131080;
                spriteId = 5;
                break;
            case 8:
                type = 9;
                spriteId = 11;
                break;
            case 9:
                type = 10;
                spriteId = 10;
                break;
            case 10:
                type = 11;
                spriteId = -1;
                break;
            case 11:
                type = 524304;
                spriteId = -1;
                break;
            case 12:
                type = 524305;
                spriteId = -1;
                break;
            case 13:
                type = 524306;
                spriteId = 9;
                break;
            case 14:
                type = 19;
                spriteId = 9;
                break;
            case 15:
                type = 196621;
                spriteId = 17;
                break;
            case 16:
                type = 15;
                spriteId = 16;
                break;
            case 17:
                group = args[0];
                break;
            default:
                break;
            }
            if ( type >= 0 ) {
                new Actor( type, spriteId, x, y, args );
            }
        }
        // Once all entities exist, the checkpoint is reapplied and its event replayed.
        loadingIds = false;
        restoreSnapshotState();
        if ( spawnEvent != 0 ) {
            handleEvent( spawnEvent, 1 );
        }
        System.gc();
    }

    /**
     * scriptData starts with one byte, followed by scripts as a 2-byte little-endian length and a
     * body. With lengths 10 and 6, script 0's body is bytes 3-12 and script 1's bytes 15-20.
     * scriptStart and scriptEnd end up as the body's absolute bounds.
     */
    public static final void startScript( int index ) {
        scriptActive = true;
        scriptFade = 19;
        scriptIndex = 0;
        scriptStart = 1;
        scriptEnd = ( scriptData[scriptStart] & 0xff ) + ( ( scriptData[scriptStart + 1] & 0xff ) << 8 );
        while ( scriptIndex < index ) {
            scriptIndex++;
            scriptStart += 2 + scriptEnd;
            scriptEnd = ( scriptData[scriptStart] & 0xff ) + ( ( scriptData[scriptStart + 1] & 0xff ) << 8 );
        }
        scriptStart += 2;
        scriptEnd += scriptStart;
        scriptCursor = scriptStart;
        scriptSteps = 0;
        scriptWait = 0;
        // The player gets flag 0x20000000, which stopScript clears; the script camera starts at
        // the current camera rounded to whole pixels, and fresh slots and variables are allocated.
        player.flags |= 0x20000000;
        scrollX = camera.posX & ~0xff;
        scrollY = camera.posY & ~0xff;
        scrollDX = 0;
        scrollDY = 0;
        scrollFrames = 0;
        scriptSprites = new Actor[16];
        scriptVars = new int[32];
        redrawMask = -1;
        // On levels 0, 2 and 8 the first script skips the closing letterbox: one step at fade 9
        // prepares the actors and one at fade 8 runs the first opcodes.
        if ( index == 0 && ( loadedLevel == 0 || loadedLevel == 2 || loadedLevel == 8 ) ) {
            scriptFade = 9;
            stepScript();
            scriptFade = 8;
            stepScript();
        }
    }

    /**
     * Ends a script: restores the player's control flags and animation and clears 0x800000 on the
     * enemies. If slot 0 exists, the player moves to it, 8 pixels higher, with its facing, and a
     * slot-0 figure in animation 63, 107 or 65 leaves the player in state 27.
     */
    public static final void stopScript() {
        if ( !scriptActive ) {
            return;
        }
        scriptActive = false;
        tipId = -1;
        Actor.keyIndex = -1;
        player.flags |= 0x80000000;
        player.flags &= 0xdfffffff;
        player.flags &= ~0x800000;
        player.flags &= ~0x80000;
        player.state = 1;
        if ( ( player.flags & 0x40000 ) != 0 ) {
            player.setAnim( 47 );
        } else {
            player.setAnim( 0 );
        }
        for ( int i = 0; i < enemyCount; i++ ) {
            enemies[i].flags &= ~0x800000;
        }
        if ( scriptSprites != null && scriptSprites[0] != null ) {
            if ( ( scriptSprites[0].flags & 1 ) != 0 ) {
                player.flags |= 1;
            } else {
                player.flags &= ~1;
            }
            player.posX = scriptSprites[0].posX;
            player.posY = scriptSprites[0].posY - 2048;
            int pose;
            if ( ( pose = scriptSprites[0].animId ) == 63 || pose == 107 || pose == 65 ) {
                player.flags |= 0x80000;
                player.state = 27;
                player.subState = 63;
                player.data[7] = -1;
                player.data[6] = -1;
                player.data[11] = -1;
                player.data[12] = -1;
                player.setAnim( player.subState );
            }
        }
        scriptSprites = null;
        scriptVars = null;
    }

    // Runs the cutscene bytecode until it waits or reaches the end of the current script.
    public static final void stepScript() {
        // scriptFade counts down from 19 in steps of 2 in drawLetterbox and is exactly 9 on one
        // frame, where player, enemies and ropes are prepared. While it is 9 or more the script
        // does not run.
        if ( scriptFade == 9 ) {
            // The player loses its top flag bit and gains 0x800000, every enemy gains 0x800000,
            // and type-10 actors have data[2] and data[3] zeroed; stopScript undoes the flags.
            player.flags &= 0x7fffffff;
            player.flags |= 0x800000;
            for ( int i = 0; i < enemyCount; i++ ) {
                enemies[i].flags |= 0x800000;
            }
            for ( int i = 0; i < actorCount; i++ ) {
                if ( actors[i].type == 10 ) {
                    actors[i].data[2] = 0;
                    actors[i].data[3] = 0;
                }
            }
        }
        if ( scriptFade >= 9 ) {
            return;
        }
        // Tips hide when their timer runs out, which is counted only once the letterbox is fully
        // open.
        if ( scriptFade == 0 && tipTimer > 0 ) {
            tipTimer--;
            if ( tipTimer == 0 ) {
                tipId = -1;
                dirtyFlags |= 2;
            }
        }
        // A script ends once its last opcode has run and no wait is pending.
        if ( scriptCursor == scriptEnd && scriptWait == 0 ) {
            stopScript();
            return;
        }
        // The right soft key or 5 skips a script that has a slot-0 figure; skipping script 0 on
        // stages 1, 3 and 9, or script 2 on stage 4, also ends the level through event 255.
        if ( ( keysHeld & 0x10020 ) != 0 && scriptSprites[0] != null ) {
            stopScript();
            if ( selectedLevel == 1 && scriptIndex == 0 || selectedLevel == 3 && scriptIndex == 0 || selectedLevel == 4 && scriptIndex == 2 || selectedLevel == 9 && scriptIndex == 0 ) {
                handleEvent( 255, 0 );
            }
            return;
        }
        // Moves the script camera by 1 / scrollFrames of the remaining distance each frame, which
        // is linear: going from 0 to -2560 over 4 frames passes -640, -1280, -1920 and -2560.
        if ( scrollFrames > 0 ) {
            scrollX = ( ( scrollFrames - 1 ) * scrollX + scrollDX ) / scrollFrames;
            scrollY = ( ( scrollFrames - 1 ) * scrollY + scrollDY ) / scrollFrames;
            scrollFrames--;
        }
        // Slots flagged 0x20000000 are not updated, and slots flagged 0x8000000 go back to their
        // start animation when it finishes.
        for ( int i = 0; i < 16; i++ ) {
            Actor s;
            if ( ( s = scriptSprites[i] ) != null && ( s.flags & 0x20000000 ) == 0 ) {
                if ( ( s.flags & 0x8000000 ) != 0 && s.isFrameDone() ) {
                    s.resetAnim();
                    s.offsetX = 0;
                    s.offsetY = 0;
                }
                s.update();
            }
        }
        // Runs opcodes until a wait or the end of the script. Operands follow the opcode byte,
        // with multi-byte ones little-endian; an unknown opcode consumes only its own byte.
        do {
            if ( scriptWait > 0 ) {
                scriptWait--;
                return;
            }
            if ( scriptCursor >= scriptEnd ) {
                return;
            }
            int opStart = scriptCursor;
            byte opcode = scriptData[scriptCursor++];
            scriptSteps++;
            switch ( opcode ) {
            // 11: scrolls the script camera to x, y in pixels over the given frames, or jumps
            // there when frames is 0.
            case 11:
                {
                    int x = ( scriptData[scriptCursor++] & 0xff ) + ( ( scriptData[scriptCursor++] & 0xff ) << 8 );
                    int y = ( scriptData[scriptCursor++] & 0xff ) + ( ( scriptData[scriptCursor++] & 0xff ) << 8 );
                    int frames = scriptData[scriptCursor++] & 0xff;
                    scrollDX = -( x << 8 );
                    scrollDY = -( y << 8 );
                    if ( frames == 0 ) {
                        scrollX = scrollDX;
                        scrollY = scrollDY;
                    }
                    scrollFrames = frames;
                    break;
                }
            // 21: creates an actor in a slot; sprite id 0 also gets flag 0x4000000.
            case 21:
                {
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int kind = scriptData[scriptCursor++] & 0xff;
                    int spriteId = scriptData[scriptCursor++] & 0xff;
                    int x = ( scriptData[scriptCursor++] & 0xff ) + ( ( scriptData[scriptCursor++] & 0xff ) << 8 );
                    int y = ( scriptData[scriptCursor++] & 0xff ) + ( ( scriptData[scriptCursor++] & 0xff ) << 8 );
                    int layer = scriptData[scriptCursor++] & 0xff;
                    scriptSprites[slot] = new Actor( kind, spriteId, x, y, layer );
                    if ( spriteId == 0 ) {
                        scriptSprites[slot].flags |= 0x4000000;
                    }
                    break;
                }
            case 22:
                {
                    int slot = scriptData[scriptCursor++] & 0xff;
                    scriptSprites[slot] = null;
                    break;
                }
            case 23:
                {
                    // 23 and 24 set and clear flag bits given as a 32-bit mask.
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int mask = ( scriptData[scriptCursor++] & 0xff ) + ( ( scriptData[scriptCursor++] & 0xff ) << 8 ) + ( ( scriptData[scriptCursor++] & 0xff ) << 16 ) + ( ( scriptData[scriptCursor++] & 0xff ) << 24 );
                    scriptSprites[slot].flags |= mask;
                    break;
                }
            case 24:
                {
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int mask = ( scriptData[scriptCursor++] & 0xff ) + ( ( scriptData[scriptCursor++] & 0xff ) << 8 ) + ( ( scriptData[scriptCursor++] & 0xff ) << 16 ) + ( ( scriptData[scriptCursor++] & 0xff ) << 24 );
                    scriptSprites[slot].flags &= ~mask;
                    break;
                }
            case 25:
                {
                    // 25: sets the animation and frame directly, with frameTimer set to -1.
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int anim;
                    // 255 means none for either pose; two nones reset frameTimer instead.
                    if ( ( anim = scriptData[scriptCursor++] & 0xff ) == 255 ) {
                        anim = -1;
                    }
                    int frame;
                    if ( ( frame = scriptData[scriptCursor++] & 0xff ) == 255 ) {
                        frame = -1;
                    }
                    if ( anim < 0 && frame < 0 ) {
                        scriptSprites[slot].frameTimer = 0;
                        break;
                    }
                    scriptSprites[slot].animId = anim;
                    scriptSprites[slot].frame = frame;
                    scriptSprites[slot].frameTimer = -1;
                    break;
                }
            case 26:
                {
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int anim = scriptData[scriptCursor++] & 0xff;
                    scriptSprites[slot].setAnim( anim );
                    break;
                }
            case 27:
                {
                    // 27: the animation number is offset by a script variable.
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int anim = scriptData[scriptCursor++] & 0xff;
                    int var = scriptData[scriptCursor++] & 0xff;
                    scriptSprites[slot].setAnim( anim + scriptVars[var] );
                    break;
                }
            case 29:
                {
                    int slot = scriptData[scriptCursor++] & 0xff;
                    scriptSprites[slot].resetAnim();
                    break;
                }
            case 30:
                {
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int x = ( scriptData[scriptCursor++] & 0xff ) + ( ( scriptData[scriptCursor++] & 0xff ) << 8 );
                    int y = ( scriptData[scriptCursor++] & 0xff ) + ( ( scriptData[scriptCursor++] & 0xff ) << 8 );
                    scriptSprites[slot].posX = x << 8;
                    scriptSprites[slot].posY = y << 8;
                    break;
                }
            case 33:
                {
                    int slot = scriptData[scriptCursor++] & 0xff;
                    int arg = scriptData[scriptCursor++] & 0xff;
                    scriptSprites[slot].subState = arg;
                    break;
                }
            case 41:
                {
                    // 41: waits until the slot's frame is done by rewinding to this opcode and
                    // leaving; scriptSteps is stepped back so the opcode counts once.
                    int slot = scriptData[scriptCursor++] & 0xff;
                    if ( !scriptSprites[slot].isFrameDone() ) {
                        scriptCursor = opStart;
                        scriptSteps--;
                        return;
                    }
                    break;
                }
            case 42:
                {
                    // 42: waits n frames, resuming n frames later, so n = 3 resumes on the third
                    // frame after this one.
                    scriptWait = scriptData[scriptCursor++] & 0xff;
                    break;
                }
            case 43:
                // 43: event kind and argument, as handled by handleEvent.
                handleEvent( scriptData[scriptCursor++] & 0xff, scriptData[scriptCursor++] & 0xff );
                break;
            case 46:
                {
                    int var = scriptData[scriptCursor++] & 0xff;
                    int arg = scriptData[scriptCursor++] & 0xff;
                    scriptVars[var] = arg;
                    break;
                }
            default:
                break;
            }
        } while ( scriptCursor != scriptEnd );
    }

    /**
     * Draws the slots from 15 down so that slot 0 ends up on top; nothing shows while the
     * letterbox is still closing.
     */
    public static final void drawScriptSprites() {
        if ( scriptFade >= 9 ) {
            return;
        }
        try {
            for ( int i = 15; i >= 0; i-- ) {
                if ( scriptSprites[i] != null ) {
                    scriptSprites[i].draw( gfx );
                }
            }
            return;
        } catch ( Exception ex ) {
            return;
        }
    }

    /**
     * scriptFade drops by 2 per frame: 19, 17, ..., 1, 0. While it is 9 or more, both bars grow
     * together to (20 - fade) * 8 and cover the view; below 9 they shrink to (fade + 2) * 8 but
     * stay at least 16 on top and 56 at the bottom. Fully open, the view runs from y 30 to 135,
     * the band drawWorldRect keeps.
     */
    public static final void drawLetterbox() {
        setClipView( 0, 0, 176, 205 );
        int top = 16;
        int bottom = 56;
        if ( scriptFade > 0 ) {
            scriptFade -= 2;
            if ( scriptFade < 0 ) {
                scriptFade = 0;
            }
            int size = ( scriptFade >= 9 ? 20 - scriptFade : scriptFade + 2 ) * 8;
            if ( scriptFade >= 9 ) {
                top = size;
                bottom = size;
            } else {
                if ( size > 16 ) {
                    top = size;
                }
                if ( size > 56 ) {
                    bottom = size;
                }
            }
            dirtyFlags |= 1;
            dirtyFlags |= 2;
        }
        if ( ( dirtyFlags & 1 ) != 0 ) {
            dirtyFlags &= ~1;
            gfx.setColor( 0 );
            gfx.fillRect( 0, 0, 176, 14 + top );
            gfx.setColor( -3407872 );
            gfx.drawLine( 0, 13 + top, 176, 13 + top );
            gfx.setColor( -8978432 );
            gfx.fillRect( 0, 11 + top, 176, 2 );
        }
        if ( ( dirtyFlags & 2 ) != 0 ) {
            dirtyFlags &= ~2;
            gfx.setColor( 0 );
            gfx.fillRect( 0, 191 - bottom, 176, bottom + 14 );
            gfx.setColor( -3407872 );
            gfx.drawLine( 0, 191 - bottom, 176, 191 - bottom );
            gfx.setColor( -8978432 );
            gfx.fillRect( 0, 192 - bottom, 176, 2 );
            // The tip, table-3 text tipId with an optional arrow at arrowX, sits in the bottom
            // bar.
            if ( tipId != -1 ) {
                labelAnim.palette = 0;
                if ( arrowX >= 0 ) {
                    labelAnim.drawText( gfx, "^", arrowX, 138, Graphics.TOP | Graphics.HCENTER );
                }
                textAnim.palette = 2;
                textAnim.drawWrapped( gfx, menuText( 3, tipId ), 88, 163, Graphics.HCENTER | Graphics.VCENTER );
            }
        }
        // The skip label shows only when the script has a slot-0 figure, matching the skip rule in
        // stepScript.
        if ( scriptSprites != null && scriptSprites[0] != null ) {
            drawSoftKeys( gfx, 46, 37 );
        }
    }

    // Event codes: 1-3 tip display, 100-199 entity triggers, 241-244 health/power changes,
    // 250 music, 251 and 400-450 cutscenes, 254 camera lock, 255 and 500 level end.
    public static final void handleEvent( int kind, int arg ) {
        // Kinds 100-199 call activate(arg) on every actor and effect whose param equals kind; 254
        // with arg 1 locks the camera and with any other arg unlocks it.
        if ( kind == 1 ) {
            arrowX = arg;
            dirtyFlags |= 2;
        } else if ( kind == 2 ) {
            tipTimer = arg;
        } else if ( kind == 3 ) {
            tipId = arg;
            dirtyFlags |= 2;
        } else if ( kind >= 100 && kind <= 199 ) {
            for ( int i = 0; i < actorCount; i++ ) {
                if ( actors[i].param == kind ) {
                    actors[i].activate( arg );
                }
            }
            for ( int i = 0; i < fxCount; i++ ) {
                if ( fxSprites[i].param == kind ) {
                    fxSprites[i].activate( arg );
                }
            }
        } else if ( kind == 241 ) {
            // Health and data[5] are kept within 0..100.
            player.hp -= arg;
            if ( player.hp < 0 ) {
                player.hp = 0;
            }
        } else if ( kind == 242 ) {
            player.hp += arg;
            if ( player.hp > 100 ) {
                player.hp = 100;
            }
        } else if ( kind == 243 ) {
            player.data[5] -= arg;
            if ( player.data[5] < 0 ) {
                player.data[5] = 0;
            }
        } else if ( kind == 244 ) {
            player.data[5] += arg;
            if ( player.data[5] > 100 ) {
                player.data[5] = 100;
            }
        } else if ( kind == 250 ) {
            playMusicOrVibrate( arg );
        } else if ( kind == 251 ) {
            startScript( arg );
        } else if ( kind == 255 ) {
            finishLevel( arg );
        } else if ( kind == 254 ) {
            cameraLocked = arg == 1;
        }
        if ( kind >= 400 && kind <= 450 ) {
            startScript( kind - 400 );
        }
        if ( kind == 500 ) {
            finishLevel( 0 );
        }
    }

    /**
     * Runs one game tick: the script during a cutscene, otherwise the think step of every actor
     * near the view or flagged 0x40000000. An exception ends the tick without further effect.
     */
    private static void updateWorld() {
        try {
            // tickCount stops while Actor.isPaused.
            if ( !Actor.isPaused ) {
                tickCount++;
            }
            if ( scriptActive ) {
                stepScript();
                return;
            }
            // Per-frame flags and data[0] are cleared before actors think.
            player.flags &= ~0x100000;
            player.data[0] = 0;
            for ( int i = 0; i < enemyCount; i++ ) {
                enemies[i].data[0] = 0;
            }
            for ( int i = 0; i < actorCount; i++ ) {
                if ( ( actors[i].flags & 0x40000000 ) != 0 || actors[i].isNear( 1 ) ) {
                    actors[i].think();
                }
            }
            return;
        } catch ( Exception ex ) {
            return;
        }
    }

    /**
     * Sets where the camera should go; updateViewport then clamps it to the map and eases toward
     * it.
     */
    public static final void updateCameraTarget() {
        // cameraTargetX/cameraTargetY are the wanted camera offsets in 8-bit fixed point, the negated world
        // position. With a lock the camera moves 4 pixels (1024) per frame toward -lock and snaps
        // once within 4 pixels.
        if ( cameraLocked ) {
            if ( Math.abs( cameraTargetX + lockX ) > 1024 ) {
                if ( cameraTargetX < -lockX ) {
                    cameraTargetX += 1024;
                } else {
                    cameraTargetX -= 1024;
                }
            } else {
                cameraTargetX = -lockX;
            }
            if ( Math.abs( cameraTargetY + lockY ) > 1024 ) {
                if ( cameraTargetY < -lockY ) {
                    cameraTargetY += 1024;
                    return;
                }
                cameraTargetY -= 1024;
                return;
            }
            cameraTargetY = -lockY;
            return;
        }
        Actor target = player;
        if ( focus != null ) {
            target = focus;
        }
        if ( focus == null && ( ( target.flags & 0x80000 ) == 0 || Actor.leftTarget == null || Actor.rightTarget == null ) ) {
            // The target sits 58 pixels (14848) from the left, or 117 pixels (29952) with bit 0 of
            // flags set. With a focus sprite, or while hanging between Actor.leftTarget and
            // Actor.rightTarget, it is centred at 88 pixels (22528). Vertically it sits 118 pixels
            // (30208) from the top.
            cameraTargetX = -target.posX + ( ( target.flags & 1 ) == 0 ? 14848 : 29952 );
        } else {
            cameraTargetX = -target.posX + 22528;
        }
        cameraTargetY = -target.posY + 30208;
        if ( focus == null && ( target.flags & 0x20000 ) != 0 ) {
            cameraTargetY -= 8192;
        }
        // A dead player is centred, and the view moves 48 pixels lower.
        if ( !cameraLocked && player.hp <= 0 ) {
            cameraTargetX = -target.posX + 22528;
            cameraTargetY -= 12288;
        }
        // Holding a direction shifts the view that way over 6 frames, up to 48 pixels sideways, 16
        // pixels up and 48 pixels down; three frames of left give 6144, which is 24 pixels.
        if ( ( keysHeld & 0x1010 ) != 0 ) {
            holdLeft++;
        } else {
            holdLeft = 0;
        }
        if ( ( keysHeld & 0x2040 ) != 0 ) {
            holdRight++;
        } else {
            holdRight = 0;
        }
        if ( ( keysHeld & 0x404 ) != 0 ) {
            holdUp++;
        } else {
            holdUp = 0;
        }
        if ( ( keysHeld & 0x900 ) != 0 ) {
            holdDown++;
        } else {
            holdDown = 0;
        }
        cameraTargetX += holdLeft < 6 ? 12288 * holdLeft / 6 : 12288;
        cameraTargetX -= holdRight < 6 ? 12288 * holdRight / 6 : 12288;
        cameraTargetY += holdUp < 6 ? 4096 * holdUp / 6 : 4096;
        cameraTargetY -= holdDown < 6 ? 12288 * holdDown / 6 : 12288;
    }

    // The back buffer is a 12x14 tile ring; only the tile columns and rows that scroll into view are redrawn.
    public static final void scrollView( int targetX, int targetY ) {
        // targetX and targetY are the view origin in pixels. The ring moves left as soon as the
        // view passes its left tile but right only once the view is more than 16 pixels in,
        // because the 192-pixel ring is one tile wider than the view; vertically it moves down
        // only past 47 pixels. tileCol 5 (80 pixels) and target 115 give dx 35, two steps, and
        // columns 17-18 are drawn. A move of a whole ring or more, or fullRedraw, rebuilds
        // everything, clamped to the map's far edge with the excess put into the wrap offset.
        boolean reset;
        if ( !( reset = fullRedraw ) ) {
            int dx;
            if ( ( dx = targetX - ( tileCol << 4 ) ) < 0 ) {
                int steps;
                if ( ( steps = -dx + 15 >> 4 ) >= 12 ) {
                    reset = true;
                } else {
                    tileCol -= steps;
                    wrapCol -= steps;
                    if ( wrapCol < 0 ) {
                        wrapCol += 12;
                    }
                    repaintRect( tileCol, tileRow, steps, 14 );
                }
            } else if ( dx > 16 ) {
                int steps;
                if ( ( steps = dx - 1 >> 4 ) >= 12 ) {
                    reset = true;
                } else {
                    tileCol += steps;
                    wrapCol += steps;
                    if ( wrapCol >= 12 ) {
                        wrapCol -= 12;
                    }
                    repaintRect( tileCol + 12 - steps, tileRow, steps, 14 );
                }
            }
        }
        if ( !reset ) {
            int dy;
            if ( ( dy = targetY - ( tileRow << 4 ) ) < 0 ) {
                int steps;
                if ( ( steps = -dy + 15 >> 4 ) >= 14 ) {
                    reset = true;
                } else {
                    tileRow -= steps;
                    wrapRow -= steps;
                    if ( wrapRow < 0 ) {
                        wrapRow += 14;
                    }
                    repaintRect( tileCol, tileRow, 12, steps );
                }
            } else if ( dy > 47 ) {
                int steps;
                if ( ( steps = dy - 17 >> 4 ) >= 14 ) {
                    reset = true;
                } else {
                    tileRow += steps;
                    wrapRow += steps;
                    if ( wrapRow >= 14 ) {
                        wrapRow -= 14;
                    }
                    repaintRect( tileCol, tileRow + 14 - steps, 12, steps );
                }
            }
        }
        if ( reset ) {
            tileCol = targetX >> 4;
            tileRow = targetY >> 4;
            wrapCol = 0;
            wrapRow = 0;
            if ( tileCol > mapWidth - 12 ) {
                wrapCol = tileCol - ( mapWidth - 12 );
                tileCol = mapWidth - 12;
            }
            if ( tileRow > mapHeight - 14 ) {
                wrapRow = tileRow - ( mapHeight - 14 );
                tileRow = mapHeight - 14;
            }
            repaintRect( tileCol, tileRow, 12, 14 );
        }
        fullRedraw = false;
        lastViewX = targetX;
        lastViewY = targetY;
    }

    /**
     * Redraws map cells x..x+w and y..y+h clipped to the ring's window, placing each at its ring
     * slot with pixel coordinates wrapped at 192 and 224; single columns and rows have their own
     * loops.
     */
    public static final void repaintRect( int x, int y, int w, int h ) {
        int x2 = x + w;
        int y2 = y + h;
        if ( x < tileCol ) {
            x = tileCol;
        }
        if ( x2 > tileCol + 12 ) {
            x2 = tileCol + 12;
        }
        if ( y < tileRow ) {
            y = tileRow;
        }
        if ( y2 > tileRow + 14 ) {
            y2 = tileRow + 14;
        }
        if ( x >= x2 || y >= y2 ) {
            return;
        }
        setBackClip( 0, 0, 192, 224 );
        int rowOff = y * mapWidth;
        // The ring slot of map column x is (x - tileCol + wrapCol) modulo 12; with tileCol 5 and
        // wrapCol 3, column 7 goes to slot 5, at x 80.
        int px = ( x + ( wrapCol - tileCol ) ) % 12 << 4;
        int py = ( y + ( wrapRow - tileRow ) ) % 14 << 4;
        if ( w == 1 ) {
            int yy = py;
            for ( int cy = y; cy < y2; cy++ ) {
                if ( yy >= 224 ) {
                    yy -= 224;
                }
                drawCell( backGfx, x + rowOff, px, yy );
                rowOff += mapWidth;
                yy += 16;
            }
        } else if ( h == 1 ) {
            int xx = px;
            for ( int cx = x; cx < x2; cx++ ) {
                if ( xx >= 192 ) {
                    xx -= 192;
                }
                drawCell( backGfx, cx + rowOff, xx, py );
                xx += 16;
            }
        } else {
            int xx = px;
            for ( int cx = x; cx < x2; cx++ ) {
                if ( xx >= 192 ) {
                    xx -= 192;
                }
                int ro = rowOff;
                int yy = py;
                for ( int cy = y; cy < y2; cy++ ) {
                    if ( yy >= 224 ) {
                        yy -= 224;
                    }
                    drawCell( backGfx, cx + ro, xx, yy );
                    ro += mapWidth;
                    yy += 16;
                }
                xx += 16;
            }
        }
    }

    /**
     * Copies the ring to the play area, 177 rows from y 14, in one, two or four pieces, depending
     * on whether the view crosses the ring's right or bottom edge.
     */
    public static final void drawWorldWrap() {
        int baseX = wrapCol << 4;
        int baseY = wrapRow << 4;
        int offX = ( wrapCol - tileCol << 4 ) + lastViewX;
        int offY = ( wrapRow - tileRow << 4 ) + lastViewY;
        if ( offX > 192 ) {
            offX -= 192;
        }
        if ( offY > 224 ) {
            offY -= 224;
        }
        int noWrapX = offX >= baseX && offX > 16 ? 0 : 1;
        int noWrapY = offY >= baseY && offY > 47 ? 0 : 1;
        if ( noWrapX != 0 ) {
            if ( noWrapY != 0 ) {
                drawWorldRect( 0, 14, 176, 177, 0 - offX, 14 - offY );
                return;
            }
            int topH = 224 - offY;
            drawWorldRect( 0, 14, 176, topH, 0 - offX, 14 - offY );
            drawWorldRect( 0, 14 + topH, 176, 177 - topH, 0 - offX, 14 + topH );
            return;
        }
        if ( noWrapY != 0 ) {
            int leftW = 192 - offX;
            drawWorldRect( 0, 14, leftW, 177, 0 - offX, 14 - offY );
            drawWorldRect( 0 + leftW, 14, 176 - leftW, 177, 0 + leftW, 14 - offY );
            return;
        }
        int leftW = 192 - offX;
        int topH = 224 - offY;
        drawWorldRect( 0, 14, leftW, topH, 0 - offX, 14 - offY );
        drawWorldRect( 0 + leftW, 14, 176 - leftW, topH, 0 + leftW, 14 - offY );
        drawWorldRect( 0, 14 + topH, leftW, 177 - topH, 0 - offX, 14 + topH );
        drawWorldRect( 0 + leftW, 14 + topH, 176 - leftW, 177 - topH, 0 + leftW, 14 + topH );
    }

    /**
     * Copies one piece of the back buffer with the clip set to the target rectangle; while a
     * banner shows, nothing below y 157 is drawn.
     */
    public static final void drawWorldRect( int x, int y, int w, int h, int dx, int dy ) {
        // While a cutscene is fully open (scriptFade 0), only screen rows 30..134 are copied,
        // matching the bars drawn by drawLetterbox. A rect entirely outside that band draws nothing.
        if ( scriptActive && scriptFade == 0 ) {
            if ( y + h < 30 ) {
                return;
            }
            if ( y < 30 ) {
                h -= 30 - y;
                y = 30;
            }
            if ( y > 135 ) {
                return;
            }
            if ( y + h > 135 ) {
                h = 135 - y;
            }
        }
        if ( bannerIndex >= 0 ) {
            if ( y > 157 ) {
                return;
            }
            if ( y + h > 157 ) {
                h = 157 - y;
            }
        }
        setClipView( x, y, w, h );
        gfx.drawImage( backImage, dx, dy, 0 );
    }

    /**
     * Brightens a colour channel by a light channel: value * 256 / (255 - light), capped at 255,
     * and 255 whenever the light is 255. Value 100 stays 100 with light 0 and becomes 201 with
     * light 128.
     */
    private static int scaleColor( int value, int alpha ) {
        if ( alpha == 255 ) {
            return 255;
        }
        int scaled;
        if ( ( scaled = ( value << 8 ) / ( 255 - alpha ) ) > 255 ) {
            return 255;
        }
        return scaled;
    }

    /**
     * lut[light][colour] holds every block palette colour under every light palette entry, keeping
     * the block colour's alpha. It is built once and kept for later levels.
     */
    private static void buildColorLut() {
        if ( colorLut != null ) {
            return;
        }
        int[] blockColors = tileSheets[1].palettes[0];
        int[] lightColors = tileSheets[2].palettes[0];
        int length = blockColors.length;
        int lightCount;
        colorLut = new int[lightCount = lightColors.length][];
        for ( int i = 0; i < lightCount; i++ ) {
            colorLut[i] = new int[length];
        }
        for ( int i = 0; i < lightCount; i++ ) {
            for ( int j = 0; j < length; j++ ) {
                int alpha = blockColors[j] & ~0xffffff;
                int r = scaleColor( ( blockColors[j] & 0xff0000 ) >> 16, ( lightColors[i] & 0xff0000 ) >> 16 ) << 16;
                int g = scaleColor( ( blockColors[j] & 0xff00 ) >> 8, ( lightColors[i] & 0xff00 ) >> 8 ) << 8;
                int b = scaleColor( blockColors[j] & 0xff, lightColors[i] & 0xff );
                colorLut[i][j] = alpha | r | g | b;
            }
        }
    }

    /**
     * Block pixels are run-length coded: a byte above 127 repeats the next byte (byte - 128)
     * times, and any other byte is one palette index, until 256 are decoded. Light data packs two
     * pixels per byte, high nibble first, each nibble picking a lut row, so 0x3A lights one pixel
     * with row 3 and the next with row 10. Level 11 gets the red-channel average form, and alpha
     * is enabled only when some pixel is not fully opaque.
     */
    private static Image buildTileImage( int block, int light ) {
        byte[] blockData = tileSheets[1].data;
        int blockPos = tileSheets[1].offsets[block] & 0xffff;
        int decoded = 0;
        while ( decoded < 256 ) {
            int count;
            if ( ( count = blockData[blockPos++] & 0xff ) > 127 ) {
                byte value = blockData[blockPos++];
                count -= 128;
                while ( count-- > 0 ) {
                    decodeBuf[decoded++] = value;
                }
            } else {
                decodeBuf[decoded++] = (byte) count;
            }
        }
        byte[] lightData = tileSheets[2].data;
        int lightPos = tileSheets[2].offsets[light] & 0xffff;
        int pixel = 0;
        while ( pixel < 256 ) {
            pixelBuf[pixel] = colorLut[lightData[lightPos] >> 4 & 0xf][decodeBuf[pixel] & 0xff];
            pixel++;
            pixelBuf[pixel] = colorLut[lightData[lightPos] & 0xf][decodeBuf[pixel] & 0xff];
            pixel++;
            lightPos++;
        }
        if ( loadedLevel == 11 ) {
            for ( int i = 0; i < 256; i++ ) {
                int gray = ( ( ( pixelBuf[i] & 0xff0000 ) >> 16 ) + ( ( pixelBuf[i] & 0xff00 ) >> 8 ) + ( pixelBuf[i] & 0xff ) ) / 3;
                pixelBuf[i] = pixelBuf[i] & ~0xffffff | gray << 16;
            }
        }
        boolean alphaUsed = false;
        for ( int i = 0; i < 256; i++ ) {
            if ( ( pixelBuf[i] & ~0xffffff ) != -16777216 ) {
                alphaUsed = true;
                break;
            }
        }
        return Image.createRGBImage( pixelBuf, 16, 16, alphaUsed );
    }

    /**
     * Draws the cell's skin image, then its combined block and light image on top; cells outside
     * the map are skipped.
     */
    private static void drawCell( Graphics g, int cell, int x, int y ) {
        if ( cell >= 0 && cell < mapCells ) {
            Image image;
            if ( tileLayer != null && ( image = skinImages[tileLayer[cell] & 0xff] ) != null ) {
                g.drawImage( image, x, y, 0 );
            }
            short idx;
            if ( ( idx = cellImageIds[cell] ) >= 0 && tileImages[idx] != null ) {
                g.drawImage( tileImages[idx], x, y, 0 );
            }
            return;
        }
    }

    /**
     * Starts a vertical shake of the given length, applied by updateViewport.
     */
    public static final void setQuake( int frames ) {
        quakeFrames = frames;
    }

    /**
     * Clamps the camera target so the 176x177 view stays inside the map, eases the camera a
     * quarter of the way per frame, then draws the map and sprites. A 30-cell-wide map gives minX
     * = -(480 - 176) * 256 = -77824, and a camera at 0 heading for -4096 moves to -1024. During a
     * script the camera takes the script scroll position directly.
     */
    private static void updateViewport() {
        int minX = -( mapWidth * 16 - 176 << 8 );
        int minY = -( mapHeight * 16 - 177 << 8 );
        if ( scriptActive ) {
            camera.posX = scrollX;
            camera.posY = scrollY;
        } else {
            if ( cameraTargetX > 0 ) {
                cameraTargetX = 0;
            }
            if ( cameraTargetX < minX ) {
                cameraTargetX = minX;
            }
            if ( cameraTargetY > 0 ) {
                cameraTargetY = 0;
            }
            if ( cameraTargetY < minY ) {
                cameraTargetY = minY;
            }
            camera.posX = 3 * camera.posX + cameraTargetX >> 2;
            camera.posY = 3 * camera.posY + cameraTargetY >> 2;
            // The shake offsets the camera by frames * 128 with alternating sign; with 4 frames
            // left it adds 512, two pixels.
            if ( quakeFrames > 0 ) {
                camera.posY += quakeFrames % 2 == 0 ? quakeFrames << 7 : -( quakeFrames << 7 );
                quakeFrames--;
            }
        }
        if ( camera.posX > 0 ) {
            camera.posX = 0;
        }
        if ( camera.posX < minX ) {
            camera.posX = minX;
        }
        if ( camera.posY > 0 ) {
            camera.posY = 0;
        }
        if ( camera.posY < minY ) {
            camera.posY = minY;
        }
        // Non-actor sprites refresh their screen positions only when the whole-pixel camera moved,
        // while actors refresh every frame.
        viewChanged = camera.posX >> 8 != lastCamX || camera.posY >> 8 != lastCamY;
        if ( viewChanged ) {
            lastCamX = camera.posX >> 8;
            lastCamY = camera.posY >> 8;
        }
        try {
            if ( viewChanged ) {
                for ( int i = 0; i < staticCount; i++ ) {
                    staticSprites[i].updateScreen();
                }
            }
            if ( viewChanged ) {
                for ( int i = 0; i < bgCount; i++ ) {
                    bgSprites[i].updateScreen();
                }
            }
            for ( int i = 0; i < actorCount; i++ ) {
                actors[i].updateScreen();
            }
            if ( viewChanged ) {
                for ( int i = 0; i < fxCount; i++ ) {
                    fxSprites[i].updateScreen();
                }
            }
        } catch ( Exception ex ) {}
        try {
            scrollView( -( camera.posX >> 8 ), -( camera.posY >> 8 ) );
            drawWorldWrap();
        } catch ( Exception ex ) {}
        // Draw order: static, background, actor layers 1 and 2, script figures, effects, then the
        // stage effects. During an open letterbox or a banner the clip shrinks to the visible
        // band.
        try {
            int top = 14;
            int height = 177;
            if ( scriptActive && scriptFade == 0 ) {
                top = 30;
                height = 105;
            }
            if ( bannerIndex >= 0 && top + height > 157 ) {
                height = 157 - top;
            }
            setClipView( 0, top, 176, height );
            for ( int i = 0; i < staticCount; i++ ) {
                if ( staticSprites[i].isNear( 4 ) ) {
                    staticSprites[i].draw( gfx );
                }
            }
            for ( int i = 0; i < bgCount; i++ ) {
                if ( ( bgSprites[i].flags & 0x80000000 ) != 0 || bgSprites[i].isNear( 4 ) ) {
                    bgSprites[i].draw( gfx );
                }
            }
            for ( int layer = 1; layer <= 2; layer++ ) {
                for ( int i = 0; i < actorCount; i++ ) {
                    if ( actors[i].layer == layer && ( ( actors[i].flags & 0x80000000 ) != 0 || actors[i].isNear( 4 ) ) ) {
                        actors[i].draw( gfx );
                    }
                }
            }
            if ( scriptActive ) {
                drawScriptSprites();
            }
            for ( int i = 0; i < fxCount; i++ ) {
                if ( ( fxSprites[i].flags & 0x80000000 ) != 0 || fxSprites[i].isNear( 4 ) ) {
                    fxSprites[i].draw( gfx );
                }
            }
            if ( !timedMode && selectedLevel == 1 ) {
                drawParticles();
            }
            if ( Actor.isPaused ) {
                drawSparks();
            }
            if ( !timedMode && ( selectedLevel == 4 || selectedLevel == 7 ) ) {
                drawStars();
            }
            return;
        } catch ( Exception ex ) {
            return;
        }
    }

    /**
     * Stage 1's 32 streaks, 16 short and 16 long, are seeded over x 0-351 and y 14-190 and move 10
     * left and 20 down per frame; a streak that leaves the area restarts just above the view's
     * top.
     */
    private static void drawParticles() {
        if ( particlesReady == 0 ) {
            particlesReady = 1;
            for ( int i = 0; i < 32; i++ ) {
                particleX[i] = 0 + Math.abs( random.nextInt() ) % 352;
                particleY[i] = 14 + Math.abs( random.nextInt() ) % 177;
            }
        }
        gfx.setColor( 3355511 );
        for ( int i = 0; i < 16; i++ ) {
            gfx.drawLine( particleX[i], particleY[i], particleX[i] - 2, particleY[i] + 4 );
        }
        gfx.setColor( 5592473 );
        for ( int i = 0; i < 16; i++ ) {
            gfx.drawLine( particleX[i] - 2, particleY[i] + 4, particleX[i] - 4, particleY[i] + 8 );
        }
        gfx.setColor( 2237030 );
        for ( int i = 16; i < 32; i++ ) {
            gfx.drawLine( particleX[i], particleY[i], particleX[i] - 6, particleY[i] + 12 );
        }
        gfx.setColor( 4473992 );
        for ( int i = 16; i < 32; i++ ) {
            gfx.drawLine( particleX[i] - 6, particleY[i] + 12, particleX[i] - 8, particleY[i] + 16 );
        }
        gfx.setColor( 6710954 );
        for ( int i = 16; i < 32; i++ ) {
            gfx.drawLine( particleX[i] - 8, particleY[i] + 16, particleX[i] - 10, particleY[i] + 20 );
        }
        if ( !Actor.isPaused ) {
            for ( int i = 0; i < 32; i++ ) {
                particleX[i] -= 10;
                particleY[i] += 20;
                if ( particleX[i] < 0 || particleY[i] > 191 ) {
                    particleX[i] = 0 + Math.abs( random.nextInt() ) % 352;
                    particleY[i] = 14 + Math.abs( random.nextInt() ) % 16 - 16;
                }
            }
        }
    }

    /**
     * Forty short segments around the player, each on its own random direction with a 200-frame
     * life; expired segments get a new direction. Offsets from Actor.cosOffset and sinOffset are
     * scaled down by >> 9.
     */
    private static void drawSparks() {
        int baseX = 0 + ( camera.posX + player.posX >> 8 );
        int baseY = 14 + ( camera.posY + player.posY >> 8 ) - 8 - 8;
        if ( sparksReady == 0 ) {
            sparksReady = 1;
            for ( int i = 0; i < 40; i++ ) {
                int ang = Math.abs( random.nextInt() ) % 360;
                sparkVX[i] = 10 * Actor.cosOffset( ang );
                sparkVY[i] = 10 * Actor.sinOffset( ang );
                sparkLife[i] = Math.abs( random.nextInt() ) % 200;
            }
        }
        for ( int i = 0; i < 40; i++ ) {
            sparkLife[i]--;
            if ( sparkLife[i] <= 0 ) {
                int ang = Math.abs( random.nextInt() ) % 360;
                sparkVX[i] = 10 * Actor.cosOffset( ang );
                sparkVY[i] = 10 * Actor.sinOffset( ang );
                sparkLife[i] = 200;
            }
        }
        gfx.setColor( 0 );
        for ( int i = 0; i < 40; i++ ) {
            int life = sparkLife[i];
            int x1 = sparkVX[i] + life * Actor.cosOffset( life * 10 ) >> 9;
            int y1 = sparkVY[i] + life * Actor.sinOffset( life * 10 ) >> 9;
            int life2 = sparkLife[i] + 1;
            int x2 = sparkVX[i] + life2 * Actor.cosOffset( life2 * 10 ) >> 9;
            int y2 = sparkVY[i] + life2 * Actor.sinOffset( life2 * 10 ) >> 9;
            gfx.drawLine( baseX + x1, baseY + y1, baseX + x2, baseY + y2 );
        }
    }

    /**
     * Star bursts at a fixed map point, 800, 110 on stage 4 and 36, 1154 on stage 7, skipped when
     * that point is far off screen. Of the 40 rays, the first 20 shrink toward the point as their
     * life runs down, and the last 20 grow outward.
     */
    private static void drawStars() {
        int offX = 0;
        int offY = 0;
        if ( selectedLevel == 4 ) {
            offX = 800;
            offY = 110;
        }
        if ( selectedLevel == 7 ) {
            offX = 36;
            offY = 1154;
        }
        int sx = offX + ( ( camera.posX >> 8 ) + 0 );
        int sy = offY + ( ( camera.posY >> 8 ) + 14 );
        if ( sx < -176 || sx > 352 || sy < -163 || sy > 368 ) {
            return;
        }
        if ( starsReady == 0 ) {
            starsReady = 1;
            for ( int i = 0; i < 40; i++ ) {
                int ang = Math.abs( random.nextInt() ) % 360;
                starVX[i] = 2 * Actor.cosOffset( ang );
                starVY[i] = 2 * Actor.sinOffset( ang );
                starLife[i] = Math.abs( random.nextInt() ) % 20;
            }
        }
        if ( !Actor.isPaused ) {
            for ( int i = 0; i < 40; i++ ) {
                starLife[i]--;
                if ( starLife[i] <= 0 ) {
                    int ang = Math.abs( random.nextInt() ) % 360;
                    starVX[i] = 2 * Actor.cosOffset( ang );
                    starVY[i] = 2 * Actor.sinOffset( ang );
                    starLife[i] = 20;
                }
            }
        }
        gfx.setColor( 0 );
        for ( int i = 0; i < 10; i++ ) {
            int t;
            int dx = ( t = starLife[i] ) * starVX[i] >> 8;
            int dy = t * starVY[i] >> 8;
            gfx.drawLine( sx + dx, sy + dy, sx + dx + ( dx >> 1 ), sy + dy + ( dy >> 1 ) );
        }
        gfx.setColor( 51 );
        for ( int i = 10; i < 20; i++ ) {
            int t;
            int dx = ( t = starLife[i] ) * starVX[i] >> 8;
            int dy = t * starVY[i] >> 8;
            gfx.drawLine( sx + dx, sy + dy, sx + dx + ( dx >> 1 ), sy + dy + ( dy >> 1 ) );
        }
        gfx.setColor( 13421823 );
        for ( int i = 20; i < 30; i++ ) {
            int t;
            int dx = ( t = 20 - starLife[i] ) * starVX[i] >> 8;
            int dy = t * starVY[i] >> 8;
            gfx.drawLine( sx + dx, sy + dy, sx + dx + ( dx >> 1 ), sy + dy + ( dy >> 1 ) );
        }
        gfx.setColor( 16777215 );
        for ( int i = 30; i < 40; i++ ) {
            int t;
            int dx = ( t = 20 - starLife[i] ) * starVX[i] >> 8;
            int dy = t * starVY[i] >> 8;
            gfx.drawLine( sx + dx, sy + dy, sx + dx + ( dx >> 1 ), sy + dy + ( dy >> 1 ) );
        }
    }

    /**
     * Blocks key presses for frames and forgets all current key state, so a key held through a
     * screen change does not act twice.
     */
    public static final void setInputDelay( int frames ) {
        inputDelay = frames;
        keysHeld = 0;
        keysPressed = 0;
        keyState = 0;
    }

    /**
     * Replaces keyState with this key's bit alone, so only the latest key is tracked, and updates
     * the double-tap tracker; presses are ignored while inputDelay is counting.
     */
    public final void keyPressed( int key ) {
        needsRepaint = true;
        if ( inputDelay > 0 ) {
            return;
        }
        keyState = keyMask( key );
        if ( ( keyState & 0x404 ) != 0 ) {
            long now = System.currentTimeMillis();
            if ( tapState == 1 && now - lastTapTime < 500L ) {
                tapState = 2;
                lastTapTime = 0L;
            } else {
                tapState = 1;
                lastTapTime = now;
            }
        }
        if ( ( keyState & 0x1010 ) != 0 ) {
            long now = System.currentTimeMillis();
            if ( tapState == 3 && now - lastTapTime < 500L ) {
                tapState = 4;
                lastTapTime = 0L;
            } else {
                tapState = 3;
                lastTapTime = now;
            }
        }
        if ( ( keyState & 0x2040 ) != 0 ) {
            long now = System.currentTimeMillis();
            if ( tapState == 5 && now - lastTapTime < 500L ) {
                tapState = 6;
                lastTapTime = 0L;
                return;
            }
            tapState = 5;
            lastTapTime = now;
        }
    }

    /**
     * A repeat sets the key again and also replaces any other bits.
     */
    public final void keyRepeated( int key ) {
        if ( inputDelay > 0 ) {
            return;
        }
        keyState = keyMask( key );
    }

    /**
     * If paint has already seen the key, its bit is cleared now. Otherwise it is marked in
     * keysReleased, so paint sees the press for one frame and then clears keyState.
     */
    public final void keyReleased( int key ) {
        int mask = keyMask( key );
        if ( ( keysHeld & mask ) != 0 ) {
            keyState &= ~mask;
            return;
        }
        keysReleased |= mask;
    }

    // Maps key codes to bits: digits 0-9 use bits 0-9, then arrows, fire and soft keys, '*' and '#'.
    private static int keyMask( int key ) {
        // Soft keys -7 and -6 become 0x10000 and 0x8000, fire (-5) becomes 0x4000, -1 to -4 take
        // bits 10-13, and codes 10 and 11 take bits 20 and 21; any other code gives 0.
        switch ( key ) {
        case -7:
            return 65536;
        case -6:
            return 32768;
        case -5:
            return 16384;
        case -4:
            return 8192;
        case -3:
            return 4096;
        case -2:
            return 2048;
        case -1:
            return 1024;
        case 10:
            return 1048576;
        case 11:
            return 2097152;
        case KEY_POUND:
            return 524288;
        case KEY_STAR:
            return 262144;
        case KEY_NUM0:
            return 1;
        case KEY_NUM1:
            return 2;
        case KEY_NUM2:
            return 4;
        case KEY_NUM3:
            return 8;
        case KEY_NUM4:
            return 16;
        case KEY_NUM5:
            return 32;
        case KEY_NUM6:
            return 64;
        case KEY_NUM7:
            return 128;
        case KEY_NUM8:
            return 256;
        case KEY_NUM9:
            return 512;
        default:
            return 0;
        }
    }

    /**
     * Looks up text id in string table table.
     */
    public static final String menuText( int table, int id ) {
        return Strings.get( table, id );
    }

    /**
     * Resets the clip to the whole surface, 192x224 for the back buffer and 176x205 otherwise,
     * then narrows it to the rectangle, so no earlier clip carries over.
     */
    private static void setClipArea( Graphics g, int x, int y, int w, int h ) {
        if ( g == backGfx ) {
            g.setClip( 0, 0, 192, 224 );
        } else {
            g.setClip( 0, 0, 176, 205 );
        }
        g.clipRect( x, y, w, h );
    }

    /**
     * Screen version of setClipArea; it is valid only while paint has set gfx.
     */
    private static void setClipView( int x, int y, int w, int h ) {
        gfx.setClip( 0, 0, 176, 205 );
        gfx.clipRect( x, y, w, h );
    }

    /**
     * Back-buffer version of setClipArea, starting from the full 192x224.
     */
    private static void setBackClip( int x, int y, int w, int h ) {
        backGfx.setClip( 0, 0, 192, 224 );
        backGfx.clipRect( x, y, w, h );
    }
}
