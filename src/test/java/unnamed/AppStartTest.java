package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import com.slg.j2me.game.GameApp;

/**
 * The program starts in the host, and the menus lead from the title to the options.
 */
public class AppStartTest
{
	@Test
	public void titleToOptionsSoundAndBackKeepsTheSettings() throws Exception
	{
		Play.start();
		assertEquals(0, GameApp.menuStage);
		Play.key(Play.FIVE);
		assertEquals(1, GameApp.menuStage);
		assertSame(Assets.confirmScreen, Assets.currentScreen);
		Play.key(Play.RIGHT_SOFT);
		assertSame(SnookerGame2.mainMenu, Assets.currentScreen);
		assertTrue(!SnookerGame2.soundOn);

		Play.select("OPTIONS");
		// the options: a header, SOUND with its icon, VOLUME
		MenuGroup options = (MenuGroup) Assets.currentScreen;
		assertSame(options.items.elementAt(1), options.getCurrent());
		Play.key(Play.FIVE);
		assertTrue(SnookerGame2.soundOn);
		assertTrue(SoundPlayer.soundEnabled);
		Play.key(Play.RIGHT_SOFT);
		assertSame(SnookerGame2.mainMenu, Assets.currentScreen);

		// the phone hides the program: it pauses and keeps its settings
		Play.hide();
		assertTrue(GameScreen.paused);
		byte[] settings = Play.record("settings", 1);
		assertNotNull(settings);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(settings));
		for (int i = 0; i < SnookerGame2.unlockLevels.length; i++)
		{
			assertEquals(SnookerGame2.unlockLevels[i], in.readInt());
		}
		in.readBoolean();
		in.readBoolean();
		assertEquals(SoundPlayer.savedVolume, in.readInt());
		Play.key(Play.FIVE);
	}
}
