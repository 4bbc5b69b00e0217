/*
 * Holds one stage of the game: the map, the hero, the monsters and the sprite manager, plus static
 * counters, camera and effect state that other classes read directly. changeState(function) builds
 * and tears the stage down one step per code: release (1), map (2), shared animations (4, 6, 14),
 * objects from the spawn layout (10), hero reset (12), image release (16) and script settings with
 * the first camera placement (20). Each frame, update() moves the player, monsters and sprites,
 * eases the camera and then runs the contact checks, and paint() draws everything in layers. The
 * collision probes checkFloorAt, checkSolidAt and canPassSprites report a block by writing the
 * blocking box into LevelMap.hitLeft, hitRight, hitTop and hitBottom, which moveSprite reads right
 * after each probe to snap the sprite.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Level {

	// 属性
	public static byte stage = 0;// 游戏关卡
	/**
	 * Raises the gem count needed for an extra life to 20 + 5 * upgradeLevel.
	 */
	public static byte upgradeLevel = 0;// 角色升级
	private static short screenWidth;// 屏幕宽
	private static short screenHeight;// 屏幕高

	// 组件
	public GameCanvas game;// 游戏的主引擎
	public LevelMap map;// 地图
	public Hero player;// 游戏角色
	public Enemy[] monsters;// 游戏NPC
	public SpriteManager spriteManager;// 精灵管理

	// 数值
	public static int score = 0;// 分数
	/**
	 * Camera target that update writes each frame: the player's x, and its y less half its height.
	 */
	public static short targetX;// x 参考坐标
	public static short targetY;// y 参考坐标
	/**
	 * update moves phase from 1 to 2 once phaseTimer runs out; phaseEnded keeps this from
	 * happening again.
	 */
	public static byte phase = 0;// 关卡相位
	public static byte phaseTimer = 0;// 场景计时器
	public static boolean phaseEnded = false;// 当前场景已完成
	/**
	 * Rows are {x, y, type, arg2, arg3} for spawn type 20, sorted ascending by x; the last row is
	 * the goal that reachedGoal tests. Null when the layout has no checkpoints.
	 */
	public static int checkpoints[][];// 检查点
	/**
	 * Rows are {x, y, flag, key-hint kind, sub-screen id} for spawn type 21; column 2 starts as
	 * the type and becomes -1 once triggered.
	 */
	public static int triggerZones[][];// 触发点
	/**
	 * Allocated with 8 entries only when stage 0 is released, and indexed by the variant of a type
	 * 19 stone.
	 */
	public boolean[] roadDone;// 已完成的道路
	/**
	 * Image ids queued by queueRelease and freed together by releaseQueued.
	 */
	public static Vector pendingImages = new Vector();// 待释放图片
	/**
	 * update leaves this false when moveCamera reports that the view moved under 2 px on both
	 * axes, and true otherwise.
	 */
	public static boolean cameraIdle = false;// 摄像机已稳定
	/**
	 * Counts down once per moveCamera call; while it is positive the view jitters by 1 px in x and
	 * 2 px in y, alternating with its parity.
	 */
	public static byte shake = 0;// 摄像机抖动

	/**
	 * Drains 2 per HUD draw toward player.health, so the bar animates instead of jumping.
	 */
	public byte energy;// HERO能量条的显示值

	public static byte collected;// 当前关卡收集的物品数
	public static byte rescued;// 当前关卡完成的道路数

	// 效果相关
	public static Sequencer effectAnim;// 特效动画
	public static Sequencer smogAnim;// 烟雾动画
	/**
	 * Each entry is int[5] {x, y, type, skin, frame}; drawEffects advances the frame and removes
	 * the entry when its sequence ends.
	 */
	public static Vector effects = new Vector();// 特效

	/**
	 * Level：
	 * <p>
	 * 游戏的场景
	 * </p>
	 * <p>
	 * 主要包含：
	 * <ul>
	 * <li>地图</li>
	 * <li>HERO</li>
	 * <li>enemy</li>
	 * <li>item</li>
	 * </ul>
	 * </p>
	 * 
	 * @param width
	 *            场景宽度
	 * @param height
	 *            场景高度
	 */
	public Level(int width, int height) {
		// Stored statically because update and changeState 20 center the camera on half of these
		// values.
		Level.screenWidth = (short) width;
		Level.screenHeight = (short) height;
		// Taken from GameCanvas.instance, so the canvas must exist before a Level is built.
		game = GameCanvas.instance;

		// Map, hero and sprite manager receive this Level so they can call back into its collision
		// and effect methods.
		map = new LevelMap(Level.screenWidth, Level.screenHeight, this);// 地图初始化
		player = new Hero(this);// 游戏HERO初始化
		spriteManager = new SpriteManager(this);// 精灵管理初始化
	}

	public final void updatePlayer() {
		player.resolveGrab();
	}

	// 按键处理
	public final void handleKey(int key) {
		// Keys reach the hero only while the canvas is in state 10; in any other state they are
		// dropped.
		if (GameCanvas.state == 10) {
			player.handleKey(key);
		}
	}

	/**
	 * Builds one Enemy per placement row in the same order, so monsters[i] matches row i; an empty
	 * vector gives a zero-length array, not null.
	 */
	private void createMonsters(Vector vector) {
		monsters = null;
		int size = vector.size();
		if (monsters == null) {
			monsters = new Enemy[size];
		}
		for (int i = 0; i < size; i++) {
			int[] placement = (int[]) vector.elementAt(i);
			int x = placement[0];
			int y = placement[1];
			int kind = placement[2];
			int lane = placement[3];
			int variant = placement[4];
			monsters[i] = new Enemy(this);// 生成enemy
			// The first five columns are copied into a fresh array, so the enemy never holds the
			// spawn row itself.
			monsters[i].applyPlacement(new int[] { x, y, kind, lane, variant });
		}
	}

	// 物件初始化
	private void initLevel(String[] spawnKeys, int[][] spawnLayout) {
		System.out.println("物件初始化");
		// Sorts each spawn row by type into six lists (drops, stones, fallers, monsters,
		// checkpoints, triggers), then hands each list to its builder; rows of any other type are
		// dropped.
		Vector drops = new Vector();
		Vector stones = new Vector();
		Vector fallers = new Vector();
		Vector monsterList = new Vector();
		Vector checkpointList = new Vector();
		Vector triggerList = new Vector();

		for (int i = 0; i < spawnLayout.length; i++) {
			// Layout columns 0..3 are x, y, arg2 and arg3; the row is rebuilt as {x, y, type,
			// arg2, arg3} so that the type sits at index 2, where the checkpoint and trigger code
			// expects its third column.
			int arg3 = spawnLayout[i][3];
			int arg2 = spawnLayout[i][2];
			int x = spawnLayout[i][0];
			int y = spawnLayout[i][1];
			// The type is characters 5 and 6 of the matching key, so a key whose characters 5-6
			// read 20 becomes a checkpoint. spawnKeys must have an entry per layout row with at
			// least 7 characters, or substring throws.
			int type = Integer.parseInt(spawnKeys[i].substring(5, 7));// 物件类型
			int[] spawn = new int[] { x, y, type, arg2, arg3 };
			// 提取数组头
			Vector c = null;// 目标容器
			if (type == 0 || type == 1 || type == 2 || type == 3) {
				c = drops;// 道具
			} else if (type == 6 || type == 7 || type == 5 || type == 9 || type == 4 || type == 8 || type == 19) {
				c = stones;// 障碍
			} else if (type == 11 || type == 18 || type == 16 || type == 17 || type == 15) {
				c = fallers;// 物品掉落
			} else if (type == 12 || type == 13 || type == 14) {
				c = monsterList;// 敌人
			} else if (type == 20/* 检查点 */) {
				// 提取到检查点容器
				c = checkpointList;
			} else if (type == 21/* 机关 */) {
				// 提取到机关容器
				c = triggerList;
			} else {
				// 未知类型的物件跳过
				continue;
			}
			// end提取数组头
			c.addElement(spawn);// 目标容器分装
		}
		// 创建道具物件
		spriteManager.spawnDrops(drops);
		// 创建障碍物件
		spriteManager.loadStones(stones);
		// 创建落体物件
		spriteManager.loadFallers(fallers, null);
		// 创建敌人
		createMonsters(monsterList);
		// 检查点
		Level.checkpoints = toIntArray(checkpointList);
		// toIntArray returns null for an empty list, so sorting runs only when there is at least
		// one checkpoint.
		if (checkpoints != null) {
			sortCheckpoints(checkpoints);
		}
		// 机关
		Level.triggerZones = toIntArray(triggerList);
		System.out.println("物件初始化...END");
	}

	// 敌人边界更新
	private void updateMonsters() {
		// Empty slots are skipped, so monsters that were removed by nulling stay out of the
		// update.
		if (monsters == null) {
			return;
		}
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i] == null) {
				continue;
			}

			monsters[i].update();
		}
	}

	// 敌人动画播放
	private void animateMonsters() {
		if (monsters == null) {
			return;
		}
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i] == null) {// enemy
				continue;
			}
			monsters[i].draw();
		}
	}

	/**
	 * The call order is the draw order: map at the bottom, then sprites, monsters and player, with
	 * the HUD and effects on top. With drawSprite false the player is skipped for that frame only.
	 */
	public final void paint(Graphics g, boolean drawSprite) {
		map.paint(g);// 绘制地图
		spriteManager.draw();// 特殊可移动物体的更新
		animateMonsters();// 敌人动画播放
		if (drawSprite) {
			player.draw();// 角色动画播放
		}
		// The HUD is placed at the view origin plus 3 px, so it follows the camera.
		drawHud(LevelMap.viewX + 3, LevelMap.viewY + 3);// 精力条绘制

		drawEffects();// 特效绘制
	}

	// 找到了终点
	private boolean reachedGoal() {
		// 最后一个检查点即终点
		if (checkpoints != null) {
			// The goal is a 30x50 box at the last checkpoint, which is the rightmost one after
			// sorting.
			int endIndex = checkpoints.length - 1;
			if (Draw.intersects(player.offsetX, player.offsetY, player.width, player.height, checkpoints[endIndex][0], checkpoints[endIndex][1], 30, 50)) {
				return true;
			}
		}
		return false;
	}

	// 角色及物件状态更新
	public final void update() {
		// 如果找到终点
		if (reachedGoal()) {
			// Once the goal is reached only the player keeps updating; monsters, sprites, camera
			// and contact checks freeze. State 7 is set only once, so its animation is not
			// restarted every frame.
			if (player.state != 7) {
				player.setState((byte) 7);
			}
			player.update();
			return;
		}
		player.update();// HERO地图属性更新 x y w h
		updateMonsters();// 敌人属性更新：状态及动画更新
		spriteManager.update();// 刷新精灵的属性
		// 阶段计时结束后进入下一阶段
		if (!phaseEnded && phase == 1) {
			// Pre-decrement on a byte: with phaseTimer 3, phase becomes 2 on the third frame.
			if (--phaseTimer <= 0) {
				phase = 2;
				phaseEnded = true;
			}
		}

		// A smaller offset makes the view settle further right, so in motoMode the player sits 20
		// px left of center; with screenWidth 240 the offset is 100 instead of 120.
		int camW = Hero.motoMode ? (screenWidth / 2 - 20) : (screenWidth / 2);// 摄像机的横向偏移量
		int camH = screenHeight / 2;// 摄像机的纵向偏移量
		targetX = (short) (player.offsetX);// HERO参考点的x
		targetY = (short) (player.offsetY - player.height / 2);// HERO参考点的y
		cameraIdle = true;
		// 移动摄像机，稳定后解除
		if (moveCamera(targetX, targetY, camW, camH)) {
			cameraIdle = false;
		}
		// 碰撞及触发检测
		updateInteractions();
	}

	// 移动摄像机，返回摄像机是否已稳定
	public final boolean moveCamera(int targetX, int targetY, int offX, int offY) {
		// Eases the view so that the target lands offX, offY from its top-left corner. It returns
		// true when, after shake and clamping, neither axis moved 2 px or more compared with the
		// view on entry.
		int maxStepX = Hero.maxSpeed + 5;// 横向每次移动最大间距
		int maxStepY = Hero.maxSpeed + 5;// 纵向每次移动最大间距
		int oldXOffset = LevelMap.viewX;// x 偏移
		int oldYOffset = LevelMap.viewY;// y 偏移
		// 横向移动
		// Eases by a quarter of the remaining distance, capped at maxSpeed + 5. With maxSpeed 10 and
		// dx 100 the step is min(15, 25) = 15. For |dx| of 3 the quarter truncates to 0, so the
		// view can rest up to 3 px off horizontally.
		int dx = targetX - (LevelMap.viewX + offX);// 偏移位置
		if (Math.abs(dx) <= 2) {
			// Within 2 px the view snaps exactly onto the target, which ends the easing.
			LevelMap.viewX = (short) (targetX - offX);
		} else {
			// 最大移动间距
			if (dx > 0) {
				LevelMap.viewX += Math.min(maxStepX, Math.abs(dx / 4));
			}
			if (dx < 0) {
				LevelMap.viewX -= Math.min(maxStepX, Math.abs(dx / 4));
			}
		}
		// 震动,交替进行
		if (shake > 0) {
			LevelMap.viewX = (short) (shake % 2 == 0 ? LevelMap.viewX + 1 : LevelMap.viewX - 1);
		}
		// min is applied after max, so on a map narrower than LevelMap.screenW the right bound
		// wins.
		LevelMap.viewX = (short) Math.max(LevelMap.viewX, 0);
		LevelMap.viewX = (short) Math.min(LevelMap.viewX, map.mapWidth - LevelMap.screenW);
		// 纵向移动
		// Vertical easing uses a third, so |dy| of 2 gives a zero step and the view can rest 2 px
		// off.
		dx = targetY - offY - LevelMap.viewY;
		// The vertical snap test is strictly under 2, while the horizontal one allows 2.
		if (Math.abs(dx) < 2) {
			LevelMap.viewY = (short) (targetY - offY);
		} else {
			// 最大移动间距
			if (dx > 0) {
				LevelMap.viewY += Math.min(maxStepY, Math.abs(dx / 3));
			}
			if (dx < 0) {
				LevelMap.viewY -= Math.min(maxStepY, Math.abs(dx / 3));
			}
		}
		// 震动,交替进行
		if (shake > 0) {
			LevelMap.viewY = (short) (shake % 2 == 0 ? LevelMap.viewY + 2 : LevelMap.viewY - 2);
			// shake is decremented only here, after both axes have used the same parity.
			shake--;
		}
		// The vertical range is fixed at -320 up to mapHeight - 320, independent of the screen
		// height.
		LevelMap.viewY = (short) Math.max(LevelMap.viewY, -320);
		LevelMap.viewY = (short) Math.min(LevelMap.viewY, map.mapHeight - 320);
		if (Math.abs(oldXOffset - LevelMap.viewX) < 2 && Math.abs(oldYOffset - LevelMap.viewY) < 2) {
			return true;
		}
		return false;
	}

	// 与可移动物体及障碍的碰撞判断
	public final boolean canPassSprites(Hero sprite, int boxX, int boxY, int boxW, int boxH, boolean takeTarget, boolean fromAbove) {
		// Tests box (boxX, boxY, boxW, boxH) against drawn moving actors, then active stones. It
		// returns false on a block and leaves the blocking box in the LevelMap hit fields. With
		// fromAbove false any overlap blocks; with fromAbove true it blocks only when the sprite's
		// feet are above the box top plus 4 (player) or plus 1 (others), so the sprite can land on
		// it. It returns true if nothing blocks, or when a paired stone captures an actor.
		boolean isPlayer = sprite == null ? false : (sprite.equals(player));
		// 可移动物体
		if (spriteManager.hasActive()) {
			// Walks the active actors through nextActor, skipping actors that are not drawn.
			for (MovingActor actor = spriteManager.activeHead; actor != null; actor = actor.nextActor) {
				if (!actor.needsDraw) {
					continue;
				}
				// For other sprites the actor box shrinks by 2 and shifts right by 1; a 20 px
				// actor gives an 18 px box starting at offsetX - 8.
				int w = actor.width + (isPlayer ? 0 : -2);
				short h = actor.height;
				int hotX = actor.offsetX - w / 2 + (isPlayer ? 0 : 1);
				int hotY = actor.offsetY;
				// 与自身位置重合的物体跳过
				if (sprite != null && sprite.isActor && sprite.offsetX == actor.offsetX && sprite.offsetY == actor.offsetY) {
					continue;
				}
				if (Draw.intersects(boxX, boxY, boxW, boxH, hotX, hotY, w, h)) {
					// 边界
					LevelMap.hitLeft = (short) hotX;// left
					LevelMap.hitRight = (short) (hotX + w);// right
					LevelMap.hitTop = (short) (hotY - h);// top
					LevelMap.hitBottom = (short) hotY;// bottom
					if (isPlayer && takeTarget) {
						// With takeTarget the player remembers the touched actor as its grab
						// target, which checkObjectCollisions then reads.
						player.target = actor;
					}
					if (!fromAbove) {
						return false;
					}
					if (isPlayer) {
						if (sprite.offsetY < LevelMap.hitTop + 4) {
							return false;
						}
					} else if (sprite.offsetY < LevelMap.hitTop + 1) {
						return false;
					}
				}
			}
		}

		if (spriteManager.stones != null) {
			for (int i = 0; i < spriteManager.stones.length; i++) {
				Monster stone = spriteManager.stones[i];
				short w = stone.width;
				// Grounded sprites see stones 1 px shorter.
				int h = stone.height - (sprite != null && sprite.grounded ? 1 : 0);
				int hotX = stone.offsetX - w / 2;
				int hotY = stone.offsetY;
				// 活动时
				if (!stone.active) {
					continue;
				}
				// Types 4 and 5 don't stop the player sideways (fromAbove false) but can still be
				// landed on.
				if (isPlayer && !fromAbove && (stone.typeId == 4 || stone.typeId == 5)) {
					continue;
				}
				// 与自身位置重合的障碍跳过
				if (sprite != null && sprite.grounded && sprite.offsetX == stone.offsetX && sprite.offsetY == stone.offsetY) {
					continue;
				}
				// Type 9 stones never block the player or grounded sprites.
				if (isPlayer && stone.typeId == 9) {
					continue;
				}
				if (sprite != null && sprite.grounded && stone.typeId == 9) {
					continue;
				}
				if (Draw.intersects(boxX, boxY, boxW, boxH, hotX, hotY, w, h)) {
					LevelMap.hitLeft = (short) (hotX + (isPlayer ? -1 : 0));// left
					LevelMap.hitRight = (short) (hotX + w);// right
					LevelMap.hitTop = (short) (hotY - h);// top
					LevelMap.hitBottom = (short) hotY;// bottom
					if (sprite != null && sprite.isActor) {
						// For a stone in state 1: an idle type 9 stone puts the sprite in state 6
						// and starts chasing. A stone whose pairId equals the actor's typeId
						// captures an actor that is in state 1: the actor goes to state 2, the
						// player to 39, the stone is linked, and the box counts as passable.
						if (stone.inState((byte) 1)) {
							if (stone.typeId == 9 && !stone.chasing) {
								sprite.setState((byte) 6);
								stone.chasing = true;
							} else if (stone.pairId == sprite.typeId && sprite.inState((byte) 1)) {
								sprite.setState((byte) 2);
								player.setState((byte) 39);
								sprite.partnerLink = spriteManager.stones[i];
								return true;
							}
						}
						if (!fromAbove) {
							return false;
						}
						if (sprite.offsetY < LevelMap.hitTop + 4) {
							return false;
						}
					}
					if (!fromAbove) {
						return false;
					}
					if (isPlayer) {
						if (sprite.offsetY < LevelMap.hitTop + 4) {
							return false;
						}
					} else if (sprite.offsetY < LevelMap.hitTop + 1) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Tile types 16 and 192 act as floor, but they block only in the top 8 pixels of the tile.
	 * With collisionTileH 16, a tile starting at y 32 blocks y 32..39 and lets y 40 through.
	 * hitLeft..D get the tile box, rounded down to the tile grid.
	 */
	private boolean checkFloorAt(int x, int y) {
		// For any other tile this returns true and leaves the hit fields as they were; for a floor
		// tile they are written even when the point is below the top 8 px.
		if (map.isTileOfType(x, y, 16) || map.isTileOfType(x, y, 192)) {
			LevelMap.hitLeft = (short) (x / map.collisionTileW * map.collisionTileW);
			LevelMap.hitRight = (short) (LevelMap.hitLeft + map.collisionTileW);
			LevelMap.hitTop = (short) (y / map.collisionTileH * map.collisionTileH);
			LevelMap.hitBottom = (short) (LevelMap.hitTop + map.collisionTileH);
			if (y < LevelMap.hitTop + 8) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only type 16 blocks here, across the whole tile, so type 192 tiles stop sprites only from
	 * above. With collisionTileW 16, x 37 gives hitLeft 32 and hitRight 48.
	 */
	public final boolean checkSolidAt(int x, int y) {
		if (map.isTileOfType(x, y, 16)) {
			LevelMap.hitLeft = (short) (x / map.collisionTileW * map.collisionTileW);
			LevelMap.hitRight = (short) (LevelMap.hitLeft + map.collisionTileW);
			LevelMap.hitTop = (short) (y / map.collisionTileH * map.collisionTileH);
			LevelMap.hitBottom = (short) (LevelMap.hitTop + map.collisionTileH);
			return false;
		}
		return true;
	}

	// 移动精灵物体
	public final boolean moveSprite(Hero sprite, int dx, int dy, boolean unclamped) {
		// Moves the sprite by dx, dy with collision, vertical first and horizontal at the new
		// height. It returns whether the position changed, and it writes unblocked after each
		// horizontal move.
		int startX = sprite.offsetX;
		int startY = sprite.offsetY;
		boolean isPlayer = false;
		boolean isEnemy = false;
		int x = sprite.offsetX;// 偏移
		int w = sprite.width;// 大小
		// The collision half-width is narrowed by 20 for the player in motoMode and by 2 for
		// actors.
		if (sprite.equals(player)) {
			isPlayer = true;
			if (Hero.motoMode) {
				w -= 20;
			}
		} else if (sprite.isActor) {
			w -= 2;
		} else if (sprite.isEnemy) {
			isEnemy = true;
		}
		int halfWidth = w / 2;

		// 向下移动
		if (dy > 0) {
			// 判断是否可以下落
			int stepY = 0;
			// Falls in two half steps of dy / 2. Each step probes the feet at the center, left and
			// right edges and against sprites; the first block snaps offsetY onto hitTop and calls
			// land. Only after both steps pass is offsetY advanced: dy 7 probes +3 and +6 and
			// moves 6.
			for (int i = 0; i < 2; i++) {
				if (!checkFloorAt(x, sprite.offsetY + dy / 2 + stepY)) {
					sprite.offsetY = LevelMap.hitTop;// 校正
					sprite.land();
					break;
				}
				// For the player, facing 4 moves the left probe 8 px inward and any facing other
				// than 3 moves the right probe 8 px inward.
				if (!checkFloorAt(x - halfWidth + (isPlayer ? (sprite.facing == 4 ? 8 : 0) : 0), sprite.offsetY + dy / 2 + stepY)) {
					sprite.offsetY = LevelMap.hitTop;// 校正
					sprite.land();
					break;
				}
				if (!checkFloorAt(x + halfWidth + (isPlayer && sprite.facing != 3 ? -8 : 0), sprite.offsetY + dy / 2 + stepY)) {
					sprite.offsetY = LevelMap.hitTop;// 校正
					sprite.land();
					break;
				}
				int width = sprite.width + (isPlayer ? -8 : 0);
				if (!canPassSprites(sprite, sprite.offsetX - halfWidth + (isPlayer ? (sprite.facing == 4 ? 8 : 0) : 0), sprite.offsetY + dy / 2 + stepY, width, sprite.height, false, true)) {
					sprite.offsetY = LevelMap.hitTop;// 校正
					sprite.land();
					break;
				}
				stepY += dy / 2;// 逐渐下落
				if (i == 1) {
					sprite.offsetY += stepY;
					if (isPlayer) {
						player.startFall();
					}
					if (isPlayer) {
						// The view moves by the same amount, so the camera keeps up with a fall at
						// once.
						LevelMap.viewY += stepY;
					}
				}
			}
			// 向上移动
		} else if (dy < 0) {
			// Rising uses a single probe at the head plus half of dy; on a hit the head is placed
			// at the tile's bottom, otherwise the full dy is applied.
			if (!checkSolidAt(x, sprite.offsetY + dy / 2 - sprite.height)) {
				sprite.offsetY = LevelMap.hitBottom + sprite.height;
			} else {
				sprite.offsetY += dy;
			}
		}
		// 左右移动
		if (dx != 0) {
			// 判断是否可以横向移动
			int stepX = 0;
			// edgeX is the leading side in the direction of travel.
			int edgeX = dx > 0 ? sprite.offsetX + halfWidth : sprite.offsetX - halfWidth;
			for (int i = 0; i < 2; i++) {
				// Probes at three heights (2 px above the feet, mid-body, 2 px below the head),
				// then against sprites; the first hit snaps the sprite and stops the move.
				if (!checkSolidAt(edgeX + stepX, sprite.offsetY - 2)) {
					// Ordinary sprites snap by movement direction; the player and enemies
					// snap by whichever side overlaps the blocking box.
					if ((!isPlayer && !isEnemy)) {
						if (dx < 0) {
							sprite.offsetX = LevelMap.hitRight + halfWidth;// 左
						} else if (dx > 0) {
							sprite.offsetX = LevelMap.hitLeft - halfWidth - 1;// 右
						}
					} else {
						if (sprite.offsetX + halfWidth > LevelMap.hitRight) {
							sprite.offsetX = LevelMap.hitRight + halfWidth;// 左
						} else if (sprite.offsetX - halfWidth < LevelMap.hitLeft) {
							sprite.offsetX = LevelMap.hitLeft - halfWidth - 1;// 右
						}
					}
					if (isPlayer) {
						sprite.startFall();
					}
					// unblocked stays false after any blocked horizontal move, which is what ends
					// pushes and pulls in checkObjectCollisions.
					sprite.unblocked = false;
					break;
				}
				if (!checkSolidAt(edgeX + stepX, sprite.offsetY - sprite.height / 2)) {
					if (!isPlayer && !isEnemy) {
						if (dx < 0) {
							sprite.offsetX = LevelMap.hitRight + halfWidth;// 左
						} else if (dx > 0) {
							sprite.offsetX = LevelMap.hitLeft - halfWidth - 1;// 右
						}
					} else {
						if (sprite.offsetX + halfWidth > LevelMap.hitRight) {
							sprite.offsetX = LevelMap.hitRight + halfWidth;// 左
						} else if (sprite.offsetX - halfWidth < LevelMap.hitLeft) {
							sprite.offsetX = LevelMap.hitLeft - halfWidth - 1;// 右
						}
					}
					if (isPlayer) {
						player.startFall();
					}
					sprite.unblocked = false;
					break;
				}
				if (!checkSolidAt(edgeX + stepX, sprite.offsetY - sprite.height + 2)) {
					if (!isPlayer && !isEnemy) {
						if (dx < 0) {
							sprite.offsetX = LevelMap.hitRight + halfWidth;// 左
						} else if (dx > 0) {
							sprite.offsetX = LevelMap.hitLeft - halfWidth - 1;// 右
						}
					} else {
						if (sprite.offsetX + halfWidth > LevelMap.hitRight) {
							sprite.offsetX = LevelMap.hitRight + halfWidth;// 左
						} else if (sprite.offsetX - halfWidth < LevelMap.hitLeft) {
							sprite.offsetX = LevelMap.hitLeft - halfWidth - 1;// 右
						}
					}
					if (isPlayer) {
						player.startFall();
					}
					sprite.unblocked = false;
					break;
				}
				int width = sprite.width + (isPlayer ? -8 : 0) - 3;
				// The sprite probe is 3 px narrower and shorter, trimmed 8 more for the player,
				// and moved 3 px ahead when going right.
				if (!canPassSprites(sprite, 3 * (dx > 0 ? 1 : 0) + sprite.offsetX - halfWidth + stepX + (isPlayer ? (sprite.facing == 4 ? 8 : 0) : 0), sprite.offsetY - 2, width, sprite.height - 3, false, false)) {
					if (!isPlayer && !isEnemy) {
						if (dx < 0) {
							sprite.offsetX = LevelMap.hitRight + halfWidth;// 左
						} else if (dx > 0) {
							sprite.offsetX = LevelMap.hitLeft - halfWidth - 1;// 右
						}
					} else {
						if (sprite.offsetX + halfWidth > LevelMap.hitRight) {
							sprite.offsetX = LevelMap.hitRight + halfWidth;// 左
						} else if (sprite.offsetX - halfWidth < LevelMap.hitLeft) {
							sprite.offsetX = LevelMap.hitLeft - halfWidth - 1;// 右
						}
					}
					if (isPlayer) {
						player.startFall();
					}
					sprite.unblocked = false;
					break;
				}
				// Same half-step scheme as falling: the full stepX is applied only after both
				// halves pass.
				stepX += dx / 2;
				if (i == 1) {
					sprite.offsetX += stepX;
					sprite.unblocked = true;
					if (isPlayer) {
						LevelMap.viewX += stepX;
					}
				}
			}
		}
		// 边界判断
		if (!unclamped) {
			// The player is marked blocked when it is pushed left of halfWidth, which is tested
			// before the clamp.
			if (isPlayer && sprite.offsetX < halfWidth) {
				sprite.unblocked = false;
			}
			// x is kept within [halfWidth, mapWidth - halfWidth]; y may reach up to 100 px below
			// the map.
			sprite.offsetX = (short) (Math.max(halfWidth, sprite.offsetX));
			sprite.offsetX = (short) (Math.min(sprite.offsetX, map.mapWidth - halfWidth));
			sprite.offsetY = (short) (Math.min(sprite.offsetY, map.mapHeight + 100));
		}
		// 移位时
		if (startX == sprite.offsetX && startY == sprite.offsetY) {
			return false;
		}
		return true;
	}

	// 逻辑中的检测
	private void updateInteractions() {
		// Fallers run first, then stones and grabbing, then monsters, then triggers, all against
		// the player's position after this frame's movement.
		processHooksFallers();// 检测掉落物并作出反应
		checkObjectCollisions();
		checkMonsterCollisions();
		// 检测机关的触发
		checkTriggers();
	}

	// 触发点复位，使其可再次触发
	public static void resetTriggers() {
		if (triggerZones == null) {
			return;// 没有地编物件
		}
		for (int i = 0; i < triggerZones.length; i++) {
			// Any value other than -1 re-arms the zone.
			triggerZones[i][2] = 19;// 复位
		}
	}

	// 人物碰撞到触发点提示信息
	private void checkTriggers() {
		if (triggerZones == null) {
			return;// 没有地编物件
		}
		for (int i = 0; i < triggerZones.length; i++) {
			// An airborne player never triggers a zone, and a zone fires once until resetTriggers.
			if (player.airborne || triggerZones[i][2] == -1) {
				continue;// 已触发过
			}
			// The zone box is 10x10, centered in x on the zone point.
			if (Draw.intersects(player.offsetX - player.width / 2, player.offsetY, player.width, player.height, triggerZones[i][0] - 5, triggerZones[i][1], 10, 10)) {
				triggerZones[i][2] = -1;
				GameCanvas.keyHintKind = (byte) triggerZones[i][3]; // key-kind
				// A sub-screen id of -1 shows the key hint instead of opening a sub-screen.
				if (triggerZones[i][4] != -1) {
					GameCanvas.enterSubScreen(triggerZones[i][4]);
				} else {
					GameCanvas.showKeyHint = true;// 提示词
				}
			}
		}
	}

	/**
	 * 检测与障碍物件的接触及抓取
	 */
	private void checkObjectCollisions() {
		// Each stone's hitbox is widened by 4 px and moved 2 px left, so the player touches it
		// before the blocking box is reached.
		if (spriteManager.stones != null) {
			for (int i = 0; i < spriteManager.stones.length; i++) {
				int hitboxWidth = spriteManager.stones[i].width + 4;
				short hitboxHeight = spriteManager.stones[i].height;
				int hitboxX = spriteManager.stones[i].offsetX - hitboxWidth / 2 - 2;
				int hitboxY = spriteManager.stones[i].offsetY;
				// For type 19 stones tier is a frame cooldown; it drops to 0 once the player is
				// more than 40 px away in x, so the prompt can show again on return.
				if (spriteManager.stones[i].typeId == 19) {
					if (spriteManager.stones[i].tier > 0) {
						spriteManager.stones[i].tier--;
					}
					if (Math.abs(player.offsetX - spriteManager.stones[i].offsetX) > 40) {
						spriteManager.stones[i].tier = 0;
					}
				}
				if (Draw.intersects(player.offsetX - player.width / 2, player.offsetY, player.width, player.height, hitboxX, hitboxY, hitboxWidth, hitboxHeight)) {
					if (spriteManager.stones[i].typeId == 9 && !spriteManager.stones[i].chasing) {
						spriteManager.stones[i].chasing = true;
						// Touching an idle type 9 stone starts its chase and stops the stone loop
						// for this frame; the grab checks below still run.
						break;
					}
					if (spriteManager.stones[i].inState((byte) 1)) {
						if (spriteManager.stones[i].typeId == 19) {
							// Holding skipIntro, which a type 18 faller sets, uses it up on a type
							// 19 stone: rescued goes up, the road is marked, wordIndex is set and
							// the stone goes to state 41. Without it, sub-screen 30 opens and a
							// 30-frame cooldown starts.
							if (Hero.skipIntro) {
								Hero.skipIntro = false;
								rescued++;
								// An exception here, for example a variant outside roadDone's 8
								// entries, is printed and the frame goes on.
								try {
									roadDone[spriteManager.stones[i].variant] = true;
								} catch (RuntimeException e) {
									System.out.println("book[organTemp.roadID]~" + spriteManager.stones[i].variant);
									e.printStackTrace();
								}

								GameCanvas.wordIndex = spriteManager.stones[i].variant;
								spriteManager.stones[i].setState((byte) 41);
							} else if (spriteManager.stones[i].tier == 0) {
								GameCanvas.showKeyHint = false;
								GameCanvas.enterSubScreen(30);
								spriteManager.stones[i].tier = 30;// 复位时间
							}
						}
					}
				}
			}
		}

		// 手托东西
		Hero.holding = false;
		// Probes a 3 px strip just ahead of the player's front and records the touched actor as
		// target. A clear strip, or state 33, means nothing is held.
		if (player.state == 33 || canPassSprites(player, player.offsetX + (player.facing == 4 ? player.width / 2 : -(player.width / 2) - 3), player.offsetY - 4, 3, player.height - 4, true, false)) {
			Hero.canPickUp = false;
			Hero.holding = false;
		} else {
			// For a held target with a variant and non-zero typeId, the first stone sharing that
			// variant decides the hand frame 0..3 from the x order of player, target and stone.
			if (player.target != null && player.target.inState((byte) 1)) {
				Hero.holding = true;
				// 根据与关联障碍的相对位置确定抓取帧
				if (player.target.variant != -1 && player.target.typeId != 0) {
					for (int i = 0; i < spriteManager.stones.length; i++) {
						if (player.target.variant == spriteManager.stones[i].variant) {
							if (player.target.offsetX < spriteManager.stones[i].offsetX) {
								if (player.offsetX < player.target.offsetX) {
									Hero.handSequence = 0;// left
								} else {
									Hero.handSequence = 3;
								}
							} else if (player.offsetX < player.target.offsetX) {
								Hero.handSequence = 1;// right
							} else {
								Hero.handSequence = 2;
							}
							break;
						}
					}
				}
			}
			if (player.target != null && player.target.inState((byte) 1) && player.target.typeId == 0) {
				Hero.canPickUp = true;
			}
		}

		// In states 32 and 33 the grab ends when the target reaches state 5 or either side failed
		// its last move; leaving 33 also flips the facing between 3 and 4.
		if (player.state == 32) {
			// unblocked turns false whenever a move is blocked, so a stalled push or pull ends the
			// grab.
			if (player.target != null && (player.target.state == 5 || !player.target.unblocked || !player.unblocked)) {
				player.setState((byte) 1);
				player.target.setState((byte) 1);
				player.target = null;
				Hero.holding = false;
				return;
			}
		} else if (player.state == 33 && player.target != null) {
			if (player.target.state == 5 || !player.target.unblocked || !player.unblocked) {
				player.setState((byte) 1);
				player.target.setState((byte) 1);
				player.target = null;
				Hero.holding = false;
				// 抓取结束时反向
				player.facing = player.facing == 3 ? (byte) 4 : (byte) 3;
				return;
			}
		}
	}

	/**
	 * 检测可以被攻击的敌人
	 */
	private void checkMonsterCollisions() {
		// Each visible, active monster is tested against the player and then against the pending
		// actors.
		if (monsters == null) {
			return;// 没有敌人
		}
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i] == null || !monsters[i].needsDraw || !monsters[i].active) {
				continue;// 敌人未出现
			}
			// 角色与敌人接触
			if (player.active && player.needsDraw && Hero.lockState == 0 && !player.airborne) {
				if (monsters[i].boundary.overlaps(player.boundary)) {
					// Outside motoMode the monster's actionCode becomes the player's state.
					byte monsterAction = monsters[i].actionCode;// 敌人决定角色状态
					// In motoMode contact knocks the monster back instead of changing the player's
					// state. Kind 12 adds 20 and kind 13 adds 30 to points.
					if (!Hero.motoMode) {
						player.setState(monsterAction);
					} else {
						if (monsters[i].kind == 12) {
							Hero.points += 20;
						} else if (monsters[i].kind == 13) {
							Hero.points += 30;
						}
						monsters[i].facing = 4;
						monsters[i].setState((byte) 9);
					}
				}
			}
			// 敌人与可移动物体的碰撞
			if (monsters[i].kind != 14)
			{
				// Kind 14 ignores pending actors. For the others, the first overlapping actor is
				// flagged blocked, the monster goes to state 9 and is pushed 5 px away from the
				// actor, and points are awarded.
				for (MovingActor actor = spriteManager.pendingHead; actor != null; actor = actor.nextActor) {
					if (monsters[i].boundary.overlaps(actor.boundary)) {
						actor.blocked = true;
						monsters[i].setState((byte) 9);
						// 双向偏移
						if (monsters[i].offsetX < actor.offsetX) {
							monsters[i].facing = 4;
							monsters[i].offsetX += 5;
						} else {
							monsters[i].facing = 3;
							monsters[i].offsetX -= 5;
						}
						if (monsters[i].kind == 12) {
							Hero.points += 20;
						} else if (monsters[i].kind == 13) {
							Hero.points += 30;
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * For each ready, active faller that overlaps the player, acts on its animType: 11 gives a
	 * gem, 15, 16 and 17 deal 30, 20 and 24 damage unless in motoMode, state 9 or locked, and 18
	 * sets skipIntro. Types 11 and 18 set the faller's delay to 0.
	 */
	private void processHooksFallers() {
		if (spriteManager == null || spriteManager.fallers == null) {
			return;// 没有落体掉落
		}
		int length = spriteManager.fallers.length;
		for (int i = 0; i < length; i++) {
			AnimationController faller = spriteManager.fallers[i];// 掉落
			byte animType = faller.animType;
			if (player.active && player.needsDraw && faller.sprite.active && faller.ready) {
				if (faller.sprite.boundary.overlaps(player.boundary)) {
					switch (animType) {
					case 11:
						Hero.gemCount++;
						collected++;
						// The threshold is 20 gems at upgradeLevel 0 and 25 at level 1; reaching
						// it adds a life, resets the gems and shows effect type 4 at screen
						// position 36, 12.
						if (Hero.gemCount == 20 + 5 * upgradeLevel) {
							upgradeLevel++;// 升级
							Hero.lives++;// 生命
							Hero.gemCount = 0;
							addEffect(36, 12, 4, 0);
						}
						// Effect type 0 is drawn at the faller's map position.
						addEffect(faller.sprite.offsetX, faller.sprite.offsetY, 0, 0);
						faller.sprite.setDelay(0);
						break;
					case 15:
						// 掉血
						if (!Hero.motoMode && !player.inState((byte) 9)
								&& Hero.lockState == 0) {
							player.takeDamage(30);
						}
						break;
					case 16:
						// 掉血
						if (!Hero.motoMode && !player.inState((byte) 9) && Hero.lockState == 0) {
							player.takeDamage(20);
						}
						break;
					case 17:
						// 掉血
						if (!Hero.motoMode && !player.inState((byte) 9) && Hero.lockState == 0) {
							player.takeDamage(24);
						}
						break;
					case 18:
						if (!Hero.skipIntro) {
							Hero.skipIntro = true;
						}
						addEffect(faller.sprite.offsetX, faller.sprite.offsetY, 1, 0);
						faller.sprite.setDelay(0);
						break;
					}
				}
			}
		}
	}

	// 绘制状态栏
	private boolean drawHud(int offsetX, int offsetY) {
		// Draws the icon, lives, gems, points, the energy bar and the skipIntro icon at the given
		// origin; it always returns true.
		Draw.drawImage(67, offsetX, offsetY, 20, 0, 0x834);
		// 剩余的生命数
		Draw.drawNumber(62, Hero.lives, offsetX + 30, offsetY + 2, 4, 0, 11);
		// 物品收集
		Draw.drawNumber(62, Hero.gemCount, offsetX + 82, offsetY + 2, 4, 0, 11);
		Draw.drawNumber(62, Hero.points, offsetX + 131, offsetY + 4, 4, 0, 11);
		// While energy differs from health it drops 2 per frame: 50 toward 40 shows 48, 46, 44,
		// 42, 40. A health of 0 empties it at once.
		if (energy != player.health)// 动画延迟
		{
			energy -= 2;
		} else if (energy < player.health) {
			energy = player.health;
		}
		if (player.health == 0) {
			energy = 0;
		}
		if (energy != 0) {
			// 100 energy maps to 72 px, so 50 gives 36.
			int meterW = 72 * energy / 100;
			Draw.fillBar(23 + offsetX, offsetY + 14,
					meterW, 1, true, 20, 0xFB5473, 0x836);
		}
		// The icon stays shown for as long as skipIntro is held.
		if (Hero.skipIntro) {
			Draw.drawImage(44, offsetX + 2, offsetY + 20, 20, 0, 0x834);
		}
		return true;
	}

	/**
	 * Clears per-level counters and effects; lives, gems and points are kept.
	 */
	public static void resetState() {
		rescued = 0;
		score = 0;
		Hero.skipIntro = false;
		effects.removeAllElements();
	}

	public static void queueRelease(int type) {
		Level.pendingImages.addElement(new Integer(type));
	}

	/**
	 * Frees every queued id, once per entry, then empties the queue.
	 */
	public static void releaseQueued() {
		if (pendingImages == null) {
			return;
		}
		int size = pendingImages.size();
		for (int i = 0; i < size; i++) {
			Integer toDrop = (Integer) pendingImages.elementAt(i);
			Draw.releaseImage(toDrop.intValue());
		}
		pendingImages.removeAllElements();
	}

	/**
	 * Runs one loading or unloading step per function code and returns true only for 20, the last
	 * step. Every call, even with an unknown code, recomputes motoMode from stage and clears two
	 * canvas flags.
	 */
	public final boolean changeState(int function) {
		Hero.motoMode = stage == 1 || stage == 5 || stage == 8;// 可骑车
		GameCanvas.switchOpened = false;
		GameCanvas.tipPurchased = false;
		switch (function) {
		// release
		case 1:
			pendingImages = new Vector();
			Level.pendingImages.removeAllElements();
			map.release();// 释放地图
			player.detach();// 释放主角
			spriteManager.release();
			Enemy.clearAnims();// 释放敌人资源
			game.releaseAnims();
			// Only stage 0 starts a new run; later stages carry over lives, gems, points, upgrades
			// and roads.
			if (stage == 0) {
				upgradeLevel = 0;// 角色升级
				roadDone = new boolean[8];
				for (int i = 0; i < roadDone.length; i++) {
					roadDone[i] = false;
				}
				Hero.lives = 3;// 生命
				Hero.gemCount = 0;
				Hero.points = 0;
			}
			resetState();
			Level.collected = 0;
			Level.rescued = 0;
			Draw.clearCache();
			System.gc();
			break;
		// 加载地图资源
		case 2:
			map.loadLevel(Level.stage);
			System.gc();
			break;
		case 4:
			// Each animation's image id is queued so that case 16 frees them later.
			effectAnim = new Sequencer(true, 26, 4000);
			effectAnim.loadResource("effect3.ani");
			queueRelease(26);
			smogAnim = new Sequencer(true, 64, 50);
			smogAnim.loadResource("smog.ani");
			queueRelease(64);
			game.keyAnim = new Sequencer(true, 43, 1000);
			game.keyAnim.loadResource("key.ani");
			queueRelease(43);
			break;
		// 加载地图上的鸟动画
		case 6:
			map.cloud = new Sequencer(true, 16, 5);
			map.cloud.loadResource("bird.ani");
			queueRelease(16);
			break;
		case 8:
			map.setStage(stage);
			break;
		case 10:
			// 加载物体
			initLevel(map.itemNames, map.itemSpawns);
			// The spawn data is dropped once the objects are built.
			map.itemNames = null;
			map.itemSpawns = null;
			queueRelease(62);
			queueRelease(4);
			queueRelease(5);
			queueRelease(67);
			queueRelease(37);
			break;
		case 12:
			player.resetForLevel();
			// Syncing energy with the fresh health stops the HUD from draining from an old value.
			energy = player.health;
			break;
		case 14:
			game.winAnim = new Sequencer(true, 68, 100);
			game.winAnim.loadResource("win.ani");
			queueRelease(68);
			game.loseAnim = new Sequencer(true, 50, 100);
			game.loseAnim.loadResource("lose.ani");
			queueRelease(50);
			game.loadAnim = new Sequencer(true, 48, 3500);
			game.loadAnim.loadResource("load.ani");
			queueRelease(23);
			queueRelease(57);
			queueRelease(2);
			queueRelease(59);
			queueRelease(49);
			queueRelease(47);
			queueRelease(41);
			queueRelease(40);
			break;
		// 释放待释放的图片
		case 16:
			try {
				releaseQueued();

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 20:
			String script = ScriptReader.readText("/script.txt", 1024, "script");// 脚本内容
			ScriptReader.release("/script.txt");
			// 读取角色及机关的通用设置
			Hero.maxSpeed = (byte) Integer.parseInt(ScriptReader.getValue(script, "rolemove"));
			Hero.jumpSpeed = (byte) Integer.parseInt(ScriptReader.getValue(script, "jumpmove"));
			Monster.patience = (byte) Integer.parseInt(ScriptReader.getValue(script, "waittime"));
			Monster.moveSpeed = (byte) Integer.parseInt(ScriptReader.getValue(script, "organspeed"));
			player.offsetX = (short) Integer.parseInt(ScriptReader.getValue(script, "x"));
			player.offsetY = (short) Integer.parseInt(ScriptReader.getValue(script, "y"));
			// 未指定位置时从第一个检查点开始
			if (player.offsetX <= 0) {
				// Needs checkpoints from case 10 to be non-null when the script gives no position.
				player.offsetX = checkpoints[0][0];
				player.offsetY = checkpoints[0][1];
			}
			// Stops once a call moves the view under 2 px on each axis. maxSpeed must already be
			// loaded above, because it sets the step cap.
			while (!moveCamera(player.offsetX, player.offsetY - player.height / 2, screenWidth / 2, screenHeight / 2)) {
			}
			System.out.println(".......初始化完毕.......");
			return true;
		}
		return false;
	}

	/**
	 * Walks backward so that removeElementAt(i) does not skip the entry after it. Each effect
	 * draws one frame per call and is removed at its sequence length minus 1.
	 */
	private static void drawEffects() {
		int size = effects.size();
		for (int i = size - 1; i >= 0; i--) {
			int[] data = (int[]) effects.elementAt(i);
			switch (data[2]) {
			case 0:
				SpriteManager.gemAnim.setOffset(data[0], data[1]);
				SpriteManager.gemAnim.currentSequence = 4;
				SpriteManager.gemAnim.setIndex(data[4]);
				SpriteManager.gemAnim.setSpeed(1000);
				SpriteManager.gemAnim.tick();
				data[4]++;
				if (data[4] >= SpriteManager.gemAnim.getSequenceLength(4) - 1)
					effects.removeElementAt(i);
				break;
			case 4:
				// 相对屏幕的位置
				Level.effectAnim.setOffset(data[0] + LevelMap.viewX, data[1] + LevelMap.viewY);
				Level.effectAnim.currentSequence = 0;
				Level.effectAnim.setIndex(data[4]);
				Level.effectAnim.setSpeed(4000);
				Level.effectAnim.tick();
				data[4]++;
				if (data[4] >= Level.effectAnim.getSequenceLength(0) - 1) {
					effects.removeElementAt(i);
				}
				break;
			case 1:
				SpriteManager.gemAnim.setOffset(data[0], data[1]);
				SpriteManager.gemAnim.currentSequence = 5;
				SpriteManager.gemAnim.setIndex(data[4]);
				SpriteManager.gemAnim.setSpeed(1000);
				SpriteManager.gemAnim.tick();
				data[4]++;
				if (data[4] >= SpriteManager.gemAnim.getSequenceLength(5) - 1)
					effects.removeElementAt(i);
				break;
			case 3:
				// Skin 4 selects smog sequence 0; any other skin selects sequence 1.
				int seq = data[3] == 4 ? 0 : 1;
				Level.smogAnim.setOffset(data[0], data[1]);
				Level.smogAnim.currentSequence = seq;
				Level.smogAnim.setIndex(data[4]);
				Level.smogAnim.setSpeed(1000);
				Level.smogAnim.tick();
				data[4]++;
				if (data[4] >= Level.smogAnim.getSequenceLength(seq) - 1)
					effects.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * Tests the actor's box against each visible, active monster, widened by 3 px, and returns
	 * true on the first overlap.
	 */
	public final boolean hitsMonster(MovingActor actor) {
		if (monsters == null) {
			return false;
		}
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].needsDraw && monsters[i].active) {
				if (Draw.intersects(actor.offsetX - actor.width / 2, actor.offsetY, actor.width, actor.height, monsters[i].offsetX - monsters[i].width / 2, monsters[i].offsetY, (monsters[i].width + 3), monsters[i].height)) {
					return true;
				}
			}
		}
		return false;
	}

	// 加入效果：位置,类型,方向
	public static void addEffect(int x, int y, int type, int skin) {
		// New effects start at frame 0, which drawEffects increments.
		effects.addElement((new int[] { x, y, type, skin, 0 }));
	}

	public final void registerSprite(Hero sprite) {
		spriteManager.spawnBurst(sprite);
	}

	// 参数为存放关键点的容器，返回关键点数据
	private static int[][] toIntArray(Vector vector) {
		// Returns null for an empty list; the rows are the same arrays that were in the vector.
		int[][] result = null;
		if (vector == null || vector.size() == 0) {
			return result;
		}
		int size = vector.size();
		result = new int[size][];
		for (int i = 0; i < size; i++) {// 装在入数组
			result[i] = (int[]) vector.elementAt(i);
		}
		return result;
	}

	// 对关键点按x排序
	private static void sortCheckpoints(int[][] array) {
		// Swaps rows in place until they are ascending by x, so 300, 100, 200 becomes 100, 200,
		// 300.
		for (int i = 0; i < array.length; i++) {
			for (int j = i + 1; j < array.length; j++) {
				if (array[i][0] > array[j][0]) {
					int temp[] = array[i];
					array[i] = array[j];
					array[j] = temp;
				}
			}
		}
	}

	// 取出一个点的所在区间
	// Left of the first checkpoint the first is given, and past the last the last.
	public static int[] findCheckpoint(int x) {
		// Returns a new {x, y} pair for the last checkpoint at or left of x; with checkpoints at
		// 100, 300 and 500, x 350 gives the one at 300. checkpoints must be non-null and
		// non-empty.
		int[] point = new int[] { checkpoints[checkpoints.length - 1][0], checkpoints[checkpoints.length - 1][1] };
		for (int i = 0; i < checkpoints.length; i++) {
			if (x < checkpoints[i][0]) {
				point[0] = checkpoints[Math.max(i - 1, 0)][0];
				point[1] = checkpoints[Math.max(i - 1, 0)][1];
				break;
			}
		}
		return point;
	}

}
