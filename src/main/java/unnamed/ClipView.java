/*
 * Wraps one child widget, copies its size, and paints it with its bounds shifted by this view's
 * position and trimmed at this view's right and bottom edges. activate reports the view to
 * scene.handler when selectable, then, if a target screen was given, asks the handler to update
 * with it; scene must be set before activate runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClipView extends Widget
{
	public ScreenOwner scene;
	
	public Widget child;
	
	public boolean omitted = false;
	public boolean selectable = false;
	public boolean hidden = false;
	
	public ScreenOwner targetScreen = null;
	
	public ClipView(ScreenOwner targetScreen)
	{
		this.targetScreen = targetScreen;
		this.selectable = true;
	}
	
	public ClipView(boolean selectable)
	{
		this.selectable = selectable;
	}
	
	public final void syncSize()
	{
		child.syncSize();
		bounds.width = child.bounds.width;
		bounds.height = child.bounds.height;
	}
	
	public Rect savedBounds;
	public Rect clipBounds = new Rect(0, 0, 0, 0);
	
	public final void paint(Graphics g)
	{
		savedBounds = child.bounds;
		
		clipBounds.x = (short)(bounds.x + child.bounds.x);
		clipBounds.y = (short)(bounds.y + child.bounds.y);
		// E.g. view x 10 width 50, child x 20 width 100: clip x 30, width min(130, 60) - 30 = 30.
		clipBounds.width = (short)(Math.min(clipBounds.x + child.bounds.width, bounds.x + bounds.width) - clipBounds.x);
		clipBounds.height = (short)(Math.min(clipBounds.y + child.bounds.height, bounds.y + bounds.height) - clipBounds.y);
		
		child.bounds = clipBounds;
		child.paint(g);
		child.bounds = savedBounds;
	}	
	
	public final void activate()
	{
		if (selectable)
		{
			scene.handler.onEvent(scene, this);
			
			if (targetScreen != null)
			{
				scene.handler.onUpdate(targetScreen);
			}
		}
	}
}
