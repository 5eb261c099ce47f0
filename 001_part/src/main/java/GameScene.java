/*
 * Loads and runs a 3D M3G scene. loadStage must be called with stages 0 to 8 in order: stage 0
 * loads two scene files and opens a data stream, stages 1 to 4 read that stream in sequence
 * (meshes, cells, sprites, then paths, wall segments and waypoints) and close it, and later stages
 * build the terrain, the camera path, the player and the overview camera. Each frame, update moves
 * the player against the terrain and collects nearby sprites. paint then draws the scrolling
 * backdrop, the cells near startCell, the orbit meshes, the player and an aiming overlay, and
 * paintView draws the overview instead. Many Vec3 fields are scratch space shared by several
 * methods, so a call may overwrite values another method left there.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public class GameScene {
	
	private World world; // game world
	private Mesh[] meshes; // meshes to be used
	private Cell[] cells;
	private Sprite[] sprites; // scoring objects
	private Path[] paths;
	private Player player; // player -object
	/**
	 * Scratch point that alignCamera fills with the camera's look target before passing it to
	 * basePath.setUpVector.
	 */
	private Point3 tmpPoint = new Point3();
	private Image tileImage;
	private World sceneWorld;
	private Graphics3D renderer3D;
	private Path basePath;
	private Path activePath;//camera path
	private TerrainMesh terrain;
	private Background background;
	/**
	 * Index of the first cell considered for drawing and for pickups; findNeighborIndex keeps it
	 * near the camera on each paint.
	 */
	private int startCell;
	/**
	 * Index into basePath of the point nearest the player, refreshed by alignCamera and read by
	 * getPathDirection.
	 */
	private int pathIndex;
	/**
	 * Last surface code returned by terrain.projectOntoPlane; paint draws targetMesh only while it
	 * is 1.
	 */
	private int zoneType;
	private Vec3 playerPos = new Vec3();
	/**
	 * Player position from before the latest player.update, also used as the point the player
	 * turns to face.
	 */
	private Vec3 cameraTarget = new Vec3();
	/**
	 * pathPoint and pathNormal receive the terrain surface point and normal under the queried
	 * position.
	 */
	private Vec3 pathPoint = new Vec3();
	private Vec3 pathNormal = new Vec3();
	/**
	 * swayA and swayB are scratch vectors shared by getPathDirection, setSegment, update and
	 * drawBackground.
	 */
	private Vec3 swayA = new Vec3();
	private Vec3 swayB = new Vec3();
	/**
	 * lookVec and upVec are scratch vectors shared by update, renderPlayerView and alignCamera, so
	 * neither keeps a value across calls.
	 */
	private Vec3 lookVec = new Vec3();
	private Vec3 upVec = new Vec3();
	/**
	 * Read by stages 0 to 4 of loading; set to null once stage 4 closes it or any stage fails.
	 */
	private DataInputStream stream;
	private WallSegment[] guards;
	/**
	 * Flat x, y, z triples read as shorts; setSegment uses triple n as the spawn point of segment
	 * n.
	 */
	private float[] waypoints;
	private Path overviewPath;
	private Transform skyTransform;
	/**
	 * skyAngle is in degrees and wraps below 360; skyOffset stays between 0 and 200.
	 */
	private float skyAngle;
	private float skyOffset;

	public Random random = new Random();
	/**
	 * Which of the ten orbitTransforms renderPlayerView re-bases next; cycles from 0 to 9.
	 */
	private int spriteIndex;
	private CompositingMode fillBlend = new CompositingMode();
	private CompositingMode texBlend = new CompositingMode();
	private PolygonMode polygonMode = new PolygonMode();
	private Material material = new Material();
	private String label = "jee";
	private Mesh[] orbitMeshes; 
	private Mesh targetMesh;
	private Mesh reticleMesh;
	private Mesh crosshairMesh;
	private CompositingMode orbitBlend;
	private CompositingMode reticleBlend;
	private CompositingMode targetBlend;
	private Transform cameraTransform;
	private Transform[] orbitTransforms;
	private Transform overlayTransform;
	private Camera overlayCamera;
	private float[] viewMatrix;
	/**
	 * Sizes of the three reticle copies drawn by renderOverlay, smallest first.
	 */
	private float[] reticleScales = { 0.001f, 0.002f, 0.004f };
	/**
	 * hudX and hudY are set by drawBackground from the camera heading and horizon, and paint
	 * passes them to renderOverlay.
	 */
	private float hudX;
	private float hudY;
	
	public GameScene() {
		// Graphics3D.getInstance returns the shared renderer, so any lights left on it by other
		// code are cleared here.
		renderer3D = Graphics3D.getInstance();
		renderer3D.resetLights();
	}
	
	/**
	 * Runs one loading step and returns 1 on success, -1 on failure or an unknown stage, and 0
	 * after stage 8. Stages must run in order from 0, because stages 1 to 4 read the stream that
	 * stage 0 opens and later stages use their results.
	 */
	public int loadStage(int stage) {
		if (stage == 0) {
			try {
				tileImage = ResourceLoader.loadImage(7);
				background = new Background();
				background.setColorClearEnable(false);
				background.setDepthClearEnable(true);
				
				// Only the first World in each file is kept. If none is found, world stays null
				// and stage 1 fails with -1, or sceneWorld stays null and initMeshes stops early.
				Object3D[] objs = Loader.load("/26");
				
				for (int i = 0; i < objs.length; i++) {
					if (objs[i] instanceof World) {
						world = (World)objs[i];
						
						break;
					}
				}
				
				objs = Loader.load("/28");
				
				for (int i= 0; i < objs.length; i++) {
					if (objs[i] instanceof World) {
						sceneWorld = (World)objs[i];
						
						break;
					}
				}
				
				// Opens the data stream that stages 1 to 4 consume in that order.
				stream = ResourceLoader.openStream(-2147483623);
				
				return 1;
			}
			catch (Exception e) {
				return -1;
			}
		}
		else {
			// Later stages are handed the stream field, which is null once stage 4 has closed it;
			// stages 5 to 8 do not read it.
			return readStage(stage, stream);
		}
	}
	
	private int readStage(int stage, DataInputStream in) {
		int ret = -1;
		try {
			if (stage == 1) {
				//*************** MESHES ***************
				polygonMode.setPerspectiveCorrectionEnable(false);
				polygonMode.setWinding(168);
				polygonMode.setCulling(160);
				polygonMode.setShading(165);
				
				fillBlend.setBlending(64);
				texBlend.setBlending(68);
				Appearance a;
				Mesh m;
				
				// 1024, 2048 and 4096 select the ambient, diffuse and emissive colours.
				material.setColor(1024, -5592406);
				material.setColor(2048, -1181700);
				material.setColor(4096, -1181700); 
				
				// The mesh count comes from the stream, and entry i is the object with user ID i +
				// 100 in world; for example, entry 20 is ID 120.
				int n = in.readShort();
				
				meshes = new Mesh[n];
				
				for(int i=0;i<n;i++) {
					int mID = i + 100;
					m = meshes[i] = (Mesh)world.find(mID);
					
					// A missing ID leaves a null slot in meshes, and loading carries on.
					if (m == null) {
						System.out.println("Mesh with ID " + mID + " not found");
					}
					else {
						// These five meshes get alpha blending and must have a texture in unit 0,
						// because its blending is set without a null check. All other meshes use
						// replace compositing and may lack a texture.
						if (mID == 120 || mID == 122 || mID == 130 || mID == 129 || mID == 125) {
							for (int mm = 0; mm < m.getSubmeshCount(); mm++) {
								a = m.getAppearance(mm);
								
								a.setCompositingMode(fillBlend);
								a.setPolygonMode(polygonMode);
								
								Texture2D texture = a.getTexture(0);
								
								texture.setBlending(228);
							}
						}
						else {
							for (int mm = 0; mm < m.getSubmeshCount(); mm++) {
								a = m.getAppearance(mm);
								
								a.setCompositingMode(texBlend);
								a.setPolygonMode(polygonMode);
								
								Texture2D texture = a.getTexture(0);
								
								if (texture != null)
									texture.setBlending(228);
							}
						}
					}
				}
				
				ret = 1;
			}
			
			if (stage == 2) {
				//*************** CELLS ***************
				int n = in.readShort();
				
				cells = new Cell[n];
				
				for (int i=0;i<n;i++) {
					cells[i] = new Cell();
					cells[i].readFrom(in);
				}
				
				ret = 1;
			}
			
			if (stage == 3) {
				//*************** SPRITES ***************
				int n = in.readShort();
				
				sprites = new Sprite[n];
				
				for (int i=0;i<n;i++) {
					sprites[i] = new Sprite();
					sprites[i].readFrom(in);
					// The flags byte follows the record that Sprite.readFrom reads; the values 1
					// and 2 are the item types that checkTriggers collects.
					sprites[i].flags = in.readByte();
				}
				
				ret = 1;
			}
			
			if (stage == 4) {
				//*************** PATHS ***************
				int n = in.readShort();
				
				paths = new Path[n];
				
				for (int i=0;i<n;i++) {
					paths[i] = new Path();
					paths[i].readFrom(in);
					// setLimits gets the same three values for every camera path, including
					// basePath and overviewPath.
					paths[i].setLimits(150.0f, 2500.0f, 45.0f);
				}
				
				n = in.readShort();
				
				guards = new WallSegment[n];
				
				for (int i=0;i<n;i++) {
					guards[i] = new WallSegment(in);
				}
				
				n = in.readShort();
				
				// Three shorts per waypoint, widened to float.
				waypoints = new float[n * 3];
				
					for (int i=0;i<n*3;) {
						waypoints[i++] = in.readShort();
						waypoints[i++] = in.readShort();
						waypoints[i++] = in.readShort();
					}					
				
				// This is the last read from the stage 0 stream, so the stream is closed here and
				// the field cleared.
				in.close();
				stream = null;

				ret = 1;
			}
			
			if (stage == 5) {
				//*************** TERRAIN ***************
				terrain = new TerrainMesh();
				terrain.load();
				
				ret = 1;
			}
			
			if (stage == 6) {
				//*************** BASE PATH ***************
				basePath = new Path();
				
				// basePath comes from its own stream, which the finally block closes even when
				// readPath throws.
				DataInputStream pathIn = ResourceLoader.openStream(-2147483617);
				
				try {
					basePath.readPath(pathIn);
				}
				finally {
					pathIn.close();
				}
				basePath.setLimits(150.0f, 2500.0f, 45.0f);
				
				ret = 1;
			}			
			
			if (stage == 7) {
				//*************** THE PLAYER ***************
				player = new Player(this);
				player.initialize();
				player.spawn();
				setSegment(0);
				initMeshes();
				ret = 1;
			}
			
			if (stage == 8) {
				//************** 3D LAYER **********************
				Point3 target;
				// Fixed overview camera at (0, -400, 80) aimed at (0, 100, 0) with +z up;
				// paintView draws through it.
				overviewPath = new Path();
				overviewPath.setLimits(150.0f, 2500.0f, 45.0f);
				overviewPath.set(0.0f, -400.0f, 80.0f);
				target = new Point3();
				target.set(0.0f, 100.0f, 0.0f);
				overviewPath.setUpVector(target, 0.0f, 0.0f, 1.0f);
				skyTransform = new Transform();
				skyTransform.setIdentity();
				// Returns 0 here, instead of the 1 the other stages return.
				ret = 0;
			}			
		}
		catch (Exception ex) {
			// Any failure in a stage closes the shared stream, so a failed load leaves no stream
			// open.
			ret = -1;
			
			try {
				if (stream != null) {
					stream.close();
				}
			}
			catch (Exception ex2) {
			}
			
			stream = null;
		}
		
		return ret;
	}
	
	/**
	 * Masking with 4095 clears the 4096 picked-up bit, and any higher bits, on every sprite a cell
	 * lists, so collected items are drawn and can be collected again.
	 */
	public void clearFlags() {
		for (int i = 0; i < cells.length; ++i) {
			Cell cell = cells[i];
			
			int n = cell.count;
			int[] spriteIndices = cell.indices;
			
			for (int j = 0; j < n; ++j) {
				int index = spriteIndices[j];
				Sprite sprite = sprites[index];
				sprite.flags &= 4095;
			}			
		}
	}	
	
	/**
	 * Index 0 selects basePath and index n selects paths[n - 1]. The renderer keeps this camera
	 * until another setCamera call, such as the one in renderOverlay.
	 */
	public void setCameraIndex(int index) {
		if (index == 0)	{
			activePath = basePath;
		} else {
			activePath = paths[index - 1];
		}
		
			renderer3D.setCamera(activePath.getCamera(), activePath.getTransform());
	}
	
	public Player getPlayer() {
		return player;
	}
	
	/**
	 * With mask 2047 the result is 0 to 2047; the AND also clears the sign bit, so a non-negative
	 * mask never gives a negative result.
	 */
	public int nextRandom(int mask) {
		return random.nextInt() & mask;
	}
	
	/**
	 * Advances one frame of time milliseconds (40 gives player.update 0.04 seconds), then reacts
	 * to the terrain under the player and checks pickups near startCell.
	 */
	public void update(int time) {
		int falling = 0;
		int skipPath = 0;
		float seconds = time / 1000.0f;
		
		Effects.update(time);
		// Copying the position before and after player.update keeps both the old and the new
		// position for the midpoint test below.
		player.copyPositionTo(cameraTarget);
		player.update(seconds);
		player.copyPositionTo(playerPos);
		
		if (player.getState() == 4 || player.getState() == 5)
			falling = 1;

		lookVec.copy(cameraTarget);
		lookVec.add(playerPos);
		lookVec.scale(0.5f);
		// If the midpoint between the old and new positions lies over surface code 20 to 30 and
		// more than 60 below that surface, the player is turned toward its old position.
		int plane = terrain.findTriangle(lookVec);
		
		if (plane != -1) {
			zoneType = terrain.projectOntoPlane(plane, pathPoint, pathNormal);
			
			if (zoneType >= 20 && zoneType <= 30 && lookVec.z < pathPoint.z - 60.0f) {
				player.faceTowards(cameraTarget);
			}
		}
		
		if (skipPath == 0) {
			plane = terrain.findTriangle(playerPos);
			
			if (plane != -1) {
				zoneType = terrain.projectOntoPlane(plane, pathPoint, pathNormal);
				
				// Within 20 units above the surface, the player jumps, is aligned to the surface
				// and moves along the base path direction; any higher, it is stopped.
				if (zoneType == 1) {
					if (playerPos.z < pathPoint.z + 20.0f) {
						player.jump();
						player.alignTo(pathPoint, pathNormal);
						getPathDirection(swayA, swayB);
						player.moveAlong(swayA, swayB);
					} else {
						player.stop();
					}
				} else if (zoneType == 2) {
					player.stop();
					if (playerPos.z < pathPoint.z)
						player.landOn(pathPoint, pathNormal);
				} else if (zoneType >= 30) {
					if (playerPos.z < pathPoint.z - 70.0f || falling != 0) {
						player.faceTowards(cameraTarget);
					} else if (playerPos.z < pathPoint.z) {
						player.crouch();
						player.alignTo(pathPoint, pathNormal);
					}
				} else if (zoneType >= 20) {
					if (playerPos.z < pathPoint.z - 60.0f || falling != 0) {
						player.faceTowards(cameraTarget);
					} else if (playerPos.z < pathPoint.z) {
						player.alignTo(pathPoint, pathNormal);
						player.setLane(zoneType);
						guards[zoneType - 20].slideAlong(pathPoint, player.getDirection());
						player.setPosition(pathPoint);
					}
				}
			}
		}
		// pathPoint holds whatever the last projection wrote, which may come from the midpoint
		// test, or from an earlier frame when no triangle was found.
		player.moveTo(pathPoint);

		checkTriggers(startCell);
	}
	
	/**
	 * Halves the index of the cell nearest the player to get a segment, then restarts one segment
	 * back. For example, nearest cell 9 gives segment 4 and a restart at waypoint 3, while cells 0
	 * and 1 give -1, which setSegment clamps to 0.
	 */
	public void resetPosition() {
		int segment = findClosestCell(player) >> 1;
		setSegment(segment - 1);
	}
	
	public void setSegment(int segment) {
		// p is the offset of the segment's triple, clamped to the first and last triple, so
		// waypoints must hold at least one triple.
		int p = segment * 3;
		
		if (p < 0) {
			p = 0;
		} else if (p > waypoints.length - 3) {
			p = waypoints.length - 3;
		}

		// The player and the camera target both start 100 units below the waypoint's z.
		player.set(waypoints[p], waypoints[p + 1], waypoints[p + 2] - 100.0f);
		cameraTarget.set(waypoints[p], waypoints[p + 1], waypoints[p + 2] - 100.0f);
		// A full scan finds the nearest base path point, alignCamera refines it and places the
		// camera, and startCell is then taken from the camera's new position.
		pathIndex = findClosestIndex(basePath, player);
		pathIndex = alignCamera(basePath, player, pathIndex);
		startCell = findClosestCell(basePath);
		getPathDirection(swayA, swayB);
		// Faces the player along the base path so that movement starts in the path direction.
		player.setFacing(swayA);
	}
	
	/**
	 * Writes the unit direction from path point pathIndex to pathIndex + 3 into out. tmp is
	 * overwritten.
	 */
	private void getPathDirection(Vec3 out, Vec3 tmp) {
		// pathIndex + 3 must be a valid point of basePath.
		basePath.getPoint(pathIndex, tmp);
		basePath.getPoint(pathIndex + 3, out);
		out.subtract(tmp);
		out.normalize();
	}
	
	/**
	 * Checks only the sprites of cells startIndex and startIndex + 1, and checks nothing while the
	 * player is in state 4.
	 */
	private void checkTriggers(int startIndex) {
		if (player.getState() == 4)
			return;
		
		int stop = startIndex + 2;
		
		if (stop > cells.length)
			stop = cells.length;
		
		for (int j = startIndex; j < stop; ++j) {
			Cell cell = cells[j];
			int spriteCount = cell.count;
			int[] spriteIndices = cell.indices;
			
			for (int i = 0; i < spriteCount; ++i) {
				int index = spriteIndices[i];
				Sprite sprite = sprites[index];
		
				// These are equality tests, so an item with its 4096 bit set no longer matches;
				// each item is collected once until clearFlags runs.
				if (sprite.flags == 1) {
					float dist = sprite.distanceTo(player);
					
					// Type 1 uses a distanceTo threshold of 40000 and type 2 a wider 62500; each
					// hit plays its own effect and notifies the player.
					if (dist < 40000.0f) {
						sprite.flags |= 4096;
						Effects.play(16);
						player.onCoin();
					}
				} else if (sprite.flags == 2) {
					float dist = sprite.distanceTo(this.player);
					
					if (dist < 62500.0f) {
						sprite.flags |= 4096;
						Effects.play(15);
						player.onPowerup();
					}
				}
			}
		}
	}
	
	/**
	 * Draws one frame through the base path camera: the 2D backdrop first, then nearby cells,
	 * uncollected sprites, orbit meshes, the player and the overlay. The background clears only
	 * depth, so the backdrop stays visible behind the 3D layer.
	 */
	public void paint(Graphics g) {
		Sprite sprite;
		int stop;
		setCameraIndex(0);
		drawBackground(g);		
		renderer3D.bindTarget(g, true, 0);	
		renderer3D.clear(background);
		
		// setCameraIndex(0) has just made this true. When squaredDistanceTo exceeds 25000000, a
		// full rescan of path point and cell replaces the incremental search, which moves only a
		// few indices per frame.
		if (activePath == basePath) {
			float dist = activePath.squaredDistanceTo(player);
			
			if (dist > 25000000.0f) {
				pathIndex = findClosestIndex(basePath, player);
				startCell = findClosestCell(basePath);
			}

			pathIndex = alignCamera(basePath, player, pathIndex);
			startCell = findNeighborIndex(basePath, startCell);
		}		
			// Up to four cells from startCell are drawn, highest index first; with 10 cells and
			// startCell 8, only cells 9 and 8 are drawn.
			stop = startCell + 4;
		
		if (stop > cells.length)
			stop = cells.length;
		
		for (int i = stop - 1; i >= startCell; --i) {
			Cell cell = cells[i];
			renderer3D.render(meshes[cell.getMeshIndex()], cell.getTransform());
			int spriteCount = cell.count;
			int[] spriteIndices = cell.indices;
			
				for (int j = 0; j < spriteCount; ++j) {
					int spriteIndex = spriteIndices[j];
					sprite = sprites[spriteIndex];
					
					// Sprites with the 4096 bit set have been collected and are not drawn.
					if (sprite.flags < 4096)
						renderer3D.render(meshes[sprite.getMeshIndex()], sprite.getTransform());
			}
		}

		renderPlayerView(renderer3D, false);
		
		if (zoneType == 1)
			renderer3D.render(targetMesh, player.getAimTransform());
		
		renderer3D.render(player.model, player.getTransform());
		renderOverlay(renderer3D, hudX, hudY);
		
		renderer3D.releaseTarget();
	}	
	
	/**
	 * Creates ten orbit meshes at random offsets of 0 to 2047 on each axis, cycling through
	 * sceneWorld IDs 100, 101 and 102, plus the target (105), reticle (104) and crosshair (103)
	 * meshes. Any exception, such as a missing ID, is swallowed and leaves the later fields null.
	 */
	private void initMeshes() {
		try {
			orbitMeshes = new Mesh[10];
			orbitTransforms = new Transform[10];
			orbitBlend = new CompositingMode();
			// 65 is additive alpha blending; the reticle and target modes also turn off the depth
			// test and depth writes, so they draw over the scene.
			orbitBlend.setBlending(65);
			reticleBlend = new CompositingMode();
			reticleBlend.setBlending(65);
			reticleBlend.setDepthTestEnable(false);
			reticleBlend.setDepthWriteEnable(false);
			targetBlend = new CompositingMode();
			targetBlend.setBlending(64);
			targetBlend.setDepthTestEnable(false);
			targetBlend.setDepthWriteEnable(false);
			overlayCamera = new Camera();
			overlayTransform = new Transform();
			cameraTransform = new Transform();
	
			for (int i = 0; i < 10; ++i)
			{
				int variant = i % 3;
				orbitTransforms[i] = new Transform();
				orbitTransforms[i].setIdentity();
				orbitTransforms[i].postTranslate(nextRandom(2047), nextRandom(2047), nextRandom(2047));
				// find returns the same Mesh for equal IDs, so entries i and i + 3 share one
				// object; rendering passes each orbitTransforms entry explicitly.
				orbitMeshes[i] = (Mesh)sceneWorld.find(variant + 100);
				orbitMeshes[i].setTransform(orbitTransforms[i]);
				Appearance a = orbitMeshes[i].getAppearance(0);
				a.setCompositingMode(orbitBlend);
				Texture2D tex = a.getTexture(0);
				
				if (tex != null)
					tex.setBlending(228);
			}
			
			targetMesh = (Mesh)sceneWorld.find(105);
			Appearance a = targetMesh.getAppearance(0);
			a.setCompositingMode(targetBlend);
			Texture2D tex = a.getTexture(0);
			
			if (tex != null)
				tex.setBlending(228);
			
			reticleMesh = (Mesh)sceneWorld.find(104);
			a = reticleMesh.getAppearance(0);
			a.setCompositingMode(reticleBlend);
			tex = a.getTexture(0);
			
			if (tex != null)
				tex.setBlending(228);
			
			crosshairMesh = (Mesh)sceneWorld.find(103);
			viewMatrix = new float[16];
			// Entries 12 to 14 stay 0 and entry 15 stays 1, giving an affine matrix;
			// renderPlayerView writes the other twelve entries.
			viewMatrix[15] = 1.0f;
		}
		catch (Exception ex) {
		}
	}	
	
	/**
	 * Builds a row-major matrix whose translation is the look point plus random jitter (x and y
	 * from -1024 to 1023, z from 0 to 2047). Its y axis points from the look point back toward the
	 * camera position. The matrix is loaded into one of the ten orbit transforms, then all ten are
	 * moved 20 units along their local -z and drawn.
	 */
	private void renderPlayerView(Graphics3D g, boolean overview) {
		if (overview) {
			lookVec.set(0.0f, 0.0f, 0.0f);
			overviewPath.copyPositionTo(upVec);
		} else {
			player.copyPositionTo(lookVec);
			activePath.copyPositionTo(upVec);
		}
		
		viewMatrix[3] = lookVec.x - 1024.0f + nextRandom(2047);
		viewMatrix[7] = lookVec.y - 1024.0f + nextRandom(2047);
		viewMatrix[11] = lookVec.z + nextRandom(2047);
		lookVec.subtract(upVec);
		lookVec.normalize();
		viewMatrix[1] = -lookVec.x;
		viewMatrix[5] = -lookVec.y;
		viewMatrix[9] = -lookVec.z;
		upVec.set(0.0f, 0.0f, 1.0f);
		upVec.cross(lookVec);
		viewMatrix[0] = -upVec.x;
		viewMatrix[4] = -upVec.y;
		viewMatrix[8] = -upVec.z;
		lookVec.cross(upVec);
		viewMatrix[2] = lookVec.x;
		viewMatrix[6] = lookVec.y;
		viewMatrix[10] = lookVec.z;
		// Only one transform is re-based per call, so each is reset every tenth call and moves 20
		// units per call between resets, up to 200 in total.
		orbitTransforms[spriteIndex].set(viewMatrix);
	
		for (int i = 0; i < 10; ++i) {
			orbitTransforms[i].postTranslate(0.0f, 0.0f, -20.0f);
			g.render(orbitMeshes[i], orbitTransforms[i]);
		}
		
		spriteIndex += 1;
		
		if (spriteIndex >= 10)
			spriteIndex = 0;
	}	
	
	/**
	 * Draws the crosshair at (dx, dy) and three reticles at 0.3, -0.1 and -0.5 times that offset
	 * in front of the overlay camera. For dx = 1, the scaled value 0.8 puts the reticles at x
	 * 0.24, -0.08 and -0.4.
	 */
	public void renderOverlay(Graphics3D g, float dx, float dy) {
		dx *= 0.8f;
		dy *= 0.8f;
		
		// Nothing is drawn when the scaled dy is beyond ±1.2, which is an input beyond ±1.5.
		if (dy > 1.2f || dy < -1.2f)
			return;
		
		float scale = 0.3f;
		// This replaces the path camera for the rest of the frame, so it must come after all world
		// geometry.
		g.setCamera(overlayCamera, cameraTransform);
		overlayTransform.setIdentity();
		overlayTransform.postTranslate(dx, dy, 1.0f);
		overlayTransform.postScale(0.003f, 0.003f, 0.003f);
		g.render(crosshairMesh, overlayTransform);
		
		for (int i = 0; i < 3; ++i) {
			overlayTransform.setIdentity();
			overlayTransform.postTranslate(dx * scale, dy * scale, 1.0f);
			float size = reticleScales[i];
			overlayTransform.postScale(size, size, size);
			g.render(reticleMesh, overlayTransform);
		
			scale -= 0.4f;
		}
	}	
	
	/**
	 * A 100 ms step adds 5 degrees to skyAngle and moves skyOffset 20 units toward 200 while
	 * GameState is 2 or 3, and toward 0 otherwise. The transform is built from the offset before
	 * this step, so it lags one call.
	 */
	public void updateTransform(int deltaTime) {
		float seconds = deltaTime / 1000.0f;
		skyAngle += seconds * 50.0f;
		
		if (skyAngle > 360.0f) {
			skyAngle -= 360.0f;
		}

		skyTransform.setIdentity();
		skyTransform.postTranslate(skyOffset + 80.0f, 0.0f, -50.0f);
		skyTransform.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
		skyTransform.postRotate(skyAngle, 0.0f, 1.0f, 0.0f);
		
		if (GameState.getState() == 3 || GameState.getState() == 2) {
			skyOffset += seconds * 200.0f;
			if (skyOffset > 200.0f) {
				skyOffset = 200.0f;
			}
		} else {
			skyOffset -= seconds * 200.0f;
			
			if (skyOffset < 0.0f) {
				skyOffset = 0.0f;
			}
		}
	}
	
	/**
	 * Draws the overview: player.model at animation time 0, placed by skyTransform and seen from
	 * overviewPath, with the orbit meshes built around the origin. Unlike paint, it draws no 2D
	 * backdrop and binds the target with default hints.
	 */
	public void paintView(Graphics g) {
		renderer3D.bindTarget(g);
		renderer3D.clear(background);
		renderer3D.setCamera(overviewPath.getCamera(), overviewPath.getTransform());
		player.model.animate(0);
		renderer3D.render(player.model, skyTransform);
		renderPlayerView(renderer3D, true);
		renderer3D.releaseTarget();
	}	
	
	/**
	 * Paints sky, a horizontally scrolling tile strip and ground in 2D, and derives hudX and hudY
	 * for the overlay offset.
	 */
	private void drawBackground(Graphics g) {
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		g.setColor(0);
		activePath.projectPoint(swayA);
		// With a 320-pixel screen and z = 0.5, horizon is 160 and hudY is (320 - 160) / 160 = 1.
		int horizon = 80 + (int)(swayA.z * 160.0f);
		this.hudY = (float)(GameMIDlet.screenHeight - horizon) / (GameMIDlet.screenHeight >> 1);
		// Flattening to the xy plane leaves only the heading; its cosine with +x and the sign of
		// the cross product's z choose the angle.
		swayA.z = 0.0f;
		swayA.normalize();
		swayB.set(1.0f, 0.0f, 0.0f);
		float cosA = swayA.dot(swayB);
		swayA.cross(swayB);
		int w = tileImage.getWidth();
		int h = tileImage.getHeight();
		int x = (int)headingOf(cosA, swayA);
		this.hudX = (float)x / (GameMIDlet.screenWidth >> 1);
		// Masking wraps the scroll to 0..127, and a positive start is moved left by one tile
		// width, so a tile 128 or more wide leaves no gap at the left edge.
		x &= 127;
		
		if (x > 0) {
			x -= w;
		}
		
		if (horizon > 0) {
			g.setColor(43, 136, 230); // SKY
			g.fillRect(0, 0, GameMIDlet.screenWidth, horizon - 0);
		}
		
		while (x < GameMIDlet.screenWidth) {
			g.drawImage(tileImage, x, horizon, Graphics.TOP | Graphics.LEFT);
			x += w;
		}
		
		g.setColor(253, 253, 253); // GROUND
		// The ground starts below the tile strip.
		horizon += h;
		int groundHeight = GameMIDlet.screenHeight - 0 - horizon;
		
		if (groundHeight > 0) {
			g.fillRect(0, horizon, GameMIDlet.screenWidth, groundHeight);
		}
	}

	/**
	 * Maps the angle to 0..256 units, 128 per pi; cosA = 0 gives 64, or 192 when axis.z is
	 * positive.
	 */
	private float headingOf(float cosA, Vec3 axis) {
		float heading = 128.0f * arcCos(cosA) / 3.1415927f;
		if (axis.z > 0.0f) {
			heading = 256.0f - heading;
		}
		return heading;
	}	
	
	/**
	 * Near ±1, a straight line replaces the slowly converging series; 4.510268 makes it equal
	 * acos(0.9), about 0.451, at a = 0.9 and 0 at a = 1. In between, it returns pi/2 minus the
	 * arcsine Taylor series through a^17.
	 */
	private float arcCos(float a) {
		if (a >= 0.9f) {
			return 4.510268f * (1.0f - a);
		}
		if (a <= -0.9f) {
			return 3.1415927f - 4.510268f * (1.0f + a);
		}
		float a2 = a * a;
		float a3 = a * a2;
		float a5 = a2 * a3;
		float a7 = a2 * a5;
		float a9 = a2 * a7;
		float a11 = a2 * a9;
		float a13 = a2 * a11;
		float a15 = a2 * a13;
		float a17 = a2 * a15;

		return 3.1415927f / 2.0f - (a + 0.16666667f * a3 + 0.075f * a5 + 0.04464286f * a7 + 0.030381944f * a9 + 0.022372158f * a11 + 0.017352764f * a13 + 0.013964844f * a15 + 0.011551801f * a17);
	}

	/**
	 * Searches index - 5 to index + 4 for the path point nearest p, then projects the player onto
	 * the segment from that point to the next to get t. The path camera is placed at t near point
	 * found - 10, and basePath is aimed at a blend of the player and point found + 10. Returns
	 * found, capped at size - 20.
	 */
	private int alignCamera(Path path, Point3 p, int index) {
		path.seek(index);
		float myD = path.distanceTo(p);
		int found = index;
		int start = index - 5;
		int end = index + 5;
		
		for (int i = start; i < end; ++i) {
			path.seek(i);
			float d = path.distanceTo(p);
			
			if (d < myD) {
				found = i;
				myD = d;
			}
		}
		
		float weight = 0.0f;
		player.copyPositionTo(lookVec);
		float px = lookVec.x;
		float py = lookVec.y;
		float pz = lookVec.z;
		path.getPoint(found, lookVec);
		float vx = lookVec.x;
		float vy = lookVec.y;
		float vz = lookVec.z;
		path.getPoint(found + 1, lookVec);
		float wx = lookVec.x - vx;
		float wy = lookVec.y - vy;
		float wz = lookVec.z - vz;
		// t is 0 at point found and 1 at found + 1, and falls outside that range when the player
		// is beyond the segment.
		float t = ((px - vx) * wx + (py - vy) * wy + (pz - vz) * wz) / (wx * wx + wy * wy + wz * wz);
		
		if (found > path.size() - 20)
			found = path.size() - 20;
		
		path.interpolate(found - 10, t, lookVec);
		path.setPosition(lookVec);
		path.interpolate(found + 10, t, upVec);
		// weight ends at 0.7, so x and y are 70% player and 30% ahead point; a player x of 100 and
		// ahead x of 200 give 130. z mixes 80% player with 20% of the ahead point lowered by 150.
		weight += 0.7f;
		px *= weight;
		px += 0.3f * upVec.x;
		py *= weight;
		py += 0.3f * upVec.y;
		pz *= 0.8f;
		pz += 0.2f * (upVec.z - 150.0f);
		tmpPoint.set(px, py, pz);
		// basePath is the one aimed, even when another path is passed in.
		basePath.setUpVector(tmpPoint, 0.0f, 0.0f, 1.0f);
		return found;
	}
	
	/**
	 * Linear scan where ties keep the earliest index and an empty path returns 0.
	 */
	private int findClosestIndex(Path path, Point3 p) {
		float foundD = Float.MAX_VALUE;
		int idx = 0;
		
		for (int i = 0; i < path.size(); i++) {
			path.seek(i);
			float d = path.distanceTo(p);
			
			if (d < foundD) {
				foundD = d;
				idx = i;
			}
		}
		
		return idx;
	}
	
	/**
	 * Moves at most one cell, choosing whichever of index - 1, index and index + 1 is nearest p,
	 * clamped at both ends. Ties keep index, and prev wins only when strictly nearer than the
	 * better of the other two; for example, distances 9, 4 and 6 for prev, index and next keep
	 * index.
	 */
	private int findNeighborIndex(Point3 p, int index) {
		float myD = p.squaredDistanceTo(cells[index]);
		int idx = 0;
		
		int next = index + 1;
		
		if (next > cells.length - 1)
			next = cells.length - 1;
		
		float nextD = p.squaredDistanceTo(cells[next]);
		
		int prev = index - 1;
		
		if (prev < 0)
			prev = 0;
		
		float prevD = p.squaredDistanceTo(cells[prev]);
		
		if (nextD < myD) {
			idx = next;
			myD = nextD;
		} else {
			idx = index;
		}
		
		if (prevD < myD) {
			idx = prev;
		}
		
		return idx;
	}
	
	/**
	 * Linear scan over all cells where ties keep the lower index.
	 */
	private int findClosestCell(Point3 p) {
		float foundD = Float.MAX_VALUE;
		int idx = 0;
		
		for (int i = 0; i < cells.length; i++) {
			float d = p.squaredDistanceTo(cells[i]);
			
			if (d < foundD) {
				foundD = d;
				idx = i;
			}
		}
		return idx;
	}
}
