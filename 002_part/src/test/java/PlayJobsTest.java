/*
 * Plays stage 0 through the emulator. The class setup launches the game, answers the first prompts
 * and chooses Play, and then the tests run in name order on the same game. For example, t05 runs
 * before t06, t09's retry uses the checkpoint taken in t04, and t11 ends the MIDlet before t12
 * launches it again. Most tests move the hero with placeHero, which sets MainCanvas.paused, waits
 * for the running paint to end, calls Actor.reset, and then releases the loop. Positions are
 * pixels shifted left by 8, so a 16-pixel tile is 4096 units. tile() rounds to the nearest tile:
 * pixel 48 gives (12288 + 2048) >> 12 = 3.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The 2D game's play jobs on stage 0, in the order a player meets them, from Play on the main
 * menu through the carrier screen to the end screen, then the next start and the move viewer.
 * To move the hero to a spot, the game's state is set while the game loop is held.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class PlayJobsTest extends Game2DJobs {
    /**
     * Codes as handed to keyPressed; 51, 53 and 35 are the character codes of '3', '5' and '#'.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_3 = 51, KEY_5 = 53, HASH = 35;

    @BeforeClass
    public static void start() throws Exception {
        emulator = MidpDevice.init();
        startGame();
        // The hints option may have been left off in the record by an earlier test class.
        setSt( "MainCanvas", "hintsOn", true );
        // Presses DOWN until the highlighted entry's table 0 label id is 2, then chooses it; t01
        // expects the carrier screen that follows.
        while ( ( (int[][]) st( "MainCanvas", "menus" ) )[0][mc( "currentSlot" )] != 2 ) {
            press( DOWN );
        }
        press( KEY_5 );
    }

    // Starts cMIDlet and answers the language picker and the music prompt up to the main menu.
    static void startGame() throws Exception {
        // Unlike MenuJobsTest, this jad has no MIDlet-Version.
        launch( "MIDlet-Vodafone-Url: http://localhost/test-buy\n" );
        waitFor( "main menu", () -> {
            int state = mc( "state" );
            // KEY_5 takes each preselection at the picker (26), the "press a key" screen (5) and
            // the music prompt (page 7). The presses run inside the condition, so the single
            // 20-second limit covers the whole start.
            if ( state == 26 || state == 5 || state == 6 && mc( "currentPage" ) == 7 ) {
                press( KEY_5 );
            }
            return state == 6 && mc( "currentPage" ) == 0;
        } );
    }

    static Object player() throws Exception {
        return st( "Actor", "player" );
    }

    static int get( Object actor, String field ) throws Exception {
        return actor.getClass().getField( field ).getInt( actor );
    }

    static void set( Object actor, String field, int value ) throws Exception {
        actor.getClass().getField( field ).setInt( actor, value );
    }

    static int tile( Object actor ) throws Exception {
        return ( get( actor, "posX" ) + 2048 ) >> 12;
    }

    // Holds a key down for a number of game frames (steps of tickCount).
    static void hold( int key, int frames ) throws Exception {
        ready( key );
        MidpDevice.display().keyPressed( key );
        delivered();
        // The wait counts from the tick that follows the delivered press, and the key is released
        // only after that many frames.
        int end = mc( "tickCount" ) + frames;
        waitFor( frames + " frames", () -> mc( "tickCount" ) >= end );
        MidpDevice.display().keyReleased( key );
        delivered();
    }

    // Holds the game loop, puts the hero on its feet at pixel x (floor found below y), runs
    // change, then lets the loop go on.
    static void placeHero( int x, int y, Callable<Void> change ) throws Exception {
        setSt( "MainCanvas", "paused", true );
        // Waiting for the running paint to end means no frame is partway through when the hero is
        // reset.
        waitFor( "the running paint to end", () -> !(Boolean) st( "MainCanvas", "painting" ) );
        Object hero = player();
        // Pixels become fixed-point units here by the shift of 8.
        hero.getClass().getMethod( "reset", int.class, int.class, boolean.class ).invoke( hero, x << 8, y << 8, false );
        if ( change != null ) {
            change.call();
        }
        setSt( "MainCanvas", "paused", false );
    }

    static void waitStanding() throws Exception {
        // The tests treat state 1 as standing still.
        waitFor( "hero standing", () -> get( player(), "state" ) == 1 );
    }

    static Object findActor( int type ) throws Exception {
        Object[] actors = (Object[]) st( "MainCanvas", "actors" );
        for ( int i = 0; i < mc( "actorCount" ); i++ ) {
            if ( get( actors[i], "type" ) == type ) {
                return actors[i];
            }
        }
        return null;
    }

    static int heroAnim() throws Exception {
        Object[] slots = (Object[]) st( "MainCanvas", "scriptSprites" );
        // Gives -1 while no script sprite exists, so waits on a given anim can poll safely before
        // a demo starts.
        return slots == null || slots[0] == null ? -1 : get( slots[0], "animId" );
    }

    @Test
    public void t01CarrierScreenLeftSoftPlaysStage0WithItsIntroAndHint() throws Exception {
        // States go from the carrier screen (23) to the stage title (15) to play (16), where the
        // intro script runs. tipId indexes table 3, which holds the level's own texts.
        waitFor( "carrier screen", () -> mc( "state" ) == 23 );
        press( LEFT_SOFT );
        waitFor( "stage title", () -> mc( "state" ) == 15 );
        press( KEY_5 );
        waitFor( "intro script", () -> mc( "state" ) == 16 && (Boolean) st( "MainCanvas", "scriptActive" ) );
        assertEquals( 0, mc( "loadedLevel" ) );
        assertEquals( "Reach the exit at the far right.", text( 3, mc( "tipId" ) ) );
        waitFor( "end of the intro", () -> !(Boolean) st( "MainCanvas", "scriptActive" ) );
        assertEquals( "the hero starts at the op-0 spot", 3, tile( player() ) );
        assertEquals( "hint banner over the start", 1, mc( "bannerIndex" ) );
    }

    @Test
    public void t02SpawnedActorsLandInTheListsAndTheLoopUpdatesThem() throws Exception {
        assertEquals( "the enemy", 1, mc( "enemyCount" ) );
        assertEquals( "the rope", 1, mc( "ropeCount" ) );
        Object crusher = findActor( 6 );
        assertTrue( "the crusher and the checkpoint zone", crusher != null && findActor( 524305 ) != null );
        placeHero( 376, 200, null );
        // Bit 4 of nearFlags marks the crusher as drawn on screen, which happens once the hero
        // stands near it at pixel 376.
        waitFor( "crusher drawn on screen", () -> ( get( crusher, "nearFlags" ) & 4 ) != 0 );
        int state = get( crusher, "state" );
        waitFor( "crusher phase moves on", () -> get( crusher, "state" ) != state );
    }

    @Test
    public void t03WalkThenRunUpToTheStep() throws Exception {
        placeHero( 48, 200, null );
        waitStanding();
        press( RIGHT );
        // One press moves one tile, 3 to 4; holding RIGHT then runs until the wall.
        waitFor( "one step", () -> get( player(), "state" ) == 1 && tile( player() ) == 4 );
        hold( RIGHT, 18 );
        waitStanding();
        assertEquals( "the run stops at the step's wall", 7, tile( player() ) );
        assertEquals( "the hint banner goes with the hint zone", -1, mc( "bannerIndex" ) );
    }

    @Test
    public void t04ClimbTheStepAndTheLedgeTakesTheCheckpoint() throws Exception {
        press( UP );
        // posY >> 12 gives the row without rounding, unlike tile(). The step is tile 9 at row 11,
        // and the ledge is tile 11 at row 9.
        waitFor( "on the step", () -> get( player(), "state" ) == 1 && tile( player() ) == 9 && get( player(), "posY" ) >> 12 == 11 );
        press( UP );
        waitFor( "on the ledge", () -> get( player(), "state" ) == 1 && tile( player() ) == 11 && get( player(), "posY" ) >> 12 == 9 );
        // Pixel 200 is 51200 units, which tile() turns into (51200 + 2048) >> 12 = 13, the ledge
        // spot that t09 returns to.
        assertEquals( "the checkpoint zone took its spawn", 200 << 8, mc( "spawnX" ) );
    }

    @Test
    public void t06SwingOnTheRopeAndJumpOff() throws Exception {
        placeHero( 272, 200, null );
        waitStanding();
        press( UP );
        // Bit 0x40000 of the hero's flags is set while he hangs on the rope.
        waitFor( "hanging on the rope", () -> ( get( player(), "flags" ) & 0x40000 ) != 0 );
        Object rope = ( (Object[]) st( "MainCanvas", "ropes" ) )[0];
        hold( RIGHT, 4 );
        assertNotEquals( "pushing swings the rope", 0, ( (int[]) rope.getClass().getField( "data" ).get( rope ) )[2] );
        // KEY_3 jumps off; the pit ends before tile 21, where t06a's climb comes out.
        press( KEY_3 );
        waitStanding();
        assertTrue( "landed beyond the pit", tile( player() ) > 20 );
    }

    @Test
    public void t05TakeThePickupRefillsBothBars() throws Exception {
        // Both bars are lowered while the loop is held, so the first frame at pixel 336 already
        // sees them. Walking into the pickup then restores both to 100.
        placeHero( 336, 200, () -> {
            set( player(), "hp", 30 );
            ( (int[]) player().getClass().getField( "data" ).get( player() ) )[5] = 10;
            return null;
        } );
        hold( RIGHT, 4 );
        waitFor( "health refilled", () -> get( player(), "hp" ) == 100 );
        assertEquals( "power too", 100, ( (int[]) player().getClass().getField( "data" ).get( player() ) )[5] );
    }

    @Test
    public void t06aAHeroHangingAtThePitEdgeClimbsOutWithUp() throws Exception {
        placeHero( 304, 200, () -> {
            set( player(), "posY", 14 << 12 );
            return null;
        } );
        waitFor( "hanging at the pit edge", () -> get( player(), "state" ) == 10 );
        press( UP );
        waitFor( "on the floor beyond the pit", () -> get( player(), "state" ) == 1 && tile( player() ) == 21 && get( player(), "posY" ) >> 12 == 12 );
    }

    @Test
    public void t06bTheEnemysBlowsCostHealthUntilTheHeroDies() throws Exception {
        placeHero( 472, 200, () -> {
            set( player(), "hp", 40 );
            return null;
        } );
        waitFor( "a blow", () -> get( player(), "hp" ) < 40 );
        assertEquals( "a blow costs 30", 10, get( player(), "hp" ) );
        waitFor( "death message", () -> mc( "outcome" ) == 1 );
        press( RIGHT_SOFT );
        // A retry clears the outcome back to 0.
        waitFor( "retry", () -> mc( "outcome" ) == 0 );
    }

    @Test
    public void t07FightTheEnemyWithTheComboIcons() throws Exception {
        placeHero( 448, 200, null );
        // The enemy's guard is random, so the fight's length is bounded in game frames.
        boolean icons = false;
        // After 1500 frames, or if the hero dies (a non-zero outcome), the assert fails instead of
        // looping.
        int end = mc( "tickCount" ) + 1500;
        while ( mc( "enemyCount" ) != 0 ) {
            assertTrue( "enemy beaten", mc( "outcome" ) == 0 && mc( "tickCount" ) < end );
            press( KEY_5 );
            // keyIndex is non-negative while a combo icon shows, so any press that meets an icon
            // sets the flag.
            icons |= ( (Number) st( "Actor", "keyIndex" ) ).intValue() >= 0;
        }
        assertTrue( "the combo icons showed the keys", icons );
        assertEquals( "one kill counted", 1, mc( "killCount" ) );
    }

    @Test
    public void t08HashFreezesTimeOnlyOnceAllowed() throws Exception {
        placeHero( 544, 200, null );
        waitStanding();
        press( HASH );
        assertFalse( "no freeze before the move is learned", (Boolean) st( "Actor", "isPaused" ) );
        // Opening every move and then walking into the pickup at pixel 544 sets pendingFlag, after
        // which HASH freezes time.
        setSt( "Actor", "unlockedMoves", 0xffff );
        hold( RIGHT, 4 );
        waitFor( "power pickup taken", () -> (Boolean) st( "Actor", "pendingFlag" ) );
        waitStanding();
        press( HASH );
        assertTrue( (Boolean) st( "Actor", "isPaused" ) );
        int tick = mc( "tickCount" );
        // 300 ms with no change in tickCount shows that the loop's frames stop during the freeze.
        Thread.sleep( 300 );
        assertEquals( "the world clock stops", tick, mc( "tickCount" ) );
        press( HASH );
        // Both HASH and the move mask are put back, so t11 counts only the moves that stage 0
        // teaches.
        setSt( "Actor", "unlockedMoves", 1 );
    }

    @Test
    public void t08bAFallOfSevenTilesCosts32Health() throws Exception {
        placeHero( 496, 200, () -> {
            set( player(), "posY", ( 5 << 12 ) + 3840 );
            return null;
        } );
        waitFor( "falling", () -> get( player(), "state" ) == 7 );
        waitStanding();
        assertEquals( "16 for each tile over five", 100 - 32, get( player(), "hp" ) );
    }

    @Test
    public void t09DieInThePitThenRetryFromTheCheckpoint() throws Exception {
        int deaths = mc( "deathCount" );
        // Pixel 296 from y 100 drops the hero into the pit. The retry puts him at spawnX, tile 13
        // and row 9, with full health.
        placeHero( 296, 100, null );
        waitFor( "death message", () -> mc( "outcome" ) == 1 );
        assertEquals( 0, get( player(), "hp" ) );
        press( RIGHT_SOFT );
        waitFor( "back on the ledge", () -> mc( "outcome" ) == 0 && tile( player() ) == 13 && get( player(), "posY" ) >> 12 == 9 );
        assertEquals( 100, get( player(), "hp" ) );
        assertEquals( deaths + 1, mc( "deathCount" ) );
        Object[] actors = (Object[]) st( "MainCanvas", "actors" );
        boolean intro = false, pickup = false;
        for ( int i = 0; i < mc( "actorCount" ); i++ ) {
            // An intro zone carries 400 in data[2], and a pickup at subState 0 has not been taken.
            intro |= get( actors[i], "type" ) == 524304 && ( (int[]) actors[i].getClass().getField( "data" ).get( actors[i] ) )[2] == 400;
            pickup |= get( actors[i], "type" ) == 15 && get( actors[i], "subState" ) == 0;
        }
        assertFalse( "the intro zone, used before the checkpoint, stays gone", intro );
        assertTrue( "the pickup, taken after it, is back", pickup );
    }

    @Test
    public void t10PauseMenuResumes() throws Exception {
        // In play, RIGHT_SOFT opens the pause menu, state 17 on page 5, with Resume highlighted.
        press( RIGHT_SOFT );
        waitFor( "pause menu", () -> mc( "state" ) == 17 && mc( "currentPage" ) == 5 );
        assertEquals( "Resume", text( 0, ( (int[][]) st( "MainCanvas", "menus" ) )[5][mc( "currentSlot" )] ) );
        press( KEY_5 );
        waitFor( "play again", () -> mc( "state" ) == 16 );
    }

    @Test
    public void t11ExitGivesStoryResultsThenTheEndScreen() throws Exception {
        // The score takes off a tenth of the frames played, which the earlier tests' waits make
        // depend on the machine's speed, so the stage's clock starts again here.
        placeHero( 600, 200, () -> {
            setSt( "MainCanvas", "elapsedFrames", 0 );
            return null;
        } );
        waitFor( "story pictures", () -> mc( "state" ) == 18 );
        // Bit 0 is the move opened from the start, which t08 set back, and bit 1 is the one stage
        // 0 adds.
        assertEquals( "stage 0 teaches move 8", 3, ( (Number) st( "Actor", "unlockedMoves" ) ).intValue() & 3 );
        waitFor( "results", () -> {
            // RIGHT_SOFT is pressed again on each check until the story pictures give way to the
            // results (19).
            press( RIGHT_SOFT );
            return mc( "state" ) == 19;
        } );
        waitFor( "score", () -> mc( "score" ) > 0 );
        int score = mc( "score" );
        assertEquals( score, ( (int[]) st( "MainCanvas", "highScores" ) )[0] );
        waitFor( "end screen", () -> {
            press( RIGHT_SOFT );
            return mc( "state" ) == 24;
        } );
        byte[] record = savedRecord();
        // The record holds the first high score as a u16 little-endian value in bytes 24 and 25.
        assertEquals( "high score saved", score, record[24] & 0xff | ( record[25] & 0xff ) << 8 );
        press( RIGHT_SOFT );
        waitFor( "MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet );
    }

    @Test
    public void t12NextStartThenTheMoveViewerPlaysTheMenuLevelsScriptsWithTheSavedMove() throws Exception {
        startGame();
        // Only bit 1 is checked, the move that stage 0 saved before t11 ended the MIDlet.
        assertEquals( "stage 0's move, read back from the record", 2, ( (Number) st( "Actor", "unlockedMoves" ) ).intValue() & 2 );
        // As in start, the entry is found by its label id: 6 leads to the help page (4), whose
        // preselected entry opens the move demo (state 8).
        while ( ( (int[][]) st( "MainCanvas", "menus" ) )[0][mc( "currentSlot" )] != 6 ) {
            press( DOWN );
        }
        press( KEY_5 );
        waitFor( "help page", () -> mc( "currentPage" ) == 4 );
        press( KEY_5 );
        waitFor( "move demo", () -> mc( "state" ) == 8 && st( "MainCanvas", "scriptSprites" ) != null );
        // Entry 0's move shows as hero anim 7.
        waitFor( "hero plays move 0", () -> heroAnim() == 7 );
        press( RIGHT );
        assertEquals( 1, mc( "selection" ) );
        // LEFT_SOFT returns to the help page, and its next entry opens the unlockable moves,
        // starting at entry 7.
        press( LEFT_SOFT );
        press( DOWN );
        press( KEY_5 );
        waitFor( "unlockable moves", () -> mc( "state" ) == 8 && mc( "selection" ) == 7 );
        press( RIGHT );
        waitFor( "entry 8, unlocked by stage 0, plays its move", () -> heroAnim() == 78 );
        // Every move open, as the cheat gives; the sparks move on each time they are drawn.
        setSt( "Actor", "unlockedMoves", 0xffff );
        // The array is read once; the wait below sees the values the game writes into it.
        int[] sparks = (int[]) st( "MainCanvas", "sparkLife" );
        int life = sparks[0];
        for ( int entry = 8; entry < 12; entry++ ) {
            // Four presses move from entry 8 to entry 12.
            press( RIGHT );
        }
        waitFor( "entry 12 draws the time freeze's sparks", () -> mc( "selection" ) == 12 && sparks[0] != life );
    }
}
