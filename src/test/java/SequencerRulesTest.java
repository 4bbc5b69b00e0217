import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

/** Sequencer.loadResource reads a whole .ani only after its "JCANI" magic and "011" version. */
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
	public void aWrongMagicOrVersionOrATruncatedFileIsRefusedAndLeavesNoTables() throws Exception {
		Game.start();
		Path dir = Game.resources();
		Object seq = Game.cls("Sequencer").getConstructor(boolean.class, int.class, int.class).newInstance(true, 45, 1);
		byte[] whole = ani("JCANI011");
		byte[][] files = {whole, ani("JCANX011"), ani("JCANI012"), Arrays.copyOf(whole, whole.length - 3)};
		try {
			for (int i = 0; i < files.length; i++) {
				Files.write(dir.resolve("rules" + i + ".ani"), files[i]);
				Object loaded = Game.call(seq, "loadResource", "rules" + i + ".ani");
				assertEquals("file " + i, i == 0, loaded);
				assertEquals("file " + i, i == 0, Game.get(seq, "sequences") != null);
				if (i == 0) {
					Game.call(seq, "setIndex", 0);// its one sequence is one entry long
					assertEquals(0, Game.num(seq, "sequenceIndex"));
				}
			}
		} finally {
			for (int i = 0; i < files.length; i++) {
				Files.deleteIfExists(dir.resolve("rules" + i + ".ani"));
			}
		}
	}
}
