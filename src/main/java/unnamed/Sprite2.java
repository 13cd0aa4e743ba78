package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames of one named sprite of an AnimLoader resource. Frame sizes are known without the
 * image; the image is taken from the resource's sheet, or made blank (transparent or one flat
 * colour) when the resource names no sheet.
 */
public final class Sprite2
{
	// set by anyone who leaves a partial clip; a full-screen drawer resets the clip first
	public static boolean clipDirty = false;

	String name;
	public int frameCount = 0;

	private short[] frameWidths = new short[1];
	private short[] frameHeights = new short[1];
	private short[] frameX = new short[1];
	private short[] frameY = new short[1];

	// the sheet PNG, or null for blank frames
	String sheet;
	// ARGB of blank frames, 0 is transparent
	int fill = 0;

	Image image;

	Sprite2(String name)
	{
		this.name = name;
	}

	// a new mutable strip of frames side by side, each width / frames wide
	public static Sprite2 create(int width, int height, int frames)
	{
		Sprite2 sprite = new Sprite2(null);
		for (int i = 0; i < frames; i++)
		{
			sprite.addFrame(width / frames, height, i * (width / frames), 0);
		}
		sprite.image = Image.createImage(width, height);
		return sprite;
	}

	// x and y are the frame's place in the sheet
	void addFrame(int width, int height, int x, int y)
	{
		if (frameCount == frameWidths.length)
		{
			frameWidths = grow(frameWidths);
			frameHeights = grow(frameHeights);
			frameX = grow(frameX);
			frameY = grow(frameY);
		}
		frameWidths[frameCount] = (short) width;
		frameHeights[frameCount] = (short) height;
		frameX[frameCount] = (short) x;
		frameY[frameCount] = (short) y;
		frameCount++;
	}

	private static short[] grow(short[] values)
	{
		short[] grown = new short[values.length * 2];
		System.arraycopy(values, 0, grown, 0, values.length);
		return grown;
	}

	public short frameWidth(int frame)
	{
		return frameWidths[frame];
	}

	public short frameHeight(int frame)
	{
		return frameHeights[frame];
	}

	public void load()
	{
		if (image != null)
		{
			return;
		}
		if (sheet != null)
		{
			try
			{
				image = Image.createImage(sheet);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return;
		}
		// No sheet: the frames are laid side by side on one blank strip.
		int width = 0;
		int height = 0;
		for (int i = 0; i < frameCount; i++)
		{
			frameX[i] = (short) width;
			frameY[i] = 0;
			width += frameWidths[i];
			height = Math.max(height, frameHeights[i]);
		}
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] = fill;
		}
		image = Image.createRGBImage(pixels, width, height, true);
	}

	public void unload()
	{
		image = null;
	}

	public void prepareFrames(int first, int count)
	{
		load();
	}

	// draws src's frame into this sprite's frame dstFrame
	public void copyFrame(Sprite2 src, int srcFrame, int dstFrame)
	{
		if (src.image == null)
		{
			return;
		}
		Graphics g = image.getGraphics();
		g.setClip(frameX[dstFrame], frameY[dstFrame], frameWidths[dstFrame], frameHeights[dstFrame]);
		g.drawRegion(src.image, src.frameX[srcFrame], src.frameY[srcFrame], src.frameWidths[srcFrame], src.frameHeights[srcFrame], 0, frameX[dstFrame], frameY[dstFrame], Graphics.TOP | Graphics.LEFT);
	}

	// draws the frame with its top left corner at x, y over the whole screen
	public void draw(Graphics g, int frame, int x, int y)
	{
		if (clipDirty)
		{
			g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
			clipDirty = false;
		}
		drawFrame(g, frame, x, y);
	}

	// clip is x, y, width, height
	public void drawClipped(Graphics g, int frame, int x, int y, int[] clip)
	{
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		clipDirty = true;
		drawFrame(g, frame, x, y);
	}

	private void drawFrame(Graphics g, int frame, int x, int y)
	{
		if (image == null)
		{
			return;
		}
		g.drawRegion(image, frameX[frame], frameY[frame], frameWidths[frame], frameHeights[frame], 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
