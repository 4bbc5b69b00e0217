/*
 * Runs the whole game as one state machine on a full-screen canvas. The constructor starts a
 * thread that repaints at a fixed frame delay, and each paint dispatches on the byte `state` to
 * one routine per screen. Most screens share the static `entering`/`leaving` flags and the `frame`
 * counter in three phases: an entry animation that ends in endEnter, an idle phase driven by
 * handleInput, and an exit animation begun by beginLeave that ends in switchState. Key events
 * become single-bit flags, Draw calls carry a depth, and drawTransition sorts the queued entries
 * and paints them through an animated wipe clip. Music is only requested while painting and is
 * carried out by the loop thread; saves go through SaveStore, and purchases send a text message.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Uses the MIDP constants for system face, plain style and small size. Every TextPager layout
	 * and every on-screen string is drawn in it.
	 */
	public static final Font font = Font.getFont(0, 0, 8);

	/**
	 * switchState records the old state in prevState and the requested one in nextState. When
	 * resumePlay is true it sets state to 18, the loading screen, which later switches on to
	 * nextState.
	 */
	public static byte state;
	public static byte prevState;
	public static byte nextState;
	/**
	 * Per-screen counter. switchState, beginLeave and endEnter reset it to 0, so each phase counts
	 * from zero. Sound settings (state 6) also use it as the selected row, 0 or 1.
	 */
	public static int frame = 0;
	/**
	 * Cursor of the current menu. The confirm screens 33 and 39 read 0 as the left answer and 1 as
	 * the right one when they finish leaving.
	 */
	public static int selection = 0;
	/**
	 * Exactly one of three phases is active: entering (entry animation), leaving (exit animation),
	 * or neither (idle, the only phase in which handleInput reacts).
	 */
	public static boolean entering = true;
	public static boolean leaving = false;
	/**
	 * Counts win frames after the animation has switched to sequence 1; the entry ends once it
	 * exceeds 2 and the sequence is at its end.
	 */
	public static byte winStep;
	/**
	 * Set true by the idle text box and cleared by any key press. While set, paint plays the
	 * key.ani sequence chosen by keyHintKind.
	 */
	public static boolean showKeyHint;
	public static byte keyHintKind;
	/**
	 * Panel geometry for the story and prelude screens. panelX and panelY first hold screen
	 * positions and are then shifted by the view offset into world coordinates.
	 */
	public short panelW;
	public short panelH;
	public short panelY;
	public short panelX;
	/**
	 * Advanced once per loop iteration by run and wrapped from 101 to 0, so it stays in 0..100. It
	 * drives blinking (tick % 3) and the wobble tables (tick % 5).
	 */
	public static byte tick = 0;
	public static GameCanvas instance;
	public Level world;
	/**
	 * Created on demand and set back to null after use, so the next reader builds a fresh
	 * SaveStore and rereads the stored record.
	 */
	public SaveStore save;
	public Sequencer minimapAnim;
	public Sequencer loseAnim;
	public Sequencer leonAnim;
	public Sequencer cgAnim;
	public Sequencer clockAnim;
	public Sequencer winAnim;
	/**
	 * Label ids of the visible title entries. Their length sets the wrap-around range of the
	 * cursor in handleInput for states 4 and 5.
	 */
	public static byte[] menuIds;
	public boolean hasSave = false;
	public int menuY = 272;
	public static Image logo = null;
	public Sequencer bgAnim;
	/**
	 * Frame counter within one step of the start screen: it delays the sound prompt and the
	 * hand-off after the background animation.
	 */
	public int stepCount = 0;
	public boolean bgReady = false;
	public Image menuBack = null;
	/**
	 * While dialogOpen is set, paint draws only the confirm screen. webConfirmed picks the web
	 * prompt, and exitConfirmed moves the quit prompt on to the final exit screen.
	 */
	private boolean dialogOpen;
	private boolean exitConfirmed;
	private boolean webConfirmed;
	/**
	 * Step of the start screen: 0 asks about sound, 1 plays the background animation, 2 hands over
	 * to the intro.
	 */
	public int introStep = 0;
	/**
	 * Values shown on the result panel. Each counts up one step per frame towards its Level value,
	 * one after another.
	 */
	public int shownCollected;
	public int shownRescued;
	public int shownReward;
	/**
	 * Text from TextPager, read in four-character entries. Entry i is drawn with world.roadDone[i]
	 * choosing its colour and icon.
	 */
	public char[] wordChars;
	/**
	 * Current page of the word list, and its page count computed when the list is laid out.
	 */
	public static byte pageIndex;
	public byte pageCount;
	/**
	 * Frames of screen shake left. Each paint translates the graphics by the offset for the
	 * current count and then counts down.
	 */
	public static byte shakeFrames = 0;
	/**
	 * Graphics of the paint in progress. The static helpers setClipRect and clearScreen and the
	 * dialog screens draw through it, so they only work during paint.
	 */
	public static Graphics gfx;
	public Sequencer keyAnim;
	/**
	 * Added to the y position only when title label 7 is drawn.
	 */
	public int buttonOffset;
	/**
	 * Shared by the loading bar and the sound settings, each creating it with its own arguments if
	 * it is null. The loading screen drops it on leaving so the next user builds its own.
	 */
	public Sequencer loadAnim = null;
	/**
	 * Text id for the in-game text box (state 12). Id 31 appends one word entry to the text, 33
	 * leads on to the story screen, and 29 to 31 show no key hint.
	 */
	public static byte subScreen;
	/**
	 * Word taken from the word list at wordIndex * 4 for text box 31. It is appended to the box
	 * text and then cleared.
	 */
	public static String pendingWord;
	public static byte wordIndex;
	/**
	 * Screen position, current page and colour for the TextPager page that paint draws last, on
	 * top of everything, while tipVisible is set.
	 */
	private int tipX;
	private int tipY;
	private int tipLine;
	private int tipColor = 0;
	public static boolean tipVisible = false;
	public Sequencer endAnim;
	/**
	 * Index of the credits scene, 0 to 5. It reaches 6 once the last scene has been handed off.
	 */
	public int dialogCount;
	/**
	 * Unlock flags for stages 1 and 4, checked by resumeStep. initPurchases sets both to true
	 * again on every frame of state 9.
	 */
	public static boolean[] purchased = new boolean[]{true, true};
	/**
	 * Marks the last step reached in saveProgress, so the printed error shows where it stopped.
	 */
	public int debugStep = 0;
	public boolean notified;
	/**
	 * Set by hideNotify. While set, paint shows only the press-any-key screen until a key arrives.
	 */
	public boolean paused = false;
	/**
	 * Flag of the key currently down. keyPressed replaces the value instead of adding to it, so at
	 * most one bit is ever set.
	 */
	public int keysHeld;
	/**
	 * keysHeld as it was at the previous paint. Comparing against it turns held keys into
	 * one-frame presses.
	 */
	public static int keysPrev;
	/**
	 * Bits newly down this frame (~keysPrev & keysHeld). Since keysHeld has at most one bit, this
	 * is 0 or a single flag, which lets handleInput match exact values.
	 */
	public static int keysPressed;
	/**
	 * Release that arrived before paint had seen the press. Paint clears keysHeld at the end of
	 * the frame that shows the press.
	 */
	public int keysReleased;
	public static boolean anyKeyDown;
	/**
	 * -1 means no wipe, and sprites are painted with the full clip. Any other value is the wipe
	 * drawTransition animates. Entry phases that wait for -1 start only after the wipe is done.
	 */
	public static int transitionMode;
	/**
	 * Working values of the current wipe: revealed size (wipeX, wipeY), its limits, per-frame
	 * steps that grow by one each frame, and slice or bar counts.
	 */
	public static int wipeWidth;
	public static int sliceCount;
	public static int wipeX;
	public static int wipeHeight;
	public static int wipeY;
	public static int wipeStepX;
	public static int wipeStepY;
	public static int barCount;
	public static int barCountV;
	/**
	 * Rectangle the current wipe reveals. setClipRect intersects every clip with it, so direct
	 * drawing stays inside the wipe as well.
	 */
	public static int clipX;
	public static int clipY;
	public static int clipW = 240;
	public static int clipH = 320;
	/**
	 * Fixed 240 x 320 layout. computeTransition also has step sizes for widths 176 and 128.
	 */
	public int screenW = 240;
	public int halfScreenW = 120;
	public int screenH = 320;
	public int halfScreenH = 160;
	/**
	 * When true, the next drawTransition only sets up a new wipe and clears the flag. That frame
	 * paints no queued sprites.
	 */
	public static boolean resetCamera = true;
	/**
	 * Minimum length of a frame in milliseconds. The result screen lowers it to 40 while counting
	 * and sets it back to 80 when leaving.
	 */
	public static long frameDelay = 80L;
	public boolean running = true;
	/**
	 * Music requests raised while painting. run acts on them between frames, with the track and
	 * loop flag given.
	 */
	public boolean musicPlayPending;
	public boolean musicStopPending;
	public int pendingTrack;
	public boolean pendingLoop = true;
	/**
	 * Ticks to hold back a pending play request. Resuming from pause sets it to 5.
	 */
	public byte musicDelay = 0;
	/**
	 * Flipped on every shop purchase attempt, whatever the send result.
	 */
	public static boolean purchaseToggle = false;
	/**
	 * Message body and destination used by sendSms for shop purchases.
	 */
	public String smsBodyA = "BILLING_CODE";
	public String smsNumberA = "10660000";
	/**
	 * Purchase prompt per shop entry, indexed like shopItems by shopCursor.
	 */
	public String[] purchaseDescs = new String[]{
			"\u4fe1\u606f\u8d392\u5143/\u6b21(\u4e0d\u542b\u901a\u4fe1\u8d39)\u53ef\u83b7\u5f97\u672c\u5173\u529f\u7565,\u662f\u5426\u8d2d\u4e70",
			"\u4fe1\u606f\u8d392\u5143/\u6b21(\u4e0d\u542b\u901a\u4fe1\u8d39)\u53ef\u5f00\u542f\u672c\u5173\u6240\u6709\u673a\u5173,\u662f\u5426\u8d2d\u4e70",
			"\u4fe1\u606f\u8d392\u5143/\u6b21(\u4e0d\u542b\u901a\u4fe1\u8d39)\u53ef\u83b7\u5f97\u4e00\u628a\u5f00\u542f\u7bb1\u5b50\u7684\u94a5\u5319",
			"\u4fe1\u606f\u8d392\u5143/\u6b21(\u4e0d\u542b\u901a\u4fe1\u8d39)\u53ef\u6062\u590d\u751f\u547d"};
	/**
	 * Message body and destination for the stage unlock bought on the purchase prompt (state 41).
	 */
	public String smsBodyB = "BILLING_CODE";
	public String smsNumberB = "10660000";
	/**
	 * Four shop entries. handleShopKey treats cursor positions 0 to 3 as tip, switch, key and
	 * life.
	 */
	public String[] shopItems = new String[]{"\u8d2d\u4e70\u529f\u7565", "\u5f00\u542f\u673a\u5173", "\u8d2d\u4e70\u94a5\u5319", "\u8d2d\u4e70\u751f\u547d"};
	public int shopCursor = 0;
	public boolean shopOpen = false;
	/**
	 * Shop items 1 and 0 once bought. Confirming them again only shows the owned notice or the
	 * tip, with no new message sent.
	 */
	public static boolean switchOpened = false;
	/**
	 * One tip per stage, indexed by Level.stage, with ten entries for stages 0 to 9.
	 */
	public String[] tipTexts = new String[]{
			"\u770b\u6e05\u695a\u5730\u5f62\u5f88\u91cd\u8981\uff0c\u968f\u8eab\u643a\u5e26\u4e00\u4e2a\u5c0f\u77f3\u5934\u5f88\u6709\u7528\u5904",
			"\u6469\u6258\u8f66\u843d\u5730\u540e\u9700\u8981\u518d\u6b21\u52a0\u901f",
			"\u4e0d\u8981\u8d38\u7136\u7684\u63a8\u52a8\u7816\u5757\uff0c\u4f1a\u7ed9\u4f60\u5236\u9020\u9ebb\u70e6\u7684\uff0c\u654c\u4eba\u4f1a\u6321\u4f4f\u7816\u5757\u7684\u9053\u8def\uff0c\u6536\u96c6\u6240\u6709\u7684\u5b9d\u7269\u624d\u6709\u5b8c\u7f8e\u7ed3\u5c40",
			"\u5c0f\u77f3\u5934\u4e5f\u53ef\u4ee5\u57ab\u811a\u4e0d\u8981\u5ffd\u7565\uff0c\u9690\u85cf\u7684\u9053\u5177\u901a\u5e38\u6709\u51f6\u731b\u7684\u52a8\u7269\u5728\u4fdd\u62a4",
			"\u5c0f\u77f3\u5934\u53ef\u4ee5\u7528\u6765\u5f00\u542f\u673a\u5173\uff0c\u72fc\u867d\u7136\u5f88\u51f6\u731b\u4f46\u4e0d\u8981\u5bb3\u6015\u8981\u52c7\u6562\u7684\u9762\u5bf9\uff0c\u60f3\u83b7\u5f97\u66f4\u9ad8\u7684\u79ef\u5206\uff0c\u5c3d\u91cf\u51fb\u8d25\u6240\u6709\u7684\u654c\u4eba\u5427",
			"\u6469\u6258\u8f66\u7684\u901f\u5ea6\u4e0d\u591f\u662f\u65e0\u6cd5\u5b8c\u6210\u98de\u8dc3\u7684",
			"\u5373\u4f7f\u7ad9\u5728\u6d6e\u677f\u4e0a\u4e5f\u540c\u6837\u4f1a\u9047\u5230\u969c\u788d\uff0c\u6709\u65f6\u8df3\u4e0b\u60ac\u5d16\u4f1a\u6709\u60ca\u559c\uff0c\u4e0d\u8fc7\u4e0d\u8981\u4e71\u8df3\u54e6",
			"\u6ce8\u610f\u5730\u9762\uff0c\u4f1a\u6709\u5f88\u96be\u53d1\u73b0\u7684\u9677\u9631",
			"\u6ce8\u610f\u5c4f\u5e55\u4e0a\u7684\u63d0\u793a\uff0c\u5b83\u4f1a\u8ba9\u4f60\u66f4\u5bb9\u6613\u7684\u901a\u8fc7\u5173\u5361",
			"\u5b9d\u7bb1\u7684\u4f5c\u7528\u4e0d\u6b62\u662f\u7528\u6765\u88c5\u5b9d\u7269\uff0c\u5b66\u4f1a\u5229\u7528\u5b83"};
	/**
	 * True while the bought tip is shown. The next confirm or back key closes it and the purchase
	 * prompt.
	 */
	public boolean shopConfirming = false;
	public static boolean tipPurchased = false;

	/**
	 * Drops the screen animations and menu ids. Each is rebuilt lazily by the paint routine that
	 * next needs it.
	 */
	public final void releaseAnims()
	{
		minimapAnim = null;
		loseAnim = null;
		leonAnim = null;
		cgAnim = null;
		clockAnim = null;
		winAnim = null;
		menuIds = null;
	}

	/**
	 * Builds the world for the fixed 240 x 320 view and starts in state 0, the start screen. The
	 * display is set and the thread is started last, so the first repaint finds world and logo in
	 * place.
	 */
	public GameCanvas()
	{
		setFullScreenMode(true);
		instance = this;
		world = new Level(240, 320);
		switchState((byte)0, false);
		TextPager.setLineSpacing(18);
		loadLogo();
		Display.getDisplay(GameMidlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Resets the per-screen counters and enters the new state in its entry phase. Example:
	 * switchState(34, true) sets state 18 and nextState 34. The loading screen later calls
	 * switchState(34, false), which leaves prevState at 18.
	 */
	public static void switchState(byte newState, boolean resumePlay)
	{
		pageIndex = 0;
		frame = 0;
		selection = 0;
		entering = true;
		leaving = false;
		prevState = state;
		nextState = newState;
		state = resumePlay ? 18 : newState;
	}

	/**
	 * Begins the exit animation of the current state. The frame restarts at 0 so the exit can time
	 * itself.
	 */
	public static void beginLeave()
	{
		leaving = true;
		frame = 0;
	}

	/**
	 * Ends the entry animation. Clearing entering puts the state into idle, where handleInput
	 * starts reacting.
	 */
	private static void endEnter()
	{
		entering = false;
		frame = 0;
	}

	/**
	 * Shutdown screen: it stops music and, after a fourth frame, clears running, so run leaves its
	 * loop and exits the application.
	 */
	private void paintShutdown(Graphics graphics)
	{
		graphics.setFont(font);
		fillScreen(graphics, 0);
		requestMusicStop();
		if(++frame > 3)
		{
			running = false;
		}

	}

	/**
	 * Fills a full-screen rectangle at the current view origin through the depth-sorted Draw
	 * queue. The fill therefore follows the camera.
	 */
	private void drawBackdrop(int color)
	{
		Draw.fillRect(LevelMap.viewX, LevelMap.viewY, 240, 320, true, 20, color, 0);
	}

	/**
	 * Paints straight onto the graphics with a full clip, bypassing the sprite queue.
	 */
	private static void fillScreen(Graphics graphics, int color)
	{
		graphics.setColor(color);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * In-game menu (state 5). Entries map through targets to game, prelude, help, sound settings
	 * and back-to-title confirm. The panel slides in from the right and out to the left.
	 */
	private void paintMainMenu(Graphics graphics, int baseX, int baseY)
	{
		byte[] targets = {10, 36, 7, 6, 33};
		// Five zero ids, used only for their length: handleInput wraps the cursor over five
		// entries.
		menuIds = new byte[targets.length];
		world.paint(graphics, false);
		int[][] labels = {{0, 0, 47, 11}, {47, 0, 47, 11}, {94, 0, 47, 11}, {141, 0, 47, 11}, {188, 0, 47, 11}};
		int slideX;
		// Entry slide x = max(240 - f^3, 75): 239, 232, 213, 176, 115, then 24 clamps to 75 at f =
		// 6, which ends the entry.
		if(entering)
		{
			requestMusicStop();
			++frame;
			slideX = Math.max(240 - frame * frame * frame, 75);
			if(slideX == 75)
			{
				endEnter();
			}
		}
		else if(leaving)
		{
			// Exit slide x = max(-f^3, -120) reaches -120 at f = 5 (-125 clamped). That frame
			// switches to the chosen target.
			++frame;
			slideX = Math.max(-frame * frame * frame, -120);
			if(slideX == -120)
			{
				if(targets[selection] == 4)
				{
					resetCamera = true;
					LevelMap.viewX = 0;
					LevelMap.viewY = 0;
					switchState(targets[selection], true);
				}
				else
				{
					switchState(targets[selection], false);
				}
			}
		}
		else
		{
			slideX = 75;
		}

		// The panel is placed in world coordinates: base is the view offset, so it stays fixed on
		// screen while the level is drawn behind it.
		int px = slideX + baseX;
		int py = 73 + baseY;
		drawFrame(px, py, 90, 147, 3000, false);
		drawDivider(px + 5, py + 9, 80, 3001);
		drawDivider(px + 5, py + 147 - 9, 80, 3001);
		Draw.drawSprite(2, px + 45, py + 5, 0, 0, 5, 3, 20, 0, 3001);
		Draw.drawSprite(2, px + 45, py + 147 - 7, 0, 0, 5, 3, 20, 2, 3001);

		// Each label is a 47 x 11 cell of sprite 59. The selected row uses the cell at y 0, the
		// others the cell 11 pixels lower, and the selected row also gets a highlight bar and
		// marker.
		for(int idx = 0; idx < labels.length; ++idx)
		{
			int rowY = py + 19 * idx + 17;
			if(selection == idx)
			{
				Draw.drawPart(23, px + (90 - Draw.spriteWidth(23)) / 2, rowY - 6, 20, 0, 3001);
				Draw.drawPart(57, px + 8, rowY - 3, 20, 0, 3001);
			}

			Draw.drawSprite(59, px + 5 + (90 - labels[idx][2]) / 2, rowY, labels[idx][0], labels[idx][1] + (selection == idx ? 0 : 11), labels[idx][2], labels[idx][3], 20, 0, 3001);
		}

	}

	/**
	 * Title menu (state 4). It loads the save once to decide whether a continue entry exists. It
	 * slides the art in or out and dispatches the chosen entry to its state, or to a prompt.
	 */
	private void paintTitle(Graphics graphics)
	{
		if(leonAnim == null)
		{
			leonAnim = new Sequencer(true, 45, 1);
			leonAnim.loadResource("leon.ani");
			leonAnim.currentSequence = 0;
		}

		drawOverlay();
		graphics.setFont(font);
		LevelMap.viewX = 0;
		LevelMap.viewY = 0;
		// The save is read once per title visit. Leaving sets it back to null, so it is read again
		// next time. saved is the has-save marker: saveProgress sets it true and deletion
		// sets it false.
		if(save == null)
		{
			hasSave = false;
			save = new SaveStore(0);
			hasSave = save.saved;
		}

		byte[] targets;
		// menuIds and targets are parallel arrays: index i shows label menuIds[i] and leads to
		// state targets[i]. With a save, continue (label 1, state 23) is inserted at index 1.
		if(hasSave)
		{
			menuIds = new byte[]{0, 1, 7, 6, 2, 4, 3, 5};
			targets = new byte[]{35, 23, 42, 24, 7, 6, 8, 20};
		}
		else
		{
			menuIds = new byte[]{0, 7, 6, 2, 4, 3, 5};
			targets = new byte[]{35, 42, 24, 7, 6, 8, 20};
		}

		if(entering)
		{
			// The title music is requested only on the first entry frame. It is skipped when
			// arriving from intro, sound, help, about or ranking (states 3, 6, 7, 8, 24), so the
			// running track carries on.
			if(frame == 0 && MusicPlayer.enabled && prevState != 3 && prevState != 7 && prevState != 8 && prevState != 6 && prevState != 24)
			{
				requestMusic(0, true);
			}

			// The cursor starts on continue when a save exists, unless the intro (state 3) came
			// just before.
			selection = prevState == 3 || !hasSave ? 0 : 1;
			paintTitleArt(50);
			drawTitleMenu(120, menuY, menuIds[selection], true);
			++frame;
			// The entry phase lasts until the wipe has finished.
			if(transitionMode == -1)
			{
				endEnter();
			}

			return;
		}

		if(leaving)
		{
			// Targets 34 and 35 play the slide-out. Any other target switches at once, and clears
			// hasSave and save so the next title visit reads the store again.
			byte key = targets[selection];
			if(key != 34 && key != 35)
			{
				paintTitleArt(50);
				switchState(key, false);
				transitionMode = -1;
				hasSave = false;
				save = null;
				// 42 and 20 also open the web or quit prompt. Paint shows that prompt in place of
				// any state until it is answered.
				if(42 == key)
				{
					openWebDialog();
				}
				else if(20 == key)
				{
					openExitDialog();
				}
			}
			else
			{
				// frame falls by 2 per paint here, so each delay shrinks from its cap of 7.
				// Smaller delays push the items right, and a negative delay hides them. The leon
				// sprite (12 + frame) is gone once frame is below -12, the last items (25 + frame)
				// once it is below -25.
				drawAnimSlide(leonAnim, 111, 148, 12 + frame > 7 ? 7 : 12 + frame);
				drawIconSlide(27, 120, 175, 16 + frame > 7 ? 7 : 16 + frame);
				drawIconSlide(46, 120, 233, 17 + frame > 7 ? 7 : 17 + frame);
				drawIconSlide(28, 120, 240, 20 + frame > 7 ? 7 : 20 + frame);
				drawIconSlide(56, 120, 295, 19 + frame > 7 ? 7 : 19 + frame);
				drawIconSlide(22, 120, 228, 25 + frame > 7 ? 7 : 25 + frame);
				drawAnimSlide(clockAnim, 160, 200, 25 + frame > 7 ? 7 : 25 + frame);
				// At frame -26, every delay is negative and the art is gone, so the switch happens
				// on that frame.
				if(frame < -24)
				{
					switchState(key, false);
					transitionMode = -1;
					hasSave = false;
					save = null;
				}
			}

			frame -= 2;
		}
		else
		{
			paintTitleArt(50);
			drawTitleMenu(120, menuY, menuIds[selection], true);
			++frame;
		}
	}

	/**
	 * Preview (state 16): centres the camera on the player, shows the level for a few idle frames,
	 * then goes to gameplay (state 10).
	 */
	private void paintPreview(Graphics graphics)
	{
		// moveCamera is repeated until it reports the camera has arrived, so the view is settled
		// before anything is drawn.
		while(!world.moveCamera(world.player.offsetX, world.player.offsetY - world.player.height / 2, 120, 160))
		{
		}

		if(entering)
		{
			// The first entry frame stops music and resets the static Level state for the new run.
			if(frame == 0)
			{
				requestMusicStop();
				Level.resetState();
			}

			if(transitionMode == -1 && frame >= 1)
			{
				endEnter();
			}

			if(transitionMode == -1)
			{
				++frame;
			}
		}
		else if(leaving)
		{
			switchState((byte)10, false);
		}
		else if(frame++ >= 3)
		{
			// Leaves after four idle frames (frame 0 to 3); the next paint switches to state 10.
			beginLeave();
		}

		world.paint(graphics, true);
	}

	/**
	 * Lose screen (state 19): the lose animation drops in, a prompt blinks until the player
	 * confirms, then the score submit screen (state 30) follows via the loading screen.
	 */
	private void paintLose(Graphics graphics)
	{
		if(entering)
		{
			if(loseAnim == null)
			{
				loseAnim = new Sequencer(true, 50, 100);
				loseAnim.loadResource("lose.ani");
			}

			if(frame == 0)
			{
				requestMusic(4, false);
			}

			int animX = LevelMap.viewX + 120;
			// The animation starts 160 above the view centre and falls by f^2: 1, 4, 9 … 100
			// pixels.
			int animY = 160 + LevelMap.viewY - 160 + frame * frame;
			loseAnim.setOffset(animX, animY);
			loseAnim.currentSequence = 0;
			loseAnim.stepFrame();
			loseAnim.tick();
			++frame;
			// f^2 first exceeds 100 at f = 11, ending the entry on the eleventh paint.
			if(frame * frame > 100)
			{
				endEnter();
			}
		}
		else
		{
			// Resets the view and stage before going through the loading screen to the score
			// submit.
			if(leaving)
			{
				LevelMap.viewX = 0;
				LevelMap.viewY = 0;
				switchState((byte)30, true);
				Level.stage = 0;
				return;
			}

			// The prompt is hidden one tick in three, which makes it blink.
			if(tick % 3 != 0)
			{
				Draw.drawPart(37, LevelMap.viewX + 120, LevelMap.viewY + 320 - 30, 3, 0, 3000);
			}

			loseAnim.currentSequence = 1;
			loseAnim.stepFrame();
			loseAnim.tick();
		}

		world.paint(graphics, true);
	}

	private static void drawOverlay()
	{
		Draw.drawPart(3, 0, 0, 20, 0, 0);
	}

	/**
	 * Slides an animation in from the right by its delay. With d = delay + 1, x = max(270 - 3·d^2,
	 * x). For x = 111, d = 1, 2, 5, 7 give 267, 258, 195, 123, and d = 8 settles at 111. A
	 * negative delay draws nothing and does not tick the animation.
	 */
	private static void drawAnimSlide(Sequencer anim, int x, int y, int delay)
	{
		if(delay >= 0 && anim != null)
		{
			++delay;
			int max = Math.max(270 - delay * delay * 3, x);
			// Indices 9 and 11 add one pixel, giving a small bounce just after settling. From
			// index 12 on, the settled x is used.
			int[] slideXs = new int[]{max, max, max, max, max, max, max, max, max, max + 1, max, max + 1};
			int slideX;
			if(delay < slideXs.length)
			{
				slideX = slideXs[delay];
			}
			else
			{
				slideX = max;
			}

			anim.setOffset(slideX, y);
			anim.tick();
		}
	}

	/**
	 * Same slide as drawAnimSlide for a static Draw part at depth 10.
	 */
	private static void drawIconSlide(int id, int minX, int y, int delay)
	{
		if(delay < 0)
		{
			return;
		}

		++delay;
		int max = Math.max(270 - delay * delay * 3, minX);
		int[] slideXs = new int[]{max, max, max, max, max, max, max, max, max, max + 1, max, max + 1};
		int slideX;
		if(delay < slideXs.length)
		{
			slideX = slideXs[delay];
		}
		else
		{
			slideX = max;
		}

		Draw.drawPart(id, slideX, y, 33, 0, 10);
	}

	/**
	 * Intro (state 3): once the wipe has finished, the title art assembles as frame advances. The
	 * menu button slides in after frame 39, and at frame 44 the title state takes over.
	 */
	private void paintIntro()
	{
		if(leonAnim == null)
		{
			leonAnim = new Sequencer(true, 45, 1);
			leonAnim.loadResource("leon.ani");
			leonAnim.currentSequence = 0;
		}

		if(clockAnim == null)
		{
			clockAnim = new Sequencer(true, 25, 15);
			clockAnim.loadResource("clock.ani");
			clockAnim.currentSequence = 0;
		}

		drawOverlay();
		// Nothing advances while a wipe runs or after entry, so the frame count starts only when
		// the screen is fully revealed.
		if(entering && transitionMode == -1)
		{
			if(frame == 0 && MusicPlayer.enabled)
			{
				requestMusic(0, true);
			}

			paintTitleArt(frame);
			if(frame > 39)
			{
				// Button x = max(240 - (f - 39)^3, 120): 239, 232, 213, 176 for f = 40 to 43.
				drawTitleMenu(Math.max(240 - (frame - 39) * (frame - 39) * (frame - 39), 120), menuY, 0, false);
			}

			++frame;
			if(frame > 43)
			{
				switchState((byte)4, false);
			}
		}
	}

	/**
	 * Draws the title art with staggered slide-ins from one delay value. Each item subtracts its
	 * own offset, so at delay 0 only leon moves in. Callers pass 50 for the fully settled picture.
	 */
	private void paintTitleArt(int delay)
	{
		drawAnimSlide(leonAnim, 111, 148, delay);
		drawIconSlide(27, 120, 175, delay - 4);
		drawIconSlide(46, 120, 233, delay - 8);
		drawIconSlide(28, 120, 240, delay - 10);
		// Sprite 21 slides in while delay - 14 is under 6. After that it indexes the drift table
		// by delay - 20, clamped to the last entry. With delay 50 the index clamps to 14, giving x
		// = 120 - 220 = -100, off screen.
		if(delay - 14 < 6)
		{
			drawIconSlide(21, 120, 228, delay - 14);
		}
		else
		{
			// Sprite 21 drifts off to the left once it has settled.
			int[] drift = new int[]{-1, -1, -2, -2, -3, -4, -5, -6, -7, -8, -20, -40, -90, -140, -220};
			Draw.drawPart(21, 120 + drift[Math.min(delay - 14 - 6, drift.length - 1)], 228, 33, 0, 10);
		}

		drawIconSlide(22, 120, 228, delay - 32);
		drawIconSlide(56, 120, 295, delay - 17);
		drawAnimSlide(clockAnim, 160, 200, delay - 35);
		if(leonAnim != null)
		{
			leonAnim.stepFrame();
		}

		if(clockAnim != null)
		{
			clockAnim.stepFrame();
		}
	}

	/**
	 * Draws title label index from sprite 58 (or 69 for label 7) with a marker on each side. Help,
	 * about and sound pass their own ids 2, 4, 3 so the button keeps naming the chosen entry.
	 */
	private void drawTitleMenu(int x, int y, int index, boolean animate)
	{
		int[][] rects = new int[][]{
				{0, 0, 44, 15}, {44, 0, 51, 15}, {95, 0, 51, 15}, {146, 0, 51, 15},
				{198, 0, 50, 15}, {248, 0, 51, 15}, {300, 0, 44, 15}, {0, 0, 63, 15}};
		int spriteId;
		int drawX;
		int drawY;
		// Label 7 comes from sprite 69, starts at x 0 in its own strip, and alone is shifted by
		// buttonOffset.
		if(7 == index)
		{
			spriteId = 69;
			drawX = x;
			drawY = y - 8 + buttonOffset;
		}
		else
		{
			spriteId = 58;
			drawX = x;
			drawY = y - 8;
		}

		Draw.drawRegion(spriteId, drawX, drawY, rects[index], 3, (byte)0, 12);
		int[] wobble;
		// When animated, the two markers move in and out by 0, 1, 2, 1, 0 pixels over five ticks,
		// in mirror image.
		if(animate)
		{
			wobble = new int[]{0, 1, 2, 1, 0};
		}
		else
		{
			wobble = new int[5];
		}

		Draw.drawPart(0, x - 30 + wobble[tick % wobble.length] - 5, y - 8, 3, 0, 12);
		Draw.drawPart(0, x + 29 - wobble[tick % wobble.length] + 5, y - 8, 3, 1, 12);
	}

	/**
	 * Loads the start-screen logo and background animation. On failure the error is printed and
	 * logo stays null, which paintStartScreen checks before drawing.
	 */
	private void loadLogo()
	{
		try
		{
			logo = Image.createImage("/logomenu.png");
			bgAnim = null;
			bgAnim = new Sequencer(true, 71, 5);
			bgAnim.loadResource("bg.ani");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Steps the background animation until sequence 0 is near its end, then holds it there and
	 * sets bgReady. Exceptions are printed and skipped so the start screen keeps running.
	 */
	private void playBackground()
	{
		try
		{
			bgAnim.setOffset(120, 160);
			// Once near the end the frame is no longer stepped, so tick keeps drawing the held
			// frame.
			if(bgAnim.isNearEnd(0))
			{
				bgReady = true;
			}
			else
			{
				bgAnim.stepFrame();
			}

			bgAnim.tick();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Hands the URL to the platform through the MIDlet. Any exception is printed and ignored.
	 */
	private static void openUrl(String url)
	{
		try
		{
			((MIDlet)GameMidlet.instance).platformRequest(url);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Final exit screen after the quit prompt: draws the back image with two labels. Either answer
	 * exits, and the left answer first opens the portal page through openUrl.
	 */
	private void paintExitConfirm()
	{
		clearScreen(0);
		if(menuBack == null)
		{
			try
			{
				menuBack = Image.createImage("/moback.png");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		gfx.drawImage(menuBack, 120, 160, 3);
		gfx.setColor(16777215);
		gfx.drawString("确认", 7, 292, 20);
		gfx.drawString("退出", 228, 292, 24);
		// Flags 32 and 4096 take the left answer, 8192 the right.
		if((keysPressed & 32) == 0 && (keysPressed & 4096) == 0)
		{
			if((keysPressed & 8192) != 0)
			{
				exitGame();
			}
		}
		else
		{
			openUrl("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
			exitGame();
		}

	}

	/**
	 * Sets the graphics clip to the given rectangle intersected with the current wipe window.
	 * Example with window 0, 0, 240, 320 and rectangle (-10, 300, 50, 50): left 0, top 300, width
	 * 40, height 20. Empty intersections become zero sizes.
	 */
	private static void setClipRect(int x, int y, int w, int h)
	{
		try
		{
			int left = Math.max(x, clipX);
			int top = Math.max(y, clipY);
			int cw = Math.min(x + w, clipX + clipW) - left;
			int ch = Math.min(y + h, clipY + clipH) - top;
			gfx.setClip(left, top, cw > 0 ? cw : 0, ch > 0 ? ch : 0);
		}
		catch(Exception e)
		{
			;
		}

	}

	/**
	 * Fills the whole 240 x 320 screen through the wipe-limited clip, so during a wipe only the
	 * revealed part is cleared.
	 */
	private static void clearScreen(int color)
	{
		setClipRect(0, 0, 240, 320);
		gfx.setColor(color);
		gfx.fillRect(0, 0, 240, 320);
	}

	/**
	 * Quit prompt: the left answer marks the exit confirmed, so paintConfirm shows the exit screen
	 * next frame. The right answer closes the dialog and returns to the title.
	 */
	private void paintQuitConfirm()
	{
		clearScreen(0);
		gfx.setColor(-1);
		gfx.drawString("确认退出", 120, 160, 17);
		gfx.drawString("是", 7, 292, 20);
		gfx.drawString("否", 228, 292, 24);
		if((keysPressed & 32) != 0 || (keysPressed & 4096) != 0)
		{
			exitConfirmed = true;
		}
		else if((keysPressed & 8192) != 0)
		{
			dialogOpen = false;
			switchState((byte)4, false);
		}

	}

	/**
	 * Picks the dialog to draw: the web prompt takes priority, then the quit prompt until it is
	 * confirmed, then the exit screen.
	 */
	private void paintConfirm()
	{
		if(webConfirmed)
		{
			paintWebConfirm();
		}
		else if(!exitConfirmed)
		{
			paintQuitConfirm();
		}
		else
		{
			paintExitConfirm();
		}

	}

	/**
	 * Web prompt: the left answer opens the portal page and exits; the right closes the dialog and
	 * returns to the title.
	 */
	private void paintWebConfirm()
	{
		clearScreen(0);
		gfx.setColor(-1);
		gfx.drawString("是否退出并访问网络?", 120, 160, 17);
		gfx.drawString("是", 7, 292, 20);
		gfx.drawString("否", 228, 292, 24);
		if((keysPressed & 32) != 0 || (keysPressed & 4096) != 0)
		{
			openUrl("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
			exitGame();
		}
		else if((keysPressed & 8192) != 0)
		{
			dialogOpen = false;
			webConfirmed = false;
			switchState((byte)4, false);
		}

	}

	/**
	 * Opens the web prompt. Input is cleared so no held key carries over into the prompt.
	 */
	private void openWebDialog()
	{
		dialogOpen = true;
		webConfirmed = true;
		clearInput();
	}

	/**
	 * Opens the quit prompt at its first step.
	 */
	private void openExitDialog()
	{
		dialogOpen = true;
		exitConfirmed = false;
	}

	/**
	 * Stops the run loop and asks the MIDlet to exit. A failure is printed, and run still calls
	 * exitApp once its loop ends.
	 */
	private void exitGame()
	{
		running = false;

		try
		{
			GameMidlet.exitApp();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Start screen (state 0), stepped by introStep: ask about sound, play the background
	 * animation, then enter the intro.
	 */
	private final void paintStartScreen()
	{
		clearScreen(0);
		switch(introStep)
		{
		// Keys are read from the first frame, though the question only appears after 10 frames.
		// The left answer turns music on at volume 80 and plays track 5 at once; the right one
		// mutes.
		case 0:
			if((keysPressed & 32) == 0 && (keysPressed & 4096) == 0)
			{
				if((keysPressed & 8192) != 0)
				{
					MusicPlayer.enabled = false;
					MusicPlayer.volume = 0;
					introStep = 1;
					stepCount = 0;
				}
			}
			else
			{
				introStep = 1;
				stepCount = 0;
				MusicPlayer.enabled = true;
				MusicPlayer.volume = 80;
				MusicPlayer.setVolume(MusicPlayer.volume);
				MusicPlayer.playTrack(5, false);
			}

			if(logo != null)
			{
				gfx.drawImage(logo, 120, 80, 3);
			}

			// From frame 11 on, the question and both labels are drawn and the method returns
			// before the break.
			if(++stepCount > 10)
			{
				gfx.setColor(16777215);
				gfx.drawString("是否开启音效", 120, 180, 17);
				gfx.drawString("是", 7, 292, 20);
				gfx.drawString("否", 228, 292, 24);
				return;
			}
			break;
		// Moves on four frames after the background animation is marked ready.
		case 1:
			playBackground();
			if(bgReady && ++stepCount > 3)
			{
				stepCount = 0;
				introStep = 2;
				return;
			}
			break;
		// Releases the background animation and starts the intro. Clearing resetCamera means no
		// new wipe is set up for it.
		case 2:
			if(bgAnim != null)
			{
				bgAnim = null;
			}

			switchState((byte)3, false);
			// switchState itself leaves resetCamera untouched, so this assignment is what decides
			// it.
			resetCamera = false;
			break;
		default:
			break;
		}

	}

	/**
	 * Story screen (state 38): slides a panel of word entries in from the right, shows two pages
	 * for 15 idle frames each, then slides left back to gameplay.
	 */
	private void paintStory(Graphics graphics)
	{
		this.panelW = 130;
		this.panelH = 155;
		// Panel 130 x 155, placed 85 pixels above the bottom: y = 320 - 155 - 85 = 80.
		this.panelY = (short)(320 - panelH - 85);
		this.panelX = 0;
		// (155 - 20) / 22 = 6 entries per page.
		int lines = (this.panelH - 20) / 22;
		if(entering)
		{
			if(frame == 0)
			{
				tipLine = 1;
				tipColor = 5077899;
				// Reads text entry 40 of /word.txt and lays it out to fit the panel interior.
				TextPager.loadAndLayout("/word.txt", 5, "40", font, 2, this.panelW - 20, this.panelH - 20);
				wordChars = TextPager.getText();
				// Pages = entries * 22 / 135 + 1. Example: 8 entries give 176 / 135 = 1, so 2
				// pages.
				this.pageCount = (byte)(wordChars.length / 4 * 22 / (this.panelH - 20));
				++this.pageCount;
				pageIndex = 0;
			}

			++frame;
			// x = max(240 - f^3, 55). The frame also advances at the end of the method, so during
			// entry it rises by two per paint.
			this.panelX = (short)Math.max(240 - frame * frame * frame, (240 - this.panelW) / 2);
			if(panelX == (240 - this.panelW) / 2)
			{
				endEnter();
			}
		}
		else if(leaving)
		{
			// Moves 25 pixels per frame step. With the extra increment below, x goes 55, 5, -45,
			// and the third paint switches state.
			this.panelX = (short)((240 - this.panelW) / 2 - frame * 25);
			++frame;
			if(panelX < -40)
			{
				switchState((byte)10, false);
				// Cleared so paintGame skips its entry branch and resumes updating at once,
				// without a music request.
				entering = false;
			}
		}
		else
		{
			this.panelX = (short)((240 - this.panelW) / 2);
			// When following the result screen, a prompt blinks on two ticks of three.
			if(prevState == 21 && tick % 3 != 0)
			{
				Draw.drawPart(37, LevelMap.viewX + 120, LevelMap.viewY + 320 - 14, 3, 0, 3000);
			}
		}

		// The tip is placed from the on-screen panel position, before the view offset is added.
		tipX = this.panelX + 50;
		tipY = this.panelY + 5;
		// From here on, panelX and panelY are world coordinates for the Draw queue.
		this.panelX += LevelMap.viewX;
		this.panelY += LevelMap.viewY;
		world.paint(graphics, true);
		drawFrame(this.panelX, this.panelY, this.panelW, this.panelH, 1000, false);

		for(int idx = 0; idx < lines; ++idx)
		{
			int line;
			// Entry index on the current page. Entries past the end of the text are skipped.
			if((line = idx + pageIndex * lines) < wordChars.length / 4)
			{
				String word = new String(wordChars, line * 4, 4);
				// Done entries get a different text colour and the icon cell at x 0 instead of 20.
				boolean done = world.roadDone[line];
				Draw.drawText(word, this.panelX + 35, this.panelY + 22 * idx + 10, 20, done ? 5077899 : 10136234, 1001);
				Draw.drawSprite(47, this.panelX + 10, this.panelY + 22 * idx + 10, done ? 0 : 20, 0, 20, 20, 20, 0, 1001);
			}
		}

		// Idle runs frames 1 to 29: pageIndex is 0 below 15 and 1 from 15, and frame 29 begins the
		// exit.
		++frame;
		pageIndex = (byte)(frame / 15);
		if(frame == 29)
		{
			beginLeave();
		}

	}

	/**
	 * Prelude list (state 36): the same entry list as the story, paged by the player. It is
	 * reached after the result screen or from the in-game menu, and leaves accordingly.
	 */
	private void paintPrelude(Graphics graphics)
	{
		this.panelW = 130;
		// After the result screen the panel is 175 high, otherwise 190; it sits 65 pixels above
		// the bottom.
		this.panelH = (short)(prevState == 21 ? 175 : 190);
		this.panelY = (short)(320 - panelH - 65);
		this.panelX = 0;
		// 26-pixel rows: (155) / 26 = 5 or (170) / 26 = 6 entries per page.
		int lines = (this.panelH - 20) / 26;
		if(entering)
		{
			if(frame == 0)
			{
				tipLine = 1;
				tipColor = 5077899;
				TextPager.loadAndLayout("/word.txt", 5, "40", font, 2, this.panelW - 20, this.panelH - 20);
				wordChars = TextPager.getText();
				// Pages = entries * 26 / (height - 20) + 1. Example: 8 entries with height 190
				// give 208 / 170 = 1, so 2 pages, shown as 6 and 2.
				this.pageCount = (byte)(wordChars.length / 4 * 26 / (this.panelH - 20));
				++this.pageCount;
				pageIndex = 0;
			}

			++frame;
			this.panelX = (short)Math.max(240 - frame * frame * frame, (240 - this.panelW) / 2);
			if(panelX == (240 - this.panelW) / 2)
			{
				endEnter();
			}
		}
		else if(leaving)
		{
			this.panelX = (short)((240 - this.panelW) / 2);
			// After a result, stage 9 goes to the ending (37); other stages go to the minimap (34)
			// through the loading screen, with a fresh wipe. From the menu it returns to
			// prevState.
			if(prevState == 21)
			{
				if(Level.stage == 9)
				{
					switchState((byte)37, true);
				}
				else
				{
					switchState((byte)34, true);
					resetCamera = true;
				}
			}
			else
			{
				switchState(prevState, false);
			}
		}
		else
		{
			this.panelX = (short)((240 - this.panelW) / 2);
			if(prevState == 21 && tick % 3 != 0)
			{
				Draw.drawPart(37, LevelMap.viewX + 120, LevelMap.viewY + 320 - 14, 3, 0, 3000);
			}
		}

		tipX = this.panelX + 50;
		tipY = this.panelY + 5;
		this.panelX += LevelMap.viewX;
		this.panelY += LevelMap.viewY;
		world.paint(graphics, false);
		drawFrame(this.panelX, this.panelY, this.panelW, this.panelH, 1000, false);

		for(int idx = 0; idx < lines; ++idx)
		{
			int line;
			if((line = idx + pageIndex * lines) < wordChars.length / 4)
			{
				String word = new String(wordChars, line * 4, 4);
				boolean done = world.roadDone[line];
				Draw.drawText(word, this.panelX + 36, this.panelY + 26 * idx + 10, 20, done ? 5077899 : 10136234, 1001);
				Draw.drawSprite(47, this.panelX + 10, this.panelY + 26 * idx + 10, done ? 0 : 20, 0, 20, 20, 20, 0, 1001);
				drawDivider(this.panelX + 6, this.panelY + 26 * idx + 31, this.panelW - 12, 3000);
			}
		}

		// Only the menu visit shows the back label, matching handleInput, which leaves on 8192
		// only then.
		if(prevState == 5)
		{
			Draw.drawText("返回>>", this.panelX + this.panelW - 29, this.panelY + this.panelH - 24, 17, 5077899, 3000);
		}

		// Arrows show that earlier or later pages exist.
		if(pageIndex != 0)
		{
			Draw.drawSprite(2, this.panelX + this.panelW / 2, this.panelY + 5, 0, 0, 5, 3, 20, 0, 3001);
		}

		if(pageIndex != this.pageCount - 1)
		{
			Draw.drawSprite(2, this.panelX + this.panelW / 2, this.panelY + 26 * lines + 10, 0, 0, 5, 3, 20, 2, 3001);
		}

	}

	/**
	 * Result screen (state 21): slides a panel down and counts collected, rescued and reward up
	 * one after another. It adds the reward to Hero.points, then slides up to the prelude or the
	 * minimap.
	 */
	private void paintResult(Graphics graphics)
	{
		world.paint(graphics, false);
		// Always a multiple of 20, so stepping the shown reward by 20 lands on it exactly.
		// Example: 7 collected and 1 rescued give 140 + 200 = 340, reached in 17 steps.
		int rewardScore = Level.collected * 20 + Level.rescued * 200;
		int slideY;
		if(entering)
		{
			shownCollected = 0;
			shownRescued = 0;
			shownReward = 0;
			++frame;
			// Drops 10 pixels per frame and stops at y 90 on frame 9.
			slideY = Math.min(0 + frame * 10, 90);
			if(slideY == 90)
			{
				endEnter();
			}
		}
		else
		{
			long delay;
			if(leaving)
			{
				++frame;
				// Holds for 15 frames, then rises 30 per frame. At frame 22, 90 - 210 = -120 is
				// below -110 and the state switches.
				slideY = 90 - Math.max(0, (frame - 15) * 30);
				if(slideY < -110)
				{
					// Rescuing anyone, or the last stage, shows the prelude list next; otherwise
					// the minimap follows through the loading screen.
					if(Level.rescued != 0 || Level.stage == 9)
					{
						switchState((byte)36, false);
					}
					else
					{
						switchState((byte)34, true);
						resetCamera = true;
					}
				}

				// Counting runs at 40 ms per frame; leaving restores the normal 80 ms.
				delay = 80L;
			}
			else
			{
				slideY = 90;
				// Each counter only starts once the one before it has reached its target, so the
				// three fill in order.
				shownCollected = Math.min(shownCollected + 1, Level.collected);
				if(shownCollected == Level.collected)
				{
					shownRescued = Math.min(shownRescued + 1, Level.rescued);
					if(shownRescued == Level.rescued)
					{
						shownReward = Math.min(shownReward + 20, rewardScore);
						if(shownReward == rewardScore)
						{
							// Added once: beginLeave moves the next frames into the leaving
							// branch, which never reaches this line.
							Hero.points += rewardScore;
							beginLeave();
						}
					}
				}

				delay = 40L;
			}

			frameDelay = delay;
		}

		// The panel is fixed on screen through the view offset, centred horizontally: 75 + 90 + 75
		// = 240.
		int boxX = 75 + LevelMap.viewX;
		int boxY = slideY + LevelMap.viewY;
		drawFrame(boxX, boxY, 90, 110, 1000, false);
		Draw.drawPart(23, boxX + (90 - Draw.spriteWidth(23)) / 2, boxY + 3, 20, 0, 1001);
		Draw.drawPart(57, boxX + 9, boxY + 5, 20, 0, 1001);
		Draw.drawPart(41, boxX + 27, boxY + 8, 20, 0, 1001);
		drawDivider(boxX + 5, boxY + 30, 80, 1001);
		Draw.drawSprite(40, boxX + 14, boxY + 34, 0, 0, 20, 20, 20, 0, 3002);
		Draw.drawSprite(62, boxX + 14 + 28, boxY + 34 + 3, 80, 0, 8, 7, 20, 0, 1002);
		Draw.drawNumber(62, shownCollected, boxX + 16 + 28 + 15, boxY + 34 + 3, 1, 0, 11);
		drawDivider(boxX + 5, boxY + 53, 80, 1001);
		Draw.drawSprite(40, boxX + 10, boxY + 57, 20, 0, 27, 20, 20, 0, 1002);
		Draw.drawSprite(62, boxX + 14 + 28, boxY + 57 + 3, 80, 0, 8, 7, 20, 0, 1002);
		Draw.drawNumber(62, shownRescued, boxX + 16 + 28 + 15, boxY + 57 + 3, 1, 0, 11);
		drawDivider(boxX + 5, boxY + 30 + 21 + 27, 80, 1001);
		Draw.drawSprite(40, boxX + 13, boxY + 88, 47, 0, 18, 20, 20, 0, 1002);
		if(shownReward != 0)
		{
			Draw.drawNumber(62, shownReward, boxX + 14 + 28 + 15, boxY + 88 + 3, 1, 0, 11);
		}

	}

	/**
	 * Clears a key's bit at once if paint has already seen it and lets the world react. Otherwise
	 * the release is deferred, so a tap that comes between two paints still counts as one press.
	 * Example: press and release before a paint; keysPrev lacks the flag, so keysReleased takes
	 * it, the next paint reports the press, then clears keysHeld.
	 */
	public final void keyReleased(int key)
	{
		anyKeyDown = false;
		int keyFlag = keyToFlag(Math.abs(key));
		// Since any release also clears anyKeyDown, the flag tracks only the last key event.
		if((keysPrev & keyFlag) != 0)
		{
			keysHeld &= ~keyFlag;
			world.updatePlayer();
		}
		else
		{
			keysReleased |= keyFlag;
		}

	}

	/**
	 * Delete-save confirm (state 39), opened from the title's first entry when a save exists. It
	 * slides a prompt box in from the right and out to the left, then acts on the answer.
	 */
	private void paintDeleteConfirm()
	{
		int slideX;
		if(entering)
		{
			if(frame == 0)
			{
				tipLine = 1;
				tipVisible = true;
				tipColor = 5077899;
				TextPager.setText("是否确定删除旧的记录");
				TextPager.layout(font, 3, 210, 20);
			}

			++frame;
			slideX = Math.max(240 - frame * frame * frame, 5);
			if(slideX == 5)
			{
				endEnter();
			}
		}
		else if(leaving)
		{
			++frame;
			// Leaves faster than it enters: x = max(-4f^2, -280) clamps at f = 9 (-324).
			slideX = Math.max(-frame * frame * 4, -280);
			if(slideX == -280)
			{
				tipVisible = false;
				TextPager.reset();
				// Yes resets the save to defaults with saved false and writes it. It then enters
				// the title's leaving path with selection 0, so entry 0 runs at once.
				if(selection == 0)
				{
					switchState((byte)4, false);
					LevelMap.viewX = 0;
					LevelMap.viewY = 0;
					endEnter();
					beginLeave();
					if(save == null)
					{
						save = new SaveStore(0);
					}

					save.saved = false;
					save.resetDefaults();
					save.saveWorld();
				}
				else
				{
					// The right answer returns to the title without its entry phase, so the title
					// is idle on the next frame.
					switchState((byte)4, false);
					endEnter();
				}
			}
		}
		else
		{
			slideX = 5;
		}

		tipX = slideX + 15;
		tipY = 250;
		int boxX = slideX + LevelMap.viewX;
		int boxY = 240 + LevelMap.viewY;
		drawFrame(boxX, boxY, 230, 70, 3000, false);
		Draw.drawText("确定", boxX + 10, boxY + 70 - 6, 36, 5077899, 3001);
		Draw.drawText("取消", boxX + 230 - 30 - 11, boxY + 70 - 6, 36, 5077899, 3001);
		// The title art is queued as well and stays behind the box, which sits at higher depth.
		drawOverlay();
		paintTitleArt(50);
	}

	/**
	 * Black screen with a centred prompt. The oversized clip and fill cover the screen whatever
	 * translation is active.
	 */
	private static void paintPressAnyKey(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.setClip(0, 0, 1000, 1000);
		graphics.fillRect(0, 0, 1000, 1000);
		graphics.setColor(16777215);
		graphics.drawString("按任意键返回", 120, 160, 33);
	}

	/**
	 * Per-frame driver. It applies shake, turns keys into presses, runs handleInput and the paint
	 * routine of the current state, finishes deferred releases, paints the sprite queue through
	 * the wipe, then draws the tip text and overlays on top.
	 */
	public final void paint(Graphics graphics)
	{
		gfx = graphics;
		// Counts 8 down to 1: four 2-pixel shifts, then four 1-pixel shifts.
		if(shakeFrames > 0)
		{
			switch(shakeFrames)
			{
			case 1:
				graphics.translate(-1, 1);
				break;
			case 2:
				graphics.translate(1, -1);
				break;
			case 3:
				graphics.translate(-1, 1);
				break;
			case 4:
				graphics.translate(1, -1);
				break;
			case 5:
				graphics.translate(2, 2);
				break;
			case 6:
				graphics.translate(-2, -2);
				break;
			case 7:
				graphics.translate(2, 2);
				break;
			case 8:
				graphics.translate(-2, -2);
			}

			--shakeFrames;
		}
		else
		{
			graphics.translate(0, 0);
		}

		// The press edge is taken before any state code runs, so handleInput and the paint
		// routines see the same keysPressed.
		keysPressed = ~keysPrev & keysHeld;
		keysPrev = keysHeld;
		// Called only while a key is down, so resuming from pause also needs a held key.
		if(keysHeld != 0)
		{
			handleInput();
		}

		// Pause and dialogs take over the whole frame: no state code or transition runs. A
		// deferred release is still applied, as at the end of a frame.
		if(paused)
		{
			paintPressAnyKey(graphics);
			keysHeld = (keysReleased != 0) ? 0 : keysHeld;
			keysReleased = 0;
			return;
		}

		if(dialogOpen)
		{
			paintConfirm();
			keysHeld = (keysReleased != 0) ? 0 : keysHeld;
			keysReleased = 0;
			return;
		}

		// Any state not listed draws nothing, and only the sprite queue and overlays below are
		// painted.
		switch(state)
		{
		case 0:
			paintStartScreen();
			break;
		case 3:
			paintIntro();
			break;
		case 4:
			// Stage is reset on every title frame, so leaving the title starts from stage 0 unless
			// a restored save sets it again.
			Level.stage = 0;
			paintTitle(graphics);
			break;
		case 5:
			paintMainMenu(graphics, LevelMap.viewX, LevelMap.viewY);
			break;
		case 6:
			paintSoundSettings(graphics);
			break;
		case 7:
			paintHelp(graphics);
			break;
		case 8:
			paintAbout(graphics);
			break;
		case 9:
			// initPurchases runs on every loading frame, so both unlock flags are true again
			// whenever state 9 is shown.
			paintLoading();
			initPurchases();
			break;
		case 10:
			paintGame(graphics);
			break;
		case 12:
			world.paint(graphics, true);
			// The text box sits at the bottom of the view: 65 pixels high, two rows.
			paintTextBox(graphics, LevelMap.viewX, LevelMap.viewY + 320 - 3, 65, 2);
			break;
		case 15:
			paintWin(graphics);
			break;
		case 16:
			paintPreview(graphics);
			break;
		case 18:
			paintLoadingScreen(graphics);
			break;
		case 19:
			paintLose(graphics);
			break;
		case 20:
			paintShutdown(graphics);
			break;
		case 21:
			paintResult(graphics);
			break;
		case 23:
			// Black screen while the save is restored.
			fillScreen(graphics, 0);
			restoreSave();
			break;
		case 24:
			paintRanking(graphics);
			break;
		case 26:
			paintFocus(graphics);
			break;
		case 30:
			paintScoreSubmit(graphics);
			break;
		case 33:
			paintBackConfirm(graphics);
			break;
		case 34:
			paintMinimap();
			break;
		case 35:
			paintCredits();
			break;
		case 36:
			paintPrelude(graphics);
			break;
		case 37:
			paintEnding();
			break;
		case 38:
			paintStory(graphics);
			break;
		case 39:
			paintDeleteConfirm();
			break;
		case 40:
			paintShop(graphics);
			break;
		case 41:
			paintPurchasePrompt(graphics);
			break;
		case 100:
			paintPressAnyKey(graphics);
			break;
		default:
			break;
		}

		// A release deferred in keyReleased takes effect only here, after the frame that saw the
		// press.
		if(keysReleased != 0)
		{
			keysHeld = 0;
		}

		keysReleased = 0;
		// Paints the queued sprites in depth order, clipped to the current wipe. The count is then
		// reset so the next frame starts an empty queue.
		drawTransition(graphics);
		Draw.spriteCount = 0;
		// The tip text is drawn straight to the graphics after the queue, so it is above every
		// queued sprite.
		if(tipVisible)
		{
			graphics.setFont(font);
			graphics.setColor(tipColor);
			TextPager.drawPage(graphics, tipLine, tipX, tipY);
		}

		if(showKeyHint)
		{
			paintKeyHint();
		}

		// Snow is drawn last, and only during gameplay on a map with scrolling set.
		if(world != null && state == 10 && world.map != null && world.map.hasScroll)
		{
			world.map.drawSnow(graphics, world.map.scrollDir);
		}
	}

	/**
	 * Plays the key-hint animation above the player. Kinds 2, 4, 5 and 6 select sequences 0 to 3;
	 * other kinds draw nothing.
	 */
	private void paintKeyHint()
	{
		if(keyAnim == null)
		{
			keyAnim = new Sequencer(true, 43, 1000);
			keyAnim.loadResource("key.ani");
		}

		if(keyHintKind == 2)
		{
			keyAnim.currentSequence = 0;
		}
		else if(keyHintKind == 4)
		{
			keyAnim.currentSequence = 1;
		}
		else if(keyHintKind == 5)
		{
			keyAnim.currentSequence = 2;
		}
		else
		{
			if(keyHintKind != 6)
			{
				return;
			}

			keyAnim.currentSequence = 3;
		}

		// Horizontally centred on the view, vertically 60 pixels above the player.
		keyAnim.setOffset(LevelMap.viewX + 120, world.player.offsetY - 60);
		keyAnim.stepFrame();
		keyAnim.tick();
	}

	/**
	 * Focus screen (state 26): centres the camera on the player during a short entry, then hands
	 * over to the preview without a wipe.
	 */
	private void paintFocus(Graphics graphics)
	{
		if(entering)
		{
			if(frame == 0)
			{
				resetCamera = true;
			}

			// Repeated until the camera reports it has arrived.
			while(!world.moveCamera(world.player.offsetX, world.player.offsetY - world.player.height / 2, 120, 160))
			{
			}

			// max(360 - 3f^2, 180) clamps at f = 8 (168), so the entry lasts eight counted frames.
			// The frame counts only while no wipe runs.
			int focusY = Math.max(360 - frame * frame * 3, 180);
			if(focusY == 180)
			{
				endEnter();
			}

			if(transitionMode == -1)
			{
				++frame;
			}
		}
		else if(leaving)
		{
			// transitionMode -1 and resetCamera false mean the preview starts with no wipe.
			switchState((byte)16, false);
			resetCamera = false;
			transitionMode = -1;
		}
		else
		{
			int[] offsets = new int[]{-3, 3, -2, 2, -1, 1};
			++frame;
		}

		world.paint(graphics, true);
	}

	/**
	 * Win screen (state 15): the win animation drops in, plays its second sequence to the end,
	 * loops a third for seven frames, then rises away before resumeStep picks the next state.
	 */
	private void paintWin(Graphics graphics)
	{
		if(entering)
		{
			if(winAnim == null)
			{
				winAnim = new Sequencer(true, 68, 100);
				winAnim.loadResource("win.ani");
			}

			if(frame == 0)
			{
				requestMusic(3, false);
			}

			++frame;
			byte step;
			// f^2 first exceeds 85 at f = 10. Before that the animation falls from 80 above the
			// centre by min(f^2, 120).
			if(frame * frame > 85)
			{
				winAnim.currentSequence = 1;
				if(winStep == 0)
				{
					winAnim.resetIndex();
				}

				// Entry ends only after more than two counted frames and when sequence 1 has
				// reached its end.
				if(winStep > 2 && winAnim.isAtEnd())
				{
					endEnter();
					return;
				}

				step = (byte)(winStep + 1);
			}
			else
			{
				int animX = LevelMap.viewX + 120;
				int animY = 160 + LevelMap.viewY - 80 + Math.min(frame * frame, 120);
				winAnim.setOffset(animX, animY);
				winAnim.currentSequence = 0;
				step = 0;
			}

			winStep = step;
			winAnim.stepFrame();
			winAnim.tick();
		}
		else if(leaving)
		{
			++frame;
			// Rises by 10, 20, 30 … pixels per frame until it is 50 pixels above the top of the
			// view.
			winAnim.setOffset(winAnim.offsetX, winAnim.offsetY - frame * 10);
			winAnim.stepFrame();
			winAnim.tick();
			if(winAnim.offsetY < LevelMap.viewY - 50)
			{
				resumeStep();
				return;
			}
		}
		else
		{
			winAnim.currentSequence = 2;
			winAnim.stepFrame();
			winAnim.tick();
			// Idle lasts seven frames, frame 0 to 6.
			if(frame++ > 5)
			{
				beginLeave();
			}
		}

		world.paint(graphics, true);
	}

	/**
	 * Gameplay (state 10): entry waits for the wipe and starts the level music. Idle adds one to
	 * Level.score and updates the world each frame before painting it.
	 */
	private void paintGame(Graphics graphics)
	{
		if(entering)
		{
			// Returning from the text box or the story screen keeps the current track instead of
			// restarting it.
			if(transitionMode == -1)
			{
				entering = false;
				// The track depends on Hero.motoMode: 2 when set, otherwise 1.
				if(prevState != 12 && prevState != 38)
				{
					requestMusic(Hero.motoMode ? 2 : 1, true);
				}
			}
		}
		else
		{
			if(leaving)
			{
				return;
			}

			// Level.score counts idle gameplay frames.
			Level.score++;
			world.update();
		}

		world.paint(graphics, true);
	}

	/**
	 * Loading screen (state 18), reached through switchState(…, true). After the wipe and a short
	 * wait it queues resource ids for release depending on the destination, then switches on to
	 * nextState with a fresh wipe.
	 */
	private void paintLoadingScreen(Graphics graphics)
	{
		LevelMap.viewX = 0;
		LevelMap.viewY = 0;
		drawBackdrop(0);
		requestMusicStop();
		Draw.drawText("载入中", 120, 160, 17, 8684676, 5);
		if(entering)
		{
			if(transitionMode == -1)
			{
				graphics.setFont(font);
				graphics.setClip(0, 0, 240, 320);
				// Seven frames (frame 0 to 6) after the wipe end the entry.
				if(frame++ > 5)
				{
					endEnter();
					return;
				}
			}
		}
		else
		{
			if(leaving)
			{
				// resetCamera makes the next drawTransition set up the wipe for the destination.
				switchState(nextState, false);
				resetCamera = true;
				return;
			}

			// Releases are queued once, on the second idle frame.
			if(frame == 1)
			{
				// The title and intro queue a larger set and also call releaseQueued; the minimap
				// and ending only queue four ids.
				if(nextState != 3 && nextState != 4)
				{
					if(nextState == 34)
					{
						Level.queueRelease(45);
						Level.queueRelease(3);
						int id1 = 60;
						Level.queueRelease(id1);
						Level.queueRelease(63);
					}
					else if(nextState == 37)
					{
						Level.queueRelease(45);
						Level.queueRelease(3);
						int id1 = 29;
						Level.queueRelease(id1);
						Level.queueRelease(63);
					}
				}
				else
				{
					Level.queueRelease(49);
					Level.queueRelease(48);
					Level.queueRelease(18);
					Level.queueRelease(0);
					Level.queueRelease(25);
					Level.queueRelease(45);
					Level.queueRelease(3);
					Level.queueRelease(21);
					Level.queueRelease(22);
					Level.queueRelease(27);
					Level.queueRelease(28);
					Level.queueRelease(46);
					Level.queueRelease(58);
					Level.queueRelease(56);
					Level.queueRelease(20);
					Level.queueRelease(19);
					Level.queueRelease(63);
					Level.releaseQueued();
				}
			}

			if(frame++ > 10)
			{
				beginLeave();
			}
		}

	}

	/**
	 * Level loading (state 9): fills a progress bar while world.changeState runs one step per
	 * frame, then goes to the preview (state 16).
	 */
	private void paintLoading()
	{
		// Reset every frame, so this screen never runs a wipe.
		transitionMode = -1;
		resetCamera = false;
		requestMusicStop();
		if(entering)
		{
			LevelMap.viewX = 0;
			LevelMap.viewY = 0;
			drawBackdrop(0);
			endEnter();
			return;
		}

		if(leaving)
		{
			switchState((byte)16, false);
			resetCamera = true;
			loadAnim = null;
			return;
		}

		if(loadAnim == null)
		{
			loadAnim = new Sequencer(true, 48, 10);
			loadAnim.loadResource("load.ani");
		}

		Draw.loadSprite(48);
		// Reaches 240 at frame 24. The leave test also needs frame > 23, so both hold from frame
		// 24.
		int progress = Math.min(240, frame * 10);
		// Passes frame - 1 as the step, -1 on the first idle frame.
		world.changeState(frame - 1);
		drawBackdrop(0);
		Draw.drawText("载入中", LevelMap.viewX + 120, LevelMap.viewY + 160 + 29 + 2, 33, 8684676, 3);
		int barX = LevelMap.viewX + (240 - Draw.spriteWidth(49)) / 2;
		Draw.drawPart(49, barX, LevelMap.viewY + 160, 20, 0, 5);
		// The bar and its runner grow 6 pixels per frame, up to 149.
		int fill = Math.min(frame * 6, 149);
		loadAnim.setOffset(barX + 6 + fill, LevelMap.viewY + 160 + 12);
		loadAnim.stepFrame();
		loadAnim.tick();
		Draw.drawLine(barX + 3, LevelMap.viewY + 160 + 3, barX + 3 + fill, LevelMap.viewY + 160 + 3, 36, 16471155, 8);
		if(progress >= 240 && frame > 23)
		{
			beginLeave();
		}

		++frame;
	}

	/**
	 * Bottom text box (state 12): opens row by row, shows the text for subScreen with paging, and
	 * closes row by row. It then goes to the story screen (subScreen 33) or back to gameplay.
	 */
	private void paintTextBox(Graphics graphics, int x, int y, int h, int rows)
	{
		Font textFont = font;
		// Height is trimmed to a multiple of rows. Example: h 65 with 2 rows gives 64 and a row
		// step of 32, so the box opens at 0, 32 and 64 pixels over two frames.
		int rowsHeight = h - h % rows;
		int stepH = rows;
		int rowStep = rowsHeight / stepH;
		graphics.setFont(textFont);
		if(entering)
		{
			// Centred on y - rowsHeight / 2 while it grows.
			drawFrame(x + 4, y - (rowsHeight + rowStep * frame) / 2, 232, frame * rowStep, 500, true);
			if(frame == 0)
			{
				// For box 31 the word at wordIndex is first taken from text entry 40. It is
				// appended below after the box text is loaded.
				if(subScreen == 31)
				{
					TextPager.loadAndLayout("/word.txt", 5, "40", font, 2, 210, h);
					pendingWord = new String(TextPager.getText(), wordIndex * 4, 4);
					TextPager.reset();
				}

				tipX = x + 10;
				tipY = y - h;
				tipLine = 1;
				tipColor = 5077899;
				// The text id is subScreen itself, as a decimal string.
				TextPager.loadAndLayout("/word.txt", 5, String.valueOf((int)subScreen), font, 2, 210, h - 5);
				// Merges the box text with the word and lays it out again at full height.
				if(subScreen == 31)
				{
					char[] merged = new char[TextPager.getText().length + pendingWord.length()];
					int length = TextPager.getText().length;
					System.arraycopy(TextPager.getText(), 0, merged, 0, length);
					System.arraycopy(pendingWord.toCharArray(), 0, merged, length, pendingWord.length());
					TextPager.setText(merged);
					TextPager.layout(font, 3, 210, h);
					pendingWord = null;
				}
			}

			++frame;
			// Opening ends after one frame per row.
			if(frame == stepH)
			{
				endEnter();
			}
		}
		else if(leaving)
		{
			showKeyHint = false;
			tipVisible = false;
			TextPager.reset();
			// Closes over the same number of frames, then switches on the next paint.
			if(frame++ < stepH)
			{
				drawFrame(x + 4, y - (rowsHeight + rowStep * (stepH - frame)) / 2, 232, (stepH - frame) * rowStep, 500, true);
			}
			else if(subScreen == 33)
			{
				// Box 33 continues to the story list instead of gameplay.
				switchState((byte)38, false);
			}
			else
			{
				switchState((byte)10, false);
			}
		}
		else
		{
			// Boxes 29 to 31 show no key hint.
			if(subScreen != 29 && subScreen != 30 && subScreen != 31)
			{
				showKeyHint = true;
			}

			// Text sits inside the box: for h 65, tipY = 320 - 65 + 9 = 264.
			tipX = 20;
			tipY = 320 - h + 9;
			tipVisible = true;
			drawFrame(x + 4, y - rowsHeight, 232, stepH * rowStep, 500, true);
			int[] offsetsAlias;
			int[] offsets = new int[5];
			offsets[1] = 1;
			offsets[2] = 2;
			offsets[3] = 1;
			offsetsAlias = offsets;
			// A small marker bounces by 0, 1, 2, 1, 0 pixels with the tick.
			Draw.drawPart(1, x + 240 - 12 - 8 + offsetsAlias[tick % offsetsAlias.length], y - 10, 20, 0, 501);
		}

	}

	/**
	 * Stage map (state 34): plays the map animation for the current stage with captions. At its
	 * end it shows the stage text, saves progress, and on any key moves to the next stage's
	 * loading.
	 */
	private void paintMinimap()
	{
		LevelMap.viewX = 0;
		LevelMap.viewY = 0;
		// Indexed by Level.stage, so they cover stages 0 to 8. durations holds the sequence played
		// idle and leaving, sequencesA the entry sequence, and sequencesB the text id shown at the
		// end.
		int[] durations = new int[]{2, 3, 4, 5, 5, 6, 8, 8, 9};
		int[] sequencesA = new int[]{1, 1, 4, 4, 5, 4, 7, 7, 7};
		int[] sequencesB = new int[]{9, 11, 12, 13, 14, 16, 17, 18, 19};
		drawOverlay();
		if(minimapAnim == null)
		{
			minimapAnim = new Sequencer(true, 60, 5);
			minimapAnim.loadResource("minMap.ani");
		}

		if(leonAnim == null)
		{
			leonAnim = new Sequencer(true, 45, 1);
			leonAnim.loadResource("leon.ani");
			leonAnim.currentSequence = 0;
		}

		minimapAnim.setOffset(119, 133);
		if(entering)
		{
			// Entry starts after the wipe, runs for 11 frames, and sets the tip position once.
			if(transitionMode == -1)
			{
				if(frame == 0)
				{
					requestMusic(0, true);
				}

				drawAnimSlide(leonAnim, 180, 250, Math.min(7, frame));
				minimapAnim.currentSequence = sequencesA[Level.stage];
				minimapAnim.stepFrame();
				minimapAnim.tick();
				if(frame == 0)
				{
					tipX = 10;
					tipY = 274;
				}

				++frame;
				if(frame > 10)
				{
					endEnter();
					return;
				}
			}
		}
		else if(leaving)
		{
			// Saves once, on the second leaving frame, and then shows text 41 until a key is
			// pressed.
			if(frame == 1)
			{
				saveProgress();
				tipVisible = true;
				TextPager.loadAndLayout("/word.txt", 5, "41", font, 3, 224, 30);
				tipLine = 1;
			}

			drawAnimSlide(leonAnim, 180, 250, 7);
			minimapAnim.currentSequence = durations[Level.stage];
			drawPanel(5, 265, 230, Math.max(35, 0), 30);
			int spinPhase;
			// Only sequences 2, 5 and 8 keep stepping here; the others hold their last frame.
			if((spinPhase = minimapAnim.currentSequence) == 2 || spinPhase == 5 || spinPhase == 8)
			{
				minimapAnim.stepFrame();
			}

			minimapAnim.tick();
			if(keysPressed != 0)
			{
				// Moves to the next stage, wrapping back to 0 after 9, and loads it.
				if(++Level.stage > 9)
				{
					Level.stage = 0;
				}

				switchState((byte)9, false);
				minimapAnim = null;
				tipVisible = false;
				TextPager.reset();
			}

			++frame;
		}
		else
		{
			drawAnimSlide(leonAnim, 180, 250, 7);
			minimapAnim.currentSequence = durations[Level.stage];
			minimapAnim.tick();
			// Stage 1 shows a caption while the animation is between indices 25 and 74. At step 3
			// text 10 is loaded, the panel grows 10 pixels per step to 35, pages turn every 15
			// steps, and the caption is hidden at step 48.
			if(Level.stage == 1 && minimapAnim.sequenceIndex >= 25 && minimapAnim.sequenceIndex < 75)
			{
				int step;
				if((step = minimapAnim.sequenceIndex - 25) == 3)
				{
					tipLine = 1;
					tipVisible = true;
					tipColor = 6440732;
					TextPager.loadAndLayout("/word.txt", 5, "10", font, 3, 220, 30);
				}

				if(step < 50)
				{
					tipLine = Math.min(step / 15 + 1, TextPager.getPageCount());
					drawPanel(5, 265, 230, Math.min(35, 10 * (step + 1)), 30);
					if(step == 48)
					{
						tipVisible = false;
					}
				}
			}

			// Stage 5 does the same from index 22 with text 15, turning pages every 14 steps and
			// hiding it at step 44.
			if(Level.stage == 5 && minimapAnim.sequenceIndex >= 22 && minimapAnim.sequenceIndex < 75)
			{
				int step;
				if((step = minimapAnim.sequenceIndex - 22) == 3)
				{
					tipLine = 1;
					tipVisible = true;
					tipColor = 6440732;
					TextPager.loadAndLayout("/word.txt", 5, "15", font, 3, 220, 30);
				}

				if(step < 45)
				{
					tipLine = Math.min(step / 14 + 1, TextPager.getPageCount());
					drawPanel(5, 271, 230, Math.min(35, 10 * (step + 1)), 30);
					if(step == 44)
					{
						tipVisible = false;
					}
				}
			}

			// At the end the animation is no longer stepped and frame starts counting. Idle frame
			// was 0 from endEnter and only advances here.
			if(minimapAnim.isAtEnd())
			{
				drawPanel(5, 265, 230, Math.min(35, 10 * (frame + 1)), 30);
				// 10 * (frame + 1) first exceeds 35 at frame 3, which is when the closing text is
				// loaded.
				if(10 * (frame + 1) > 35)
				{
					if(frame == 3)
					{
						tipLine = 1;
						tipVisible = true;
						tipColor = 6440732;
						TextPager.loadAndLayout("/word.txt", 5, String.valueOf(sequencesB[Level.stage]), font, 3, 220, 30);
					}

					// Pages turn every 20 frames. Example: 2 pages leave at frame 44, the first
					// frame above 3 + 40.
					tipLine = Math.min(frame / 20 + 1, TextPager.getPageCount());
					if(frame > 3 + 20 * TextPager.getPageCount())
					{
						beginLeave();
						tipVisible = false;
						TextPager.reset();
					}
				}
				else
				{
					tipVisible = false;
				}

				++frame;
				return;
			}

			minimapAnim.stepFrame();
		}

	}

	/**
	 * About screen (state 8): slides a text panel over the title art when opened from the title,
	 * or over the level otherwise. Pages are turned by key, and it returns to prevState.
	 */
	private void paintAbout(Graphics graphics)
	{
		int zeroX = 5;
		// From the level the panel is raised by 8 pixels (y offset -3 instead of 5).
		if(prevState == 4)
		{
			drawOverlay();
			paintTitleArt(50);
			drawTitleMenu(120, menuY, 3, true);
		}
		else
		{
			zeroX = -3;
			world.paint(graphics, false);
		}

		int slideX;
		if(entering)
		{
			if(frame == 0)
			{
				tipLine = 1;
				tipVisible = true;
				tipColor = 6440732;
				TextPager.loadAndLayout("/word.txt", 5, "2", font, 3, 210, 245);
			}

			++frame;
			slideX = Math.max(240 - frame * frame * frame, 5);
			if(slideX == 5)
			{
				endEnter();
			}
		}
		else if(leaving)
		{
			++frame;
			// Exit clamps at f = 7 (-343 to -228).
			slideX = Math.max(-frame * frame * frame, -228);
			if(slideX == -228)
			{
				switchState(prevState, false);
				tipVisible = false;
			}
		}
		else
		{
			slideX = 5;
		}

		tipX = slideX + 10;
		tipY = zeroX + 35;
		int boxX = slideX + LevelMap.viewX;
		int boxY = zeroX + LevelMap.viewY;
		drawBoxPanel(boxX, boxY, 230, 300, 3000);
		Draw.drawText("关于我们", boxX + 115, boxY + 5, 17, 6440732, 3000);
		Draw.drawLine(boxX + 9, boxY + 33, boxX + 230 - 9, boxY + 33, 36, 11837049, 3000);
		Draw.drawLine(boxX + 9, boxY - 25 + 300, boxX + 230 - 9, boxY - 25 + 300, 36, 11837049, 3000);
		Draw.drawText("返回>>", boxX + 192, boxY + 300 - 24, 17, 6440732, 3000);
		// The arrows show whether earlier or later pages exist.
		if(tipLine != 1)
		{
			Draw.drawSprite(2, boxX + 115, boxY + 27, 0, 0, 5, 3, 20, 0, 3001);
		}

		if(tipLine != TextPager.getPageCount())
		{
			Draw.drawSprite(2, boxX + 115, boxY + 300 - 19, 0, 0, 5, 3, 20, 2, 3001);
		}

	}

	/**
	 * Help screen (state 7): the same layout and paging as the about screen. In game it uses the
	 * framed style and the in-game colour; over the title it uses the boxed style.
	 */
	private void paintHelp(Graphics graphics)
	{
		int inGame = 0;
		if(prevState == 4)
		{
			drawOverlay();
			paintTitleArt(50);
			drawTitleMenu(120, menuY, 2, true);
		}
		else
		{
			world.paint(graphics, false);
			inGame = 1;
		}

		int slideX;
		if(entering)
		{
			if(frame == 0)
			{
				tipLine = 1;
				tipVisible = true;
				// The in-game colour is chosen from the first frame, so the tip text matches the
				// panel drawn below.
				tipColor = inGame != 0 ? 5077899 : 6440732;
				TextPager.loadAndLayout("/word.txt", 5, "1", font, 3, 210, 249);
			}

			++frame;
			slideX = Math.max(240 - frame * frame * frame, 5);
			if(slideX == 5)
			{
				endEnter();
			}
		}
		else if(leaving)
		{
			++frame;
			slideX = Math.max(-frame * frame * frame, -228);
			if(slideX == -228)
			{
				switchState(prevState, false);
				tipVisible = false;
				TextPager.reset();
			}
		}
		else
		{
			slideX = 5;
		}

		tipX = slideX + 10;
		tipY = 40;
		int boxX = slideX + LevelMap.viewX;
		int boxY = 5 + LevelMap.viewY;
		// The in-game frame uses drawFrame with two-tone dividers; the title style uses
		// drawBoxPanel with plain lines.
		if(inGame != 0)
		{
			drawFrame(boxX, boxY, 230, 300, 3000, false);
			drawDivider(boxX + 9, boxY + 33, 230 - 18, 3000);
			drawDivider(boxX + 9, boxY - 25 + 300, 230 - 18, 3000);
		}
		else
		{
			drawBoxPanel(boxX, boxY, 230, 300, 3000);
			Draw.drawLine(boxX + 9, boxY + 33, boxX + 230 - 9, boxY + 33, 36, 11837049, 3000);
			Draw.drawLine(boxX + 9, boxY - 25 + 300, boxX + 230 - 9, boxY - 25 + 300, 36, 11837049, 3000);
		}

		Draw.drawText("帮助信息", boxX + 115, boxY + 5, 17, inGame != 0 ? 5077899 : 6440732, 3000);
		Draw.drawText("返回>>", boxX + 192, boxY + 300 - 24, 17, inGame != 0 ? 5077899 : 6440732, 3000);
		if(tipLine != 1)
		{
			Draw.drawSprite(2, boxX + 115, boxY + 27, 0, 0, 5, 3, 20, 0, 3001);
		}

		if(tipLine != TextPager.getPageCount())
		{
			Draw.drawSprite(2, boxX + 115, boxY + 300 - 18, 0, 0, 5, 3, 20, 2, 3001);
		}

	}

	/**
	 * Ending (state 37): shows the ending picture and a closing text that depends on whether every
	 * roadDone entry is true. Any key, or 20 frames, then leads to score submit through the
	 * loading screen.
	 */
	private void paintEnding()
	{
		LevelMap.viewX = 0;
		LevelMap.viewY = 0;
		if(leonAnim == null)
		{
			leonAnim = new Sequencer(true, 45, 1);
			leonAnim.loadResource("leon.ani");
			leonAnim.currentSequence = 0;
		}

		if(endAnim == null)
		{
			endAnim = new Sequencer(true, 29, 1);
			endAnim.loadResource("end.ani");
			endAnim.setOffset(120, 130);
			endAnim.currentSequence = 0;
		}

		drawOverlay();
		if(entering)
		{
			// Entry starts after the wipe, slides leon in and lasts nine frames.
			if(transitionMode == -1)
			{
				if(frame == 0)
				{
					requestMusic(0, true);
				}

				drawAnimSlide(leonAnim, 180, 250, Math.min(7, frame));
				++frame;
				if(frame > 8)
				{
					endEnter();
				}
			}
		}
		else if(leaving)
		{
			drawAnimSlide(endAnim, 120, 130, 7);
			endAnim.stepFrame();
			drawAnimSlide(leonAnim, 180, 250, 7);
			++frame;
			tipVisible = false;
			TextPager.reset();
			if(frame < 4)
			{
				drawPanel(5, 265, 235, Math.max(0, 35 - 10 * frame), 30);
			}

			// Leaving is begun by handleInput on any key. The switch then needs another key or
			// more than 20 frames.
			if(frame > 20 || keysPressed != 0)
			{
				switchState((byte)30, true);
			}
		}
		else
		{
			drawAnimSlide(endAnim, 120, 130, Math.min(7, frame));
			drawAnimSlide(leonAnim, 180, 250, 7);
			++frame;
			if(frame > 7)
			{
				// Chooses the text once, at frame 10. A null roadDone counts as all done, giving
				// text 20.
				if(frame == 10)
				{
					boolean allUnlocked = true;
					// Stops at the first entry not done, giving text 21.
					if(world.roadDone != null)
					{
						for(int idx = 0; idx < world.roadDone.length; ++idx)
						{
							if(!world.roadDone[idx])
							{
								allUnlocked = false;
								break;
							}
						}
					}

					tipLine = 1;
					tipColor = 6440732;
					tipX = 12;
					tipY = 274;
					tipVisible = true;
					TextPager.loadAndLayout("/word.txt", 5, allUnlocked ? "20" : "21", font, 2, 224, 30);
				}

				// The panel opens 15 pixels per frame from frame 9 up to 35.
				drawPanel(5, 265, 235, Math.min(35, 15 * (frame - 8)), 30);
				// Pages turn every 20 frames until the last page is reached.
				if(tipLine < TextPager.getPageCount())
				{
					tipLine = (frame - 7) / 20 + 1;
				}

				endAnim.stepFrame();
				// leon stops animating after frame 27.
				if(frame < 28)
				{
					leonAnim.stepFrame();
				}
			}
		}

	}

	/**
	 * Opening story for a new game (state 35): six scenes of picture and text, then a final text
	 * that waits for any key before the level loads.
	 */
	private void paintCredits()
	{
		if(cgAnim == null)
		{
			cgAnim = new Sequencer(true, 18, 1);
			cgAnim.loadResource("cg.ani");
			cgAnim.setOffset(120, 100);
			cgAnim.currentSequence = 0;
		}

		drawOverlay();
		if(entering)
		{
			if(transitionMode == -1)
			{
				drawAnimSlide(leonAnim, 180, 250, Math.min(7, frame));
				if(frame > 7)
				{
					// After frame 8 the panel grows 10 per frame. 10 * (frame - 8) exceeds 35 at
					// frame 12, which ends the entry and sets up the tip.
					drawPanel(5, 265, 230, Math.min(35, 10 * (frame - 8)), 30);
					// endEnter resets frame, so scene 0 starts counting from 0.
					if(10 * (frame - 8) > 35)
					{
						endEnter();
						dialogCount = 0;
						tipLine = 1;
						tipColor = 6440732;
						tipX = 12;
						tipY = 274;
						return;
					}
				}

				++frame;
				return;
			}
		}
		else
		{
			if(leaving)
			{
				// Final wait: a fully settled picture, with sprite 19 drawn from a source x that
				// goes 0…40…0 as frame runs to 80 and wraps.
				drawAnimSlide(leonAnim, 180, 250, 50);
				drawAnimSlide(cgAnim, 120, 130, 7);
				Draw.drawPart(20, cgAnim.offsetX - 87, cgAnim.offsetY - 14, 36, 0, 50);
				Draw.drawSprite(19, cgAnim.offsetX - 87, cgAnim.offsetY - 13, frame < 40 ? frame : 80 - frame, 0, Draw.spriteWidth(20), Draw.spriteHeight(19), 36, 0, 50);
				drawPanel(5, 265, 230, Math.max(35, 0), 30);
				if(keysPressed != 0)
				{
					tipVisible = false;
					TextPager.reset();
					switchState((byte)9, false);
				}

				// Wraps frame at 80 so the ping-pong source x stays between 0 and 40.
				if(frame >= 80)
				{
					frame = 0;
				}

				++frame;
				return;
			}

			// Scenes 0 to 5. Each loads text 3 + dialogCount, shows the picture from scene 1 on,
			// holds until holdFrames, then slides the picture out.
			if(dialogCount < 6)
			{
				// Scene 3 loads its text at frame 5; the others load at frame 0.
				int[] textFrames = {0, 0, 0, 5, 0, 0};
				int[] holdFrames = new int[]{35, 35, 40, 20, 50, 65};
				int holdEnd = holdFrames[dialogCount];
				// The equality check is made before frame is incremented, so text load and
				// sequence choice happen on the same paint.
				if(frame == textFrames[dialogCount])
				{
					tipVisible = true;
					TextPager.loadAndLayout("/word.txt", 5, String.valueOf(3 + dialogCount), font, 2, 217, 30);
					tipLine = 1;
				}

				// Scene n from 1 on uses picture sequence n - 1; scene 0 shows no picture.
				if(frame++ == 0 && dialogCount != 0)
				{
					cgAnim.currentSequence = dialogCount - 1;
				}

				// Pages turn every 20 frames until the last page.
				if(tipLine < TextPager.getPageCount())
				{
					tipLine = frame / 20 + 1;
				}

				// After the last page the text is hidden and reset while the picture may still be
				// held.
				if(frame / 20 < TextPager.getPageCount())
				{
					leonAnim.stepFrame();
				}
				else
				{
					tipVisible = false;
					TextPager.reset();
				}

				// The picture slides in for frames 1 to 6 without stepping, then steps until
				// holdEnd.
				if(frame < 7)
				{
					if(dialogCount != 0)
					{
						drawAnimSlide(cgAnim, 120, 130, Math.min(7, frame));
						if(cgAnim.currentSequence == 4)
						{
							Draw.drawPart(20, cgAnim.offsetX - 87, cgAnim.offsetY - 14, 36, 0, 50);
							Draw.drawSprite(19, cgAnim.offsetX - 87, cgAnim.offsetY - 14 - 1, 0, 0, Draw.spriteWidth(20), Draw.spriteHeight(19), 36, 0, 50);
						}
					}
				}
				else if(frame < holdEnd)
				{
					if(dialogCount != 0)
					{
						drawAnimSlide(cgAnim, 120, 130, Math.min(7, frame));
						cgAnim.stepFrame();
						if(cgAnim.currentSequence == 4)
						{
							Draw.drawPart(20, cgAnim.offsetX - 87, cgAnim.offsetY - 14, 36, 0, 50);
							Draw.drawSprite(19, cgAnim.offsetX - 87, cgAnim.offsetY - 14 - 1, frame < 40 ? frame : 80 - frame, 0, Draw.spriteWidth(20), Draw.spriteHeight(19), 36, 0, 50);
						}
					}
				}
				else
				{
					if(dialogCount != 0)
					{
						// The exit delay holdEnd + 6 - frame shrinks each frame, so the picture
						// slides back out to the right.
						drawAnimSlide(cgAnim, 120, 130, holdEnd + 6 - frame);
						if(cgAnim.currentSequence == 4 && holdEnd + 6 - frame >= -1)
						{
							Draw.drawPart(20, cgAnim.offsetX - 87, cgAnim.offsetY - 14, 36, 0, 50);
							Draw.drawSprite(19, cgAnim.offsetX - 87, cgAnim.offsetY - 14 - 1, 0, 0, Draw.spriteWidth(20), Draw.spriteHeight(19), 36, 0, 50);
						}
					}

					// Scene 5 moves on at once, to the final text 41.
					if(dialogCount == 5)
					{
						++dialogCount;
						cgAnim.resetIndex();
						frame = 0;
						tipVisible = true;
						TextPager.loadAndLayout("/word.txt", 5, "41", font, 3, 224, 30);
						tipLine = 1;
					}
					else if(holdEnd + 6 - frame < -1)
					{
						// Other scenes move on once the exit delay is below -1, when the picture
						// is gone.
						++dialogCount;
						cgAnim.resetIndex();
						frame = 0;
					}
				}
			}
			else
			{
				drawAnimSlide(cgAnim, 120, 130, 7);
				Draw.drawPart(20, cgAnim.offsetX - 87, cgAnim.offsetY - 14, 36, 0, 50);
				Draw.drawSprite(19, cgAnim.offsetX - 87, cgAnim.offsetY - 14 - 1, frame < 40 ? frame : 80 - frame, 0, Draw.spriteWidth(20), Draw.spriteHeight(19), 36, 0, 50);
				// Set directly, not through beginLeave, so frame keeps counting for the ping-pong.
				leaving = true;
			}

			drawAnimSlide(leonAnim, 180, 250, 50);
			drawPanel(5, 265, 230, 35, 30);
		}

	}

	/**
	 * Continue path (state 23): the entry frame copies the stored record into the static game
	 * state. The next frame goes to the stage map through the loading screen.
	 */
	private void restoreSave()
	{
		if(entering)
		{
			if(save == null)
			{
				save = new SaveStore(0);
			}

			save.loadWorld();
			// The fields must stay the exact mirror of saveProgress.
			Hero.lives = save.lives;
			Hero.gemCount = save.gemCount;
			Hero.points = save.score;
			Level.stage = save.stage;
			Level.upgradeLevel = save.upgradeLevel;
			// The first restore allocates eight entries, all false.
			if(world.roadDone == null)
			{
				world.roadDone = new boolean[8];

				for(int idx = 0; idx < world.roadDone.length; ++idx)
				{
					world.roadDone[idx] = false;
				}
			}

			// Copies roadDone.length entries, so save.roadDone must be at least that long.
			System.arraycopy(save.roadDone, 0, world.roadDone, 0, world.roadDone.length);
			save = null;
			endEnter();
			return;
		}

		// Runs on the first idle frame, right after the restore.
		if(!leaving)
		{
			switchState((byte)34, true);
		}

	}

	/**
	 * Sets both stage-unlock flags to true with a new array.
	 */
	private static void initPurchases()
	{
		purchased = new boolean[2];
		purchased[0] = true;
		purchased[1] = true;
	}

	/**
	 * Writes the unlock flags into record 1 and stores it. The reference is then dropped so the
	 * next save use reopens the store.
	 */
	private void savePurchases()
	{
		if(save == null)
		{
			save = new SaveStore(1);
		}

		System.arraycopy(purchased, 0, save.flags, 0, purchased.length);
		save.saveRank();
		save = null;
	}

	/**
	 * Writes the current lives, gems, points, stage, upgrade level and roadDone into record 0 with
	 * saved set true. Errors are printed with the last debugStep reached.
	 */
	private void saveProgress()
	{
		try
		{
			save = new SaveStore(0);
			save.saved = true;
			debugStep = 1;
			save.lives = Hero.lives;
			save.gemCount = Hero.gemCount;
			save.score = Hero.points;
			debugStep = 2;
			save.stage = Level.stage;
			debugStep = 7;
			save.upgradeLevel = Level.upgradeLevel;
			debugStep = 8;
			System.arraycopy(world.roadDone, 0, save.roadDone, 0, world.roadDone.length);
			debugStep = 3;
			save.saveWorld();
			debugStep = 4;
			save = null;
		}
		catch(Exception e)
		{
			System.out.println(" sing == " + debugStep + " e == " + e);
		}

	}

	/**
	 * One-pixel grey line with a white line under it.
	 */
	private static void drawDivider(int x, int y, int w, int depth)
	{
		Draw.drawLine(x, y, x + w, y, 20, 13421772, depth);
		Draw.drawLine(x, y + 1, x + w, y + 1, 20, 16777215, depth);
	}

	/**
	 * Back-to-title confirm (state 33) from the in-game menu: the left answer goes to the title
	 * through the loading screen with a reset view; the right one returns to the menu.
	 */
	private void paintBackConfirm(Graphics graphics)
	{
		world.paint(graphics, false);
		int slideX;
		if(entering)
		{
			if(frame == 0)
			{
				tipLine = 1;
				tipVisible = true;
				tipColor = 8692394;
				TextPager.setText("是否确定返回主菜单");
				TextPager.layout(font, 3, 210, 20);
			}

			++frame;
			slideX = Math.max(240 - frame * frame * frame, 5);
			if(slideX == 5)
			{
				endEnter();
			}
		}
		else if(leaving)
		{
			++frame;
			slideX = Math.max(-frame * frame * 4, -280);
			if(slideX == -280)
			{
				tipVisible = false;
				TextPager.reset();
				// The answer is acted on only after the box has fully slid out, at f = 9.
				if(selection == 0)
				{
					switchState((byte)4, true);
					resetCamera = true;
					LevelMap.viewX = 0;
					LevelMap.viewY = 0;
				}
				else
				{
					switchState((byte)5, false);
				}
			}
		}
		else
		{
			slideX = 5;
		}

		tipX = slideX + 15;
		tipY = 250;
		int boxX = slideX + LevelMap.viewX;
		int boxY = 240 + LevelMap.viewY;
		drawFrame(boxX, boxY, 230, 70, 3000, false);
		Draw.drawText("确定", boxX + 10, boxY + 70 - 6, 36, 8692394, 3001);
		Draw.drawText("取消", boxX + 230 - 30 - 11, boxY + 70 - 6, 36, 8692394, 3001);
	}

	/**
	 * Sound settings (state 6): shows the on/off state and a volume bar. Rows are chosen by frame
	 * in handleInput, and it returns to prevState.
	 */
	private void paintSoundSettings(Graphics graphics)
	{
		graphics.setFont(font);
		if(loadAnim == null)
		{
			loadAnim = new Sequencer(true, 48, 3500);
			loadAnim.loadResource("load.ani");
		}

		int isOn = 0;
		// Opened from the title it draws over the title art; otherwise over the level, using the
		// in-game frame style.
		if(prevState == 4)
		{
			drawOverlay();
			paintTitleArt(50);
			drawTitleMenu(120, menuY, 4, true);
		}
		else
		{
			isOn = 1;
			world.paint(graphics, false);
		}

		int slideX;
		if(entering)
		{
			++frame;
			slideX = Math.max(240 - frame * frame * frame, 4);
			if(slideX == 4)
			{
				endEnter();
			}
		}
		else if(leaving)
		{
			++frame;
			// frame rises twice per paint here, so the slide takes values 1, 3, 5, 7: -1, -27,
			// -125, then -343 clamps to -230.
			slideX = Math.max(-frame * frame * frame, -230);
			++frame;
			if(slideX == -230)
			{
				switchState(prevState, false);
				return;
			}
		}
		else
		{
			slideX = 4;
		}

		int boxX = slideX + LevelMap.viewX;
		int boxY = 220 + LevelMap.viewY;
		if(isOn != 0)
		{
			drawFrame(boxX, boxY, 232, 85, 3000, false);
			drawDivider(boxX + 9, boxY + 25, 232 - 18, 3000);
			drawDivider(boxX + 9, boxY - 25 + 85, 232 - 18, 3000);
		}
		else
		{
			drawBoxPanel(boxX, boxY, 232, 85, 3000);
			Draw.drawLine(boxX + 9, boxY + 25, boxX + 232 - 9, boxY + 25, 36, 11837049, 3000);
			Draw.drawLine(boxX + 9, boxY - 25 + 85, boxX + 232 - 9, boxY - 25 + 85, 36, 11837049, 3000);
			Draw.drawLine(boxX + (232 >> 1), boxY + 32, boxX + (232 >> 1), boxY + 32 + 13, 20, 11837049, 3000);
		}

		String[] onOff = new String[]{"关", "开"};
		Draw.drawText("音效设置", boxX + (232 >> 1), boxY + 4, 17, isOn != 0 ? 5077899 : 6440732, 3050);
		Draw.drawPart(49, boxX + 38, boxY + 52, 20, 0, 3100);
		Draw.drawText("返回>>", boxX + 192, boxY + 85 - 24, 17, isOn != 0 ? 5077899 : 6440732, 3000);

		for(int idx = 0; idx < 2; ++idx)
		{
			// Bar width scales volume 0 to 100 over the sprite's width less 6. Example: volume 80
			// on a 156-pixel sprite gives 80 * 150 / 100 = 120.
			int barW = MusicPlayer.volume * (Draw.spriteWidth(49) - 6) / 100;
			// Only the label of the current setting is drawn, and the bar only while music is
			// enabled.
			int onIndex = !MusicPlayer.enabled ? 0 : 1;
			loadAnim.setOffset(boxX + (232 >> 1) - 10, boxY + 32 + 13 + 2);
			loadAnim.stepFrame();
			loadAnim.tick();
			if(onIndex == idx)
			{
				Draw.drawText(onOff[idx], boxX + (232 >> 1) + 12, boxY + 32 - 4, 17, onIndex == idx ? (isOn != 0 ? 5077899 : 6440732) : (isOn != 0 ? 10007228 : 12036225), 3050);
			}

			if(onIndex == 1)
			{
				Draw.drawLine(boxX + 41, boxY + 52 + 3, boxX + 41 + barW, boxY + 52 + 3, 20, 16471155, 3200);
			}
		}

	}

	/**
	 * Ranking (state 24): stops music, resets the ranking screen and the sprite cache, then lets
	 * RankScreen paint. Once leaving is set it returns to the title through the loading screen.
	 */
	private void paintRanking(Graphics graphics)
	{
		if(entering)
		{
			requestMusicStop();
			RankScreen.reset("GAME_ID", "CP_ID", "CHANNEL_ID");
			Draw.resetSprites();
			endEnter();
			return;
		}

		if(leaving)
		{
			switchState((byte)4, true);
			return;
		}

		RankScreen.paint(graphics);
	}

	/**
	 * Score submit (state 30): starts the ranking screen with Hero.points and returns to the title
	 * through the loading screen when leaving.
	 */
	private void paintScoreSubmit(Graphics graphics)
	{
		if(entering)
		{
			requestMusicStop();
			RankScreen.start(Hero.points, "GAME_ID", "CP_ID", "CHANNEL_ID");
			Draw.resetSprites();
			endEnter();
			return;
		}

		if(leaving)
		{
			switchState((byte)4, true);
			return;
		}

		RankScreen.paint(graphics);
	}

	/**
	 * Maps this frame's new key press to the current state's action. While paused, any press
	 * resumes play, with music restarting after a 5-tick delay unless the in-game menu is showing.
	 */
	private void handleInput()
	{
		if(paused)
		{
			// The resume key is not passed on to any state.
			if(keysPressed != 0)
			{
				if(MusicPlayer.enabled && state != 5)
				{
					musicDelay = 5;
					requestMusic(MusicPlayer.currentTrack, MusicPlayer.loop);
				}

				paused = false;
			}

			return;
		}

		// Keys are ignored during entry and exit animations.
		if(leaving || entering)
		{
			return;
		}

		switch(state)
		{
		case 3:
			return;
		case 4:
			// Each case compares against one exact flag. This works because keysPressed holds at
			// most one bit.
			switch(keysPressed)
			{
			case 16:
				if(selection > 0)
				{
					--selection;
					return;
				}

				selection = menuIds.length - 1;
				return;
			case 32:
			case 4096:
				// On a save slot, the first entry asks before deleting instead of leaving.
				if(selection == 0 && hasSave)
				{
					switchState((byte)39, false);
					return;
				}

				beginLeave();
				break;
			case 64:
				if(selection < menuIds.length - 1)
				{
					++selection;
					return;
				}

				selection = 0;
				return;
			default:
				break;
			}
			return;
		case 5:
			switch(keysPressed)
			{
			case 4:
				if(selection > 0)
				{
					--selection;
					return;
				}

				selection = menuIds.length - 1;
				return;
			case 32:
			case 4096:
				beginLeave();
				break;
			case 256:
				if(selection < menuIds.length - 1)
				{
					++selection;
					return;
				}

				selection = 0;
				return;
			default:
				break;
			}
			return;
		case 6:
			switch(keysPressed)
			{
			case 4:
				// 4 and 256 switch between the volume row (0) and the other row (1). Volume
				// changes by 20 only on row 0.
				frame = frame == 0 ? 1 : 0;
				return;
			case 16:
				if(frame == 0)
				{
					MusicPlayer.setVolume(-20);
				}
				return;
			case 64:
				if(frame == 0)
				{
					MusicPlayer.setVolume(20);
				}
				return;
			case 256:
				frame = frame == 0 ? 1 : 0;
				return;
			case 8192:
				beginLeave();
				break;
			default:
				break;
			}
			return;
		case 7:
			switch(keysPressed)
			{
			case 4:
				if(tipLine > 1)
				{
					--tipLine;
				}
				return;
			case 32:
			case 4096:
			case 8192:
				beginLeave();
				break;
			case 256:
				if(tipLine < TextPager.getPageCount())
				{
					++tipLine;
				}
				return;
			default:
				break;
			}
			return;
		case 8:
			switch(keysPressed)
			{
			case 4:
				if(tipLine > 1)
				{
					--tipLine;
				}
				return;
			case 256:
				if(tipLine < TextPager.getPageCount())
				{
					++tipLine;
				}
				return;
			case 8192:
				beginLeave();
				break;
			default:
				break;
			}
			return;
		case 10:
			// The world gets the new press, or the held key when there is none, so held keys keep
			// acting in play.
			world.handleKey(keysPressed != 0 ? keysPressed : keysPrev);
			switch(keysPressed)
			{
			case 4096:
				switchState((byte)5, false);
				break;
			default:
				break;
			}
			return;
		case 12:
			switch(keysPressed)
			{
			case 4:
				return;
			case 32:
				// Confirm turns to the next page and closes the box after the last one.
				if(tipLine < TextPager.getPageCount())
				{
					++tipLine;
					return;
				}

				beginLeave();
				break;
			case 4096:
				return;
			default:
				break;
			}
			return;
		case 13:
			switch(keysPressed)
			{
			case 1:
				// frame works as a cursor cycling over 0, 1, 2.
				frame = frame - 1 <= -1 ? 2 : frame - 1;
				return;
			case 2:
				frame = frame + 1 >= 3 ? 0 : frame + 1;
				return;
			case 5:
			case 6:
				switch(frame)
				{
				case 0:
					switchState((byte)9, false);
					return;
				case 1:
					switchState((byte)4, false);
					return;
				case 2:
					switchState((byte)20, false);
					return;
				default:
					return;
				}
			default:
				break;
			}
			return;
		case 15:
		case 19:
			switch(keysPressed)
			{
			case 32:
				beginLeave();
				break;
			default:
				break;
			}
			return;
		case 29:
			switch(keysPressed)
			{
			case 32:
			case 4096:
				MusicPlayer.enabled = true;
				MusicPlayer.volume = 80;
				if(entering)
				{
					endEnter();
					return;
				}

				beginLeave();
				return;
			case 8192:
				MusicPlayer.enabled = false;
				MusicPlayer.volume = 0;
				if(entering)
				{
					endEnter();
					System.out.println("");
					return;
				}

				beginLeave();
				System.out.println("endendend");
				break;
			default:
				break;
			}
			return;
		case 33:
		case 39:
			switch(keysPressed)
			{
			case 32:
			case 4096:
				// The answer is stored in selection, read by the confirm screen when its slide-out
				// ends.
				selection = 0;
				beginLeave();
				return;
			case 8192:
				selection = 1;
				beginLeave();
				break;
			default:
				break;
			}
			return;
		case 36:
			switch(keysPressed)
			{
			case 4:
				if(pageIndex > 0)
				{
					--pageIndex;
				}
				return;
			case 32:
				// Confirm leaves only after a result; back leaves only when opened from the menu.
				if(prevState == 21)
				{
					beginLeave();
				}
				return;
			case 256:
				if(pageIndex < pageCount - 1)
				{
					++pageIndex;
				}
				return;
			case 8192:
				if(prevState == 5)
				{
					beginLeave();
				}
				return;
			default:
				break;
			}
			return;
		case 37:
			if(keysPressed != 0)
			{
				beginLeave();
			}
			return;
		case 40:
			handleShopKey(keysPressed);
			return;
		case 41:
			handleBuyKey(keysPressed);
			break;
		case 100:
			return;
		default:
			break;
		}
	}

	/**
	 * Draws sprite 63 at a fixed offset, and the box under it only when both sizes are
	 * non-negative.
	 */
	private void drawPanel(int x, int y, int w, int h, int depth)
	{
		Draw.drawPart(63, x + 88 + 20, y + 2, 36, 0, 50);
		if(w >= 0 && h >= 0)
		{
			drawBoxPanel(x, y, w, h, depth);
		}
	}

	/**
	 * Four one-pixel borders stepping inwards, then a filled interior one depth lower so it sorts
	 * beneath them.
	 */
	private static void drawBoxPanel(int x, int y, int w, int h, int id)
	{
		Draw.fillRect(x, y, w, h, false, 20, 13107, id);
		Draw.fillRect(x + 1, y + 1, w - 2, h - 2, false, 20, 10854518, id);
		Draw.fillRect(x + 2, y + 2, w - 4, h - 4, false, 20, 11837541, id);
		Draw.fillRect(x + 3, y + 3, w - 6, h - 6, false, 20, 8941366, id);
		Draw.fillRect(x + 4, y + 4, w - 8 + 1, h - 8 + 1, true, 20, 16378822, id - 1);
	}

	/**
	 * Builds a panel from 30-pixel tiles of sprite 5: four corners, top and bottom edges, left and
	 * right sides and a centre fill. The last argument of drawTiles selects the placement used for
	 * right, bottom and bottom-right pieces.
	 */
	private static void drawFrame(int x, int y, int w, int h, int id, boolean flag)
	{
		byte cornerSize = 30;
		// Columns and rows are rounded up. Example w 90, h 147: 3 columns and 5 rows, giving one
		// middle column and three middle rows. The bottom corners at y + 117 overlap the last
		// middle row by 3 pixels.
		int cols = w / 30 + (w % 30 == 0 ? 0 : 1);
		int rowsCount = h / 30 + (h % 30 == 0 ? 0 : 1);
		byte midH = 30;
		// Under 30 pixels high, corners and edges are h / 2 high and the top ornament is dropped.
		// Example: h 20 gives two 10-pixel halves and no middle rows.
		if(h < 30)
		{
			cornerSize = midH = (byte)(h / 2);
			flag = false;
		}

		// Source cells are 30 wide and midH high: corner at (0,0), edge at (30,0), side at (0,30),
		// centre at (30,30).
		byte[][] pieces = new byte[4][];
		byte[] piece0 = new byte[4];
		piece0[2] = 30;
		piece0[3] = midH;
		pieces[0] = piece0;
		byte[] piece1 = new byte[4];
		piece1[0] = 30;
		piece1[2] = 30;
		piece1[3] = midH;
		pieces[1] = piece1;
		byte[] piece2 = new byte[4];
		piece2[1] = 30;
		piece2[2] = 30;
		piece2[3] = midH;
		pieces[2] = piece2;
		pieces[3] = new byte[]{30, 30, 30, midH};

		// The right corner is placed at x + w - 30, so when w is not a multiple of 30 it overlaps
		// the last middle column.
		for(int col = 0; col < cols - 2; ++col)
		{
			Draw.drawTiles(5, x + 30 + col * 30, y, pieces[1], 20, 0, id);
			Draw.drawTiles(5, x + 30 + col * 30, y + h - cornerSize, pieces[1], 20, 2, id);

			for(int row = 0; row < rowsCount - 2; ++row)
			{
				Draw.drawTiles(5, x + 30 + col * 30, y + cornerSize + row * cornerSize, pieces[3], 20, 0, id);
			}
		}

		for(int row = 0; row < rowsCount - 2; ++row)
		{
			Draw.drawTiles(5, x, y + cornerSize + cornerSize * row, pieces[2], 20, 0, id);
			Draw.drawTiles(5, x + w - 30, y + cornerSize + cornerSize * row, pieces[2], 20, 1, id);
		}

		// Corners are queued last, after edges and fill at the same depth.
		Draw.drawTiles(5, x, y, pieces[0], 20, 0, id);
		Draw.drawTiles(5, x, y + h - cornerSize, pieces[0], 20, 2, id);
		Draw.drawTiles(5, x + w - 30, y, pieces[0], 20, 1, id);
		Draw.drawTiles(5, x + w - 30, y + h - cornerSize, pieces[0], 20, 3, id);
		if(flag)
		{
			Draw.drawPart(4, x, y - 7, 20, 0, id + 1);
		}

	}

	/**
	 * Paints the queued sprites in depth order, offset by the view position.
	 */
	private void drawSprites(Graphics graphics)
	{
		sortSprites();

		for(int idx = 0; idx < Draw.spriteCount; ++idx)
		{
			int spriteId = Draw.spriteOrder[idx];
			Draw.paintSprite(graphics, spriteId, LevelMap.viewX, LevelMap.viewY);
		}

	}

	// Insertion sort of the queued sprites by depth.
	private static void sortSprites()
	{
		// Stable insertion sort: the strict less-than keeps equal depths in queue order.
		for(int idx = 1; idx < Draw.spriteCount; ++idx)
		{
			if(Draw.spriteDepth[Draw.spriteOrder[idx]] < Draw.spriteDepth[Draw.spriteOrder[idx - 1]])
			{
				int moving = Draw.spriteOrder[idx];
				int j2 = idx - 1;

				do
				{
					Draw.spriteOrder[j2 + 1] = Draw.spriteOrder[j2];
				}
				while(--j2 >= 0 && Draw.spriteDepth[moving] < Draw.spriteDepth[Draw.spriteOrder[j2]]);

				Draw.spriteOrder[j2 + 1] = moving;
			}
		}

	}

	public final void showNotify()
	{
		if(this.notified)
		{
			this.notified = true;
		}

	}

	/**
	 * On losing the screen: stops music, drops gameplay to the in-game menu, and pauses, so the
	 * next paint shows the press-any-key screen.
	 */
	public final void hideNotify()
	{
		requestMusicStop();
		if(state == 10)
		{
			switchState((byte)5, false);
		}

		this.notified = true;
		this.paused = true;
	}

	/**
	 * Clears input and paints one frame synchronously.
	 */
	public final void refresh()
	{
		clearInput();
		repaintNow();
		this.notified = true;
	}

	/**
	 * serviceRepaints waits for the paint to finish, so the run loop's frame timing includes paint
	 * time.
	 */
	private void repaintNow()
	{
		repaint();
		serviceRepaints();
	}

	/**
	 * Absolute key codes map to single bits. Keypad '0'–'9' (48–57), '*' (42) and '#' (35) each
	 * get a bit. Codes 1 to 5 share the bits of keypad 2, 8, 4, 6 and 5; codes 6 and 7 give 4096
	 * and 8192; any other code gives 0.
	 */
	private static int keyToFlag(int code)
	{
		int flag = 0;
		int result;
		switch(code)
		{
		case 1:
		case 50:
			result = 4;
			break;
		case 2:
		case 56:
			result = 256;
			break;
		case 3:
		case 52:
			result = 16;
			break;
		case 4:
		case 54:
			result = 64;
			break;
		case 5:
		case 53:
			result = 32;
			break;
		case 6:
			result = 4096;
			break;
		case 7:
			result = 8192;
			break;
		case 35:
			result = 2048;
			break;
		case 42:
			result = 1024;
			break;
		case 48:
			result = 1;
			break;
		case 49:
			result = 2;
			break;
		case 51:
			result = 8;
			break;
		case 55:
			result = 128;
			break;
		case 57:
			result = 512;
			break;
		default:
			return flag;
		}

		flag = result;
		return flag;
	}

	/**
	 * Replaces the held flag, so only the latest key is held; an unmapped key clears it.
	 */
	public final void keyPressed(int key)
	{
		showKeyHint = false;
		anyKeyDown = true;
		keysHeld = keyToFlag(Math.abs(key));
	}

	/**
	 * keysReleased is left as it is, so a pending release still applies at the end of the next
	 * frame.
	 */
	private void clearInput()
	{
		keysPrev = 0;
		keysPressed = 0;
		keysHeld = 0;
	}

	/**
	 * Sets up the wipe for the next screen: mode 4 after the loading screen state, 3 otherwise.
	 * The other cases set up the remaining wipe shapes. On 240 x 320, modes 3 and 4 reveal up to
	 * 120 x 160 with steps 9 and 11.
	 */
	private void computeTransition()
	{
		// Reached only when resetCamera is set, which is checked at the start of drawTransition.
		transitionMode = state == 18 ? 4 : 3;
		int stepY;
		switch(transitionMode)
		{
		case 0:
			sliceCount = 4;
			wipeWidth = screenW / sliceCount;
			wipeX = 0;
			wipeHeight = 0;
			wipeY = 0;
			if(screenW == 176)
			{
				wipeStepX = 8;
				return;
			}

			if(screenW == 128)
			{
				wipeStepX = 2;
				return;
			}

			wipeStepX = 3;
			return;
		case 1:
			wipeHeight = screenH >> 2;
			sliceCount = 4;
			wipeY = 0;
			wipeX = 0;
			wipeWidth = 0;
			if(screenW == 176)
			{
				stepY = 8;
				break;
			}

			stepY = screenW == 128 ? 2 : 3;
			break;
		case 2:
			wipeWidth = screenW >> 1;
			wipeHeight = screenH >> 1;
			wipeX = 0;
			wipeY = 0;
			sliceCount = 2;
			if(screenW == 176)
			{
				wipeStepX = 11;
				stepY = 13;
				break;
			}

			if(screenW == 128)
			{
				wipeStepX = 4;
				stepY = 4;
				break;
			}

			wipeStepX = 8;
			stepY = 9;
			break;
		case 3:
		case 4:
			wipeWidth = screenW >> 1;
			wipeHeight = screenH >> 1;
			wipeX = 0;
			wipeY = 0;
			if(screenW == 176)
			{
				wipeStepX = 9;
				stepY = 11;
				break;
			}

			if(screenW == 128)
			{
				wipeStepX = 4;
				stepY = 4;
				break;
			}

			wipeStepX = 9;
			stepY = 11;
			break;
		case 5:
		case 6:
			wipeX = 0;
			wipeWidth = screenW;
			if(screenW == 176)
			{
				wipeStepX = 16;
				return;
			}

			if(screenW == 128)
			{
				wipeStepX = 16;
				return;
			}

			wipeStepX = 16;
			return;
		case 7:
		case 8:
			wipeY = 0;
			wipeHeight = screenH;
			stepY = 16;
			break;
		case 9:
		case 10:
			wipeY = 0;
			wipeHeight = halfScreenH;
			stepY = 8;
			break;
		case 11:
		case 12:
			wipeX = 0;
			wipeWidth = halfScreenW;
			wipeStepX = 8;
			return;
		case 13:
		case 14:
			wipeX = 0;
			wipeY = 0;
			wipeWidth = halfScreenW;
			wipeHeight = halfScreenH;
			if(screenW == 176)
			{
				wipeStepX = 11;
				stepY = 13;
				break;
			}

			if(screenW == 128)
			{
				wipeStepY = 8;
				wipeStepX = 8;
				return;
			}

			wipeStepX = 11;
			stepY = 13;
			break;
		case 15:
		case 16:
		case 17:
		case 18:
			wipeX = 0;
			wipeY = 0;
			wipeWidth = screenW;
			wipeHeight = screenH;
			if(screenW == 176)
			{
				wipeStepX = 11;
				stepY = 13;
				break;
			}

			if(screenW == 128)
			{
				wipeStepY = 8;
				wipeStepX = 8;
				return;
			}

			wipeStepX = 11;
			stepY = 13;
			break;
		case 19:
			wipeX = 0;
			wipeWidth = screenW;
			wipeHeight = screenH >> 2;
			barCount = 4;
			if(screenW == 176)
			{
				wipeStepX = 22;
				return;
			}

			if(screenW == 128)
			{
				wipeStepX = 8;
				return;
			}

			wipeStepX = 8;
			return;
		case 20:
			wipeY = 0;
			wipeHeight = screenH;
			wipeWidth = screenW >> 2;
			barCountV = 4;
			if(screenW == 176)
			{
				stepY = 26;
				break;
			}

			stepY = 8;
			break;
		default:
			return;
		}

		// Cases that return early leave wipeStepY unchanged.
		wipeStepY = stepY;
	}

	/**
	 * Paints the sprite queue through the current wipe and advances it one step. Each step grows
	 * by one more pixel than the last, and once the revealed size reaches its limit the mode drops
	 * to -1.
	 */
	private void drawTransition(Graphics graphics)
	{
		// The frame that sets up the wipe paints no queued sprites.
		if(resetCamera)
		{
			computeTransition();
			resetCamera = false;
			return;
		}

		graphics.setClip(0, 0, screenW, screenH);
		switch(transitionMode)
		{
		// No wipe: the clip window is the full screen and the queue is painted once.
		case -1:
			clipX = 0;
			clipY = 0;
			clipW = 240;
			clipH = 320;
			drawSprites(graphics);
			return;
		case 0:
			if(wipeX < wipeWidth)
			{
				// Four vertical slices grow side by side; the queue is painted once per slice.
				wipeX += wipeStepX++;
				int col = sliceCount;

				while(--col >= 0)
				{
					clipX = col * wipeWidth;
					clipY = 0;
					clipW = wipeX;
					clipH = screenH;
					graphics.setClip(col * wipeWidth, 0, wipeX, screenH);
					drawSprites(graphics);
					graphics.setClip(0, 0, screenW, screenH);
				}

				return;
			}
			break;
		case 1:
			if(wipeY < wipeHeight)
			{
				wipeY += wipeStepY++;
				int row = sliceCount;

				while(--row >= 0)
				{
					clipX = 0;
					clipY = row * wipeHeight;
					clipW = screenW;
					clipH = wipeY;
					graphics.setClip(0, row * wipeHeight, screenW, wipeY);
					drawSprites(graphics);
					graphics.setClip(0, 0, screenW, screenH);
				}

				return;
			}
			break;
		case 2:
			if(wipeY < wipeHeight)
			{
				wipeY += wipeStepY++;
				wipeX += wipeStepX++;
				int row = sliceCount;

				while(--row >= 0)
				{
					int col = sliceCount;

					while(--col >= 0)
					{
						clipX = col * wipeWidth;
						clipY = row * wipeHeight;
						clipW = wipeX;
						clipH = wipeY;
						graphics.setClip(col * wipeWidth, row * wipeHeight, wipeX, wipeY);
						drawSprites(graphics);
						graphics.setClip(0, 0, screenW, screenH);
					}
				}

				return;
			}
			break;
		case 3:
			if(wipeY < wipeHeight)
			{
				wipeY += wipeStepY++;
				wipeX += wipeStepX++;
				clipX = halfScreenW - wipeX;
				clipY = halfScreenH - wipeY;
				clipW = wipeX << 1;
				clipH = wipeY << 1;
				// Mode 3 grows a box from the centre. On 240 x 320, wipeY takes 11, 23, 36, 50,
				// 65, 81, 98, 116, 135, 155, 176; the 12th frame finds it past 160 and ends the
				// wipe.
				graphics.setClip(halfScreenW - wipeX, halfScreenH - wipeY, wipeX << 1, wipeY << 1);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 4:
			// Mode 4 reveals four strips from the edges inwards: top, bottom, left and right. The
			// queue is painted once per strip.
			if(wipeY < wipeHeight)
			{
				wipeY += wipeStepY++;
				wipeX += wipeStepX++;
				clipX = 0;
				clipY = 0;
				clipW = screenW;
				clipH = wipeY;
				graphics.setClip(0, 0, screenW, wipeY);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				clipX = 0;
				clipY = screenH - wipeY;
				clipW = screenW;
				clipH = wipeY;
				graphics.setClip(0, screenH - wipeY, screenW, wipeY);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				clipX = 0;
				clipY = wipeY;
				clipW = wipeX;
				// Shift binds looser than minus, so this is (halfScreenH - wipeY) * 2, the height
				// between the top and bottom strips.
				clipH = halfScreenH - wipeY << 1;
				graphics.setClip(0, wipeY, wipeX, halfScreenH - wipeY << 1);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				clipX = screenW - wipeX;
				clipY = wipeY;
				clipW = wipeX;
				clipH = halfScreenH - wipeY << 1;
				graphics.setClip(screenW - wipeX, wipeY, wipeX, halfScreenH - wipeY << 1);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 5:
			if(wipeX < wipeWidth)
			{
				wipeX += wipeStepX++;
				clipX = 0;
				clipY = 0;
				clipW = wipeX;
				clipH = screenH;
				graphics.setClip(0, 0, wipeX, screenH);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 6:
			if(wipeX < wipeWidth)
			{
				wipeX += wipeStepX++;
				clipX = screenW - wipeX;
				clipY = 0;
				clipW = wipeX;
				clipH = screenH;
				graphics.setClip(screenW - wipeX, 0, wipeX, screenH);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 7:
			if(wipeY < wipeHeight)
			{
				wipeY += wipeStepY++;
				clipX = 0;
				clipY = 0;
				clipW = screenW;
				clipH = wipeY;
				graphics.setClip(0, 0, screenW, wipeY);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 8:
			if(wipeY < wipeHeight)
			{
				wipeY += wipeStepY++;
				clipX = 0;
				clipY = screenH - wipeY;
				clipW = screenW;
				clipH = wipeY;
				graphics.setClip(0, screenH - wipeY, screenW, wipeY);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 9:
			if(wipeY < wipeHeight)
			{
				wipeY += wipeStepY++;
				clipX = 0;
				clipY = 0;
				clipW = screenW;
				clipH = wipeY;
				graphics.setClip(0, 0, screenW, wipeY);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				clipX = 0;
				clipY = screenH - wipeY;
				clipW = screenW;
				clipH = wipeY;
				graphics.setClip(0, screenH - wipeY, screenW, wipeY);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 10:
			if(wipeY < wipeHeight)
			{
				wipeY += wipeStepY++;
				clipX = 0;
				clipY = wipeHeight - wipeY;
				clipW = screenW;
				clipH = wipeY << 1;
				graphics.setClip(0, wipeHeight - wipeY, screenW, wipeY << 1);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 11:
			if(wipeX < wipeWidth)
			{
				wipeX += wipeStepX++;
				clipX = 0;
				clipY = 0;
				clipW = wipeX;
				clipH = screenH;
				graphics.setClip(0, 0, wipeX, screenH);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				clipX = screenW - wipeX;
				clipY = 0;
				clipW = wipeX;
				clipH = screenH;
				graphics.setClip(screenW - wipeX, 0, wipeX, screenH);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 12:
			if(wipeX < wipeWidth)
			{
				wipeX += wipeStepX++;
				clipX = wipeWidth - wipeX;
				clipY = 0;
				clipW = wipeX << 1;
				clipH = screenH;
				graphics.setClip(wipeWidth - wipeX, 0, wipeX << 1, screenH);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 13:
			if(wipeY < wipeHeight)
			{
				wipeY += wipeStepY++;
				wipeX += wipeStepX++;
				clipX = 0;
				clipY = wipeHeight - wipeY;
				clipW = screenW;
				clipH = wipeY << 1;
				graphics.setClip(0, wipeHeight - wipeY, screenW, wipeY << 1);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				clipX = wipeWidth - wipeX;
				clipY = 0;
				clipW = wipeX << 1;
				clipH = wipeHeight - wipeY;
				graphics.setClip(wipeWidth - wipeX, 0, wipeX << 1, wipeHeight - wipeY);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				clipX = wipeWidth - wipeX;
				clipY = wipeHeight + wipeY;
				clipW = wipeX << 1;
				clipH = wipeHeight - wipeY;
				graphics.setClip(wipeWidth - wipeX, wipeHeight + wipeY, wipeX << 1, wipeHeight - wipeY);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 14:
			if(wipeX < wipeWidth)
			{
				wipeY += wipeStepY++;
				wipeX += wipeStepX++;
				int w1 = wipeX;
				int h1 = wipeY;
				clipX = 0;
				clipY = 0;
				clipW = w1;
				clipH = h1;
				graphics.setClip(0, 0, w1, h1);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				clipX = 0;
				clipY = screenH - wipeY;
				clipW = w1;
				clipH = h1;
				graphics.setClip(0, screenH - wipeY, w1, h1);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				clipX = screenW - wipeX;
				clipY = 0;
				clipW = w1;
				clipH = h1;
				graphics.setClip(screenW - wipeX, 0, w1, h1);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenW);
				clipX = screenW - wipeX;
				clipY = screenH - wipeY;
				clipW = w1;
				clipH = h1;
				graphics.setClip(screenW - wipeX, screenH - wipeY, w1, h1);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 15:
			if(wipeY < wipeHeight)
			{
				wipeY += wipeStepY++;
				wipeX += wipeStepX++;
				clipX = 0;
				clipY = screenH - wipeY;
				clipW = wipeX;
				clipH = wipeY;
				graphics.setClip(0, screenH - wipeY, wipeX, wipeY);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 16:
			if(wipeY < wipeHeight)
			{
				wipeY += wipeStepY++;
				wipeX += wipeStepX++;
				clipX = wipeWidth - wipeX;
				clipY = wipeHeight - wipeY;
				clipW = wipeX;
				clipH = wipeY;
				graphics.setClip(wipeWidth - wipeX, wipeHeight - wipeY, wipeX, wipeY);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 17:
			if(wipeY < wipeHeight)
			{
				wipeY += wipeStepY++;
				wipeX += wipeStepX++;
				clipX = 0;
				clipY = 0;
				clipW = wipeX;
				clipH = wipeY;
				graphics.setClip(0, 0, wipeX, wipeY);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 18:
			if(wipeY < wipeHeight)
			{
				wipeY += wipeStepY++;
				wipeX += wipeStepX++;
				clipX = screenW - wipeX;
				clipY = 0;
				clipW = wipeX;
				clipH = wipeY;
				graphics.setClip(screenW - wipeX, 0, wipeX, wipeY);
				drawSprites(graphics);
				graphics.setClip(0, 0, screenW, screenH);
				return;
			}
			break;
		case 19:
			// Mode 19 reveals horizontal bars, even ones from the left and odd ones from the
			// right.
			if(wipeX < wipeWidth)
			{
				wipeX += wipeStepX++;
				int bar = barCount;

				while(--bar >= 0)
				{
					Graphics clipGraphics;
					int offX;
					if((bar & 1) == 0)
					{
						clipX = 0;
						clipY = bar * wipeHeight;
						clipW = wipeX;
						clipH = wipeHeight;
						clipGraphics = graphics;
						offX = 0;
					}
					else
					{
						clipX = screenW - wipeX;
						clipY = bar * wipeHeight;
						clipW = wipeX;
						clipH = wipeHeight;
						clipGraphics = graphics;
						offX = screenW - wipeX;
					}

					clipGraphics.setClip(offX, bar * wipeHeight, wipeX, wipeHeight);
					drawSprites(graphics);
					graphics.setClip(0, 0, screenW, screenH);
				}

				return;
			}
			break;
		case 20:
			// Mode 20 reveals vertical bars, even ones from the top and odd ones from the bottom.
			if(wipeY < wipeHeight)
			{
				wipeY += wipeStepY++;
				int barV = barCountV;

				while(--barV >= 0)
				{
					Graphics clipGraphics;
					int offX;
					int offY;
					if((barV & 1) == 0)
					{
						clipX = barV * wipeWidth;
						clipY = 0;
						clipW = wipeWidth;
						clipH = wipeY;
						clipGraphics = graphics;
						offX = barV * wipeWidth;
						offY = 0;
					}
					else
					{
						clipX = barV * wipeWidth;
						clipY = wipeHeight - wipeY;
						clipW = wipeWidth;
						clipH = wipeY;
						clipGraphics = graphics;
						offX = barV * wipeWidth;
						offY = wipeHeight - wipeY;
					}

					clipGraphics.setClip(offX, offY, wipeWidth, wipeY);
					drawSprites(graphics);
					graphics.setClip(0, 0, screenW, screenH);
				}

				return;
			}
			break;
		default:
			return;
		}

		// Reached when the active mode has finished its reveal, returning to unclipped painting.
		transitionMode = -1;
	}

	/**
	 * Requests a track for the loop thread to play, replacing any pending stop.
	 */
	private void requestMusic(int track, boolean loop)
	{
		musicPlayPending = true;
		musicStopPending = false;
		this.pendingTrack = track;
		this.pendingLoop = loop;
	}

	/**
	 * Requests a stop, replacing any pending play.
	 */
	private void requestMusicStop()
	{
		musicPlayPending = false;
		musicStopPending = true;
	}

	/**
	 * Game loop: repaint synchronously, busy-wait with yields until frameDelay has passed since
	 * the frame began, advance tick, then act on the music requests. After running is cleared it
	 * exits the application.
	 */
	public final void run()
	{
		Thread.yield();

		while(running)
		{
			long l1 = System.currentTimeMillis();
			repaintNow();
			// Waits only for what is left of the frame. If paint took longer than frameDelay the
			// next frame starts at once.
			for(; System.currentTimeMillis() - l1 < frameDelay; Thread.yield())
			{
				;
			}

			// tick is a byte wrapped after 100, so it never reaches the byte limit.
			++tick;
			if(tick > 100)
			{
				tick = 0;
			}

			// While musicDelay counts down, the play request is held and re-armed, so playback
			// starts only when it reaches 0. Resuming from pause uses this for a 5-tick delay.
			if(musicDelay > 0)
			{
				--musicDelay;
				musicPlayPending = true;
			}

			// The request flags are serviced here on the loop thread: musicPlayPending plays
			// pendingTrack, musicStopPending stops the music. Each setter clears the other flag, so
			// the latest request wins.
			if(musicPlayPending && musicDelay == 0)
			{
				MusicPlayer.playTrack(pendingTrack, pendingLoop);
				musicPlayPending = false;
				musicStopPending = false;
			}

			if(musicStopPending)
			{
				MusicPlayer.stopMusic();
				musicPlayPending = false;
				musicStopPending = false;
			}
		}

		// Runs after the loop ends.
		try
		{
			GameMidlet.exitApp();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Opens text box sub in gameplay. switchState sets entering back to true, so the box still
	 * plays its opening.
	 */
	public static void enterSubScreen(int sub)
	{
		frame = 0;
		subScreen = (byte)sub;
		leaving = false;
		entering = false;
		switchState((byte)12, false);
	}

	/**
	 * Shop (state 40): lists four items, or a yes/no prompt for the chosen one. It slides in and
	 * out like the other panels and returns to prevState.
	 */
	private void paintShop(Graphics graphics)
	{
		world.paint(graphics, false);
		int slideX;
		if(entering)
		{
			++frame;
			slideX = Math.max(240 - frame * frame * frame, 5);
			if(slideX == 5)
			{
				endEnter();
			}
		}
		else if(leaving)
		{
			++frame;
			slideX = Math.max(-frame * frame * frame, -228);
			if(slideX == -228)
			{
				shopCursor = 0;
				switchState(prevState, false);
				shopOpen = false;
				tipVisible = false;
				TextPager.reset();
			}
		}
		else
		{
			slideX = 5;
		}

		tipX = slideX + 10;
		tipY = 43;
		int boxX = slideX + LevelMap.viewX;
		int boxY = 5 + LevelMap.viewY;
		drawFrame(boxX, boxY, 230, 300, 3000, false);
		drawDivider(boxX + 9, boxY + 33, 230 - 18, 3000);
		drawDivider(boxX + 9, boxY - 22 + 300, 230 - 18, 3000);
		// While a prompt is open only the answer labels are drawn; the prompt text itself is the
		// tip.
		if(shopOpen)
		{
			Draw.drawText("<<是", boxX + 20, boxY + 300 - 28 + 7, 17, 5077899, 3000);
			Draw.drawText("否>>", boxX + 192, boxY + 300 - 28 + 7, 17, 5077899, 3000);
		}
		else
		{
			Draw.drawText("商店购买", boxX + 115, boxY + 5, 17, 5077899, 3000);
			Draw.drawText("返回>>", boxX + 192, boxY + 300 - 28 + 7, 17, 5077899, 3000);
			Draw.drawSprite(2, boxX + 115, boxY + 27, 0, 0, 5, 3, 20, 0, 3001);
			Draw.drawSprite(2, boxX + 115, boxY + 300 - 18, 0, 0, 5, 3, 20, 2, 3001);

			for(int idx = 0; idx < shopItems.length; ++idx)
			{
				Draw.drawText(shopItems[idx], boxX + 115, boxY + 5 + 50 + idx * 20, 17, shopCursor == idx ? 5077899 : 10007228, 3001);
			}

		}
	}

	/**
	 * Shop input on three levels: browsing the list, answering a purchase prompt, and reading a
	 * bought tip.
	 */
	private void handleShopKey(int key)
	{
		if(shopOpen)
		{
			// While a bought tip is shown, 4 and 256 turn its pages; confirm or back closes tip
			// and prompt.
			if(shopConfirming)
			{
				switch(key)
				{
				case 4:
					if(tipLine > 1)
					{
						--tipLine;
						return;
					}
					break;
				case 32:
				case 4096:
				case 8192:
					tipVisible = false;
					TextPager.reset();
					shopOpen = false;
					shopConfirming = false;
					break;
				case 256:
					if(tipLine < TextPager.getPageCount())
					{
						++tipLine;
						return;
					}
					break;
				default:
					break;
				}

				return;
			}

			// Confirming on the prompt sends a purchase message unless the item is already owned.
			switch(key)
			{
			case 32:
			case 4096:
				switch(shopCursor)
				{
				// An owned tip is shown again without a new message; an opened switch or owned key
				// shows a notice and leaves the shop.
				case 0:
					if(tipPurchased)
					{
						TextPager.setText(tipTexts[Level.stage]);
						TextPager.layout(font, 3, 210, 270);
						shopConfirming = true;
						return;
					}
					break;
				case 1:
					if(switchOpened)
					{
						TextPager.setText("已经开启");
						TextPager.layout(font, 3, 210, 250);
						beginLeave();
						return;
					}
					break;
				case 2:
					if(Hero.skipIntro)
					{
						TextPager.setText("已经拥有");
						TextPager.layout(font, 3, 210, 250);
						beginLeave();
						return;
					}
					break;
				default:
					break;
				}

				purchaseToggle = !purchaseToggle;
				// Nothing changes if sending fails: the prompt stays open for another try or the
				// back key.
				if(sendSms(smsBodyA, smsNumberA))
				{
					switch(shopCursor)
					{
					case 0:
						TextPager.setText(tipTexts[Level.stage]);
						TextPager.layout(font, 3, 210, 270);
						shopConfirming = true;
						tipPurchased = true;
						return;
					case 1:
						switchOpened = true;
						break;
					case 2:
						Hero.skipIntro = true;
						break;
					case 3:
						Level level = world;
						// A bought life sets both player health and level energy to 100.
						world.player.health = 100;
						level.energy = 100;
						break;
					default:
						break;
					}

					// Every success except the tip shows a notice and leaves the shop.
					TextPager.setText("购买成功");
					TextPager.layout(font, 3, 210, 250);
					beginLeave();
					return;
				}
				break;
			// Back closes the prompt and returns to the list.
			case 8192:
				tipVisible = false;
				TextPager.reset();
				shopOpen = false;
				break;
			default:
				break;
			}

			return;
		}

		switch(key)
		{
		case 4:
			// Moves up with wrap: from 0, (4) - 1 gives 3.
			shopCursor = (shopCursor - 1 < 0 ? shopItems.length : shopCursor) - 1;
			break;
		case 32:
		case 4096:
			shopOpen = true;
			tipLine = 1;
			tipVisible = true;
			tipColor = 8692394;
			TextPager.setText(purchaseDescs[shopCursor]);
			// An owned tip shows a notice in place of the price prompt. Confirming it then shows
			// the tip without sending.
			if(shopCursor == 0 && tipPurchased)
			{
				TextPager.setText("已经购买");
			}

			TextPager.layout(font, 3, 210, 250);
			break;
		case 256:
			// Moves down with wrap through the four entries.
			shopCursor = ++shopCursor % shopItems.length;
			break;
		case 8192:
			beginLeave();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends body as a text message to number through the Wireless Messaging API and reports
	 * whether send returned without an exception. The connection is closed whatever the outcome.
	 */
	private static boolean sendSms(String body, String number)
	{
		System.out.println("send message  : " + body);
		System.out.println("phoneNumber:" + number);
		boolean ok = true;
		MessageConnection msgConn = null;

		try
		{
			String address = "sms://" + number;
			msgConn = (MessageConnection)Connector.open(address);
			TextMessage message = (TextMessage)msgConn.newMessage("text");
			message.setAddress(address);
			message.setPayloadText(body);
			msgConn.send(message);
		}
		catch(Exception var8)
		{
			// Any failure, from opening to sending, counts as not sent.
			ok = false;
		}
		finally
		{
			// A failure while closing is printed and does not change the result.
			if(msgConn != null)
			{
				try
				{
					msgConn.close();
				}
				catch(IOException var7)
				{
					IOException e1 = var7;
					e1.printStackTrace();
				}
			}
		}

		return ok;
	}

	/**
	 * After a won stage: stage 1 or 4 without its unlock flag goes to the purchase prompt (state
	 * 41); everything else goes to the result screen (state 21).
	 */
	private static void resumeStep()
	{
		byte nextState;
		// purchased[0] guards stage 1 and purchased[1] guards stage 4.
		if(1 == Level.stage && !purchased[0])
		{
			System.out.println("ST_RANK_WIN~~GameEngine.gameRank" + Level.stage);
			nextState = 41;
		}
		else if(4 == Level.stage && !purchased[1])
		{
			System.out.println("ST_RANK_WIN~~GameEngine.gameRank" + Level.stage);
			nextState = 41;
		}
		else
		{
			nextState = 21;
		}

		switchState(nextState, false);
	}

	/**
	 * Purchase prompt keys: confirm sends the unlock message and, on success, sets the current
	 * stage's flag, stores it and leaves to the result screen. Back returns to the title through
	 * the loading screen.
	 */
	private void handleBuyKey(int key)
	{
		switch(key)
		{
		case 32:
		case 4096:
			if(sendSms(smsBodyB, smsNumberB))
			{
				TextPager.setText("购买成功");
				TextPager.layout(font, 3, 210, 250);
				// Only stages 1 and 4 have a flag; other stages store the flags unchanged.
				if(1 == Level.stage)
				{
					purchased[0] = true;
				}

				if(4 == Level.stage)
				{
					purchased[1] = true;
				}

				// Saved in record 1, separate from the progress record written by saveProgress.
				savePurchases();
				beginLeave();
				return;
			}
			break;
		case 8192:
			tipVisible = false;
			TextPager.reset();
			// The view is reset and a wipe requested before leaving gameplay for the title.
			resetCamera = true;
			LevelMap.viewX = 0;
			LevelMap.viewY = 0;
			switchState((byte)4, true);
			break;
		default:
			break;
		}

	}

	/**
	 * Purchase prompt (state 41): shows the unlock offer over the level. Its answer comes from
	 * handleBuyKey, and after sliding out it continues to the result screen.
	 */
	private void paintPurchasePrompt(Graphics graphics)
	{
		world.paint(graphics, false);
		int slideX;
		if(entering)
		{
			if(frame == 0)
			{
				tipLine = 1;
				tipVisible = true;
				tipColor = 8692394;
				TextPager.setText("只需支付信息费2元/次(不含通信费)就可进行下一关的游戏,是否购买");
				TextPager.layout(font, 3, 210, 250);
			}

			++frame;
			slideX = Math.max(240 - frame * frame * frame, 5);
			if(slideX == 5)
			{
				endEnter();
			}
		}
		else if(leaving)
		{
			++frame;
			slideX = Math.max(-frame * frame * frame, -228);
			if(slideX == -228)
			{
				shopCursor = 0;
				// Both a completed purchase and any other exit through leaving lead to the result
				// screen.
				switchState((byte)21, false);
				tipVisible = false;
				TextPager.reset();
			}
		}
		else
		{
			slideX = 5;
		}

		tipX = slideX + 10;
		tipY = 43;
		int boxX = slideX + LevelMap.viewX;
		int boxY = 5 + LevelMap.viewY;
		drawFrame(boxX, boxY, 230, 300, 3000, false);
		drawDivider(boxX + 9, boxY + 33, 230 - 18, 3000);
		drawDivider(boxX + 9, boxY - 22 + 300, 230 - 18, 3000);
		Draw.drawText("<<是", boxX + 20, boxY + 300 - 28 + 7, 17, 5077899, 3000);
		Draw.drawText("否>>", boxX + 192, boxY + 300 - 28 + 7, 17, 5077899, 3000);
	}
}
