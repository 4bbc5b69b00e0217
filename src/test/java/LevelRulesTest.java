/*
 * Runs Level's camera, checkpoint and trigger-zone logic by reflection through Game, each test
 * inside its own FreshLevel. The camera helper sets LevelMap's static view origin and calls
 * moveCamera once. It returns how far each coordinate moved, plus "settled" when moveCamera
 * returns true. The map-edge limits use mapWidth - 240 and mapHeight - 320, so the view is 240 by
 * 320. The checkpoint test reloads the map's items in reverse before initLevel, so the ascending
 * order it checks comes from initLevel's own sorting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level: moveCamera's easing and clamps, the checkpoints and the goal, the trigger zones. */
public class LevelRulesTest {
	/** One moveCamera call from the view given towards a target dx, dy off the centred view: the steps taken. */
	private static String camera(FreshLevel f, int viewX, int viewY, int dx, int dy) throws Exception {
		Game.set("LevelMap", "viewX", viewX);
		Game.set("LevelMap", "viewY", viewY);
		// The view origin plus 120, 160 is the centred position, so dx, dy are how far the target
		// lies from it; the same 120 and 160 are passed as the last two arguments.
		boolean settled = (Boolean) Game.call(f.level, "moveCamera", viewX + 120 + dx, viewY + 160 + dy, 120, 160);
		return (Game.num("LevelMap", "viewX") - viewX) + " " + (Game.num("LevelMap", "viewY") - viewY) + (settled ? " settled" : "");
	}

	@Test
	public void theCameraEasesAQuarterAcrossAndAThirdDownAtMostMaxSpeedPlusFive() throws Exception {
		try (FreshLevel f = new FreshLevel()) {
			// A step is capped at this 8 plus 5, so 13 pixels.
			assertEquals(8, Game.num("Hero", "maxSpeed"));// script.txt rolemove
			// Across 40 / 4 = 10 and down 30 / 3 = 10, both under the cap of 13.
			assertEquals("10 10", camera(f, 100, -200, 40, 30));
			// Across -40 / 4 = -10; down -90 / 3 = -30 is cut to -13.
			assertEquals("-10 -13", camera(f, 100, -200, -40, -90));
			// Across 100 / 4 = 25 is cut to 13; down -30 / 3 = -10.
			assertEquals("13 -10", camera(f, 100, -200, 100, -30));
			assertEquals("2 -1", camera(f, 100, -100, 2, -1));// within 2 and 1 it snaps on
			assertEquals("1 0 settled", camera(f, 100, -100, 1, 0));// both steps under 2
		}
	}

	@Test
	public void theCameraStaysOnTheMap() throws Exception {
		try (FreshLevel f = new FreshLevel()) {
			// The largest view origins that keep the whole view on the map.
			int right = Game.num(f.map, "mapWidth") - 240, bottom = Game.num(f.map, "mapHeight") - 320;
			// At x 0 and the bottom limit, a target to the left and below moves neither
			// coordinate.
			assertEquals("0 0 settled", camera(f, 0, bottom, -100, 100));
			// At the right limit with the view at y -320, a target to the right and above moves
			// neither coordinate.
			assertEquals("0 0 settled", camera(f, right, -320, 100, -100));
		}
	}

	@Test
	public void checkpointsAreSortedByXTheLastIsTheGoalAndARespawnStaysWithinThem() throws Exception {
		try (FreshLevel f = new FreshLevel()) {
			Game.call(f.map, "loadLevel", 0);
			String[] names = (String[]) Game.get(f.map, "itemNames");
			int[][] items = (int[][]) Game.get(f.map, "itemSpawns");
			// Both lists are reversed together, so each name keeps its spawn while initLevel gets
			// the items out of order.
			java.util.Collections.reverse(java.util.Arrays.asList(names));
			java.util.Collections.reverse(java.util.Arrays.asList(items));
			Game.call(f.level, "initLevel", names, items);
			int[][] cps = (int[][]) Game.get("Level", "checkpoints");
			for (int i = 1; i < cps.length; i++) {
				assertTrue(cps[i - 1][0] < cps[i][0]);
			}
			// Standing on the second-to-last checkpoint must not give the goal's nextState 7.
			int[] goal = cps[cps.length - 1], before = cps[cps.length - 2];
			f.put(f.hero, before[0], before[1]);
			f.frames(1);
			assertFalse(Game.num(f.hero, "nextState") == 7);
			f.put(f.hero, goal[0], goal[1]);
			f.frames(1);
			assertEquals(7, Game.num(f.hero, "nextState"));
			// Three more frames take the game from the goal to state 15.
			f.frames(3);
			assertEquals(15, Game.state());// win

			// a respawn left of the first checkpoint is at the first, past the goal at the goal
			for (int[] at : new int[][] {{cps[0][0] - 5, cps[0][0], cps[0][1]}, {goal[0] + 40, goal[0], goal[1]}}) {
				// Only x varies; y is always the goal's, yet offsetY after respawn must be the
				// chosen checkpoint's own y.
				f.put(f.hero, at[0], goal[1]);
				Game.call(f.hero, "respawn");
				assertEquals(at[1] + "," + at[2], Game.num(f.hero, "offsetX") + "," + Game.num(f.hero, "offsetY"));
			}
		}
	}

	@Test
	public void aZoneFiresOnceUntilResetTriggers() throws Exception {
		try (FreshLevel f = new FreshLevel()) {
			int[][] zones = (int[][]) Game.get("Level", "triggerZones");
			int hint = 0, text = 0;
			// A zone whose fifth entry is -1 is a key hint; any other value is the subScreen a
			// text zone opens. Both searches assume such a zone exists.
			while (zones[hint][4] != -1) {
				hint++;
			}
			while (zones[text][4] == -1) {
				text++;
			}
			f.put(f.hero, zones[hint][0], zones[hint][1]);
			Game.call(f.level, "checkTriggers");
			assertTrue(Game.num("GameCanvas", "showKeyHint") == 1);
			assertEquals(zones[hint][3], Game.num("GameCanvas", "keyHintKind"));
			// Clearing the flag lets the next check show whether the zone fires again.
			Game.set("GameCanvas", "showKeyHint", false);
			Game.call(f.level, "checkTriggers");
			assertFalse(Game.num("GameCanvas", "showKeyHint") == 1);
			Game.call("Level", "resetTriggers");
			Game.call(f.level, "checkTriggers");
			assertTrue(Game.num("GameCanvas", "showKeyHint") == 1);

			f.put(f.hero, zones[text][0], zones[text][1]);// a text zone opens its text box
			Game.call(f.level, "checkTriggers");
			// Game state 12 with subScreen equal to the zone's fifth entry.
			assertEquals(12 + " " + zones[text][4], Game.state() + " " + Game.num("GameCanvas", "subScreen"));
		}
	}
}
