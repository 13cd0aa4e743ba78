/*
 * Base for full-screen game screens that share one static canvas, one held-key bit mask and one
 * event queue. The canvas queues key and pointer events and forwards paint, hide and show to the
 * screen in current; dispatchEvents later replays the queue into the handlers, which set and clear
 * keyState bits. While paused, queued input is dropped except a release of the 5 key, which
 * resumes. setScale and toScreenX/Y map logical coordinates through 16.16 fixed-point factors.
 */
package unnamed;

import com.slg.j2me.lib.sys.Application;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen
{
	public static GameScreen current = null;
	
	public static Rect viewport = new Rect(0, 0, 240, 320);
	
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	/**
	 * Fixed at 296 when the class loads; the canvas later setting screenHeight does not move it.
	 */
	public static int hudY = screenHeight - 24;
	
	private static int viewportStackSize = 5;
	/**
	 * Room for five saved viewports, so at most five pushes may be outstanding.
	 */
	private static Rect[] viewportStack = new Rect[viewportStackSize];
	private static int stackTop = 0;
	
	public static void pushViewport(Rect newViewport)
	{
		viewportStack[stackTop++] = viewport;
		viewport = newViewport;
	}
	
	public static void popViewport()
	{
		if (stackTop > 0)
		{
			viewport = viewportStack[stackTop - 1];
			viewportStack[--stackTop] = null;
		}
	}
	
	public static int scaleX = 65536;
	public static int scaleY = 65536;
	
	/**
	 * Stores screen size divided by logical size as 16.16 fixed point, e.g. width 240 over w 176
	 * gives 89367 (about 1.364); w and h must be nonzero and below 32768.
	 */
	public static void setScale(int w, int h)
	{
		scaleX = (int)((((long)(screenWidth << 16) << 16) / (w << 16)));
		scaleY = (int)((((long)(screenHeight << 16) << 16) / (h << 16)));
	}
	
	public static int toScreenX(int x)
	{
		// x must be below 32768 in magnitude. E.g. scale 89367, x 100: 8936700 >> 16 = 136, and
		// -100 gives -136, not -137.
		int scaled = (int)(((long)scaleX * (x << 16)) >> 16);
		// round toward zero
		return scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
	}

	public static int toScreenY(int y)
	{
		int scaled = (int)(((long)scaleY * (y << 16)) >> 16);
		// round toward zero
		return scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
	}
	
	public static int pauseDepth = 0;
	/**
	 * Until set, render draws nothing, key handlers ignore input and waitForReady keeps blocking.
	 */
	public boolean ready = false;
	
	public static int frameCount = 0;
	
	public abstract void paintScreen(Graphics g);
	
	/**
	 * Game actions set bits 0 to 4 (up, left, right, down, fire); digits 2, 4, 6, 8 and 5 set
	 * those same bits, and 1, 3, 7, 9 set bits 5 to 8.
	 */
	public void handleKeyPressed(int keyCode)
	{
		if (!ready)
		{
			return;
		}
		
		Application.idle = false;
		// Left at -1 for any non-digit key, so it only names a digit when the latest press was
		// one.
		digitKey = -1;
		
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
		{
			digitKey = keyCode - Canvas.KEY_NUM0;
		}

		try
		{
			switch (toGameAction(keyCode))
			{
				case Canvas.UP: 			keyState |= (1 << 0); break;
				case Canvas.DOWN:	 		keyState |= (1 << 3); break;
				case Canvas.LEFT:			keyState |= (1 << 1); break;
				case Canvas.RIGHT: 			keyState |= (1 << 2); break;
				case Canvas.FIRE:			keyState |= (1 << 4); break;				
			}
			
			switch (keyCode)
			{
				case Canvas.KEY_NUM1: keyState |= (1 << 5); break;
				case Canvas.KEY_NUM2: keyState |= (1 << 0); break;				
				case Canvas.KEY_NUM3: keyState |= (1 << 6); break;
				case Canvas.KEY_NUM4: keyState |= (1 << 1); break;
				case Canvas.KEY_NUM5: keyState |= (1 << 4); break;
				case Canvas.KEY_NUM6: keyState |= (1 << 2); break;		
				case Canvas.KEY_NUM7: keyState |= (1 << 7); break;
				case Canvas.KEY_NUM8: keyState |= (1 << 3); break;
				case Canvas.KEY_NUM9: keyState |= (1 << 8); break;
			}
		}
		catch (Exception e)
		{
		}
	}
		
	/**
	 * Clears the bits handleKeyPressed sets, plus bit 9 for code -6 and bit 10 for codes -7 or
	 * -11.
	 */
	public void handleKeyReleased(int keyCode)
	{
		if (!ready)
		{
			return;
		}
		
		if (keyCode == -6)
		{
			keyState &= ~(1 << 9);
		}
		
		if (keyCode == -7 || keyCode == -11)
		{
			keyState &= ~(1 << 10);
		}
			
		try
		{
			switch (this.toGameAction(keyCode))
			{
				case Canvas.UP: 		keyState &= ~(1 << 0); break;
				case Canvas.DOWN: 		keyState &= ~(1 << 3); break;
				case Canvas.LEFT: 		keyState &= ~(1 << 1); break;
				case Canvas.RIGHT:		keyState &= ~(1 << 2); break;
				case Canvas.FIRE:		keyState &= ~(1 << 4); break;
			}
			
			switch (keyCode)
			{
				case Canvas.KEY_NUM1: keyState &= ~(1 << 5); break;
				case Canvas.KEY_NUM2: keyState &= ~(1 << 0); break;	
				case Canvas.KEY_NUM3: keyState &= ~(1 << 6); break;
				case Canvas.KEY_NUM4: keyState &= ~(1 << 1); break;
				case Canvas.KEY_NUM5: keyState &= ~(1 << 4); break;
				case Canvas.KEY_NUM6: keyState &= ~(1 << 2); break;	
				case Canvas.KEY_NUM7: keyState &= ~(1 << 7); break;
				case Canvas.KEY_NUM8: keyState &= ~(1 << 3); break;
				case Canvas.KEY_NUM9: keyState &= ~(1 << 8); break;			
			}						
		}
		catch (Exception e)
		{
		}
	}
	
	public static int pressX;
	public static int pressY;
	public static int lastX;
	public static int lastY;
	
	public static void pointerPressed(int x, int y)
	{
		pressX = x;
		lastX = x;
		
		pressY = y;
		lastY = y;
		
		// Bit 11 arms a tap only for touches that start above the HUD strip.
		if (y < hudY)
		{
			keyState |= (1 << 11);
		}
	}
	
	public final static void pointerDragged(int x, int y)
	{
		lastX = x;
		lastY = y;
	}
	
	public final void pointerReleased(int x, int y)
	{
		// a short tap above the HUD acts as the 5 key
		if (Math.abs(pressX - x) < 3 && Math.abs(pressY - y) < 3)
		{
			// The move test allows under 3 pixels per axis: press (100, 50) and release (102, 52)
			// is a tap, release (103, 50) is not.
			if ((keyState & (1 << 11)) != 0)
			{
				handleKeyPressed(Canvas.KEY_NUM5);
				// released at the next dispatch, after one frame has seen it held
				tapped = true;
			}
		}
		
		keyState &= ~(1 << 11);
		lastX = x;
		lastY = y;
	}
	
	private static boolean tapped = false;
	
	public static Canvas canvas = null;
	
	/**
	 * The first screen built creates the shared canvas, switches it to full screen, records its
	 * real size and shows it; later screens reuse it.
	 */
	public GameScreen()
	{
		if (canvas == null)
		{
			canvas = new GameCanvas(false)
			{
				{
					setFullScreenMode(true);
					screenWidth = getWidth();
					screenHeight = getHeight();
				}
				
				public final void paint(Graphics g)
				{
					// current must be set before the canvas first paints.
					current.render(g);
				}
	
				public final void keyPressed(int keyCode)
				{
					// Events are only queued here and replayed by dispatchEvents; beyond ten
					// pending events, further ones are dropped.
					if (GameScreen.getEventCount() < 10)
					{
						GameScreen.getEventCodes()[GameScreen.getEventCount()] = keyCode;
						GameScreen.getEventTypes()[GameScreen.getEventCount()] = 1;
						GameScreen.nextEventSlot();
					}
				}
				
				public final void keyReleased(int keyCode)
				{
					if (GameScreen.getEventCount() < 10)
					{
						GameScreen.getEventCodes()[GameScreen.getEventCount()] = keyCode;
						GameScreen.getEventTypes()[GameScreen.getEventCount()] = 2;
						GameScreen.nextEventSlot();
					}
				}
				
				// Pointer events are queued as types 3 to 5 with x in the high 16 bits and y in
				// the low 16.
				private void queuePointer(int type, int x, int y)
				{
					if (GameScreen.getEventCount() < 10)
					{
						// x 100, y 50 packs to 6553650; dispatch gets 6553650 >> 16 = 100 and &
						// 0xFFFF = 50.
						GameScreen.getEventCodes()[GameScreen.getEventCount()] = (x << 16) | y;
						GameScreen.getEventTypes()[GameScreen.getEventCount()] = type;
						GameScreen.nextEventSlot();
					}
				}
				
				public final void pointerPressed(int x, int y)
				{
					queuePointer(3, x, y);
				}
				
				public final void pointerReleased(int x, int y)
				{
					queuePointer(4, x, y);
				}
				
				public final void pointerDragged(int x, int y)
				{
					queuePointer(5, x, y);
				}
				
				public final void hideNotify()
				{  
					if (GameScreen.current != null)
					{
						GameScreen.current.onHide();
					}
					else
					{
						// With no screen current the count is changed directly, as onHide would,
						// but keys are not cleared.
						GameScreen.pauseDepth--;
					}
					
					super.hideNotify();
				} 
				
				public final void showNotify()
				{  
					super.showNotify();
					
					if (GameScreen.current != null)
					{
						GameScreen.current.onShow();
					}
					else
					{
						GameScreen.pauseDepth++;
					}
				}
			};
			
			Application.display.setCurrent(canvas);
		}
	}
	
	public final void waitForReady()
	{
		while (!ready)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (Exception ee)
			{
			}
		}
	}
	
	public static void requestRepaint()
	{
		if (canvas != null)
		{
			canvas.repaint();
		}
	}
	
	/**
	 * Returns 0, which matches no direction or fire case, when the canvas is missing or rejects
	 * the code.
	 */
	public static int toGameAction(int keyCode)
	{
		try
		{
			return canvas.getGameAction(keyCode);
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public final void render(Graphics g)
	{
		if (!ready)
		{
			return;
		}
		
		// Exceptions from paintScreen are printed so the pause overlay and frame count still run.
		try
		{
			paintScreen(g);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (paused)
		{
			drawPauseOverlay(g);
		}
		
		frameCount++;
	}
	
	public final void onHide()
	{
		pauseDepth--;
		clearKeys();
	}
	
	public final void onShow()
	{
		pauseDepth++;
		clearKeys();
	}
	
	/**
	 * Bit mask of held inputs; bit 11 marks a touch that began above hudY.
	 */
	public static int keyState = 0;
	public static int digitKey = -1;
	
	public static void clearKeys()
	{
		keyState = 0;
		digitKey = -1;
	}
	
	/**
	 * Parallel arrays form the queue; entries below eventCount are pending, type 1 press, 2
	 * release, 3 to 5 pointer press, release and drag.
	 */
	private static int eventCount = 0;
	private static int[] eventCodes = new int[10];
	private static int[] eventTypes = new int[10];
	public static boolean paused = false;
	
	public static int getEventCount()
	{
		return eventCount;
	}
	
	public static int[] getEventCodes()
	{
		return eventCodes;
	}
	
	public static int[] getEventTypes()
	{
		return eventTypes;
	}
	
	public static int nextEventSlot()
	{
		return ++eventCount;
	}
	
	public final static void dispatchEvents()
	{
		if (tapped)
		{
			tapped = false;
			current.handleKeyReleased(Canvas.KEY_NUM5);
		}
		
		for (int i = 0; i < eventCount; i++)
		{
			// While paused, events are dropped until a 5 release resumes; later events in the
			// batch run normally, e.g. press 5, release 5, press 2 leaves only press 2 handled.
			if (paused)
			{
				if (eventTypes[i] == 2 && eventCodes[i] == Canvas.KEY_NUM5)
				{
					resume();
				}
			}
			else
			{
				switch (eventTypes[i])
				{
					case 1: current.handleKeyPressed(eventCodes[i]); break;
					case 2: current.handleKeyReleased(eventCodes[i]); break;
					case 3: pointerPressed(eventCodes[i] >> 16, eventCodes[i] & 0xFFFF); break;
					case 4: current.pointerReleased(eventCodes[i] >> 16, eventCodes[i] & 0xFFFF); break;
					case 5: pointerDragged(eventCodes[i] >> 16, eventCodes[i] & 0xFFFF); break;
				}
			}
		}
		
		eventCount = 0;
	}
	
	public static void setCurrent(GameScreen screen)
	{
		clearKeys();
		
		if (current != null)
		{
			clearKeys();
		}
		
		current = screen;
	}
	
	public static void pause()
	{
		paused = true;
	}
	
	public static void resume()
	{
		paused = false;
		Application.instance.onResume();
	}
		
	public static void drawPauseOverlay(Graphics g)
	{
		if (Sprite2.clipDirty)
		{
			// Widened to twice the screen size so the stripes and box are not cut by an earlier
			// clip.
			g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
			Sprite2.clipDirty = false;
		}
		
		g.setColor(0x000000);
		
		for (int y = 0; y < screenHeight; y += 2)
		{
			g.drawLine(0, y, screenWidth, y);
		}
		
		if (Assets.font != null)
		{
			short w1 = Assets.font.measure("PAUSED: PRESS 5").width;
			short w2 = Assets.font.measure("TO CONTINUE").width;
			// 16 pixels of padding around the wider line, e.g. widths 120 and 80 give 136, placed
			// at x 52 on a 240-wide screen.
			int boxWidth = (w1 > w2 ? w1 : w2) + 16;
			int boxHeight = Assets.font.getHeight() * 2;
			int boxX = (screenWidth - boxWidth) / 2;
			// The two lines sit one font height above the vertical centre and at it; the box
			// extends 4 pixels beyond them.
			int boxY = (screenHeight >> 1) - Assets.font.getHeight();
			
			g.setColor(0xC67000);
			g.fillRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
			
			g.setColor(0xFF0000);
			g.drawRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
			g.drawRect(boxX - 1, boxY - 5, boxWidth + 2, boxHeight + 10);
			
			Assets.font.draw(g, "PAUSED: PRESS 5", (screenWidth - w1) / 2, boxY, viewport);
			Assets.font.draw(g, "TO CONTINUE", (screenWidth - w2) / 2, screenHeight >> 1, viewport);
		}
	}
}
