/*
 * Checks, through reflection, how SpriteManager emits a killed drop again from its dropData spot
 * and how it moves actors between its pending and active lists. Each test opens a FreshLevel, runs
 * frames or draw calls, and reads the lists back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** SpriteManager: drops emitted again from their spot, and its active and pending lists. */
public class SpriteManagerRulesTest {
	@Test
	public void aDropGoneIsEmittedAgainOnThe22ndFrameWithTheHeroAwayAndNoMoreThanItsCount() throws Exception {
		try (FreshLevel f = new FreshLevel()) {
			Object stone = f.stone();
			int lane = Game.num(stone, "lane");
			// Entries 0 and 1 of the lane's row are the spot (matched against offsetX and offsetY
			// below); entry 6 rises from 0 to 1 when the drop comes back.
			int[] data = ((int[][]) Game.get("SpriteManager", "dropData"))[lane];
			Game.call(stone, "kill");
			f.put(f.hero, data[0], data[1]);// the hero on the spot holds it back
			f.frames(30);
			assertFalse(f.list("activeHead").contains(stone));
			assertEquals(0, data[6]);
			f.put(f.hero, data[0] - 100, data[1]);
			// The 30 frames with the hero on the spot do not count: 21 frames away still give 0,
			// and the 22nd emits.
			f.frames(21);
			assertEquals(0, data[6]);
			f.frames(1);
			Object again = f.list("activeHead").get(0);
			assertEquals(lane + " " + data[0] + "," + data[1] + " 1", Game.num(again, "lane") + " " + Game.num(again, "offsetX") + ","
					+ Game.num(again, "offsetY") + " " + data[6]);
			f.put(again, data[0] - 200, data[1]);// the spot clear again
			f.frames(30);
			// With the spot clear, 30 more frames leave the count at 1.
			assertEquals(1, data[6]);
		}
	}

	@Test
	public void deadActorsLeaveTheListsAndABlockedPendingOneJoinsTheActiveInState1() throws Exception {
		try (FreshLevel f = new FreshLevel()) {
			List<Object> active = f.list("activeHead");
			Game.set(active.get(1), "dead", true);
			f.frames(1);
			assertEquals(active.subList(0, 1), f.list("activeHead"));
			Game.set(active.get(0), "dead", true);
			f.frames(1);
			assertTrue(f.list("activeHead").isEmpty());

			// Two registrations give two pending entries.
			Game.call(f.level, "registerSprite", f.hero);
			Game.call(f.level, "registerSprite", f.hero);
			List<Object> pending = f.list("pendingHead");
			// On draw, the blocked entry moves to active with nextState 1, while the unblocked one
			// stays pending.
			Game.set(pending.get(0), "blocked", true);
			Game.call(f.sprites, "draw");
			assertEquals(Arrays.asList(pending.get(1)), f.list("pendingHead"));
			assertEquals(Arrays.asList(pending.get(0)), f.list("activeHead"));
			assertEquals(1, Game.num(pending.get(0), "nextState"));
			Game.set(pending.get(1), "dead", true);
			Game.call(f.sprites, "draw");
			assertTrue(f.list("pendingHead").isEmpty());

			for (int i = 0; i < 3; i++) {// behind the head too
				Game.call(f.level, "registerSprite", f.hero);
			}
			pending = f.list("pendingHead");
			// The blocked entry is now second, so removal is checked past the head.
			Game.set(pending.get(1), "blocked", true);
			Game.call(f.sprites, "draw");
			assertEquals(Arrays.asList(pending.get(0), pending.get(2)), f.list("pendingHead"));
			assertEquals(pending.get(1), f.list("activeHead").get(0));
			// A dead pending entry is dropped on the next draw.
			Game.set(pending.get(2), "dead", true);
			Game.call(f.sprites, "draw");
			assertEquals(Arrays.asList(pending.get(0)), f.list("pendingHead"));
		}
	}
}
