/*
 * Owns a level's moving objects: a stone or gem monster per spawn entry, falling animation
 * controllers, drop emitters, and two singly linked lists of MovingActor, active and pending. The
 * Sequencer templates are static, loaded the first time a kind is needed and copied into each new
 * object. release nulls them so the next load rebuilds them. update advances the lists, stones and
 * fallers, while draw ticks them, prunes dead actors, moves blocked pending actors to the active
 * list and lets emitDrops add drops. pushActive increments a dropData row, so dropData must exist
 * before any actor reaches the active list.
 */
import java.util.Vector;

public final class SpriteManager {

    public Level level;
    public Monster[] stones;
    public AnimationController[] fallers;
    public AnimationController[] extraFallers;
    /**
     * One row per emitter: x, y, tile, the maximum count and a timer. Column 5 holds a frame
     * counter and column 6 the number of actors pushed active for that row.
     */
    public static int[][] dropData;
    public static Sequencer stoneAnim;
    public static Sequencer gemAnim;
    public static Sequencer fall1Anim;
    public static Sequencer fall2Anim;
    public static Sequencer fall3Anim;
    /**
     * Head of the active list. Each push here increments a row of dropData.
     */
    public MovingActor activeHead;
    /**
     * Head of the pending list, which spawnBurst fills.
     */
    public MovingActor pendingHead;


    /**
     * Also nulls the static templates, so the loaders rebuild them on next use through their null
     * tests.
     */
    public final void release() {
        fall3Anim = null;
        fall2Anim = null;
        fall1Anim = null;
        stoneAnim = null;
        gemAnim = null;
        pendingHead = null;
        fallers = null;
        extraFallers = null;
        stones = null;
        dropData = null;
        activeHead = null;
    }

    /**
     * Places the burst 4 px above the hero and 10 px toward facing 4 or 3, in state 30 and
     * carrying the hero's held item. It goes on the pending list, which leaves dropData untouched.
     */
    public final void spawnBurst(Hero hero) {
        int spawnX = hero.offsetX;
        int spawnY = hero.offsetY - 4;

        if (hero.facing == 4) {
            spawnX += 10;
        } else if (hero.facing == 3) {
            spawnX -= 10;
        }

        MovingActor burst = new MovingActor(level, 66);
        burst.copyFrom(stoneAnim);
        burst.absolutePos = true;
        burst.init(spawnX, spawnY, 0, 0, 0, hero.heldItem);
        burst.setState((byte) 30);
        burst.facing = hero.facing;
        pushPending(burst);
    }

    public SpriteManager(Level level) {
        this.level = level;
    }

    /**
     * Reads each entry as an int[] of x, y, kind and two further values passed to setup. Kind 19
     * builds a gem monster and any other kind a stone. A null list leaves stones null.
     */
    public final void loadStones(Vector spawnList) {
        stones = null;

        // The stone template is loaded once and then shared through copyFrom.
        if (stoneAnim == null) {
            stoneAnim = new Sequencer(true, 66, 70);
            stoneAnim.loadResource("stone.ani");
            Level.queueRelease(66);
        }

        if (spawnList != null) {
            int count = spawnList.size();
            stones = new Monster[count];

            for (int i = 0; i < count; i++) {
                int[] entry = (int[]) spawnList.elementAt(i);

                if (entry[2] == 19) {
                    if (gemAnim == null) {
                        gemAnim = new Sequencer(true, 36, 100);
                        gemAnim.loadResource("gem.ani");
                    }

                    stones[i] = new Monster(level, 36);
                    stones[i].copyFrom(gemAnim);
                } else {
                    stones[i] = new Monster(level, 66);
                    stones[i].copyFrom(stoneAnim);
                }

                stones[i].setup(entry[0], entry[1], entry[2], entry[3], entry[4]);
            }
        }
    }

    /**
     * Builds one emitter row per entry and pushes that emitter's first drop active at once.
     * dropData and row i are created before pushActive increments the row named by the actor's
     * lane. Columns 5 and 6 start at 0 in each new row.
     */
    public final void spawnDrops(Vector dropList) {
        if (stoneAnim == null) {
            stoneAnim = new Sequencer(true, 66, 70);
            stoneAnim.loadResource("stone.ani");
            Level.queueRelease(66);
        }

        if (dropList != null) {
            int count = dropList.size();
            dropData = new int[count][];

            for (int i = 0; i < count; i++) {
                int[] entry = (int[]) dropList.elementAt(i);
                int posX = entry[0];
                int posY = entry[1];
                int tile = entry[2];
                int span = entry[3];
                int timer = entry[4];

                dropData[i] = new int[7];
                dropData[i][0] = posX;
                dropData[i][1] = posY;
                dropData[i][2] = tile;
                dropData[i][3] = span;
                dropData[i][4] = timer;

                MovingActor drop = new MovingActor(level, 66);
                drop.copyFrom(stoneAnim);
                drop.setSpeed(80);
                drop.init(posX, posY, tile, span, timer, i);
                pushActive(drop);
            }
        }
    }

    /**
     * Picks a template by tile: 16, 17 and 15 select the three fall animations, and anything else
     * selects the gem. Each faller gets a new Sequencer of its own, filled from the template. For
     * fillList, only an array of null slots of the same size is created.
     */
    public final void loadFallers(Vector fallList, Vector fillList) {
        if (fallList != null) {
            fallers = new AnimationController[fallList.size()];

            for (int i = 0; i < fallers.length; i++) {
                int[] entry = (int[]) fallList.elementAt(i);
                int posX = entry[0];
                int posY = entry[1];
                int tile = entry[2];
                int duration = entry[3];
                Sequencer src;

                if (tile == 16) {
                    if (fall1Anim == null) {
                        fall1Anim = new Sequencer(true, 33, 100);
                        fall1Anim.loadResource("fall01.ani");
                        Level.queueRelease(33);
                    }
                    src = fall1Anim;
                } else if (tile == 17) {
                    if (fall2Anim == null) {
                        fall2Anim = new Sequencer(true, 34, 100);
                        fall2Anim.loadResource("fall02.ani");
                        Level.queueRelease(34);
                    }
                    src = fall2Anim;
                } else if (tile == 15) {
                    if (fall3Anim == null) {
                        fall3Anim = new Sequencer(true, 35, 100);
                        fall3Anim.loadResource("fall03.ani");
                        Level.queueRelease(35);
                    }
                    src = fall3Anim;
                } else {
                    if (gemAnim == null) {
                        gemAnim = new Sequencer(true, 36, 100);
                        gemAnim.loadResource("gem.ani");
                        Level.queueRelease(36);
                    }
                    src = gemAnim;
                }

                Sequencer seq = new Sequencer(true, 0, 20);
                seq.copyFrom(src);
                fallers[i] = new AnimationController();
                fallers[i].setup(posX, posY, tile, seq, duration, 0);
            }
        }

        if (fillList != null) {
            extraFallers = new AnimationController[fillList.size()];
        }
    }

    /**
     * Handles each emitter that is below its maximum, whose 30x30 box at x - 15 the level reports
     * passable, and whose 32x32 box does not overlap the player's 30x30 box. For these it counts
     * frames and pushes a new drop. The post-increment compares the old value, so the drop appears
     * on the 22nd qualifying call and the counter restarts at 0. Failing calls leave the counter
     * as it is.
     */
    private final void emitDrops() {
        if (dropData == null) {
            return;
        }

        for (int i = 0; i < dropData.length; i++) {
            int emitted = dropData[i][6];
            int max = dropData[i][3];
            
            // A negative count is clamped to 0, and the row is updated to match.
            if (emitted < 0) {
                emitted = 0;
                dropData[i][6] = 0;
            }

            if (emitted < max && level.canPassSprites(null, dropData[i][0] - 15, dropData[i][1], 30, 30, false, false)
                    && !Draw.rectsOverlap(dropData[i][0] - 16, dropData[i][1], 32, 32, level.player.offsetX - 15, level.player.offsetY, 30, 30)) {
                if (dropData[i][5]++ > 20) {
                    MovingActor drop = new MovingActor(level, 66);
                    drop.copyFrom(stoneAnim);
                    drop.setSpeed(80);
                    drop.init(dropData[i][0], dropData[i][1], dropData[i][2], dropData[i][3], dropData[i][4], i);
                    pushActive(drop);
                    dropData[i][5] = 0;
                }
            }
        }
    }

    public final boolean hasActive() {
        return (activeHead != null);
    }

    /**
     * Prepends the actor to a singly linked list chained through nextActor. The actor's previous
     * nextActor is overwritten.
     */
    private final void pushActive(MovingActor actor) {
        if (activeHead != null) {
            actor.nextActor = activeHead;
            activeHead = actor;
        } else {
            activeHead = actor;
            actor.nextActor = null;
        }

        // The row is picked by the new head's lane, and the new head is the pushed actor. dropData
        // must be non-null here, including when draw moves a blocked pending actor.
        dropData[activeHead.lane][6]++;
    }

    /**
     * Performs the same prepend as pushActive, without touching dropData.
     */
    private final void pushPending(MovingActor actor) {
        if (pendingHead != null) {
            actor.nextActor = pendingHead;
            pendingHead = actor;
        } else {
            pendingHead = actor;
            actor.nextActor = null;
        }
    }

    /**
     * Dead actors at the head are popped. Elsewhere a live actor unlinks a dead successor in the
     * same pass; in the pending list a blocked one is unlinked too and moved to the active list.
     */
    public final void draw() {
        MovingActor iter = activeHead;

        while (iter != null) {
            // The head is popped without ticking it, and iter then moves on to the new head and is
            // checked again.
            if (iter.dead && iter.equals(activeHead)) {
                activeHead = iter.nextActor;

            } else {
                iter.tick();

                // Only the direct successor is unlinked, and iter then moves to the node after it.
                if (iter.nextActor != null && iter.nextActor.dead) {
                    iter.nextActor = iter.nextActor.nextActor;
                }
            }
            iter = iter.nextActor;

        }
        if (stones != null) {
            for (int i = 0; i < stones.length; i++) {
                stones[i].tick();

                // A chasing stone in state 9 for which inState(38) holds recruits every other
                // stone of the same tier in state 5. Those stones start chasing with it as their
                // partner.
                if (stones[i].state == 9 && stones[i].inState((byte) 38) && stones[i].chasing) {
                    for (int j = 0; j < stones.length; j++) {
                        if (i != j && stones[j].state == 5) {
                            if (stones[i].tier == stones[j].tier) {
                                stones[j].chasing = true;
                                stones[j].partnerLink = stones[i];
                            }
                        }
                    }
                }
            }
        }

        if (fallers != null) {
            for (int i = 0; i < fallers.length; i++) {
                // Fallers only tick their sprite here; their update call happens in update.
                fallers[i].sprite.tick();
            }
        }

        iter = pendingHead;

        while (iter != null) {
            iter.draw();

            if ((iter.dead || iter.blocked) && iter.equals(pendingHead)) {
                // pendingHead is advanced before pushActive, because pushActive overwrites
                // iter.nextActor.
                pendingHead = iter.nextActor;

                // 如果是阻挡状态，复活并移入活跃链表
                if (iter.blocked) {
                    pushActive(iter);
                    iter.setState((byte) 1);
                }

                // Restarts from the new head, since a moved actor's nextActor now points into the
                // active list.
                iter = pendingHead;

                continue;
            }

            MovingActor next = iter.nextActor;
            if (next != null && (next.dead || next.blocked)) {
                // 跳过死亡单位，从待机链表移除
                // A blocked one joins the active list, as at the head.
                iter.nextActor = next.nextActor;
                if (next.blocked) {
                    pushActive(next);
                    next.setState((byte) 1);
                }
            }

            iter = iter.nextActor;
        }

        // Runs after the lists, so a newly emitted drop is first ticked on the next draw.
        emitDrops();
    }

    /**
     * Stones in state 5 return to state 1 at entry 0 of the spawn page given by their variant.
     * Stones in state 9 return to state 1 where they stand. Both stop chasing, and
     * level.map.spawns must be loaded. A stone just set to state 1 does not match the later state
     * 9 test.
     */
    public final void resetStones() {
        if (stones != null) {
            for (int i = 0; i < stones.length; i++) {
                if (stones[i].state == 5) {
                    stones[i].setState((byte) 1);
                    short spawnX = level.map.spawns[stones[i].variant][0][0];
                    short spawnY = level.map.spawns[stones[i].variant][0][1];
                    stones[i].offsetX = spawnX;
                    stones[i].offsetY = spawnY;
                    stones[i].chasing = false;
                }

                if (stones[i].state == 9) {
                    stones[i].setState((byte) 1);
                    stones[i].chasing = false;
                }
            }
        }
    }

    /**
     * Walks the active list, the stones, the pending list and the fallers, in that order.
     */
    public final void update() {
        MovingActor iter = activeHead;

        while (iter != null) {
            iter.update();
            iter = iter.nextActor;
        }

        if (stones != null) {
            for (int i = 0; i < stones.length; i++) {
                stones[i].update();
            }
        }

        iter = pendingHead;

        while (iter != null) {
            // Only x is tested: pending actors outside the band from viewX to viewX + screenW are
            // killed instead of updated, whatever their height.
            if (iter.offsetX < level.map.viewX || iter.offsetX > level.map.viewX + level.map.screenW) {
                iter.kill();
            } else {
                iter.update();
            }

            iter = iter.nextActor;
        }

        if (fallers != null) {
            for (int i = 0; i < fallers.length; i++) {
                fallers[i].update();
            }
        }
    }
}
