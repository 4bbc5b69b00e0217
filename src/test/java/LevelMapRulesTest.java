import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

/** LevelMap.readMap's sections and the collision types Level reads from its grid. */
public class LevelMapRulesTest {
	@Test
	public void theSectionsAreReadInOrderAndAWrongHeaderIsRefused() throws Exception {
		try (FreshLevel f = new FreshLevel()) {
			Object m = f.map;
			int w = Game.num(m, "mapWidth"), h = Game.num(m, "mapHeight");
			byte[][] grid = (byte[][]) Game.get(m, "collision");
			assertEquals(w + "x" + h, Game.num(m, "layerCols") * Game.num(m, "tileW") + "x" + Game.num(m, "layerRows") * Game.num(m, "tileH"));
			assertEquals(w + "x" + h, grid[0].length * Game.num(m, "collisionTileW") + "x" + grid.length * Game.num(m, "collisionTileH"));
			Game.call(m, "loadLevel", 0);// initLevel used up the items; read them again
			String[] names = (String[]) Game.get(m, "itemNames");
			int[][] items = (int[][]) Game.get(m, "itemSpawns");
			for (int i = 0; i < names.length; i++) {
				assertTrue(names[i], names[i].matches("item_\\d\\d.*") && items[i][0] < w && items[i][1] <= h);
			}
			for (short[][] page : (short[][][]) Game.get(m, "spawns")) {// the last section
				for (short[] e : page) {
					assertTrue(e[0] > 0 && e[0] < w && e[1] > 0 && e[1] <= h);
				}
			}
			assertFalse((Boolean) Game.call(m, "readMap", "/hero.ani"));
		}
	}

	@Test
	public void theSectionsReadTheSameFromAStreamThatHandsOutOneByteARead() throws Exception {
		try (FreshLevel f = new FreshLevel()) {
			Object m = f.map;
			Game.call(m, "loadLevel", 0);
			String read = sections(m);
			// a jar entry's stream may give fewer bytes than asked for
			InputStream trickle = new FilterInputStream(new FileInputStream("target/classes/map0.jmp")) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					return super.read(b, off, Math.min(len, 1));
				}
			};
			try (DataInputStream in = new DataInputStream(trickle)) {
				assertTrue((Boolean) Game.call(m, "readHeader", in));
				for (String step : new String[] {"readLayers", "readCollision", "readItems", "readSpawns"}) {
					Game.call(m, step, in);
				}
			}
			assertEquals(read, sections(m));
		}
	}

	/** What the map holds of each section after the header, as text. */
	private static String sections(Object m) throws Exception {
		String read = "";
		for (String s : new String[] {"layers", "mapName", "collision", "itemSpawns", "spawns"}) {
			read += Arrays.deepToString(new Object[] {Game.get(m, s)});
		}
		return read;
	}

	@Test
	public void solidCellsBlockAtAnyDepthPlatformCellsOnlyInTheirTopEightPixelsFromAbove() throws Exception {
		try (FreshLevel f = new FreshLevel()) {
			byte[][] grid = (byte[][]) Game.get(f.map, "collision");
			for (int type : new int[] {0x10, 0xC0}) {
				int r = 0, c = 0;
				while ((grid[r][c] & 0xF0) != type) {
					c = (c + 1) % grid[0].length;
					r += c == 0 ? 1 : 0;
				}
				grid[r][c] |= 0x0F;// only the high nibble is the type
				int x = c * 16 + 8, top = r * 16;
				assertFalse(floor(f, x, top));
				assertEquals(top, Game.num("LevelMap", "hitTop"));// where a landing sprite stands
				assertFalse(floor(f, x, top + 7));
				assertTrue(floor(f, x, top + 8));
				assertEquals(type == 0xC0, (Boolean) Game.call(f.level, "checkSolidAt", x, top + 15));
				// off the grid nothing blocks, so a sprite can fall off the map
				assertTrue(floor(f, -17, top) && floor(f, grid[0].length * 16, top) && floor(f, x, grid.length * 16));
			}
		}
	}

	private static boolean floor(FreshLevel f, int x, int y) throws Exception {
		return (Boolean) Game.call(f.level, "checkFloorAt", x, y);
	}
}
