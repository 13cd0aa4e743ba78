package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of text added in runs, each in its own BitmapFont, word-wrapped to the panel's width as
 * it is added, and scrolled vertically. A run does not start a new line; '\n' does.
 */
public class InfoPanel extends ScreenOwner
{
	// Graphics.HCENTER centres each line, Graphics.VCENTER centres text shorter than the panel
	public int alignment = 0;

	// line pitch in pixels; 0 makes each line as high as the tallest font on it
	public int spacing = 0;

	// vertical offset of the text, 0 or less
	public int scrollY = 0;

	// its height is the height of all the text
	public Rect contentBounds = new Rect(0, 0, 0, 0);

	// scrollY in 16.16
	private int scroll = 0;

	// the runs added: a BitmapFont and its text, or an ImageResource and null
	private Vector runs = new Vector();
	private Vector runTexts = new Vector();

	// laid out pieces: { font or image, text, x in the line, line }
	private Vector pieces = new Vector();
	// laid out rows: { top, width, height }
	private Vector rows = new Vector();

	// the line being laid out
	private int top;
	private int lineX;
	private int lineHeight;

	public void addText(BitmapFont font, String text)
	{
		runs.addElement(font);
		runTexts.addElement(text);
		arrange();
	}

	// the image takes a line of its own; flags is 0 at the one call and not used
	public void addImage(ImageResource image, int flags)
	{
		if (image != null)
		{
			runs.addElement(image);
			runTexts.addElement(null);
			arrange();
		}
	}

	public void clear()
	{
		runs.removeAllElements();
		runTexts.removeAllElements();
		scroll = 0;
		arrange();
	}

	public void update()
	{
		arrange();
	}

	// wraps all runs to the current width again
	public void arrange()
	{
		pieces.removeAllElements();
		rows.removeAllElements();
		top = 0;
		lineX = 0;
		lineHeight = 0;
		for (int i = 0; i < runs.size(); i++)
		{
			Object run = runs.elementAt(i);
			if (run instanceof BitmapFont)
			{
				layoutText((BitmapFont) run, (String) runTexts.elementAt(i));
			}
			else
			{
				if (lineHeight > 0)
				{
					endLine();
				}
				ImageResource image = (ImageResource) run;
				addPiece(image, null, image.image.getWidth());
				lineHeight = image.image.getHeight();
				endLine();
			}
		}
		if (lineHeight > 0)
		{
			endLine();
		}
		contentBounds.width = bounds.width;
		contentBounds.height = (short) top;
		scrollBy(0);
	}

	private void layoutText(BitmapFont font, String text)
	{
		StringBuffer piece = new StringBuffer();
		int i = 0;
		while (i < text.length())
		{
			lineHeight = Math.max(lineHeight, font.getHeight());
			if (text.charAt(i) == '\n')
			{
				flush(font, piece);
				endLine();
				i++;
				continue;
			}
			// a word and the spaces after it; the spaces do not count when it is fitted
			int wordEnd = i;
			while (wordEnd < text.length() && text.charAt(wordEnd) != ' ' && text.charAt(wordEnd) != '\n')
			{
				wordEnd++;
			}
			int end = wordEnd;
			while (end < text.length() && text.charAt(end) == ' ')
			{
				end++;
			}
			if ((lineX > 0 || piece.length() > 0) && lineX + font.measure(piece.toString() + text.substring(i, wordEnd)).width > bounds.width)
			{
				flush(font, piece);
				endLine();
				lineHeight = font.getHeight();
			}
			piece.append(text.substring(i, end));
			i = end;
		}
		flush(font, piece);
	}

	private void flush(BitmapFont font, StringBuffer piece)
	{
		if (piece.length() > 0)
		{
			String text = piece.toString();
			int width = font.measure(text).width;
			addPiece(font, text, width);
			piece.setLength(0);
		}
	}

	private void addPiece(Object what, String text, int width)
	{
		pieces.addElement(new Object[] { what, text, new Integer(lineX), new Integer(rows.size()) });
		lineX += width;
	}

	private void endLine()
	{
		rows.addElement(new int[] { top, lineX, lineHeight });
		top += (spacing != 0) ? spacing : lineHeight;
		lineX = 0;
		lineHeight = 0;
	}

	// delta in 16.16 pixels; returns false when the text is at its end
	public boolean scrollBy(int delta)
	{
		int limit = -(Math.max(0, contentBounds.height - bounds.height) << 16);
		boolean moved = true;
		scroll += delta;
		if (scroll > 0)
		{
			scroll = 0;
			moved = false;
		}
		if (scroll < limit)
		{
			scroll = limit;
			moved = false;
		}
		scrollY = scroll >> 16;
		return moved;
	}

	public void paint(Graphics g)
	{
		int textTop = bounds.y + scrollY;
		if ((alignment & Graphics.VCENTER) != 0 && contentBounds.height < bounds.height)
		{
			textTop += (bounds.height - contentBounds.height) / 2;
		}
		for (int i = 0; i < pieces.size(); i++)
		{
			Object[] piece = (Object[]) pieces.elementAt(i);
			int[] line = (int[]) rows.elementAt(((Integer) piece[3]).intValue());
			int y = textTop + line[0];
			if (y + line[2] <= bounds.y || y >= bounds.y + bounds.height)
			{
				continue;
			}
			int x = bounds.x + ((Integer) piece[2]).intValue();
			if ((alignment & Graphics.HCENTER) != 0)
			{
				x += (bounds.width - line[1]) / 2;
			}
			if (piece[0] instanceof BitmapFont)
			{
				((BitmapFont) piece[0]).draw(g, (String) piece[1], x, y, bounds);
			}
			else
			{
				g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
				Sprite2.clipDirty = true;
				g.drawImage(((ImageResource) piece[0]).image, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
