package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A widget showing one string in one BitmapFont, sized to the string.
 */
public class TextLabel extends Widget
{
	public BitmapFont font;
	public String text;

	public TextLabel(BitmapFont font, String text)
	{
		this.font = font;
		setText(text);
	}

	public void setText(String text)
	{
		this.text = text;
		syncSize();
	}

	public void syncSize()
	{
		Rect size = font.measure(text);
		bounds.width = size.width;
		bounds.height = size.height;
	}

	public void paint(Graphics g)
	{
		font.draw(g, text, bounds.x, bounds.y, bounds);
	}
}
