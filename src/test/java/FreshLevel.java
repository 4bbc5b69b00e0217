import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A stage 0 level of the tests' own: a new Level in the MIDlet class loader, loaded by the steps of
 * Level.changeState that read the map, build its objects and the hero and read the script (2, 10, 12,
 * 20), while Quiet holds the running game still. The steps that release or load the running game's
 * images are left out. On close the statics the level touches are put back.
 */
final class FreshLevel implements AutoCloseable {
	final Quiet quiet;
	final Object level, map, hero, sprites;

	FreshLevel() throws Exception {
		quiet = new Quiet("Level", "LevelMap", "Hero", "SpriteManager", "Monster", "Enemy", "GameCanvas", "Draw");
		Game.set("Level", "pendingImages", new Vector<Object>());
		Game.set("Level", "effects", new Vector<Object>());
		Game.set("Level", "stage", (byte) 0);
		Game.set("GameCanvas", "state", (byte) 10);
		try {
			level = Game.cls("Level").getConstructor(int.class, int.class).newInstance(240, 320);
			for (int step : new int[] {2, 10, 12, 20}) {
				Game.call(level, "changeState", step);
			}
			map = Game.get(level, "map");
			hero = Game.get(level, "player");
			sprites = Game.get(level, "spriteManager");
			paint();// as the preview screen does before play
			frames(3);// the hero lands in state 1
		} catch (Exception | Error e) {
			quiet.close();// the running game goes on for the other tests
			throw e;
		}
	}

	/** Frames of play as GameCanvas.paintGame runs them. */
	void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			Game.call(level, "update");
			paint();
		}
	}

	/** The part of Level.paint that moves sprites and their boxes; the map and the HUD are left out. */
	private void paint() throws Exception {
		Game.call(sprites, "draw");
		Game.call(level, "animateMonsters");
		Game.call(hero, "draw");
		Game.call("Draw", "resetSprites");
	}

	/** The actors of a SpriteManager list ("activeHead" or "pendingHead"), head first. */
	List<Object> list(String head) throws Exception {
		List<Object> l = new ArrayList<>();
		for (Object a = Game.get(sprites, head); a != null; a = Game.get(a, "nextActor")) {
			l.add(a);
		}
		return l;
	}

	/** The small stone: the drop of type 0 in the active list. */
	Object stone() throws Exception {
		for (Object a : list("activeHead")) {
			if (Game.num(a, "typeId") == 0) {
				return a;
			}
		}
		throw new AssertionError("no small stone");
	}

	void put(Object sprite, int x, int y) throws Exception {
		Game.set(sprite, "offsetX", x);
		Game.set(sprite, "offsetY", y);
	}

	@Override
	public void close() throws Exception {
		quiet.close();
	}
}
