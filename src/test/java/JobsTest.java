/*
 * Plays one long session of the game through MicroEmulator, where each test starts in the state
 * the one before it left. The tests run in name order, t01 to t15, and Game.start launches the
 * MIDlet only once, so the order of the tests must be kept. Each test drives input with key
 * presses or by setting fields by reflection, then reads game statics by name, so renamed fields
 * break the tests. States are the numbers in GameCanvas.state, for example 4 for the title menu
 * and 10 for play, and waits time out with an AssertionError.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of shared/jobs.md, on one running game from its real start, in the order a
 * player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	// Title menu entries without a save: new game, web, ranking, help, sound, about, exit.
	static final int NEW = 0, WEB = 1, RANKING = 2, HELP = 3, SOUND = 4, ABOUT = 5, EXIT = 6;

	@BeforeClass
	public static void start() throws Exception {
		// Later calls return at once, so every test shares this one game.
		Game.start();
	}

	/** Moves the title cursor to the entry and chooses it. */
	static void choose(int entry, int wanted) throws Exception {
		// Up to 15 s for the title, then settle so the key presses are not lost while a screen
		// slides.
		Game.await(4, 15000);
		Game.settle();
		// RIGHT wraps from the last entry to the first, as t02 checks, so any entry is reached.
		while (Game.num("GameCanvas", "selection") != entry) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE);
		Game.await(wanted, 10000);
	}

	@Test
	public void t01Job1StartSoundPromptLogoIntroTitle() throws Exception {
		// State 0 takes FIRE to turn music on, then the logo (3) and the title (4) follow by
		// themselves.
		Game.await(0, 5000);
		Game.press(Game.FIRE);
		assertTrue(Game.num("MusicPlayer", "enabled") == 1);
		assertEquals(5, Game.num("MusicPlayer", "currentTrack"));// logosound.mid
		Game.await(3, 15000);
		Game.await(4, 15000);
	}

	@Test
	public void t02Job2TitleMenuWrapsAndOpensEachScreen() throws Exception {
		Game.await(4, 15000);
		Thread.sleep(300);
		// LEFT from the first entry wraps to the last, and RIGHT wraps back.
		Game.press(Game.LEFT);
		assertEquals(EXIT, Game.num("GameCanvas", "selection"));
		Game.press(Game.RIGHT);
		assertEquals(NEW, Game.num("GameCanvas", "selection"));

		choose(HELP, 7);

		Game.press(Game.DOWN);
		assertEquals(2, Game.num(Game.canvas(), "tipLine"));
		Game.press(Game.UP);
		assertEquals(1, Game.num(Game.canvas(), "tipLine"));
		// SOFT_R is pressed again until the title shows, up to ten times, since one press may land
		// during a slide.
		Game.pressUntil(Game.SOFT_R, 4, 10);

		choose(ABOUT, 8);

		Game.pressUntil(Game.SOFT_R, 4, 10);

		choose(SOUND, 6);
		int volume = Game.num("MusicPlayer", "volume");
		Game.press(Game.LEFT);
		// Each LEFT lowers the volume by 20. Music stays enabled while the volume is 20 or more,
		// and the player is released once it falls below that.
		assertEquals(volume - 20, Game.num("MusicPlayer", "volume"));
		while (Game.num("MusicPlayer", "volume") >= 20) {
			assertTrue(Game.num("MusicPlayer", "enabled") == 1);
			Game.press(Game.LEFT);
		}
		assertFalse(Game.num("MusicPlayer", "enabled") == 1);
		assertNull(Game.get("MusicPlayer", "player"));
		// One RIGHT turns the music back on; three more raise the volume again, so the title has
		// music in later tests.
		Game.press(Game.RIGHT);
		assertTrue(Game.num("MusicPlayer", "enabled") == 1);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		Game.pressUntil(Game.SOFT_R, 4, 10);

		choose(WEB, 42);
		assertTrue(Game.num(Game.canvas(), "dialogOpen") == 1);
		Game.pressUntil(Game.SOFT_R, 4, 5);
		choose(EXIT, 20);
		Game.pressUntil(Game.SOFT_R, 4, 5);
		assertFalse(Game.num(Game.canvas(), "dialogOpen") == 1);
	}

	@Test
	public void t03Job2dRankingQueriesPagesAndShowsErrors() throws Exception {
		// With the score server stopped the query must fail: the loop waits up to 30 s for
		// errorCode, which should be 1.
		Game.server(false);
		choose(RANKING, 24);
		Game.press(Game.SOFT_L);
		for (int i = 0; i < 300 && Game.num("RankScreen", "errorCode") == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, Game.num("RankScreen", "errorCode"));// 网络故障
		Game.press(Game.FIRE);
		// FIRE on the error goes back to the title and clears errorCode.
		Game.await(4, 10000);
		assertEquals(0, Game.num("RankScreen", "errorCode"));

		Game.server(true);
		choose(RANKING, 24);
		query();
		assertTrue(Game.num("RankScreen", "serverEmpty") == 1);
		Game.pressUntil(Game.SOFT_R, 4, 10);

		// Uploads 100 scores, p1 to p100 with 10 to 1000 points, so the best row holds 1000.
		for (int i = 1; i <= 100; i++) {
			new java.net.URL("http://127.0.0.1:" + Game.serverPort + "/integral/?type=upload&realname=p" + i
					+ "&gameid=GAME_ID&cmode=CHANNEL_ID&integral=" + i * 10 + "&pagesize=5&proid=CP_ID&mobile=1").openStream().close();
		}
		choose(RANKING, 24);
		query();
		int rows = Game.num("RankScreen", "rowsPerPage");
		// The first query fills five pages of rowsPerPage rows.
		assertEquals(rows * 5, ((java.util.Vector<?>) Game.get("RankScreen", "rankList")).size());
		assertEquals("1000", ((String[]) ((java.util.Vector<?>) Game.get("RankScreen", "rankList")).get(0))[2]);
		for (int page = 2; page <= 6; page++) {
			Game.press(Game.DOWN);
			awaitScreen(0);
			assertEquals(page, Game.num("RankScreen", "currentPage"));
		}
		// Going to page 6 passes the five pages first loaded, so the list grows to ten pages,
		// capped at the 100 uploaded rows.
		assertEquals(Math.min(100, rows * 10), ((java.util.Vector<?>) Game.get("RankScreen", "rankList")).size());
		Game.press(Game.UP);
		assertEquals(5, Game.num("RankScreen", "currentPage"));
		Game.pressUntil(Game.SOFT_R, 4, 10);
	}

	/** Left soft on the ranking screen, then waits for the reply. */
	static void query() throws Exception {
		Game.press(Game.SOFT_L);
		awaitScreen(0);
		assertEquals(0, Game.num("RankScreen", "errorCode"));
	}

	static void awaitScreen(int screen) throws Exception {
		// Up to 15 s for the ranking screen to reach the wanted sub-state.
		for (int i = 0; i < 300 && Game.num("RankScreen", "screenState") != screen; i++) {
			Thread.sleep(50);
		}
		assertEquals(screen, Game.num("RankScreen", "screenState"));
	}

	@Test
	public void t04Job2aNewGameStoryLoadingPreviewPlay() throws Exception {
		// 35 is the story; FIRE is pressed up to 60 times to page through it, then loading may
		// take up to 60 s before play (10).
		choose(NEW, 35);
		for (int i = 0; i < 60 && Game.state() == 35; i++) {
			Game.press(Game.FIRE);
		}
		Game.await(10, 60000);
		assertEquals(0, Game.num("Level", "stage"));
		assertNotNull(Game.hero());
	}

	@Test
	public void t05Job8PauseDropsPlayToMenuUntilAKey() throws Exception {
		Game.await(10, 5000);
		org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(Game.midlet);
		// The platform pause must leave play for the menu (5), set paused and release the music
		// player.
		access.pauseApp();// the platform pauses the MIDlet, as on an incoming call
		Thread.sleep(500);
		assertEquals("1 5", Game.num(Game.canvas(), "paused") + " " + Game.state());
		assertNull(Game.get("MusicPlayer", "player"));
		access.startApp();
		// After startApp one key press clears paused; the cursor is then moved to entry 0 to
		// resume.
		Game.press(Game.DOWN);
		assertFalse(Game.num(Game.canvas(), "paused") == 1);
		while (Game.num("GameCanvas", "selection") != 0) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);// resume
		Game.await(10, 5000);

		javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(Game.midlet);
		// Hiding the canvas behind another Displayable must pause the game the same way, and
		// showing the canvas again keeps it paused until a key.
		display.setCurrent(new javax.microedition.lcdui.Form("other"));
		Thread.sleep(500);
		assertTrue(Game.num(Game.canvas(), "paused") == 1);
		assertEquals(5, Game.state());
		assertNull(Game.get("MusicPlayer", "player"));
		display.setCurrent((javax.microedition.lcdui.Displayable) Game.canvas());
		Thread.sleep(500);
		assertTrue(Game.num(Game.canvas(), "paused") == 1);
		Game.press(Game.DOWN);
		assertFalse(Game.num(Game.canvas(), "paused") == 1);
		assertEquals(5, Game.state());
	}

	@Test
	public void t06Job5InGameMenuEntries() throws Exception {
		Game.await(5, 5000);
		Game.settle();
		// UP from the first menu entry wraps to entry 4.
		Game.press(Game.UP);
		assertEquals(4, Game.num("GameCanvas", "selection"));// wraps to back to the title
		Game.press(Game.DOWN);
		for (int entry = 1; entry <= 3; entry++) {
			Game.press(Game.DOWN);
			Game.press(Game.FIRE);
			// Entries 1 to 3 open states 36, 7 and 6; index 0 of the array is unused.
			Game.await(new int[] {0, 36, 7, 6}[entry], 5000);
			Game.pressUntil(Game.SOFT_R, 5, 10);
			// Steps back down to the entry just visited, so the DOWN at the top of the next pass
			// reaches the following entry.
			for (int i = 0; i < entry; i++) {
				Game.press(Game.DOWN);
			}
		}
		while (Game.num("GameCanvas", "selection") != 0) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		Game.await(10, 5000);
		// SOFT_L in play opens the menu (5), and FIRE on entry 0 resumes play.
		Game.press(Game.SOFT_L);
		Game.await(5, 5000);
		Game.press(Game.FIRE);
		Game.await(10, 5000);
	}

	/** Presses fire through text boxes and tallies until the game shows the state. */
	static void fireUntil(int wanted, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; Game.state() != wanted; ) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + Game.state() + " instead of " + wanted);
			}
			Game.settle();
			// The state is checked again after settle, so no FIRE is pressed once the wanted state
			// shows.
			if (Game.state() != wanted) {
				Game.press(Game.FIRE);
			}
		}
	}

	/** Waits for the map screen to finish its captions and start leaving (it saves then). */
	static void awaitLeaving() throws Exception {
		// Up to 30 s for leaving to start; the extra 300 ms lets the save happen before the test
		// reads it.
		for (int i = 0; i < 600 && Game.num("GameCanvas", "leaving") == 0; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
	}

	/** The map screen, once it is leaving, loads the next stage on any key. */
	static void leaveMap() throws Exception {
		awaitLeaving();
		// The map screen loads the next stage, state 9, on a key; up to five FIREs are tried.
		Game.pressUntil(Game.FIRE, 9, 5);
	}

	/** Puts the hero on the level's last checkpoint, the goal. */
	static void toGoal() throws Exception {
		// The last checkpoint is taken as the goal; it holds x then y.
		int[][] checkpoints = (int[][]) Game.get("Level", "checkpoints");
		Game.set(Game.hero(), "offsetX", checkpoints[checkpoints.length - 1][0]);
		Game.set(Game.hero(), "offsetY", checkpoints[checkpoints.length - 1][1]);
	}

	@Test
	public void t07Job3OnFootWalkJumpGoalResultMapNextStage() throws Exception {
		Game.await(10, 5000);
		Object hero = Game.hero();
		int x = Game.num(hero, "offsetX"), y = Game.num(hero, "offsetY");
		// Holding RIGHT for 600 ms must move the hero right.
		Game.hold(Game.RIGHT, 600);
		assertTrue(Game.num(hero, "offsetX") > x);
		Thread.sleep(300);
		int highest = y = Game.num(hero, "offsetY");
		Game.display().keyPressed(Game.UP);
		// Samples offsetY every 25 ms for about 1 s while UP is held; a smaller y is higher, so
		// the minimum is the top of the jump.
		for (int i = 0; i < 40; i++, Thread.sleep(25)) {
			highest = Math.min(highest, Game.num(hero, "offsetY"));
		}
		Game.display().keyReleased(Game.UP);
		// The jump must rise more than 20 pixels, and after 1.5 s the hero must be back at the
		// height it started from.
		assertTrue(highest < y - 20);
		Thread.sleep(1500);
		assertEquals(y, Game.num(hero, "offsetY"));

		toGoal();
		fireUntil(34, 60000);
		assertEquals(0, Game.num("Level", "stage"));
		awaitLeaving();
		// A fresh SaveStore for slot 0 reads what the map screen saved: stage 0, now finished.
		Object save = Game.cls("SaveStore").getConstructor(int.class).newInstance(0);
		assertTrue(Game.num(save, "saved") == 1);// the has-save marker
		assertEquals(0, Game.num(save, "stage"));
		leaveMap();
		Game.await(10, 60000);
		assertEquals(1, Game.num("Level", "stage"));
	}

	@Test
	public void t08Job4MotorbikeRidesAndKnocksEnemiesAway() throws Exception {
		Game.await(10, 5000);
		// Stage 1 is played on the motorbike, with track 2.
		assertTrue(Game.num("Hero", "motoMode") == 1);
		Thread.sleep(500);
		assertEquals(2, Game.num("MusicPlayer", "currentTrack"));// moto.mid
		Object hero = Game.hero();
		int x = Game.num(hero, "offsetX");
		Game.hold(Game.RIGHT, 1500);
		assertTrue(Game.num(hero, "offsetX") > x + 20);
		closeTextBoxes();
		Object enemy = ((Object[]) Game.get(Game.level(), "monsters"))[0];
		int points = Game.num("Hero", "points");
		// The hero is put 80 pixels left of the first monster and rides right for up to 3 s, until
		// points change.
		Game.set(hero, "offsetX", Game.num(enemy, "offsetX") - 80);
		Game.display().keyPressed(Game.RIGHT);
		for (int i = 0; i < 100 && Game.num("Hero", "points") == points; i++) {
			Thread.sleep(30);
		}
		Game.display().keyReleased(Game.RIGHT);
		// The enemy of kind 12 gives 20 points and any other kind gives 30.
		assertEquals(points + (Game.num(enemy, "kind") == 12 ? 20 : 30), Game.num("Hero", "points"));
		assertEquals(4, Game.num(enemy, "facing"));// knocked away ahead of the bike
	}

	/** Fire closes the text boxes that trigger zones open in play. */
	static void closeTextBoxes() throws Exception {
		// State 12 is a text box; up to 20 FIREs close it.
		for (int i = 0; i < 20 && Game.state() == 12; i++) {
			Game.press(Game.FIRE);
		}
		Game.await(10, 5000);
	}

	@Test
	public void t09Job5InGameMenuBackToTitle() throws Exception {
		closeTextBoxes();
		Game.press(Game.SOFT_L);
		Game.await(5, 5000);
		// UP from entry 0 wraps to the last entry, back to the title, whose confirm screen is 33.
		// SOFT_R cancels it the first time, and FIRE confirms it the second time.
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.await(33, 5000);
		Game.press(Game.SOFT_R);
		Game.await(5, 5000);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.await(33, 5000);
		Game.press(Game.FIRE);
		Game.await(4, 10000);
	}

	@Test
	public void t10Job2bContinueRestoresTheSaveAndPlaysOn() throws Exception {
		Game.await(4, 5000);
		Game.settle();
		// With a save the title cursor starts on entry 1, continue.
		assertEquals(1, Game.num("GameCanvas", "selection"));// continue, with a save
		// Lives are set to 0 before continuing; the map screen must show them above 0 again and
		// stage 0 from the save.
		Game.set("Hero", "lives", (byte) 0);
		Game.press(Game.FIRE);
		Game.await(34, 10000);
		assertTrue(Game.num("Hero", "lives") > 0);
		assertEquals(0, Game.num("Level", "stage"));
		leaveMap();
		Game.await(10, 60000);
		assertEquals(1, Game.num("Level", "stage"));
	}

	@Test
	public void t11Job7EveryStageToItsGoalThenTheEnding() throws Exception {
		for (int stage = 1; stage <= 9; stage++) {
			Game.await(10, 60000);
			assertEquals(stage, Game.num("Level", "stage"));
			// Only stages 1, 5 and 8 are ridden on the motorbike.
			assertEquals(stage == 1 || stage == 5 || stage == 8, Game.num("Hero", "motoMode") == 1);
			toGoal();
			// Every stage but the last goes through the map screen; the goal of stage 9 leads to
			// the ending (37).
			if (stage < 9) {
				fireUntil(34, 60000);
				leaveMap();
			}
		}
		fireUntil(37, 60000);
		Thread.sleep(3000);
		assertTrue(Game.num("TextPager", "pageCount") > 0);// section 21: not every road is done
		Game.settle();
		Game.press(Game.FIRE);
		// FIRE after the ending text leads to 30, and SOFT_R from there returns to the title.
		Game.await(30, 10000);
		Game.press(Game.SOFT_R);
		Game.await(4, 10000);
	}

	static boolean saved() throws Exception {
		// A new SaveStore for slot 0 reports whether a save exists.
		return Game.num(Game.cls("SaveStore").getConstructor(int.class).newInstance(0), "saved") == 1;
	}

	@Test
	public void t12Job2aNewGameOverASaveAsksToDeleteIt() throws Exception {
		assertTrue(saved());
		// With a save, NEW asks first (39): SOFT_R keeps the save and returns to the title, while
		// FIRE deletes it and starts the story.
		choose(NEW, 39);
		Game.press(Game.SOFT_R);
		Game.await(4, 10000);
		assertTrue(saved());
		choose(NEW, 39);
		Game.press(Game.FIRE);
		Game.await(35, 10000);
		assertFalse(saved());
		for (int i = 0; i < 60 && Game.state() == 35; i++) {
			Game.press(Game.FIRE);
		}
		Game.await(10, 60000);
		assertEquals(0, Game.num("Level", "stage"));
	}

	@Test
	public void t13Job6GameOverNameFormUploadAndRanking() throws Exception {
		Game.await(10, 5000);
		// With no lives left, 100 damage must end the game (19); FIRE then passes the tallies to
		// the upload form (30).
		Game.set("Hero", "lives", (byte) 0);
		Game.call(Game.hero(), "takeDamage", 100);
		Game.await(19, 20000);
		fireUntil(30, 10000);
		int score = Game.num("RankScreen", "score");
		enter(true, "Tester Li");
		// DOWN moves the form from the name field to the phone field.
		Game.press(Game.DOWN);
		enter(false, "13800000000");
		assertEquals("Tester Li 13800000000", Game.get("RankScreen", "nameText") + " " + Game.get("RankScreen", "phoneText"));
		// SOFT_L uploads and waits for the list screen (2), which must hold a row with the name
		// and this game's score.
		Game.press(Game.SOFT_L);
		awaitScreen(2);
		boolean found = false;
		for (Object row : (java.util.Vector<?>) Game.get("RankScreen", "rankList")) {
			String[] entry = (String[]) row;
			found |= entry[1].equals("Tester Li") && entry[2].equals(String.valueOf(score));
		}
		assertTrue(found);
		Game.press(Game.SOFT_R);
		Game.await(4, 10000);
	}

	/** Fire opens the name or phone form; the text goes in and OK is chosen, as on the phone. */
	static void enter(boolean name, String text) throws Exception {
		Game.press(Game.FIRE);
		Object popup = Game.get("RankScreen", "popupPanel");
		javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Game.get(popup, "form");
		// The popup must be the name form for the name and the phone form otherwise.
		assertTrue(name == (Game.num(popup, "isName") == 1));
		((javax.microedition.lcdui.TextField) Game.get(popup, "field")).setString(text);
		Game.display().commandAction((javax.microedition.lcdui.Command) Game.get(popup, "okCommand"), form);
		Thread.sleep(300);
		// The form hid the canvas, which pauses it, so any key resumes it.
		if (Game.num(Game.canvas(), "paused") == 1) {
			Game.press(Game.LEFT);// the canvas was hidden behind the form: press any key
		}
	}

	@Test
	public void t14Job9EachScreenStartsItsTrackNoneWhileMusicIsOff() throws Exception {
		Game.await(4, 5000);
		Thread.sleep(500);
		// The title starts track 0 with a live player; after the volume is brought below 20 the
		// player is gone, and opening help does not start it again.
		assertEquals(0, Game.num("MusicPlayer", "currentTrack"));// open.mid on the title
		assertNotNull(Game.get("MusicPlayer", "player"));
		choose(SOUND, 6);
		while (Game.num("MusicPlayer", "volume") >= 20) {
			Game.press(Game.LEFT);
		}
		Game.pressUntil(Game.SOFT_R, 4, 10);
		assertNull(Game.get("MusicPlayer", "player"));
		choose(HELP, 7);
		Game.pressUntil(Game.SOFT_R, 4, 10);
		Thread.sleep(500);
		assertNull(Game.get("MusicPlayer", "player"));
		assertFalse(Game.num("MusicPlayer", "enabled") == 1);
	}

	@Test
	public void t15Job2chWebAndExitYesLeaveTheGame() throws Exception {
		choose(WEB, 42);
		// FIRE on the web prompt must end the MIDlet and stop the canvas loop.
		Game.press(Game.FIRE);
		Thread.sleep(500);
		assertNull(Game.get("GameMidlet", "instance"));
		assertFalse(Game.num(Game.canvas(), "running") == 1);

		// A restart goes through the sound prompt again before the title.
		Game.restart();
		Game.await(0, 5000);
		Game.press(Game.FIRE);
		Game.await(4, 20000);
		choose(EXIT, 20);
		// FIRE on the exit prompt opens the exit screen, and SOFT_R there ends the MIDlet.
		Game.press(Game.FIRE);
		assertTrue(Game.num(Game.canvas(), "exitConfirmed") == 1);// the exit screen
		Game.press(Game.SOFT_R);
		Thread.sleep(500);
		assertNull(Game.get("GameMidlet", "instance"));

		Game.restart();// a running game for the rule tests
		Game.await(0, 5000);
		Game.press(Game.FIRE);
		Game.await(4, 20000);
	}
}
