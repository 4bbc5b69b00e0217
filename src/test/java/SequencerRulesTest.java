import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Sequencer.loadResource reads an .ani only after its "JCANI" magic and "011" version. */
public class SequencerRulesTest {
	/** The header, then a one-frame animation that loads when the header is right. */
	private static byte[] ani(String header) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes(header);
		out.writeUTF("");
		out.write(new byte[] {1, 0, 0, 0, 0, 0, 8, 0, 8});// one source rect
		out.write(new byte[] {1, 0, 0, 8, 8, 0, 0, 0, 0, 0});// one frame, no cells
		out.write(new byte[] {1, 0, 0, 0, 0, 1, 0, 0});// one sequence of frame 0
		return bytes.toByteArray();
	}

	@Test
	public void aWrongMagicOrVersionIsRefusedAndLeavesNoTables() throws Exception {
		Game.start();
		// The game reads resources through the MIDlet's class loader only; a scratch folder
		// added to it serves these files the way target/classes serves the game's own.
		Path dir = Files.createTempDirectory("ani");
		ClassLoader loader = Game.midlet.getClass().getClassLoader();
		loader.getClass().getMethod("addURL", URL.class).invoke(loader, dir.toUri().toURL());
		Object seq = Game.cls("Sequencer").getConstructor(boolean.class, int.class, int.class).newInstance(true, 45, 1);
		String[] headers = {"JCANI011", "JCANX011", "JCANI012"};
		try {
			for (int i = 0; i < headers.length; i++) {
				Files.write(dir.resolve("rules" + i + ".ani"), ani(headers[i]));
				Object loaded = Game.call(seq, "loadResource", "rules" + i + ".ani");
				assertEquals(headers[i], i == 0, loaded);
				assertEquals(headers[i], i == 0, Game.get(seq, "sequences") != null);
			}
		} finally {
			for (int i = 0; i < headers.length; i++) {
				Files.deleteIfExists(dir.resolve("rules" + i + ".ani"));
			}
			Files.delete(dir);
		}
	}
}
