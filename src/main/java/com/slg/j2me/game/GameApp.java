package com.slg.j2me.game;

import com.slg.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import unnamed.Assets;
import unnamed.GameScreen;
import unnamed.GameUi;
import unnamed.HighScores;
import unnamed.LocationScreen;
import unnamed.ScreenOwner;
import unnamed.SnookerGame2;
import unnamed.SoundPlayer;
import unnamed.VenueScreen;

/**
 * The MIDlet the host starts: builds the screens, switches between the menus (state 1), the match
 * (state 2) and the career venue (state 3), and keeps settings, hiscores, replays and the career in
 * record stores.
 */
public class GameApp extends Application
{
	public static GameApp instance = null;
	public static GameUi game = null;
	public static VenueScreen venueScreen = null;
	public static HighScores hiScores = null;
	/**
	 * Current state: 1 menus, 2 match, 3 career venue.
	 */
	public static int mode = 0;
	/**
	 * 0 while the title waits for a key, 1 in the menus.
	 */
	public static int menuStage = 0;
	public static boolean loading = false;
	/**
	 * Handset profile; none is detected on this host, so it stays 0.
	 */
	public static int deviceType = 0;
	
	/**
	 * Music track playing when the game was paused, started again on resume.
	 */
	private static int pausedTrack = -1;
	
	public GameApp()
	{
		instance = this;
	}
	
	protected void boot()
	{
		try
		{
			SoundPlayer.setResources(0, new String[] { "/menu.mid", "/challenge.mid" });
			
			hiScores = new HighScores();
			DataInputStream dis;
			
			if ((dis = readRecord("hiscores", 1)) != null)
			{
				hiScores.load(dis);
			}
			
			// Before loadAssets: the menus are built from the loaded settings.
			if ((dis = readRecord("settings", 1)) != null)
			{
				SnookerGame2.loadSettings(dis);
			}
			
			SnookerGame2 menus = new SnookerGame2();
			GameScreen.setCurrent(menus);
			menus.loadAssets();
			
			game = new GameUi();
			venueScreen = new VenueScreen();
			
			// The career record nests the venue and the match, so both must exist first.
			if ((dis = readRecord("career", 1)) != null)
			{
				LocationScreen.loadState(dis);
				SnookerGame2.gameMode = 1;
			}
			
			menus.onStart();
			mode = 1;
			menuStage = 0;
			loading = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected void update()
	{
		switch (mode)
		{
			case 1:
				// The title only blinks; the menus run their transitions once a key was pressed.
				if (menuStage == 0)
				{
					SnookerGame2.instance.tick();
				}
				else
				{
					SnookerGame2.instance.updateInput();
				}
				break;
			case 2: game.update(); break;
			case 3: venueScreen.update(); break;
		}
	}
	
	protected void onPause()
	{
		GameScreen.pause();
		pausedTrack = SoundPlayer.currentIndex;
		SoundPlayer.stopPlayback();
		saveRecords();
	}
	
	public void onResume()
	{
		if (pausedTrack >= 0)
		{
			SoundPlayer.schedulePlay(0, pausedTrack, true);
		}
		Application.resetTiming();
	}
	
	protected void onExit()
	{
		SoundPlayer.stopPlayback();
		saveRecords();
		saveCareer();
	}
	
	private static void saveCareer()
	{
		// No career in progress (LocationScreen.active): no saved game.
		if (LocationScreen.active)
		{
			clearState();
		}
		else
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			LocationScreen.saveState(new DataOutputStream(bos));
			writeRecord("career", 1, bos.toByteArray());
		}
	}
	
	public final void setupMatch(int flags)
	{
		game.beginGame(flags);
	}
	
	public static void setState(int newMode)
	{
		if (mode == 2 && newMode != 2)
		{
			game.unloadGameAssets();
		}
		
		if (newMode == 1)
		{
			SnookerGame2.instance.onResume();
			GameScreen.setCurrent(SnookerGame2.instance);
		}
		else
		{
			SnookerGame2.instance.onPause();
			
			if (newMode == 2)
			{
				if (mode != 2)
				{
					game.loadGameAssets();
				}
				GameScreen.setCurrent(game);
			}
			else
			{
				GameScreen.setCurrent(venueScreen);
			}
		}
		
		mode = newMode;
		loading = false;
		// Unlocks and hiscores of the state just left are kept at once.
		saveRecords();
		
		// So is the career, at every stop outside the match: GameUi.saveState opens the match's
		// game menu, so never while the match is on screen.
		if (newMode != 2)
		{
			saveCareer();
		}
		Application.resetTiming();
	}
	
	public static void endGame(int next)
	{
		setState(next);
	}
	
	public static void showScreen(ScreenOwner screen)
	{
		if (mode != 1)
		{
			setState(1);
		}
		SnookerGame2.instance.showScreen(screen);
	}
	
	public static void goBack()
	{
		SnookerGame2.instance.goBack();
	}
	
	public static void exitToMenu()
	{
		setState(1);
		SnookerGame2.instance.showMainMenu();
	}
	
	/**
	 * A replay took the place of the match in memory: the saved game no longer matches it.
	 */
	public static void clearState()
	{
		try
		{
			RecordStore.deleteRecordStore("career");
		}
		catch (Exception e)
		{
		}
	}
	
	public static void refresh()
	{
		GameScreen.requestRepaint();
	}
	
	public static void prepareReplay()
	{
		Assets.returnScreen = Assets.currentScreen;
	}
	
	/**
	 * Replay record: the name (UTF), then GameUi.serializeSnapshots(). Slot n is record n + 1 of
	 * "replays". Returns 1 on failure, 0 on success.
	 */
	public static int saveReplay(String name, int slot)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(name);
			dos.write(GameUi.serializeSnapshots());
			
			if (writeRecord("replays", slot + 1, bos.toByteArray()))
			{
				return 0;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return 1;
	}
	
	public static boolean loadReplay(int slot)
	{
		DataInputStream dis = readRecord("replays", slot + 1);
		
		try
		{
			if (dis != null)
			{
				dis.readUTF();
				GameUi.loadSnapshots(dis);
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * A bundled replay resource holds GameUi.serializeSnapshots() alone.
	 */
	public static boolean loadReplay(String path)
	{
		InputStream is = instance.getClass().getResourceAsStream(path);
		
		if (is == null)
		{
			return false;
		}
		GameUi.loadSnapshots(new DataInputStream(is));
		return true;
	}
	
	public static String[] getReplayNames()
	{
		String[] names = new String[5];
		
		for (int i = 0; i < 5; i++)
		{
			names[i] = "EMPTY";
			DataInputStream dis = readRecord("replays", i + 1);
			
			try
			{
				if (dis != null)
				{
					names[i] = dis.readUTF();
				}
			}
			catch (Exception e)
			{
			}
		}
		return names;
	}
	
	/**
	 * Settings always, hiscores when changed; each is record 1 of its store.
	 */
	private static void saveRecords()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		SnookerGame2.saveSettings(new DataOutputStream(bos));
		writeRecord("settings", 1, bos.toByteArray());
		
		if (HighScores.modified)
		{
			bos = new ByteArrayOutputStream();
			hiScores.save(new DataOutputStream(bos));
			
			if (writeRecord("hiscores", 1, bos.toByteArray()))
			{
				HighScores.modified = false;
			}
		}
	}
	
	/**
	 * Record id of a store as a stream; null when the store, the record or its data is missing.
	 */
	private static DataInputStream readRecord(String store, int id)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(store, false);
			byte[] data = id <= rs.getNumRecords() ? rs.getRecord(id) : null;
			rs.closeRecordStore();
			
			if (data != null && data.length > 0)
			{
				return new DataInputStream(new ByteArrayInputStream(data));
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}
	
	/**
	 * Records are never deleted, so ids run 1..n; empty records fill the gap up to id.
	 */
	private static boolean writeRecord(String store, int id, byte[] data)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(store, true);
			
			while (rs.getNumRecords() < id)
			{
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(id, data, 0, data.length);
			rs.closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
