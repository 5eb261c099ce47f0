/*
 * Models every moving or interactive thing in a level: the player, enemies, ropes, moving blocks,
 * trigger zones, pickups, crates, switches, hazards and short effects, told apart by the type code
 * given to the constructor. The constructor unpacks a level record into the common fields and the
 * per-type data[] array and registers the actor through MainCanvas.addSprite. think() dispatches
 * on type to the matching update routine, update() advances the animation, getBounds() and the
 * collision helpers work on tiles read through MainCanvas.tileAt, and draw() renders by type.
 * Positions are fixed point with 8 fractional bits, so a 16-pixel tile spans 4096 units. Player
 * and enemies share static state: player, camera, leftTarget and rightTarget, the combo history
 * keyBuf/keyIndex, hitTimer, the shared enemy cooldown and the freeze flags isPaused and
 * pendingFlag.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    // positions and frame offsets use 8 fractional bits
    public int   posX, posY, offsetX, offsetY;
    /**
     * Chosen at construction as 1 while MainCanvas.playerPlaced is 0 and 2 afterwards, then
     * overridden per type; type 11 decorations use -1, 0 or 3 and the second constructor takes it
     * from the caller.
     */
    public int   layer;
    /**
     * Selects the constructor unpacking, the think() routine, the getBounds() shape and the draw()
     * branch. Codes with bit 0x80000 set (524304, 524305, 524306) are rectangular zones whose
     * bounds run from posX/posY to the corner stored in data[0]/data[1].
     */
    public int   type;
    /**
     * Bits read by this class: 1 mirrors horizontally and marks facing left, 2 flips vertically,
     * 0x20000 is the low stance that needs no headroom, 0x40000 means riding a rope, 0x80000 is
     * fight mode, 0x400000 marks a straight rope, 0x800000 hides the actor from draw() and from
     * targeting, 0x2000000 makes animation frame offsets move the actor, 0x20000000 stops update()
     * from advancing frames, and 0x40000000 keeps an enemy selectable as a target when it is away
     * from the player.
     */
    public int   flags;
    public int   param;
    /**
     * Written by updateScreen: 15 when the bounds overlap the 176 by 177 pixel view, otherwise bit
     * 1 when the actor is within 176 by 88 pixels of the player. isNear(4) therefore means on
     * screen only, while isNear(1) accepts on screen or near the player.
     */
    public int   nearFlags;
    public int   id;
    /**
     * Meaning depends on type. For the player, state 0 plays the current animation and then
     * switches to subState (see setStateAndSub); for enemies, state picks patrol, chase, fight,
     * knocked down, dying and similar phases; for zones, subState is 1 while the player is inside.
     */
    public int   state, subState;
    /**
     * Besides health, several types use hp as a tick countdown: spawners count waves, crates and
     * respawning pickups count down before removal or reappearance, and trigger zones count delay
     * ticks.
     */
    public int   hp;
    public Animation anim;
    /**
     * frameTimer below 0 means the actor is not animated: draw and getBounds then use animId as a
     * module index when it is 0 or more, otherwise frame as a single frame index, and update()
     * leaves it alone.
     */
    public int   animId, frame, frameTimer;
    /**
     * getBounds() fills and returns this same array every call, so a caller that widens or shrinks
     * the returned box changes it until the next getBounds() call; findMount also writes the
     * rope's box here.
     */
    public int[] bounds;
    /**
     * Layout depends on type and is documented where the constructor fills it; saveState/loadState
     * copy it whole.
     */
    public int[] data;
    /**
     * Links two actors: a rope and its rider point at each other, a spawner points at the enemy it
     * spawned, a projectile points at its thrower, and a pusher block uses it as a one-shot marker
     * for its dust effect.
     */
    public Actor target;
    /**
     * camera.posX/posY are added to world positions to get screen positions, so they hold the
     * negative of the scroll. After findNearestEnemies, rightTarget is the nearest enemy in front
     * of the player and leftTarget the nearest behind.
     */
    public static Actor camera, player, leftTarget, rightTarget;
    /**
     * isPaused is the player's time freeze, during which most enemies and hazards skip their
     * update; pendingFlag must be set by a power pickup before a freeze can start; fireFlag asks
     * the fighting player to try leaving fight mode when its current animation ends.
     */
    public static boolean isPaused = false, pendingFlag = false, fireFlag = false;
    /**
     * History of move inputs written by startAttack: keyIndex is the slot after the last recorded
     * key type (the slot itself is zeroed) or -1 when empty. While keyIndex is 1 or more, enemies
     * neither start attacks nor land hits and counters are not allowed.
     */
    public static int[]   keyBuf = new int[4];
    public static int keyIndex;
    public static boolean keyChanged;
    /**
     * unlockedMoves bits gate moves: 2 the low sweep 78, 4 and 8 the longer combos, 16 and 256 the
     * finisher 103, 32 the freeze, 64 the stomp, 128 the counter 104. attackStreak and
     * forwardStreak count consecutive move starts made with the attack key or the forward key; at
     * 5, MainCanvas.comboAssist lets enemies counter.
     */
    public static int   unlockedMoves = 1, attackStreak, forwardStreak;
    /**
     * hitTimer is the grace window, in ticks, after a move during which the next key still
     * continues the combo; cooldown is one delay shared by all enemies after any of them attacks,
     * counted down by the player; lastTime is the tick of the last successful block and opens a
     * 10-tick counter window.
     */
    public static int   hitTimer, cooldown, lastTime;
    // cosine values for 0..180 degrees
    public static short[] cosTable = null;

    public Actor() {
    }

    /**
     * A negative sprite id gives a null animation, which makes update(), drawSelf() and
     * getBounds() skip the actor.
     */
    public static final Animation getAnim(int spriteId) {
    	if (spriteId < 0) {
    		return null;
    	}
    	return MainCanvas.iconAnims[spriteId];
    }

    /**
     * Builds an actor from a level record: x and y are pixel positions, shifted to fixed point,
     * and params holds type-specific values. Every actor built through this constructor is handed
     * to MainCanvas.addSprite at the end, including the effects and enemies spawned during play.
     */
    public Actor(int type, int spriteId, int x, int y, int[] params) {
        int i;

        this.posX   = x << 8;
        this.posY   = y << 8;
        // The layer differs for actors built before and after the player exists; several cases
        // below override it.
        this.layer  = MainCanvas.playerPlaced == 0 ? 1 : 2;
        this.type   = type;
        anim        = getAnim(spriteId);
        this.bounds = new int[4];

        switch (this.type) {
        case 5:
            // Type 5 is an enemy spawner. Everything after params[0] is copied into data, and data
            // is later passed unchanged as the params of a new type 458754 enemy, so it must
            // follow the enemy layout below.
            this.param = params[0];
            this.data  = new int[params.length - 1];

            for (i = 1; i < params.length; i++) {
                this.data[i - 1] = params[i];
            }

            this.frameTimer = -1;

            // A negative value in the enemy's facing/rope slot marks a spawner that starts waiting
            // in state 1; its magnitude becomes subState, which updateType5 passes to
            // MainCanvas.handleEvent once all waves are spent. The slot is reset to 0 so the
            // spawned enemies start on the ground.
            if (this.data[4] < 0) {
                this.subState = -this.data[4];
                this.data[4]   = 0;
                this.state     = 1;
                this.flags    |= -1073741824;
            } else {
                this.state = 0;
            }

            break;

        case 6:
        case 131079:
        case 131080:
            this.initWalker(params);

            break;

        case 9:
            // Type 9 is a switch: data[0] is the event id, data[1] the switch kind and data[2] the
            // number of ticks it stays down after being released.
            this.data        = new int[4];
            this.data[0]   = params[0];
            this.data[1]   = params[1];
            this.data[2]   = params[2];
            this.state         = 0;
            this.subState      = -1;
            this.animId    = -1;
            // The drawn frame is two per kind plus the pressed state; kind 2 released draws frame
            // 4 and pressed frame 5.
            this.frame      = (this.data[1] << 1) + this.state;
            this.frameTimer       = -1;
            this.layer      = 1;

            break;

        case 10:
            // Type 10 is a rope: data[0] is its length in half-tile links, data[1] the link a
            // rider holds (7 here), data[2] the swing speed and data[3] the angle in degrees with
            // 8 fractional bits.
            this.data        = new int[6];
            this.data[0]   = params[0];
            this.data[1]   = 7;
            this.data[2]   = 0;
            this.data[3]   = params[1] << 8;
            if ((params[2] & 1) != 0) {
                // Bit 0x400000 marks a straight rope: it gets a narrow box in getBounds, is drawn
                // as a vertical chain, never gets a swing push on mount and keeps 6 links free at
                // the bottom instead of 4.
                this.flags |= 4194304;
            }

            this.state    = 0;
            this.subState = 1;
            this.frameTimer  = -1;

            break;

        case 11:
        	boolean isStatic = false;
            this.anim = getAnim(params[0]);

            // When both module parameters are negative, the actor plays an animation from a start
            // frame. Otherwise it draws a single frame or module with frameTimer = -1, which keeps
            // update from touching it.
            if (params[1] < 0 && params[2] < 0) {
                this.setAnim(params[3]);

                this.frame = params[4];

                if ((params[5] & 1) == 0) {
                    // Setting 0x20000000 freezes the animation on its start frame when bit 0 of
                    // params[5] is clear; the actor then counts as static for the layer choice
                    // below.
                    this.flags |= 536870912;
                    isStatic = true;
                }
            } else {
                this.animId    = params[1];
                this.frame      = params[2];
                this.frameTimer       = -1;
                isStatic     = true;
            }

            // Bits 1 and 2 of params[5] map to the horizontal and vertical flip flags used by
            // drawing and applyFrameOffset.
            if ((params[5] & 2) != 0) {
                this.flags |= 1;
            }

            if ((params[5] & 4) != 0) {
                this.flags |= 2;
            }

            // Static decorations placed before the player get layer -1; other decorations get 0
            // before the player and 3 after.
            if (isStatic && MainCanvas.playerPlaced == 0) {
                this.layer = -1;
            } else {
                if (MainCanvas.playerPlaced == 0) {
                    this.layer = 0;
                } else {
                    this.layer = 3;
                }
            }

            this.flags |= 32;

            break;

        case 12:
            this.state    = 0;
            this.subState = 0;

            // Effects may be built with null params and then keep no animation; otherwise
            // params[1] is OR-ed into flags so callers can pass the mirror bit and 0x40000000, and
            // params[2] sets the layer directly.
            if (params != null) {
                this.setAnim(params[0]);

                this.flags |= params[1];
                this.layer  = params[2];
            }

            break;

        case 15:
            this.data        = new int[2];
            this.data[0]   = params[1];
            this.data[1]   = params[2];
            this.subState    = params[0];

            // Type 15 values 0 to 2 are pickups of that kind shown with the same animation index;
            // 3 and above are crates in state 2 holding kind subState - 3, drawn with animation 3.
            // data[0]/data[1] are the handleEvent arguments used when a kind 1 crate is broken.
            if (this.subState < 3) {
                this.state      = 0;

                this.setAnim(this.subState);
            } else {
                this.state      = 2;
                this.subState  -= 3;

                this.setAnim(3);
            }

            this.layer = 1;

            break;

        case 19:
            this.param      = params[0];
            this.frameTimer       = -1;
            this.animId    = -1;
            this.frame      = params[1];

            if (params[2] == 0) {
                // 545259520 is 0x20800000: the sign starts hidden and unanimated; activate() with
                // a non-zero value shows it.
                this.flags = 545259520;
            }

            this.layer = 1;

            break;

        case 196621:
        	// Type 196621 is a flying hazard that takes two hits. data[3] keeps its start Y as the
        	// home height it returns to; data[4] receives the home X when it first wakes up.
        	layer   = 1;
            hp      = 2;
            flags   = 1073741824;

            if (params[0] == 1) {
                flags |= 1;
            }

            data       = new int[5];
            data[3]   = posY;
            data[1]   = params[1] << 8;
            data[2]   = params[2] << 8;
            state         = 0;

            break;

        case 196622:
            layer   = 1;

            // Type 196622 is the projectile thrown by ranged enemies; params[0] gives its
            // direction through the mirror bit.
            if (params[0] != 0) {
                this.flags = 1;
            }

            this.flags |= 1073741824;

            break;

        case 262145:
        	data = new int[15];
            this.layer = 2;
            // Type 262145 is the player. -1040187392 is 0xC2000000: the two top bits plus
            // 0x2000000, so animation frame offsets move the player.
            this.flags = -1040187392;

            break;

        case 458754:
            this.layer   = 1;
            this.data   = new int[18];
            this.data[3]   = params[0] << 8;
            this.data[4]   = params[1] << 8;
            this.data[5]   = params[2];
            this.data[6]   = params[3];
            // Bit 0 of params[4] is the facing. The remaining bits, shifted right by one, say whether
            // the enemy starts on the ground (0) or hanging from a rope.
            this.data[7]   = params[4] >> 1;
            // data[8] is the enemy kind, 1 plus the last digit of params[5]; it selects palette,
            // health, healing and special behaviour. params[5] = 13 gives kind 4 with the short
            // sight range below.
            this.data[8]   = 1 + params[5] % 10;
            this.data[12]  = params[6];
            this.data[13]  = params[7];
            // The two-digit groups of params[8] become the chance weights used by updateFightAI. For
            // example, 1530 gives data[16] = 30 and data[17] = 15.
            this.data[16]  = params[8] % 100;
            this.data[17]  = params[8] / 100;

            if (params[5] > 10) {
                // data[15] is the sight range used by patrol: 12800 (50 pixels) when params[5]
                // exceeds 10, else 38400 (150 pixels); chase and fight double it.
                this.data[15] = 12800;
            } else {
                this.data[15] = 38400;
            }

            // maxHp() reads data[8], so health can only be set after the kind is stored.
            this.hp = this.maxHp();

            // The patrol code walks right until posX reaches data[4] and left until data[3], so
            // the ends are swapped into ascending order.
            if (this.data[3] > this.data[4]) {
            	i = this.data[3];
            	this.data[3] = this.data[4];
            	this.data[4] = i;
            }

            this.flags = 33554432;

            if ((params[4] & 1) != 0) {
                this.flags |= 1;
            }

            if (this.data[7] == 0) {
                // A ground enemy is first dropped onto the floor below its placed position, then
                // starts in patrol state with subState 4 so the first update decides a direction.
                this.findGround();

                this.setAnim(0);

                this.state     = 1;
                this.subState    = 4;
            } else {
            	Actor rope;
            	int link;
                for (i = 0; i < MainCanvas.ropeCount; i++) {
                    // An enemy placed on a rope takes the first free rope within 2 tiles
                    // horizontally whose pivot is above it by less than 200 pixels and which
                    // findMount accepts; both sides are linked and the rope's push tracking is
                    // reset.
                    if ((rope = MainCanvas.ropes[i]).state == 0 && Math.abs(this.posX - rope.posX) < 8192 && this.posY - rope.posY < 51200 && (link = rope.findMount(this)) >= 0) {
                        rope.state    = 1;
                        rope.target   = this;
                        this.target = rope;
                        rope.data[1]  = link;

                        this.state    = 11;
                        this.subState = 0;

                        this.setAnim(56);

                        this.target.resetRopePush();
                        break;
                    }
                }
            }

            // data[11] keeps the start height; if the enemy later stands at another height, patrol
            // gives up its route and holds position.
            this.data[11] = this.posY;

            break;

        case 524304:
        	this.data = new int[5];
            // Zone types store the opposite corner of their rectangle in data[0]/data[1], as
            // offsets from the position converted to fixed point; getBounds and updateZoneContact
            // use them as right and bottom edges.
            this.data[0] = this.posX + (params[0] << 8);
            this.data[1] = this.posY + (params[1] << 8);
            this.subState  = 0;
            this.data[2] = params[2];
            this.data[3] = params[3];
            this.data[4] = params[4];

            // For type 524304, data[2] is the event id, data[3] its argument and data[4] whether
            // the zone removes itself after firing. The value 2 becomes 1 plus bit 0x100000, which
            // makes the zone inactive while MainCanvas.hintsOn is false.
            if (this.data[4] == 2) {
                this.data[4] = 1;

                this.flags |= 1048576;
            }

            break;

        case 524305:
            this.data        = new int[6];
            this.data[0]   = this.posX + (params[0] << 8);
            this.data[1]   = this.posY + (params[1] << 8);
            this.subState    = 0;
            this.data[2]   = params[2];
            this.data[3]   = params[3];
            // The order is swapped on purpose: data[5] receives the facing mode and data[4] the
            // last value passed to MainCanvas.setCheckpoint.
            this.data[5]   = params[4];
            this.data[4]   = params[5];

            break;

        case 524306:
            this.data      = new int[5];
            // Hint zones remember their placed position in data[2]/data[3] for drawing, then move
            // the zone by params[0..1] and set the far corner from params[2..3].
            this.data[2] = this.posX;
            this.data[3] = this.posY;
            this.posX   += params[0] << 8;
            this.posY   += params[1] << 8;
            this.data[0] = this.posX + (params[2] << 8);
            this.data[1] = this.posY + (params[3] << 8);
            this.subState  = 0;

            if (params[4] < 0) {
                // A negative animation makes the zone invisible; otherwise the shown animation is
                // restarted each time the player enters.
                this.anim = null;
            } else {
                this.flags |= 32;

                this.setAnim(params[4]);
            }

            this.data[4] = params[5];

            break;

        default:
            break;
        }

        MainCanvas.addSprite(this);
    }

    /**
     * Sets up the moving blocks (types 6, 131079, 131080). Each block has four animations starting
     * at 4 * data[4], one per state: wait, move out, wait, move back. data[0] and data[2] are the
     * wait lengths, data[5] a tick phase offset, data[6] how many copies are drawn side by side
     * and data[7] their spacing.
     */
    private void initWalker(int[] params) {
        this.data        = new int[9];
        this.param     = params[0];
        this.data[4]   = params[1];
        this.state     = params[2];
        this.data[0]   = params[3];
        this.data[2]   = params[4];
        this.data[5]   = params[5];
        this.data[6]   = params[6];
        this.data[7]   = params[7] << 8;
        // data[1] and data[3] hold the frame counts of the two moving animations; walkTimed uses
        // them as the length of those phases and walkSync to find their midpoint.
        this.data[1]   = this.anim.frameCount(4 * this.data[4] + 1);
        this.data[3]   = this.anim.frameCount(4 * this.data[4] + 3);

        // The start state decides which countdown subState begins with: the first wait length, the
        // second wait length, or 0 for the moving states.
        switch (this.state) {
        case 0:
            this.subState = this.data[0];

            break;

        case 1:
            this.subState = 0;

            break;

        case 2:
            this.subState = this.data[2];

            break;

        case 3:
            this.subState = 0;

            break;

        default:
            break;
        }

        // Assignment rather than OR, so this replaces any flags set earlier for these types.
        this.flags = 32;

        this.setAnim(4 * this.data[4] + this.state);
    }

    /**
     * Builds a lightweight actor of type 20 with a caller-chosen layer and an animation running
     * from frame 0. Unlike the other constructor it does not call MainCanvas.addSprite, and it
     * allocates no data array.
     */
    public Actor(int kind, int spriteId, int x, int y, int layer) {
        this.posX   = x << 8;
        this.posY   = y << 8;
        this.layer  = layer;
        this.type   = 20;
        this.anim   = getAnim(spriteId);
        this.animId = 0;
        this.frame  = 0;
        this.frameTimer = 0;
        this.flags  = 32;
    } // constructor

    /**
     * Changing to a different animation restarts it and clears offsetX/offsetY without moving the
     * actor back, so the offset of the last shown frame stays in the position; requesting the
     * current animation keeps frame and timer. Negative or out-of-range indices, or an animation
     * without an anims table, are ignored.
     */
    public final void setAnim(int animIndex) {
        if (animIndex < 0) {
            return;
        }

        if (this.anim.anims == null) {
            return;
        }

        if (animIndex >= this.anim.anims.length) {
            return;
        }

        if (animIndex != this.animId) {
            this.animId   = animIndex;
            this.frame   = 0;
            this.frameTimer   = 0;

            this.offsetX  = 0;
            this.offsetY  = 0;
        }

        // With 0x2000000 set, the new or current frame's offset is applied right away so the
        // position matches the frame being shown.
        if ((this.flags & 0x2000000) != 0) {
            this.applyFrameOffset();
        }
    } // setAnim()

    public final void resetAnim() {
        // Restarts the current animation at its first frame. Callers clear the applied offset
        // themselves where they need to.
        this.frame      = 0;
        this.frameTimer = 0;
    }

    public final void applyFrameOffset() {
        int frameBase;

        // The offset applied for the previous frame is undone first, so the offsets never add up
        // across frames. offsetX/offsetY hold the offset currently applied.
        this.posX -= this.offsetX;
        this.posY  -= this.offsetY;

        // Frame records are five ints long; entries 2 and 3 hold the frame's x and y offset in
        // pixels, shifted to fixed point and negated when the actor is flipped on that axis.
        frameBase    = (this.anim.animStart[this.animId] + this.frame) * 5;
        this.offsetX   = this.anim.frames[frameBase + 2] << 8;

        if ((this.flags & 0x1) != 0) {
            this.offsetX = -this.offsetX;
        }

        this.offsetY   = this.anim.frames[frameBase + 3] << 8;

        if ((this.flags & 0x2) != 0) {
            this.offsetY = -this.offsetY;
        }

        this.posX += this.offsetX;
        this.posY  += this.offsetY;
    }

    public final boolean isFrameDone() {
        // Done means the last frame has reached its final tick. A last frame of duration 0 holds
        // forever and counts as done at once, so state machines waiting on it do not stall.
        if (this.frame != this.anim.frameCount(this.animId) - 1) {
            return false;
        }

        int duration;

        if ((duration = this.anim.frameDuration(this.animId, this.frame)) == 0) {
            return true;
        }

        if (this.frameTimer != duration - 1) {
            return false;
        }

        return true;
    }

    /**
     * Converts the fixed-point position to screen pixels with the camera offset and a fixed
     * 14-pixel vertical shift, then draws by one of the three modes chosen by frameTimer, animId
     * and frame.
     */
    private void drawSelf(Graphics graphics) {
        if (this.anim == null) {
            return;
        }

        int x = 0 + (this.posX >> 8) + (camera.posX >> 8);
        int y = 14 + (this.posY >> 8) + (camera.posY >> 8);

        if (this.frameTimer >= 0) {
            this.anim.drawFrame(graphics, this.animId, this.frame, x, y, this.flags, 0, 0);
        } else if (this.animId >= 0) {
            this.anim.drawModule(graphics, this.animId, x, y, this.flags);
        } else if (this.frame >= 0) {
            this.anim.drawFrame(graphics, this.frame, x, y, this.flags, 0, 0);
        }

        // Enemies show a health bar when their kind is 4 or more except kind 6, or in timed mode,
        // and not while they play the animations 97, 98, 88 or 89.
        if (this.type == 458754 && ((this.data[8] >= 4 && this.data[8] != 6) || MainCanvas.timedMode)) {
            if (this.animId != 98 && this.animId != 97 && this.animId != 88 && this.animId != 89) {
	            int[] box = this.getBounds();

	            // health bar above the enemy
	            int barX = x - (this.posX >> 8) + ((box[0] + box[2]) >> 9) - 16;
	            // The bar is 32 pixels wide, centred over the middle of the bounds and placed 16
	            // pixels above their top; since bounds are in world units, the actor's own
	            // position is subtracted back out of the screen position.
	            int barY = y - (this.posY >> 8) + (box[1] >> 8) - 16;

	            graphics.setColor(-16777216);
	            graphics.drawRect(barX - 1, barY - 1, 33, 4);

	            // With maxHp 100, hp 20 shows the first colour (below 33), hp 50 the middle colour
	            // and hp 70 the last (above 66); the fill width is hp * 32 / maxHp, so hp 50 fills
	            // 16 pixels.
	            if (this.hp < this.maxHp() / 3) {
	                graphics.setColor(-65536);
	            } else if (this.hp > (2 * this.maxHp()) / 3) {
	                graphics.setColor(-16711936);
	            } else {
	                graphics.setColor(-256);
	            }

	            graphics.fillRect(barX, barY, (this.hp * 32) / this.maxHp(), 3);

	            // During animations 92 to 94 a two-part marker is drawn 90 pixels above the enemy:
	            // a tall bar over a small square.
	            if (this.animId == 92 || this.animId == 93 || this.animId == 94) {
	                int markY = y - 90;

	                graphics.setColor(-16777216);
	                graphics.drawRect(x, markY, 4, 12);
	                graphics.drawRect(x, markY + 16, 4, 4);

	                graphics.setColor(-65536);
	                graphics.fillRect(x + 1, markY + 1, 3, 11);
	                graphics.fillRect(x + 1, markY + 17, 3, 3);
	            } // end if
            } // end if !=
        } // end if ==
    } // drawSelf()

    /**
     * Advances one tick. Nothing happens without an animation, for static actors (frameTimer below
     * 0), when 0x20000000 freezes the animation, or on a frame whose duration is 0.
     */
    public final void update() {
        int duration;

        if (this.anim == null) {
            return;
        }

        if (this.frameTimer < 0) {
            return;
        }

        if ((this.flags & 0x20000000) != 0) {
            return;
        }

        if ((duration = this.anim.frameDuration(this.animId, this.frame)) == 0) {
            return;
        }

        ++this.frameTimer;

        // With a frame duration of 3, frameTimer goes 1, 2, then reaches 3 and the frame advances
        // with the timer back at 0.
        if (duration > this.frameTimer) {
            return;
        }

        this.frameTimer = 0;

        ++this.frame;

        // When the animation wraps, the offsets are cleared before the next one is applied, so the
        // displacement of the last frame is kept in the position. With 0x2000000 set, a looping
        // walk therefore moves the actor forward by its last frame's offset on every loop.
        if (this.frame >= this.anim.frameCount(this.animId)) {
            this.frame = 0;

            this.offsetX  = 0;
            this.offsetY  = 0;
        }

        if ((this.flags & 0x2000000) != 0) {
            this.applyFrameOffset();
        }
    } // update()

    /**
     * Fills the shared bounds array as left, top, right, bottom in fixed point and returns it;
     * every caller sees the same array.
     */
    public final int[] getBounds() {
        if (this.bounds == null) {
            this.bounds = new int[4];
        }

        int length;

        if (this.type == 10) {
            // A rope's box starts at its pivot and reaches one half tile per link down. With
            // data[0] = 10 the length is 20480 (80 pixels), so a swinging rope is 80 pixels wide
            // centred on the pivot, plus one unit each side.
            length        = this.data[0] * 2048;
            this.bounds[1] = this.posY;
            this.bounds[3] = this.posY + length;

            if ((this.flags & 4194304) == 0) {
                this.bounds[0] = this.posX - length / 2 - 1;
                this.bounds[2] = this.posX + length / 2 + 1;
            } else {
                // A straight rope gets a box one tile wide and half a tile longer than the chain.
                this.bounds[0] = this.posX - 2048;
                this.bounds[2] = this.posX + 2048;

                this.bounds[3]  += 2048;
            }

            return this.bounds;
        }

        if ((this.type & 0x80000) != 0) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.data[0];
            this.bounds[3] = this.data[1];
        } else if (this.anim != null) {
            if (this.frameTimer >= 0) {
                this.anim.frameBounds(this.bounds, this.animId, this.frame, this.posX, this.posY, this.flags, 0, 0);
            } else if (this.animId >= 0) {
                this.anim.moduleBounds(this.bounds, this.animId, this.posX, this.posY, this.flags);
            } else if (this.frame >= 0) {
                this.anim.frameBounds(this.bounds, this.frame, this.posX, this.posY, this.flags, 0, 0);
            }

            // Player and enemy boxes are moved down by half a tile, matching the 2048 units draw()
            // adds before drawing them.
            if (this.type == 262145 || this.type == 458754) {
                this.bounds[1] += 2048;
                this.bounds[3]  += 2048;
            }
        }

        return this.bounds;
    } // getBounds()

    /**
     * Edges are inclusive, so rectangles that only share an edge still overlap.
     */
    public static final boolean rectsOverlap(int[] r1, int[] r2) {
        if (r1[0] > r2[2]) {
            return false;
        }

        if (r1[2] < r2[0]) {
            return false;
        }

        if (r1[1] > r2[3]) {
            return false;
        }

        if (r1[3] < r2[1]) {
            return false;
        }

        return true;
    }

    public final static boolean pointInRect(int x, int y, int[] r) {
        if (x < r[0]) {
            return false;
        }

        if (x > r[2]) {
            return false;
        }

        if (y < r[1]) {
            return false;
        }

        if (y > r[3]) {
            return false;
        }

        return true;
    }

    public final void updateScreen() {
        // Turns the actor's box into screen space and sets nearFlags. For moving blocks the box
        // first grows by the spacing times the extra copies, toward the side the copies are drawn
        // on.
        int[] box = this.getBounds();

        if (this.type == 131079 || this.type == 6 || this.type == 131080) {
            if (this.data[7] > 0) {
                box[2] += (this.data[6] - 1) * this.data[7];
            } else {
                box[0] += (this.data[6] - 1) * this.data[7];
            }
        }

        // After this shift, box[0] < 0 means the left edge is left of screen x 176 and box[2] >= 0
        // means the right edge is right of screen x 0; the same holds vertically with 177.
        box[0] += camera.posX - 45056;
        box[1] += camera.posY - 45312;

        box[2] += camera.posX;
        box[3] += camera.posY;

        this.nearFlags = 0;

        if (box[0] < 0 && box[2] >= 0 && box[1] < 0 && box[3] >= 0) {
            this.nearFlags = 15;

            return;
        }

        // Off-screen actors within 176 pixels horizontally and 88 vertically of the player get bit
        // 1, which keeps them in findNearestEnemies and walker collision.
        if (Math.abs(player.posX - this.posX) < 45056 && Math.abs(player.posY - this.posY) < 22528) {
            this.nearFlags |= 1;
        }
    } // updateScreen()

    public final boolean isNear(int bits) {
        if ((this.nearFlags & bits) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Respawns the player at a checkpoint position already in fixed point: health and power are
     * full, freeze and pending freeze are cleared, the player stands idle with frame offsets
     * enabled, drops onto the ground from half a tile above the point, and all three remembered
     * positions are set to the result so nothing restores an older place.
     */
    public final void reset(int x, int y, boolean facingLeft) {
        this.hp                = 100;
        this.data[5]      = 100;

        Actor.pendingFlag  = false;
        Actor.isPaused     = false;

        this.state         = 1;
        this.subState      = 0;
        this.flags         = 0x2000000;

        if (facingLeft) {
            this.flags |= 1;
        }

        this.setAnim(0);

        this.target        = null;
        this.posX         = x;
        this.posY         = y - 2048;
        this.data[0]   = 0;

        this.findGround();

        this.data[1]  = this.posX;
        this.data[2]  = this.posY;
        this.data[3]  = this.posY;
    }

    /**
     * Routes damage to the player or enemy handler and ignores other types; the result is true in
     * every case, which updateLanding relies on.
     */
    public final boolean applyDamage(int damage) {
        switch (this.type) {
        case 262145:
            this.takeDamage(damage);

            break;

        case 458754:
            this.applyHit(damage, false);

            break;

        default:
            break;
        }

        return true;
    }

    private boolean takeDamage(int damage) {
        // The player takes no damage while dead (state 9) or during the moves 79, 76 and 81.
        if (this.state == 9) {
            return true;
        }

        if (this.animId == 79 || this.animId == 76 || this.animId == 81) {
            return true;
        }

        this.hp -= damage;

        // On a hit, health at 0 or below only switches to state 9; updatePlayer then runs
        // updateDead.
        MainCanvas.playMusicOrVibrate(-2);

        if (this.hp <= 0) {
            this.state = 9;
        } else {
            // The hit animation depends on two flags: plain 62, fight mode 88, on a rope 60, on a
            // rope in fight mode 61.
            if ((this.flags & 262144) == 0) {
                if ((this.flags & 524288) == 0) {
                    this.setAnim(62);
                } else {
                    this.setAnim(88);
                }
            } else if ((this.flags & 524288) == 0) {
                this.setAnim(60);
            } else {
                this.setAnim(61);
            }
        }

        return true;
    }

    public final void attackTarget(Actor enemy) {
        // Does nothing if the enemy is down (state 4) or playing 68, 90 or 97. Otherwise the
        // player is thrown into the stagger animation 87 and back to its current stance state, its
        // queued move is dropped, and the enemy plays 86.
        if (enemy.state == 4 || enemy.animId == 68 || enemy.animId == 90 || enemy.animId == 97) {
            return;
        }

        this.subState  = 87;
        this.state     = this.data[8];

        this.setAnim(this.subState);

        this.data[6] = -1;

        enemy.setAnim(86);

        MainCanvas.playMusicOrVibrate(-1);
        MainCanvas.playMusicOrVibrate(-2);
    }

    /**
     * Damage handling for enemies. Damage 900 and 1000 are special values used by crushing blocks,
     * pushers, deflected projectiles and the dash strike.
     */
    public final void applyHit(int damage, boolean knockback) {
        int oldX;

        if (this.hp <= 0) {
            return;
        }

        MainCanvas.playMusicOrVibrate(-2);

        // Kind 8 enemies ignore ordinary damage here: 900 kills them outright, 1000 knocks them
        // out if they are stunned, down or being thrown, and otherwise makes them leap to the far
        // side of the player.
        if (this.data[8] == 8) {
            if (damage == 900) {
                this.hp    = 0;
                this.state = 5;

                return;
            }

            if (damage == 1000) {
                if (this.state == 14 || this.state == 4 || this.state == 12) {
                    this.state = 5;
                } else {
                    // jump over to the other side of the player
                    oldX        = this.posX;
                    // The new position mirrors the enemy around the player: with the player at
                    // 10000 and the enemy at 6000 it lands at 14000. If it cannot stand there it
                    // is placed on the player instead and the leap ends.
                    this.posX = 2 * player.posX - this.posX;

                    if (!this.canStand(true)) {
                        this.posX = player.posX;

                        return;
                    }

                    this.flags ^= 1;

                    MainCanvas.playMusicOrVibrate(-2);

                    // One effect is spawned where the enemy left and one where it arrived.
                    int[] params = new int[3];
                    params[0]  = 3;
                    params[1]  = 1073741824;
                    params[2]  = 1;

                    new Actor(12, 14, oldX >> 8, (this.posY >> 8) + 8, params);

                    params[0] = 2;

                    new Actor(12, 14, this.posX >> 8, (this.posY >> 8) + 8, params);
                }
            }

            return;
        }

        this.hp -= damage;

        // An enemy hit during the time freeze dies at once, playing 88 in state 6 with hp 0.
        if (isPaused) {
            this.setAnim(88);

            this.state = 6;
            this.hp    = 0;

            return;
        }

        if (this.state != 6) {
            if (this.hp <= 0) {
                // An enemy that dies while holding a rope frees the rope and starts falling from
                // its current height (state 7).
                if (this.target != null && this.target.type == 10) {
                    this.target.target = null;
                    this.target.state  = 0;
                    this.target        = null;
                    this.state         = 7;

                    this.data[0] = this.posY;
                    // The top two flag bits mark the actor as busy. findNearestEnemies uses bit
                    // 0x40000000 to keep it as a target even when it is off the near range.
                    this.flags    |= -1073741824;

                    return;
                }

                this.state  = 5;
                this.flags |= -1073741824;

                return;
            }

            if (this.state == 11) {
                this.setAnim(61);

                return;
            }

            // Hits from the player's move 81 use reaction 82; other hits use the knockback
            // reaction 89 only when there are 3 tiles of floor behind the enemy, otherwise 88.
            if (player.animId == 81) {
                this.setAnim(82);
            } else {
                if (!this.canAttackFrom(3, false)) {
                    knockback = false;
                }

                this.setAnim(knockback ? 89 : 88);
            }

            // Restarts the reaction animation even if it was already playing, so a second hit
            // replays it from the first frame.
            this.frame  = 0;
            this.frameTimer = 0;
        }
    }

    private void keepOutOfWalls() {
        // Not applied while the player plays a state-0 animation, while falling (state 7) or while
        // on a rope.
        if (this.state == 0) {
            return;
        }

        if (this.state == 7) {
            return;
        }

        if ((this.flags & 0x40000) != 0) {
            return;
        }

        // inside a wall: go back to the last position
        int col = (this.posX + 2048) >> 12;
        // The column is rounded to the nearest tile edge, so the two tested tiles are the ones
        // either side of the player's centre on the feet row.
        int row = this.posY >> 12;

        if (isSolid(tileAt(col, row)) || isSolid(tileAt(col - 1, row))) {
            this.posX = this.data[1];
            this.posY  = this.data[2];
        }
    } // keepOutOfWalls()

    public final void think() {
    	switch (type) {
		case 5:
			updateType5();
			return;
		case 6:
		case 131079:
		case 131080:
			updateWalker();
			return;
		case 9:
			updateType9();
			return;
		case 10:
			updateType10();
			return;
		case 12:
			updateIdle();
			return;
		case 15:
			updateType15();
			break;
		case 196621:
			updateType196621();
			return;
		case 196622:
			updateType196622();
			return;
		case 262145:
          // The player is pushed out of walls both before and after its update, and the result is
          // stored in data[1]/data[2] as the last good position that later corrections restore.
          this.keepOutOfWalls();
          this.updatePlayer();
          this.keepOutOfWalls();

          this.data[1] = this.posX;
          this.data[2] = this.posY;
			return;
		case 458754:
          // Enemies store their last position after updateAI and updateStanding in the same slots
          // for the same purpose.
          this.updateAI();
          this.updateStanding();

          this.data[1] = this.posX;
          this.data[2] = this.posY;
			return;
		case 524304:
			updateType524304();
			return;
		case 524305:
			updateType524305();
			return;
		case 524306:
			updateType524306();
			return;
		default:
			break;
		}
    }

    private void updateIdle() {
        // Effects play their animation in state 0, move to state 1 when it ends and remove
        // themselves on the next call; state 2 restarts the cycle.
        switch (this.state) {
        case 0:
            if (this.isFrameDone()) {
                this.state = 1;
            }

            break;

        case 1:
            MainCanvas.removeSprite(this);

            return;

        case 2:
            this.state = 0;

            break;

        default:
            break;
        }
    } // updateIdle()

    private void toggleFreeze() {
        // The time freeze can always be turned off. Turning it on needs pendingFlag, which a pickup
        // sets.
        if (isPaused || this.data[5] >= 0 && pendingFlag) {
            MainCanvas.playMusicOrVibrate(-2);

            if (!isPaused) {
                this.data[5] -= 0;
                pendingFlag = false;
            }

            // flip pause state
            isPaused = !isPaused;
        }
    }

    /**
     * The player's per-tick logic: camera clamping, the shared cooldown, target selection, power
     * and freeze, thrown and hit reactions, death checks, then either fight handling or the
     * walking state machine.
     */
    private void updatePlayer() {
    	if (MainCanvas.cameraLocked) {
	        // While the camera is locked, the player is kept between 32 and 144 pixels
	        // horizontally and 32 and 145 vertically of the camera target; with cameraTargetX =
	        // -4096 the allowed posX range is 12288 to 40960.
	        if (this.posX < 8192 - MainCanvas.cameraTargetX) {
	            this.posX = 8192 - MainCanvas.cameraTargetX;
	        }

	        if (this.posX > 36864 - MainCanvas.cameraTargetX) {
	            this.posX = 36864 - MainCanvas.cameraTargetX;
	        }

	        if (this.posY < 8192 - MainCanvas.cameraTargetY) {
	            this.posY = 8192 - MainCanvas.cameraTargetY;
	        }

	        if (this.posY > 37120 - MainCanvas.cameraTargetY) {
	            this.posY = 37120 - MainCanvas.cameraTargetY;
	        }
    	}

        // The enemy attack cooldown is shared by all enemies and only counts down here.
        if (cooldown > 0) {
            cooldown--;
        }

        findNearestEnemies();

        MainCanvas.flushPending = true;

        // The top two flag bits are set on the player every tick.
        this.flags |= -1073741824;

        // The time freeze drains power by 2 per tick and ends by itself at 0. Otherwise power refills by 1
        // every other tick, up to 100.
        if (isPaused) {
            // With full power a freeze lasts 50 ticks; refilling from 0 to 100 takes 200 ticks.
            if (this.data[5] >= 2) {
                this.data[5] -= 2;
            } else {
                this.data[5] = 0;
            }

            if (this.data[5] <= 0) {
                this.toggleFreeze();
            }
        } else if (MainCanvas.tickCount % 2 == 0) {
            this.data[5]++;

            if (this.data[5] > 100) {
                this.data[5] = 100;
            }
        }

        // Animation 80 is the player being thrown by an enemy. Until it ends the player is kept
        // out of walls; when it ends the player turns around, and dies if health ran out during
        // the throw.
        if (this.animId == 80) {
            if (!this.isFrameDone()) {
                this.fallBack();

                if (this.animId != 80) {
                	this.findGround();
                }

                return;
            }

            player.flags ^= 1;

            if (this.hp <= 0) {
                this.state = 9;

                this.setAnim(36);
                this.frame = 5;
            }
        }

        // Hit reactions must finish before the player can act again.
        if (this.animId == 62 || this.animId == 88 || this.animId == 60 || this.animId == 61) {
            if (!this.isFrameDone()) {
                return;
            }
        }

        if (this.state != 9 && this.state != 7) {
            // A player whose feet are three or more rows below the map, or whose health is gone,
            // dies here.
            if (this.hp > 0 && (this.posY >> 12) - 3 < MainCanvas.mapHeight) {
                // The freeze toggle needs its key, unlocked bit 32, and a move other than 79, 76
                // or 81.
                if (this.animId != 79 && this.animId != 76 && this.animId != 81 && (MainCanvas.keysPressed & 0x80000) != 0 && (unlockedMoves & 32) != 0) {
                    this.toggleFreeze();
                }
            } else {
                this.hp = 0;

                this.setAnim(36);

                this.state = 9;
            }
        }

        // In fight mode (0x80000), all input goes through updateFight instead of the walk state
        // machine below.
        if (this.state != 9 && (this.flags & 0x80000) != 0) {
            boolean upright = true;

            if (this.state == 40 || (this.flags & 0x20000) != 0) {
                upright = false;
            }

            // Fight mode uses the headroom check unless the player is in the low guard state 40 or
            // the low stance; on failure the last good position is restored before updateFight
            // runs.
            if (!this.canStand(upright)) {
                this.posX = this.data[1];
                this.posY  = this.data[2];
            }

            this.updateFight();

            if (this.animId == 107) {
                // Animation 107 is the fight idle; the player is snapped to the nearest tile edge
                // there.
                this.posX = (this.posX + 2048) >> 12 << 12;
            }

            return;
        }

        // Walking states: 0 play then go to subState, 1 stand, 2 step, 3 run, 4 crouch step, 5
        // crouch walk, 6 step off an edge, 7 fall, 8 jump, 9 dead, 10 hang from a ledge, 11 grab a
        // rope.
        switch (this.state) {
        case 0:
            if (this.isFrameDone()) {
                this.state = this.subState;
            }

            break;

        case 1:
            this.updateStand();

            break;

        case 2:
            this.updateStep();

            break;

        case 3:
            this.updateRun();

            break;

        case 4:
            this.updateCrouchStep();

            break;

        case 5:
            this.updateCrouchWalk();

            break;

        case 6:
            this.updateStepOff();

            break;

        case 7:
            this.updateFall();

            break;

        case 8:
            this.updateJumping();

            break;

        case 9:
            this.updateDead();

            break;

        case 10:
            this.updateHang();

            break;

        case 11:
            this.updateRopeGrab();

            break;

        default:
            break;
        }
    } // updatePlayer()

    private void setStateAndSub(int anim, int st) {
        // State 0 lets the animation play to its end, after which updatePlayer switches to st;
        // setStateAndSub(13, 1) plays animation 13 and then stands.
        this.setAnim(anim);
        this.state    = 0;
        this.subState = st;
    }

    private void keepOnFloor() {
        // Keeps moves that lunge forward from leaving the floor: if either floor tile under the
        // feet is missing, the last good position is restored. Not applied on a rope or while
        // 0x100000 is set.
        if ((this.flags & 262144) != 0) {
            return;
        }

        if ((this.flags & 1048576) != 0) {
            return;
        }

        int col = (this.posX + 2048) >> 12;
        int row = this.posY >> 12;

        if (!isGround(tileAt(col, row + 1)) || !isGround(tileAt(col - 1, row + 1))) {
            this.posX = this.data[1];
            this.posY  = this.data[2];
        }
    }

    private void findGround() {
        // Skipped while data[0] is non-zero, which for the player holds the height of a rope or
        // platform being ridden.
        if (this.data[0] != 0) {
            return;
        }

        int col = (this.posX + 2048) >> 12;
        int row = this.posY >> 12;

        int leftTile;
        int rightTile;

        // move down to the first ground tile
        while (true) {
        	leftTile = tileAt(col - 1, row);
        	rightTile = tileAt(col, row);

            if (isGround(leftTile) || isGround(rightTile)) {
                break;
            }

            ++row;

            if (row >= MainCanvas.mapHeight - 1) {
                break;
            }
        }

        // then up to the top of it
        do {
            leftTile = tileAt(col - 1, row);
            rightTile = tileAt(col, row);

            if (!isGround(leftTile) && !isGround(rightTile)) {
                break;
            }

            --row;

            if (row <= 0) {
            	break;
            }
        } while (true);

        // The feet end one pixel above the next row. Starting in row 5 with ground at row 8, the
        // scan stops at 8, climbs to row 7, and posY becomes 7 * 4096 + 3840.
        this.posY = (row << 12) + 3840;
    }

    private void fallBack() {
        // Restores the last good position when the player no longer fits, then switches the move
        // into a recovery animation: 18 in the low guard, 107 normally, 56 on a rope, and clears
        // any queued move.
        if (this.canStand(this.state != 40)) {
            return;
        }

        this.posX = this.data[1];
        this.posY  = this.data[2];

        if (this.state == 40) {
            this.subState  = 18;

            this.setAnim(this.subState);
        } else if ((this.flags & 262144) == 0) {
            this.subState  = 107;
        } else {
            this.subState  = 56;
        }

        this.setAnim(this.subState);

        this.state    = 27;
        this.data[6]  = -1;
        this.data[7]  = -1;
    }

    private boolean tryAttack() {
        // Handles moves that start from the direction keys while in fight mode: back and forward
        // attacks, dash continuation and edge stops. Returns true when a move was chosen or is
        // continuing, which tells updateFight to skip the stance handlers.
        int attack   = -1;

        if ((this.flags & 0x40000) != 0) {
            return false;
        }

        if (this.state == 45) {
            return false;
        }

        if (this.animId == 103) {
            return false;
        } else if (this.animId == 79) {
            return false;
        } else if (this.animId == 77) {
            return false;
        }

        if (backHeld()) {
            // A back key starts a back move unless an enemy behind is in reach and not down: 10
            // after the dash 8, 68 with 5 tiles of room ahead and an enemy ahead in reach, or 67
            // when off the ground or with 3 tiles of room behind.
            if (leftTarget == null || leftTarget.state == 4 || leftTarget.state == 5 || this.data[13] != 1) {
                if (this.animId == 8) {
                    attack = 10;
                } else if (this.data[14] == 1 && this.canAttackFrom(5, false)) {
                    attack = 68;
                } else if (this.data[0] == this.posY || this.canAttackFrom(3, false)) {
                    attack = 67;
                }
            }
        } else if (forwardHeld()) {
            // A forward key starts the dash 66, or chains 66 into 8; releasing both keys during 8
            // ends it with 10.
            if (rightTarget == null || rightTarget.state == 4 || rightTarget.state == 5 || this.data[14] != 1) {
               if (this.animId != 66 && this.animId != 8) {
                  attack = 66;
               } else {
                  attack = 8;
               }
            }
        } else if (this.animId == 8) {
            attack = 10;

            this.setAnim(107);
        }

        int posXTile;

        // A dash 8 that reaches a missing floor tile ahead, while not on a rope or platform, is
        // cut short to 10 and the player is snapped to the current column.
        if (this.animId == 8 && this.data[0] != this.posY && !isGround(tileAt((posXTile = (this.posX + 2048) >> 12) + ((this.flags & 1) == 0 ? 1 : -2), (this.posY >> 12) + 1))) {
            attack = 10;

            this.setAnim(107);

            this.posX = posXTile << 12;
        }

        // With no move chosen, a finished 66, 67, 68 or 8 returns to the fight idle on the ground.
        if (attack == -1) {
            if (this.isFrameDone() && (this.animId == 66 || this.animId == 67 || this.animId == 68 || this.animId == 8)) {
                this.findGround();

                this.subState = 107;

                this.setAnim(this.subState);
            }

            return false;
        }

        this.fallBack();

        // A new move only replaces the current one from the idle 107 or when the current animation
        // has ended.
        if (this.animId == 107 || this.isFrameDone()) {
            Actor actor;

            if (attack == 67) {
                for (int i = 0; i < MainCanvas.actorCount; i++) {
                    // A flying hazard close behind is hit with the special back attack instead
                    // of a plain turn.
                    if ((actor = MainCanvas.actors[i]).type == 196621 && actor.isNear(4) && !this.faces(actor) && Math.abs(this.posX - actor.posX) < 16384 && Math.abs(this.posY - actor.posY) < 12288) {
                        this.startAttack(27, 74, 0, 4);

                        return true;
                    }
                }
            }

            // Pressing back again during the back move 67 (or from stance 27) turns the player
            // around and dashes forward instead.
            if (attack == 67 && (this.animId == attack || this.state == 27)) {
                attack = 66;

                this.flags ^= 1;
            }

            if (this.data[0] != this.posY) {
                this.findGround();
            }

            this.subState = attack;

            this.setAnim(this.subState);
        }

        // Moves from the direction keys clear the combo history and any queued move.
        keyIndex = -1;
        keyChanged = false;

        this.data[6] = -1;
        this.data[7] = -1;

        return true;
    }

    // damage dealt to the left (data[9]) and right (data[10]) target by a move
    private void setMoveDamage(int move) {
        // Fills data[9]/data[10] with the damage a move deals to the target behind and in front.
        // Negative values stun instead of simply damaging, 1000 is the dash strike and 1 marks the
        // stun-and-hold moves.
        this.data[9]  = 0;
        this.data[10] = 0;

        switch (move) {
        case 69:
            this.data[10] = 10;

            break;

        case 70:
            this.data[10] = 14;

            break;

        case 71:
            this.data[10] = 14;

            break;

        case 72:
            this.data[10] = 28;

            break;

        case 73:
            this.data[9] = 10;

            break;

        case 74:
            this.data[9] = -4;

            break;

        case 75:
            this.data[10] = -6;

            break;

        case 76:
            this.data[10] = 1000;

            break;

        case 78:
            this.data[9]  = -10;
            this.data[10] = -10;

            break;

        case 81:
            this.data[10] = 1;

            break;

        case 102:
            this.data[10] = 1;

            break;

        case 104:
            this.data[10] = -14;

            break;

        default:
            break;
        }

        // Only targets in reach (value 1) can be hit; 78 with only the front enemy in reach keeps
        // -10 for it and 0 behind.
        if (this.data[13] != 1) {
            this.data[9] = 0;
        }

        if (this.data[14] != 1) {
            this.data[10] = 0;
        }
    } // setMoveDamage()

    private boolean isCounterable(int move) {
        // Counters are never allowed while a combo key is recorded, and never against the moves
        // listed here.
        if (keyIndex >= 1) {
        	return false;
        }

        if (move != 77 && move != 73 && move != 78 && move != 79 && move != 102 && move != 75 && move != 81 && move != 104) {
        	return true;
        }

        return false;
    }

    public final boolean faces(Actor other) {
        // An enemy at exactly the same x counts as not faced on either side.
        if ((this.flags & 1) != 0) {
            if (other.posX < this.posX) {
                return true;
            }
        } else {
            if (other.posX > this.posX) {
                return true;
            }
        }

        return false;
    }

    public final void turnToward(Actor other) {
        if (!this.faces(other)) {
            this.flags ^= 1;
        }
    }

    private void tryEnemyCounter(Actor enemy) {
        // An enemy in its wind-up animation 92 to 94 never counters.
        if (enemy.animId == 92 || enemy.animId == 93 || enemy.animId == 94) {
        	return;
        }

        int ok  = 0;

        // data[12] is the enemy's counter chance in percent, rolled once per hit frame.
        if (isCounterable(this.animId) && chance(enemy.data[12])) {
            ok = 1;
        }

        // With combo assist on, five attack or five forward starts in a row always allow a
        // counter.
        if ((attackStreak >= 5 || forwardStreak >= 5) && MainCanvas.comboAssist != 0) {
            ok = 1;
        }

        // The counter only happens if the enemy faces the player.
        if (ok != 0 && enemy.faces(this)) {
            this.attackTarget(enemy);
        }
    }

    private void checkCounters() {
        // Runs on the hit frame before chooseAttack; nothing can counter during the freeze.
        if (isPaused) {
            return;
        }

        this.setMoveDamage(this.animId);

        if (this.data[9] != 0) {
            this.tryEnemyCounter(leftTarget);
        }

        if (this.data[10] != 0) {
            this.tryEnemyCounter(rightTarget);
        }
    }

    /**
     * Applies one target's share of the current move. reach must be 1, and enemies already dying
     * (5), dead (10) or stunned (6) are skipped.
     */
    private void strike(Actor enemy, int reach, int damage, boolean knockback) {
        if (damage == 0) {
            return;
        }

        if (enemy == null) {
            return;
        }

        if (enemy.state == 5) {
            return;
        }

        if (enemy.state == 10) {
            return;
        }

        if (enemy.state == 6) {
            return;
        }

        if (enemy.state == 14 && this.animId == 70) {
            return;
        }

        if (reach != 1) {
            return;
        }

        // Moves 81 and 102 on the front enemy put it into stun state 14 for 70 ticks and keep at
        // least 1 hp so it survives until a finisher.
        if (enemy == rightTarget && (this.animId == 81 || this.animId == 102)) {
            enemy.state = 14;

            if (enemy.hp <= 0) {
                enemy.hp = 1;
            }

            enemy.data[10] = 70;

            return;
        }

        // An enemy on a rope takes stun hits as plain damage without knockback.
        if (enemy.state == 11 && damage < 0) {
        	damage = -damage;
        	knockback = false;
        }

        // The dash strike refills power by half the enemy's remaining health, capped at 100, and
        // sends 1000 through applyHit.
        if (damage == 1000) {
            this.data[5] += enemy.hp >> 1;

            if (this.data[5] > 100) {
                this.data[5] = 100;
            }

            enemy.applyHit(damage, knockback);
        } else if (enemy.state != 4 && enemy.animId != 68 && enemy.animId != 90 && enemy.animId != 97) {
            // Enemies already down or playing 68, 90 or 97 are not hit. Negative damage stuns for
            // 21 ticks after 74, 75 or a rope attack, 35 after 59, else 70, and moves 74/75 turn
            // the enemy toward the player.
            if (damage < 0) {
            	damage = -damage;

                enemy.state  = 6;
                this.flags |= -1073741824;

                if (this.animId == 74 || this.animId == 75 || (this.flags & 262144) != 0) {
                    enemy.setTimer(21);
                } else {
                    enemy.setTimer(70);
                }

                if (this.animId == 59) {
                    enemy.setTimer(35);
                }

                if (this.animId == 75 || this.animId == 74) {
                    enemy.turnToward(this);
                }
            }

            // Damage is capped at the remaining health before it refills power: 28 damage on an
            // enemy with 20 hp counts as 20 and adds 10 power.
            if (damage > enemy.hp) {
            	damage = enemy.hp;
            }

            this.data[5] += damage >> 1;

            if (this.data[5] > 100) {
                this.data[5] = 100;
            }

            // Kind 5 enemies only take damage while stunned (state 14) or from the throw 79; the
            // hit reaction still plays.
            if (enemy.data[8] == 5 && enemy.state != 14 && this.animId != 79) {
            	damage = 0;
            }

            enemy.applyHit(damage, knockback);
        }

        if (this.animId == 72) {
            enemy.setTimer(21);
        }
    }//strike()

    /**
     * Runs on a move's hit frame: works out the move's damage both ways, applies it to leftTarget
     * and rightTarget, and sends some moves to MainCanvas.addCount when any target was in reach
     * and took damage.
     */
    private void chooseAttack() {
        this.data[9]  = 0;
        this.data[10] = 0;

        boolean knockback = false;

        this.setMoveDamage(this.animId);

        if (this.animId == 71 || this.animId == 104) {
            knockback = true;
        }

        this.strike(leftTarget, this.data[13], this.data[9], knockback);
        this.strike(rightTarget, this.data[14], this.data[10], knockback);

        if (this.data[13] == 1 && this.data[9] != 0 || this.data[14] == 1 && this.data[10] != 0) {
            switch (this.animId) {
            case 78:
                MainCanvas.addCount(98);

                break;

            case 81:
                MainCanvas.addCount(97);

                break;

            case 102:
                MainCanvas.addCount(100);

                break;

            case 104:
                MainCanvas.addCount(104);

                break;

            default:
                break;
            }
        }
    }

    /**
     * Queues move as the next animation and nextState as the stance to use after it; updateCombat
     * applies both when the current move ends. keyIdx is the combo slot being filled and keyType
     * the key used.
     */
    private void startAttack(int nextState, int move, int keyIdx, int keyType) {
        // While time is frozen only the basic attacks may start.
        if (isPaused && move != 69 && move != 72 && move != 74 && move != 75 && move != 66 && move != 67 && move != 68 && move != 71) {
            return;
        }

        this.data[6] = nextState;
        this.data[7] = move;
        hitTimer          = 0;

        if (keyIdx == -1) {
            keyIndex = -1;
            keyChanged = false;
        } else {
            // keyIdx 1 with keyType 6 stores 6 in keyBuf[1], clears keyBuf[2] and sets keyIndex to
            // 2.
            keyIndex = keyIdx + 1;
            keyBuf[keyIdx]       = keyType;
            keyBuf[keyIndex]     = 0;
            // keyChanged marks that the queued state differs from the current stance.
            keyChanged = nextState != this.data[8];
        }

        if (keyType == 5) {
            ++attackStreak;
        } else {
            attackStreak = 0;
        }

        if (keyType == 6) {
            ++forwardStreak;
        } else {
            forwardStreak = 0;
        }
    }

    private boolean backHeld() {
        // Back and forward are relative to facing: key bits 0x1010 are left and 0x2040 right; the
        // held versions read keysHeld, the pressed versions keysPressed.
        if ((this.flags & 1) == 0) {
            if ((MainCanvas.keysHeld & 0x1010) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if ((MainCanvas.keysHeld & 0x2040) != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean forwardHeld() {
        if ((this.flags & 1) != 0) {
            if ((MainCanvas.keysHeld & 0x1010) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if ((MainCanvas.keysHeld & 0x2040) != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean backPressed() {
        if ((this.flags & 1) == 0) {
            if ((MainCanvas.keysPressed & 0x1010) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if ((MainCanvas.keysPressed & 0x2040) != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean forwardPressed() {
        if ((this.flags & 1) != 0) {
            if ((MainCanvas.keysPressed & 0x1010) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if ((MainCanvas.keysPressed & 0x2040) != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean attackKey() {
        // The fight attack keys are 0x4020; outside fight the stand and walk code also accepts bit
        // 1.
        if ((MainCanvas.keysPressed & 0x4020) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean asideForwardPressed() {
        // Keys 2 and 8 are the sideways inputs, again taken relative to facing.
        if ((this.flags & 1) != 0) {
            if ((MainCanvas.keysPressed & 2) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if ((MainCanvas.keysPressed & 8) != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean asideBackPressed() {
        if ((this.flags & 1) != 0) {
            if ((MainCanvas.keysPressed & 8) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if ((MainCanvas.keysPressed & 2) != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean canTakeInput() {
        // Decides whether a new input may be read this tick. Move 77 never accepts input, the
        // counter 104 only for 10 ticks after lastTime, a queued 66 always, any other queued move
        // never; otherwise input is read in the fight idles 107 and 65, or during the last five
        // frames of a move.
        if (this.animId == 77) {
            return false;
        } else if (this.animId == 104) {
            if (MainCanvas.tickCount - lastTime < 10) {
                return true;
            } else {
                return false;
            }
        } else if (this.data[6] == 66) {
            return true;
        } else if (this.data[6] != -1) {
            return false;
        }

        if (this.animId == 107 || this.animId == 65) {
            return true;
        }
        else if (this.frame + 5 >= this.anim.frameCount(this.animId)) {
            return true;
        }

        return false;
    }

    private void updateStance27() {
        // Stance with no enemy in reach in front: the attack key chains 69 into 71.
        switch (this.state) {
        case 27:
            if (this.attackKey()) {
                this.startAttack(28, 69, 0, 5);
            }

            break;

        case 28:
            if (this.attackKey()) {
                this.startAttack(29, 71, 1, 5);
            }

            break;

        default:
            break;
        }

        // The sideways key steps or climbs when nothing is in front, or turns and does so when
        // nothing is behind.
        if (this.asideForwardPressed() && this.data[14] == 3) {
            this.clearKeys();
            this.tryStep();

            return;
        } else if (this.asideBackPressed() && this.data[13] == 3) {
            this.flags ^= 1;

            this.clearKeys();
            this.tryStep();
        }
    } // updateStance27()

    private boolean tryDash() {
        // Starts the dash strike 76 (state 45) on an enemy lying down (state 4) when the attack
        // key is pressed. An enemy ahead must be in reach or near; an enemy behind is used only
        // when the front is not in reach, by swapping the targets and turning. data[10] = 30 keeps
        // the victim down during the dash.
        updateTargets();

        if (rightTarget != null && rightTarget.data[8] != 8) {
            if (rightTarget.state == 4 && rightTarget.animId != 90 && this.data[14] != 3 && this.attackKey()) {
                this.subState = 76;
                this.state    = 45;

                rightTarget.data[10] = 30;
                this.data[6]  = -1;
                this.data[7]  = -1;

                return true;
            }
        }

        if (leftTarget != null && leftTarget.data[8] != 8 && this.data[14] != 1) {
            if (leftTarget.state == 4 && leftTarget.animId != 90 && this.data[13] != 3 && this.attackKey()) {
                // Swapping makes the enemy behind the new front target so the state 45 code can
                // follow rightTarget.
                this.data[13] = this.data[14];
                this.data[14] = 1;

                Actor swap = leftTarget;
                leftTarget = rightTarget;
                rightTarget = swap;

                rightTarget.data[10] = 30;
                this.flags    ^= 1;

                this.subState   = 76;
                this.state      = 45;

                return true;
            }
        }

        return false;
    }

    // returns unlocked when the move given by bit is unlocked, else locked
    private int unlockedOr(int unlocked, int locked, int bit) {
        // unlockedOr(33, 31, 4) gives 33 with bit 4 unlocked and 31 without.
        if ((unlockedMoves & bit) == 0) {
            return locked;
        }

        return unlocked;
    }

    private void updateStance31() {
        // Stance with an enemy in reach in front. A front enemy stunned in state 14 gets the
        // finisher 103 (bit 16) or the push 75.
        if (rightTarget != null && this.data[14] == 1 && rightTarget.state == 14) {
            if ((unlockedMoves & 16) != 0 && this.attackKey()) {
                this.startAttack(31, 103, 0, 5);
                MainCanvas.addCount(101);

                return;
            } else if (this.forwardHeld()) {
                this.startAttack(31, 75, 0, 6);

                return;
            }
        }

        if (rightTarget != null && rightTarget.animId == 74) {
            return;
        }

        // Shortly after a low sweep ending (key types 9 or 10 in the first slot) the finisher is
        // also offered through bit 256.
        if (hitTimer > 0 && (keyBuf[0] == 10 || keyBuf[0] == 9)) {
            if ((unlockedMoves & 256) != 0 && this.attackKey()) {
                this.startAttack(31, 103, 1, 5);
                MainCanvas.addCount(105);

                return;
            } else if (this.forwardHeld()) {
                this.startAttack(31, 75, 1, 6);

                return;
            }
        }

        // An enemy ahead facing away is pushed with 75 on either key.
        if (this.attackKey() || this.forwardHeld()) {
            if (!rightTarget.faces(this)) {
                this.startAttack(31, 75, 0, 5);

                return;
            }
        }

        // With an enemy also in reach behind, back hits it with 74 and the sideways back key
        // queues 277, which updateCombat turns into a turn plus 77.
        if (leftTarget != null && this.data[13] == 1) {
            if (this.backPressed()) {
                this.startAttack(31, 74, 0, 4);

                return;
            } else if (this.asideBackPressed()) {
                this.startAttack(32, 277, 0, 9);
            }
        }

        // While the front enemy is not winding up, the combo table below runs from states 32, 33,
        // 34 and 37, and otherwise starts 69 or 71; states 38 and 39 use the second table.
        if (rightTarget.animId != 92 && rightTarget.animId != 93 && rightTarget.animId != 94 && this.state != 38 && this.state != 39) {
            switch (this.state) {
            case 32:
                if (this.attackKey()) {
                    // With bit 4, 69 followed by the attack key leads to state 33, whose next
                    // attack is the throw 79; without it the combo returns to 31.
                    this.startAttack(this.unlockedOr(33, 31, 4), 72, 1, 5);

                    return;
                } else if (this.forwardPressed()) {
                    this.startAttack(31, 71, 1, 6);

                    return;
                }

                break;

            case 33:
                if (this.attackKey()) {
                    this.startAttack(31, 79, 2, 5);

                    return;
                }

                break;

            case 34:
                if (this.attackKey()) {
                    this.startAttack(this.unlockedOr(37, 31, 8), 72, 1, 5);

                    return;
                } else if (this.forwardPressed()) {
                    this.startAttack(31, 70, 1, 6);

                    return;
                }

                break;

            case 37:
                if (this.forwardPressed()) {
                    this.startAttack(31, 102, 2, 6);

                    return;
                }

                break;

            default:
                break;
            } // end of switch (this.state)

            if (this.attackKey()) {
                this.startAttack(32, 69, 0, 5);

                return;
            } else if (this.forwardHeld()) {
                this.startAttack(34, 71, 0, 6);

                return;
            } else if (this.asideForwardPressed()) {
                this.startAttack(32, 77, 0, 10);
            }

            return;
        }

        // Against an enemy winding up (92 to 94) the player has a separate chain: 70 then 75, or
        // 71 then 81.
        switch (this.state) {
        case 31:
            if (this.attackKey()) {
                this.startAttack(38, 70, 0, 5);

                return;
            } else if (this.forwardPressed()) {
                this.startAttack(39, 71, 0, 6);
            }

            break;

        case 38:
            if (this.forwardPressed()) {
                this.startAttack(31, 75, 1, 6);
            }

            break;

        case 39:
            if (this.attackKey()) {
                this.startAttack(31, 81, 1, 5);
            }

            break;

        default:
            break;
        }
    }

    private void updateStance41() {
        // Stance with an enemy in reach behind only: the attack key turns into the back hit 73
        // when nothing is in front, otherwise 69.
        if (this.attackKey()) {
            if (this.data[14] == 3) {
                this.startAttack(31, 73, 0, 5);
            } else {
                this.startAttack(41, 69, 0, 5);
            }

            return;
        } else if (this.backPressed()) {
            this.startAttack(41, 74, 0, 4);

            return;
        } else if (this.forwardHeld()) {
            this.startAttack(41, 66, 0, 6);

            return;
        } else if (this.asideBackPressed()) {
            this.startAttack(31, 277, 0, 9);
        }
    }

    // data[13] / data[14]: 1 = in reach, 2 = near, 3 = none (left / right target)
    private void updateTargets() {
        // Both sides start as none. A side is dropped entirely if any floor tile between the
        // player and that enemy is not ground, so enemies across a gap cannot be fought.
        this.data[13]  = 3;
        this.data[14] = 3;

        if (leftTarget != null) {
        	int from = leftTarget.posX >> 12;
        	int to = this.posX >> 12;
        	int row = this.posY >> 12;

        	if (from > to) {
        		int t = from;
        		from = to;
        		to = t;
        	}

            for (int i = from; i < to; i++) {
                if (tileAt(i, row + 1) != 8) {
                    leftTarget = null;
                }
            }
        }

        if (leftTarget != null) {
        	int dist;

            // Distances are in pixels: 40 pixels away is in reach, 60 near, 100 none.
            if ((dist = Math.abs(leftTarget.posX - player.posX) >> 8) < 50) {
                this.data[13] = 1;
            } else if (dist < 90) {
                this.data[13] = 2;
            }
        }

        if (rightTarget != null) {
        	int from = rightTarget.posX >> 12;
        	int to = this.posX >> 12;
        	int row = this.posY >> 12;

        	if (from > to) {
        		int t = from;
            	from = to;
            	to = t;
            }

            for (int i = from; i < to; i++) {
                if (tileAt(i, row + 1) != 8) {
                    rightTarget = null;
                }
            }
        }

        if (rightTarget != null) {
        	int dist = Math.abs(rightTarget.posX - player.posX) >> 8;

            if (dist < 50) {
                this.data[14] = 1;

                return;
            } else if (dist < 90) {
                this.data[14] = 2;
            }
        }
    }

    private void updateStances() {
        // An enemy lying down counts as none for the stance choice.
        if (leftTarget != null && leftTarget.state == 4) {
            this.data[13] = 3;
        }

        if (rightTarget != null && rightTarget.state == 4) {
            this.data[14] = 3;
        }

        // When either side's classification changes, the queued move is dropped so a combo for the
        // old layout does not fire.
        if (this.data[11] != this.data[13] || this.data[12] != this.data[14]) {
            this.data[6]  = -1;
            this.data[7]  = -1;
        }

        this.data[11] = this.data[13];
        this.data[12] = this.data[14];

        // Front in reach gives stance 31 whatever is behind; otherwise behind in reach gives 41;
        // otherwise 27.
        switch (this.data[13]) {
        case 3:
            switch (this.data[14]) {
            case 1:
                this.data[8] = 31;

                break;

            case 2:

            case 3:
                this.data[8] = 27;

                break;

            default:
                break;
            }

            break;

        case 1:
            switch (this.data[14]) {
            case 1:
                this.data[8] = 31;

                break;

            case 2:

            case 3:
                this.data[8] = 41;

                break;

            default:
                break;
            }

            break;

        case 2:
            switch (this.data[14]) {
            case 1:
                this.data[8] = 31;

                break;

            case 2:

            case 3:
                this.data[8] = 27;

                break;

            default:
                break;
            }

            break;

        default:
            break;
        }
    } // updateStances()

    private boolean isIdleReady() {
        // True in the fight idle 107 or when a finished move was one of 65, 67, 66 or 77. Any
        // other finished move is first put on the ground and switched to 65, so this returns true
        // on a later tick.
        if (this.animId == 107) {
            return true;
        } else if (this.isFrameDone()) {
            this.findGround();

            if (this.animId == 65 || this.animId == 67 || this.animId == 66 || this.animId == 77) {
                return true;
            }

            this.setAnim(65);
        }

        return false;
    }

    private void updateCombat() {
        // Fight-mode handling away from ropes: block recoil, dash approach, blocking, hit frames,
        // applying the queued move, and finally the stance input handlers.
        int move;
        int oldX;

        // State 46 is the recoil after blocking an enemy attack: animation 86, then the block pose
        // 85 in stance 27 with lastTime set, which opens the 10-tick counter window.
        if (this.state == 46) {
            this.subState = 86;

            this.setAnim(this.subState);

            this.data[6]  = -1;
            this.data[7]  = -1;

            if (this.isFrameDone()) {
                this.state = 27;

                this.setAnim(85);

                lastTime = MainCanvas.tickCount;
            }

            return;
        } else if (this.state != 45 && this.animId != 103 && this.animId != 79 && this.animId != 77) {
            this.tryDash();
        }

        // These moves move the player through frame offsets and are checked against walls every
        // tick.
        if ((move = this.animId) == 77 || move == 70 || move == 71 || move == 69 || move == 87 || move == 86 || move == 74 || move == 79 || move == 67 || move == 66 || move == 104) {
            this.fallBack();
        }

        // During the dash the player closes in with 66 when more than 50 pixels away, backs off
        // with 67 when under 16, and strikes with 76 in between. When 76 ends, the enemy is set to
        // state 10 and the player gains 10 power.
        if (this.state == 45 && rightTarget != null && rightTarget.state == 4) {
            if (Math.abs(this.posX - rightTarget.posX) > 12800) {
                this.setAnim(66);

                return;
            } else if (Math.abs(this.posX - rightTarget.posX) < 4096) {
                this.setAnim(67);

                return;
            }

            this.setAnim(76);

            if (this.isFrameDone()) {
                this.subState  = 107;
                this.state     = 31;

                this.data[6] = -1;

                this.setAnim(this.subState);

                this.data[5] += 10;
                if (this.data[5] > 100) {
                    this.data[5] = 100;
                }

                rightTarget.state = 10;
            }

            return;
        } else if (this.animId == 85 && (MainCanvas.keysHeld & 0x404) != 0) {
            this.data[6] = -1;

            this.subState = 85;

            this.setAnim(this.subState);

            attackStreak = 0;
            forwardStreak = 0;

            return;
        } else if (this.isIdleReady() && (MainCanvas.keysPressed & 0x404) != 0) {
            this.data[6] = -1;

            this.subState = 85;

            this.setAnim(this.subState);

            attackStreak = 0;
            forwardStreak = 0;

            return;
        }

        // A back move with an enemy somewhere behind and none in reach in front turns the player
        // round into the idle.
        if (this.subState == 67 && this.data[13] != 3 && this.data[14] != 1) {
            this.flags ^= 1;

            this.data[6] = -1;

            this.subState = 107;

            this.setAnim(this.subState);

            return;
        }

        this.updateStances();

        // hits land on a fixed frame of each attack
        if (this.frameTimer == 0) {
            if (this.animId == 76) {
                if (this.frame == 0) {
                    this.chooseAttack();
                }
            } else if (this.animId == 78) {
                if (this.frame == 4) {
                    if (leftTarget != null) {
                        leftTarget.turnToward(this);
                    }

                    if (rightTarget != null) {
                        rightTarget.turnToward(this);
                    }

                    this.checkCounters();

                    this.chooseAttack();
                }
            } else if (this.animId == 81) {
                if (this.frame == 5) {
                    this.checkCounters();

                    this.chooseAttack();
                }
            } else if (this.animId == 104) {
                if (this.frame == 4) {
                    this.checkCounters();

                    this.chooseAttack();
                }
            } else if (this.animId == 102) {
                if (this.frame == 6) {
                    this.checkCounters();

                    this.chooseAttack();
                }
            } else if (this.frame == 2) {
                this.checkCounters();

                this.chooseAttack();
            }
        }

        // When a move ends with nothing queued, the player waits up to 5 ticks in the grace window
        // before settling into the stance; keyIndex becomes 0 with an enemy in reach and -1
        // without.
        if (this.isIdleReady()) {
            if (this.data[6] == -1) {
                this.subState = 107;

                if (hitTimer <= 0) {
                    this.state = this.data[8];

                    if (this.data[13] != 1 && this.data[14] != 1) {
                        keyIndex = -1;
                        keyChanged = false;
                    } else {
                        keyIndex = 0;
                        keyChanged = true;
                    }

                    hitTimer = 5;
                } else {
                    --hitTimer;
                }
            } else {
                // The queued move and stance take over and the grace window restarts at 5.
                this.state    = this.data[6];
                this.subState   = this.data[7];
                hitTimer        = 5;

                // The finisher on a kind 8 enemy turns into a counter and a chase. On others it
                // slows the game (frameRate 2), focuses the camera on the enemy, starts its 3-tick
                // finish (state 16), and places the player 2 tiles from it with the enemy turned
                // toward the player.
                if (this.subState == 103) {
                    if (rightTarget.data[8] == 8) {
                        rightTarget.state       = 2;
                        rightTarget.subState       = 0;
                        rightTarget.data[10]  = 1;
                        rightTarget.flags      &= 0x3fffffff;

                        this.attackTarget(rightTarget);
                    } else {
                        MainCanvas.frameRate     = 2;
                        MainCanvas.focus = rightTarget;

                        if (MainCanvas.popupState != 2) {
                            MainCanvas.popupState = 1;
                        }

                        rightTarget.state       = 16;
                        rightTarget.data[10]  = 3;

                        oldX = rightTarget.posX;

                        if ((this.flags & 1) != 0) {
                            this.posX = rightTarget.posX + 8192;

                            rightTarget.flags &= -2;
                        } else {
                            this.posX = rightTarget.posX - 8192;
                            rightTarget.flags |= 1;
                        }

                        if (!rightTarget.canStand(true)) {
                            if (this.posX < rightTarget.posX) {
                                this.posX = oldX + 8192;
                            } else {
                                this.posX = oldX - 8192;
                            }

                            rightTarget.posX = oldX;
                        }
                    }
                }

                // The throw sets the enemy to state 12, empties its health unless it is kind 8,
                // and moves it 3.5 tiles to the side the player faces, facing the same way as the
                // player; if the enemy cannot stand there, its old x is restored and the player is
                // moved instead.
                if (this.subState == 79) {
                    MainCanvas.frameRate = 2;
                    MainCanvas.focus = rightTarget;

                    if (MainCanvas.popupState != 2) {
                        MainCanvas.popupState = 1;
                    }

                    rightTarget.state = 12;

                    if (rightTarget.data[8] != 8) {
                        rightTarget.hp = 0;
                    }

                    oldX = rightTarget.posX;

                    if ((this.flags & 1) != 0) {
                        rightTarget.posX = this.posX - 14336;

                        rightTarget.flags |= 1;
                    } else {
                        rightTarget.posX = this.posX + 14336;

                        rightTarget.flags &= -2;
                    }

                    if (!rightTarget.canStand(true)) {
                        if (this.posX < rightTarget.posX) {
                            this.posX = oldX - 14336;
                        } else {
                            this.posX = oldX + 14336;
                        }

                        rightTarget.posX = oldX;
                    }
                }

                this.data[6] = -1;
                this.data[7] = -1;
            }

            // After the sideways move 77 the player turns, re-reads targets and stances, and an
            // enemy behind with its back turned, not stunned and not of kind 1, 2 or 6, is forced
            // into fight subState 12.
            if (this.animId == 77) {
                this.flags ^= 1;

                this.subState = 107;

                this.updateTargets();
                this.updateStances();

                hitTimer = 5;

                if (leftTarget != null) {
                    if (!leftTarget.faces(this)) {
                        if (leftTarget.state != 14) {
                            if (leftTarget.data[8] != 1 && leftTarget.data[8] != 2 && leftTarget.data[8] != 6) {
                                hitTimer           = 0;

                                keyIndex = -1;
                                keyChanged = false;

                                leftTarget.state = 3;
                                leftTarget.subState = 12;
                            }
                        }
                    }
                }
            }

            // Queued 73 and 277 are turn-plus-move entries: the player turns and plays 69 or 77.
            if (this.subState == 73) {
                this.flags ^= 1;
                this.subState = 69;
            }

            if (this.subState == 277) {
                this.flags ^= 1;
                this.subState = 77;
            }

            this.setAnim(this.subState);

            if (this.subState == 79) {
                MainCanvas.addCount(99);
            }
        }

        if (!this.canTakeInput()) {
            return;
        }

        // Records key type 1 in the current slot when the queued state differed from the stance.
        if (keyChanged) {
            if (keyIndex >= 0) {
                keyBuf[keyIndex] = 1;
            }
        }

        // Within 10 ticks of a block, with bit 128 unlocked, the attack key starts the counter 104
        // and closes the window.
        if (MainCanvas.tickCount - lastTime < 10 && this.attackKey() && (unlockedMoves & 128) != 0) {
            this.startAttack(this.state, 104, 0, 5);

            lastTime = 0;

            return;
        }

        switch (this.data[8]) {
        case 27:
            this.updateStance27();

            return;

        case 31:
            this.updateStance31();

            return;

        case 41:
            this.updateStance41();

            break;

        default:
            break;
        }
    } // updateCombat()

    private void updateRopeAttack() {
        // Fighting while hanging on a rope: the attack key plays 59, and 59, 55 and 61 return to
        // the rope fight idle 56 when they end.
        int move;

        if (this.isFrameDone() && ((move = this.animId) == 59 || move == 55 || move == 61)) {
            this.setAnim(56);
        }

        if (this.attackKey()) {
            this.setAnim(59);
        }
    }

    private void enterFight() {
        // Entering fight needs headroom; the low stance is cleared, fight mode set and the combo
        // history emptied.
        if (!this.canStand(true)) {
            return;
        }

        this.updateTargets();

        this.flags &= -131073;
        this.flags |= 524288;
        keyIndex = -1;

        this.state = 27;

        // The opening move is 69 unless an enemy in reach in front has its back turned, which
        // opens with 63.
        if (this.data[14] != 1 || rightTarget.faces(this)) {
            this.subState = 69;
        } else {
            this.subState = 63;
        }

        this.data[7]  = this.subState;
        this.data[6]  = -1;
        this.data[11] = -1;
        this.data[12] = -1;

        this.setAnim(this.subState);
    }

    public final void clearKeys() {
    	// Clearing the keys also clears fight mode (0x80000), so every caller leaves fight mode
    	// too.
    	this.flags    &= -524289;
        keyIndex = -1;
        keyChanged = false;

        keyBuf[0]      = 0;
        keyBuf[1]      = 0;
        keyBuf[2]      = 0;
    }

    /**
     * The player's fight-mode tick: possible exit, leaving via key bit 1, edge checks, the low
     * guard state 40, then tryAttack or the stance handlers, with a wall check at the end.
     */
    private void updateFight() {
        int agressive;
        int col;
        int row;

        // A pending exit waits for the current animation to end; if exitCombat keeps fight mode,
        // the tick continues.
        if (fireFlag && this.isFrameDone()) {
            fireFlag = false;

            exitCombat();

            if ((this.flags & 0x80000) == 0) {
                return;
            }
        }

        if ((this.flags & 0x40000) != 0 && (MainCanvas.keysPressed & 1) != 0) {
            this.clearKeys();
            this.setStateAndSub(47, 1);

            return;
        }

        // From the low guard idle 18, down drops off a ledge if possible and key bit 1 leaves
        // fight into the normal low stance.
        if (this.animId == 18) {
            if ((MainCanvas.keysPressed & 0x900) != 0 && this.tryLedge()) {
                this.clearKeys();

                return;
            } else if ((MainCanvas.keysPressed & 1) != 0) {
                this.clearKeys();

                this.flags |= 131072;
                this.state    = 1;

                this.setAnim(17);

                return;
            }
        }

        if (this.animId == 107 && (MainCanvas.keysPressed & 1) != 0) {
            this.clearKeys();
            this.setStateAndSub(63, 1);

            return;
        }

        col       = (this.posX + 2048) >> 12;
        row       = this.posY >> 12;

        if (this.state == 47) {
            this.setAnim(66);

            if (!this.isFrameDone()) {
                return;
            }

            this.state    = 27;
            this.subState = 107;
        }

        agressive = 0;

        // The lunging moves 71, 102 and 77 are exempt from the edge check and are held on the
        // floor by keepOnFloor at the end instead.
        if (this.animId == 71 || this.animId == 102 || this.animId == 77) {
            agressive = 1;
        }

        // Standing on an edge in fight mode (missing floor on either side, not on a rope or
        // platform) leaves fight through checkFall: a step that begins a move holds in state 47
        // and replays 66, otherwise the player stands.
        if (agressive == 0 && (this.animId != 77 || this.isFrameDone()) && (!isGround(tileAt(col, row + 1)) || !isGround(tileAt(col - 1, row + 1)))) {
            if ((this.flags & 262144) == 0) {
                if (this.data[0] != this.posY) {
                    if (this.checkFall(true) && this.state == 2) {
                        this.state       = 47;
                        keyIndex = -1;

                        return;
                    }

                   this.state = 1;
                   this.clearKeys();

                   return;
                }
            }
        }

        if (this.animId == 73 && this.isFrameDone()) {
            this.flags ^= 1;
        }

        this.updateTargets();

        if (this.animId == 107) {
            // Down from the fight idle starts the low guard: animation 14 queued with state 40 and
            // key type 8.
            if ((MainCanvas.keysPressed & 0x900) != 0 && this.state != 40) {
                if ((this.flags & 0x40000) == 0) {
                    this.setAnim(107);

                    this.startAttack(40, 14, 0, 8);
                }
            }
        }

        // In the low guard the combo history expires with hitTimer. When the guard animation ends:
        // back rolls back with 20 and turns, forward lunges with 22 then 23, up stands with 16,
        // and attack stands back up into the stance.
        if (this.state == 40) {
            if (hitTimer <= 0) {
                keyIndex = -1;
                keyChanged = false;
            } else {
                --hitTimer;
            }

            if (this.isFrameDone()) {
                switch (this.subState) {
                case 14:
                    this.subState = 18;

                    break;

                case 16:
                    this.state = this.data[8];

                    this.subState = 16;
                    this.data[6] = -1;
                    this.data[7] = -1;

                    break;

                default:
                    this.subState = 18;
                }

                if (this.backHeld()) {
                    this.subState = 20;
                    this.flags ^= 1;
                } else if (this.forwardHeld()) {
                    this.subState = 22;
                } else if ((MainCanvas.keysPressed & 0x404) != 0) {
                    if (this.canStand(true)) {
                        this.subState = 16;
                    }
                } else if (this.attackKey() && this.canStand(true)) {
                    this.state = this.data[8];

                    // The attack key right after the guard was entered (key type 8 still in the
                    // first slot) and with bit 2 unlocked plays the sweep 78 instead of standing
                    // up.
                    if (hitTimer > 0 && keyBuf[0] == 8 && (unlockedMoves & 2) != 0) {
                        this.startAttack(-1, -1, 1, 5);

                        this.subState = 78;
                    } else {
                        this.subState = 16;
                    }

                    this.data[6]  = -1;
                    this.data[7]  = -1;
                }
            }

            if (this.forwardHeld() && this.animId == 22 && this.frame >= 1) {
                this.subState = 23;
            }

            this.setAnim(this.subState);
        }

        // tryAttack handles direction-key moves first; only if it declines do the rope or ground
        // stance handlers run.
        if (this.state != 40 && !this.tryAttack()) {
            if ((this.flags & 0x40000) != 0) {
                this.updateRopeAttack();
            } else {
                this.updateCombat();
            }
        }

        this.fallBack();

        if (agressive != 0) {
            this.keepOnFloor();
        }
    }

    private void updateStand() {
    	// Idle standing outside fight, after snapping x to the nearest tile edge and checking for
    	// a fall. Up also satisfies both jump tests, so upright the step or climb forward wins.
    	int attack;
    	int up;
    	int down;
    	int left;
    	int right;
    	boolean jumpAhead;
    	boolean jumpBack;

    	if ((this.flags & 0x40000) != 0) {
            return;
        }

        this.posX = ((posX + 2048) >> 12) << 12;

        if (checkFall(true)) {
            return;
        }

        attack     = (MainCanvas.keysPressed & 0x4021) != 0 ? 1 : 0;
        up         = (MainCanvas.keysPressed & 0x0404) != 0 ? 1 : 0;
        down       = (MainCanvas.keysPressed & 0x0900) != 0 ? 1 : 0;
        left       = (MainCanvas.keysHeld & 0x1010) != 0 ? 1 : 0;
        right      = (MainCanvas.keysHeld & 0x2040) != 0 ? 1 : 0;
        jumpAhead  = wantsMove(MainCanvas.keysPressed, this.flags);
        jumpBack   = wantsMove(MainCanvas.keysPressed, this.flags ^ 1);
        this.target   = null;

        // A player who lacks headroom where it stands is forced into the low stance.
        if ((this.flags & 131072) == 0 && !this.canStand(true)) {
            this.flags |= 131072;
        }

        if ((this.flags & 131072) == 0) {
            // The standing animation is 2 when any target is on screen, else 0.
            if (leftTarget != null && leftTarget.isNear(4) || rightTarget != null && rightTarget.isNear(4)) {
                this.setAnim(2);
            } else {
                this.setAnim(0);
            }

            if (attack != 0) {
                this.enterFight();

                return;
            } else if (jumpAhead) {
                this.tryStep();

                return;
            } else if (jumpBack) {
                this.flags ^= 1;

                this.tryStep();

                return;
            } else if (down != 0) {
                this.flags |= 131072;

                this.setStateAndSub(13, 1);

                return;
            } else if (right != 0) {
                // A held direction that opposes facing turns with animation 3; one along facing
                // starts a step.
                if ((this.flags & 1) != 0) {
                    this.flags &= -2;

                    this.setStateAndSub(3, 1);
                } else {
                    this.state    = 2;
                    this.subState = 0;
                }
            } else if (left != 0) {
                if ((this.flags & 1) == 0) {
                    this.flags |= 1;

                    this.setStateAndSub(3, 1);
                } else {
                    this.state    = 2;
                    this.subState = 0;
                }
            }
        } else {
        	// In the low stance up stands only with headroom, down tries to drop off a ledge, and
        	// a held direction turns with 19 or crawls (state 4).
        	this.setAnim(17);

            if (attack != 0) {
            	this.enterFight();

                return;
            } else if (up != 0) {
                if (this.canStand(true)) {
                	this.flags    &= -131073;
                    this.setStateAndSub(15, 1);
                }
            } else if (jumpAhead) {
                if (this.canStand(true)) {
                	this.flags    &= -131073;
                	this.tryStep();
                }
            } else if (jumpBack) {
                if (this.canStand(true)) {
                	this.flags  ^= 1;
                	this.flags &= -131073;

                	this.tryStep();
                }
            } else if (down != 0) {
            	this.tryLedge();
            } else if (right != 0) {
                if ((this.flags & 1) != 0) {
                	this.flags &= -2;

                	this.setStateAndSub(19, 1);
                } else {
                	this.state = 4;
                }
            } else if (left != 0) {
                if ((this.flags & 1) == 0) {
                	this.flags |= 1;

                	this.setStateAndSub(19, 1);
                } else {
                	this.state = 4;
                }
            }
        }
    }

    private boolean tryLedge() {
        // Tries the ledge in front first and then the one behind, turning when the second
        // succeeds; not possible on a rope or platform.
        if (this.data[0] != 0) {
            return false;
        }

        int col = (this.posX + 2048) >> 12;
        int row = this.posY >> 12;

        if (this.checkLedge(col, col + ((this.flags & 1) != 0 ? 0 : -1), col + ((this.flags & 1) != 0 ? 1 : -2), row)) {
            return true;
        }

        if (this.checkLedge(col, col + ((this.flags & 1) != 0 ? -1 : 0), col + ((this.flags & 1) != 0 ? -2 : 1), row)) {
            this.flags ^= 1;

            return true;
        }

        return false;
    }

    private boolean checkLedge(int col, int edgeCol, int dropCol, int row) {
        // A ledge needs a solid tile under edgeCol on the row below the feet and six free tiles in
        // dropCol from one row above the feet to four rows below.
        if (!isSolid(tileAt(edgeCol, row + 1))) {
        	return false;
        }

        for (int i = -1; i <= 4; i++) {
            if (isSolid(tileAt(dropCol, row + i)))  {
                return false;
            }
        }

        // Snaps to the column, plays the hang-down animation 45 and ends hanging (state 10).
        this.posX	= col << 12;

        this.setStateAndSub(45, 10);
        this.flags   &= -131073;

        return true;
    }

    // step up by height tiles (1..3)
    private int climbLow(int height) {
    	// Heights 1 to 3 map to climb animations 37 to 39, each standing when done.
    	this.setStateAndSub(37 + height - 1, 1);

        return height;
    }

    // climb up by height tiles (4..5)
    private int climbHigh(int height) {
    	// Heights 4 and 5 map to animations 40 and 41, ending hanging (state 10) with the low
    	// stance cleared.
    	this.setStateAndSub(40 + height - 4, 10);

    	this.flags   &= -131073;

        return height;
    }

    private int tryClimb() {
        // While walking or running, any solid tile in the 3 rows ahead stops the walk. The player
        // just stands if its height changed since the last checkFall stored data[3]; otherwise it
        // bumps with animation 11. Returns 6 when stopped and 0 otherwise.
        int col      = (this.posX + 2048) >> 12;
        int aheadCol = col + ((this.flags & 1) == 0 ? 1 : -2);
        int row      = this.posY >> 12;

        int walls = 0;

        for (int i = 0; i < 3; i++) {
            if (isSolid(tileAt(aheadCol, row - i))) {
                walls |= 1 << i;
            }
        }

        if (walls == 0) {
            return 0;
        }

        this.posX = col << 12;

        if (this.posY != this.data[3]) {
            this.state   = 1;
         } else {
             this.setStateAndSub(11, 1);
         }

        return 6;
    }

    private void updateStep() {
        // Attack from a step enters fight mode before any movement.
        if ((MainCanvas.keysPressed & 0x4021) != 0) {
            this.enterFight();

            return;
        }

        this.setAnim(5);

        if (this.tryClimb() != 0) {
            return;
        }

        if (this.checkFall(this.isFrameDone())) {
            return;
        }

        if (this.forwardHeld()) {
            // Holding forward from frame 2 of the step switches to running on the same tick;
            // releasing it stands when the step ends.
            if (this.frame >= 2) {
                this.state    = 3;
                this.subState = 0;

                this.updateRun();

                return;
            }
        } else if (this.isFrameDone()) {
            this.state = 1;
        }
    }

    private void updateRun() {
        int col;
        int row;

        if ((MainCanvas.keysPressed & 0x4021) != 0) {
            this.enterFight();

            return;
        }

        this.setAnim(7);

        if (this.tryClimb() != 0) {
            return;
        }

        if (this.checkFall(this.isFrameDone())) {
            return;
        }

        // A jump key during a run leaps (state 8) unless 0x100000 is set.
        if (wantsMove(MainCanvas.keysPressed, this.flags) && (this.flags & 1048576) == 0) {
            this.state    = 8;
            this.subState = 0;

            return;
        }

        col = (this.posX + 2048) >> 12;
        row = this.posY >> 12;

        // Running stops with the brake animation 9 at a missing floor tile ahead (when not riding
        // anything) or when forward is released, after snapping to the column.
        if (this.data[0] == 0 && !isGround(tileAt(col + ((this.flags & 1) == 0 ? 1 : -2), row + 1))) {
            this.posX = col << 12;

            this.setStateAndSub(9, 1);

            return;
        }

        if (!this.forwardHeld()) {
            this.posX = col << 12;

            this.setStateAndSub(9, 1);
        }
    }

    private boolean tryHop() {
        // Crawling is stopped by a solid tile ahead at feet or head height, with the bump
        // animation 24.
        final int col = (this.posX + 2048) >> 12;
        final int row = this.posY >> 12;

        if (isSolid(tileAt(col + ((this.flags & 1) == 0 ? 1 : -2), row)) || isSolid(tileAt(col + ((this.flags & 1) == 0 ? 1 : -2), row - 1))) {
            this.posX = col << 12;

            this.setStateAndSub(24, 1);

            return true;
        } else {
            return false;
        }
    }

    private void updateCrouchStep() {
        this.setAnim(21);

        if (this.tryHop()) {
            return;
        }

        if (this.checkFall(this.isFrameDone())) {
            return;
        }

        if (this.forwardHeld()) {
            if (this.frame >= 1) {
                // Holding forward from frame 1 of the crawl step continues into the crawl walk.
                this.state = 5;
            }
        } else if (this.isFrameDone()) {
            this.state = 1;
        }
    }

    private void updateCrouchWalk() {
        this.setAnim(23);

        if (this.tryHop()) {
            return;
        }

        if (this.checkFall(this.isFrameDone())) {
            return;
        }

        if (this.isFrameDone()) {
            this.state = 1;
        }
    }

    private boolean checkFall(boolean adjust) {
        // Records the current height in data[3] as the start of any fall, then checks the floor
        // under both halves of the body. Returns true when it changed the state.
        this.data[3] = this.posY;

        if (this.data[0] != 0) {
            return false;
        }

        int col = (this.posX + 2048) >> 12;
        int row = this.posY >> 12;

        if (row - 3 >= MainCanvas.mapHeight) {
            return false;
        }

        boolean groundRight = isGround(tileAt(col, row + 1));
        boolean groundLeft = isGround(tileAt(col - 1, row + 1));

        if (groundRight && groundLeft) {
            // Both floor tiles present: the feet are snapped to the bottom of the row.
            this.posY = (row << 12) + 3840;

            return false;
        } else if (!groundRight && !groundLeft) {
            // No floor at all: the fall starts at speed 0 and is run once this tick.
            this.data[4] = 0;
            this.state  = 7;

            this.flags &= -131073;

            this.updateFall();

            return true;
        } else if (!adjust) {
            return false;
        } else if (groundLeft == ((this.flags & 1) != 0)) {
            this.posX = col << 12;
            this.posY  = (row << 12) + 3840;
            this.state     = 2;
            this.subState    = 0;
        } else {
            this.posX = col << 12;
            this.posY  = (row << 12) + 3840;

            this.state    = 6;
            this.subState   = 0;

            this.updateStepOff();
        }

        return true;
    }

    private void updateStepOff() {
        // When the step-off animation ends the fall starts at speed 0 from the current height.
        this.setAnim(30);

        if (this.isFrameDone()) {
            this.data[3]  = this.posY;
            this.data[4]  = 0;
            this.state    = 7;

            this.flags &= -131073;
        }
    }

    // landing: fall height in tiles decides the damage
    private void updateLanding() {
        // height is the fall in tiles: over 10 kills, over 5 hurts for 16 hp per extra tile,
        // over 1 plays the hard landing.
        int height = (this.posY - this.data[3]) >> 12;

        // A fall of 6 tiles or more also triggers playMusicOrVibrate(-1).
        if (height > 5) {
        	MainCanvas.playMusicOrVibrate(-1);
        }

        // The fatal landing spawns its effect pair 24 pixels apart, wider than the 16 pixels of
        // the other landings.
        if (height > 10 || this.hp == 0) {
            spawnEffect(0, (this.posX >> 8) - 12, (this.posX >> 8) + 12, (this.posY >> 8) + 8 + 2);

            this.hp = 0;

            this.setAnim(36);

            this.state = 9;

            return;
        }

        if (height > 5) {
            // A fall of 8 tiles deals (8 - 5) * 16 = 48 damage.
            if (this.applyDamage((height - 5) * 16)) {
            	spawnEffect(0, (this.posX >> 8) - 8, (this.posX >> 8) + 8, (this.posY >> 8) + 8 + 2);

                this.setStateAndSub(35, 1);
            }
        } else if (height > 1) {
        	spawnEffect(1, (this.posX >> 8) - 8, (this.posX >> 8) + 8, (this.posY >> 8) + 8 + 2);

            this.setStateAndSub(35, 1);

            MainCanvas.playMusicOrVibrate(-2);
        } else if (!this.canStand(true)) {
            this.flags |= 131072;
            this.state    = 1;
        } else {
            this.setStateAndSub(34, 1);
        }
    }

    /**
     * Spawns a pair of type 12 effects with the given animation, the right one mirrored, both with
     * flag 0x40000000 and on layer 2.
     */
    private static void spawnEffect(int effect, int leftX, int rightX, int y) {
        int[] params = new int[3];
        params[0] = effect;
        params[1] = 1073741824;
        params[2] = 2;

        new Actor(12, 14, leftX, y, params);

        params[1] |= 1;

        new Actor(12, 14, rightX, y, params);
    }

    private void updateFall() {
        // While riding a rope or platform (data[0] non-zero) the fall ends on the spot.
        if (this.data[0] != 0) {
        	updateLanding();
            return;
        }

        if (this.animId != 36) {
        	this.setAnim(32);
        }

        int speed = this.data[4];

        // Starting from speed 0, the drops are 1, 3, 5, 7, 9, 11 and then 13 pixels per tick, as
        // the speed grows by 512 up to 3072.
        this.posY += speed + 256;
        int nextSpeed = speed + 512;

        if (nextSpeed > 3072) {
            nextSpeed = 3072;
        }

        this.data[4] = nextSpeed;

        int col = (this.posX + 2048) >> 12;
        int row = this.posY >> 12;

        if (row - 3 >= MainCanvas.mapHeight) {
        	this.hp = 0;
        	this.setAnim(36);

        	this.state = 9;

        	return;
        }

        boolean groundLeft = isGround(tileAt(col - 1, row));
        boolean groundRight = isGround(tileAt(col, row));

        if (groundLeft && groundRight) {
        	findGround();
        	updateLanding();

        	return;
        }

        if (this.hp <= 0 && (groundLeft || groundRight)) {
        	this.state = 9;

        	return;
        }

        // Floor under only one side pushes the actor one column away from it, so it slides past
        // the edge instead of landing half on it.
        if (groundLeft){
            ++col;

            this.posX = col << 12;
        }

        if (groundRight) {
            --col;

            this.posX = col << 12;
        }

        // Ledges can only be caught during the first 6 tiles of a fall.
        if (this.posY - this.data[3] > 24576) {
            return;
        }

        // grab a ledge while falling
        int colShift = 999;

        // Three columns on the facing side are tried for a ledge two rows above the feet; a hit
        // snaps the actor under it and hangs (state 10, animation 42).
        if ((this.flags & 1) != 0) {
           if (ledgeCheck(col - 1, col - 0, row - 2, row - 3)) {
                colShift = 1;
            } else if (ledgeCheck(col - 2, col - 1, row - 2, row - 3)) {
                colShift = 0;
            } else if (ledgeCheck(col - 3, col - 2, row - 2, row - 3)) {
                colShift = -1;
            }
        } else if (ledgeCheck(col + 0, col - 1, row - 2, row - 3)) {
            colShift = -1;
        } else if (ledgeCheck(col + 1, col + 0, row - 2, row - 3)) {
            colShift = 0;
        } else if (ledgeCheck(col + 2, col + 1, row - 2, row - 3)) {
            colShift = 1;
        }

        if (colShift != 999) {
            this.posX = (col + colShift) << 12;
            this.posY  = ((row + 1) << 12) + 3840;

            this.flags   &= -131073;
            this.state    = 10;

            this.setAnim(42);
        }
    }

    private int tryStep() {
        int height;
        int base     = (this.posX + 2048) >> 12;
        int aheadCol = base + ((this.flags & 1) == 0 ? 1 : -2);
        int frontCol = base + ((this.flags & 1) == 0 ? 0 : -1);
        int backCol  = base + ((this.flags & 1) == 0 ? -1 : 0);
        int row = this.posY >> 12;

        int ahead = 0;
        int front = 0;
        int back = 0;

        // bit i set: solid tile i rows above the feet
        for (int i = 0; i < 6; i++) {
            if (isSolid(tileAt(aheadCol, row - i))) {
                ahead |= 1 << i;
            }

            if (isSolid(tileAt(frontCol, row - i))) {
                front |= 1 << i;
            }

            if (isSolid(tileAt(backCol, row - i))) {
                back |= 1 << i;
            }
        }

        // A mask such as (ahead & 112) == 16 means a solid tile 4 rows up with 5 and 6 free, a
        // climbable ledge. The negative results use the column behind for the same climb.
        if ((ahead & 112) == 16 && (front & 112) == 0) {
            // For each height h the mask covers rows h - 1 to h + 1 and asks for a solid tile at
            // row h - 1 with the two rows above it free. A 3-tile wall ahead (ahead = 7) gives (7
            // & 28) == 4, so height 3 when the player's own column is free there.
            height = 5;
        } else if ((front & 112) == 16 && (back & 112) == 0) {
            height = -5;
        } else if ((ahead & 56) == 8 && (front & 56) == 0) {
            height = 4;
        } else if ((front & 56) == 8 && (back & 56) == 0) {
            height = -4;
        } else if ((ahead & 28) == 4 && (front & 28) == 0) {
            height = 3;
        } else if ((ahead & 14) == 2 && (front & 14) == 0) {
            height = 2;
        } else if ((ahead & 0x7) == 1 && (front & 0x7) == 0) {
            height = 1;
        } else {
            // Nothing solid in the three rows ahead means a clear path, so the player jumps (state
            // 8, subState 1); a wall taller than 5 tiles gives the bump animation and 6.
            if ((ahead & 7) == 0 && (front & 7) == 0) {
                this.state    = 8;
                this.subState   = 1;

                return 0;
            }

            this.setStateAndSub(11, 1);

            return 6;
        }

        // A negative height climbs the wall one column back from the player, so the base column
        // shifts by one.
        if (height < 0) {
            if ((this.flags & 1) == 0) {
                --base;
            } else {
                ++base;
            }

            height = -height;
        }

        this.posX = base << 12;
        this.posY  = (row << 12) + 3840;

        if (height < 4) {
            return this.climbLow(height);
        } else {
            return this.climbHigh(height);
        }
    } // tryStep()

    /**
     * One tick of a jump with the given animation: looks for a ledge to catch, stops at walls,
     * lands on ground, and otherwise decides how the jump continues.
     */
    private void updateJump(int jumpAnim) {
        int col;
        int row;
        int colShift = 999;

        this.setAnim(jumpAnim);

        this.keepOutOfWalls();

        col            = (this.posX + 2048) >> 12;
        int aheadCol   = col + ((this.flags & 1) == 0 ? 1 : -2);
        row            = this.posY >> 12;
        int rowShift = 2;

        // Three columns are tried for a ledge two rows above the feet. The running and standing
        // jumps 27 and 26 also try three rows up and, with the looser ledgeCheckWide, one row up,
        // which is climbed directly instead of hung from.
        if ((this.flags & 1) != 0) {
            if (ledgeCheck(col, col + 1, row - 2, row - 3)) {
                colShift = 2;
            } else if (ledgeCheck(col - 1, col, row - 2, row - 3)) {
                colShift = 1;
            } else if (ledgeCheck(col - 2, col - 1, row - 2, row - 3)) {
                colShift = 0;
            } else if (jumpAnim == 27 || jumpAnim == 26) {
                if (ledgeCheck(col, col + 1, row - 3, row - 4)) {
                    colShift = 2;
                    rowShift = 1;
                } else if (ledgeCheck(col - 1, col, row - 3, row - 4)) {
                    colShift = 1;
                    rowShift = 1;
                } else if (ledgeCheck(col - 2, col - 1, row - 3, row - 4)) {
                    colShift = 0;
                    rowShift = 1;
                } else if (ledgeCheckWide(col, col + 1, row - 1, row - 2)) {
                    colShift = 2;
                    rowShift = 0;
                } else if (ledgeCheckWide(col - 1, col, row - 1, row - 2)) {
                    colShift = 1;
                    rowShift = 0;
                } else if (ledgeCheckWide(col - 2, col - 1, row - 1, row - 2)) {
                    colShift = 0;
                    rowShift = 0;
                }
            }
        } else {
            if (ledgeCheck(col - 1, col - 2, row - 2, row - 3)) {
                colShift = -2;
            } else if (ledgeCheck(col, col - 1, row - 2, row - 3)) {
                colShift = -1;
            } else if (ledgeCheck(col + 1, col, row - 2, row - 3)) {
                colShift = 0;
            } else if (jumpAnim == 27 || jumpAnim == 26) {
                if (ledgeCheck(col - 1, col - 2, row - 3, row - 4)) {
                    colShift = -2;
                    rowShift = 1;
                } else if (ledgeCheck(col, col - 1, row - 3, row - 4)) {
                    colShift = -1;
                    rowShift = 1;
                } else if (ledgeCheck(col + 1, col, row - 3, row - 4)) {
                    colShift = 0;
                    rowShift = 1;
                } else if (ledgeCheckWide(col - 1, col - 2, row - 1, row - 2)) {
                    colShift = -2;
                    rowShift = 0;
                } else if (ledgeCheckWide(col, col - 1, row - 1, row - 2)) {
                    colShift = -1;
                    rowShift = 0;
                } else if (ledgeCheckWide(col + 1, col, row - 1, row - 2)) {
                    colShift = 0;
                    rowShift = 0;
                }
            }
        }

        if (colShift != 999) {
            this.posX = (col + colShift) << 12;
            // The feet are put one pixel above the row that was caught.
            this.posY  = ((row + rowShift) << 12) - 256;

            this.flags &= -131073;

            if (rowShift == 0) {
            	this.climbLow(1);

            	return;
            }

            this.state    = 10;

            this.setAnim(42);

            return;
        }

        // A wall at feet or head height ahead ends the jump standing.
        boolean wallAtFeet = isSolid(tileAt(aheadCol, row));
        boolean wallAbove = isSolid(tileAt(aheadCol, row - 1));

        if (wallAtFeet || wallAbove) {
            this.posX   = col << 12;

            this.state  = 1;

            return;
        }

        boolean groundRight = isGround(tileAt(col, row));
        boolean groundLeft = isGround(tileAt(col - 1, row));

        // Floor under either half lands with animation 34.
        if (groundRight || groundLeft) {
            this.posX = col << 12;
            this.posY  = (row << 12) - 256;

            this.setStateAndSub(34, 1);

            return;
        }

        // The falling jump animations 28 and 109 stand when they end, or switch to the ground
        // strike when canStrikeOnGround allows; other jump animations move on to 28 (subState 2)
        // or the strike when they end.
        if (jumpAnim == 28 || jumpAnim == 109) {
            if (this.isFrameDone()) {
                this.state = 1;

                return;
            }

            if (this.canStrikeOnGround()) {
            	this.subState = 5;

                updateJumping();
            }
        } else {
            if (!this.isFrameDone()) {
                return;
            }

            if (this.canStrikeOnGround()) {
                this.subState = 5;

                return;
            }

            this.subState = 2;
        }
    } // updateJump()

    private static boolean wantsMove(int keys, int f) {
        // True when up is pressed, or the sideways key on the side the facing in f points to.
        if ((keys & 0x404) == 0 && ((keys & 8) == 0 || (f & 1) != 0) && ((keys & 2) == 0 || (f & 1) == 0)) {
            return false;
        }

        return true;
    }

    private boolean canStrikeOnGround() {
        // A ground strike needs a movement key held, at least 10 power and the tile value 6 at the
        // actor's tile.
        if (wantsMove(MainCanvas.keysHeld, this.flags) && this.data[5] >= 10 && 6 == tileAt(this.posX >> 12, this.posY >> 12)) {
            return true;
        } else {
            return false;
        }
    }

    private void alignGround() {
        // When a solid tile sits two rows up with the row between free, in either body column, the
        // feet are moved down to the bottom of the current row before a jump starts.
        int col = (this.posX + 2048) >> 12;
        int row = this.posY >> 12;

        if (isSolid(tileAt(col, row - 2)) && !isSolid(tileAt(col, row - 1)) || isSolid(tileAt(col - 1, row - 2)) && !isSolid(tileAt(col - 1, row - 1))) {
            this.posY = ((row + 1) << 12) - 256;
        }
    }

    private void updateJumping() {
        // Jump phases: 0 running jump 27, 1 standing jump 26, 2 falling 28, 5 ground strike, 6
        // bounce off an enemy, 7 falling 109.
        switch (this.subState) {
        case 0:
        	alignGround();
        	updateJump(27);
            return;
        case 1:
        	alignGround();
        	updateJump(26);
            return;
        case 2:
        	updateJump(28);
        	return;
        case 5:
            // The strike costs 10 power each tick it continues; when it can no longer continue the
            // jump falls as 109.
            if (this.canStrikeOnGround()) {
                this.data[5] -= 10;

                updateJump(46);

                return;
            }

            this.subState = 7;

            updateJumping();

            return;
        case 6:
        	// The bounce plays 83 and then falls as 84 through subState 2.
        	this.setAnim(83);
            if (this.isFrameDone()) {
            	this.setAnim(84);

                this.subState = 2;

                return;
            }
            break;
        case 7:
        	updateJump(109);
        	break;
        default:
            break;
        }
    }

    private void updateDead() {
        // A player who dies on a rope frees the rope and leaves rope mode before the body falls.
        if ((this.flags & 0x40000) != 0) {
            this.target.state    = 0;
            this.state       = 1;
            this.data[0] = 0;

            this.flags &= -262145;
        }

        // checkFall without adjust lets a dead body fall but never step.
        if (this.checkFall(false)) {
            return;
        }

        this.setAnim(36);
    }

    private void startClimbOut() {
    	// The position is moved 2 tiles right and 4 tiles up only to test for headroom there, then
    	// put back; without room the climb ends in the low stance.
    	this.posX += 8192;
    	this.posY  -= 16384;

        if (!this.canStand(true)) {
        	this.flags |= 131072;
        }

        this.posX -= 8192;
        this.posY  += 16384;

        this.setStateAndSub(44, 1);
    }

    private void updateHang() {
        this.setAnim(42);

        // While hanging, up or forward climbs out; down drops to a rope whose pivot is 1 to 3
        // tiles above within 2 tiles ahead (state 11), or otherwise lets go and stands, from where
        // checkFall starts a fall.
        this.posX = ((this.posX + 2048) >> 12) << 12;

        if ((MainCanvas.keysPressed & 0x404) == 0 && !this.asideForwardPressed() && !this.forwardPressed()) {
            if ((MainCanvas.keysPressed & 0x900) != 0) {
                Actor rope;

                for (int i = 0; i < MainCanvas.ropeCount; i++) {
                    if ((rope = MainCanvas.ropes[i]).state == 0 && this.faces(rope) && Math.abs(this.posX - rope.posX) < 8192 && this.posY - rope.posY > 4096 && this.posY - rope.posY < 12288) {
                        this.state = 11;

                        return;
                    }
                }

                this.state = 1;
            }
        } else {
            this.startClimbOut();
        }
    } // updateHang()

    public final void updateRopeGrab() {
        // When the grab animation ends the player stands, or attaches to a free rope whose pivot
        // is within 2 tiles horizontally and 4 vertically.
        this.setAnim(54);

        if (this.isFrameDone()) {
            this.state = 1;

            Actor rope;

            for (int i = 0; i < MainCanvas.ropeCount; i++) {
                if ((rope = MainCanvas.ropes[i]).state == 0 && Math.abs(this.posX - rope.posX) < 8192 && Math.abs(this.posY - rope.posY) < 16384) {
                    // A pivot up to 3 tiles above gives link 0, further gives link 2.
                    if (this.posY - rope.posY <= 12288) {
                        rope.data[1] = 0;
                    } else {
                        rope.data[1] = 2;
                    }

                    rope.state    = 1;
                    rope.target   = this;
                    this.target = rope;
                    this.state    = 1;

                    this.setAnim(47);

                    this.target.resetRopePush();

                    this.flags |= 262144;
                    break;
                }
            }
        }
    }

    /**
     * A spawner in state 2 releases one enemy whenever its previous one is gone, counting waves
     * down in hp; when hp drops below 0 it fires handleEvent with subState and returns to state 1.
     */
    private void updateType5() {
        int[] params;

        if (this.state == 2 && this.target == null) {
            this.hp--;

            if (this.hp < 0) {
                MainCanvas.handleEvent(this.subState, 0);

                this.state = 1;

                return;
            }

            // Half the waves face the other way: only the facing bit changes, so each enemy still
            // starts on the ground.
            if (chance(50)) {
                this.data[4] = 0;
            } else {
                this.data[4] = 1;
            }

            this.target = new Actor(458754, 0, this.posX >> 8, (this.posY >> 8) - 8, this.data);

            this.target.flags |= -1073741824;
            // param -2 and the top flag bits keep the enemy targetable and on patrol; subState 5
            // with data[10] = 10 makes it stand 10 ticks before deciding its route.
            this.target.param  = -2;
            this.target.state  = 1;

            this.target.subState  = 5;
            this.target.data[10] = 10;

            params       = new int[3];
            params[0] = 2;
            params[1] = 1073741824;
            params[2] = 1;

            new Actor(12, 14, this.posX >> 8, this.posY >> 8, params);
        }
    } // updateType5()

    private void updateWalker() {
        // Moving blocks follow the tick clock when both waits are 0 or more, and are driven by
        // activate() signals otherwise.
        int oldState = this.state;

        if (this.data[0] >= 0 && this.data[2] >= 0) {
            this.walkTimed();
        } else {
            this.walkStatic();
        }

        // Platforms play a sound at the start of their outward move; pushers shake the screen when
        // they come back to rest.
        if (this.type == 131079 && this.state == 1 && this.frame == 0) {
            MainCanvas.playMusicOrVibrate(-2);
        }

        this.walkSync();

        if (this.type == 131080 && this.state == 0 && oldState != 0) {
            MainCanvas.playMusicOrVibrate(-1);
            MainCanvas.playMusicOrVibrate(-2);
            MainCanvas.setQuake(8);
        }
    }

    private void walkStatic() {
        // Countdown-driven cycle. A wait that is 0 or negative never counts down here, so the
        // block stays in that state until signal() moves it.
        if (isPaused) {
            return;
        }

        switch (this.state) {
        case 0:
            if (this.subState > 0) {
                this.subState--;

                if (this.subState == 0) {
                    this.state = 1;
                }
            }

            break;

        case 1:
            if (this.isFrameDone()) {
                this.state    = 2;
                this.subState   = this.data[2];
            }

            break;

        case 2:
            if (this.subState > 0) {
                this.subState--;

                if (this.subState == 0) {
                    this.state = 3;
                 }
            }

            break;

       case 3:
            if (this.isFrameDone()) {
            	this.state = 0;
            	this.subState = this.data[0];
            }

            break;

       default:
            break;
        }

        // The state picks one of the block's four animations.
        this.setAnim((this.data[4] << 2) + this.state);
    } // walkStatic()

    // phase within the cycle is taken from the global tick
    private void walkTimed() {
        // With waits 10 and 20 and move animations of 4 frames each, the cycle is 38 ticks: t 0 to
        // 9 waits, 10 to 13 moves out on frames 0 to 3, 14 to 33 waits, 34 to 37 moves back.
        // data[5] shifts where in the cycle each block starts.
        int moveStart, waitStart, returnStart, cycle;
        int phaseFrame = 0;

        moveStart  = this.data[0];
        waitStart = moveStart + this.data[1];
        returnStart = waitStart + this.data[2];
        cycle = returnStart + this.data[3];

        int t = (MainCanvas.tickCount + this.data[5]) % cycle;

        if (t < moveStart) {
            this.state = 0;
        } else if (t < waitStart) {
            this.state = 1;

            phaseFrame = t - moveStart;
        } else if (t < returnStart) {
            this.state = 2;
        } else {
            this.state     = 3;

            phaseFrame = t - returnStart;
        }

        this.setAnim((this.data[4] << 2) + this.state);

        // The frame is set from the clock, so the moving phases show one frame per tick in step
        // with every block using the same cycle.
        this.frame = phaseFrame;
    } // walkTimed()

    private void walkSync() {
        // Applies each block type's effect to the player and enemies over the full width of all
        // its copies.
        int[] rect;
        int tileY;

        switch (this.type) {
        case 6:
            // A crusher (type 6) hurts anything inside its box while it rests in state 0.
            if (this.state == 0) {
                rect = this.getBounds();

                if (this.data[7] > 0) {
                    rect[2] += (this.data[6] - 1) * this.data[7];
                } else {
                    rect[0] += (this.data[6] - 1) * this.data[7];
                }

                this.crushActor(rect, player);

                for (int i = 0; i < MainCanvas.enemyCount; i++) {
                    this.crushActor(rect, MainCanvas.enemies[i]);
                }
            }

            break;

        case 131079:
            // A platform carries actors while resting, during the first half of its outward move
            // and during the second half of its return; with 8 outward frames, frames 0 to 4
            // carry.
            if (this.state != 0 && (this.state != 1 || this.frame > (this.data[1] >> 1)) && (this.state != 3 || this.frame < (this.data[3] >> 1))) {
                break;
            }

            rect = this.getBounds();

            if (this.data[7] > 0) {
                rect[2] += (this.data[6] - 1) * this.data[7];
            } else {
                rect[0] += (this.data[6] - 1) * this.data[7];
            }

            rect[0] -= 2048;
            rect[2] += 2048;

            tileY = (rect[1] + 2048) >> 12;

            // The platform box is widened half a tile each side, and by another 1.5 tiles toward
            // any ground tile beside its top, so actors walking off a ledge onto it are caught.
            if (isGround(tileAt(rect[0] >> 12, tileY))) {
                rect[0] -= 6144;
            }

            if (isGround(tileAt(rect[2] >> 12, tileY))) {
                rect[2] += 6144;
            }

            // The top edge is snapped to the half-tile grid minus one pixel so carried actors
            // stand exactly on it.
            rect[1] = ((rect[1] + 2048) & ~0x7ff) - 256;

            this.standOnPlatform(rect, player);

            for (int i = 0; i < MainCanvas.enemyCount; i++) {
                this.standOnPlatform(rect, MainCanvas.enemies[i]);
            }

            break;

        case 131080:
            rect = this.getBounds();

            if (this.data[7] > 0) {
                rect[2] += (this.data[6] - 1) * this.data[7];
            } else {
                rect[0] += (this.data[6] - 1) * this.data[7];
            }

            rect[0] += 1024;
            rect[2] -= 1024;

            if (this.state == 0) {
                // A pusher spawns its dust pair once per rest: target is set to the player as a
                // marker and cleared when it moves again.
                if (this.target == null) {
                	spawnEffect(0, (this.posX >> 8) - 8, (this.posX >> 8) + 40, rect[3] >> 8);

                    this.target = player;
                }
            } else {
                this.target = null;
            }

            this.pushActor(rect, player);

            for (int i = 0; i < MainCanvas.enemyCount; i++) {
                this.pushActor(rect, MainCanvas.enemies[i]);
            }

            break;

        default:
            break;
        }
    } // walkSync()

    private void standOnPlatform(int[] rect, Actor actor) {
        // A player hanging from a ledge that the platform touches is made to climb out.
        if (actor == player && actor.state == 10 && rectsOverlap(rect, actor.getBounds())) {
            actor.startClimbOut();

            return;
        }

        if (actor.posX >= rect[0] && actor.posX <= rect[2] && actor.posY >= rect[1] && actor.posY <= rect[3]) {
            // An actor is only placed on top if its last position was at most 3/4 of a tile below
            // the top, so one coming from underneath is not lifted through; the player during a
            // state-0 animation is left alone.
            if (actor.data[2] > (rect[1] + 3072)) {
                return;
            }

            if (actor == player && actor.state == 0) {
                return;
            }

            // data[0] receives the platform height, which makes findGround and checkFall leave the
            // carried actor alone.
            actor.posY       = rect[1];
            actor.data[0] = actor.posY;
        }
    } // standOnPlatform()

    private void crushActor(int[] rect, Actor actor) {
        if (actor.hp <= 0) {
            return;
        }

        int[] box = actor.getBounds();
        // The victim's box is narrowed to 3/4 of a tile each side of its x, lowered a quarter tile
        // and cut half a tile below its feet, then shifted half a tile toward its facing while on
        // a rope.
        box[0] = actor.posX - 3072;
        box[2] = actor.posX + 3072;
        box[1] += 1024;

        if (actor.posY + 2048 < box[3]) {
            box[3] = actor.posY + 2048;
        }

        box[3] -= 512;

        if ((actor.flags & 0x40000) != 0) {
            if ((actor.flags & 1) != 0) {
                box[0] += 2048;
                box[2] += 2048;
            } else {
                box[0] -= 2048;
                box[2] -= 2048;
            }
        }

        if (rectsOverlap(rect, box)) {
            if (actor == player) {
                // The player takes 40, or 900 in timed mode; enemies always get 900.
                actor.applyDamage(MainCanvas.timedMode ? 900 : 40);

                return;
            }

            actor.applyDamage(900);
        }
    } // crushActor()

    private void pushActor(int[] rect, Actor actor) {
        int splitX;

        if (actor.hp <= 0) {
            return;
        }

        int[] box = actor.getBounds();

        box[0] = actor.posX - 2048;
        box[2] = actor.posX + 2048;

        if (rectsOverlap(rect, box)) {
            // A pusher moving back (state 3) outside the freeze hits with 1000 instead of pushing.
            if (this.state == 3 && !isPaused) {
                actor.applyDamage(1000);

                return;
            }

            // Actors are pushed out on the side they came from, judged by their last x in data[1].
            // With the box from 0 to 8192 and an actor moving right from 3000 to 4000, the split
            // is 8192 and the actor goes to -4096.
            splitX = (rect[0] + rect[2]) >> 1;

            if (actor.data[1] > actor.posX) {
                splitX = rect[0];
            }

            if (actor.data[1] < actor.posX) {
                splitX = rect[2];
            }

            if (actor.posX > splitX) {
                if (actor.posX < rect[2] + 4096) {
                    actor.posX = rect[2] + 4096;
                }
            } else {
                if (actor.posX > rect[0] - 4096) {
                    actor.posX = rect[0] - 4096;
                }
            }
        }
    } // pushActor()

    /**
     * Drives signal-controlled blocks. Kind 0 and 1 choose move 2 (go out) or move 1 (come back)
     * from the wait settings: -2 in data[0] or data[2] makes kinds 0 and 1 choose fixed opposite
     * moves, and -1 lets kind 0 advance the block from the matching wait. Kinds 2 and 3 count
     * inputs in data[8], sending kind 0 when the count reaches data[5] and kind 1 when it returns
     * to 0.
     */
    private void signal(int kind) {
        int move;

        move = 0;

        switch (kind) {
        case 0:
            if (this.data[0] == -2) {
                move = 2;
            } else if (this.data[2] == -2) {
                move = 1;
            } else if (this.state == 0 && this.data[0] == -1) {
                move = 2;
            } else if (this.state == 2 && this.data[2] == -1) {
                move = 1;
            }

            break;

        case 1:
            if (this.data[0] == -2) {
                move = 1;
            } else if (this.data[2] == -2) {
                move = 2;
            }

            break;

        case 2:
            this.data[8]++;

            if (this.data[8] == this.data[5]) {
                this.signal(0);
            }

            break;

        case 3:
            this.data[8]--;

            if (this.data[8] == 0) {
                this.signal(1);
            }

            break;

        default:
            break;
        }

        switch (move) {
        case 1:
            switch (this.state) {
            case 1: {
            	int oldFrame;
                int frameCount;
                int oldFrameCount;

                this.subState = 0;
                this.state    = 3;

                oldFrame       = this.frame;
                oldFrameCount = this.anim.frameCount(this.animId) - 1;

                this.setAnim(this.data[4] * 4 + this.state);

                frameCount = this.anim.frameCount(this.animId) - 1;

                if (oldFrameCount == 0) {
                    this.frame = frameCount;
                } else {
                    // Reversing mid-move keeps the block at the same place: moving out on frame 1
                    // of 5 (last index 4) continues back from frame 4 * (4 - 1) / 4 = 3.
                    this.frame = (frameCount * (oldFrameCount - oldFrame)) / oldFrameCount;
                }

                break;
            }

            case 2:
                this.subState = 0;
                this.state    = 3;

                this.setAnim(this.data[4] * 4 + this.state);

                break;

            default:
                break;
            }

            break;

        case 2:
            switch (this.state) {
            case 0:
                this.subState = 0;
                this.state    = 1;

                this.setAnim(this.data[4] * 4 + this.state);

                break;

            case 3: {
            	int oldFrame;
                int frameCount;
                int oldFrameCount;

                this.subState = 0;
                this.state    = 1;

                oldFrame       = this.frame;
                oldFrameCount = this.anim.frameCount(this.animId) - 1;

                this.setAnim(this.data[4] * 4 + this.state);

                frameCount = this.anim.frameCount(this.animId) - 1;

                if (oldFrameCount == 0) {
                    this.frame = frameCount;
                } else {
                    this.frame = (frameCount * (oldFrameCount - oldFrame)) / oldFrameCount;
                }

                break;
            }

            default:
                break;
            }

            break;

        default:
            break;
        }
    } // signal()

    // rope: data[2] is the swing speed, data[3] the angle
    private void updateType10() {
    	// Rope physics and mounting. Speed and angle are copied to locals, stepped, handed to the
    	// rider's update when someone rides, then clamped and stored.
    	int angle, speed;

    	speed = this.data[2];
        angle   = this.data[3];

        // The rope swings while time runs, or during the freeze only when the player rides it; a
        // rope at rest (both values 0) is not stepped.
        if ((!isPaused || this.state == 1 && this.target == player) && (speed != 0 || angle != 0)) {
            angle   += speed << 1;
            // The angle moves by twice the speed and the speed is pulled back by twice the table
            // value for the angle in degrees, so the rope swings toward the vertical.
            speed -= sinOffset(angle >> 8) << 1;

            int oldSide = this.subState;

            this.subState = angle > 0 ? 1 : -1;

            if (oldSide != this.subState) {
                // Each time the angle changes sign the speed loses an eighth: 800 becomes 700.
                speed -= speed >> 3;
            }
        }

        if (this.state == 1) {
            // The player's input and an enemy rider's routine may change the rope's values, so
            // they are stored before and read back after.
            if (this.target == player) {
                this.data[2] = speed;
                this.data[3] = angle;

                player.updateSwing();

                speed = this.data[2];
                angle   = this.data[3];
            } else if (!isPaused) {
                this.data[2] = speed;
                this.data[3] = angle;

                this.updateSwingTarget();

                speed = this.data[2];
                angle   = this.data[3];
            }

            // The rider may have let go during its update, so the rope is checked again before
            // moving the rider.
            if (this.state == 1) {
            	this.placeOnRope(this.target);
            }
        }

        int link;

        // A falling or jumping player not already on a rope mounts a free rope that findMount
        // accepts; input is delayed 4 ticks so the jump key does not release at once.
        if ((player.state == 8 || player.state == 7) && player.target != this && (player.flags & 0x40000) == 0 && this.state == 0 && (link = this.findMount(player)) >= 0) {
            MainCanvas.setInputDelay(4);

            this.data[1] = link;
            this.state   = 1;
            this.target  = player;

            player.target = this;

            // A swinging rope gets a push in the player's facing direction: 2 degrees of angle and
            // 1280 of speed.
            if ((this.flags & 0x400000) == 0) {
                if ((player.flags & 1) != 0) {
                    angle    -= 512;
                    speed  -= 1280;
                } else {
                    angle    += 512;
                    speed  += 1280;
                }

                this.data[2] = speed;
                this.data[3] = angle;
            }

            this.placeOnRope(player);

            player.flags |= 0x40000;

            player.clearKeys();

            player.state = 1;

            player.setAnim(47);
        }

        // The angle is limited to 80 degrees each way and the speed stops at the limit.
        if (angle < -20480) {
            angle   = -20480;
            speed = 0;
        }

        if (angle > 20480) {
            angle   = 20480;
        	speed = 0;
        }

        // Values from 0 to 127 count as at rest and snap to 0.
        if ((angle & ~0x7f) == 0 && (speed & ~0x7f) == 0) {
            speed   = 0;
            angle   = 0;
        }

        this.data[2] = speed;
        this.data[3] = angle;
    }

    private void placeOnRope(Actor rider) {
        int len;
        int angle;
        int dx, dy;

        // The rider hangs data[1] half tiles along the rope at its current angle, plus 40 pixels
        // below that point.
        len = this.data[1] * 2048;
        angle = this.data[3] >> 8;

        dx = (len * sinOffset(angle)) >> 8;
        dy = (len * cosOffset(angle)) >> 8;

        rider.posX = this.posX + dx;
        rider.posY  = (this.posY + dy) + 10240;

        if (rider == player) {
            // The player's data[0] is set to its rope height, so ground checks leave it alone
            // while it rides.
            rider.data[0] = rider.posY;
        } // end if player
    } // end placeOnRope

    /**
     * Frees the rope and the player, clears rope mode and the combo history, and starts a running
     * jump (state 8, subState 0) in the same tick.
     */
    private void releaseRope() {
        this.target.state    = 0;
        this.target.target   = null;
        this.data[0] = 0;

        this.state    = 8;
        this.subState = 0;
        this.flags &= -262145;

        this.clearKeys();

        updateJumping();
    }

    /**
     * The player's input while riding a rope: release, pumping the swing, climbing, leaving at the
     * top or bottom, attacking, and the resting animations.
     */
    private void updateSwing() {
        int speed;
        int angle;
        int v;
        Actor rope;

        rope = this.target;

        // A tap state of 4 or 6 only turns the player around; the sideways keys release the rope
        // facing that way.
        if (MainCanvas.tapState == 4 || MainCanvas.tapState == 6) {
            this.flags ^= 1;
        } else if ((MainCanvas.keysPressed & 2) != 0) {
            this.flags |= 1;

            releaseRope();
        } else if ((MainCanvas.keysPressed & 8) != 0) {
            this.flags &= -2;

            releaseRope();
        } else if ((MainCanvas.keysHeld & 0x2040) != 0) {
            // On a straight rope left and right only turn; on a swinging rope they pump. The push
            // is only applied while the rope is on the side the player pushes from.
            if ((rope.flags & 0x400000) != 0) {
                if ((MainCanvas.keysPressed & 0x2040) != 0) {
                    this.flags ^= 1;
                }
            } else {
                speed = rope.data[2];
                angle = rope.data[3];

                // At angle -5120 and speed 0 the angle becomes -4864 and the speed gains (20480 -
                // 4864) / 80 = 195. Near the vertical the angle is first set to 5 degrees so the
                // pump has something to act on.
                if (angle <= 0) {
                    if (speed >= 0) {
                        if (angle > -1280) {
                            angle = -1280;
                        } else {
                            angle += 256;
                        }

                        speed = speed + (20480 + angle) / 80;
                    } else {
                        if (angle < -1280) {
                            angle  -= angle >> 3;
                        }
                    }

                    rope.data[2] = speed;
                    rope.data[3] = angle;
                }

                // The pump animation is 50 or 51, or 57 or 58 in fight mode, chosen by facing
                // relative to the push direction.
                if ((this.flags & 0x80000) != 0) {
                    this.setAnim((this.flags & 0x1) == 0 ? 57 : 58);
                } else {
                    this.setAnim((this.flags & 0x1) == 0 ? 50 : 51);
                }

                this.frame = 0;
                this.frameTimer  = 0;
            }
        } else if ((MainCanvas.keysHeld & 0x1010) != 0) {
            if ((rope.flags & 0x400000) != 0) {
                if ((MainCanvas.keysPressed & 0x1010) != 0) {
                    this.flags ^= 1;
                }
            } else {
                speed = rope.data[2];
                angle = rope.data[3];

                if (angle >= 0) {
                    if (speed <= 0) {
                        if (angle < 1280) {
                            angle = 1280;
                        } else {
                            angle -= 256;
                        }

                        speed = speed - (20480 - angle) / 80;
                    } else {
                        if (angle > 1280) {
                            angle -= angle >> 3;
                        }
                    }

                    rope.data[2] = speed;
                    rope.data[3] = angle;
                }

                if ((this.flags & 0x80000) != 0) {
                    this.setAnim((this.flags & 0x1) != 0 ? 57 : 58);
                } else {
                    this.setAnim((this.flags & 0x1) != 0 ? 50 : 51);
                }

                this.frame = 0;
                this.frameTimer  = 0;
            }
        } else if ((MainCanvas.keysHeld & 0x404) != 0) {
            speed = rope.data[2];
            angle = rope.data[3];

            // Climbing only works on a rope at rest, two links per step, from the rest animations
            // or the first frame of the climb.
            if (speed == 0 && angle == 0) {
                if (this.animId == 47 || this.animId == 56 || (this.animId == 48 && this.frame == 0)) {
                    this.clearKeys();

                    // At the top the player looks for a ledge beside the pivot, on the facing side
                    // first; a ledge two rows up leaves with animation 52 and one row up with 53,
                    // facing the ledge.
                    if (rope.data[1] - 2 >= 0) {
                        rope.data[1] = rope.data[1] - 2;
                        this.setAnim(48);
                    } else {
                        int pX;
                        int pY;
                        int ledge = 0;

                        pX = rope.posX >> 12;
                        pY = rope.posY >> 12;

                        if ((this.flags & 1) != 0) {
                            if (ledgeCheckWide(pX, pX + 1, pY - 2, pY - 3)) {
                                ledge = -2;
                            } else if (ledgeCheckWide(pX, pX + 1, pY - 1, pY - 2)) {
                                ledge = -1;
                            } else if (ledgeCheckWide(pX, pX - 1, pY - 2, pY - 3)) {
                                ledge = 2;
                            } else if (ledgeCheckWide(pX, pX - 1, pY - 1, pY - 2)) {
                                ledge = 1;
                            }
                        } else {
                            if (ledgeCheckWide(pX, pX - 1, pY - 2, pY - 3)) {
                                ledge = 2;
                            } else if (ledgeCheckWide(pX, pX - 1, pY - 1, pY - 2)) {
                                ledge = 1;
                            } else if (ledgeCheckWide(pX, pX + 1, pY - 2, pY - 3)) {
                                ledge = -2;
                            } else if (ledgeCheckWide(pX, pX + 1, pY - 1, pY - 2)) {
                                ledge = -1;
                            }
                        }

                        if (ledge != 0) {
                            rope.state    = 0;
                            rope.target   = null;
                            this.data[0] = 0;

                            this.flags &= 0xfffbffff;

                            if (ledge > 0) {
                                this.flags &= -2;
                            } else {
                                this.flags |= 1;

                                ledge = -ledge;
                            }

                            this.setStateAndSub(ledge == 2 ? 52 : 53, 1);
                        } else {
                            this.setAnim(47);
                        }
                    }
                } else if (this.animId != 48 && this.isFrameDone()) {
                    if ((this.flags & 0x80000) != 0) {
                        this.setAnim(56);
                    } else {
                        this.setAnim(47);
                    }
                }
            } else {
                v = rope.data[1];

                // Holding up or down on a moving rope damps it by v / (v + 2) with v the held
                // link: at link 4 an angle of 3000 becomes 2000.
                rope.data[3] = (v * angle) / (v + 2);
                rope.data[2] = (v * speed) / (v + 2);
            }
        } else if ((MainCanvas.keysHeld & 0x900) != 0) {
            speed = rope.data[2];
            angle = rope.data[3];

            if (speed == 0 && angle == 0) {
                // Climbing down stops 6 links from the end of a straight rope and 4 from the end
                // of a swinging one.
                v = (rope.flags & 0x00400000) != 0 ? 6 : 4;

                if (rope.data[1] + 2 <= rope.data[0] - v) {
                    rope.data[1] = rope.data[1] + 2;

                    this.setAnim(49);

                    this.clearKeys();
                } else {
                    // At the bottom, a held down key on a swinging rope keeps the rope idle; a
                    // fresh press, or any down on a straight rope, drops off and clears the
                    // pressed keys.
                    if ((MainCanvas.keysPressed & 0x900) == 0 && (rope.flags & 0x400000) == 0) {
                        this.setAnim(47);
                    } else {
                        rope.state    = 0;
                        this.state       = 1;
                        this.data[0] = 0;

                        this.flags &= 0xfffbffff;

                        this.clearKeys();

                        MainCanvas.keysPressed = 0;
                    }
                }
            } else {
                v = rope.data[1];

                rope.data[3] = (v * angle) / (v + 2);
                rope.data[2] = (v * speed) / (v + 2);
            }
        } else if ((MainCanvas.keysPressed & 0x4021) != 0) {
            if (this.animId == 47) {
                this.flags |= 524288;

                keyIndex = -1;
                this.subState    = 55;

                this.data[7]  = 56;
                this.data[6]  = -1;
                this.data[11] = -1;
                this.data[12] = -1;

                this.setAnim(this.subState);
            }
        } else {
            if (this.animId != 47 && this.animId != 56 && (this.isFrameDone() || this.frame == 0)) {
                if ((this.flags & 0x80000) != 0) {
                    this.setAnim(56);
                } else {
                    this.setAnim(47);
                }
            }
        }

        // Tap states with bit 0 clear are consumed here.
        if ((MainCanvas.tapState & 1) == 0) {
            MainCanvas.tapState = 0;
        }
    } //updateSwing()

    public final static boolean ledgeCheckWide(int ledgeX, int besideX, int ledgeY, int aboveY) {
        // A ledge at (ledgeX, ledgeY): a ground tile there with no ground above it and no ground
        // in the besideX column on either row.
        if (isGround(tileAt(ledgeX, ledgeY)) && !(isGround(tileAt(ledgeX, aboveY)) || isGround(tileAt(besideX, ledgeY)) || isGround(tileAt(besideX, aboveY)))) {
            return true;
        } else {
            return false;
        }
    }

    public final static boolean ledgeCheck(int ledgeX, int besideX, int ledgeY, int aboveY) {
        // The strict check also needs three rows without ground below the beside tile, so the
        // ledge is at the top of a drop.
        if (ledgeCheckWide(ledgeX, besideX, ledgeY, aboveY)) {
            if (!isGround(tileAt(besideX, ledgeY + 1)) && !isGround(tileAt(besideX, ledgeY + 2)) && !isGround(tileAt(besideX, ledgeY + 3))) {
                return true;
            }
        }

        return false;
    }

    public final void resetRopePush() {
        // Clears the pump tracking used by enemy riders: data[4] holds the last speed and data[5]
        // the push direction.
        this.data[4] = 0;
        this.data[5] = 0;
    }

    /**
     * Pumps the rope for an enemy rider in its swing phases (subState 2 or 4), the same way the
     * player's left and right keys do. The rider faces the player.
     */
    private void updateSwingTarget() {
        int speed, angle;

        if (this.target.subState != 2 && this.target.subState != 4) {
            return;
        }

        speed = this.data[2];
        angle = this.data[3];

        if (speed == 0 && angle == 0) {
            // A resting rope starts with a push of 1; a change in the sign of the speed flips the
            // push so the enemy pumps in time with the swing.
            this.data[5] = 1;
        }

        if (this.data[4] < 0 && speed > 0) {
            this.data[5] = -1;
        }

        if (this.data[4] > 0 && speed < 0) {
            this.data[5] = 1;
        }

        this.data[4] = speed;

        if (player.posX < this.target.posX) {
        	this.target.flags |= 1;
        } else {
        	this.target.flags &= -2;
        }

        if (this.data[5] == -1) {
            if (angle <= 0) {
                if (speed >= 0) {
                    if (angle > -1280) {
                        angle = -1280;
                    } else {
                        angle += 256;
                    }

                    speed += (20480 + angle) / 80;
                } else {
                    if (angle < -1280) {
                        angle -= angle >> 3;
                    }
                }
            }

            this.target.setAnim((this.target.flags & 0x01) == 0 ? 57 : 58);

            this.target.frame = 0;
            this.target.frameTimer  = 0;

            this.data[2] = speed;
            this.data[3] = angle;
        }

        if (this.data[5] == 1) {
            if (angle >= 0) {
                if (speed <= 0) {
                    if (angle < 1280) {
                        angle = 1280;
                    } else {
                        angle -= 256;
                    }

                    speed -= (20480 - angle) / 80;
                } else {
                    if (angle > 1280) {
                        angle -= angle >> 3;
                    }
                }
            }

            this.target.setAnim((this.target.flags & 0x01) != 0 ? 57 : 58);

            this.target.frame = 0;
            this.target.frameTimer  = 0;

            this.data[2] = speed;
            this.data[3] = angle;
        }
    } // updateSwingTarget()

    // rope link the actor can grab, or -1
    private int findMount(Actor actor) {
    	// Returns the even link an actor can grab, or -1. The actor must be below the pivot,
    	// within one rope length horizontally and no more than the length plus 4 tiles below.
    	int length;
    	int swingLength;
    	int dx;
    	int dy;
    	int link;
    	int[] grab;

        if (actor.posY < this.posY) {
            return -1;
        }

        length = 2048 * this.data[0];

        if (actor.posX > (this.posX + length)) {
            return -1;
        }

        if (actor.posX < (this.posX - length)) {
            return -1;
        }

        if (actor.posY > (this.posY + length + 16384)) {
            return -1;
        }

        grab    = actor.getBounds();

        // The grab box reaches 1.5 tiles in front of the actor.
        if ((actor.flags & 1) != 0) {
            grab[0] = actor.posX - 6144;
            grab[2] = actor.posX;
        } else {
        	grab[0] = actor.posX;
        	grab[2] = actor.posX + 6144;
        }

        swingLength = 2048 * this.data[1];
        int angle = this.data[3] >> 8;
        // The rope's box covers the swinging part from the pivot to its end point, a quarter tile
        // wider on each side, plus the rest of the rope hanging straight below. It is written into
        // this rope's shared bounds array.
        dx     = (swingLength * sinOffset(angle)) >> 8;
        dy     = (swingLength * cosOffset(angle)) >> 8;

        if (dx > 0) {
            this.bounds[0] = this.posX - 1024;
            this.bounds[2] = (this.posX + dx) + 1024;
        } else {
            this.bounds[0] = (this.posX + dx) - 1024;
            this.bounds[2] = this.posX + 1024;
        }

        this.bounds[1] = this.posY;
        this.bounds[3]  = this.posY + dy + length - swingLength;

        if (!rectsOverlap(grab, this.bounds)) {
            return -1;
        }

        // With the actor 30000 below the pivot and data[0] = 20, (30000 - 6144) / 2048 = 11, under
        // the cap of 16, and 11 becomes 10 after rounding down to even.
        if ((link = (actor.posY - this.posY - 6144) / 2048) < 0) {
            link = 0;
        }

        int reserved = (this.flags & 0x400000) != 0 ? 6 : 4;

        if (link > this.data[0] - reserved) {
            link = this.data[0] - reserved;
        }

        if (link < 0) {
            return -1;
        }

        return link & 0xfffe;
    }

    private void drawRope(Graphics graphics) {
        // Draws the rope from its pivot in screen coordinates, 8 pixels per link.
        int x  = 0 + (this.posX >> 8) + (camera.posX >> 8);
        int y = 14 + (this.posY >> 8) + (camera.posY >> 8);

        // A straight rope is a vertical chain using frame 9 on every fifth link and frame 4 on
        // others, ending with frame 10; drawing stops once a link would start below screen y 191.
        if ((this.flags & 0x400000) != 0) {
            int links = this.data[0];

            for (int i = 1; i <= links; i++) {
                if (y > 191) {
                    return;
                }

                if (y > -4082) {
                    this.anim.drawFrame(graphics, i % 5 == 0 ? 9 : 4, x, y, 0, 0, 0);
                }

                y += 8;
            }

            this.anim.drawFrame(graphics, 10, x, y, 0, 0, 0);

            return;
        }

        int angle      = this.data[3];
        int stepX      = 2048 * sinOffset(angle >> 8) >> 8;
        int stepY      = 2048 * cosOffset(angle >> 8) >> 8;
        // The link frame is chosen by the angle in 22.5-degree sectors, rounded: 0 degrees gives
        // (23040 + 2880) / 5760 = 4, -80 degrees gives 0 and +80 gives 8.
        int module     = (angle + 23040 + 2880) / 5760;
        int swingLinks = this.data[1];
        int links      = this.data[0];
        int px         = x << 8;
        int py         = y << 8;

        // A rope hanging straight draws only one angled link before the straight part.
        if (stepX == 0) {
            swingLinks = 1;
        }

        for (int i = 1; i <= swingLinks; i++) {
            this.anim.drawFrame(graphics, module, px >> 8, py >> 8, 0, 0, 0);

            px += stepX;
            py += stepY;
        } // for

        int endX = px >> 8;
        int endY = py >> 8;

        // links below the actor hang straight down
        for (int i = swingLinks + 1; i <= links; i++) {
            this.anim.drawFrame(graphics, 4, endX, endY, 0, 0, 0);

            endY += 8;
        } // for
    } // end drawRope

    /**
     * Sets subState to 1 while the player is in the zone. Entering needs overlap with the zone,
     * leaving needs the player to move a full tile outside it, so standing on the edge does not
     * retrigger. A dead player is always outside.
     */
    private void updateZoneContact() {
        int[] box;

        if (player.hp <= 0) {
            this.subState = 0;

            return;
        }

        box       = player.getBounds();

        // Zones with event 600 use a narrower player box, half a tile each side of x and a quarter
        // tile shorter at top and bottom.
        if (this.type == 524304) {
            if (this.data[2] == 600) {
                box[0] = player.posX - 2048;
                box[2] = player.posX + 2048;
                box[1] += 1024;
                box[3] -= 1024;
            }
        }

        if (this.subState != 0) {
            if (box[0] <= (this.data[0] + 4096)) {
                if (box[2] >= (this.posX - 4096)) {
                    if (box[1] <= (this.data[1] + 4096)) {
                        if (box[3] >= (this.posY - 4096)) {
                            return;
                        }
                    }
                }
            }

            this.subState = 0;

            return;
        } else {
            if (box[0] <= this.data[0]) {
                if (box[2] >= this.posX) {
                    if (box[1] <= this.data[1]) {
                        if (box[3] >= this.posY) {
                            this.subState = 1;

                            return;
                        }
                    }
                }
            }
        }
    } // updateZoneContact

    private void updateType524304() {
        int wasInside;

        // Hint-only zones do nothing while hints are off.
        if (!MainCanvas.hintsOn && (this.flags & 0x00100000) != 0) {
            return;
        }

        wasInside = this.subState;

        this.updateZoneContact();

        // Event 600 zones repel the player every tick inside: 1 damage, a 6-pixel push away from
        // the zone centre, the zone position as last good position, and a fall unless on a rope.
        if (this.data[2] == 600) {
            if (this.subState == 1) {
            	player.applyDamage(1);

                if ((player.flags & 0x40000) == 0) {
                    int centreX = (this.data[0] + this.posX) / 2;

                    if (player.posX < centreX) {
                        player.posX = player.posX - 1536;
                    } else {
                        player.posX = player.posX + 1536;
                    }

                    player.data[1] = this.posX;
                    player.data[2] = this.posY;

                    if (player.state != 7) {
                    	player.data[4] = 0;
                    	player.state = 7;
                    }
                }
            }
        } else {
            if (isPaused) {
                this.subState = 0;

                return;
            }

            // Other zones fire once on entry and never during the freeze.
            if (wasInside == 0 && this.subState == 1) {
                if (this.data[2] == 255) {
                    // For event 255, any target within 6 tiles of the player resets the delay to
                    // 30.
                    if (leftTarget != null && Math.abs(leftTarget.posX - player.posX) < 24576) {
                        this.hp = 30;
                    } else {
                        if (rightTarget != null && Math.abs(rightTarget.posX - player.posX) < 24576) {
                        	this.hp = 30;
                        }
                    }
                }

                // A delay in hp is used up one tick at a time: leaving subState at 0 makes the
                // zone count as entered again next tick, so it fires only after hp ticks inside.
                if (this.hp > 0) {
                	this.hp--;
                    this.subState = 0;

                    return;
                }

                if (this.data[2] != 0) {
                    if (this.data[2] == 254) {
                        // For event 254 the zone's own position is stored as the lock point before
                        // the event fires.
                        MainCanvas.lockX = this.posX;
                        MainCanvas.lockY = this.posY;
                    }

                    MainCanvas.handleEvent(this.data[2], this.data[3]);
                }

                // data[4] non-zero makes the zone remove itself after firing.
                if (this.data[4] != 0) {
                    MainCanvas.removeSprite(this);
                }
            }
        }
    } // updateType524304

    private void updateType524305() {
        int wasInside;
        boolean facing;

        if (player.state == 7) {
            // Checkpoints are not taken while the player falls.
            return;
        }

        wasInside = this.subState;

        this.updateZoneContact();

        if (wasInside == 0 && this.subState == 1) {
            facing = false;

            // The respawn facing follows the player for modes 0 and 1, faces left for 2 and 3,
            // right for 4 and 5.
            switch (this.data[5]) {
            case 0:


            case 1:
                facing = (player.flags & 1) != 0;

                break;

            case 2:


            case 3:
                facing = true;

                break;

            case 4:


            case 5:
                facing = false;

                break;

            default:
                break;
            }

            // Every mode except 0 removes the checkpoint after use.
            if (this.data[5] != 0) {
                MainCanvas.removeSprite(this);
            }

            MainCanvas.setCheckpoint(this.data[2], this.data[3], facing, this.data[4]);
        }
    }

    private void updateType524306() {
        // Hint zones restart their animation and show banner data[4] on entry and clear it on
        // exit; both are skipped for a negative banner id.
        int wasInside;

        if (!MainCanvas.hintsOn) {
            return;
        }

        wasInside = this.subState;

        this.updateZoneContact();

        if (wasInside == 0 && this.subState == 1) {
            this.frame = 0;
            this.frameTimer  = 0;

            if (this.data[4] >= 0) {
                MainCanvas.setBanner(this.data[4]);
            }
        } else {
            if (wasInside == 1 && this.subState == 0) {
                if (this.data[4] >= 0) {
                    MainCanvas.clearBanner();
                }
            }
        }
    }

    private void updateType9() {
        if (isPaused) {
            return;
        }

        int[] zone;
        int pressed;

        zone   = this.getBounds();

        // The switch zone reaches half a tile further left than the switch's box.
        zone[0] -= 2048;

        if (pointInRect(player.posX, player.posY, zone)) {
            pressed = 1;
        } else {
            pressed = 0;
        }

        Actor enemy;

        for (int i = 0; i < MainCanvas.enemyCount && pressed == 0; i++) {
            if (pointInRect((enemy = MainCanvas.enemies[i]).posX, enemy.posY, zone)) {
                pressed = 1;
            }
        }

        // When the player or any enemy stands on the switch it fires data[0] with argument 0 (2
        // for kind 2) the first time. After release it counts down data[2] and fires argument 1 (3
        // for kind 2); with data[2] = 5 that happens 6 ticks after release.
        if (pressed != 0) {
            if (this.state == 0) {
                this.state = 1;

                this.subState = -1;

                MainCanvas.handleEvent(this.data[0], this.data[1] == 2 ? 2 : 0);

                MainCanvas.playMusicOrVibrate(-2);
            } else {
                this.subState = -1;
            }
        } else {
            if (this.state == 1 && this.subState < 0) {
            	this.subState = this.data[2];
            }
        }

        if (this.state == 1 && this.subState >= 0) {
            if (this.subState == 0) {
                this.state = 0;

                MainCanvas.handleEvent(this.data[0], this.data[1] == 2 ? 3 : 1);
            }

            this.subState--;
        }

        this.frame = (this.data[1] << 1) + this.state;
    } // updateType9()

    private void updateType15() {
        // Pickups and crates. A pickup touched by the player heals fully (kind 0) or refills power
        // and allows a freeze (kind 2), with a sparkle effect.
        switch (this.state) {
        case 0:
            if (rectsOverlap(player.getBounds(), this.getBounds())) {
                MainCanvas.playMusicOrVibrate(-2);

                if (this.subState == 0) {
                    player.hp    = 100;
                    player.data[5] = 100;
                    MainCanvas.hpBar      = 0;
                    MainCanvas.powerBar = 0;
                } else {
                    if (this.subState == 2) {
                        player.data[5] = 100;
                        pendingFlag  = true;
                        MainCanvas.powerBar = 0;
                    }
                }

                int[] params = new int[3];
                params[0] = 3;
                params[1] = 1073741824;
                params[2] = 2;

                new Actor(12, 15, player.posX >> 8, player.posY >> 8, params);

                // A power pickup with hp 0 hides and respawns after 100 ticks instead of being
                // removed; state 1 counts down and clears the hidden bits.
                if (this.hp == 0 && this.subState == 2) {
                    this.hp     = 100;
                    this.flags       |= 0x40800000;
                    this.state  = 1;

                    return;
                }

                MainCanvas.removeSprite(this);

                return;
            }

            break;

        case 1:
            this.hp--;

            if (this.hp <= 0) {
                this.hp = 0;

                this.flags &= 0xbf7fffff;

                this.state = 0;

                return;
            }

            break;

        case 2:
            // A crate breaks when the player hits it with 69 or 59 while facing it: kind 1 fires
            // its event, other kinds drop a pickup that cannot be collected for its first 10
            // ticks. The crate then plays 4 and is removed after 10 ticks, and fireFlag lets the
            // player leave fight mode.
            if (player.animId == 69 || player.animId == 59) {
                if (player.faces(this)) {
                    if (rectsOverlap(player.getBounds(), this.getBounds())) {
                        if (this.subState == 1) {
                            MainCanvas.handleEvent(this.data[0], this.data[1]);
                        } else {
                        	int[] params;
                        	Actor item;

                            params       = new int[3];
                            params[0] = this.subState;
                            params[1] = this.data[0];
                            params[2] = this.data[1];

                            item      = new Actor(15, 16, this.posX >> 8, this.posY >> 8, params);
                            item.hp = 10;
                            item.state  = 1;
                        }

                        fireFlag    = true;

                        this.setAnim(4);

                        this.hp    = 10;
                        this.flags     |= 0x40000000;
                        this.state     = 3;

                        return;
                    }
                }
            }

            break;

        case 3:
            this.hp--;

            if (this.hp <= 0) {
                MainCanvas.removeSprite(this);
            }

            break;

        default:
            break;
        }
    } // updateType15()

    private boolean canStand(boolean needHeadroom) {
        // The body occupies the two columns either side of its centre. It fits when the feet row
        // and the row above are free in both; with needHeadroom a third row up must also be free.
        int tileX = (this.posX + 2048) >> 12;
        int tileY    = this.posY >> 12;

        if (!isSolid(tileAt(tileX, tileY)) && !isSolid(tileAt(tileX, tileY - 1)) && !isSolid(tileAt(tileX - 1, tileY)) && !isSolid(tileAt(tileX - 1, tileY - 1))) {
            if (needHeadroom && (isSolid(tileAt(tileX, tileY - 2)) || isSolid(tileAt(tileX - 1, tileY - 2)))) {
                return false;
            }

            return true;
        }

        return false;
    }

    private void tryFallOff() {
        // Enemies on a rope never fall off.
        if (this.state == 11) {
            return;
        }

        this.checkFallOff();
    }

    private void updateStanding() {
        // Enemies on screen while the camera is locked stay between 16 and 160 pixels horizontally
        // and 32 and 145 vertically of the camera target.
        if (MainCanvas.cameraLocked && this.isNear(4)) {
            if (this.posX < 4096 - MainCanvas.cameraTargetX) {
                this.posX = 4096 - MainCanvas.cameraTargetX;
            }

            if (this.posX > 40960 - MainCanvas.cameraTargetX) {
                this.posX = 40960 - MainCanvas.cameraTargetX;
            }

            if (this.posY < 8192 - MainCanvas.cameraTargetY) {
                this.posY = 8192 - MainCanvas.cameraTargetY;
            }

            if (this.posY > 37120 - MainCanvas.cameraTargetY) {
                this.posY = 37120 - MainCanvas.cameraTargetY;
            }
        }

        if (this.state == 11) {
            return;
        }

        // An enemy that ends up inside a wall is put back at its last position.
        if (!this.canStand(true)) {
            this.posX = this.data[1];
            this.posY = this.data[2];

            // Falling into a wall ends the fall in fight state.
            if (this.state == 7) {
                this.state    = 3;
                this.subState = 0;

                return;
            }

            int tileX = (this.posX + 2048) >> 12;
            int tileY    = this.posY >> 12;

            // An active enemy returns to fight state 3; one in a stunned, knocked down, dying or
            // thrown state is knocked down (96) or killed (97), and dies at once with 98 if even
            // its last position is inside a wall, except kind 8.
            if (this.state != 6 && this.state != 16 && this.state != 4 && this.state != 5 && this.state != 12) {
                this.state    = 3;
                this.subState = 0;
                this.data[10] = 1;
                this.flags   &= ~0x800000;
            } else {
                if (this.hp > 0) {
                    this.state = 4;
                    this.setAnim(96);
                } else {
                    this.state = 5;
                    this.setAnim(97);
                }

                this.flags |= 0xc0000000;

                if (isSolid(tileAt(tileX, tileY)) || isSolid(tileAt(tileX - 1, tileY))) {
                    if (this.data[8] != 8) {
                        this.state = 10;
                        this.setAnim(98);
                    }

                    return;
                }

                this.findGround();
                this.setTimer(14);
            }

            if (this.hp <= 0) {
                this.state = 10;
                this.findGround();
            }
        }
    } // updateStanding()

    private boolean checkFallOff() {
        // Enemies at an edge fall: with floor on one side only they are shifted a tile over the
        // gap first, with none they just fall. data[0] records the starting height for the fall
        // damage in updateAI.
        if (isPaused) {
            return false;
        }

        if (this.state != 11) {
            int tileX = (this.posX + 2048) >> 12;
            int tileY    = this.posY >> 12;
            boolean right = isSolid(tileAt(tileX, tileY + 1));
            boolean left  = isSolid(tileAt(tileX - 1, tileY + 1));

            this.data[0] = this.posY;

            if (right & !left) {
                this.posX -= 4096;
                this.state = 7;
                this.flags |= 0xc0000000;

                return true;
            }

            if (!right & left) {
                this.posX += 4096;
                this.state = 7;
                this.flags |= 0xc0000000;

                return true;
            }

            if (!right & !left) {
                this.state = 7;
                this.flags |= 0xc0000000;

                return true;
            }
        }

        return false;
    } // checkFallOff()

    private void die(int effect) {
        // Removes an enemy, restoring normal speed and camera focus if it was the finish target,
        // counting the kill and spawning its effect when effect is 0 or more. A kind 8 enemy ends
        // the level outside timed mode.
        if (MainCanvas.focus == this) {
            MainCanvas.frameRate = 1;
            MainCanvas.focus = null;

            if (MainCanvas.popupState != 0) {
                MainCanvas.popupState = 3;
            }
        }

        MainCanvas.removeSprite(this);
        MainCanvas.killCount++;
        MainCanvas.playMusicOrVibrate(-2);

        if (effect >= 0) {
            int[] params = {effect, 1073741824, 1};

            new Actor(12, 14, this.posX >> 8, (this.posY >> 8) + 8, params);
        }

        if (this.data[8] == 8 && !MainCanvas.timedMode) {
            MainCanvas.finishLevel(0);
        }

        exitCombat();

        if (this.target != null && this.target.type == 10) {
            this.target.state  = 0;
            this.target.target = null;
            this.target        = null;
        }

        // Spawners pointing at this enemy are cleared so they can release the next wave.
        for (int i = 0; i < MainCanvas.actorCount; i++) {
            if (MainCanvas.actors[i].type == 5 && MainCanvas.actors[i].target == this) {
                MainCanvas.actors[i].target = null;
            }
        }

        // The death of a kind 7, 4 or 5 enemy unlocks the camera unless another enemy of those
        // kinds is still on screen.
        if (this.data[8] == 7 || this.data[8] == 4 || this.data[8] == 5) {
            for (int i = 0; i < MainCanvas.enemyCount; i++) {
                if ((MainCanvas.enemies[i].data[8] == 7 || MainCanvas.enemies[i].data[8] == 4 || MainCanvas.enemies[i].data[8] == 5) && MainCanvas.enemies[i].isNear(4)) {
                    return;
                }
            }

            MainCanvas.cameraLocked = false;
        }
    } // die()

    /**
     * Enemy brain: healing, death and reaction states, being stomped, touching the player, then
     * patrol, chase, fight or rope behaviour, always ending with the wall checks of
     * updateStanding.
     */
    private void updateAI() {
        if (this.state == 0) {
            return;
        }

        // State 17 is the leap over the player: after data[10] ticks the enemy reappears, turned
        // round, with an effect and enters fight state.
        if (this.state == 17) {
            this.data[10]--;

            if (this.data[10] <= 0) {
                this.flags &= ~0x800000;
                this.flags ^= 1;

                int[] params = {2, 1073741824, 1};

                new Actor(12, 14, this.posX >> 8, (this.posY >> 8) + 8, params);

                this.state    = 3;
                this.subState = 0;
            }

            return;
        }

        if (this.animId == 0 || this.animId == 107) {
            this.findGround();
        }

        if ((this.posY >> 12) - 3 >= MainCanvas.mapHeight) {
            this.die(-1);

            return;
        }

        // Kinds 4, 8 and 7 heal 2 hp per tick while alive.
        if ((this.data[8] == 4 || this.data[8] == 8 || this.data[8] == 7) && this.hp > 0) {
            this.hp += 2;

            if (this.hp > this.maxHp()) {
                this.hp = this.maxHp();
            }
        }

        // An active enemy with no health left is knocked down for 7 ticks, then dies.
        if ((this.state == 1 || this.state == 2 || this.state == 3 || this.state == 11) && this.hp <= 0) {
            this.state = 4;
            this.setAnim(96);
            this.flags |= 0xc0000000;
            this.setTimer(7);
        }

        switch (this.state) {
        // Knocked down: the timer in data[10] runs out, then the enemy dies or stands up and
        // chases. Health at 0 ends it at once.
        case 4:
            this.flags |= 0xc0000000;

            if (isPaused) {
                this.setAnim(96);

                return;
            }

            if (this.checkFallOff()) {
                this.posY += 2048;
            } else {
                this.findGround();
            }

            if (this.hp <= 0) {
                this.data[10] = 0;
            }

            this.data[10]--;

            this.setAnim(96);

            if (this.data[10] <= 0) {
                if (this.hp <= 0) {
                    this.state = 10;
                } else {
                    this.state    = 2;
                    this.subState = 0;
                    this.data[10] = 1;
                    this.flags   &= 0x3fffffff;
                }
            }

            this.tryFallOff();
            this.updateStanding();

            return;

        case 5:
            this.setAnim(97);

            if (this.isFrameDone()) {
                this.die(4);

                return;
            }

            this.updateStanding();

            return;

        // Thrown back into others: from frame 3 of animation 90 every enemy touched takes 30 (0
        // for kind 5), is knocked down too and turned to face the same way.
        case 6:
            this.setAnim(90);

            this.flags |= 0xc0000000;

            if (this.frame > 2) {
                int[] box = this.getBounds();

                for (int i = 0; i < MainCanvas.enemyCount; i++) {
                    Actor enemy;

                    if ((enemy = MainCanvas.enemies[i]).state != 6 && enemy.state != 12 && enemy.state != 4 && rectsOverlap(box, enemy.getBounds())) {
                        enemy.applyHit(enemy.data[8] == 5 ? 0 : 30, false);

                        enemy.state = 6;

                        if (((this.flags ^ enemy.flags) & 1) != 0) {
                            enemy.flags ^= 1;
                        }

                        enemy.setTimer(7);
                    }
                }
            }

            if (this.isFrameDone()) {
                if (this.hp <= 0) {
                    this.state = 10;
                    this.setAnim(98);
                } else {
                    this.state = 4;
                    this.setAnim(96);
                }
            }

            this.tryFallOff();
            this.updateStanding();

            return;

        // Falling at 8 pixels per tick; more than 5 tiles below the start height knocks the enemy
        // down with no health left.
        case 7:
            if (this.animId != 90 && this.animId != 96 && this.animId != 80) {
                this.setAnim(32);
            }

            this.flags |= 0xc0000000;

            if (isPaused) {
                return;
            }

            this.posY += 2048;

            if (this.posY >> 12 >= MainCanvas.mapHeight) {
                this.die(-1);

                return;
            }

            if (isGround(tileAt(this.posX >> 12, (this.posY >> 12) + 1))) {
                this.findGround();

                // data[0] holds the height the fall started at
                if (this.posY - this.data[0] > 20480) {
                    this.state = 4;
                    this.setAnim(96);
                    this.flags |= 0xc0000000;
                    this.hp = 0;
                } else {
                    this.state    = 2;
                    this.subState = 0;
                }

                this.data[10] = 7;

                return;
            }

            this.updateStanding();

            return;

        // Stomped: once the player's bounce reaches frame 2 the enemy faces away from the player's
        // facing and goes to the finish state 16 with no delay.
        case 8:
            if (player.animId == 83) {
                if (player.frame >= 2) {
                    this.flags &= ~1;
                    this.flags |= ~player.flags & 1;
                    this.state = 16;
                    this.data[10] = 0;

                    return;
                }
            } else {
                this.state    = 2;
                this.subState = 0;
            }

            return;

        case 10:
            if (this.checkFallOff()) {
                this.posY += 2048;
                this.setAnim(98);

                return;
            }

            this.findGround();

            if (this.isFrameDone()) {
                this.die(4);
            }

            return;

        // Thrown by the player: from frame 22 it hits other enemies like state 6, but turns them
        // away from it. When the throw ends the enemy is knocked down for 35 ticks and speed and
        // focus return to normal; the player is returned to the fight idle if it is fighting.
        case 12:
            this.setAnim(80);

            this.flags |= 0xc0000000;

            if (this.frame > 21) {
                int[] box = this.getBounds();

                for (int i = 0; i < MainCanvas.enemyCount; i++) {
                    Actor enemy;

                    if ((enemy = MainCanvas.enemies[i]).state != 6 && enemy.state != 12 && enemy.state != 4 && rectsOverlap(box, enemy.getBounds())) {
                        enemy.applyHit(enemy.data[8] == 5 ? 0 : 30, false);

                        enemy.state = 6;

                        if (((this.flags ^ enemy.flags) & 1) == 0) {
                            enemy.flags ^= 1;
                        }

                        enemy.setTimer(7);
                    }
                }
            }

            if (this.isFrameDone()) {
                this.state = 4;
                this.setAnim(96);
                this.flags |= 0xc0000000;
                this.flags ^= 1;
                this.setTimer(35);

                MainCanvas.frameRate = 1;
                MainCanvas.focus = null;

                if (MainCanvas.popupState != 0) {
                    MainCanvas.popupState = 3;
                }
            }

            this.updateStanding();

            if (this.state != 12) {
                MainCanvas.frameRate = 1;
                MainCanvas.focus = null;

                if (MainCanvas.popupState != 0) {
                    MainCanvas.popupState = 3;
                }

                if ((player.flags & 0x80000) != 0) {
                    player.state    = 27;
                    player.subState = 107;
                    player.setAnim(107);
                }
            }

            return;

        // Stunned (state 14) for data[10] ticks, then dies or resumes chasing.
        case 14:
            this.setAnim(95);

            this.data[10]--;

            this.flags |= 0xc0000000;

            if (this.data[10] < 0) {
                if (this.hp <= 0) {
                    this.state = 10;
                } else {
                    this.state    = 2;
                    this.subState = 0;
                    this.data[10] = 1;
                    this.flags   &= 0x3fffffff;
                }
            }

            this.tryFallOff();
            this.updateStanding();

            break;

        // The finish: data[10] ticks of the stun pose, then animation 90 with health set to 0, and
        // removal when it ends.
        case 16:
            this.flags |= 0xc0000000;

            this.data[10]--;

            if (this.data[10] >= 0) {
                this.setAnim(95);

                return;
            }

            this.setAnim(90);

            this.hp = 0;

            if (this.isFrameDone()) {
                MainCanvas.frameRate = 1;
                MainCanvas.focus = null;

                if (MainCanvas.popupState != 0) {
                    MainCanvas.popupState = 3;
                }

                this.die(4);
            }

            return;

        default:
            break;
        }

        if (this.checkFallOff()) {
            return;
        }

        // Hit reactions play out before the enemy acts; afterwards it returns to fight state (kind
        // 6 to its ranged subState 8) or to the rope idle.
        if (this.animId == 88 || this.animId == 89 || this.animId == 61 || this.animId == 86 || this.animId == 82) {
            if (!this.isFrameDone()) {
                this.tryFallOff();
                this.updateStanding();

                return;
            }

            if (this.state != 11) {
                this.state = 3;

                if (this.data[8] == 6) {
                    this.subState = 8;
                } else {
                    this.subState = 0;
                }

                this.setAnim(107);

                if (this.data[10] < 0) {
                    this.data[10] = 1;
                }
            } else {
                this.setAnim(56);
            }

            this.tryFallOff();
            this.updateStanding();
        }

        if (isPaused) {
            return;
        }

        int playerAnim = player.animId;
        int push;

        // Contact with the player matters when pushMode says so or when the player rides a rope;
        // rope contact uses the boxes, ground contact a 40 by 32 pixel area.
        if ((push = this.pushMode()) != 0 || (player.flags & 0x40000) != 0) {
            int[] playerBox = player.getBounds();

            this.getBounds();

            boolean touching;

            if ((player.flags & 0x40000) != 0) {
                touching = rectsOverlap(this.bounds, playerBox);
            } else {
                touching = Math.abs(player.posY - this.posY) < 10240 && Math.abs(this.posX - player.posX) < 8192;
            }

            if (touching) {
                // A player ground strike (46) with bit 64 stomps a non-boss enemy and bounces the
                // player.
                if (playerAnim == 46 && (unlockedMoves & 64) != 0 && this.data[8] != 8) {
                    this.state = 8;

                    player.state    = 8;
                    player.subState = 6;
                    player.updateJumping();

                    MainCanvas.addCount(103);

                    this.updateStanding();

                    return;
                }

                // The enemy is knocked over when the player lands on it from more than 1.5 tiles
                // above while falling with its back to it, or steps or runs into it from more than
                // 1.5 tiles below.
                if ((playerAnim == 28 && player.posY - player.data[0] > 6144 && !this.faces(player) || playerAnim == 32 || playerAnim == 30
                        || (playerAnim == 5 || playerAnim == 7) && this.posY - player.posY > 6144) && this.animId != 32 && this.state != 11) {
                    this.state = 6;

                    this.setTimer(7);
                    this.turnToward(player);
                    this.updateStanding();

                    return;
                }

                // A rope-riding player hits with frame 1 of its swing attack 59 as a 30 stun,
                // doubled on a fast rope, or with a 5 stun just by swinging fast into the enemy.
                // An enemy attacking with 59 on its own frame 1 hurts the player for 30.
                if ((player.flags & 0x40000) != 0) {
                    int damage = 0;

                    if (player.animId == 59 && player.faces(this)) {
                        if (player.frame == 1 && player.frameTimer == 0) {
                            damage = -30;
                        }

                        if (this.state != 11 && Math.abs(player.target.data[2]) > 1000) {
                            damage = 2 * damage;
                        }
                    } else if (Math.abs(player.target.data[2]) > 1000 && this.state != 11) {
                        damage = -5;
                    }

                    if (damage != 0) {
                        player.strike(this, 1, damage, false);

                        if (this.state != 11) {
                            this.turnToward(player);
                        }
                    }

                    if (this.animId == 59 && this.frame == 1 && this.frameTimer == 0) {
                        player.applyDamage(30);
                    }
                } else if (push == 1) {
                    int oldX = player.posX;
                    int offset = 8192;

                    if (player.posX < this.posX) {
                        offset = -8192;
                    }

                    player.posX = this.posX + offset;

                    int tileX = (player.posX + 2048) >> 12;
                    int tileY = player.posY >> 12;

                    if (!isGround(tileAt(tileX - 1, tileY + 1)) || !isGround(tileAt(tileX, tileY + 1))) {
                        player.posX += offset >> 1;

                        player.clearKeys();
                        player.setStateAndSub(32, 1);
                    }

                    if (!player.canStand(true)) {
                        player.posX = oldX;
                    }
                } else if (push == 2) {
                    int oldX = this.posX;
                    int offset = 8192;

                    if (player.posX > this.posX) {
                        offset = -8192;
                    }

                    // When the player pushes, the enemy is moved 2 tiles from the player unless it
                    // would not fit.
                    this.posX = player.posX + offset;

                    if (!this.canStand(true)) {
                        this.posX = oldX;
                    }
                }

                // The player is marked with 0x100000, which blocks run jumps and keepOnFloor.
                player.flags |= 0x100000;
            }
        }

        switch (this.state) {
        case 1:
            this.updatePatrol();

            break;

        case 2:
            this.updateChase();

            break;

        case 3:
            this.updateFightAI();

            break;

        case 11:
            this.updateRopeAI();

            break;

        default:
            break;
        }

        if (this.animId == 107) {
            this.tryFallOff();
        }

        this.updateStanding();
    } // updateAI()

    private boolean canSee(Actor actor, int range) {
        // Sees an actor in front within range horizontally and 40 pixels vertically.
        if (Math.abs(this.posX - actor.posX) > range) {
            return false;
        }

        if (Math.abs(this.posY - actor.posY) > 10240) {
            return false;
        }

        if ((this.flags & 1) == 0) {
            if (actor.posX < this.posX) {
                return false;
            }
        } else if (actor.posX > this.posX) {
            return false;
        }

        return true;
    }

    private boolean seesPlayer(int range) {
        return this.canSee(MainCanvas.player, range);
    }

    private void updateRopeAI() {
        // Rope behaviour: the mount animation, then a loop that attacks when the player is in
        // front within 50 pixels (75 percent) and otherwise swings for 14 ticks before attacking.
        switch (this.subState) {
        case 0:
            this.setAnim(55);

            if (this.isFrameDone()) {
                this.subState = 2;

                this.setAnim(57);

                return;
            }

            break;

        case 2:
            if (this.seesPlayer(12800) && chance(75)) {
                this.subState = 3;

                return;
            }

            this.subState = 4;
            this.data[10] = 14;

            return;

        case 3:
            if (this.animId == 61 && !this.isFrameDone()) {
                return;
            }

            this.setAnim(59);

            if (this.isFrameDone()) {
                this.setAnim(57);

                this.subState = 2;
            }

            break;

        case 4:
            this.data[10]--;

            if (this.data[10] < 0) {
                this.subState = 3;

                return;
            }

            break;

        default:
            break;
        }
    }

    private boolean checkSpotted() {
        // Spotting the player switches to fight: kind 6 begins its ranged pattern with 3 throws
        // after 7 ticks, others fight at once.
        if (this.seesPlayer(this.data[9])) {
            if (this.data[8] == 6) {
                this.state    = 3;
                this.subState = 8;

                this.setTimer(7);

                this.data[14] = 3;
            } else {
                this.state    = 3;
                this.subState = 0;
                this.data[10] = 1;
            }

            return true;
        }

        return false;
    }

    // walks between data[3] and data[4], waiting data[5] / data[6] ticks at the ends
    private void updatePatrol() {
        // Enemies spawned by a spawner (param -2) keep the top flag bits; others lose them so they
        // are only targeted when near.
        if (this.param != -2) {
            this.flags &= 0x3fffffff;
        }

        this.data[9] = this.data[15];

        if (this.checkSpotted()) {
            return;
        }

        switch (this.subState) {
        case 0:
            this.setAnim(0);

            this.flags &= ~1;

            // A negative wait time stands the enemy still at that end until it spots the player.
            if (this.data[10] < 0) {
                return;
            }

            this.data[10]--;

            if (this.data[10] > 0) {
                return;
            }

            this.flags |= 1;
            this.subState = 3;

            this.setAnim(3);

            return;

        case 1:
            this.setAnim(0);

            this.flags |= 1;

            if (this.data[10] < 0) {
                return;
            }

            this.data[10]--;

            if (this.data[10] > 0) {
                return;
            }

            this.flags &= ~1;
            this.subState = 2;

            this.setAnim(3);

            return;

        case 2:
            if (this.animId == 3 && !this.isFrameDone()) {
                return;
            }

            if (this.posX >= this.data[4]) {
                this.subState = 0;
                this.data[10] = this.data[6];

                return;
            }

            this.flags &= ~1;

            this.setAnim(5);

            return;

        case 3:
            if (this.animId == 3 && !this.isFrameDone()) {
                return;
            }

            if (this.posX <= this.data[3]) {
                this.subState = 1;
                this.data[10] = this.data[5];

                return;
            }

            this.flags |= 1;

            this.setAnim(5);

            return;

        case 4:
            // An enemy no longer at its start height patrols nowhere: both ends become its current
            // x and both waits -1.
            if (this.data[11] != this.posY) {
                this.data[3] = this.posX;
                this.data[4] = this.posX;
                this.data[5] = -1;
                this.data[6] = -1;
            }

            if ((this.flags & 1) == 0) {
                if (this.posX < this.data[4]) {
                    this.subState = 2;

                    return;
                }

                this.subState = 0;
                this.data[10] = this.data[6];

                return;
            }

            if (this.posX > this.data[3]) {
                this.subState = 3;

                return;
            }

            this.subState = 1;
            this.data[10] = this.data[5];

            break;

        case 5:
            this.data[10]--;

            if (this.data[10] <= 0) {
                this.subState = 4;
                this.data[10] = 0;

                return;
            }

            break;

        default:
            break;
        }
    }

    /**
     * Searching with doubled sight range: a short look around, then fight when within 50 pixels,
     * chase while in sight with a lunge when there is room, otherwise give up after 14 ticks and
     * patrol.
     */
    private void updateChase() {
        this.data[9] = this.data[15] << 1;

        switch (this.subState) {
        case 0:
            this.setAnim(107);

            this.turnToward(player);

            this.data[10]--;

            if (this.data[10] <= 0) {
                if (!this.seesPlayer(this.data[9])) {
                    this.state    = 1;
                    this.subState = 4;

                    return;
                }

                this.subState = 2;

                return;
            }

            break;

        case 2:
            if (this.seesPlayer(12800)) {
                this.state    = 3;
                this.subState = 0;
                this.data[10] = 1;

                return;
            }

            if (!this.seesPlayer(this.data[9])) {
                this.subState = 3;

                this.setTimer(14);

                return;
            }

            if (this.canAttackFrom(3, true)) {
                this.setAnim(66);

                return;
            }

            if (!this.checkSpotted()) {
                this.subState = 0;

                this.setTimer(7);

                return;
            }

            break;

        case 3:
            this.data[10]--;

            if (this.data[10] > 0) {
                this.setAnim(107);
            }

            if (this.data[10] <= 0 && !this.seesPlayer(this.data[9])) {
                this.state    = 1;
                this.subState = 4;
            }

            break;

        default:
            break;
        }
    }

    private void hitPlayer(int damage) {
        // Hurts the player unless a combo key is recorded, the player is more than 50 pixels away,
        // or the player is blocking (85) while facing the enemy.
        if (keyIndex >= 1) {
            return;
        }

        if ((player.animId != 85 || !player.faces(this)) && Math.abs(player.posX - this.posX) <= 12800) {
            player.applyDamage(damage);
        }
    }

    /**
     * Plays an attack and deals its damage on hitFrame. It is cancelled if the enemy is no longer
     * a target, waits for the shared cooldown, and kind 6 switches to ranged instead.
     */
    private void performAttack(int attackAnim, int hitFrame, int damage) {
        if (this != leftTarget && this != rightTarget) {
            this.subState = 4;

            return;
        }

        if (player.hp <= 0) {
            return;
        }

        if (cooldown > 0) {
            return;
        }

        if (this.data[8] == 6) {
            this.subState = 8;

            this.setTimer(7);

            return;
        }

        // The basic attack 91 is preceded by a kind-specific wind-up (92 for kind 1, 93 for kind
        // 2, 94 otherwise), and is abandoned if the player is no longer within 50 pixels in front.
        if (this.animId != attackAnim && attackAnim == 91) {
            if (!this.seesPlayer(12800)) {
                this.subState = 4;

                return;
            }

            if (this.data[8] == 1) {
                this.setAnim(92);
            } else if (this.data[8] == 2) {
                this.setAnim(93);
            } else {
                this.setAnim(94);
            }

            if (!this.isFrameDone()) {
                return;
            }
        }

        this.setAnim(attackAnim);

        if (this.frame == hitFrame && this.frameTimer == 0 && Math.abs(player.posX - this.posX) <= 12800) {
            // A block by the player facing the enemy sends the player into recoil state 46,
            // staggers the enemy (subState 7) and opens the counter window.
            if (player.faces(this) && player.isBlocking()) {
                player.state   = 46;
                player.data[6] = -1;

                this.subState = 7;

                lastTime = MainCanvas.tickCount;

                MainCanvas.playMusicOrVibrate(-1);
                MainCanvas.playMusicOrVibrate(-2);
            } else if (attackAnim == 79) {
                player.applyDamage(20);

                int oldX = player.posX;

                if ((this.flags & 1) != 0) {
                    player.posX = this.posX - 14336;
                    player.flags |= 1;
                } else {
                    player.posX = this.posX + 14336;
                    player.flags &= ~1;
                }

                if (!player.canStand(true)) {
                    if (this.posX < player.posX) {
                        this.posX = oldX - 14336;
                    } else {
                        this.posX = oldX + 14336;
                    }

                    player.posX = oldX;
                }

                player.setAnim(80);
            } else {
                this.hitPlayer(damage);
            }
        }

        // When an attack ends the shared cooldown becomes 6; the kind 8 chain goes 14, 15, then 16
        // when the player is within 4 tiles.
        if (this.isFrameDone()) {
            if (this.subState == 14) {
                this.subState = 15;
            } else if (this.subState == 15 && Math.abs(this.posX - player.posX) < 16384) {
                this.subState = 16;
            } else {
                this.subState = 4;
            }

            cooldown = 6;
        }
    }

    public final void setTimer(int ticks) {
        this.data[10] = ticks;
    }

    public final void startAttackState() {
        // Starts an attack unless a combo key is recorded or one is already running.
        if (keyIndex >= 1) {
            return;
        }

        if (this.subState != 2 && this.subState != 13 && this.subState != 14) {
            this.state = 3;

            if (this.data[8] == 8) {
                int roll;

                // Kind 8 picks by a roll: below 20 the sideways move 13 when 7 tiles of room are
                // ahead, below 40 the throw, below 60 the sweep, below 80 the combo, else the
                // basic attack. A roll of 15 without room falls through to the throw.
                if ((roll = randomPercent()) < 20 && this.canAttackFrom(7, true)) {
                    this.subState = 13;
                } else if (roll < 40) {
                    this.subState = 16;
                } else if (roll < 60) {
                    this.subState = 17;
                } else if (roll < 80) {
                    this.subState = 14;
                } else {
                    this.subState = 2;
                }
            } else {
                this.subState = 2;
            }

            this.setTimer(7);
        }
    }

    private boolean isAttacking(Actor enemy) {
        if (enemy == null) {
            return false;
        }

        if (enemy.state == 3 && enemy.subState == 2) {
            return true;
        }

        return false;
    }

    private void updateFightAI() {
        // Fighting: turns toward the player, drops back to searching when the player leaves 100
        // pixels, and decides by a weighted roll once its wait runs out.
        this.data[9] = this.data[15] << 1;

        if (this.subState == 0) {
            Actor other = null;

            // When only one enemy flanks the player and it stands within 2 tiles of this one, this
            // enemy leaps over the player to its other side if there is room.
            if (leftTarget == null && rightTarget != null && rightTarget != this && player.data[14] == 1) {
                other = rightTarget;
            }

            if (rightTarget == null && leftTarget != null && leftTarget != this && player.data[13] == 1) {
                other = leftTarget;
            }

            // another enemy is in the way: jump over the player
            if (other != null && Math.abs(this.posY - other.posY) < 512 && Math.abs(this.posX - other.posX) < 8192) {
                int oldX = this.posX;

                this.posX = 2 * player.posX - this.posX;

                if (this.canStand(true)) {
                    MainCanvas.playMusicOrVibrate(-2);

                    int[] params = {3, 1073741824, 1};

                    new Actor(12, 14, oldX >> 8, (this.posY >> 8) + 8, params);

                    this.flags |= 0x800000;
                    this.state = 17;

                    this.setTimer(7);
                    this.setAnim(107);

                    return;
                }

                this.posX = oldX;
            }
        }

        switch (this.subState) {
        case 0:
            this.data[10]--;

            if (this.data[10] > 0) {
                this.setAnim(107);
            }

            if (player.animId != 77) {
                this.turnToward(player);

                if (!this.seesPlayer(25600)) {
                    this.state    = 2;
                    this.subState = 0;

                    this.setTimer(14);
                }
            }

            if (this.data[10] <= 0) {
                int roll = randomPercent();
                int dist = Math.abs(player.posX - this.posX);

                // With data[13] = 20, data[17] = 15 and data[16] = 30, rolls 0 to 19 attack, 20 to
                // 34 back off with 67, 35 to 64 lunge forward with 66, and 65 to 99 wait 7 more
                // ticks.
                if (roll < this.data[13]) {
                    if (cooldown <= 0 && !this.isAttacking(leftTarget) && !this.isAttacking(rightTarget)) {
                        this.startAttackState();

                        return;
                    }

                    break;
                }

                if (roll < this.data[13] + this.data[17]) {
                    if (dist < 24576 && this.canAttackFrom(4, false) && (this.isFrameDone() || this.animId == 107)) {
                        this.setAnim(67);

                        return;
                    }

                    break;
                }

                if (roll < this.data[13] + this.data[17] + this.data[16]) {
                    if (dist > 12288 && this.canAttackFrom(4, true) && (this.isFrameDone() || this.animId == 107)) {
                        this.setAnim(66);

                        return;
                    }

                    break;
                }

                this.setTimer(7);

                return;
            }

            break;

        case 2:
            this.performAttack(91, 0, 30);

            return;

        case 4:
            if (this.seesPlayer(12800)) {
                this.setAnim(107);

                this.subState = 0;

                this.setTimer(7);

                return;
            }

            this.state    = 2;
            this.subState = 2;

            return;

        case 6:
            this.setAnim(68);

            if (this.isFrameDone()) {
                this.subState = 0;

                this.setTimer(7);

                return;
            }

            break;

        case 7:
            this.setAnim(87);

            if (this.isFrameDone()) {
                this.subState = 0;

                this.setTimer(7);
            }

            break;

        // Kind 6 keeps distance: after a pause, it throws when the player is 2 tiles or more away
        // and it is on screen, fights close when the player is nearer, and reloads 3 throws after
        // 20 ticks when it runs out.
        case 8: {
            this.setAnim(107);

            if (this.data[10] > 0) {
                this.data[10]--;

                this.setAnim(107);

                return;
            }

            int dist = Math.abs(player.posX - this.posX);

            if (this.data[14] > 0 && dist >= 8192 && this.isNear(4)) {
                this.subState = 9;

                return;
            }

            if (dist < 8192) {
                this.subState = 0;
                this.data[10] = 1;

                return;
            }

            this.data[10] = 20;
            this.data[14] = 3;

            return;
        }

        case 9:
            this.setAnim(99);

            // The projectile leaves 16 pixels in front on frame 6 and remembers its thrower.
            if (this.frame == 6) {
                int[] params = {this.flags & 1};
                int x = this.posX >> 8;

                if ((this.flags & 1) == 0) {
                    x += 16;
                } else {
                    x -= 16;
                }

                Actor projectile = new Actor(196622, 0, x, this.posY >> 8, params);

                projectile.target = this;
            }

            if (this.isFrameDone()) {
                this.subState = 11;

                this.setTimer(21);

                this.data[14]--;

                return;
            }

            break;

        case 11:
            this.setAnim(100);

            this.data[10]--;

            if (this.data[10] <= 0) {
                this.subState = 8;

                return;
            }

            break;

        case 12:
            this.setAnim(74);

            if (this.frame == 2 && this.frameTimer == 0) {
                this.hitPlayer(40);
            }

            if (this.isFrameDone()) {
                this.subState = 4;

                cooldown = 6;

                return;
            }

            break;

        case 13:
            this.setAnim(77);

            if (this.isFrameDone()) {
                this.setAnim(107);

                this.turnToward(player);

                this.subState = 4;

                cooldown = 6;

                return;
            }

            break;

        case 14:
            this.performAttack(69, 0, 30);

            return;

        case 15:
            this.performAttack(70, 2, 30);

            return;

        case 16:
            this.performAttack(79, 0, 20);

            return;

        case 17:
            this.performAttack(78, 2, 30);

            return;

        default:
            break;
        }
    } // updateFightAI()

    /**
     * External trigger. A spawner without a live enemy spawns at once in state 0 (a hazard for
     * values 4 and above in data[4], else an enemy) or, in state 1, starts value waves; blocks
     * receive value as a signal kind; signs hide for 0 and show otherwise.
     */
    public final void activate(int value) {
        switch (this.type) {
        case 5:
            if (this.target == null) {
                MainCanvas.playMusicOrVibrate(-2);

                if (this.state == 0) {
                    if (this.data[4] >= 4) {
                        int[] spawnParams = {this.data[4] - 4, this.posX >> 8, this.posX >> 8};

                        this.target = new Actor(196621, 17, this.posX >> 8, this.posY >> 8, spawnParams);

                        int[] effectParams = {5, 1073741824, 1};

                        new Actor(12, 14, this.posX >> 8, this.posY >> 8, effectParams);
                    } else {
                        this.target = new Actor(458754, 0, this.posX >> 8, (this.posY >> 8) - 8, this.data);

                        int[] effectParams = {2, 1073741824, 1};

                        new Actor(12, 14, this.posX >> 8, this.posY >> 8, effectParams);
                    }
                }

                if (this.state == 1) {
                    this.state = 2;
                    this.hp    = value;

                    return;
                }
            }

            break;

        case 6:
        case 131079:
        case 131080:
            this.signal(value);

            return;

        case 19:
            if (value == 0) {
                this.flags |= 0x800000;

                return;
            }

            this.flags &= ~0x800000;

            break;

        default:
            break;
        }
    }

    private void drawShadow(Graphics graphics) {
        // Draws the shadow on the ground below the actor, using frame 1 of the shadow sprite when
        // the ground is at least 14 pixels below the feet.
        if ((this.flags & 0x800000) != 0) {
            return;
        }

        int x = this.posX;
        int groundY;

        // Type 20 is tested first because it has no data array. Actors on the ground or on a rope
        // search down from one row above the feet; an actor riding a platform uses the row below
        // its feet.
        if (this.type == 20 || this.data[0] == 0 || (this.flags & 0x40000) != 0) {
            int tx = (this.posX + 2048) >> 12;
            int ty = (this.posY >> 12) - 1;

            // find the ground below the actor
            while (true) {
                int tile;

                if ((tile = tileAt(tx, ty)) == -1) {
                    return;
                }

                if (!isGround(tile)) {
                    int tile2;

                    if ((tile2 = tileAt(tx - 1, ty)) == -1) {
                        return;
                    }

                    if (!isGround(tile2)) {
                        ty++;

                        continue;
                    }
                }

                groundY = (ty << 12) + 2048;

                break;
            }
        } else {
            groundY = (this.posY & ~0xfff) + 4096 + 2048;
        }

        int size = groundY - this.posY >= 3584 ? 1 : 0;
        int sx   = 0 + (x >> 8) + (camera.posX >> 8);
        int sy   = 14 + (groundY >> 8) + (camera.posY >> 8);

        MainCanvas.iconAnims[12].drawFrame(graphics, size, sx, sy - 2, 0, 0, 0);
    } // drawShadow()

    public final void draw(Graphics graphics) {
        // Hidden actors (0x800000) are not drawn.
        if ((this.flags & 0x800000) != 0) {
            return;
        }

        switch (this.type) {
        case 6:
        case 131079:
        case 131080: {
            // Moving blocks draw each copy by shifting the position by the spacing and restore it
            // afterwards.
            int oldX = this.posX;

            for (int i = 0; i < this.data[6]; i++) {
                this.drawSelf(graphics);

                this.posX += this.data[7];
            }

            this.posX = oldX;

            return;
        }

        case 10:
            this.drawRope(graphics);

            return;

        case 11:
            // A type 11 decoration using icon sprite 15 and animation 2 is hidden while any target
            // is within 6 tiles of the player.
            if (this.anim == MainCanvas.iconAnims[15] && this.animId == 2 && (leftTarget != null && Math.abs(leftTarget.posX - player.posX) < 24576
                    || rightTarget != null && Math.abs(rightTarget.posX - player.posX) < 24576)) {
                return;
            }

            break;

        case 19:
            if (!MainCanvas.hintsOn) {
                return;
            }

        // Signs fall through into the type 20 drawing. With 0x4000000 set, the frame offset is
        // applied only for the shadow and the fields are restored after.
        case 20:
            if ((this.flags & 0x4000000) != 0 && MainCanvas.loadedLevel >= 0) {
                int oldX  = this.posX;
                int oldY  = this.posY;
                int oldVX = this.offsetX;
                int oldVY = this.offsetY;

                this.applyFrameOffset();
                this.drawShadow(graphics);

                this.posX = oldX;
                this.posY = oldY;
                this.offsetX = oldVX;
                this.offsetY = oldVY;
            }

            // subState selects the palette while drawing and the palette is reset afterwards, as
            // every palette user below does.
            this.anim.palette = this.subState;
            this.drawSelf(graphics);
            this.anim.palette = 0;

            return;

        case 196622:
            this.anim.palette = 6;
            this.drawSelf(graphics);
            this.anim.palette = 0;

            return;

        case 262145:
            this.drawShadow(graphics);

            this.posY += 2048;
            this.anim.palette = 0;
            this.drawSelf(graphics);
            this.posY -= 2048;

            return;

        case 458754:
            this.drawShadow(graphics);

            // Enemies use their kind as palette and, like the player, are drawn half a tile lower
            // than their position.
            this.anim.palette = this.data[8];
            this.posY += 2048;
            this.drawSelf(graphics);
            this.posY -= 2048;
            this.anim.palette = 0;

            return;

        case 524306:
            if (!MainCanvas.hintsOn) {
                return;
            }

            // Hint zones draw at their placed position while the player is inside, then fall
            // through to the zone case, which draws nothing further.
            if (this.subState == 1 && this.anim != null) {
                int oldX = this.posX;

                this.posX = this.data[2];

                int oldY = this.posY;

                this.posY = this.data[3];

                this.drawSelf(graphics);

                this.posX = oldX;
                this.posY = oldY;
            }

        case 524304:
        case 524305:
            return;

        default:
            break;
        }

        this.drawSelf(graphics);
    } // draw()

    private static int tileAt(int x, int y) {
        return MainCanvas.tileAt(x, y);
    }

    private static final boolean isGround(int tile) {
        // Only tile value 8 is ground; isSolid also treats -1 as solid.
        if (tile == 8) {
            return true;
        }

        return false;
    }

    private static final boolean isSolid(int tile) {
        if (tile == 8) {
            return true;
        }

        if (tile == -1) {
            return true;
        }

        return false;
    }

    public static final int cosOffset(int degrees) {
        // Reduces any angle to 0 to 359 and reads the half table, mirroring angles above 180: -30
        // becomes 330, which reads the entry for 30.
        int d;

        if ((d = degrees % 360) < 0) {
            d += 360;
        }

        if (d <= 180) {
            return cosTable[d];
        }

        return cosTable[360 - d];
    }

    public static final int sinOffset(int degrees) {
        // Sine as the cosine of 90 minus the angle.
        return cosOffset(90 - degrees);
    }

    /**
     * Packs the common fields into 12 slots, id first, followed by the data array; a null data
     * adds nothing.
     */
    public final int[] saveState() {
        int n = 0;

        if (this.data != null) {
            n = this.data.length;
        }

        int[] saved = new int[12 + n];

        saved[0]  = this.id;
        saved[1]  = this.posX;
        saved[2]  = this.posY;
        saved[3]  = this.offsetX;
        saved[4]  = this.offsetY;
        saved[5]  = this.flags;
        saved[6]  = this.state;
        saved[7]  = this.subState;
        saved[8]  = this.hp;
        saved[9]  = this.animId;
        saved[10] = this.frame;
        saved[11] = this.frameTimer;

        for (int i = 0; i < n; i++) {
            saved[12 + i] = this.data[i];
        }

        return saved;
    }

    /**
     * data must already have the length saved. id in saved[0] is not restored.
     */
    public final void loadState(int[] saved) {
        // Restores in the same slot order as saveState.
        this.posX       = saved[1];
        this.posY       = saved[2];
        this.offsetX       = saved[3];
        this.offsetY       = saved[4];
        this.flags      = saved[5];
        this.state      = saved[6];
        this.subState   = saved[7];
        this.hp         = saved[8];
        this.animId     = saved[9];
        this.frame      = saved[10];
        this.frameTimer = saved[11];

        int n = saved.length - 12;

        for (int i = 0; i < n; i++) {
            this.data[i] = saved[12 + i];
        }
    }

    // picks the nearest enemy on each side of the player
    public static final void findNearestEnemies() {
        // Only visible enemies that are on screen, near the player or marked 0x40000000, alive,
        // within one tile vertically and not on a rope are considered. A closer enemy replaces the
        // current pick only when the current one is not winding up (92 to 94).
        leftTarget  = null;
        rightTarget = null;

        for (int i = 0; i < MainCanvas.enemyCount; i++) {
            Actor enemy;

            if (((enemy = MainCanvas.enemies[i]).flags & 0x800000) == 0 && ((enemy.flags & 0x40000000) != 0 || enemy.isNear(1)) && enemy.hp > 0
                    && Math.abs(player.posY - enemy.posY) <= 4096 && enemy.state != 11) {
                if (player.posX > enemy.posX) {
                    if (leftTarget == null || leftTarget.posX < enemy.posX && leftTarget.animId != 92 && leftTarget.animId != 93 && leftTarget.animId != 94) {
                        leftTarget = enemy;
                    }
                } else if (rightTarget == null || rightTarget.posX > enemy.posX && rightTarget.animId != 92 && rightTarget.animId != 93 && rightTarget.animId != 94) {
                    rightTarget = enemy;
                }
            }
        }

        // The picks are made by screen side and then swapped for a player facing left, so
        // rightTarget is always in front and leftTarget behind.
        if ((player.flags & 1) != 0) {
            Actor swap = leftTarget;

            leftTarget  = rightTarget;
            rightTarget = swap;
        }
    }

    // leaves fight mode when no enemy is close
    public static final void exitCombat() {
        // Fight mode stays while an enemy is within 180 pixels horizontally and 24 vertically, an
        // unbroken crate is on screen, or a flying hazard is chasing or recoiling; timed mode
        // never leaves.
        if (MainCanvas.timedMode) {
            return;
        }

        for (int i = 0; i < MainCanvas.enemyCount; i++) {
            Actor enemy = MainCanvas.enemies[i];

            if (Math.abs(player.posY - enemy.posY) <= 6144 && Math.abs(player.posX - enemy.posX) <= 46080) {
                return;
            }
        }

        for (int i = 0; i < MainCanvas.actorCount; i++) {
            Actor actor;

            if ((actor = MainCanvas.actors[i]).type == 15 && actor.state != 3 && actor.isNear(4)) {
                return;
            }
        }

        for (int i = 0; i < MainCanvas.actorCount; i++) {
            Actor actor;

            if ((actor = MainCanvas.actors[i]).type == 196621 && (actor.state == 2 || actor.state == 6)) {
                return;
            }
        }

        // A player in the low guard leaves into the low stance; others play 63, and on a rope the
        // player returns to the rope idle 47.
        if ((player.flags & 0x80000) != 0) {
            player.clearKeys();

            if ((player.flags & 0x40000) == 0) {
                if (player.state == 40) {
                    player.flags |= 0x20000;
                    player.setAnim(17);
                    player.state = 1;

                    return;
                }

                player.setStateAndSub(63, 1);

                return;
            }

            player.setAnim(47);
            player.state = 1;
        }
    }

    /**
     * Flying hazard: it sleeps until on screen, chases the player, retreats home after a hit, and
     * is knocked back by player attacks.
     */
    public final void updateType196621() {
        int vx;
        int[] playerBox;

        if (isPaused) {
            return;
        }

        playerBox = player.getBounds();

        this.getBounds();

        if (this.subState > 0) {
            this.subState--;
        }

        // A hit needs the recoil timer at 0, overlap, an attack animation, and the player facing
        // it, or with the back hit 74 facing away. The first hit sends it back for 7 ticks; the
        // second drops it.
        if (this.subState <= 0 && rectsOverlap(this.bounds, playerBox) && player.isAttackAnim() && player.faces(this) ^ player.animId == 74) {
            int[] params = new int[3];
            params[0] = 0;
            params[1] = 1073741824;
            params[2] = 1;

            new Actor(12, 17, this.posX >> 8, this.posY >> 8, params);

            MainCanvas.playMusicOrVibrate(-2);

            this.hp--;

            if (this.hp > 0) {
                this.state     = 6;
                this.subState    = 7;
            } else {
                this.state = 4;
            }
        }

        // The player's box is shrunk by half a tile on every side for the hazard's own contact
        // tests.
        playerBox[0] += 2048;
        playerBox[2] -= 2048;
        playerBox[1] += 2048;
        playerBox[3] -= 2048;

        switch (this.state) {
        case 0:
            this.setAnim(1);

            if (this.isNear(4)) {
                this.data[4] = this.posX;
                this.state       = 2;

                return;
            }

            break;

        case 1: {
            vx = 768;

            int vy = 768;

            // Returning home at 3 pixels per tick on each axis; within a quarter tile it snaps
            // home and sleeps.
            if (Math.abs(this.data[4] - this.posX) < 1024 && Math.abs(this.data[3] - this.posY) < 1024) {
                this.posX = this.data[4];
                this.posY  = this.data[3];

                this.state = 0;

                return;
            }

            if (this.data[4] < this.posX) {
                vx = -768;
            }

            if (this.data[3] < this.posY) {
                vy = -768;
            }

            if (vx < 0) {
                this.flags |= 1;
            } else {
                this.flags &= -2;
            }

            this.posX += vx;
            this.posY += vy;

            return;
        }

        case 2: {
            // While chasing it aims 16 pixels above the player at 4 pixels per tick per axis, hits
            // for 20 and turns back, and gives up beyond 176 pixels horizontally or 205
            // vertically.
            if (rectsOverlap(this.bounds, playerBox)) {
                player.applyDamage(20);

                this.state = 1;

                return;
            }

            this.setAnim(1);

            vx = 1024;

            int vy = 1024;
            int aimY = player.posY - 4096;

            if (player.posX < this.posX) {
                vx = -1024;
            }

            if (aimY < this.posY) {
                vy = -1024;
            }

            if (vx < 0) {
                this.flags |= 1;
            } else {
                this.flags &= -2;
            }

            this.posX += vx;
            this.posY  += vy;

            if (Math.abs(this.posX - player.posX) <= 45056 && Math.abs(this.posY - aimY) <= 52480) {
                break;
            }

            this.state = 1;

            return;
        }

        case 4:
            this.setAnim(2);

            // Falling one pixel sideways and 8 down per tick until it reaches a solid tile, then
            // playing out animation 2 and removing itself; fireFlag is raised each tick of the
            // fall.
            if (isSolid(tileAt(this.posX >> 12, this.posY >> 12))) {
                this.state = 5;
            } else {
                if ((this.flags & 0x1) == 0) {
                    this.posX = this.posX - 256;
                } else {
                    this.posX = this.posX + 256;
                }

                this.posY += 2048;
            }

            fireFlag = true;

            return;

        case 5:
            this.setAnim(2);

            if (this.isFrameDone()) {
                MainCanvas.removeSprite(this);
            }

            break;

        case 6:
            // Recoil moves it 7 pixels per tick away from the player and 3 pixels up.
            vx = 1792;

            this.setAnim(1);

            if (this.subState <= 0) {
                this.state = 0;
            }

            if (player.posX > this.posX) {
                vx = -1792;
            }

            this.posX += vx;
            this.posY -= 768;

            return;

        default:
            break;
        }
    } // updateType196621

    /**
     * Thrown projectile: deflected by an attack, destroyed by a block, it damages the player in
     * flight and any enemy once deflected.
     */
    public final void updateType196622() {
        int[] playerBox;

        if (isPaused) {
            return;
        }

        playerBox = player.getBounds();

        this.getBounds();

        playerBox[0] += 2048;
        playerBox[2] -= 2048;
        playerBox[1] += 2048;
        playerBox[3] -= 2048;

        if (rectsOverlap(this.bounds, playerBox) && player.faces(this)) {
            // An attack turns it around into state 2, from where it hits enemies, including its
            // thrower.
            if (player.isAttackAnim() && this.state == 0) {
                this.flags ^= 1;

                this.state = 2;
            } else if (player.isBlocking()) {
                this.state = 1;
            }
        }

        switch (this.state) {
        case 0:
            // State 0 falls through into the flight code of state 2 after the player check.
            if (rectsOverlap(this.bounds, playerBox)) {
                player.applyDamage(50);

                this.state = 1;

                return;
            }

        case 2:
            for (int i = 0; i < MainCanvas.enemyCount; i++) {
                // In state 0 its own thrower is skipped; a hit deals 1000 to the enemy and ends
                // the flight.
                if (MainCanvas.enemies[i].isNear(1) && (MainCanvas.enemies[i] != this.target || this.state != 0)) {
                    int[] box = MainCanvas.enemies[i].getBounds();

                    box[0] += 2048;
                    box[2] -= 2048;
                    box[1] += 2048;
                    box[3] -= 2048;

                    if (rectsOverlap(this.bounds, box)) {
                        MainCanvas.enemies[i].applyDamage(1000);

                        this.state = 1;

                        break;
                    }
                }
            }

            if (this.isNear(4) && !MainCanvas.isMusicPlaying()) {
                MainCanvas.playMusicOrVibrate(-2);
            }

            this.setAnim(101);

            if ((this.flags & 0x1) == 0) {
                // It flies 9 pixels per tick and breaks once 200 pixels from the player.
                this.posX = this.posX + 2304;
            } else {
                this.posX = this.posX - 2304;
            }

            if (Math.abs(this.posX - player.posX) > 51200) {
                this.state = 1;

                return;
            }

            break;

        case 1:
            this.setAnim(101);

            // The breaking animation ends with an effect 32 pixels above and removal.
            if (this.isFrameDone()) {
                int[] params = new int[3];
                params[0] = 1;
                params[1] = this.flags & 0x1 | 1073741824;
                params[2] = 1;

                new Actor(12, 14, this.posX >> 8, (this.posY >> 8) - 8 - 24, params);
                MainCanvas.removeSprite(this);
            }

            break;

        default:
            break;
        }
    } // updateType196622()

    public final boolean isAttackAnim() {
    	int n;

    	// The player animations that count as attacks for deflecting projectiles and hitting
    	// hazards.
    	if ((n = this.animId) != 69 && n != 74 && n != 70 && n != 71 && n != 73 && n != 78 && n != 72 && n != 59) {
            return false;
        }

        return true;
    }

    public final boolean isBlocking() {
    	// Animations 85 and 86 count as blocking for enemy attacks and projectiles.
    	if (this.animId != 85 && this.animId != 86) {
            return false;
        }

        return true;
    }

    // 0: no push, 1: this pushes the player away, 2: the player pushes this
    public final int pushMode() {
 	   // For a rope-riding player, only enemies within 2 tiles on both axes are considered.
 	   int playerAnim;

        if ((player.flags & 0x40000) != 0) {
            if (Math.abs(this.posX - player.posX) > 8192) {
                return 0;
            }

            if (Math.abs(this.posY - player.posY) > 8192) {
                return 0;
            }
        }

        // Some enemy moves and player moves pass through without pushing; the back hit 74 pushes
        // only enemies other than the one behind.
        if (this.animId == 74 || this.animId == 95 || this.animId == 77) {
            return 0;
        } else if ((playerAnim = player.animId) == 44 || playerAnim == 85 || playerAnim == 86) {
            return 2;
        } else if (player.state == 45 || playerAnim == 77 || playerAnim == 83 || playerAnim == 84 || playerAnim == 52 || playerAnim == 53 || playerAnim == 54 || playerAnim == 48 || playerAnim == 49 || playerAnim == 42 || playerAnim == 44 || playerAnim == 78 || playerAnim == 36 || playerAnim == 102 || playerAnim == 45) {
            return 0;
        } else if (playerAnim == 70 || playerAnim == 69 || playerAnim == 75 || playerAnim == 79 || playerAnim == 103) {
            return 0;
        } else if (playerAnim == 74) {
            if (this == leftTarget) {
                return 0;
            } else {
                return 2;
            }
        } else {
            return 1;
        }
    }

    /**
     * Checks tiles columns along the floor, starting at the actor's own column and going behind
     * it, or in front when forward is true: each needs ground below the feet and three free rows
     * above.
     */
    public final boolean canAttackFrom(int tiles, boolean forward) {
        int step;
        int i;
        int tileX;
        int tileY;

        tileX = this.posX >> 12;
        step      = 1;

        if ((this.flags & 0x00000001) == 0) {
            step = -1;
        }

        tileY = (this.posY >> 12) + 1;

        if (forward) {
            step = -step;
        }

        i = 0;

        while (i < tiles) {
            if (!isGround(tileAt(tileX, tileY))) {
                return false;
            }

            if (isSolid(tileAt(tileX, tileY - 1))) {
                return false;
            }

            if (isSolid(tileAt(tileX, tileY - 2))) {
                return false;
            }

            if (isSolid(tileAt(tileX, tileY - 3))) {
                return false;
            }

            tileX += step;

            ++i;
        }

        return true;
    }

    private int maxHp() {
        // Kind 1 has 40, kind 2 70, kind 8 200 and every other kind 100.
        switch (this.data[8]) {
        case 1:
            return 40;

        case 2:
            return 70;

        case 8:
            return 200;

        default:
            return 100;
        }
    }

    public final static int randomPercent() {
        // A value from 0 to 99 used for percentage rolls; chance(n) is true for rolls below n, so
        // chance(75) succeeds for 75 of the 100 values.
        return Math.abs(MainCanvas.random.nextInt()) % 100;
    }

    public final static boolean chance(int n) {
        if (randomPercent() < n) {
            return true;
        }

        return false;
    }
}
