import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The running game for the tests: GameMidlet started once per test JVM by MicroEmulator headless,
 * as a phone would, with keys sent to its canvas. The game's classes are the copies that
 * MicroEmulator's MIDlet class loader loaded, so they are reached by name through the MIDlet.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
	static MIDlet midlet;
	static int serverPort;
	private static Process server;
	private static Path resources;

	static synchronized void start() throws Exception {
		if (midlet != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		serverPort = freePort();
		System.setProperty("score.gateway", "127.0.0.1:" + serverPort);
		launch(null);
	}

	/** Starts GameMidlet again, as the phone would after the game exited. */
	static synchronized void restart() throws Exception {
		launch(midlet);
	}

	private static void launch(MIDlet old) throws Exception {
		Headless.main(new String[] {"--quiet", "--resizableDevice", "240", "320", "--appclasspath",
				new File("target/classes").getAbsolutePath(), "GameMidlet"});
		for (int i = 0; i < 400; i++, Thread.sleep(50)) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m != old && m.getClass().getName().equals("GameMidlet")) {
				midlet = m;
				break;
			}
		}
		while (get("GameCanvas", "instance") == null) {
			Thread.sleep(50);
		}
	}

	/** Starts the stubs/ score server stand-in on the gateway port, or stops it. */
	static synchronized void server(boolean on) throws Exception {
		if (on && server == null) {
			String java = System.getProperty("java.home") + "/bin/java";
			server = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(serverPort))
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
				try (Socket s = new Socket("127.0.0.1", serverPort)) {
					return;
				} catch (Exception notYet) {
				}
			}
			throw new IllegalStateException("score server did not start");
		} else if (!on && server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * A scratch folder that serves the game resources of the tests' own: the game reads resources
	 * through the MIDlet's class loader only, which serves it the way target/classes serves the
	 * game's own files.
	 */
	static synchronized Path resources() throws Exception {
		if (resources == null) {
			resources = Files.createTempDirectory("res");
			ClassLoader loader = midlet.getClass().getClassLoader();
			loader.getClass().getMethod("addURL", URL.class).invoke(loader, resources.toUri().toURL());
		}
		return resources;
	}

	static Class<?> cls(String name) throws Exception {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private static Field field(Class<?> c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A static field of a game class named by a string, or a field of a game object. */
	static Object get(Object target, String name) throws Exception {
		return target instanceof String ? field(cls((String) target), name).get(null) : field(target.getClass(), name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		if (target instanceof String) {
			field(cls((String) target), name).set(null, value);
		} else {
			field(target.getClass(), name).set(target, value);
		}
	}

	static int num(Object target, String name) throws Exception {
		Object v = get(target, name);
		return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
	}

	/** Calls the method of that name and argument count on a game class (static) or object. */
	static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof String ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object canvas() throws Exception {
		return get("GameCanvas", "instance");
	}

	static Object level() throws Exception {
		return get(canvas(), "world");
	}

	static Object hero() throws Exception {
		return get(level(), "player");
	}

	static int state() throws Exception {
		return num("GameCanvas", "state");
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Holds a key for a few frames, then lets it go. */
	static void press(int key) throws Exception {
		hold(key, 200);
		Thread.sleep(300);
	}

	static void hold(int key, long ms) throws Exception {
		settle();
		DisplayAccess display = display();// kept: the key may end the MIDlet before its release
		display.keyPressed(key);
		Thread.sleep(ms);
		display.keyReleased(key);
	}

	/** Waits while a screen slides in or out, when no input is handled. */
	static void settle() throws Exception {
		for (int i = 0; i < 200 && (num("GameCanvas", "entering") == 1 || num("GameCanvas", "leaving") == 1); i++) {
			Thread.sleep(20);
		}
	}

	/** Waits until the game shows the state, failing after the time given. */
	static void await(int wanted, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; state() != wanted; Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state() + " instead of " + wanted);
			}
		}
	}

	/** Presses the key until the game shows the state. */
	static void pressUntil(int key, int wanted, int tries) throws Exception {
		for (int i = 0; state() != wanted; i++) {
			if (i == tries) {
				throw new AssertionError("state " + state() + " instead of " + wanted);
			}
			press(key);
		}
	}
}
