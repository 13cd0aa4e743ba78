/*
 * Draws a portrait frame inside a one-pixel white outline over a black shadow set two pixels down
 * and right. paint clips to GameScreen.viewport and sets the shared Sprite2.clipDirty flag, so
 * later draws know to reset the clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PortraitSprite extends Sprite
{
	// creates a sprite rendered with a border
	public PortraitSprite( Sprite2 spriteData, int frameNumber )
	{
		super( spriteData, frameNumber );
		// Grows the bounds by 3 to take in the outline and shadow around the frame.
		bounds.width += 3;
		bounds.height += 3;
	}

	// draws a sprite with a border
	public static void drawWithBorder( Graphics g, Sprite2 spriteData, int frameNumber, int x, int y, int[] clipRegion )
	{
		// With no region, the clip is only reset when an earlier draw left it dirty.
		if ( clipRegion == null )
		{
			// no clip region so don't bother setting it

			if ( Sprite2.clipDirty )
			{
				g.setClip( 0, 0, GameScreen.screenWidth*2, GameScreen.screenHeight*2 );
				Sprite2.clipDirty = false;
			}
			
			g.setColor( 0 );
			g.fillRect( x + 2, y + 2, spriteData.frameWidth( frameNumber ) + 2, spriteData.frameHeight( frameNumber ) + 2 );
			spriteData.draw( g, frameNumber, x + 1, y + 1 );
			
			if ( Sprite2.clipDirty )
			{
				g.setClip( 0, 0, GameScreen.screenWidth*2, GameScreen.screenHeight*2 );
				Sprite2.clipDirty = false;
			}
			g.setColor( 0x00FFFFFF );
			g.drawRect( x, y, spriteData.frameWidth( frameNumber ) + 1, spriteData.frameHeight( frameNumber ) + 1 );
		}
		else
		{
			g.setClip( clipRegion[0], clipRegion[1], clipRegion[2], clipRegion[3] );
			Sprite2.clipDirty = true;
			
			g.setColor( 0 );
			g.fillRect( x + 2, y + 2, spriteData.frameWidth( frameNumber ) + 2, spriteData.frameHeight( frameNumber ) + 2 );
			spriteData.drawClipped( g, frameNumber, x + 1, y + 1, clipRegion );
			
			// The clip is set again before the outline, so the border stays inside clipRegion
			// whatever drawClipped left behind.
			g.setClip( clipRegion[0], clipRegion[1], clipRegion[2], clipRegion[3] );
			Sprite2.clipDirty = true;
			g.setColor( 0x00FFFFFF );
			g.drawRect( x, y, spriteData.frameWidth( frameNumber ) + 1, spriteData.frameHeight( frameNumber ) + 1 );
		}
	}

	public final void paint( Graphics g )
	{
		clipRect[0] = GameScreen.viewport.x;
		clipRect[1] = GameScreen.viewport.y;
		clipRect[2] = GameScreen.viewport.width;
		clipRect[3] = GameScreen.viewport.height;
		// Refills the inherited clipRect from the viewport on every paint.
		drawWithBorder( g, image, frame, bounds.x, bounds.y, clipRect );
	}
}
