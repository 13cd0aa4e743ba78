package unnamed;

/**
 * A widget that can be shown as a screen: it is updated when entered, arranges its children, takes
 * key input and is told when it is left (dispose).
 */
public abstract class ScreenOwner extends Widget
{
	// receives the events of the items in this screen
	public Handler handler;

	// the screen this one is shown in; only passed on to child screens
	public Object screen;

	// entering or refreshing the screen
	public void update()
	{
	}

	// places the children inside bounds
	public void arrange()
	{
	}

	// leaving the screen
	public void dispose()
	{
	}

	// the application is paused while this screen is shown
	public void pause()
	{
	}

	// keys are the key bits, action the game action or -1; returns true if the input was used
	public boolean handleInput(int keys, int action)
	{
		return false;
	}
}
