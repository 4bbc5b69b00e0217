/**
 * Player sprite driven as a state machine. setState only queues a state; update applies it
 * at the start of the next update, and each case there sets the animation sequence and moves the
 * sprite through the map for one frame. For most cases facing 3 moves toward negative x and any
 * other facing moves toward positive x.
 */
public class Hero extends Sequencer {

    /**
     * Upper bound for the size of power in walking state 2, where the step grows by one per frame
     * and is clamped to plus or minus this value.
     */
    public static byte maxSpeed;
    /**
     * Horizontal step per frame during jump state 3, negated when facing is 3.
     */
    public static byte jumpSpeed;
    /**
     * Indexed by facing in resetForLevel to pick the first sequence, so startFacing must stay
     * within 0 to 4; the static block leaves every entry zero and nothing here writes it.
     */
    public static final byte[] directionFrames;
    public short spawnX;
    public short spawnY;
    /**
     * Changed only inside update, from nextState; inState and the switch read this, not the queued
     * value.
     */
    public byte state;
    public short width;
    public short height;
    public short pointValue;
    /**
     * Set to 100 by resetForLevel and respawn; takeDamage floors it at 0 and a fall below the map
     * sets it to 0 directly.
     */
    public byte health;
    /**
     * Counts update frames spent in the current state; setState clears it, and most timed states
     * compare it with a sequence length.
     */
    public byte stateTime;
    /**
     * update sets this true every frame before the switch, so a state must clear it again on each
     * frame it wants the hero held.
     */
    public boolean canMove;
    public byte walkSpeed;
    /**
     * Filled from the target's lane on the second frame of pickup state 29.
     */
    public byte heldItem;

    public boolean isEnemy;
    public boolean isActor;
    public boolean grounded;
    /**
     * Cleared at the top of every update and set again by the air states 3, 4, 5, 44 and 45, so
     * land reacts only to a state that ran this frame.
     */
    public boolean airborne;

    /**
     * Read by push state 39, which keeps moving until this becomes false.
     */
    public boolean unblocked;
    public byte prevState;
    // state requested by setState, applied on the next update
    public byte nextState;
    public byte facing;
    /**
     * The object being pushed, pulled or picked up; states 2, 3, 4 and 31 null it, and the push
     * and pull states null it on release.
     */
    public MovingActor target;
    public Monster partnerLink;
    public byte pairId;

    /**
     * Selects the vehicle states 42 to 47 and their sequences instead of the on-foot states, both
     * in update and in handleKey.
     */
    public static boolean motoMode;

    public byte typeId;

    /**
     * Static, but each constructor writes it, so every Hero shares the level passed to the most
     * recent constructor.
     */
    public static Level level;
    /**
     * Signed horizontal speed shared by the walking and vehicle states; handleKey starts it at 4,
     * walking clamps it to maxSpeed and vehicle drive state 43 to 17.
     */
    public static byte power;
    public static boolean canPickUp;
    public static boolean carrying;
    public static boolean holding;
    /**
     * Copied into the hand overlay's sequence each time draw shows the overlay.
     */
    public static byte handSequence;
    /**
     * Starts at 7 once per class load, not per level; the death state decrements it and a value
     * below zero ends the game through GameCanvas state 19.
     */
    public static byte lives;
    public static int points;
    public static byte gemCount;
    /**
     * Counted down in draw and set to 10 or 15 by hurt recovery, landing, sliding and respawn;
     * while nonzero, update keeps canMove false.
     */
    public static byte cooldown;
    public static byte startFacing;
    public static boolean skipIntro;
    /**
     * Holds the last vertical step of vehicle jump state 45 so fall state 44 can start its step
     * from that point.
     */
    public static byte yOffset;
    public static byte lockState;
    /**
     * Overlay drawn above the hero while holding; built only outside moto mode and dropped by
     * detach.
     */
    public Sequencer handSprite;

    static {
        maxSpeed = 8;
        jumpSpeed = 4;
        directionFrames = new byte[5];
        lives = 7;
        yOffset = 0;
    }

    /**
     * Uses image 39, the same id resetForLevel later assigns to the hero outside moto mode.
     */
    public Hero(Level level) {
        super(true, 39, 30);
        this.isEnemy = false;
        this.unblocked = true;
        this.target = null;
        // Assigns the static field through this, replacing the level for all instances.
        this.level = level;
    }

    public Hero(Level level, int imageId) {
        super(true, imageId, 30);
        this.isEnemy = false;
        this.unblocked = true;
        this.target = null;
        this.level = level;
    }

    /**
     * Rebuilds the sprite for a new life or level. Moto mode loads one animation as image 61.
     * Otherwise the hand overlay is built as image 38 and the hero as 39, and both images are
     * queued for release.
     */
    public final void resetForLevel() {
        int releaseId;
        if (motoMode) {
            loadResource("moto.ani");
            // setState only queues, so the hero enters state 42 on the next update, after the
            // fields below are set.
            setState((byte) 42);
            this.imageId = 61;
            releaseId = this.imageId;
        } else {
            this.handSprite = new Sequencer(true, 38, 40);
            this.handSprite.loadResource("hand.ani");
            loadResource("hero.ani");
            setState((byte) 1);
            this.imageId = 39;
            Level.queueRelease(39);
            releaseId = 38;
        }
        // Outside moto mode image 39 was queued above, so both images end up queued; in moto mode
        // only image 61 is.
        Level.queueRelease(releaseId);
        carrying = false;
        this.canMove = true;
        canPickUp = false;
        holding = false;
        this.unblocked = true;
        skipIntro = false;
        setOffset(spawnX, spawnY);
        this.facing = startFacing;
        this.currentSequence = (byte) directionFrames[this.facing];
        this.width = (short) 22;
        this.height = (short) 30;
        this.target = null;
        this.offsetX = 30;
        this.health = (byte) 100;
        // Cleared so a vehicle fall does not start from the previous life's jump step.
        yOffset = 0;
    }

    public void draw() {
        // cooldown is decremented here, once per draw, not in update.
        if (cooldown > 0) {
            cooldown = (byte) (cooldown - 1);
        }
        // tick runs only on even values, so counting down from 10 it is skipped at 9, 7, 5, 3 and
        // 1, runs at 8, 6, 4 and 2, and then every frame once the count stays at 0.
        if (cooldown % 2 == 0) {
            tick();
        }
        // The hand overlay is drawn 33 pixels above the hero, and only while holding in state 1.
        // The state is tested before target, which states 2, 3 and 31 clear while holding stays set.
        if (holding && inState((byte) 1) && this.target.variant != -1 && this.target.typeId != 0) {
            this.handSprite.currentSequence = handSequence;
            this.handSprite.setOffset(this.offsetX, this.offsetY - 33);
            // The overlay frame is advanced before the overlay is ticked at its new offset.
            this.handSprite.stepFrame();
            this.handSprite.tick();
        }
    }

    public void update() {
        if (motoMode) {
            // Widens the hitbox every frame in moto mode, overriding the 22 set by resetForLevel.
            this.width = (short) 60;
        }
        this.airborne = false;
        this.canMove = true;
        // The timer and animation index restart only when the state really changes, so queuing the
        // current state again keeps its animation running, though setState still zeroed stateTime.
        if (this.nextState != this.state) {
            this.stateTime = (byte) 0;
            resetIndex();
            this.state = this.nextState;
        }
        // Any remaining cooldown blocks movement for this frame, after canMove was set true above.
        if (cooldown != 0) {
            this.canMove = false;
        }
        // In game state 10, releasing every key drops walking or state 31 back to idle.
        if (GameCanvas.state == (byte) 10 && !GameCanvas.anyKeyDown && (this.state == (byte) 2 || this.state == (byte) 31)) {
            setState((byte) 1);
        }
        // When offsetY minus height is more than 10 below the map height the hero dies; the state
        // 6 test stops the death from restarting every frame while the dying animation plays.
        if (this.offsetY - this.height > level.map.mapHeight + 10 && !inState((byte) 6)) {
            this.health = (byte) 0;
            resetIndex();
            setState((byte) 6);
        }
        switch (this.state) {
            case (byte) 1:
                // prevState holds the state active when idle was requested, so landing from fall 4
                // or slide 5 spawns the effect once, on the first idle frame.
                if (this.stateTime == 0 && (this.prevState == (byte) 4 || this.prevState == (byte) 5)) {
                    Level.addEffect(this.offsetX, this.offsetY + 5, (byte) 3, this.facing);
                }
                // Sequences come in pairs, the second of each pair for facing 3: 16 and 17 here.
                this.currentSequence = (byte) ((this.facing == (byte) 3 ? 1 : 0) + 16);
                level.moveSprite(this, 0, 4, false);
                this.stateTime = (byte) (this.stateTime + 1);
                break;
            case (byte) 31:
                this.target = null;
                this.currentSequence = (byte) (this.facing == (byte) 3 ? 3 : 2);
                // With the fall-through the hero moves twice per frame: twice power here, then
                // again in case 2 after power changes by one.
                level.moveSprite(this, (this.facing == 3 ? -power : power) * 2, 8, false);
                if (power == (byte) 0) {
                    setState((byte) 1);
                }
                // falls through into the walking state
            case (byte) 2:
                this.target = null;
                this.currentSequence = (byte) (this.facing == (byte) 3 ? 1 : 0);
                // Positive power grows by one per frame up to maxSpeed: the 4 set by handleKey
                // becomes 5, 6, 7, 8 and stays at 8. Zero or negative power grows more negative,
                // down to minus maxSpeed.
                if (power > (byte) 0) {
                    power = (byte) (power + 1);
                    power = (byte) Math.min(power, maxSpeed);
                } else {
                    power = (byte) (power - 1);
                    power = (byte) Math.max(power, -maxSpeed);
                }
                level.moveSprite(this, this.facing == 3 ? -power : power, 8, false);
                if (power == (byte) 0) {
                    setState((byte) 1);
                }
                break;
            case (byte) 3:
                this.target = null;
                this.airborne = true;
                this.currentSequence = (byte) (this.facing == (byte) 3 ? 7 : 6);
                // The vertical step comes from the five-entry table indexed by stateTime, rising
                // by 10, then 9, down to 6 per frame.
                level.moveSprite(this, this.facing == 3 ? -jumpSpeed : jumpSpeed, new int[]{-10, -9, -8, -7, -6}[this.stateTime], false);
                // The post-increment compares the old count: with a sequence length of 6 the jump
                // switches to fall when the old value is 4, after five frames that used table
                // indices 0 to 4.
                if (this.stateTime++ > getSequenceLength(6) - 3) {
                    setState((byte) 4);
                }
                break;
            case (byte) 4:
                this.target = null;
                this.airborne = true;
                this.currentSequence = (byte) (this.facing == (byte) 3 ? 9 : 8);
                this.stateTime = (byte) (this.stateTime + 1);
                // stateTime is incremented first, so the horizontal step is 5 for counts 1 to 3, 4
                // for counts 4 to 7 and 2 after that; the fall lasts until land queues another
                // state.
                int fallSpeed = this.stateTime < 4 ? 5 : this.stateTime < 8 ? 4 : 2;
                level.moveSprite(this, this.facing == 3 ? -fallSpeed : fallSpeed, 8, false);
                break;
            case (byte) 5:
                this.airborne = true;
                this.currentSequence = (byte) (this.facing == (byte) 3 ? 19 : 18);
                int slideSpeed = 2;
                // Slide steps by count: 2 for 0 and 1, 1 for 2 and 3, 0 for 4 and 5; from 6 no
                // branch matches and the initial 2 applies again.
                if (this.stateTime < 2) {
                    slideSpeed = 2;
                } else if (this.stateTime < 4) {
                    slideSpeed = 1;
                } else if (this.stateTime < 6) {
                    slideSpeed = 0;
                }
                if (this.facing == (byte) 3) {
                    slideSpeed = -slideSpeed;
                }
                level.moveSprite(this, slideSpeed, 8, false);
                this.stateTime = (byte) (this.stateTime + 1);
                break;
            case (byte) 6:
                this.canMove = false;
                this.currentSequence = (byte) (!motoMode ? (byte) ((this.facing == (byte) 3 ? 1 : 0) + 22) : 5);
                // A life is lost only when the death animation reaches its end. With no other
                // change to lives, the eighth completed death from 7 takes it to -1, and the
                // return skips stepFrame.
                if (isAtEnd()) {
                    lives--;
                    if (lives < 0) {
                        GameCanvas.switchState((byte) 19, false);
                        return;
                    }
                    // Sets the standing sequence before respawn moves the hero to a checkpoint.
                    this.currentSequence = (byte) (!motoMode ? (byte) ((this.facing == (byte) 3 ? 1 : 0) + 16) : 5);
                    respawn();
                    level.spriteManager.resetStones();
                }
                break;
            case (byte) 7:
                // The post-increment lets counts 0, 1 and 2 pass, so game state 15 starts on the
                // third update.
                if (this.stateTime++ > 1) {
                    GameCanvas.switchState((byte) 15, false);
                }
                break;
            case (byte) 9:
                this.canMove = false;
                this.currentSequence = (byte) (!motoMode ? (byte) ((this.facing == (byte) 3 ? 1 : 0) + 4) : 5);
                // Knockback moves opposite to facing: facing 3 steps +4.
                level.moveSprite(this, this.facing == 3 ? 4 : -4, 6, false);
                this.stateTime = (byte) (this.stateTime + 1);
                // Recovery waits twice the hurt sequence's length and happens only while health is
                // above zero, then grants a 10-frame cooldown.
                if (this.stateTime > getSequenceLength((byte) ((this.facing == (byte) 3 ? 1 : 0) + 4)) * 2 && this.health > 0) {
                    cooldown = (byte) 10;
                    setState((byte) 1);
                }
                break;
            case (byte) 12:
                carrying = false;
                this.canMove = false;
                this.currentSequence = (byte) 0;
                // Same three-update wait as state 7, ending in game state 19.
                if (this.stateTime++ > 1) {
                    GameCanvas.switchState((byte) 19, false);
                }
                break;
            case (byte) 27:
                this.canMove = false;
                this.currentSequence = (byte) (motoMode ? 2 : (this.facing == (byte) 3 ? 1 : 0) + 16);
                // Stays frozen while Level.cameraIdle is true and returns to the idle state of the
                // current mode once it turns false.
                if (!Level.cameraIdle) {
                    if (motoMode) {
                        setState((byte) 42);
                    } else {
                        setState((byte) 1);
                    }
                }
                break;
            case (byte) 28:
                this.canMove = false;
                // Holds for four updates, counts 0 to 3, before moving to state 27.
                if (this.stateTime++ > 2) {
                    setState((byte) 27);
                }
                break;
            case (byte) 29:
                this.currentSequence = (byte) (this.facing == (byte) 3 ? 13 : 12);
                // The target is consumed on the second frame, at stateTime 1, and only if one is
                // still set.
                if (this.stateTime == (byte) 1 && this.target != null) {
                    this.target.dead = true;
                    this.heldItem = this.target.lane;
                }
                this.stateTime = (byte) (this.stateTime + 1);
                if (this.stateTime > getSequenceLength((byte) 12) - 1) {
                    setState((byte) 1);
                }
                break;
            case (byte) 30:
                if (this.stateTime < 3) {
                    // Input is blocked for counts 0, 1 and 2, tested before the increment.
                    this.canMove = false;
                }
                this.currentSequence = (byte) (this.facing == (byte) 3 ? 15 : 14);
                this.stateTime = (byte) (this.stateTime + 1);
                // The sprite registers with the level exactly once, on the second frame.
                if (this.stateTime == (byte) 2) {
                    level.registerSprite(this);
                }
                if (this.stateTime > getSequenceLength((byte) 14) - 1) {
                    setState((byte) 1);
                }
                break;
            case (byte) 32:
                this.currentSequence = (byte) (this.facing == (byte) 3 ? 11 : 10);
                // Hero and target move 4 together only while level.hitsMonster reports no hit;
                // otherwise the target's blocked flag is cleared and neither moves.
                if (!level.hitsMonster(this.target)) {
                    level.moveSprite(this.target, this.facing == 3 ? -4 : 4, 6, false);
                    level.moveSprite(this, this.facing == 3 ? -4 : 4, 6, false);
                } else {
                    this.target.blocked = false;
                }
                this.stateTime = (byte) (this.stateTime + 1);
                // Every fourth frame a held key restarts the count and keeps pushing; with no key
                // the hero lets go and returns to idle.
                if (this.stateTime >= 4 && this.target != null) {
                    if (GameCanvas.keysPrev != 0) {
                        this.stateTime = (byte) 0;
                    } else {
                        setState((byte) 1);
                        this.target = null;
                        holding = false;
                    }
                }
                break;
            case (byte) 33:
                // Unlike most states, facing 3 selects the first sequence of the pair here.
                this.currentSequence = (byte) (this.facing == (byte) 3 ? 20 : 21);
                level.moveSprite(this, this.facing == 3 ? -4 : 4, 6, false);
                this.stateTime = (byte) (this.stateTime + 1);
                if (this.stateTime >= 4 && this.target != null) {
                    if (GameCanvas.keysPrev != 0) {
                        this.stateTime = (byte) 0;
                    } else {
                        setState((byte) 1);
                        this.target = null;
                        holding = false;
                        // handleKey enters this state facing away from the target, so flipping on
                        // release turns the hero back toward it; resolveGrab does the same.
                        this.facing = this.facing == (byte) 3 ? (byte) 4 : (byte) 3;
                    }
                }
                break;
            case (byte) 39:
                this.currentSequence = (byte) (this.facing == (byte) 3 ? 11 : 10);
                level.moveSprite(this, this.facing == 3 ? -4 : 4, 6, false);
                if (!this.unblocked) {
                    setState((byte) 1);
                }
                break;
            case (byte) 42:
                this.currentSequence = (byte) 4;
                level.moveSprite(this, 0, 4, false);
                break;
            case (byte) 43:
                if (GameCanvas.keysPrev != 0) {
                    // Each frame with any key held adds one to power, up to 17; the step is not
                    // negated by facing, so driving always moves toward positive x.
                    power = (byte) Math.min(power + 1, 17);
                }
                this.currentSequence = (byte) 0;
                level.moveSprite(this, power, 4, false);
                break;
            case (byte) 44:
                GameCanvas.showKeyHint = false;
                this.stateTime = (byte) (this.stateTime + 1);
                this.airborne = true;
                // The vertical step grows by one per frame from 1 minus yOffset: after a jump
                // whose last step was -2 the fall steps are 3, 4, 5 and so on.
                level.moveSprite(this, power, this.stateTime - yOffset, false);
                this.currentSequence = (byte) 5;
                break;
            case (byte) 45:
                GameCanvas.showKeyHint = false;
                this.airborne = true;
                // The vertical step is the count minus half of power, with integer division: with
                // power 8 the steps are -4, -3, -2 and so on until the animation ends.
                yOffset = (byte) (this.stateTime - (power / 2));
                level.moveSprite(this, power, yOffset, false);
                this.currentSequence = (byte) 2;
                this.stateTime = (byte) (this.stateTime + 1);
                if (isAtEnd()) {
                    this.currentSequence = (byte) 5;
                    setState((byte) 44);
                }
                break;
            case (byte) 46:
                this.currentSequence = (byte) 3;
                // power drops by 2 on counts 0, 3, 6 and so on, never below 0: 17 becomes 15, then
                // 13 three frames later.
                if (this.stateTime % 3 == 0) {
                    power = (byte) (power - 2);
                    power = (byte) Math.max(0, power);
                }
                level.moveSprite(this, power, 0, false);
                if (isAtEnd()) {
                    // A bike still moving resumes driving at 8; one that has stopped enters drive
                    // state 43 with power 0.
                    if (power != (byte) 0) {
                        power = (byte) 8;
                    }
                    this.currentSequence = (byte) 4;
                    setState((byte) 43);
                }
                this.stateTime = (byte) (this.stateTime + 1);
                break;
            case (byte) 47:
                // Reverses by 3 per frame while any key is held and returns to vehicle idle on
                // release.
                if (GameCanvas.keysPrev == 0) {
                    setState((byte) 42);
                }
                this.currentSequence = (byte) 0;
                level.moveSprite(this, -3, 4, false);
                break;
            default:
                break;
        }
        // Advances the animation once per update, after the state chose its sequence; the
        // game-over return in state 6 is the only path that skips it.
        stepFrame();
    }

    public final void respawn() {
        this.health = (byte) 100;
        level.energy = 100;
        cooldown = (byte) 10;
        Level.resetTriggers();
        // Skipped while already in state 27, which respawn itself queues; the position, facing and
        // camera change only otherwise.
        if (!inState((byte) 27)) {
            this.offsetX = Level.findCheckpoint(this.offsetX)[0];
            this.offsetY = Level.findCheckpoint(this.offsetX)[1];
            this.facing = (byte) 4;
            setState((byte) 27);
            // Calls moveCamera again and again, with no wait between calls, until it returns true,
            // aiming at the hero's vertical middle.
            while (!level.moveCamera(this.offsetX, this.offsetY - (this.height / 2), 120, 160)) {
            }
        }
    }

    /**
     * Key values 4, 16, 32 and 64 start actions and 256 is ignored; each action applies only in
     * particular states, and otherwise the key does nothing.
     */
    public final void handleKey(int key) {
        switch (key) {
            case 4:
                if (motoMode) {
                    // In moto mode a jump starts only from drive state 43.
                    if (this.state == (byte) 43) {
                        setState((byte) 45);
                        return;
                    }
                    return;
                } else if (this.state == (byte) 1 || this.state == (byte) 2) {
                    // On foot a jump is allowed only from idle or walking.
                    setState((byte) 3);
                    return;
                } else {
                    return;
                }
            case 16:
                if (motoMode) {
                    // In moto mode key 16 reverses from vehicle idle or drive.
                    if (inState((byte) 42) || inState((byte) 43)) {
                        setState((byte) 47);
                        return;
                    }
                    return;
                } else if (this.state == (byte) 1) {
                    this.facing = (byte) 3;
                    // With a held target its x decides the action: for a hero at x 100, a target
                    // at 80 gives push state 32, one at 120 pull state 33, and one at 100 or no
                    // hold a plain walk at power 4.
                    if (this.target == null || !holding || this.target.offsetX >= this.offsetX) {
                        if (this.target == null || !holding || this.target.offsetX <= this.offsetX) {
                            setState((byte) 2);
                            power = (byte) 4;
                            return;
                        }
                        setState((byte) 33);
                        // The target joins the same state, facing the same way, only if it is idle
                        // in its own state 1.
                        if (this.target.state == (byte) 1) {
                            this.target.setState((byte) 33);
                            this.target.facing = this.facing;
                            return;
                        }
                        return;
                    }
                    setState((byte) 32);
                    if (this.target.state == (byte) 1) {
                        this.target.setState((byte) 32);
                        this.target.facing = this.facing;
                        return;
                    }
                    return;
                } else if (this.state == (byte) 2 && this.facing == (byte) 4) {
                    this.facing = (byte) 3;
                    power = (byte) 4;
                    return;
                } else {
                    return;
                }
            case 32:
                if (this.state == (byte) 1) {
                    // Pickup needs canPickUp and a target of type 0; target's typeId is read here,
                    // so target must be set whenever canPickUp is true.
                    if (canPickUp && this.target.typeId == 0) {
                        setState((byte) 29);
                        carrying = true;
                        canPickUp = false;
                        return;
                    } else if (carrying && level.checkSolidAt(this.offsetX + (this.facing == 3 ? -24 : 24), this.offsetY - 5) && level.canPassSprites(null, this.offsetX + (this.facing == 3 ? -15 : 5), this.offsetY - 5, 24, 24, false, false)) {
                        setState((byte) 30);
                        carrying = false;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 64:
                if (motoMode) {
                    // Driving starts from vehicle idle, always facing 4 at power 4.
                    if (this.state == (byte) 42) {
                        this.facing = (byte) 4;
                        setState((byte) 43);
                        power = (byte) 4;
                        return;
                    }
                    return;
                } else if (this.state == (byte) 1) {
                    this.facing = (byte) 4;
                    // Mirror of key 16: facing 4, a target on the right is pushed and one on the
                    // left pulled.
                    if (this.target == null || !holding || this.target.offsetX <= this.offsetX) {
                        if (this.target == null || !holding || this.target.offsetX >= this.offsetX) {
                            setState((byte) 2);
                            power = (byte) 4;
                            return;
                        }
                        setState((byte) 33);
                        if (this.target.state == (byte) 1) {
                            this.target.setState((byte) 33);
                            this.target.facing = this.facing;
                            return;
                        }
                        return;
                    }
                    setState((byte) 32);
                    if (this.target.state == (byte) 1) {
                        this.target.setState((byte) 32);
                        this.target.facing = this.facing;
                        return;
                    }
                    return;
                } else if (this.state == (byte) 2 && this.facing == (byte) 3) {
                    this.facing = (byte) 4;
                    power = (byte) 4;
                    return;
                } else {
                    return;
                }
            case 256:
                return;
            default:
                return;
        }
    }

    /**
     * Ends a push or pull in idle; after a pull facing is flipped, matching the release path in
     * update.
     */
    public final void resolveGrab() {
        if (inState((byte) 32)) {
            setState((byte) 1);
        } else if (inState((byte) 33)) {
            setState((byte) 1);
            this.facing = this.facing == (byte) 3 ? (byte) 4 : (byte) 3;
        }
    }

    /**
     * Health is floored at 0: health 30 and damage 50 give 0 and death state 6, health 100 and
     * damage 20 give 80 and hurt state 9.
     */
    public final void takeDamage(int damage) {
        this.health = (byte) Math.max(this.health - damage, 0);
        setState(this.health <= 0 ? (byte) 6 : (byte) 9);
    }

    /**
     * Reports the active state, so right after setState it still returns the old one until update
     * applies the change.
     */
    public final boolean inState(byte state) {
        return this.state == state;
    }

    /**
     * stateTime is cleared immediately, but the state switch waits for update. prevState
     * records the state active when the request was made.
     */
    public final void setState(byte state) {
        this.stateTime = (byte) 0;
        this.prevState = this.state;
        this.nextState = state;
    }

    /**
     * Acts only while a state set airborne this frame. If the hero came from state 9 on foot, a
     * 10-frame cooldown follows.
     */
    public final void land() {
        if (this.airborne) {
            byte nextState;
            if (motoMode) {
                nextState = (byte) 46;
            } else {
                if (this.prevState == (byte) 9) {
                    cooldown = (byte) 10;
                }
                nextState = (byte) 1;
            }
            setState(nextState);
            // Cleared so a second call before the next update does nothing.
            this.airborne = false;
        }
    }

    /**
     * In moto mode fall state 44 is entered once; on foot, jump 3, fall 4 and slide 5 are left
     * alone and any other state starts slide 5, with 15 frames of cooldown when coming from hurt
     * state 9.
     */
    public final void startFall() {
        if (motoMode && !inState((byte) 44)) {
            setState((byte) 44);
        } else if (motoMode || inState((byte) 5) || inState((byte) 4) || inState((byte) 3)) {
        } else {
            if (inState((byte) 9)) {
                cooldown = (byte) 15;
            }
            setState((byte) 5);
        }
    }

    /**
     * Drops the hand overlay before reset; draw reads handSprite only while holding in state 1.
     */
    public final void detach() {
        this.handSprite = null;
        reset();
    }
}
