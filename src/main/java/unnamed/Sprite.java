package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A widget showing one frame of a Sprite2, sized to that frame.
 */
public class Sprite extends Widget
{
	public Sprite2 image;
	public int frame;

	// clip used while painting: x, y, width, height
	public int[] clipRect = new int[4];

	public Sprite(Sprite2 image, int frame)
	{
		this.image = image;
		this.frame = frame;
		bounds.width = image.frameWidth(frame);
		bounds.height = image.frameHeight(frame);
	}

	public void paint(Graphics g)
	{
		clipRect[0] = bounds.x;
		clipRect[1] = bounds.y;
		clipRect[2] = bounds.width;
		clipRect[3] = bounds.height;
		image.drawClipped(g, frame, bounds.x, bounds.y, clipRect);
	}
}
