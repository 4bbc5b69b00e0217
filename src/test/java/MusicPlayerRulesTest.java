import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** MusicPlayer.setVolume: the result is clamped to 0..100 and music is off under 20. */
public class MusicPlayerRulesTest {
	private static String change(int by) throws Exception {
		Game.call("MusicPlayer", "setVolume", by);
		return Game.num("MusicPlayer", "volume") + (Game.num("MusicPlayer", "enabled") == 1 ? " on" : " off");
	}

	@Test
	public void volumeIsClampedAndMusicIsOffUnderTwenty() throws Exception {
		try (Quiet q = new Quiet("MusicPlayer")) {
			Game.set("MusicPlayer", "player", null);// the playing track is left alone
			Game.set("MusicPlayer", "volume", 10);
			assertEquals("0 off", change(-20));
			assertEquals("19 off", change(19));
			assertEquals("20 on", change(1));
			assertEquals("100 on", change(90));
		}
	}
}
