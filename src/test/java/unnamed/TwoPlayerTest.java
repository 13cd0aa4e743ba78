package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.slg.j2me.game.GameApp;

/**
 * START, MULTIPLAYER, FAST starts a frame between two players on one phone; player one's
 * shot pots nothing and the turn passes to player two with the scores unchanged.
 */
public class TwoPlayerTest
{
	/** Waits until the game screen is in this state with no change of state under way. */
	static void await(final int state) throws Exception
	{
		Play.until("state " + state, new Play.Check()
		{
			boolean ok()
			{
				return GameUi.state != null && GameUi.state.state == state && GameUi.gamePhase == 0;
			}
		});
	}

	@Test
	public void aShotThatPotsNothingPassesTheTurn() throws Exception
	{
		Play.start();
		Play.toMainMenu(false);
		Play.select("START");
		Play.select("MULTIPLAYER");
		Play.select("FAST: 6 REDS");
		// no opponent screen: the frame starts, player one to play
		await(0);
		assertEquals(0, SnookerGame.aiSides);
		assertEquals("P-ONE", GameUi.playerNames[0]);
		assertEquals("P-TWO", GameUi.playerNames[1]);
		assertEquals(">0 - 0", GameUi.scoreLine);
		// the break: the cue ball stays where it is in the D, the aim turns slowly left onto the
		// right-hand reds, then spin and power as they are
		Play.key(Play.FIVE);
		await(10);
		Play.key(Play.FIVE);
		await(1);
		Play.keys(Play.DOWN, Play.DOWN);
		while (GameUi.cueAngle < 200)
		{
			Play.key(Play.LEFT);
		}
		Play.key(Play.FIVE);
		await(2);
		Play.key(Play.FIVE);
		await(3);
		int balls = SnookerGame.activeMask;
		Play.key(Play.FIVE);
		await(5);
		Play.key(Play.FIVE);
		await(0);
		assertEquals(balls, SnookerGame.activeMask);
		assertEquals(1, SnookerGame.turnSide);
		assertEquals(0, SnookerGame.scores[0]);
		assertEquals(0, SnookerGame.scores[1]);
		assertEquals("0 - 0<", GameUi.scoreLine);

		// player two concedes from the game menu; the frame ends and leads back to the menus
		Play.key(Play.FIVE);
		await(1);
		Play.keys(Play.RIGHT_SOFT, Play.DOWN, Play.FIVE);
		await(12);
		// the winner is shown for three seconds before a key is taken
		Play.until("the result", new Play.Check()
		{
			boolean ok()
			{
				return GameUi.state.stateTicks > 3 << 16;
			}
		});
		Play.key(Play.FIVE);
		Play.until("the main menu", new Play.Check()
		{
			boolean ok()
			{
				return GameApp.mode == 1 && Assets.currentScreen == SnookerGame2.mainMenu;
			}
		});
	}
}
