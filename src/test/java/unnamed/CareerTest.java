package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.slg.j2me.game.GameApp;

/**
 * The career's venue wagers and tournaments, and the career kept over restarts.
 * A first run plays at the venue, a second comes back to it and leaves in a tournament match, the
 * test's own run comes back to that match.
 */
public class CareerTest
{
	/** Past the frame's opening text, opens the game menu with the right soft key and chooses the item. */
	static void gameMenu(ClipView item) throws Exception
	{
		for (int i = 0; i < 20 && !GameUi.dialogOpen; i++)
		{
			Play.key(GameUi.state.state == 0 ? Play.FIVE : Play.RIGHT_SOFT);
		}
		for (int i = 0; i < 5 && GameUi.pauseMenu.getCurrent() != item; i++)
		{
			Play.key(Play.DOWN);
		}
		Play.key(Play.FIVE);
	}

	/** Presses 5 at the end of the frame until the match hands back. */
	static void leaveMatch() throws Exception
	{
		for (int i = 0; i < 20 && GameApp.mode == 2; i++)
		{
			Play.frames(30);
			Play.key(Play.FIVE);
		}
	}

	/** The player leads by more than the table holds, so the computer concedes at its turn. */
	static void winFrame() throws Exception
	{
		SnookerGame.scores[0] = 200;
		for (int i = 0; i < 60 && GameUi.state.state != 12; i++)
		{
			Play.key(Play.FIVE);
		}
		leaveMatch();
	}

	public static void main(String[] args)
	{
		try
		{
			firstRun(args[0]);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}

	static void firstRun(String part) throws Exception
	{
		Play.start(true);
		Play.toMainMenu(false);
		if (part.equals("venue"))
		{
			Play.select("START");
			Play.select("CAREER");
			// the first club, its status text, the venue
			Play.keys(Play.FIVE, Play.FIVE);
			assertEquals(3, GameApp.mode);
			assertEquals(100, LocationScreen.getMoney());
			// the first person: the wager screen, the wager raised to 10, the match, conceded
			Play.key(Play.FIVE);
			assertSame(SnookerGame2.opponentSelect, Assets.currentScreen);
			assertTrue(OpponentSelectScreen.wagerEnabled);
			Play.key(Play.UP);
			assertEquals(10, VenueScreen.betAmount);
			Play.key(Play.FIVE);
			gameMenu(GameUi.concedeItem);
			leaveMatch();
			assertEquals(3, GameApp.mode);
			assertEquals(90, LocationScreen.getMoney());
			assertEquals(0, VenueScreen.actorStates[0]);
			assertEquals(0, VenueScreen.actorStates[1]);
			assertEquals(0, VenueScreen.betAmount);
			// the result read, the same person for 5, won
			Play.keys(Play.FIVE, Play.FIVE, Play.FIVE);
			winFrame();
			assertEquals(3, GameApp.mode);
			assertEquals(95, LocationScreen.getMoney());
			assertEquals(1, VenueScreen.actorStates[1]);
			Play.key(Play.RIGHT_SOFT);
			Play.quit();
		}
		else
		{
			Play.select("CONTINUE");
			assertEquals(3, GameApp.mode);
			assertEquals(95, LocationScreen.getMoney());
			assertEquals(1, VenueScreen.actorStates[1]);
			// a new career with the qualifiers unlocked: their first round's match
			Play.key(Play.RIGHT_SOFT);
			Play.select("RESTART");
			Play.key(Play.LEFT_SOFT);
			SnookerGame2.unlockLevels[1] = 3;
			Play.select("CAREER");
			Play.keys(Play.FIVE, Play.FIVE, Play.FIVE, Play.FIVE);
			assertEquals(2, GameApp.mode);
			gameMenu(GameUi.mainMenuItem);
			// closed as the emulator's window closes it, with no destroyApp: the career is kept as it goes
			System.exit(0);
		}
	}

	@Test
	public void venueAndTournamentComeBackAfterRestarts() throws Exception
	{
		Play.clearHome();
		Play.child(CareerTest.class, "venue");
		Play.child(CareerTest.class, "tournament");
		Play.start(true);
		Play.toMainMenu(false);
		Play.select("CONTINUE");
		assertEquals(2, GameApp.mode);
		assertEquals(3, TournamentScreen.level);
		assertEquals(0, TournamentScreen.round);
		assertEquals(TournamentScreen.opponentTable[3][0], SnookerGame.level);
		// the game menu the save opened closed; the won round pays its prize and leads to the next
		Play.key(Play.RIGHT_SOFT);
		winFrame();
		assertSame(SnookerGame2.challengeScreen, Assets.currentScreen);
		assertTrue(TournamentScreen.prize >= TournamentScreen.prizeTable[3][0]);
		assertEquals(TournamentScreen.prize, TournamentScreen.cash);
		Play.key(Play.FIVE);
		assertEquals(1, TournamentScreen.round);
	}
}
