/*
 * Round-trips the world save. The test sets Hero and Level statics and the world's roadDone, calls
 * saveProgress, and checks the first 17 bytes of record 1. It then zeroes those fields and calls
 * restoreSave to read them back. Quiet puts back the named classes' statics. The finally block
 * restores the canvas's save and hasSave fields and the world's roadDone. It also puts back the
 * earlier record, if there was one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The world save: GameCanvas.saveProgress into SaveStore's slots and restoreSave back out. */
public class SaveStoreRulesTest {
	private static final String STORE = "worldsave011";

	/**
	 * Record 1 of the store, or null when the store or record is missing or cannot be read.
	 */
	private static byte[] record() {
		try {
			RecordStore s = RecordStore.openRecordStore(STORE, false);
			byte[] r = s.getRecord(1);
			s.closeRecordStore();
			return r;
		} catch (Exception none) {
			return null;
		}
	}

	@Test
	public void progressComesBackThroughTheSave() throws Exception {
		try (Quiet q = new Quiet("Hero", "Level", "GameCanvas")) {
			Object canvas = Game.canvas(), world = Game.level();
			Object save = Game.get(canvas, "save"), hasSave = Game.get(canvas, "hasSave"), roads = Game.get(world, "roadDone");
			byte[] before = record();
			try {
				boolean[] done = {true, false, true, true, false, false, false, true};
				Game.set("Hero", "lives", (byte) 3);
				Game.set("Hero", "gemCount", (byte) 5);
				// 0x011170 is 70000, stored least significant byte first as 0x70, 0x11, 0x01,
				// 0x00.
				Game.set("Hero", "points", 0x011170);
				Game.set("Level", "stage", (byte) 7);
				Game.set("Level", "upgradeLevel", (byte) 2);
				// A clone, so the saved road flags are compared with an array the game never held.
				Game.set(world, "roadDone", done.clone());
				Game.call(canvas, "saveProgress");
				// has-save marker, lives, stage, points (low byte first), gemCount, upgradeLevel,
				// then the roads
				assertArrayEquals(new byte[] {1, 3, 7, 0x70, 0x11, 1, 0, 5, 2, 1, 0, 1, 1, 0, 0, 0, 1}, Arrays.copyOf(record(), 17));

				Game.set("Hero", "lives", (byte) 0);
				Game.set("Hero", "gemCount", (byte) 0);
				Game.set("Hero", "points", 0);
				Game.set("Level", "stage", (byte) 0);
				Game.set("Level", "upgradeLevel", (byte) 0);
				Game.set(world, "roadDone", new boolean[8]);
				Game.set("GameCanvas", "entering", true);
				Game.call(canvas, "restoreSave");
				assertEquals("3 5 70000 7 2", Game.num("Hero", "lives") + " " + Game.num("Hero", "gemCount") + " "
						+ Game.num("Hero", "points") + " " + Game.num("Level", "stage") + " " + Game.num("Level", "upgradeLevel"));
				assertArrayEquals(done, (boolean[]) Game.get(world, "roadDone"));
			} finally {
				Game.set(canvas, "save", save);
				Game.set(canvas, "hasSave", hasSave);
				Game.set(world, "roadDone", roads);
				try {
					// The store is deleted and only rebuilt when a record was there before the
					// test.
					RecordStore.deleteRecordStore(STORE);
				} catch (Exception none) {
				}
				if (before != null) {
					RecordStore s = RecordStore.openRecordStore(STORE, true);
					s.addRecord(before, 0, before.length);
					s.closeRecordStore();
				}
			}
		}
	}
}
