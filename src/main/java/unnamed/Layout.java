/*
 * Places child widgets along one axis at given centre offsets and paints them relative to its own
 * position. Bit 0 of flags selects a row, otherwise a column. update must run before painting:
 * each child syncs its size, then arrange sizes this layout's cross axis to the largest child and
 * centres every child on its offset and across that axis.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Layout extends ScreenOwner
{
	private Vector children;
	private Vector offsets;
	private int flags;
	
	public Layout(int flags)
	{
		this.flags = flags;
		this.children = new Vector();
		this.offsets = new Vector();
		
		bounds.width = 0;
		bounds.height = 0;
	}
	
	public void update()
	{
		for (int i = 0; i < children.size(); i++)
		{
			Widget child = (Widget)children.elementAt(i);
			child.syncSize();
		}
		
		arrange();
	}
	
	public void dispose()
	{		
	}
	
	/**
	 * offset is the centre of the child along the stacking axis; the parallel vectors keep
	 * matching indices.
	 */
	public final void addChild(Widget widget, int offset)
	{
		children.addElement(widget);
		offsets.addElement(new Integer(offset));
	}
	
	public void arrange()
	{
		int count = children.size();
		
		// bit 0 of flags: stack horizontally
		if ((flags & 1) != 0)
		{
			// find largest height
			bounds.height = 0;
			
			for (int i = 0; i < count; i++)
			{
				Widget widget = (Widget)children.elementAt(i);
				
				if (widget.bounds.height > bounds.height)
				{
					bounds.height = widget.bounds.height;
				}
			}
			
			// arrange horizontally
			for (int i = 0; i < count; i++)
			{
				Widget widget = (Widget)children.elementAt(i);
				int pos = ((Integer)offsets.elementAt(i)).intValue();
				
				// E.g. offset 60, width 40, layout height 30, child height 20: x 40, y 5.
				widget.bounds.x = (short)(pos - (widget.bounds.width >> 1));
				widget.bounds.y = (short)((bounds.height - widget.bounds.height) >> 1);
			}
		}
		else
		{
			// find largest width
			bounds.width = 0;
			
			for (int i = 0; i < count; i++)
			{
				Widget widget = (Widget)children.elementAt(i);
				
				if (widget.bounds.width > bounds.width)
				{
					bounds.width = widget.bounds.width;
				}
			}
			
			// arrange vertically
			for (int i = 0; i < count; i++)
			{
				Widget widget = (Widget)children.elementAt(i);
				int pos = ((Integer)offsets.elementAt(i)).intValue();
				
				widget.bounds.y = (short)(pos - (widget.bounds.height >> 1));
				widget.bounds.x = (short)((bounds.width - widget.bounds.width) >> 1);
			}
		}
	}
	
	public void paint(Graphics g)
	{
		int count = children.size();
		
		for (int i = 0; i < count; i++)
		{
			Widget widget = (Widget)children.elementAt(i);
			
			// Children hold positions relative to the layout; they are shifted to absolute for
			// painting and shifted back so the next frame starts from the same values.
			widget.bounds.x += bounds.x;
			widget.bounds.y += bounds.y;
				
			widget.paint(g);
			
			widget.bounds.x -= bounds.x;
			widget.bounds.y -= bounds.y;
		}
	}
	
	public boolean handleInput(int keys, int action)
	{
		return false;
	}
}
