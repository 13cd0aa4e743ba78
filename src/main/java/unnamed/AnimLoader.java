package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * One ".is.anim" resource: a plain text list of named sprites and their frame sizes, read at once;
 * the images are made when the sprites are loaded. Lines:
 *   # comment
 *   chars <glyphs>               the glyph order of a font (frame i is glyphs.charAt(i))
 *   image <png>                  the sheet the frames are cut from (none: blank frames)
 *   sprite <name> <w> <h> [count]
 *   frame <w> <h> [x y]          one more frame of the last sprite
 *   fill RRGGBB                  colour of the last sprite's blank frames (none: transparent)
 * In the sheet each sprite has its own row, rows stacked in file order, frames packed left to
 * right unless given x y. A missing resource gives a loader with no sprites.
 */
public final class AnimLoader
{
	// glyph order of the font file read last, taken by the next BitmapFont
	public static String pendingText;

	private Vector sprites = new Vector();

	private boolean font;
	private String sheet;
	private Sprite2 current;
	private int rowTop;
	private int rowX;
	private int rowHeight;

	public AnimLoader(String path, boolean loadNow, boolean font)
	{
		this.font = font;
		InputStream in = AnimLoader.class.getResourceAsStream(path);
		if (in != null)
		{
			StringBuffer line = new StringBuffer();
			try
			{
				int c;
				while ((c = in.read()) != -1)
				{
					if (c == '\n')
					{
						readLine(line.toString());
						line.setLength(0);
					}
					else if (c != '\r')
					{
						line.append((char) c);
					}
				}
				readLine(line.toString());
				in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		for (int i = 0; i < sprites.size(); i++)
		{
			((Sprite2) sprites.elementAt(i)).sheet = sheet;
		}
		if (loadNow)
		{
			load();
		}
	}

	private void readLine(String line)
	{
		if (line.startsWith("chars "))
		{
			if (font)
			{
				pendingText = line.substring(6);
			}
			return;
		}
		Vector words = new Vector();
		int i = 0;
		while (i < line.length())
		{
			while (i < line.length() && line.charAt(i) <= ' ')
			{
				i++;
			}
			int start = i;
			while (i < line.length() && line.charAt(i) > ' ')
			{
				i++;
			}
			if (i > start)
			{
				String word = line.substring(start, i);
				if (word.charAt(0) == '#')
				{
					break;
				}
				words.addElement(word);
			}
		}
		if (words.size() == 0)
		{
			return;
		}
		String directive = (String) words.elementAt(0);
		if (directive.equals("image"))
		{
			sheet = (String) words.elementAt(1);
		}
		else if (directive.equals("sprite"))
		{
			rowTop += rowHeight;
			rowX = 0;
			rowHeight = 0;
			current = new Sprite2((String) words.elementAt(1));
			sprites.addElement(current);
			int count = words.size() > 4 ? number(words, 4) : 1;
			for (int n = 0; n < count; n++)
			{
				addFrame(number(words, 2), number(words, 3));
			}
		}
		else if (directive.equals("frame"))
		{
			if (words.size() > 4)
			{
				current.addFrame(number(words, 1), number(words, 2), number(words, 3), number(words, 4));
			}
			else
			{
				addFrame(number(words, 1), number(words, 2));
			}
		}
		else if (directive.equals("fill"))
		{
			current.fill = 0xFF000000 | Integer.parseInt((String) words.elementAt(1), 16);
		}
	}

	// a frame packed to the right of the last one on the sprite's row
	private void addFrame(int width, int height)
	{
		current.addFrame(width, height, rowX, rowTop);
		rowX += width;
		rowHeight = Math.max(rowHeight, height);
	}

	private static int number(Vector words, int index)
	{
		return Integer.parseInt((String) words.elementAt(index));
	}

	// the same instance every time, or null
	public Sprite2 getSprite(String name)
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Sprite2 sprite = (Sprite2) sprites.elementAt(i);
			if (sprite.name.equals(name))
			{
				return sprite;
			}
		}
		return null;
	}

	public void load()
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			((Sprite2) sprites.elementAt(i)).load();
		}
	}

	public void unload()
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			((Sprite2) sprites.elementAt(i)).unload();
		}
	}
}
