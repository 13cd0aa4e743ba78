package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

import com.slg.j2me.game.GameApp;

/**
 * Hiscores and saved replays, kept in the record stores across a restart.
 */
public class RecordsTest
{
	/**
	 * The first run: a time challenge conceded at once, to game over; a quick match of one shot,
	 * conceded, its replay saved in the first slot; then QUIT.
	 */
	public static void main(String[] args) throws Exception
	{
		Play.start(true);
		Play.toMainMenu(false);
		Play.select("START");
		Play.select("SURVIVAL");
		Play.select("TIME CHALLENGE");
		// the intro, the first round, its title; concede; the result, game over
		Play.keys(Play.FIVE, Play.FIVE);
		gameKey(Play.FIVE);
		gameKey(Play.RIGHT_SOFT);
		choose("CONCEDE");
		endOfMatch();
		Play.keys(Play.FIVE, Play.FIVE, Play.RIGHT_SOFT, Play.RIGHT_SOFT);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(args[0]));
		out.writeInt(TournamentScreen.cash);

		Play.select("START");
		Play.select("QUICK MATCH");
		Play.select("FAST: 6 REDS");
		Play.key(Play.FIVE);
		// place the cue ball, aim, spin, power, strike; then concede from the game menu
		for (int i = 0; i < 6; i++)
		{
			gameKey(i < 5 ? Play.FIVE : Play.RIGHT_SOFT);
		}
		choose("CONCEDE");
		// the end of the match: the replay menu, SAVE REPLAY, the first slot, OK
		Play.until("the end of the match", new Play.Check()
		{
			boolean ok()
			{
				return GameUi.state.state == 12;
			}
		});
		gameKey(Play.RIGHT_SOFT);
		choose("SAVE REPLAY");
		assertSame(SnookerGame2.savedReplaysMenu, Assets.currentScreen);
		Play.select("EMPTY");
		Play.key(Play.FIVE);
		out.writeUTF("VS " + OpponentSelectScreen.opponentShortNames[SnookerGame.level] + " : " + SnookerGame.pointsRun);
		out.writeInt(GameUi.currentReplay.size());
		for (int i = 0; i < GameUi.currentReplay.size(); i++)
		{
			byte[] snapshot = (byte[]) GameUi.currentReplay.elementAt(i);
			out.writeInt(snapshot.length);
			out.write(snapshot);
		}
		out.close();
		endOfMatch();
		for (int i = 0; i < 4 && Assets.currentScreen != SnookerGame2.mainMenu; i++)
		{
			Play.key(Play.RIGHT_SOFT);
		}
		Play.quit();
	}

	@Test
	public void aHiscoreAndASavedReplayOutliveARestartAndTheReplayPlaysTheSameShots() throws Exception
	{
		Play.clearHome();
		File saved = new File(Play.home().getParentFile(), "records-replay.bin");
		Play.child(RecordsTest.class, saved.getPath());
		DataInputStream in = new DataInputStream(new FileInputStream(saved));
		int cash = in.readInt();
		String name = in.readUTF();

		Play.start(true);
		// the seconds left were the cash: it entered the time challenge table at its rank and the
		// lowest, 50, dropped out
		assertTrue(cash > 50 && cash < 200);
		String[] names = { "CHAMPION", "HUSTLER", "COMPETENT", "AMATEUR", "RONNIE" };
		int[] scores = { 1250, 800, 450, 200, cash };
		for (int i = 0; i < 5; i++)
		{
			assertEquals(names[i], GameApp.hiScores.getName(1, i));
			assertEquals(scores[i], GameApp.hiScores.getScore(1, i));
		}
		Play.toMainMenu(false);
		Play.select("RECORDS");
		// the time challenge table on screen: its three columns, weighted by their widest text,
		// take the whole width
		Play.select("HISCORES");
		Play.select("TIME CHALLENGE");
		assertSame(SnookerGame2.hiScoreLayout, Assets.currentScreen);
		Field details = SnookerGame2.class.getDeclaredField("hiScoreDetails");
		details.setAccessible(true);
		Rect last = ((Widget) details.get(null)).bounds;
		assertTrue(last.x + last.width > SnookerGame2.hiScoreColumns.bounds.width - 3);
		Play.keys(Play.RIGHT_SOFT, Play.RIGHT_SOFT);
		Play.select("SAVED REPLAYS");
		assertEquals(name, Play.label(SnookerGame2.savedReplaySlots[0]));
		assertEquals("EMPTY", Play.label(SnookerGame2.savedReplaySlots[1]));
		Play.select(name);
		assertEquals(2, GameApp.mode);
		assertEquals(4, SnookerGame2.gameMode);
		assertEquals(6, GameUi.state.state);
		int n = in.readInt();
		assertEquals(n, GameUi.currentReplay.size());
		for (int i = 0; i < n; i++)
		{
			byte[] snapshot = new byte[in.readInt()];
			in.readFully(snapshot);
			assertArrayEquals(snapshot, (byte[]) GameUi.currentReplay.elementAt(i));
		}
		in.close();
		// skip: the replay ends and the saved replays come back
		gameKey(Play.LEFT_SOFT);
		Play.until("the saved replays", new Play.Check()
		{
			boolean ok()
			{
				return GameApp.mode == 1 && Assets.currentScreen == SnookerGame2.savedReplaysMenu;
			}
		});
	}

	/** At the end of a match, which takes fire after 3 seconds: fire, to the menus. */
	static void endOfMatch() throws Exception
	{
		Play.until("3 seconds at the end", new Play.Check()
		{
			boolean ok()
			{
				return GameUi.state.state == 12 && GameUi.state.stateTicks > 196608;
			}
		});
		gameKey(Play.FIVE);
		Play.until("the menus", new Play.Check()
		{
			boolean ok()
			{
				return GameApp.mode == 1 && Assets.transitionPhase == 1;
			}
		});
	}

	/** A key in the match once the state's fade-in is over. */
	static void gameKey(int code) throws Exception
	{
		Play.until("a still state", new Play.Check()
		{
			boolean ok()
			{
				return GameUi.gamePhase == 0;
			}
		});
		Play.key(code);
	}

	/** Chooses an item of the in-game menu on screen. */
	static void choose(String text) throws Exception
	{
		MenuGroup menu = GameUi.dialog;
		for (int i = 0; i < menu.items.size() && !text.equals(Play.label(menu.getCurrent())); i++)
		{
			Play.key(Play.DOWN);
		}
		Play.key(Play.FIVE);
	}
}
