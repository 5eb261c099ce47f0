import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * The rider. update moves it by its velocity; the scene then reports the ground under it, and the
 * calls it makes set the state: 0 riding, 1 in the air, 2 balancing on a rail, 3 crouching, 4
 * falling and 5 crashed. A crash puts the rider back one segment after a moment, and so does
 * riding past the end of the camera path. Keys give no release, so a press steers for a short
 * while and key repeats keep it going.
 */
public class Player extends Point3 {
	
	private static final float GRAVITY = 500.0f;
	private static final float DRAG = 0.2f; // share of the speed lost per second
	private static final float CROUCH_DRAG = 0.1f;
	private static final float BOOST = 80.0f; // push per second while flashLevel is above 0
	private static final float BOOST_TIME = 5.0f; // seconds a full flashLevel lasts
	private static final float JUMP_SPEED = 350.0f;
	private static final float STEER = 900.0f; // sideways push per second while steering
	private static final float STEER_SPEED = 300.0f; // top sideways speed on the track
	private static final float KEY_TIME = 0.3f; // how long a key press acts
	private static final float LANE = 600.0f; // half width of the track around the path
	private static final float PATH_END = 1000.0f; // how far the rider may get ahead of the path
	private static final float START_SPEED = 200.0f;
	private static final float CRASH_TIME = 1.5f;
	private static final int RIDER_ID = 100; // user ID of the rider's mesh in "/27"
	
	public Node model;
	/**
	 * Boost left, 0..1: a power-up fills it, a coin adds a fifth, and it runs out in BOOST_TIME.
	 */
	public float flashLevel;
	private GameScene scene;
	private Vec3 velocity = new Vec3();
	private Vec3 normal = new Vec3(0.0f, 0.0f, 1.0f);
	private Vec3 ground = new Vec3();
	private float sideX = 1.0f; // to the right of the path, as moveAlong last saw it
	private float sideY = 0.0f;
	private float headingX = 0.0f;
	private float headingY = 1.0f;
	private float[] matrix = new float[16];
	private Transform aimTransform = new Transform();
	private int state;
	private float stateTime;
	private float energy; // rail balance, -100..100
	private float drift;
	private int steer;
	private float steerTime;
	private float jumpTime;
	private float step;
	private boolean halted;
	
	public Player(GameScene scene) {
		this.scene = scene;
	}
	
	public void initialize() throws IOException {
		Object3D[] objs = Loader.load("/27");
		
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof World) {
				// Only the first World is searched; without a node of that ID, model is null.
				model = (Node)objs[i].find(RIDER_ID);
				
				break;
			}
		}
	}
	
	/**
	 * Clears everything a run leaves behind.
	 */
	public void spawn() {
		state = 0;
		stateTime = 0.0f;
		velocity.set(0.0f, 0.0f, 0.0f);
		normal.set(0.0f, 0.0f, 1.0f);
		energy = 0.0f;
		steer = 0;
		steerTime = 0.0f;
		jumpTime = 0.0f;
		flashLevel = 0.0f;
		halted = false;
	}
	
	/**
	 * Ends the run: the rider stops where it is until it is placed again.
	 */
	public void reset() {
		spawn();
		halted = true;
	}
	
	/**
	 * Starts riding along the unit direction, as after being placed.
	 */
	public void setFacing(Vec3 dir) {
		velocity.copy(dir);
		velocity.scale(START_SPEED);
		state = 0;
		stateTime = 0.0f;
		energy = 0.0f;
		halted = false;
	}
	
	public void update(float seconds) {
		step = seconds;
		
		if (halted)
			return;
		
		if (steerTime > 0.0f) {
			steerTime -= seconds;
			
			if (steerTime <= 0.0f)
				steer = 0;
		}
		
		// Only a positive value matters, so it can run below zero.
		jumpTime -= seconds;
		
		if (flashLevel > 0.0f) {
			flashLevel -= seconds / BOOST_TIME;
			
			if (flashLevel < 0.0f)
				flashLevel = 0.0f;
		}
		
		if (state >= 4) {
			stateTime += seconds;
			
			if (stateTime > CRASH_TIME) {
				scene.resetPosition();
				// Returns before moving, so the put-back position is not shifted this frame.
				return;
			}
		}
		
		if (state == 1 || state == 4) {
			velocity.z -= GRAVITY * seconds;
		} else if (state != 5) {
			// On the ground gravity pulls along the surface: g minus its part along the normal.
			float g = GRAVITY * normal.z;
			velocity.x += g * normal.x * seconds;
			velocity.y += g * normal.y * seconds;
			// On flat ground, with normal (0, 0, 1), the terms cancel; the normal must be unit
			// length.
			velocity.z += (g * normal.z - GRAVITY) * seconds;
			// At 0.05 s a frame the drag scales speed by 0.99.
			velocity.scale(1.0f - (state == 3 ? CROUCH_DRAG : DRAG) * seconds);
			float speed = velocity.length();
			
			if (flashLevel > 0.0f && speed > 1.0f)
				velocity.scale(1.0f + BOOST * seconds / speed);
			
			if (state == 2) {
				// The lean grows by itself; steering pushes it back.
				energy += (energy * 1.5f + drift + steer * 150.0f) * seconds;
				
				if (energy >= 100.0f || energy <= -100.0f) {
					state = 4;
					stateTime = 0.0f;
					// Past either end of the balance the rider falls with a small upward pop.
					velocity.z += 150.0f;
				}
			} else if (steer != 0 && (velocity.x * sideX + velocity.y * sideY) * steer < STEER_SPEED) {
				// Steering pushes across the path, up to STEER_SPEED.
				velocity.x += sideX * steer * STEER * seconds;
				velocity.y += sideY * steer * STEER * seconds;
			}
		}
		
		x += velocity.x * seconds;
		y += velocity.y * seconds;
		z += velocity.z * seconds;
	}
	
	private void crash() {
		state = 5;
		stateTime = 0.0f;
		velocity.set(0.0f, 0.0f, 0.0f);
	}
	
	/**
	 * Ground contact on the track: a jump asked for shortly before launches here, else the rider
	 * rides (landing if it was in the air).
	 */
	public void jump() {
		if (state == 4) {
			crash();
		} else if (state != 5) {
			// A jump waits up to KEY_TIME after the press for ground contact.
			if (jumpTime > 0.0f) {
				jumpTime = 0.0f;
				velocity.x += normal.x * JUMP_SPEED;
				velocity.y += normal.y * JUMP_SPEED;
				velocity.z += normal.z * JUMP_SPEED;
				// Lifted clear of the 20 units in which the scene counts contact.
				z += 25.0f;
				state = 1;
			} else {
				state = 0;
			}
		}
	}
	
	/**
	 * Puts the rider on the ground and keeps only the velocity along it.
	 */
	public void alignTo(Vec3 ground, Vec3 normal) {
		if (state == 1)
			return;
		
		z = ground.z;
		this.normal.copy(normal);
		// Removes the velocity component into the surface; the normal must be unit length.
		float into = velocity.dot(normal);
		velocity.x -= into * normal.x;
		velocity.y -= into * normal.y;
		velocity.z -= into * normal.z;
	}
	
	/**
	 * Steers along the path from pathPt in the unit direction dir: sideways speed fades when no key
	 * steers, and the rider stays within LANE of the path. Far ahead of pathPt the path has ended,
	 * and the rider is put back.
	 */
	public void moveAlong(Vec3 dir, Vec3 pathPt) {
		if (state == 1)
			return;
		
		float len = (float)Math.sqrt(dir.x * dir.x + dir.y * dir.y);
		
		if (len < 0.001f)
			return;
		
		// The path direction turned right: for dir (0, 1) this gives (1, 0).
		float sx = dir.y / len;
		float sy = -dir.x / len;
		float offset = (x - pathPt.x) * sx + (y - pathPt.y) * sy;
		float side = velocity.x * sx + velocity.y * sy;
		sideX = sx;
		sideY = sy;
		float keep = side;
		
		if (steer == 0)
			keep -= side * Math.min(1.0f, 3.0f * step);
		
		keep = Math.max(-STEER_SPEED, Math.min(STEER_SPEED, keep));
		
		if (offset > LANE || offset < -LANE) {
			float back = offset > 0.0f ? offset - LANE : offset + LANE;
			x -= back * sx;
			y -= back * sy;
			
			// At the lane edge the rider is put back on the edge and loses outward sideways speed.
			if (keep * offset > 0.0f)
				keep = 0.0f;
		}
		
		velocity.x += (keep - side) * sx;
		velocity.y += (keep - side) * sy;
		
		// How far the rider is ahead of pathPt along dir.
		if ((x - pathPt.x) * dir.x / len + (y - pathPt.y) * dir.y / len > PATH_END)
			scene.resetPosition();
	}
	
	/**
	 * Left the track's ground: in the air.
	 */
	public void stop() {
		if (state == 0 || state == 2 || state == 3)
			state = 1;
	}
	
	/**
	 * Came down on free snow.
	 */
	public void landOn(Vec3 ground, Vec3 normal) {
		if (state == 4)
			crash();
		else if (state == 1)
			state = 0;
		
		alignTo(ground, normal);
	}
	
	/**
	 * On a crouch surface.
	 */
	public void crouch() {
		if (state == 4)
			crash();
		else if (state != 5)
			state = 3;
	}
	
	/**
	 * On a rail zone: the rider balances against a random lean to one side.
	 */
	public void setLane(int zone) {
		// A rail already being ridden keeps its lean; a falling or crashed rider cannot get on
		// one.
		if (state != 2 && state < 4) {
			state = 2;
			energy = 0.0f;
			drift = scene.nextRandom(31) + 16;
			
			if (scene.nextRandom(1) == 0)
				drift = -drift;
		}
	}
	
	/**
	 * Ran into a rail or a crouch surface from too far below, or fell onto it: back to the
	 * position before the update, and falling.
	 */
	public void faceTowards(Vec3 prevPos) {
		setPosition(prevPos);
		velocity.set(0.0f, 0.0f, 0.0f);
		
		// A crash, or a fall already timing out, keeps its state and timer.
		if (state < 4) {
			state = 4;
			stateTime = 0.0f;
		}
	}
	
	/**
	 * The ground point under the rider, where the shadow is drawn.
	 */
	public void moveTo(Vec3 ground) {
		this.ground.copy(ground);
	}
	
	/**
	 * The live velocity: rails turn it in place.
	 */
	public Vec3 getDirection() {
		// Changing the returned vector changes the rider's velocity.
		return velocity;
	}
	
	public int getState() {
		return state;
	}
	
	public int getEnergy() {
		return (int)energy;
	}
	
	public void onCoin() {
		// Capped at 1.
		flashLevel = Math.min(1.0f, flashLevel + 0.2f);
	}
	
	public void onPowerup() {
		flashLevel = 1.0f;
	}
	
	public void handleKey(int key, int action) {
		if (action == Canvas.LEFT || key == Canvas.KEY_NUM4) {
			steer = -1;
			steerTime = KEY_TIME;
		} else if (action == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
			steer = 1;
			steerTime = KEY_TIME;
		} else if (action == Canvas.UP || action == Canvas.FIRE || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM5) {
			jumpTime = KEY_TIME;
		}
	}
	
	/**
	 * Key repeats, handled as presses.
	 */
	public void handleKeyRepeat(int key, int action) {
		handleKey(key, action);
	}
	
	/**
	 * Faces the model along the velocity in x/y, upright, at the rider's position.
	 */
	public Transform getTransform() {
		float len = (float)Math.sqrt(velocity.x * velocity.x + velocity.y * velocity.y);
		
		// Nearly stopped, the last heading is kept so the model neither spins nor divides by
		// almost nothing.
		if (len > 1.0f) {
			headingX = velocity.x / len;
			headingY = velocity.y / len;
		}
		
		// The model's +y turns to the heading, +x to its right and +z stays up.
		matrix[0] = headingY;
		matrix[1] = headingX;
		matrix[3] = x;
		matrix[4] = -headingX;
		matrix[5] = headingY;
		matrix[7] = y;
		// Entries never written stay 0 from allocation, which keeps the model upright.
		matrix[10] = 1.0f;
		matrix[11] = z;
		matrix[15] = 1.0f;
		transform.set(matrix);
		return transform;
	}
	
	public Transform getAimTransform() {
		aimTransform.setIdentity();
		aimTransform.postTranslate(ground.x, ground.y, ground.z);
		return aimTransform;
	}
	
	/**
	 * Game modes other than 3 updated and drew the rider through these; in mode 3 the scene does
	 * both, so the rider is never active here.
	 */
	public boolean isActive() {
		return false;
	}
	
	public void update() {
	}
	
	public void draw() {
	}
}
