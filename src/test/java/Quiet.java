import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A quiet game for the rule tests: past the sound prompt and settled, with the paint loop held in its frame
 * wait (GameCanvas.frameDelay); on close the statics of the named game classes are put back, array
 * contents included, and the loop runs again.
 */
final class Quiet implements AutoCloseable {
	private final List<Object[]> saved = new ArrayList<>();
	private final Object delay;

	Quiet(String... classes) throws Exception {
		Game.start();
		if (Game.state() == 0) {
			Game.press(Game.FIRE);
			Game.await(4, 30000);
		}
		Game.settle();
		delay = Game.get("GameCanvas", "frameDelay");
		Game.set("GameCanvas", "frameDelay", Long.MAX_VALUE);
		Thread.sleep(500);
		for (String c : classes) {
			for (Field f : Game.cls(c).getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					saved.add(new Object[] {f, f.get(null), copy(f.get(null))});
				}
			}
		}
	}

	private static Object copy(Object a) {
		if (a == null || !a.getClass().isArray()) {
			return null;
		}
		Object c = Array.newInstance(a.getClass().getComponentType(), Array.getLength(a));
		for (int i = 0; i < Array.getLength(a); i++) {
			Object e = Array.get(a, i), d = copy(e);
			Array.set(c, i, d != null ? d : e);
		}
		return c;
	}

	@Override
	public void close() throws Exception {
		for (Object[] s : saved) {
			((Field) s[0]).set(null, s[1]);
			if (s[2] != null) {
				System.arraycopy(s[2], 0, s[1], 0, Array.getLength(s[1]));
			}
		}
		Game.set("GameCanvas", "frameDelay", delay);
	}
}
