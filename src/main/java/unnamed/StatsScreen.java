/*
 * Pairs an InfoPanel with an 8 px vertical scrollbar. After arrange, update and input, the bar
 * mirrors the panel's scroll: track is the content height, thumb the visible height, and offset is
 * -scrollY.
 */
package unnamed;

public final class StatsScreen extends LayoutPanel
{
	public InfoPanel panel;
	public ProgressBar scrollBar;

	public StatsScreen()
	{
		super( 1 );
		panel = new InfoPanel();
		scrollBar = new ProgressBar( 2 );
		super.addChild( panel, GameScreen.screenWidth - 8 );
		super.addChild( scrollBar, 8 );
		scrollBar.bounds.width = 8;
		scrollBar.thumbLength = GameScreen.screenHeight;
	}

	public final void arrange()
	{
		panel.bounds.width = bounds.width;
		panel.bounds.height = bounds.height;
		scrollBar.bounds.x = (short) ( bounds.width - 8 );
		scrollBar.bounds.width = 8;
		super.arrange();

		panel.arrange();
		scrollBar.trackLength = panel.contentBounds.height;
		scrollBar.thumbLength = bounds.height;
	}

	public final void update()
	{
		super.update();
		// scrollY falls as the content moves up, so negating it gives a distance down the track.
		scrollBar.setThumbOffset( -panel.scrollY );
	}

	public final boolean handleInput( int keys, int action )
	{
		boolean handled = super.handleInput( keys, action );
		scrollBar.setThumbOffset( -panel.scrollY );
		return handled;
	}
}
