/*
 * Keeps a vertical list of items owned by this group, moves a cursor through them on key input and
 * activates the chosen item. Navigation wraps around the list and stops after at most twice the
 * item count, so it ends even when no item qualifies. update settles the cursor on a valid item,
 * then resizes and lays out the items. arrange spreads the shown items down the group's bounds
 * with equal gaps.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical list of ClipView items with a cursor. Items that have selectable false or are omitted are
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
	
	/**
	 * Also sets the item's scene to this group.
	 */
	public final void addItem(final ClipView clipView) {
        this.items.addElement(clipView);
        clipView.scene = this;
    }
    
    /**
     * cursor must index an existing item.
     */
    public final ClipView getCurrent() {
        return this.items.elementAt(this.cursor);
    }
    
    /**
     * Steps back with wrap-around until it reaches a selectable, shown item. Example with three
     * items, cursor 0 and item 2 unselectable: the cursor moves to 2, is rejected, then stops at
     * 1.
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
        } while (--i > 0 && (!this.items.elementAt(this.cursor).selectable || this.items.elementAt(this.cursor).omitted));
    }
    
    /**
     * Mirrors movePrevious going forward; after 2 * size tries it stops wherever the cursor is.
     */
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
            if (--i <= 0 || (this.items.elementAt(this.cursor).selectable && !this.items.elementAt(this.cursor).omitted)) {
                break;
            }
        }
    }
    
    private void activateCurrent() {
        this.items.elementAt(this.cursor).activate();
    }
    
    public final void update() {
        // The decrement cancels the first increment, so the current item is checked first and kept
        // if valid; otherwise the cursor moves forward to the next valid item.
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
        } while (--i > 0 && (!this.items.elementAt(this.cursor).selectable || this.items.elementAt(this.cursor).omitted));
        // Sizes are synced before arrange runs, because arrange reads them.
        for (int n = 0; n < this.items.size(); ++n) {
            this.items.elementAt(n).syncSize();
        }
        this.arrange();
    }
    
    public final void dispose() {
    }
    
    public final void arrange() 
    {
        int totalHeight = 0;
        int shownCount = 0;
        short maxWidth = 0;
        final int size = this.items.size();
        for (int j = 0; j < size; ++j) {
            final ClipView clipView;
            final Widget widget = clipView = this.items.elementAt(j);
            if (!clipView.omitted) {
                totalHeight += widget.bounds.height;
                if (widget.bounds.width > maxWidth) {
                    maxWidth = widget.bounds.width;
                }
                ++shownCount;
            }
        }
        int gap;
        // The free height is split into shownCount + 1 equal gaps: above, between and below the
        // items. Example: bounds height 100 and three 20 px items give a gap of 10 and tops at 10,
        // 40 and 70 below the group's top.
        int nextY = gap = (super.bounds.height - totalHeight) / (shownCount + 1);
        for (int k = 0; k < size; ++k) {
            final ClipView clipView2;
            final Widget widget2 = clipView2 = this.items.elementAt(k);
            if (!clipView2.omitted) {
                final Rect bounds = widget2.bounds;
                // With equalWidth, every item takes the left edge that centres the widest item, so
                // all left edges line up. Otherwise each item is centred on its own width.
                if (this.equalWidth) {
                    bounds.x = (short)(super.bounds.x + (super.bounds.width - maxWidth) / 2);
                }
                else {
                    bounds.x = (short)(super.bounds.x + (super.bounds.width - bounds.width) / 2);
                }
                bounds.y = (short)(super.bounds.y + nextY);
                nextY += bounds.height + gap;
            }
        }
    }
    
    /**
     * Shown items paint in list order, so a later item draws over an earlier one where they
     * overlap.
     */
    public final void paint(final Graphics graphics) {
        for (int size = this.items.size(), i = 0; i < size; ++i) {
            final ClipView clipView;
            if (!(clipView = this.items.elementAt(i)).omitted) {
                clipView.paint(graphics);
            }
        }
    }
    
    /**
     * When keys combine, up wins over down, and either wins over activation. The return value
     * depends only on bits in 0x19, not on which branch ran.
     */
    public final boolean handleInput(final int keys, final int action) {
        if ((keys & GameUi.KEY_UP) != 0x0) {
            this.movePrevious();
        }
        else if ((keys & GameUi.KEY_DOWN) != 0x0) {
            this.moveNext();
        }
        else if ((keys & 0x210) != 0x0) {
            this.activateCurrent();
        }
        if ((keys & 0x19) != 0x0) {
            return true;
        }
        return false;
    }
}
