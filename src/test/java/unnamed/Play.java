package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import com.slg.j2me.game.GameApp;

/**
 * Test helper: starts the program in MicroEmulator's headless host in this JVM, as
 * shared/DESIGN.md says, and plays it as a user does, with key presses and releases queued the
 * way the canvas queues them (GameScreen's event queue), while the program's own loop runs.
 * A restart is a second JVM: {@link #child} plays the first part there with the record stores in
 * files under the build's home folder, and {@link #start(boolean)} with true reads them back here.
 */
final class Play
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static boolean started;

	static void start() throws Exception
	{
		start(false);
	}

	static synchronized void start(boolean fileStores) throws Exception
	{
		if (started)
		{
			return;
		}
		started = true;
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", home().getPath());
		final String[] args = { "--resizableDevice", "240", "320", "--rms", fileStores ? "file" : "memory",
				"--appclassloader", "system", "--propertiesjad", "snooker.jad", "com.slg.j2me.game.GameApp" };
		Thread host = new Thread()
		{
			public void run()
			{
				org.microemu.app.Headless.main(args);
			}
		};
		host.setDaemon(true);
		host.start();
		until("the title", new Check()
		{
			boolean ok()
			{
				return GameApp.mode == 1 && GameScreen.current != null && GameScreen.frameCount > 2;
			}
		});
	}

	static File home()
	{
		// beside the test classes, in the build's folder
		return new File(Play.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "../home");
	}

	/** Runs main(args) of a test class in a new JVM with the record stores in files; waits for its end. */
	static void child(Class<?> main, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(main.getName());
		for (String arg : args)
		{
			command.add(arg);
		}
		Process process = new ProcessBuilder(command).inheritIO().start();
		// a failed first run may leave the host's threads running: it gets five minutes
		if (!process.waitFor(5, java.util.concurrent.TimeUnit.MINUTES))
		{
			process.destroyForcibly();
		}
		if (process.exitValue() != 0)
		{
			throw new AssertionError("the first run failed");
		}
	}

	/** Empties the record stores kept in files, for a first run. */
	static void clearHome()
	{
		delete(home());
	}

	private static void delete(File file)
	{
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			delete(files[i]);
		}
		file.delete();
	}

	static abstract class Check
	{
		abstract boolean ok();
	}

	/** Waits, up to 60 seconds of the program's time, until the check holds. */
	static void until(String what, Check check) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!check.ok())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Lets the program's loop run n frames. */
	static void frames(int n) throws Exception
	{
		final int end = GameScreen.frameCount + n;
		until(n + " frames", new Check()
		{
			boolean ok()
			{
				return GameScreen.frameCount >= end;
			}
		});
	}

	private static void queue(final int code, final int type) throws Exception
	{
		until("room in the event queue", new Check()
		{
			boolean ok()
			{
				return GameScreen.getEventCount() == 0;
			}
		});
		GameScreen.getEventCodes()[GameScreen.getEventCount()] = code;
		GameScreen.getEventTypes()[GameScreen.getEventCount()] = type;
		GameScreen.nextEventSlot();
	}

	/** Presses and releases a key, a few frames apart, then lets screen moves settle. */
	static void key(int code) throws Exception
	{
		press(code, 1, 2);
	}

	/** A short tap above the HUD, as the canvas queues it. */
	static void tap() throws Exception
	{
		press(120 << 16 | 100, 3, 4);
	}

	private static void press(int code, int down, int up) throws Exception
	{
		queue(code, down);
		frames(3);
		queue(code, up);
		frames(3);
		until("the screen to settle", new Check()
		{
			boolean ok()
			{
				return GameApp.mode != 1 || GameApp.menuStage == 0 || Assets.transitionPhase == 1;
			}
		});
		frames(2);
	}

	static void keys(int... codes) throws Exception
	{
		for (int code : codes)
		{
			key(code);
		}
	}

	/** The text of a menu item's label. */
	static String label(ClipView item)
	{
		return item == null || !(item.child instanceof TextLabel) ? null : ((TextLabel) item.child).text;
	}

	/** Moves down the menu on screen to the item with this label, and chooses it with 5. */
	static void select(String text) throws Exception
	{
		MenuGroup menu = (MenuGroup) Assets.currentScreen;
		for (int i = 0; i <= menu.items.size() && !text.equals(label(menu.getCurrent())); i++)
		{
			key(DOWN);
		}
		if (!text.equals(label(menu.getCurrent())))
		{
			throw new AssertionError("no menu item " + text);
		}
		key(FIVE);
	}

	/** From the title: a key, then yes or no to the sound question, to the main menu. */
	static void toMainMenu(boolean sound) throws Exception
	{
		key(FIVE);
		key(sound ? LEFT_SOFT : RIGHT_SOFT);
		until("the main menu", new Check()
		{
			boolean ok()
			{
				return Assets.currentScreen == SnookerGame2.mainMenu && Assets.transitionPhase == 1;
			}
		});
	}

	/**
	 * QUIT, then YES: the program ends as the host ends a MIDlet (destroyApp keeps its records),
	 * then this JVM ends.
	 */
	static void quit() throws Exception
	{
		select("QUIT");
		// YES ends the program's loop: no frame follows to take the release
		queue(LEFT_SOFT, 1);
		until("the program's end", new Check()
		{
			boolean ok()
			{
				return !com.slg.j2me.lib.sys.Application.running
						&& !java.util.Arrays.deepToString(Thread.getAllStackTraces().values().toArray()).contains("Application.run(");
			}
		});
		System.exit(0);
	}

	/** Hides the program as a phone does for a call (the canvas's hideNotify), then shows it again. */
	static void hide() throws Exception
	{
		javax.microedition.lcdui.Displayable canvas = com.slg.j2me.lib.sys.Application.display.getCurrent();
		com.slg.j2me.lib.sys.Application.display.setCurrent(new javax.microedition.lcdui.Form(""));
		// a hidden canvas paints no frames
		Thread.sleep(500);
		com.slg.j2me.lib.sys.Application.display.setCurrent(canvas);
		frames(3);
	}

	/** Holds a key down for n frames. */
	static void hold(int code, int n) throws Exception
	{
		queue(code, 1);
		frames(n);
		queue(code, 2);
		frames(2);
	}

	/** The bytes of record id of a record store, or null. */
	static byte[] record(String store, int id) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try
		{
			return rs.getRecord(id);
		}
		finally
		{
			rs.closeRecordStore();
		}
	}
}
