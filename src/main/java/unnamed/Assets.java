package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu framework under SnookerGame2: the screen shown inside the menu frame with its back stack and
 * enter/leave transitions, the confirm dialog, the soft-key buttons, item animations, and the fonts
 * and sprites shared with the other screens.
 */
public abstract class Assets extends GameScreen implements Handler
{
	public static BitmapFont font;
	public static BitmapFont smallFont;
	
	public static Sprite2 buttonSprite;
	public static Sprite2 buttonIconSprite;
	public static int buttonHeight;
	
	public static Image backgroundImage;
	
	public static ScreenOwner currentScreen;
	public static ScreenOwner nextScreen;
	public static ScreenOwner returnScreen;
	
	public static InfoPanel confirmScreen;
	// Commands of the dialog's left and right soft keys; -1 on the right means an OK-only dialog.
	private static int confirmCommand;
	public static int cancelCommand = -1;
	
	// Set while the menus are opened on behalf of a finished game.
	public static boolean gameComplete = false;
	
	// Transition phase as in setTransitionPhase: 0 enter, 1 idle, 2 leave forward, 3 leave back.
	public static int transitionPhase = 0;
	private static long transitionEnd = 0;
	
	// Screens below the current one; element 0 is the home screen.
	private static Vector backStack = new Vector();
	private static ScreenOwner homeScreen;
	
	private static Vector moves = new Vector();
	
	public static Assets menuScreen;
	
	// Bits 1 BACK on the right soft key, 2 OK on the left; 4 any key goes back.
	public int menuFlags;
	public int backgroundColor;
	
	// Key bits that the current press turned on.
	private int pressedKeys;
	
	public Assets()
	{
		menuScreen = this;
	}
	
	public abstract void onScreenChanged(ScreenOwner screen);
	
	public abstract void onItemSelected(ScreenOwner screen, ClipView item);
	
	public final void onEvent(ScreenOwner screen, ClipView item)
	{
		onItemSelected(screen, item);
	}
	
	public final void onUpdate(ScreenOwner screen)
	{
		if (transitionPhase == 1)
		{
			goTo(screen);
		}
	}
	
	public final void playSound(int id)
	{
		SoundPlayer.schedulePlay(1, id, false);
	}
	
	public final void loadBackground(String path)
	{
		try
		{
			backgroundImage = Image.createImage(path);
		}
		catch (Exception e)
		{
			backgroundImage = null;
		}
	}
	
	private void switchTo(ScreenOwner screen)
	{
		if (currentScreen != null && currentScreen != screen)
		{
			currentScreen.dispose();
		}
		
		moves.removeAllElements();
		currentScreen = screen;
		
		// onScreenChanged runs before update, so a screen's own update can still set menuFlags.
		if (screen != null)
		{
			screen.handler = this;
			onScreenChanged(screen);
			screen.update();
		}
	}
	
	/**
	 * Shows a screen at once; the back stack then holds only the home screen, which is the first
	 * screen ever shown here.
	 */
	public final void showScreen(ScreenOwner screen)
	{
		if (homeScreen == null)
		{
			homeScreen = screen;
		}
		
		backStack.removeAllElements();
		if (screen != homeScreen)
		{
			backStack.addElement(homeScreen);
		}
		
		switchTo(screen);
		setTransitionPhase(0);
	}
	
	public final void goTo(ScreenOwner screen)
	{
		if (currentScreen != null)
		{
			backStack.addElement(currentScreen);
		}
		
		nextScreen = screen;
		setTransitionPhase(2);
	}
	
	public final void goBack()
	{
		// Leaving a screen backwards ends the finished-game mode.
		gameComplete = false;
		
		if (backStack.isEmpty())
		{
			return;
		}
		
		nextScreen = pop();
		setTransitionPhase(3);
	}
	
	private static ScreenOwner pop()
	{
		ScreenOwner below = (ScreenOwner) backStack.lastElement();
		backStack.removeElementAt(backStack.size() - 1);
		return below;
	}
	
	/**
	 * Resets the back stack to the home screen and shows nextScreen; the caller runs setTransitionPhase.
	 */
	public final void openHome()
	{
		backStack.removeAllElements();
		backStack.addElement(homeScreen);
		switchTo(nextScreen);
	}
	
	/**
	 * Shows text with YES/NO soft keys (OK only when noCommand is -1); they issue onCommand with
	 * yesCommand or noCommand. The flag is false only for the quit dialog; nothing here reads it.
	 */
	public final void showDialog(String text, int yesCommand, int noCommand, boolean flag)
	{
		confirmScreen = new InfoPanel();
		confirmScreen.alignment = 3;
		confirmScreen.bounds.height = (short) (screenHeight - buttonHeight);
		confirmScreen.addText(font, text);
		
		confirmCommand = yesCommand;
		cancelCommand = noCommand;
		
		if (currentScreen != null)
		{
			backStack.addElement(currentScreen);
		}
		
		switchTo(confirmScreen);
		setTransitionPhase(0);
	}
	
	/**
	 * Closes the confirm dialog, returning to the screen below it.
	 */
	public void onCommand(int command)
	{
		if (currentScreen != confirmScreen)
		{
			return;
		}
		
		switchTo(backStack.isEmpty() ? null : pop());
		setTransitionPhase(0);
	}
	
	/**
	 * The BACK action.
	 */
	public boolean onBackKey()
	{
		goBack();
		return true;
	}
	
	public void handleKeyPressed(int keyCode)
	{
		int held = keyState;
		
		super.handleKeyPressed(keyCode);
		
		if (!ready)
		{
			return;
		}
		
		if (keyCode == -6)
		{
			keyState |= (1 << 9);
		}
		
		if (keyCode == -7 || keyCode == -11)
		{
			keyState |= (1 << 10);
		}
		
		pressedKeys = keyState & ~held;
		onKeyPressed(keyCode);
	}
	
	public void onKeyPressed(int key)
	{
		if (transitionPhase != 1 || currentScreen == null)
		{
			return;
		}
		
		if (currentScreen == confirmScreen)
		{
			if ((pressedKeys & 0x210) != 0)
			{
				onCommand(confirmCommand);
			}
			else if ((pressedKeys & 0x400) != 0 && cancelCommand != -1)
			{
				onCommand(cancelCommand);
			}
			return;
		}
		
		if ((pressedKeys & 0x400) != 0 && (menuFlags & 1) != 0)
		{
			onBackKey();
			return;
		}
		
		currentScreen.handleInput(pressedKeys, toGameAction(key));
	}
	
	/**
	 * Per frame: steps the item animations and ends the transition phase when its time is up.
	 */
	public void updateInput()
	{
		// Backwards, because a finished move removes itself.
		for (int i = moves.size() - 1; i >= 0; i--)
		{
			((TimedMove) moves.elementAt(i)).step();
		}
		
		if (transitionPhase != 1 && System.currentTimeMillis() >= transitionEnd)
		{
			if (transitionPhase == 0)
			{
				setTransitionPhase(1);
			}
			else
			{
				switchTo(nextScreen);
				setTransitionPhase(0);
			}
		}
	}
	
	public void setTransitionPhase(int mode)
	{
		transitionPhase = mode;
	}
	
	/**
	 * Sets how long the current transition phase lasts, in ms. The first argument is 1 at every call.
	 */
	public static void setPhaseDuration(int step, int ms)
	{
		transitionEnd = System.currentTimeMillis() + ms;
	}
	
	/**
	 * Moves a widget over durationMs after delayMs. Flags 16 + side bring it in from that side
	 * (0 left, 1 right, 2 top, 3 bottom); 32 + side take it out to that side.
	 */
	public static void animate(Widget widget, int flags, int delayMs, int durationMs)
	{
		int dx = 0;
		int dy = 0;
		
		switch (flags & 3)
		{
			case 0: dx = -screenWidth; break;
			case 1: dx = screenWidth; break;
			case 2: dy = -screenHeight; break;
			case 3: dy = screenHeight; break;
		}
		
		if ((flags & 16) != 0)
		{
			widget.bounds.x = (short) (widget.bounds.x + dx);
			widget.bounds.y = (short) (widget.bounds.y + dy);
			dx = -dx;
			dy = -dy;
		}
		
		moves.addElement(new TimedMove(delayMs, durationMs, widget, 0, dx, dy));
	}
	
	public static void removeMove(TimedMove move)
	{
		moves.removeElement(move);
	}
	
	/**
	 * Draws a soft-key button at the left (side 0) or right (side 1) of the strip at y, with an icon
	 * frame of buttonIconSprite and its text. A bounce phase between 0 and 65536 (16.16) lifts it,
	 * most at 32768; 0 and 65536 are at rest.
	 */
	public static void drawSoftKey(Graphics g, int side, String text, int y, int bounce, int icon)
	{
		int w = buttonSprite.frameWidth(side);
		int h = buttonSprite.frameHeight(side);
		
		if (bounce > 0 && bounce < 65536)
		{
			y -= (bounce < 32768 ? bounce : 65536 - bounce) * h >> 16;
		}
		
		int x = side == 0 ? 0 : screenWidth - w;
		buttonSprite.draw(g, side, x, y);
		
		int iconWidth = buttonIconSprite.frameWidth(icon);
		int textWidth = smallFont.measure(text).width;
		int iconX = side == 0 ? x + 2 : x + w - 2 - iconWidth;
		int textX = side == 0 ? iconX + iconWidth + 2 : iconX - 2 - textWidth;
		
		buttonIconSprite.draw(g, icon, iconX, y + (h - buttonIconSprite.frameHeight(icon)) / 2);
		smallFont.draw(g, text, textX, y + (h - smallFont.getHeight()) / 2, viewport);
	}
	
	public final void paintScreen(Graphics g)
	{
		if (Sprite2.clipDirty)
		{
			g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
			Sprite2.clipDirty = false;
		}
		
		paint(g);
	}
	
	/**
	 * Draws the current screen, or with none the background (the title stage).
	 */
	public void paint(Graphics g)
	{
		if (currentScreen != null)
		{
			currentScreen.paint(g);
		}
		else if (backgroundImage != null)
		{
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.setColor(backgroundColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}
}
