package com.slg.j2me.lib.sys;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.SoundPlayer;

/**
 * The framework's MIDlet: runs the main loop in its own thread, times each frame and holds the
 * small helpers the game calls. The game's MIDlet extends it and fills in the hooks.
 */
public abstract class Application extends MIDlet implements Runnable
{
	public static Application instance = null;
	public static Display display = null;
	public static boolean running = false;
	/**
	 * Cleared by every key press; the loop sets it at the end of each frame.
	 */
	public static boolean idle = false;
	/**
	 * Time of the last frame in 16.16 seconds (65536 = 1 s) and in milliseconds.
	 */
	public static int frameDelta = 0;
	public static int frameMillis = 0;
	
	private static long lastTime = 0;
	private static int shownDepth = 0;
	
	/**
	 * Loads the game; runs in the loop thread before the first frame.
	 */
	protected abstract void boot();
	
	/**
	 * One frame of the current state.
	 */
	protected abstract void update();
	
	/**
	 * The canvas was hidden or the MIDlet paused.
	 */
	protected abstract void onPause();
	
	/**
	 * The player left the pause overlay (GameScreen.resume).
	 */
	public abstract void onResume();
	
	/**
	 * The MIDlet is about to end.
	 */
	protected abstract void onExit();
	
	protected void startApp()
	{
		// A second startApp after pauseApp keeps the running loop.
		if (instance == null)
		{
			instance = this;
			display = Display.getDisplay(this);
			running = true;
			new Thread(this).start();
		}
	}
	
	protected void pauseApp()
	{
		if (!GameScreen.paused)
		{
			onPause();
		}
	}
	
	protected void destroyApp(boolean unconditional)
	{
		if (running)
		{
			running = false;
			onExit();
		}
	}
	
	public void run()
	{
		boot();
		resetTiming();
		
		while (running)
		{
			long now = System.currentTimeMillis();
			frameMillis = (int)(now - lastTime);
			frameDelta = (int)(((long)frameMillis << 16) / 1000);
			lastTime = now;
			
			// pauseDepth drops when the canvas is hidden (GameScreen.onHide).
			if (GameScreen.pauseDepth < shownDepth && !GameScreen.paused)
			{
				onPause();
			}
			shownDepth = GameScreen.pauseDepth;
			
			GameScreen.dispatchEvents();
			
			if (!GameScreen.paused)
			{
				update();
			}
			
			// QUIT ended the MIDlet during this update: its canvas is gone.
			if (!running)
			{
				break;
			}
			
			SoundPlayer.applyPending();
			GameScreen.requestRepaint();
			GameScreen.canvas.serviceRepaints();
			idle = true;
			
			// About 30 frames a second.
			long spare = 33 - (System.currentTimeMillis() - now);
			try
			{
				Thread.sleep(spare > 1 ? spare : 1);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public static void resetTiming()
	{
		lastTime = System.currentTimeMillis();
	}
	
	public static String padNumber(int value, int width, char pad)
	{
		StringBuffer sb = new StringBuffer().append(value);
		
		while (sb.length() < width)
		{
			sb.insert(0, pad);
		}
		return sb.toString();
	}
	
	public static void collectGarbage()
	{
		System.gc();
	}
	
	public static void checkMemory()
	{
		Runtime r = Runtime.getRuntime();
		System.out.println("Memory free " + r.freeMemory() + " of " + r.totalMemory());
	}
	
	public static void beginLoading()
	{
		// A load follows: free what the last screen left behind first.
		collectGarbage();
	}
	
	public static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
