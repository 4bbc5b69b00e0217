/**
 * A sprite run by a per-frame state machine in update. typeId holds the sprite id given
 * to setup and selects size, sequences and behaviour.
 */
public final class Monster extends Hero {
    /**
     * Base sequences for ids 6, 7 and 8, indexed by typeId - 6. States add 1, 2 or 3 to them.
     * Any other id reaching those branches indexes outside the array.
     */
    public static final byte[] BASE_SEQUENCES = {14, 10, 18};
    /**
     * Stored from setup. Id 19 forces it to 0.
     */
    public byte tier;
    /**
     * Row of level.map.spawns that defines this monster's path. Entry [0] holds the start tile
     * with a wait limit at index 2, and entry [1] holds the far tile.
     */
    public byte variant;
    /**
     * Set for ids 6 to 8 when the switch opens. State 28 clears it, together with partnerLink's,
     * once its animation ends. While it is true, idle state 1 leaves at once for 34 or 38.
     */
    public boolean chasing = false;
    /**
     * Shared by every monster: the number of frames state 35 counts before travel starts. Counting
     * begins at 0, so 30 means the move is queued on the 31st update.
     */
    public static int patience = 30;
    /**
     * Shared pixel step per frame, used for path travel and for carrying the player. The final
     * step is clamped so the target is reached exactly.
     */
    public static int moveSpeed = 4;

    public Monster(Level level, int x) {
        super(level, x);
        // Sprites start grounded, and setup clears this only for id 19.
        grounded = true;
    }

    /**
     * Places the monster at a tile position and sizes it by id. Ids 6 to 8 get pairId 1 to
     * 3, and the rest get -1. variant selects the row of level.map.spawns that defines the path.
     */
    public final void setup(int tileX, int tileY, int spriteId, int tier, int variant) {
        // Tile coordinates are converted to pixels before the offset is set.
        setOffset(Draw.toPixels(tileX), Draw.toPixels(tileY));
        typeId = (byte) spriteId;
        this.tier = (byte) tier;
        this.variant = (byte) variant;
        // Idle is the starting state for every id except 4, which overrides it below and begins on
        // its path at once.
        setState((byte) 1);
        chasing = false;
        canMove = true;
        // Reset before the switch, so ids without a pair case keep -1 even when a monster is set
        // up again.
        pairId = -1;
        // Ids not listed here keep whatever width and height they already had.
        switch (typeId) {
            case 4:
                height = 16;
                width = 32;
                setState((byte) 2);
                break;
            case 5:
                height = 16;
                width = 64;
                break;
            case 6:
                height = 48;
                width = 32;
                pairId = 1;
                break;
            case 7:
                height = 48;
                width = 32;
                pairId = 2;
                break;
            case 8:
                width = 32;
                height = 32;
                pairId = 3;
                break;
            case 9:
                width = 16;
                height = 16;
                break;
            case 19:
                width = 32;
                height = 22;
                // Id 19 is the only id that is not grounded, and its tier is always 0.
                grounded = false;
                this.tier = 0;
                break;
        }
    }

    /**
     * Runs one frame: it applies a pending state change, lets the current state choose a sequence,
     * move or wait and possibly queue the next state, then calls stepFrame. The full cycle is idle
     * 1, wind-up 34, pause 35, travel 2 to entry [1], wait 36, return 37 to entry [0], finish 28
     * and idle again. Id 5 skips 35 after wind-up. Id 4 loops 2, 36, 37, 28 without idling.
     */
    public final void update() {
        // A queued nextState takes effect here, at the start of the following frame, so the frame
        // that queued it finishes in the old state. Entering a state restarts stateTime at 0 and
        // resets the animation index.
        if (nextState != state) {
            stateTime = 0;
            resetIndex();
            state = nextState;
        }
        switch (state) {
            // Idle. Ids 19, 4, 9 and 5 are checked in that order for fixed sequences, and every
            // other id indexes BASE_SEQUENCES directly.
            case 1: {
                if (typeId == 19) {
                    currentSequence = 2;
                } else if (typeId == 4) {
                    currentSequence = 8;
                } else if (typeId == 9) {
                    currentSequence = 23;
                } else if (typeId == 5) {
                    currentSequence = 9;
                } else {
                    currentSequence = BASE_SEQUENCES[typeId - 6];
                }
                level.moveSprite(this, 0, 0, false);
                // The switch flag is read on every idle frame. While it stays set, ids 6 to 8
                // start chasing again as soon as they return to idle.
                if (GameCanvas.switchOpened && ((typeId == 8) || (typeId == 7) || (typeId == 6))) {
                    chasing = true;
                }
                // Id 9 goes to its own state 38, and every other chasing id goes to wind-up state
                // 34.
                if (chasing) {
                    if (typeId == 9) {
                        setState((byte) 38);
                    } else {
                        setState((byte) 34);
                    }
                }
                break;
            }

            // Outbound travel toward spawn entry [1], moving at most moveSpeed pixels per frame
            // along one axis.
            case 2: {
                int targetX = Draw.toPixels(level.map.spawns[variant][1][0]);
                int targetY = Draw.toPixels(level.map.spawns[variant][1][1]);
                if (typeId == 4) {
                    currentSequence = 8;
                } else if (typeId == 5) {
                    currentSequence = 9;
                } else if (typeId == 8) {
                    if (offsetX < targetX) {
                        currentSequence = 20;
                    } else if (offsetX > targetX) {
                        currentSequence = 21;
                    } else {
                        currentSequence = 28;
                    }
                } else {
                    currentSequence = BASE_SEQUENCES[typeId - 6] + 2;
                }
                // same column at both ends: move vertically, otherwise horizontally
                if (level.map.spawns[variant][0][0] == level.map.spawns[variant][1][0]) {
                    if (offsetY != targetY) {
                        if (offsetY < targetY) {
                            // Probes the next position with the sprite box narrowed by one pixel
                            // on each side, starting at offsetX - width / 2 + 1, so offsetX acts
                            // as the horizontal centre. The last argument is true for downward and
                            // rightward probes.
                            if (level.canPassSprites(this, (offsetX - width / 2) + 1, offsetY + moveSpeed, width - 2, height, false, true)) {
                                // Clamping stops exactly on the target: moving from 98 toward 100
                                // with speed 4 gives 100, not 102.
                                offsetY = Math.min(offsetY + moveSpeed, targetY);
                            } else {
                                // When blocked, the position is taken from LevelMap.hitTop, and id
                                // 4 then waits as though it had arrived.
                                offsetY = LevelMap.hitTop;
                                if (typeId == 4) {
                                    setState((byte) 36);
                                }
                            }
                            // carry the player standing on top
                            if (!airborne && (level.player.offsetY == (offsetY - height) - moveSpeed) & (level.player.offsetX > (offsetX - width / 2) - 10) & (level.player.offsetX < (offsetX + width / 2) + 10)) {
                                level.moveSprite(level.player, 0, moveSpeed,
                                        false);
                            }
                        } else {
                            // Upward travel has no blocked branch: the position and state stay as
                            // they are, and the probe repeats on the next frame.
                            if (level.canPassSprites(this, (offsetX - width / 2) + 1, offsetY - moveSpeed, width - 2, height, false, false)) {
                                offsetY = Math.max(offsetY - moveSpeed, targetY);
                            }
                            // Moving up, the old top is offsetY - height + moveSpeed, so a player
                            // standing there is lifted by the same step.
                            if (!airborne && (level.player.offsetY == (offsetY - height) + moveSpeed) & (level.player.offsetX > (offsetX - width / 2) - 10) & (level.player.offsetX < (offsetX + width / 2) + 10)) {
                                level.moveSprite(level.player, 0, -moveSpeed,
                                        false);
                            }
                        }
                    } else {
                        // Arrived at entry [1]: wait in state 36 before returning.
                        setState((byte) 36);
                    }
                } else if (offsetX != targetX) {
                    if (offsetX < targetX) {
                        // Horizontal probes shift the narrowed box by moveSpeed toward the target.
                        if (level.canPassSprites(this, ((offsetX - width / 2) + 1) + moveSpeed, offsetY, width - 2, height, false, true)) {
                            offsetX = Math.min(offsetX + moveSpeed, targetX);
                        } else {
                            // As on the vertical path, a blocked x comes from LevelMap.hitLeft,
                            // and id 4 treats the block as arrival.
                            offsetX = LevelMap.hitLeft;
                            if (typeId == 4) {
                                setState((byte) 36);
                            }
                        }
                        // Horizontal moves leave offsetY unchanged, so the rider test uses the
                        // current top, offsetY - height, and the player is moved sideways by the
                        // same step.
                        if (!airborne && (level.player.offsetY == offsetY - height) & (level.player.offsetX > (offsetX - width / 2) - 10) & (level.player.offsetX < (offsetX + width / 2) + 10)) {
                            level.moveSprite(level.player, moveSpeed, 0,
                                    false);
                        }
                    } else {
                        if (level.canPassSprites(this, ((offsetX - width / 2) + 1) - moveSpeed, offsetY, width - 2, height, false, false)) {
                            offsetX = Math.max(offsetX - moveSpeed, targetX);
                        } else {
                            offsetX = LevelMap.hitRight;
                            if (typeId == 4) {
                                setState((byte) 36);
                            }
                        }
                        if (!airborne && (level.player.offsetY == offsetY - height) & (level.player.offsetX > (offsetX - width / 2) - 10) & (level.player.offsetX < (offsetX + width / 2) + 10)) {
                            level.moveSprite(level.player, -moveSpeed, 0,
                                    false);
                        }
                    }
                } else {
                    setState((byte) 36);
                }
                // Counts the frames spent on this leg. Entering the next state resets it.
                stateTime++;
                break;
            }
            // Finish at entry [0]. Id 4 waits for the entry's limit and then sets off again. Other
            // ids wait for their animation to end, then drop chasing for themselves and any
            // partnerLink and go idle.
            case 28: {
                if (typeId == 4) {
                    currentSequence = 8;
                } else if (typeId == 5) {
                    currentSequence = 9;
                } else {
                    currentSequence = BASE_SEQUENCES[typeId - 6] + 3;
                }
                if (typeId == 4) {
                    // The limit is read through a byte cast, so stored values above 127 become
                    // negative. Because stateTime starts at 0, a limit of 5 queues state 2 on the
                    // 7th call.
                    byte limit = (byte) level.map.spawns[variant][0][2];
                    if (stateTime++ > limit) {
                        setState((byte) 2);
                    }
                } else if (isAtEnd()) {
                    if (partnerLink != null) {
                        // A linked partner is also put back to idle with chasing cleared.
                        partnerLink.setState((byte) 1);
                        partnerLink.chasing = false;
                    }
                    chasing = false;
                    setState((byte) 1);
                }
                break;
            }

            // Wind-up: waits for the sequence to end. Id 5 then travels directly, while other ids
            // pause in state 35 first.
            case 34: {
                if (typeId == 5) {
                    currentSequence = 9;
                } else {
                    currentSequence = BASE_SEQUENCES[typeId - 6] + 1;
                }
                if (isAtEnd()) {
                    if (typeId == 5) {
                        setState((byte) 2);
                    } else {
                        setState((byte) 35);
                    }
                }
                break;
            }

            case 35: {
                if (typeId == 8) {
                    currentSequence = 28;
                } else {
                    currentSequence = 27;
                }
                // The shake fires once, on the 11th frame of the pause, and only for ids 6 and 7
                // that Draw.isOnScreen accepts.
                if (stateTime == 10 && (typeId == 7 || typeId == 6) && Draw.isOnScreen(offsetX, offsetY, width, height, 36)) {
                    GameCanvas.shakeFrames = 8;
                }
                // stateTime climbs from 0 to patience. With the default of 30, travel is queued on
                // the 31st frame in this state.
                if (stateTime < patience) {
                    stateTime++;
                    break;
                }
                setState((byte) 2);
                break;
            }
            // Waits at entry [1] before the return trip.
            case 36: {
                if (typeId == 4) {
                    currentSequence = 8;
                } else if (typeId == 5) {
                    currentSequence = 9;
                } else if (typeId == 8) {
                    currentSequence = 28;
                } else {
                    currentSequence = 27;
                }
                // Uses the same wait limit from entry [0] and the same byte cast as state 28.
                byte limit = (byte) level.map.spawns[variant][0][2];
                // stateTime counts from 0, so a limit of 10 queues state 37 on the 12th call.
                if (stateTime++ > limit) {
                    setState((byte) 37);
                    break;
                }
                break;
            }

            case 37: {
                // The return trip clears any target first.
                target = null;
                // Mirrors state 2 but heads for entry [0].
                int targetX = Draw.toPixels(level.map.spawns[variant][0][0]);
                int targetY = Draw.toPixels(level.map.spawns[variant][0][1]);
                if (typeId == 4) {
                    currentSequence = 8;
                } else if (typeId == 5) {
                    currentSequence = 9;
                } else if (typeId == 8) {
                    if (offsetX < targetX) {
                        currentSequence = 20;
                    } else if (offsetX > targetX) {
                        currentSequence = 21;
                    } else {
                        currentSequence = 28;
                    }
                } else {
                    currentSequence = BASE_SEQUENCES[typeId - 6] + 2;
                }
                if (level.map.spawns[variant][0][0] == level.map.spawns[variant][1][0]) {
                    if (offsetY != targetY) {
                        if (offsetY < targetY) {
                            if (level.canPassSprites(this, (offsetX - width / 2) + 1, offsetY + moveSpeed, width - 2, height, false, true)) {
                                offsetY = Math.min(offsetY + moveSpeed, targetY);
                            } else {
                                offsetY = LevelMap.hitTop;
                                if (typeId == 4) {
                                    // If blocked while returning downward, id 4 counts the block
                                    // as arrival and finishes in state 28.
                                    setState((byte) 28);
                                }
                            }
                            if (!airborne && (level.player.offsetY == (offsetY - height) - moveSpeed) & (level.player.offsetX > (offsetX - width / 2) - 10) & (level.player.offsetX < (offsetX + width / 2) + 10)) {
                                level.moveSprite(level.player, 0, moveSpeed,
                                        false);
                            }
                        } else {
                            if (level.canPassSprites(this, (offsetX - width / 2) + 1, offsetY - moveSpeed, width - 2, height, false, false)) {
                                offsetY = Math.max(offsetY - moveSpeed, targetY);
                            }
                            if (!airborne && (level.player.offsetY == (offsetY - height) + moveSpeed) & (level.player.offsetX > (offsetX - width / 2) - 10) & (level.player.offsetX < (offsetX + width / 2) + 10)) {
                                level.moveSprite(level.player, 0, -moveSpeed,
                                        false);
                            }
                        }
                    } else {
                        // Vertical arrival on the way back also shakes the screen for on-screen
                        // ids 6 and 7. This happens once, because the state changes on the next
                        // frame.
                        if ((typeId == 7 || typeId == 6) && Draw.isOnScreen(offsetX, offsetY, width, height, 36)) {
                            GameCanvas.shakeFrames = 8;
                        }
                        setState((byte) 28);
                    }
                } else if (offsetX != targetX) {
                    if (offsetX < targetX) {
                        if (level.canPassSprites(this, ((offsetX - width / 2) + 1) + moveSpeed, offsetY, width - 2, height, false, true)) {
                            offsetX = Math.min(offsetX + moveSpeed, targetX);
                        } else {
                            offsetX = LevelMap.hitLeft;
                            if (typeId == 4) {
                                // Horizontal blocking on the return sends id 4 to wait state 36,
                                // which later queues 37 again.
                                setState((byte) 36);
                            }
                        }
                        if (!airborne && (level.player.offsetY == offsetY - height) & (level.player.offsetX > (offsetX - width / 2) - 10) & (level.player.offsetX < (offsetX + width / 2) + 10)) {
                            level.moveSprite(level.player, moveSpeed, 0,
                                    false);
                        }
                    } else {
                        if (level.canPassSprites(this, ((offsetX - width / 2) + 1) - moveSpeed, offsetY, width - 2, height, false, false)) {
                            offsetX = Math.max(offsetX - moveSpeed, targetX);
                        } else {
                            offsetX = LevelMap.hitRight;
                            if (typeId == 4) {
                                setState((byte) 36);
                            }
                        }
                        if (!airborne && (level.player.offsetY == offsetY - height) & (level.player.offsetX > (offsetX - width / 2) - 10) & (level.player.offsetX < (offsetX + width / 2) + 10)) {
                            level.moveSprite(level.player, -moveSpeed, 0,
                                    false);
                        }
                    }
                } else {
                    // Arrived at entry [0]: finish in state 28.
                    setState((byte) 28);
                }
                break;
            }
            // Chase state for id 9: it counts frames and shows sequence 24, and no transition out
            // is queued here.
            case 38:
                stateTime++;
                if (typeId == 9) {
                    currentSequence = 24;
                    break;
                }
                break;
            case 41:
                // stateTime stops at 20 below, so the sub-screen is entered exactly once, on the
                // 11th frame.
                if (stateTime == 10) {
                    GameCanvas.showKeyHint = false;
                    GameCanvas.enterSubScreen(31);
                }
                if (typeId == 19) {
                    currentSequence = 3;
                }
                // State 0 is queued when the animation ends, and this switch has no case for it.
                if (isAtEnd()) {
                    setState((byte) 0);
                }
                if (stateTime < 20) {
                    stateTime++;
                    break;
                }
                break;
        }
        // Runs after every state, including states without a case, so stepFrame is called on each
        // update.
        stepFrame();
    }

    /**
     * Drawing delegates entirely to tick.
     */
    public final void draw() {
        tick();
    }
}
