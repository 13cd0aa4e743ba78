package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.slg.j2me.game.GameApp;

/**
 * The options are kept across a restart, ABOUT shows the .jad's version, and a hide
 * pauses a match until 5. The tests share one program, run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest
{
	/** The first run: sound off, volume 50 down to 0 (and no lower), up to 30, then QUIT. */
	public static void main(String[] args)
	{
		try
		{
			Play.start(true);
			Play.toMainMenu(true);
			assertEquals(0, SoundPlayer.currentIndex);
			Play.select("OPTIONS");
			Play.key(Play.FIVE);
			assertTrue(!SnookerGame2.soundOn && !SoundPlayer.soundEnabled);
			assertEquals(-1, SoundPlayer.currentIndex);
			Play.key(Play.DOWN);
			Play.keys(Play.LEFT, Play.LEFT, Play.LEFT, Play.LEFT, Play.LEFT, Play.LEFT);
			assertEquals(0, SoundPlayer.savedVolume);
			Play.keys(Play.RIGHT, Play.RIGHT, Play.RIGHT);
			assertEquals(30, SoundPlayer.savedVolume);
			Play.key(Play.RIGHT_SOFT);
			Play.quit();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}

	@BeforeClass
	public static void restart() throws Exception
	{
		Play.clearHome();
		Play.child(OptionsTest.class);
		Play.start(true);
	}

	@Test
	public void aRestartKeepsTheVolumeAndAsksForSoundAgain() throws Exception
	{
		assertEquals(30, SoundPlayer.savedVolume);
		// the settings record holds no sound: the title asks again, and the answer holds
		Play.key(Play.FIVE);
		assertSame(Assets.confirmScreen, Assets.currentScreen);
		Play.key(Play.LEFT_SOFT);
		assertSame(SnookerGame2.mainMenu, Assets.currentScreen);
		assertTrue(SnookerGame2.soundOn && SoundPlayer.soundEnabled);
	}

	@Test
	public void aboutShowsTheJadVersion() throws Exception
	{
		String version = null;
		BufferedReader jad = new BufferedReader(new FileReader("snooker.jad"));
		for (String line; (line = jad.readLine()) != null;)
		{
			if (line.startsWith("MIDlet-Version:"))
			{
				version = line.substring(15).trim();
			}
		}
		jad.close();
		Play.select("ABOUT");
		Field field = InfoPanel.class.getDeclaredField("pieces");
		field.setAccessible(true);
		Vector<?> pieces = (Vector<?>) field.get(((StatsScreen) Assets.currentScreen).panel);
		boolean shown = false;
		for (Object piece : pieces)
		{
			shown |= ("V" + version).equals(((Object[]) piece)[1]);
		}
		assertTrue(shown);
		Play.key(Play.RIGHT_SOFT);
		assertSame(SnookerGame2.mainMenu, Assets.currentScreen);
	}

	@Test
	public void hideInAMatchPausesItAndFiveResumes() throws Exception
	{
		Play.select("START");
		Play.select("MULTIPLAYER");
		Play.select("FAST: 6 REDS");
		assertEquals(2, GameApp.mode);
		assertEquals(0, GameUi.state.state);
		Play.hide();
		assertTrue(GameScreen.paused);
		// the press of 5 is dropped while paused, its release resumes: the view stays
		Play.key(Play.FIVE);
		assertTrue(!GameScreen.paused);
		assertSame(GameApp.game, GameScreen.current);
		assertEquals(0, GameUi.state.state);
		// and the match takes keys again: 5 goes from the view to placing the cue ball
		Play.key(Play.FIVE);
		Play.until("placing the cue ball", new Play.Check()
		{
			boolean ok()
			{
				return GameUi.state.state == 10;
			}
		});
	}
}
