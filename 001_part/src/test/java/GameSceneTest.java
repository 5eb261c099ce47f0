/*
 * Exercises the run's scenes outside the emulator's event loop, on a 176×208 off-screen Graphics,
 * with 40 ms update steps. Each test builds a PlayScene, loads stages 0..7 and reaches the
 * GameScene through its private world field. It then drives GameScene, Player, TerrainMesh and
 * Effects directly. ride advances the scene alone and copies the rider's position into pos.
 * placeAt drops the rider onto the terrain at a chosen x, y with the camera path index beside it,
 * so a test can start at a given feature of the level.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.Test;

/**
 * The 3D run as PlayScene and GameScene play it on the level in the resources (see
 * tools/Level3D.java): the slope runs down along +y, the kicker drops onto the landing zone at y
 * 5000..6000, the rail (zone 20) crosses x -750..750 at y 7000..7500, coins lie on x = 0.
 */
public class GameSceneTest {
    private PlayScene play;
    private GameScene scene;
    private Player player;
    private Graphics g;
    /**
     * Scratch vector; ride and placeAt leave the rider's last position in it.
     */
    private Vec3 pos = new Vec3();

    /** A field of o, or a static field when o is a class. */
    static Object field(Object o, String name) throws Exception {
        // For a Class the static field is read and o is ignored as receiver; for other objects
        // only fields declared by the runtime class itself are found, not inherited ones.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Before
    public void load() throws Exception {
        MidpDevice.init();
        g = Image.createImage(176, 208).getGraphics();
        // No MIDlet runs here to report the screen, so its size is set by hand.
        GameMIDlet.screenWidth = 176;
        GameMIDlet.screenHeight = 208;
        ResourceLoader.init();
        Effects.apply(new byte[10], null);
        play = new PlayScene();
        // loadLevel must return 1 for stages 0..7 and 0 for stage 8.
        for (int stage = 0; stage < 8; stage++) {
            assertEquals("stage " + stage, 1, play.loadLevel(stage));
        }
        assertEquals("the last stage", 0, play.loadLevel(8));
        scene = (GameScene) field(play, "world");
        player = scene.getPlayer();
    }

    /** Frames of the scene alone, as PlayScene runs them while playing. */
    private void ride(int frames) {
        for (int i = 0; i < frames; i++) {
            // Each frame is 40 ms, so ride(25) is 1 s of game time.
            scene.update(40);
            scene.paint(g);
        }
        player.copyPositionTo(pos);
    }

    /** Puts the rider on the snow at (x, y), and the camera's path index beside it as setSegment does. */
    private void placeAt(float x, float y) throws Exception {
        // A fresh TerrainMesh finds the triangle under (x, y); projectOntoPlane lifts pos to the
        // ground, whose z the rider takes.
        TerrainMesh terrain = new TerrainMesh();
        terrain.load();
        pos.set(x, y, 0);
        Vec3 normal = new Vec3();
        terrain.projectOntoPlane(terrain.findTriangle(pos), pos, normal);
        player.set(x, y, pos.z);
        player.setFacing(new Vec3(0, 1, 0));
        Field near = GameScene.class.getDeclaredField("pathIndex");
        near.setAccessible(true);
        // The index is (y + 1000) / 100 in integer division: for y = 4500 it is 55.
        near.setInt(scene, (int) (y + 1000) / 100);
        scene.paint(g);
    }

    @Test
    public void aRunShowsItsTextsCountsDownPlaysThirtySecondsAndEnds() throws Exception {
        GameState.setIntValue(9, 3);
        // Two runs in a row on one PlayScene must give the same texts and timings, so beginStage
        // has to undo what the first run left.
        for (int run = 0; run < 2; run++) {
            play.beginStage();
            play.update(40);
            play.update(40);
            // Two updates after beginStage reach state 32 with the opening text; the key closes it
            // and the next update starts state 33, the countdown.
            assertEquals(32, field(play, "state"));
            assertTrue("opening text", (Boolean) field(play, "dialogShown"));
            play.handleKey(53, 8);
            assertFalse((Boolean) field(play, "dialogShown"));
            play.update(40);
            player.copyPositionTo(pos);
            float startY = pos.y;
            int time = 0;
            // The rider's y must not move during state 33, which must last 5000 ms within one 40
            // ms step.
            for (; (Integer) field(play, "state") == 33; time += 40) {
                player.copyPositionTo(pos);
                assertEquals("frozen during the countdown", startY, pos.y, 0.01f);
                play.update(40);
            }
            assertEquals("countdown", 5000, time, 40);
            // State 34 is the timed run: 750 updates of 40 ms make the 30 s.
            for (time = 0; (Integer) field(play, "state") == 34; time += 40) {
                play.update(40);
                play.render(g);
            }
            assertEquals("the run lasts 30 s", 30000, time, 40);
            // The rider goes straight down x = 0 over the coins, so at least 1000 is banked.
            assertTrue("the coins on the line were collected", Effects.getTimerBarWidth() >= 1000);
            // 102 more updates, 4080 ms, let the run's end play out to the closing text.
            for (int t = 0; t < 4080; t += 40) {
                play.update(40);
            }
            assertTrue("closing text", (Boolean) field(play, "dialogShown"));
            play.handleKey(53, 8);
            play.update(40);
            // After the closing text is closed, one update finishes the stage.
            assertTrue(play.isFinished());
        }
    }

    @Test
    public void terrainGivesGroundHeightAndZone() {
        TerrainMesh terrain = new TerrainMesh();
        terrain.load();
        Vec3 ground = new Vec3();
        Vec3 normal = new Vec3();
        // Each case is x, y and the zone expected there: slope 1 at y 1000, landing zone 2 at y
        // 5700, rail 20 at x 100, y 7200, and slope again at x -900 beside the rail.
        float[][] cases = {{0, 1000, 1}, {-300, 5700, 2}, {100, 7200, 20}, {-900, 7200, 1}};
        for (float[] c : cases) {
            pos.set(c[0], c[1], 9999);
            int tri = terrain.findTriangle(pos);
            assertEquals("zone at y " + c[1], (int) c[2], terrain.projectOntoPlane(tri, ground, normal));
        }
        pos.set(0, 1000, 0);
        terrain.projectOntoPlane(terrain.findTriangle(pos), ground, normal);
        // At (0, 1000) the ground is at z 2750 within half a unit, and its normal points up and
        // towards +y.
        assertEquals(2750, ground.z, 0.5f);
        assertTrue("faces up and downhill", normal.z > 0.9f && normal.y > 0.2f);
    }

    @Test
    public void riderSteersJumpsAndStaysOnTheTrack() throws Exception {
        // From y -500 with no key, 25 frames must keep the rider in state 0 and on x = 0 within
        // one unit.
        placeAt(0, -500);
        ride(25);
        assertEquals(0, player.getState());
        assertEquals("rides straight down", 0, pos.x, 1);
        float y = pos.y;
        // One left steer must give x below -5 within five frames while y still grows.
        player.handleKey(0, 2);
        ride(5);
        assertTrue("steers left", pos.x < -5 && pos.y > y);
        // Fifteen more left steers try to leave the track; x must stay at -601 or more.
        for (int i = 0; i < 15; i++) {
            player.handleKey(0, 2);
            ride(5);
        }
        assertTrue("kept within the track", pos.x >= -601);
        float ground = pos.z;
        // The jump key must give state 1 within three frames, with z above the ground height taken
        // just before; 100 frames, 4 s, must bring it back to 0.
        player.handleKey(53, 8);
        ride(3);
        assertEquals("in the air", 1, player.getState());
        assertTrue(pos.z > ground);
        ride(100);
        assertEquals("landed", 0, player.getState());
    }

    @Test
    public void kickerLaunchesOntoTheLandingZone() throws Exception {
        placeAt(0, 4500);
        // The rider's direction is scaled by 3; the loop ends at y 6000 or after 100 frames.
        player.getDirection().scale(3);
        boolean flew = false;
        for (int i = 0; i < 100 && pos.y < 6000; i++) {
            ride(1);
            // Records any frame in the air, state 1, past y 5000, where the landing zone starts.
            flew |= player.getState() == 1 && pos.y > 5000;
        }
        assertTrue("airborne past the lip", flew);
        assertEquals("rides on after landing", 0, player.getState());
    }

    @Test
    public void railNeedsBalanceElseTheRiderFallsAndRespawns() throws Exception {
        scene.random.setSeed(1); // the rail's lean is random: a fixed one, steep enough to fall on the rail
        // From x 200 just before the rail, ten frames must put the rider in state 2 on x 0, moving
        // only along y.
        placeAt(200, 6950);
        ride(10);
        assertEquals("on the rail", 2, player.getState());
        assertEquals("put onto the guard line", 0, pos.x, 0.5f);
        assertEquals("sliding along it", 0, player.getDirection().x, 0.01f);
        for (int i = 0; i < 150 && player.getState() == 2; i++) {
            // Key 2 while energy is above 0, key 5 otherwise, for at most 150 frames; the rider
            // must leave the rail past y 7500 in state 0.
            player.handleKey(0, player.getEnergy() > 0 ? 2 : 5);
            ride(1);
        }
        assertTrue("balanced to the end of the rail", pos.y > 7500 && player.getState() == 0);
        // A second start at 0.3 times the direction must reach state 4 within 50 frames, then
        // state 0 at a point before y 6000 after 40 more.
        placeAt(0, 6990);
        player.getDirection().scale(0.3f);
        ride(50);
        assertEquals("lost its balance", 4, player.getState());
        ride(40);
        assertEquals("put back on a waypoint", 0, player.getState());
        assertTrue(pos.y < 6000);
    }

    @Test
    public void pickupsScoreOnceAndReturnAfterClearFlags() throws Exception {
        // sprites[0] is the coin at y 1400 and sprites[4] the power-up at y 3400; 4096 marks a
        // taken pickup on top of the flags 1 and 2 that clearFlags restores.
        Sprite[] sprites = (Sprite[]) field(scene, "sprites");
        Effects.startEffect(19);
        placeAt(0, 1400);
        ride(10);
        assertEquals(1 | 4096, sprites[0].flags);
        // A coin adds 100 to the bonus bar; riding over it again while it is flagged adds nothing.
        assertEquals(100, Effects.getBonusBarWidth());
        assertTrue("the combo meter runs", Effects.getBonusMeter() > 0);
        placeAt(0, 1400);
        ride(10);
        assertEquals("a taken coin does not count again", 100, Effects.getBonusBarWidth());
        placeAt(0, 3400);
        ride(10);
        assertEquals("power-up", 2 | 4096, sprites[4].flags);
        // The power-up must fill the rider's flashLevel to about 1.
        assertEquals("boost filled", 1.0f, player.flashLevel, 0.1f);
        scene.clearFlags();
        assertEquals(1, sprites[0].flags);
        assertEquals(2, sprites[4].flags);
    }

    @Test
    public void comboChainsMultiplyAndBankWhenTheMeterRunsOut() {
        Effects.startEffect(19);
        // startEffect(19) queues text 19 once; takeMessage hands it out and then gives null.
        assertEquals(ResourceLoader.getText(19), Effects.takeMessage());
        assertNull(Effects.takeMessage());
        Effects.play(16);
        Effects.play(16);
        Effects.play(15);
        // The chain scores 100 for the first 16, 200 for the second and 1500 for the 15 at x3,
        // 1800 in all, and nothing is banked yet.
        assertEquals(100 + 200 + 1500, Effects.getBonusBarWidth());
        assertEquals("x3", Effects.getHudText(0));
        assertEquals("+1500", Effects.getHudText(1));
        assertEquals(0, Effects.getTimerBarWidth());
        // At 2900 ms the chain still runs; 200 ms more empties the meter, banks 1800 into the
        // timer bar and clears both HUD texts.
        Effects.update(2900);
        assertEquals(1800, Effects.getBonusBarWidth());
        Effects.update(200);
        assertEquals(0, Effects.getBonusMeter());
        assertEquals(1800, Effects.getTimerBarWidth());
        assertNull(Effects.getHudText(0));
        assertNull(Effects.getHudText(1));
        Effects.play(16);
        // clearEffects banks the open chain too: 1800 + 100 = 1900.
        assertEquals("a new chain", 100, Effects.getBonusBarWidth());
        Effects.clearEffects();
        assertEquals("banked at the end of the run", 1900, Effects.getTimerBarWidth());
    }
}
