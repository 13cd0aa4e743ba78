package unnamed;

import com.slg.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Career venue (GameApp state 3): the people of a club (TournamentScreen.opponentTable rows 0..2),
 * each taken on for a wager in a single-frame venue match. The venue ends when every one of them
 * has been beaten or the money is gone, and hands on to TournamentScreen.
 */
public final class VenueScreen extends GameScreen
{
	public static boolean levelLoaded = false;
	/**
	 * [0] is the player: 4 while a venue match is in progress, else 0. [1..] the club's people in
	 * opponentTable order: 1 once beaten.
	 */
	public static int[] actorStates = new int[5];
	public static int betAmount = 0;
	public static int stakeMin = 0;
	public static int stakeMax = 0;
	
	private static final int PLAYING = 4;
	
	private static int venue = 0;
	private static int cursor = 0;
	/**
	 * Result of the last match, shown until 5 or fire is pressed; null when none.
	 */
	private static String[] message = null;
	
	public VenueScreen()
	{
		ready = true;
	}
	
	public static void requestRefresh()
	{
		GameScreen.requestRepaint();
	}
	
	public static void resetLevelState()
	{
		levelLoaded = false;
		
		for (int i = 0; i < actorStates.length; i++)
		{
			actorStates[i] = 0;
		}
		
		betAmount = 0;
		stakeMin = 0;
		stakeMax = 0;
		cursor = 0;
		message = null;
	}
	
	public final void loadLevel(int level)
	{
		venue = level;
		levelLoaded = true;
	}
	
	/**
	 * The player is stored as in a match only when a match is really saved with it, so CONTINUE
	 * after a restart never goes to state 2 without one.
	 */
	public final void writeState(DataOutputStream out) throws IOException
	{
		int player = (actorStates[0] == PLAYING && !GameUi.isMatchEnded()) ? 0 : actorStates[0];
		
		out.writeInt(player);
		
		for (int i = 1; i < actorStates.length; i++)
		{
			out.writeInt(actorStates[i]);
		}
		
		out.writeInt(player == PLAYING ? betAmount : 0);
		out.writeInt(cursor);
	}
	
	public final void readState(DataInputStream in) throws IOException
	{
		loadLevel(LocationScreen.getSelected());
		
		for (int i = 0; i < actorStates.length; i++)
		{
			actorStates[i] = in.readInt();
		}
		
		betAmount = in.readInt();
		cursor = in.readInt();
	}
	
	/**
	 * Settles the wager of a venue match; result 0 means the player won.
	 */
	public static void settleWager(int result)
	{
		if (!levelLoaded || actorStates[0] != PLAYING)
		{
			return;
		}
		
		String name = OpponentSelectScreen.opponentNames[TournamentScreen.opponentTable[venue][cursor]];
		
		if (result == 0)
		{
			LocationScreen.addMoney(betAmount);
			actorStates[1 + cursor] = 1;
			message = new String[] { "YOU BEAT " + name, "YOU WIN $" + betAmount, "PRESS 5" };
		}
		else
		{
			LocationScreen.addMoney(-betAmount);
			message = new String[] { name + " WINS", "YOU LOSE $" + betAmount, "PRESS 5" };
		}
		
		// The match's end screen shows the result under the score (GameUi.drawStatus).
		GameUi.resultLineOne = message[0];
		GameUi.resultLineTwo = message[1];
		betAmount = 0;
		actorStates[0] = 0;
	}
	
	private static void challenge(int person)
	{
		int opponent = TournamentScreen.opponentTable[venue][person];
		int money = LocationScreen.getMoney();
		
		GameUi.currentChoice = TournamentScreen.ballSetTable[venue];
		GameUi.tournamentMatch = false;
		GameUi.venueMatch = true;
		
		// The stakes are capped by the money, so the last of it can always be played for.
		stakeMin = Math.min(OpponentSelectScreen.opponentStats[opponent][5], money);
		stakeMax = Math.min(OpponentSelectScreen.opponentStats[opponent][6], money);
		betAmount = stakeMin;
		OpponentSelectScreen.wagerEnabled = true;
		OpponentSelectScreen.selectedIndex = opponent;
		
		actorStates[0] = PLAYING;
		GameApp.showScreen(SnookerGame2.opponentSelect);
	}
	
	private static boolean allBeaten()
	{
		for (int i = 0; i < TournamentScreen.opponentTable[venue].length; i++)
		{
			if (actorStates[1 + i] == 0)
			{
				return false;
			}
		}
		
		return true;
	}
	
	private static void endVenue(boolean completed)
	{
		TournamentScreen.unlockedNext = completed && SnookerGame2.raiseUnlockLevel(1, venue + 1);
		TournamentScreen.prepareMatch();
		levelLoaded = false;
		GameApp.showScreen(SnookerGame2.challengeScreen);
	}
	
	/**
	 * Called every frame by GameApp in state 3.
	 */
	public final void update()
	{
		if (!levelLoaded || message != null)
		{
			return;
		}
		
		if (LocationScreen.getMoney() <= 0)
		{
			endVenue(false);
		}
		else if (allBeaten())
		{
			endVenue(true);
		}
	}
	
	public final void handleKeyPressed(int keyCode)
	{
		int before = keyState;
		
		super.handleKeyPressed(keyCode);
		
		// Bit 9 is the left soft key, bit 10 the right; handleKeyReleased clears them.
		if (keyCode == -6)
		{
			keyState |= (1 << 9);
		}
		
		if (keyCode == -7 || keyCode == -11)
		{
			keyState |= (1 << 10);
		}
		
		int pressed = keyState & ~before;
		
		if (!levelLoaded)
		{
			return;
		}
		
		if ((pressed & 0x400) != 0)
		{
			GameApp.exitToMenu();
		}
		else if (message != null)
		{
			if ((pressed & 0x210) != 0)
			{
				message = null;
			}
		}
		else
		{
			int count = TournamentScreen.opponentTable[venue].length;
			
			// Up or left (2, 4) walks to the previous person, down or right (8, 6) to the next.
			if ((pressed & 3) != 0)
			{
				cursor = (cursor + count - 1) % count;
			}
			
			if ((pressed & 12) != 0)
			{
				cursor = (cursor + 1) % count;
			}
			
			if ((pressed & 0x210) != 0)
			{
				challenge(cursor);
			}
		}
	}
	
	public final void paintScreen(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x150E18);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		if (!levelLoaded)
		{
			return;
		}
		
		int rowHeight = SnookerGame2.barSprite.frameHeight(0);
		
		SnookerGame2.barSprite.draw(g, 3, 0, 0);
		Assets.font.draw(g, LocationScreen.venueNames[venue], 4, 2, viewport);
		Assets.smallFont.draw(g, "CASH $" + LocationScreen.getMoney(), 4, rowHeight + 2, viewport);
		
		int[] people = TournamentScreen.opponentTable[venue];
		int y = rowHeight * 2;
		
		for (int i = 0; i < people.length; i++)
		{
			int[] stats = OpponentSelectScreen.opponentStats[people[i]];
			
			SnookerGame2.barSprite.draw(g, i == cursor ? 1 : 0, 0, y);
			Assets.smallFont.draw(g, OpponentSelectScreen.opponentNames[people[i]] + (actorStates[1 + i] != 0 ? "  BEATEN" : "  $" + stats[5] + "-" + stats[6]), 4, y + 2, viewport);
			y += rowHeight;
		}
		
		if (message != null)
		{
			y += rowHeight;
			
			for (int i = 0; i < message.length; i++)
			{
				SnookerGame2.barSprite.draw(g, 3, 0, y);
				Assets.smallFont.draw(g, message[i], 4, y + 2, viewport);
				y += rowHeight;
			}
		}
		
		SnookerGame2.barSprite.draw(g, 3, 0, SnookerGame2.barTop);
		Assets.drawSoftKey(g, 1, "MENU", screenHeight - Assets.buttonSprite.frameHeight(0), 0, 4);
	}
}
