/*
 * Tests RankScreen paging and its stored list, and ScoreSyncThread's requests, against an
 * HttpServer on a free port of 127.0.0.1. fetch points the game at that server through the
 * score.gateway system property and sets the status and body it will answer. It then starts a
 * running sync thread and calls buildUrl. The request counts as done when the thread's url goes
 * back to null and its status reads 4. Each request reaching the server is logged in asked as its
 * X-Online-Host header plus the URI, which shows the URL sent and how many times it was asked.
 * Page keys go in by setting GameCanvas.keysPressed and calling RankScreen's static paint on an
 * offscreen 240 by 320 Graphics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * RankScreen's paging and local list, and ScoreSyncThread's request and reply. The replies come
 * from a stand-in for the gateway started here, which answers every request with the code and
 * text set by the test and records what it was asked.
 */
public class RankingRulesTest {
	private static HttpServer gateway;
	/**
	 * Volatile, as the server's handler threads read these while the test thread sets them.
	 */
	private static volatile int code;
	private static volatile String reply;
	/**
	 * Synchronized, as handler threads add to it while the test reads and clears it.
	 */
	private static final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void startGateway() throws Exception {
		// Port 0 lets the system pick a free port; backlog 0 takes the default.
		gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/", ex -> {
			asked.add(ex.getRequestHeaders().getFirst("X-Online-Host") + ex.getRequestURI());
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(code, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		gateway.start();
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop(0);
	}

	/** A sync thread of the game's own; stopped at once unless it is to send. */
	private static Object thread(boolean send) throws Exception {
		Object t = Game.cls("ScoreSyncThread").getConstructor().newInstance();
		Game.set(t, "running", send);
		return t;
	}

	/** Sends the request of the mode to the gateway, which answers code and text, and waits until the thread has done with it. */
	private static void fetch(int mode, int status, String text) throws Exception {
		// The previous value is kept and put back in the finally block.
		String was = System.setProperty("score.gateway", "127.0.0.1:" + gateway.getAddress().getPort());
		code = status;
		reply = text;
		asked.clear();
		// Cleared first, so the code read after fetch is this request's own.
		Game.set("RankScreen", "errorCode", (byte) 0);
		Object t = thread(true);
		try {
			Game.call(t, "buildUrl", (byte) mode);
			// Polls every 20 ms up to 500 times, about ten seconds, for the thread to clear url.
			for (int i = 0; i < 500 && Game.get(t, "url") != null; i++) {
				Thread.sleep(20);
			}
			assertNull(Game.get(t, "url"));
			assertEquals(4, Game.num("ScoreSyncThread", "status"));
		} finally {
			// Stops the thread in every case, including a failed assertion.
			Game.set(t, "running", false);
			System.setProperty("score.gateway", was);
		}
	}

	/**
	 * Sets the RankScreen statics that buildUrl and paging read, and gives it an empty rankList.
	 */
	private static void fields(String name, String title, int score, int rows, int page) throws Exception {
		Game.set("RankScreen", "nameText", name);
		Game.set("RankScreen", "phoneText", "138");
		Game.set("RankScreen", "title", title);
		Game.set("RankScreen", "serverUrl", "C");
		Game.set("RankScreen", "storeName", "S");
		Game.set("RankScreen", "score", score);
		Game.set("RankScreen", "rowsPerPage", rows);
		Game.set("RankScreen", "currentPage", page);
		Game.set("RankScreen", "rankList", new Vector<Object>());
	}

	/**
	 * Each row's fields joined by spaces, then a comma, as in "11 a 30,".
	 */
	private static String rows() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object row : (Vector<?>) Game.get("RankScreen", "rankList")) {
			sb.append(String.join(" ", (String[]) row)).append(',');
		}
		return sb.toString();
	}

	/**
	 * The flag is a keysPressed bit; here 256 pages forward and 4 pages back.
	 */
	private static void key(Graphics g, int flag) throws Exception {
		Game.set("GameCanvas", "keysPressed", flag);
		Game.call("RankScreen", "paint", g);
	}

	@Test
	public void pagesRunToTheServerTotalAndOnlyPagesNotHeldAreFetched() throws Exception {
		try (Quiet q = new Quiet("RankScreen", "GameCanvas")) {
			Graphics g = Image.createImage(240, 320).getGraphics();
			fields("n", "G", 0, 5, 1);
			// Ten rows at 5 a page hold pages 1 and 2.
			for (int i = 0; i < 10; i++) {
				((Vector<Object>) Game.get("RankScreen", "rankList")).addElement(new String[] {"" + i, "n", "1"});
			}
			Game.set("RankScreen", "totalRecords", 12);
			Game.set("RankScreen", "errorCode", (byte) 0);
			Game.set("RankScreen", "screenState", (byte) 0);
			// A thread that is not running serves as the connection, so a page not held only gets
			// a URL built and nothing is sent.
			Object t = thread(false);
			Game.set("RankScreen", "connection", t);
			key(g, 256);
			assertEquals("2 0", Game.num("RankScreen", "currentPage") + " " + Game.num("RankScreen", "screenState"));
			// Page 2 is held, so no URL was built.
			assertNull(Game.get(t, "url"));
			key(g, 256);// page 3 is not held: the loading box and a query
			assertEquals("3 4", Game.num("RankScreen", "currentPage") + " " + Game.num("RankScreen", "screenState"));
			assertNotNull(Game.get(t, "url"));
			// Leaving the loading state lets the next key turn the page.
			Game.set("RankScreen", "screenState", (byte) 0);
			key(g, 256);// 12 rows at 5 a page end on page 3
			assertEquals(3, Game.num("RankScreen", "currentPage"));
			// Three steps back from page 3 stop at page 1.
			key(g, 4);
			key(g, 4);
			key(g, 4);
			assertEquals(1, Game.num("RankScreen", "currentPage"));
		}
	}

	@Test
	public void aNewScoreJoinsTheLocalListWhichKeepsTheBestTwentyRankedAfresh() throws Exception {
		try (Quiet q = new Quiet("RankScreen", "GameCanvas")) {
			// twenty stored rows out of order with stale ranks, and a new score among them
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The record layout: a row count, then rank, name and score as UTF strings for each
			// row, with every rank a stale "9".
			out.writeInt(20);
			List<String[]> all = new ArrayList<>();
			for (int i = 1; i <= 21; i++) {
				// The scores i * 13 mod 29 are distinct for i from 1 to 21, so the order is
				// unique; p21 scores 273 mod 29 = 12.
				all.add(new String[] {"p" + i, "" + i * 13 % 29});
				if (i <= 20) {
					out.writeUTF("9");
					out.writeUTF("p" + i);
					out.writeUTF("" + i * 13 % 29);
				}
			}
			RecordStore.openRecordStore("rulesRank", true).addRecord(bytes.toByteArray(), 0, bytes.size());
			try {
				fields("p21", "G", 21 * 13 % 29, 6, 1);
				Game.set("RankScreen", "storeName", "rulesRank");
				Game.call("RankScreen", "saveRank");
				// The expected list: all 21 rows by score descending, ranked 1 to 20 afresh, with
				// the lowest dropped.
				all.sort(Comparator.comparing((String[] r) -> -Integer.parseInt(r[1])));
				StringBuilder best = new StringBuilder();
				for (int i = 0; i < 20; i++) {
					best.append(i + 1).append(' ').append(all.get(i)[0]).append(' ').append(all.get(i)[1]).append(',');
				}
				assertEquals(best.toString(), rows());
				// Record 1 holds the list saved back, in the same layout as written above.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("rulesRank", false).getRecord(1)));
				StringBuilder stored = new StringBuilder();
				for (int i = in.readInt(); i > 0; i--) {
					stored.append(in.readUTF()).append(' ').append(in.readUTF()).append(' ').append(in.readUTF()).append(',');
				}
				assertEquals(best.toString(), stored.toString());

				// the stored-list screen pages over the list it holds: 20 at 6 a page make 4
				Graphics g = Image.createImage(240, 320).getGraphics();
				Game.set("RankScreen", "errorCode", (byte) 0);
				Game.set("RankScreen", "screenState", (byte) 3);
				// Five forward keys over 4 pages stop at the fourth.
				for (int i = 0; i < 5; i++) {
					key(g, 256);
				}
				assertEquals(4, Game.num("RankScreen", "currentPage"));
			} finally {
				RecordStore.openRecordStore("rulesRank", true).closeRecordStore();// the test's own opens leave it open
				RecordStore.deleteRecordStore("rulesRank");
			}
		}
	}

	@Test
	public void theBytesOfNonAsciiCharactersAndTheSeparatorsTypedInAValueArePercentEncoded() throws Exception {
		try (Quiet q = new Quiet("RankScreen", "ScoreSyncThread")) {
			Object t = thread(false);
			fields("Zoë Ж&张", "G", 1234, 5, 7);
			// The same URL is expected whether useUtf8 is on or off.
			for (boolean utf8 : new boolean[] {true, false}) {
				Game.set("ScoreSyncThread", "useUtf8", utf8);
				Game.call(t, "buildUrl", (byte) 0);
				// The name's characters go out as UTF-8 bytes in lowercase hex: ë as %c3%ab, a
				// space as %20, & as %26 and 张 as %e5%bc%a0.
				assertEquals("scoring.example/integral/?type=upload&realname=Zo%c3%ab%20%d0%96%26%e5%bc%a0&gameid=G&cmode=C&integral=1234&pagesize=5&proid=S&mobile=138",
						Game.get(t, "url"));
			}
			// five pages a query: page 7 lies in the second block of 25 rows
			Game.call(t, "buildUrl", (byte) 1);
			// The query asks for 5 × 5 = 25 rows a page, and page 7 falls in block (7 - 1) / 5 + 1
			// = 2.
			assertEquals("scoring.example/integral/?type=query&gameid=G&pagesize=25&page=2", Game.get(t, "url"));
		}
	}

	@Test
	public void aReplyAddsItsRowsAndTotalAndOnlyAnUploadMovesThePage() throws Exception {
		try (Quiet q = new Quiet("RankScreen", "ScoreSyncThread")) {
			fields("Zoë", "G", 30, 5, 1);
			fetch(0, 200, "<SUCCESS>1</SUCCESS><HIGHSCORE>3|12$11|a|30$12|b|20</HIGHSCORE>");
			// Only the upload was asked for here; asked is cleared at the start of each fetch.
			assertEquals("[scoring.example/integral/?type=upload&realname=Zo%c3%ab&gameid=G&cmode=C&integral=30&pagesize=5&proid=S&mobile=138]", asked.toString());
			fetch(1, 200, "<SUCCESS>1</SUCCESS><HIGHSCORE>9|0$1|c|90</HIGHSCORE>");
			// The rows of both replies are appended in the order they came.
			assertEquals("11 a 30,12 b 20,1 c 90,", rows());
			// The upload's head 3|12 moved the page to 3. The query's head 9|0 leaves the page
			// alone but sets the total to 0, which gives serverEmpty 1.
			assertEquals("3 0 1 0", Game.num("RankScreen", "currentPage") + " " + Game.num("RankScreen", "totalRecords") + " "
					+ Game.num("RankScreen", "serverEmpty") + " " + Game.num("RankScreen", "errorCode"));
		}
	}

	@Test
	public void aReplyWithoutSuccessIsAskedForOnceMore() throws Exception {
		try (Quiet q = new Quiet("RankScreen", "ScoreSyncThread")) {
			fields("n", "G", 0, 5, 1);
			fetch(1, 200, "busy");
			// A body with no SUCCESS tag is asked for twice, then leaves no error and no rows.
			assertEquals(2, asked.size());
			assertEquals("0 ", Game.num("RankScreen", "errorCode") + " " + rows());
		}
	}

	@Test
	public void failuresSetTheErrorCodeTheBoxShows() throws Exception {
		try (Quiet q = new Quiet("RankScreen", "ScoreSyncThread")) {
			fields("n", "G", 0, 5, 1);
			fetch(1, 500, "");// no 200: network fault
			assertEquals(1, Game.num("RankScreen", "errorCode"));
			fetch(1, 200, "<SUCCESS>0</SUCCESS>");// refused: data error
			assertEquals(2, Game.num("RankScreen", "errorCode"));
			fetch(1, 200, "<SUCCESS>x</SUCCESS>");// unreadable after the stream opened: data error
			assertEquals(2, Game.num("RankScreen", "errorCode"));
			// A refusal or an unreadable SUCCESS gets no second request, unlike a missing tag.
			assertEquals(1, asked.size());
		}
	}
}
