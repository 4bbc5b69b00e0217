/*
 * Checks Hero on foot by reflection inside a FreshLevel. Keys go in through handleKey, with 4 for
 * jump and 32 for fire here. Frames run through Hero.update or f.frames. Each test then reads back
 * position, state and the static counters on Hero and Level. As the tests expect them, state 1 is
 * standing, 9 the knockback and nextState 6 death. Lives and gem counts are set directly on Hero's
 * statics to start each case at a known point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Hero's state machine on foot (Level.player), the gem count and the small stone, in a stage 0 level of its own. */
public class PlayerRulesTest {
	/**
	 * Position as "x,y", so a place is compared in one assertion.
	 */
	private static String at(Object sprite) throws Exception {
		return Game.num(sprite, "offsetX") + "," + Game.num(sprite, "offsetY");
	}

	@Test
	public void aJumpRisesTenNineEightAndFallsBackToStanding() throws Exception {
		try (FreshLevel f = new FreshLevel()) {
			int x = Game.num(f.hero, "offsetX"), y = Game.num(f.hero, "offsetY");
			Game.call(f.hero, "handleKey", 4);
			StringBuilder arc = new StringBuilder();
			// The first two frames always run, so a state that still reads 1 before the jump takes
			// hold does not end the loop. After that it stops on landing, bounded at 40 frames.
			for (int i = 0; i < 40 && (i < 2 || Game.num(f.hero, "state") != 1); i++) {
				Game.call(f.hero, "handleKey", 4);// no second jump in the air
				int before = Game.num(f.hero, "offsetY");
				Game.call(f.hero, "update");
				arc.append(Game.num(f.hero, "offsetY") - before).append(' ');
			}
			// Rises 10+9+8+7+6 = 40, then falls 8 a frame for five frames, 40 back down, then one
			// frame of 0 on landing.
			assertEquals("-10 -9 -8 -7 -6 8 8 8 8 8 0", arc.toString().trim());// lands where it rose
			assertEquals(1, Game.num(f.hero, "state"));
			// x grows during the jump though only the jump key was pressed.
			assertTrue(Game.num(f.hero, "offsetX") > x);
		}
	}

	@Test
	public void damageKnocksBackUntilHealthIsGoneThenTheHeroDies() throws Exception {
		try (FreshLevel f = new FreshLevel()) {
			Game.set(f.hero, "facing", (byte) 4);
			f.put(f.hero, 200, Game.num(f.hero, "offsetY"));
			// 30 damage takes health to 70. Every frame until nextState returns to 1 must stay in
			// state 9.
			Game.call(f.hero, "takeDamage", 30);
			for (int i = 0; i < 100 && Game.num(f.hero, "nextState") != 1; i++) {
				Game.call(f.hero, "update");
				assertEquals(9, Game.num(f.hero, "state"));
			}
			assertTrue(Game.num(f.hero, "offsetX") < 200);// pushed against its facing
			// Cooldown reads 10 once the knockback is over.
			assertEquals("70 10", Game.num(f.hero, "health") + " " + Game.num("Hero", "cooldown"));
			Game.call(f.hero, "takeDamage", 80);
			// 80 more is past the 70 left; health stops at 0 rather than going negative, and
			// nextState becomes 6.
			assertEquals("0 6", Game.num(f.hero, "health") + " " + Game.num(f.hero, "nextState"));
		}
	}

	@Test
	public void fallingOffTheMapCostsALifeAndRespawnsAtTheLastCheckpointWithStonesReset() throws Exception {
		try (FreshLevel f = new FreshLevel()) {
			// The third checkpoint. The hero is dropped 40 px right of it, below the map's bottom,
			// so it falls off.
			int[] cp = ((int[][]) Game.get("Level", "checkpoints"))[2];
			Object stone = null;
			for (Object s : (Object[]) Game.get(f.sprites, "stones")) {
				// Keeps the last stone of typeId 8 in the list.
				stone = Game.num(s, "typeId") == 8 ? s : stone;
			}
			// The stone's home is the first spawn on the spawn page its variant selects.
			short[] home = ((short[][][]) Game.get(f.map, "spawns"))[Game.num(stone, "variant")][0];
			// The stone is moved away and marked chasing, so the respawn has state and place to
			// put back.
			Game.set(stone, "state", (byte) 5);// pushed off its place
			Game.set(stone, "nextState", (byte) 5);
			Game.set(stone, "chasing", true);
			f.put(stone, home[0] + 50, home[1] - 30);
			// With one life, the first fall drops lives to 0 with a respawn; the second drops them
			// to -1 and ends the game.
			Game.set("Hero", "lives", (byte) 1);
			for (int lives = 0; lives >= -1; lives--) {
				f.put(f.hero, cp[0] + 40, Game.num(f.map, "mapHeight") + 50);
				// Updates until the life count changes, at most 100 frames.
				for (int i = 0; i < 100 && Game.num("Hero", "lives") != lives; i++) {
					Game.call(f.hero, "update");
				}
				assertEquals(lives, Game.num("Hero", "lives"));
				if (lives == 0) {
					// Respawn at the checkpoint with health back at 100 and nextState 27.
					assertEquals(cp[0] + "," + cp[1] + " 100 27", at(f.hero) + " " + Game.num(f.hero, "health") + " " + Game.num(f.hero, "nextState"));
					// The stone is back home with nextState 1 and no longer chasing.
					assertEquals(home[0] + "," + home[1] + " 1 false", at(stone) + " " + Game.num(stone, "nextState") + " " + Game.get(stone, "chasing"));
				}
			}
			assertEquals(19, Game.state());// lives below 0: lost
		}
	}

	@Test
	public void eachGemCountsOnceAndTwentyPlusFivePerLevelGiveALevelAndALife() throws Exception {
		try (FreshLevel f = new FreshLevel()) {
			List<Object> gems = new ArrayList<>();
			for (Object c : (Object[]) Game.get(f.sprites, "fallers")) {
				// Fallers of animType 11 are the gems; the hero touches their sprite.
				if (Game.num(c, "animType") == 11) {
					gems.add(Game.get(c, "sprite"));
				}
			}
			Game.set("Level", "upgradeLevel", (byte) 1);
			Game.set("Hero", "lives", (byte) 3);
			// At upgrade level 1 the goal is 20 + 5 × 1 = 25, so two more gems reach it from 23.
			Game.set("Hero", "gemCount", (byte) 23);
			// The first gem twice, then the last. The repeat must not count, so only the last gem
			// makes 25.
			for (Object gem : new Object[] {gems.get(0), gems.get(0), gems.get(gems.size() - 1)}) {
				f.put(f.hero, Game.num(gem, "offsetX"), Game.num(gem, "offsetY"));
				f.frames(2);
			}
			// At 25 the count goes back to 0, upgradeLevel rises to 2 and lives go from 3 to 4.
			assertEquals("0 2 4", Game.num("Hero", "gemCount") + " " + Game.num("Level", "upgradeLevel") + " " + Game.num("Hero", "lives"));
			assertEquals(2, Game.num("Level", "collected"));
		}
	}

	@Test
	public void fireTakesUpTheSmallStoneAndThrowsItTillItLeavesTheView() throws Exception {
		try (FreshLevel f = new FreshLevel()) {
			Object stone = f.stone();
			// The hero stands 19 px right of the stone. The view is set so the hero's x is 120 px
			// in, keeping the stone on screen.
			int x = Game.num(stone, "offsetX") + 19, lane = Game.num(stone, "lane");
			Game.set(f.hero, "facing", (byte) 3);
			f.put(f.hero, x, Game.num(stone, "offsetY"));
			Game.set("LevelMap", "viewX", x - 120);
			f.frames(2);
			assertTrue(Game.num("Hero", "canPickUp") == 1);
			Game.call(f.hero, "handleKey", 32);
			// Runs until the pick-up ends and the hero is back in state 1, at least two frames and
			// at most 50.
			for (int i = 0; i < 50 && (i < 2 || Game.num(f.hero, "state") != 1); i++) {
				f.frames(1);
			}
			// The taken stone is dead, off the active list, and its lane is what the hero holds.
			assertTrue(Game.num(stone, "dead") == 1 && !f.list("activeHead").contains(stone));
			assertEquals(lane, Game.num(f.hero, "heldItem"));
			// A second fire throws the held stone.
			Game.call(f.hero, "handleKey", 32);
			StringBuilder path = new StringBuilder();
			// Logs each pending thrown sprite's x against the hero's start. It runs at least five
			// frames and stops when the pending list is empty, at most 30 frames.
			for (int i = 0; i < 30 && (i < 5 || !f.list("pendingHead").isEmpty()); i++) {
				f.frames(1);
				for (Object t : f.list("pendingHead")) {
					path.append(Game.num(t, "offsetX") - x).append(' ');
				}
			}
			assertTrue(path.toString(), path.toString().startsWith("-24 -38 -52 "));// from 10 px ahead, 14 px a frame
			assertEquals(0, ((int[][]) Game.get("SpriteManager", "dropData"))[lane][6]);// gone, so it comes back
		}
	}
}
