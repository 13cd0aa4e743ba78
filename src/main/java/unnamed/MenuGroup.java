package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical list of ClipView items with a cursor. Items that have autoAdd false or are attached are
 * skipped by navigation and not laid out or painted.
 */
public final class MenuGroup extends ScreenOwner
{
	public Vector<ClipView> items;
	public int cursor;
	public boolean equalWidth;
	
	public MenuGroup() 
	{
		this.cursor = 0;
		this.equalWidth = false;
		this.items = new Vector<ClipView>();
	}
	
	public final void addItem(final ClipView clipView) {
        this.items.addElement(clipView);
        clipView.scene = this;
    }
    
    public final ClipView getCurrent() {
        return this.items.elementAt(this.cursor);
    }
    
    /**
     * Wraps around the list. It gives up after 2 * size steps, so a list with no selectable item
     * still stops, leaving the cursor wherever it ended. The list must not be empty.
     */
    private void movePrevious() {
        int i = this.items.size() * 2;
        do {
            this.cursor--;
            while (this.cursor < 0) {
                this.cursor += this.items.size() - 1 - 0 + 1;
            }
            while (this.cursor > this.items.size() - 1) {
                this.cursor -= this.items.size() - 1 - 0 + 1;
            }
        } while (--i > 0 && (!this.items.elementAt(this.cursor).autoAdd || this.items.elementAt(this.cursor).attached));
    }
    
    public final void moveNext() {
        int i = this.items.size() * 2;
        while (true) {
            this.cursor++;
            while (this.cursor < 0) {
                this.cursor += this.items.size() - 1 - 0 + 1;
            }
            while (this.cursor > this.items.size() - 1) {
                this.cursor -= this.items.size() - 1 - 0 + 1;
            }
            if (--i <= 0 || (this.items.elementAt(this.cursor).autoAdd && !this.items.elementAt(this.cursor).attached)) {
                break;
            }
        }
    }
    
    private void activateCurrent() {
        this.items.elementAt(this.cursor).attach();
    }
    
    /**
     * Steps back once and then forward, so the current item keeps focus if it is selectable;
     * otherwise focus goes to the next selectable item.
     */
    public final void update() {
        --this.cursor;
        int i = this.items.size() * 2;
        do {
            this.cursor++;
            while (this.cursor < 0) {
                this.cursor += this.items.size() - 1 - 0 + 1;
            }
            while (this.cursor > this.items.size() - 1) {
                this.cursor -= this.items.size() - 1 - 0 + 1;
            }
        } while (--i > 0 && (!this.items.elementAt(this.cursor).autoAdd || this.items.elementAt(this.cursor).attached));
        for (int n = 0; n < this.items.size(); ++n) {
            this.items.elementAt(n).syncSize();
        }
        this.arrange();
    }
    
    public final void dispose() {
    }
    
    /**
     * Spreads the free height evenly over count + 1 gaps. Example: height 100 with two items 20
     * tall gives a gap of 60 / 3 = 20, placing the items at y offsets 20 and 60.
     */
    public final void arrange() 
    {
        int x = 0;
        int i = 0;
        short n = 0;
        final int size = this.items.size();
        for (int j = 0; j < size; ++j) {
            final ClipView clipView;
            final Widget widget = clipView = this.items.elementAt(j);
            if (!clipView.attached) {
                x += widget.bounds.height;
                if (widget.bounds.width > n) {
                    n = widget.bounds.width;
                }
                ++i;
            }
        }
        int n3;
        int n2 = n3 = (super.bounds.height - x) / (i + 1);
        for (int k = 0; k < size; ++k) {
            final ClipView clipView2;
            final Widget widget2 = clipView2 = this.items.elementAt(k);
            if (!clipView2.attached) {
                final Rect bounds = widget2.bounds;
                // Aligns the left edges by centring the widest item's width.
                if (this.equalWidth) {
                    bounds.x = (short)(super.bounds.x + (super.bounds.width - n) / 2);
                }
                else {
                    bounds.x = (short)(super.bounds.x + (super.bounds.width - bounds.width) / 2);
                }
                bounds.y = (short)(super.bounds.y + n2);
                n2 += bounds.height + n3;
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        for (int size = this.items.size(), i = 0; i < size; ++i) {
            final ClipView clipView;
            if (!(clipView = this.items.elementAt(i)).attached) {
                clipView.paint(graphics);
            }
        }
    }
    
    public final boolean handleInput(final int n, final int n2) {
        if ((n & 0x1) != 0x0) {
            this.movePrevious();
        }
        else if ((n & 0x8) != 0x0) {
            this.moveNext();
        }
        else if ((n & 0x210) != 0x0) {
            this.activateCurrent();
        }
        // Reports only bits 0x1, 0x8 and 0x10 as handled; bit 0x200 activates the item but still
        // returns false.
        if ((n & 0x19) != 0x0) {
            return true;
        }
        return false;
    }
}
