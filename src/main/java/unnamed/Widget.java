package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something drawn on screen inside its bounds. Bounds start as the whole screen; containers place
 * their children by changing them.
 */
public abstract class Widget
{
	public Rect bounds = new Rect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

	public abstract void paint(Graphics g);

	// Recomputes width and height from the content; containers keep the size they were given.
	public void syncSize()
	{
	}
}
