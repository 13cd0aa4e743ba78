/*
 * Draws a bordered track with a thumb, horizontal when orientation is 1 and vertical otherwise.
 * Offset and length are in track units and scaled to the inner pixel size. Nothing is drawn while
 * the thumb is longer than the track.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// a bar that shows a thumb within a track
public final class ProgressBar extends Widget
{
	// offset of the thumb
	public int thumbOffset;
	// length of the thumb
	public int thumbLength;
	
	// length of the track
	public int trackLength;

	// border, fill and thumb colors
	public int borderColor;
	public int fillColor;
	public int thumbColor;

	// width of the border
	public int borderWidth;

	// orientation of the slider, 1 is horizontal
	private int orientation;
	
	/**
	 * The defaults make track and thumb both the screen height, so the thumb fills the whole
	 * track.
	 */
	public ProgressBar( int _orientation )
	{
		trackLength = GameScreen.screenHeight;
		thumbOffset = 0;
		thumbLength = GameScreen.screenHeight;
		borderColor = 0xFFAFAFAF;
		fillColor = 0xFFAFAFAF;
		thumbColor = 0xFFFFFFFF;
		borderWidth = 1;
		orientation = _orientation;
	}

	public final void setThumbOffset( int offset )
	{
		// Clamps to 0..trackLength - thumbLength. With track 300 and thumb 100, 250 becomes 200.
		thumbOffset = offset < 0 ? 0 : ( offset > trackLength - thumbLength ? trackLength - thumbLength : offset );
	}

	public final void paint( Graphics g )
	{
		if ( trackLength < thumbLength )
			return;

		g.setClip( bounds.x, bounds.y, bounds.width, bounds.height );
		Sprite2.clipDirty = true;
		
		g.setColor( borderColor );
		// Each pass draws a ring one pixel further in, building a border borderWidth thick.
		for ( int i = 0; i < borderWidth; ++i )
			g.drawRect( bounds.x + i, bounds.y + i, bounds.width - 1 - i * 2, bounds.height - 1 - i * 2 );
		
		g.setColor( fillColor );
		g.fillRect( bounds.x + borderWidth, bounds.y + borderWidth, bounds.width - borderWidth * 2, bounds.height - borderWidth * 2 );
		
		g.setColor( thumbColor );
		// Scales to pixels as offset * inner / track. With 100 px inside and track 300, offset 150
		// is 50 px and a 100-unit thumb is 33 px.
		if ( orientation == 1 )
			g.fillRect( bounds.x + borderWidth + thumbOffset * ( bounds.width - borderWidth * 2 ) / trackLength, bounds.y + borderWidth, thumbLength * ( bounds.width - borderWidth * 2 ) / trackLength, bounds.height - borderWidth * 2 );
		else
			g.fillRect( bounds.x + borderWidth, bounds.y + borderWidth + thumbOffset * ( bounds.height - borderWidth * 2 ) / trackLength, bounds.width - borderWidth * 2, thumbLength * ( bounds.height - borderWidth * 2 ) / trackLength );
	}
}
