package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.slg.j2me.game.GameApp;

/**
 * The survival challenges and the practice talents, started from the menus.
 * The tests share one running program and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest
{
	@Test
	public void practiceTalentShowsItsAdviceAndTableJudgesTheShotAndLeavesToThePracticeMenu() throws Exception
	{
		toMainMenu();
		Play.select("START");
		Play.select("PRACTICE");
		Play.select("TALENTS");
		// the first character on the opponent screen teaches the first talent, STUN
		Play.key(Play.FIVE);
		waitState(11);
		assertTable("/talent_stun.replay");
		assertTrue(text(GameUi.messageBox).contains(GameUi.helpTexts[4][0]));

		Play.key(Play.FIVE);
		waitState(5);
		// the demonstration pots the red and leaves the blue
		assertEquals(0x11, SnookerGame.savedMask);
		assertEquals(7, SnookerGame.savedCueBallHit);
		// the cue ball straight up the table misses the red: each try is judged and the table set again
		for (int tries = 3; tries > 0; tries--)
		{
			toAim();
			assertTable("/talent_stun.replay");
			shoot(false);
			assertEquals(tries - 1, SnookerGame.shotCountdown);
			assertEquals(3, SnookerGame.replayPhase);
		}
		Play.frames(100);
		Play.key(Play.FIVE);
		assertSame(SnookerGame2.practiceMenu, Assets.currentScreen);
	}

	@Test
	public void survivalTrickShotMissedEndsTheRunAndTheScoreReachesTheHiscores() throws Exception
	{
		toMainMenu();
		Play.select("START");
		Play.select("SURVIVAL");
		Play.select("TRICK SHOT");
		Play.key(Play.FIVE);
		Play.key(Play.FIVE);
		waitState(11);
		assertTable("/trick_vofdeath.replay");
		Play.key(Play.FIVE);
		waitState(5);
		// the shot as the demonstration played it: straight at the tip of the V at full power
		toAim();
		shoot(true);
		assertEquals(2, SnookerGame.replayPhase);
		assertEquals(150, TournamentScreen.cash);
		Play.frames(100);
		Play.key(Play.FIVE);
		Play.key(Play.FIVE);
		Play.key(Play.FIVE);
		waitState(11);
		assertTable("/trick_happypot.replay");
		Play.key(Play.FIVE);
		waitState(5);
		for (int tries = 3; tries > 0; tries--)
		{
			toAim();
			shoot(false);
		}
		assertEquals(1, TournamentScreen.matchResult);
		Play.frames(100);
		Play.key(Play.FIVE);
		assertSame(SnookerGame2.challengeScreen, Assets.currentScreen);
		// the result, then game over: 150 beats the last of the trick shot table
		Play.key(Play.FIVE);
		assertEquals(150, GameApp.hiScores.getScore(2, 4));
		assertEquals("RONNIE", GameApp.hiScores.getName(2, 4));
		Play.key(Play.FIVE);
		assertSame(SnookerGame2.challengeMenu, Assets.currentScreen);

		toMainMenu();
		Play.select("RECORDS");
		Play.select("HISCORES");
		Play.select("TRICK SHOT");
		assertTrue(text(field(SnookerGame2.class, "hiScoreDetails")).contains("RONNIE"));
	}

	@Test
	public void timeChallengeHasItsTableAndItsClockRuns() throws Exception
	{
		toMainMenu();
		Play.select("START");
		Play.select("SURVIVAL");
		Play.select("TIME CHALLENGE");
		Play.key(Play.FIVE);
		Play.key(Play.FIVE);
		waitState(11);
		assertTable("/time_6reds.replay");
		assertEquals(140000, SnookerGame.timeLeft);
		Play.key(Play.FIVE);
		waitState(1);
		int left = SnookerGame.timeLeft;
		Play.frames(30);
		assertTrue(SnookerGame.timeLeft < left);
	}

	/** From wherever the last test left the menus, back to the main menu. */
	static void toMainMenu() throws Exception
	{
		Play.start();
		if (GameApp.menuStage == 0)
		{
			Play.toMainMenu(false);
		}
		for (int i = 0; i < 5 && Assets.currentScreen != SnookerGame2.mainMenu; i++)
		{
			Play.key(Play.RIGHT_SOFT);
		}
		if (Assets.currentScreen != SnookerGame2.mainMenu)
		{
			throw new AssertionError("not at the main menu");
		}
	}

	static void waitState(final int state) throws Exception
	{
		Play.until("state " + state, new Play.Check()
		{
			boolean ok()
			{
				return GameApp.mode == 2 && GameUi.state.state == state && GameUi.gamePhase == 0;
			}
		});
	}

	/** From the end of a shot to the aim: after a miss the table is set again and waits for fire. */
	static void toAim() throws Exception
	{
		Play.key(Play.FIVE);
		Play.until("the table", new Play.Check()
		{
			boolean ok()
			{
				return GameUi.state.state < 2 && GameUi.gamePhase == 0;
			}
		});
		if (GameUi.state.state == 0)
		{
			Play.key(Play.FIVE);
		}
		waitState(1);
	}

	/** Aim, tip and power with fire, at full power or as they come, and waits for the judgement. */
	static void shoot(boolean full) throws Exception
	{
		Play.key(Play.FIVE);
		waitState(2);
		Play.key(Play.FIVE);
		waitState(3);
		if (full)
		{
			Play.hold(Play.UP, 90);
		}
		Play.key(Play.FIVE);
		Play.until("the shot's end", new Play.Check()
		{
			boolean ok()
			{
				return (GameUi.state.state == 5 || GameUi.state.state == 12) && GameUi.gamePhase == 0;
			}
		});
	}

	/** The balls on the table are where the first snapshot of the replay resource puts them. */
	static void assertTable(String path) throws Exception
	{
		DataInputStream in = new DataInputStream(ChallengeTest.class.getResourceAsStream(path));
		in.readUnsignedByte();
		in.readUnsignedByte();
		assertEquals(in.readInt(), SnookerGame.ballCount);
		int mask = in.readInt();
		assertEquals(mask, SnookerGame.activeMask);
		for (int i = 0; i < SnookerGame.ballCount; i++)
		{
			int x = in.readInt(), y = in.readInt();
			if ((mask & 1 << i) != 0)
			{
				assertEquals(x, SnookerGame.ballPos[i][0]);
				assertEquals(y, SnookerGame.ballPos[i][1]);
			}
		}
	}

	static Object field(Class<?> owner, String name) throws Exception
	{
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** The texts added to an info panel. */
	static String text(Object panel) throws Exception
	{
		Field f = InfoPanel.class.getDeclaredField("runTexts");
		f.setAccessible(true);
		return ((Vector<?>) f.get(panel)).toString();
	}
}
