package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.slg.j2me.game.GameApp;

/**
 * A quick match against the computer, started from the menus and played with keys; then
 * the rules the match rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickMatchTest
{
	static int state()
	{
		return GameUi.state.state;
	}

	/** Waits until the state's fade is over and it takes keys. */
	static void settle() throws Exception
	{
		Play.until("the state to settle", new Play.Check()
		{
			boolean ok()
			{
				return GameUi.gamePhase == 0 && state() != 4;
			}
		});
		Play.frames(2);
	}

	static void fire() throws Exception
	{
		Play.key(Play.FIVE);
		settle();
	}

	/** Fire through spin and power as they stand: the shot, until the balls stop. */
	static void shoot() throws Exception
	{
		fire();
		fire();
		fire();
	}

	/** Brings the match to the player's aim, through results and the computer's turns. */
	static void aim() throws Exception
	{
		while (state() != 1 || SnookerGame.turnSide != 0)
		{
			assertEquals(2, GameApp.mode);
			if ((state() == 5 || state() == 12 || SnookerGame.turnSide == 0 && (state() == 0 || state() == 10)))
			{
				Play.key(Play.FIVE);
			}
			Play.frames(1);
		}
		settle();
	}

	/** A red still on the table, other than the one given. */
	static int red(int not)
	{
		int b = 7;
		while ((SnookerGame.activeMask & 1 << b) == 0 || b == not)
		{
			b++;
		}
		return b;
	}

	/**
	 * Puts ball b on (32, 58) in inches, straight below the top right pocket, and the cue ball 16
	 * inches behind it along the aim; other balls near that line move aside.
	 */
	static void line(int b)
	{
		for (int i = 1; i < SnookerGame.ballCount; i++)
		{
			if (SnookerGame.ballPos[i][0] > 28 << 16 && SnookerGame.ballPos[i][1] > 38 << 16)
			{
				SnookerGame.ballPos[i][0] -= 8 << 16;
			}
		}
		double x = 32, y = 58, d = 16;
		double a = GameUi.cueAngle * Math.PI * 2 / 65536;
		SnookerGame.ballPos[b][0] = (int) (x * 65536);
		SnookerGame.ballPos[b][1] = (int) (y * 65536);
		SnookerGame.ballPos[0][0] = (int) ((x + Math.sin(a) * d) * 65536);
		SnookerGame.ballPos[0][1] = (int) ((y - Math.cos(a) * d) * 65536);
	}

	@Test
	public void a_quickMatchFromTheMenusAndOneShot() throws Exception
	{
		Play.start();
		Play.toMainMenu(false);
		Play.select("START");
		// QUICK MATCH, the first item, with a tap above the HUD, which is 5 and lets 5 go again
		Play.tap();
		assertSame(SnookerGame2.gameSelectMenu, Assets.currentScreen);
		Play.select("PROPER: 15 REDS");
		// the opponent screen, on the first unlocked opponent
		assertSame(SnookerGame2.opponentSelect, Assets.currentScreen);
		fire();
		assertEquals(2, GameApp.mode);
		// the computer plays at the chosen opponent's skill
		assertEquals(OpponentSelectScreen.selectedIndex, SnookerGame.level);
		assertEquals(OpponentSelectScreen.opponentStats[SnookerGame.level][0] << 16, GridPathFinder.maxCost);
		// fifteen reds racked, with the colours on their spots
		assertEquals(22, SnookerGame.ballCount);
		assertEquals(0x3fffff, SnookerGame.activeMask);
		int[] start = { SnookerGame.ballPos[0][0], SnookerGame.ballPos[0][1] };
		int[][] rack = new int[22][];
		for (int i = 1; i < 22; i++)
		{
			rack[i] = new int[] { SnookerGame.ballPos[i][0], SnookerGame.ballPos[i][1] };
		}

		// the ball in hand placed where it stands in the D; the aim turned at the slowest speed
		// (8 twice) a degree or so right of straight up the table, away from the pack; no spin;
		// half power
		fire();
		fire();
		assertEquals(1, state());
		Play.keys(56, 56);
		Play.hold(Play.RIGHT, 30);
		assertTrue(GameUi.cueAngle > 60000);
		fire();
		fire();
		assertEquals(3, state());
		assertEquals(32768, GameUi.shotPower);
		fire();

		// the cue ball runs up beside the pack to the top cushion and touches no ball: a foul of
		// 4 for the computer, every other ball where it was
		assertEquals(5, state());
		assertEquals(0, SnookerGame.cueBallHit);
		assertTrue(SnookerGame.foul);
		assertEquals(0, SnookerGame.scores[0]);
		assertEquals(4, SnookerGame.scores[1]);
		assertEquals(0x3fffff, SnookerGame.activeMask);
		for (int i = 1; i < 22; i++)
		{
			assertEquals(rack[i][0], SnookerGame.ballPos[i][0]);
			assertEquals(rack[i][1], SnookerGame.ballPos[i][1]);
		}
		assertTrue(SnookerGame.ballPos[0][0] > start[0]);
		assertTrue(SnookerGame.ballPos[0][1] > start[1] + (100 << 16));
		assertTrue(SnookerGame.ballPos[0][1] <= 4530460);
		// the turn passes
		fire();
		assertEquals(1, SnookerGame.turnSide);
	}

	@Test
	public void b_aRedScoresOneAndAColourIsRespottedWhileRedsRemain() throws Exception
	{
		for (int taken = 0; taken < 2; taken++)
		{
			aim();
			int score = SnookerGame.scores[0];
			int red = red(0);
			line(red);
			shoot();
			assertEquals(0, SnookerGame.activeMask & 1 << red);
			assertEquals(score + 1, SnookerGame.scores[0]);
			// the player goes on, with a colour next
			assertEquals(0, SnookerGame.turnSide);
			assertEquals(-1, SnookerGame.targetBall);

			// the pink: back on its spot; the second time, with a red on its spot, on the highest
			// free spot, the black's moved aside
			aim();
			if (taken == 1)
			{
				SnookerGame.ballPos[red(0)][0] = SnookerGame.spots[5][0];
				SnookerGame.ballPos[red(0)][1] = SnookerGame.spots[5][1];
				SnookerGame.ballPos[6][0] -= 5 << 16;
			}
			line(5);
			shoot();
			assertEquals(score + 7, SnookerGame.scores[0]);
			assertTrue((SnookerGame.activeMask & 1 << 5) != 0);
			assertEquals(SnookerGame.spots[taken == 0 ? 5 : 6][0], SnookerGame.ballPos[5][0]);
			assertEquals(SnookerGame.spots[taken == 0 ? 5 : 6][1], SnookerGame.ballPos[5][1]);
			// and a red next
			assertEquals(0, SnookerGame.targetBall);
		}
	}

	@Test
	public void c_aFoulScoresAtLeastFourForTheOpponentAndPassesTheTurn() throws Exception
	{
		aim();
		int[] scores = { SnookerGame.scores[0], SnookerGame.scores[1] };
		// a red on: the cue ball strikes the black first
		line(6);
		shoot();
		assertTrue(SnookerGame.foul);
		assertEquals(6, SnookerGame.cueBallHit);
		assertEquals(scores[0], SnookerGame.scores[0]);
		assertEquals(scores[1] + 7, SnookerGame.scores[1]);
		fire();
		assertEquals(1, SnookerGame.turnSide);
	}

	@Test
	public void d_theComputerChoosesALegalBall() throws Exception
	{
		int on = 0;
		long end = System.currentTimeMillis() + 180000;
		while (on != -1 || state() != 4 || !SnookerGame.shotQueue.hasCandidates())
		{
			if (state() == 4)
			{
				// a turn with no shot found is played blind and names no colour: wait for another
				on = 0;
			}
			assertTrue("no red potted by the computer", System.currentTimeMillis() < end);
			if (SnookerGame.turnSide == 0)
			{
				// the player leaves a red over a pocket and hands the turn over with a shot at no
				// power
				aim();
				line(red(0));
				SnookerGame.ballPos[red(0)][1] += 7 << 16;
				fire();
				fire();
				Play.hold(Play.DOWN, 90);
				fire();
				assertEquals(5, state());
				Play.key(Play.FIVE);
			}
			// the computer's turn: the ball on, before its search
			if (SnookerGame.turnSide == 1 && state() == 0 && GameUi.gamePhase == 1)
			{
				on = SnookerGame.targetBall;
			}
			if (state() == 5)
			{
				Play.key(Play.FIVE);
			}
			assertEquals(2, GameApp.mode);
			Play.frames(1);
		}
		// after a red, it names a colour on the table to play
		assertTrue(SnookerGame.targetBall >= 1 && SnookerGame.targetBall <= 6);
		assertTrue((SnookerGame.activeMask & 1 << SnookerGame.targetBall) != 0);
	}

	@Test
	public void e_concedingEndsTheFrameAndTheBestBreakEntersBestBreaks() throws Exception
	{
		aim();
		// the right soft key: the game menu, controls first, then concede
		Play.key(Play.RIGHT_SOFT);
		assertSame(GameUi.pauseMenu, GameUi.dialog);
		Play.key(Play.DOWN);
		assertEquals("CONCEDE", Play.label(GameUi.dialog.getCurrent()));
		Play.key(Play.FIVE);
		settle();
		assertEquals(12, state());
		// the result, then back to the opponent screen
		Play.frames(100);
		fire();
		assertEquals(1, GameApp.mode);
		assertSame(SnookerGame2.opponentSelect, Assets.currentScreen);
		// the match's art is let go, its ball shadows too
		assertNull(GameUi.shadowAnim.getSprite("ball-shadow").image);
		// the player's break of 14 (a red and the pink, twice) with its replay
		assertEquals(14, GameUi.bestBreakScore);
		assertEquals(14, GameApp.hiScores.getScore(3, 0));
		assertEquals(OpponentSelectScreen.opponentShortNames[SnookerGame.level], GameApp.hiScores.getName(3, 0));
		assertTrue(Play.record("replays", 6).length > 0);
	}

	@Test
	public void f_aBallBackOffTheCushionMeetsTheCueBallAgain() throws Exception
	{
		fire();
		aim();
		// straight up the table on x = -20 inches: a red 12 inches short of the top cushion, the
		// cue ball 12 inches behind it, other balls near that line moved aside
		int x = -20 << 16;
		for (int i = 1; i < SnookerGame.ballCount; i++)
		{
			if (Math.abs(SnookerGame.ballPos[i][0] - x) < 4 << 16)
			{
				SnookerGame.ballPos[i][0] += 8 << 16;
			}
		}
		int red = red(0);
		GameUi.cueAngle = 0;
		SnookerGame.ballPos[red][0] = x;
		SnookerGame.ballPos[red][1] = 4530460 - (12 << 16);
		SnookerGame.ballPos[0][0] = x;
		SnookerGame.ballPos[0][1] = 4530460 - (24 << 16);
		shoot();
		// the red comes back and strikes the cue ball, which runs on down the table well ahead of
		// it, not pushed along in touch with it
		assertTrue(SnookerGame.ballPos[red][1] - SnookerGame.ballPos[0][1] > 8 << 16);
	}

	@Test
	public void g_aFreeBallWithOnlyColoursLeftScoresTheBallOn() throws Exception
	{
		aim();
		int score = SnookerGame.scores[0];
		// the reds gone, a free ball as a snookering foul gives it: the green, with the yellow on
		SnookerGame.activeMask &= 0x7f;
		SnookerGame.freeBall = true;
		SnookerGame.colourOn = true;
		SnookerGame.targetBall = -1;
		line(2);
		shoot();
		assertEquals(0, SnookerGame.turnSide);
		assertEquals(score + 2, SnookerGame.scores[0]);
	}
}
