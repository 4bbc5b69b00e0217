import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The Draw queue as GameCanvas.drawSprites flushes it: lower depths first, equal depths in queue order. */
public class SpriteQueueRulesTest {
	@Test
	public void lowerDepthsArePaintedFirstAndEqualDepthsKeepTheirOrder() throws Exception {
		try (Quiet q = new Quiet("Draw")) {
			int[] depths = {3, 1, 3, 0, 1};
			int x = Game.num("LevelMap", "viewX"), y = Game.num("LevelMap", "viewY");
			Game.call("Draw", "resetSprites");
			for (int slot = 0; slot < depths.length; slot++) {
				// every entry covers the same corner, in its own colour
				Game.call("Draw", "fillRect", x, y, 8, 8, true, 20, 0x100000 * (slot + 1), depths[slot]);
			}
			Image screen = Image.createImage(8, 8);
			Game.call(Game.canvas(), "drawSprites", screen.getGraphics());
			assertArrayEquals(new int[] {3, 1, 4, 0, 2}, Arrays.copyOf((int[]) Game.get("Draw", "spriteOrder"), 5));
			int[] top = new int[1];
			screen.getRGB(top, 0, 1, 0, 0, 1, 1);
			assertEquals(0x300000, top[0] & 0xFFFFFF);// slot 2, the later of the two deepest
		}
	}
}
