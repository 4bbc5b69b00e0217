import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** TextPager.layout: lines by width, pages by height, and the \n and \p codes; loadTagged's sections. */
public class TextPagerRulesTest {
	/** Lays the text out at 12 px a line and gives its lines as drawn, "/" between lines and "|" between pages. */
	private static String layout(String text, int w, int h) throws Exception {
		Game.cls("TextPager").getMethod("setText", String.class).invoke(null, text);
		Game.call("TextPager", "setLineSpacing", 12);
		Game.call("TextPager", "layout", Game.get("GameCanvas", "font"), 0, w, h);
		char[] chars = (char[]) Game.get("TextPager", "text");
		int[] start = (int[]) Game.get("TextPager", "lineStart"), end = (int[]) Game.get("TextPager", "lineEnd");
		int[] pages = (int[]) Game.get("TextPager", "pageFirstLine");
		StringBuilder sb = new StringBuilder();
		for (int line = 1, page = 0; line <= start.length; line++) {
			if (page < pages.length && pages[page] == line) {
				sb.append(page++ == 0 ? "" : "|");
			} else {
				sb.append('/');
			}
			sb.append(chars, start[line - 1], end[line - 1] - start[line - 1]);
		}
		return sb.toString();
	}

	@Test
	public void linesStayNarrowerThanTheAreaAndPagesHoldWhatFitsItsHeight() throws Exception {
		try (Quiet q = new Quiet("TextPager")) {
			int a = ((javax.microedition.lcdui.Font) Game.get("GameCanvas", "font")).charWidth('a');
			// a line takes characters while their width stays below w; lines are 15 px apart with
			// 12 px glyphs, so a fourth line would end at 57 and reach h
			assertEquals("aaa/aaa/aaa|aaa/aaa/aa", layout("aaaaaaaaaaaaaaaaa", 4 * a, 57));
			assertEquals(2, Game.call("TextPager", "getPageCount"));
		}
	}

	@Test
	public void backslashNEndsTheLineBackslashPThePageAndNeitherIsDrawn() throws Exception {
		try (Quiet q = new Quiet("TextPager")) {
			// any other letter after a backslash is text
			assertEquals("ab/cd|e\\xf", layout("ab\\ncd\\pe\\xf", 200, 200));
		}
	}

	@Test
	public void aSectionKeepsItsFirst1024Characters() throws Exception {
		try (Quiet q = new Quiet("TextPager")) {
			java.nio.file.Path file = Game.resources().resolve("rules.txt");
			// UTF-16LE after a byte-order mark, as word.txt; sections stand between </Dn> tags
			java.nio.file.Files.write(file, ("\uFEFF</D1>" + "a".repeat(1100) + "</D1>").getBytes("UTF-16LE"));
			try {
				Game.call("TextPager", "loadTagged", "/rules.txt", 5, "1");
				assertEquals(1024, Game.num("TextPager", "textLength"));
			} finally {
				java.nio.file.Files.delete(file);
			}
		}
	}
}
