/*
 * Caches PNG images by numeric id and records a queue of draw calls for one frame. Each call fills
 * one slot of parallel arrays with its kind, colour or image id, world position, source region,
 * anchor and transform. resetSprites empties the queue by zeroing the count, so the slot arrays
 * are reused every frame. paintSprite later replays a slot onto a Graphics, shifted by the view
 * offset, and loads any image through the same cache. Helpers for anchor alignment, box overlap,
 * view culling and random ranges share the anchor rules used in painting.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image cache and depth-sorted draw queue. Queued calls record one entry in world coordinates;
 * GameCanvas sorts spriteOrder by spriteDepth and paints each entry with paintSprite.
 */
public final class Draw {

	// A full frame: every visible 16x16 tile of each map layer (about 360 a layer) plus sprites and HUD.
	private static final int MAX_SPRITES = 2048;
	// Transform codes 0 none, 1 mirrored left-right, 2 flipped top-bottom, 3 both.
	private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
	private static final int KIND_IMAGE = 0;
	private static final int KIND_TEXT = 1;
	private static final int KIND_LINE = 2;
	private static final int KIND_RECT = 3;
	private static final int KIND_FILL = 4;

	/**
	 * The next free slot; it is reset to 0 only by resetSprites.
	 */
	public static int spriteCount = 0;// 队列中的数量
	/**
	 * Starts as the identity, so sorting permutes only these indexes while entries and texts stay
	 * in their slots.
	 */
	public static int[] spriteOrder = new int[MAX_SPRITES];// 按队列顺序的槽号
	public static int[] spriteDepth = new int[MAX_SPRITES];// 每个槽的深度
	// Per slot: kind, image id or colour, x, y, sx, sy, sw, sh, anchor, transform (a line keeps x2, y2 in sx, sy).
	private static int[][] entries = new int[MAX_SPRITES][10];
	private static String[] texts = new String[MAX_SPRITES];

	/**
	 * Integer id to Image; entries stay until clearCache.
	 */
	private static Hashtable images = new Hashtable();// 图片缓存
	private static Random random = new Random();

	/**
	 * The file name comes straight from the id, e.g. 7 gives "/7.png". On IOException the trace is
	 * printed, null is returned and nothing is cached, so the next call tries the file again.
	 */
	public static Image loadImage(int id, int unused) {
		Integer key = new Integer(id);
		Image img = (Image) images.get(key);
		if (img == null) {
			try {
				img = Image.createImage("/" + id + ".png");
				images.put(key, img);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return img;
	}

	public static void loadSprite(int id) {
		loadImage(id, 0);
	}

	public static void releaseImage(int id) {
		loadImage(id, 0);
	}

	public static void clearCache() {
		// Later loads read each image from its resource again.
		images.clear();
	}

	public static int spriteWidth(int id) {
		return loadImage(id, 0).getWidth();
	}

	public static int spriteHeight(int id) {
		return loadImage(id, 0).getHeight();
	}

	public static int imageHeight(int id) {
		return spriteHeight(id);
	}

	public static void resetSprites() {
		spriteCount = 0;
	}

	/**
	 * Slots are taken in call order with no bounds check, so more than MAX_SPRITES calls between
	 * resets throw ArrayIndexOutOfBoundsException.
	 */
	private static void queue(int kind, int id, int x, int y, int sx, int sy, int sw, int sh, int anchor, int transform, String text, int depth) {
		int slot = spriteCount++;
		spriteOrder[slot] = slot;
		spriteDepth[slot] = depth;
		int[] e = entries[slot];
		e[0] = kind;
		e[1] = id;
		e[2] = x;
		e[3] = y;
		e[4] = sx;
		e[5] = sy;
		e[6] = sw;
		e[7] = sh;
		e[8] = anchor;
		e[9] = transform;
		texts[slot] = text;
	}

	// 整张图片
	public static void drawPart(int id, int x, int y, int anchor, int transform, int depth) {
		Image img = loadImage(id, 0);
		queue(KIND_IMAGE, id, x, y, 0, 0, img.getWidth(), img.getHeight(), anchor, transform, null, depth);
	}

	public static void drawImage(int id, int x, int y, int anchor, int transform, int depth) {
		drawPart(id, x, y, anchor, transform, depth);
	}

	public static void drawSprite(int id, int x, int y, int anchor, int transform, int depth) {
		drawPart(id, x, y, anchor, transform, depth);
	}

	// 图片区域
	public static void drawSprite(int id, int x, int y, int sx, int sy, int sw, int sh, int anchor, int transform, int depth) {
		queue(KIND_IMAGE, id, x, y, sx, sy, sw, sh, anchor, transform, null, depth);
	}

	public static void drawRegionClip(int id, int x, int y, int sx, int sy, int sw, int sh, int anchor, int transform, int depth) {
		drawSprite(id, x, y, sx, sy, sw, sh, anchor, transform, depth);
	}

	public static void drawRegion(int id, int x, int y, int[] rect, int anchor, int transform, int depth) {
		drawSprite(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, depth);
	}

	public static void drawTiles(int id, int x, int y, byte[] rect, int anchor, int transform, int depth) {
		drawSprite(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, depth);
	}

	public static void drawSprite(int id, int x, int y, short[] rect, int anchor, int transform, int depth) {
		drawSprite(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, depth);
	}

	public static void drawText(String text, int x, int y, int anchor, int color, int depth) {
		queue(KIND_TEXT, color, x, y, 0, 0, 0, 0, anchor, 0, text, depth);
	}

	public static void drawLine(int x1, int y1, int x2, int y2, int anchor, int color, int depth) {
		queue(KIND_LINE, color, x1, y1, x2, y2, 0, 0, anchor, 0, null, depth);
	}

	// fill 为 false 时只画边框
	public static void fillRect(int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
		queue(fill ? KIND_FILL : KIND_RECT, color, x, y, 0, 0, w, h, anchor, 0, null, depth);
	}

	public static void fillBar(int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
		fillRect(x, y, w, h, fill, anchor, color, depth);
	}

	// Digits are 8x7 cells from x 0 of the strip; cell 10 (x 80) is the sign. Anchor 1 centres, 4 left-aligns.
	public static void drawNumber(int id, int value, int x, int y, int anchor, int transform, int depth) {
		String digits = String.valueOf(value);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= digits.length() * 8 / 2;
		}
		for (int i = 0; i < digits.length(); i++) {
			char c = digits.charAt(i);
			drawSprite(id, x + i * 8, y, (c == '-' ? 10 : c - '0') * 8, 0, 8, 7, 20, transform, depth);
		}
	}

	/**
	 * World coordinates become screen ones by subtracting the view offset; a line shifts its
	 * second end the same way because it is stored in sx and sy.
	 */
	public static void paintSprite(Graphics g, int slot, int viewX, int viewY) {
		int[] e = entries[slot];
		int x = e[2] - viewX;
		int y = e[3] - viewY;
		switch (e[0]) {
		case KIND_IMAGE:
			drawRegion(g, e[1], x, y, e[4], e[5], e[6], e[7], e[8], e[9]);
			break;
		case KIND_TEXT:
			g.setFont(GameCanvas.font);
			g.setColor(e[1]);
			g.drawString(texts[slot], x, y, e[8]);
			break;
		case KIND_LINE:
			g.setColor(e[1]);
			g.drawLine(x, y, e[4] - viewX, e[5] - viewY);
			break;
		case KIND_RECT:
			g.setColor(e[1]);
			// drawRect takes no anchor, so the corner comes from alignX and alignY.
			g.drawRect(alignX(x, e[6], e[8]), alignY(y, e[7], e[8]), e[6], e[7]);
			break;
		case KIND_FILL:
			g.setColor(e[1]);
			g.fillRect(alignX(x, e[6], e[8]), alignY(y, e[7], e[8]), e[6], e[7]);
			break;
		}
	}

	// 立即绘制(屏幕坐标)
	public static void drawRegion(Graphics g, int id, int x, int y, int sx, int sy, int sw, int sh, int anchor, int transform) {
		// Only transform codes 0 to 3 index TRANSFORMS; any other code throws
		// ArrayIndexOutOfBoundsException.
		g.drawRegion(loadImage(id, 0), sx, sy, sw, sh, TRANSFORMS[transform], x, y, anchor);
	}

	private static int alignX(int x, int w, int anchor) {
		// Example: x 100 and width 40 give 80 with HCENTER, 60 with RIGHT, and 100 otherwise.
		return (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
	}

	private static int alignY(int y, int h, int anchor) {
		return (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
	}

	public static int toPixels(int v) {
		return v;
	}

	public static int toFrame(byte b) {
		// Reads the byte as unsigned, so -1 becomes 255 and every result lies in 0..255.
		return b & 0xFF;
	}

	public static int randomRange(int lo, int hi) {
		// Both ends are included: lo 3 and hi 5 give nextInt(3), so 3, 4 or 5. hi below lo makes
		// the bound zero or negative and nextInt throws IllegalArgumentException.
		return lo + random.nextInt(hi - lo + 1);
	}

	// Boxes by left x and bottom y; boxes that only touch do not overlap.
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Each box spans x to x+w and y-h to y. Example: x1 0 with w1 10 against x2 10 fails 10 <
		// 10, so the boxes only touch.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 - h1 < y2 && y2 - h2 < y1;
	}

	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return intersects(x1, y1, w1, h1, x2, y2, w2, h2);
	}

	// 是否在屏幕内
	public static boolean isOnScreen(int x, int y, int w, int h, int anchor) {
		// Adding h turns the anchored top into the bottom edge that intersects expects. The screen
		// box likewise takes its bottom from viewY + screenH.
		return intersects(alignX(x, w, anchor), alignY(y, h, anchor) + h, w, h, LevelMap.viewX, LevelMap.viewY + LevelMap.screenH, LevelMap.screenW, LevelMap.screenH);
	}

	public static boolean isVisible(int x, int y, int w, int h, int anchor) {
		return isOnScreen(x, y, w, h, anchor);
	}
}
