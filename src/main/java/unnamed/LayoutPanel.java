/*
 * Lays out a list of widgets in one row or one column, giving each a share of the panel's width or
 * height in proportion to an integer weight, then paints them and passes input on to them.
 * addChild and setWeight keep two parallel vectors and a running weight total. arrange turns these
 * into child bounds relative to the panel, then hands the panel's screen to any ScreenOwner child
 * and updates it, so nested panels lay themselves out in turn. paint moves each child into
 * absolute coordinates only for the length of its own paint call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
    LayoutPanel class
    Contains and manages a number of elements, sized by their weights
 */

public class LayoutPanel extends ScreenOwner
{
    /**
     * Parallel to childWeights: the weight of children element i is childWeights element i, and
     * addChild appends to both together.
     */
    private Vector children;
    private Vector childWeights;

    private int layoutMode;
    /**
     * Sum of all weights and the divisor in arrange; if it is zero while children exist, the
     * integer division there throws ArithmeticException.
     */
    private int totalWeight = 0;

    public Rect savedBounds;

    public Rect clipBounds = new Rect(0, 0, 0, 0);

    public LayoutPanel(int layoutMode)
    {
        this.layoutMode = layoutMode;

        children = new Vector();
        childWeights = new Vector();
    }

    public void update() {
        arrange();
    }

    public final void dispose()
    {
        Object element;
        int size = children.size();

        for (int i = 0; i < size; i++)
        {
            // Each owner is detached from the panel's screen before it is disposed; the children
            // stay in the vector.
            if ((element = children.elementAt(i)) instanceof ScreenOwner)
            {
                ((ScreenOwner) element).screen = null;
                ((ScreenOwner) element).dispose();
            }
        }
    }

    public final void addChild(Widget child, int weight)
    {
        children.addElement(child);
        childWeights.addElement(new Integer(weight));

        totalWeight += weight;
    }

    public final void setWeight(int index, int weight)
    {
        // Adjusts the total by the difference instead of summing again: weights 1,1,2 (total 4)
        // followed by setWeight(2, 1) give 4 + 1 - 2 = 3.
        totalWeight += weight - ((Integer) childWeights.elementAt(index)).intValue();
        childWeights.setElementAt(new Integer(weight), index);
    }

    public void arrange() {
        Widget child;
        ScreenOwner owner;

        int size = children.size();

        // Bit 1 set: children side by side, otherwise stacked
        if ((layoutMode & 1) != 0)
        {
            int nextX = 0;
            for (int i = 0; i < size; i++)
            {
                child = (Widget) children.elementAt(i);

                int weight = ((Integer) childWeights.elementAt(i)).intValue();

                child.bounds.x = (short) nextX;
                child.bounds.y = 0;
                // Integer division truncates, so leftover pixels stay at the far end: a width of
                // 100 with weights 1,1,1 gives widths 33,33,33 at x 0,33,66, leaving 1 pixel
                // unused.
                child.bounds.width = (short) ((weight * bounds.width) / totalWeight);
                child.bounds.height = bounds.height;

                nextX += child.bounds.width;

                if (child instanceof ScreenOwner)
                {
                    owner = (ScreenOwner)child;
                    // The screen is handed down before update, so a nested owner arranges itself
                    // against the current screen.
                    owner.screen = screen;
                    owner.update();
                }
            }
        }
        else
        {
            int nextY = 0;

            for (int i = 0; i < size; i++)
            {
                child = (Widget) children.elementAt(i);

                int weight = ((Integer) childWeights.elementAt(i)).intValue();

                child.bounds.x = 0;
                child.bounds.y = (short) nextY;
                child.bounds.width = bounds.width;
                child.bounds.height = (short) ((weight * bounds.height) / totalWeight);

                nextY += child.bounds.height;

                if (child instanceof ScreenOwner)
                {
                    owner = (ScreenOwner)child;
                    owner.screen = screen;
                    owner.update();
                }
            }
        }
    }
    public final void paint(Graphics g) {
        Widget child;

        int size = children.size();

        for (int i = 0; i < size; i++)
        {
            child = (Widget) children.elementAt(i);

            // Paint with respect to it's relative position within the layout
            // Clip to the bounds of the element and the containing panel

            savedBounds = child.bounds;

            // Child bounds are relative to the panel, while the clip rectangle is absolute: the
            // panel origin plus the child offset.
            clipBounds.x = (short)(bounds.x + child.bounds.x);
            clipBounds.y = (short)(bounds.y + child.bounds.y);

            // Width is cut where the child would run past the panel's right edge: a panel at x 10
            // with width 100 and a child at x 80 with width 50 give clip x 90 and width min(140,
            // 110) - 90 = 20.
            clipBounds.width = (short)((((clipBounds.x + child.bounds.width) < (bounds.x + bounds.width)) ? (clipBounds.x + child.bounds.width) : (bounds.x + bounds.width)) - clipBounds.x);
            clipBounds.height = (short)((((clipBounds.y + child.bounds.height) < (bounds.y + bounds.height)) ? (clipBounds.y + child.bounds.height) : (bounds.y + bounds.height)) - clipBounds.y);

            // The one shared clipBounds object stands in as the child's bounds only while it
            // paints; the saved Rect is put back right after, so the values from arrange survive.
            child.bounds = clipBounds;
            child.paint(g);
            child.bounds = savedBounds;

        }
    }

    public boolean handleInput(int keys, int action)
    {
        Widget child;
        ScreenOwner owner;

        boolean handled = false;

        int size = children.size();

        for (int i = 0; i < size; i++)
        {
            child = (Widget) children.elementAt(i);
            if (child instanceof ScreenOwner)
            {
                owner = (ScreenOwner)child;
                // The |= operator does not short-circuit, so every ScreenOwner child sees the
                // input even after another has handled it.
                handled |= owner.handleInput(keys, action);
            }
        }

        return handled;
    }
}
