/*
 * Tests the widget layer on its own, from menu cursor moves to layouts, using small widgets built
 * in the tests. The font and its glyph string are loaded once in initDevice, before any test runs,
 * and are then shared by the scrolling and font tests. Each test builds fresh widgets, so no state
 * passes between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The widget layer (menus, scrolling text, fonts, layouts).
 */
public class WidgetLayerTest
{
	private static BitmapFont font;
	private static String glyphs;

	// MIDP images need the host's device: the program runs in it
	@BeforeClass
	public static void initDevice() throws Exception
	{
		Play.start();

		AnimLoader loader = new AnimLoader("/display-small.is.anim", true, true);
		// This is read straight after the loader is built, because the loader sets the static; a
		// character's index in it is that glyph's frame in the font image.
		glyphs = AnimLoader.pendingText;
		font = new BitmapFont(loader, "display-small");
	}

	/**
	 * Gives a widget that draws nothing and only has a size; the sizes are cast to short, as
	 * bounds stores them.
	 */
	private static Widget box(int width, int height)
	{
		Widget widget = new Widget()
		{
			public void paint(Graphics g)
			{
			}
		};
		widget.bounds.width = (short) width;
		widget.bounds.height = (short) height;
		return widget;
	}

	// --- menus

	static class Recorder implements Handler
	{
		ScreenOwner opened;
		ClipView fired;

		public void onUpdate(ScreenOwner scene)
		{
			opened = scene;
		}

		public void onEvent(ScreenOwner scene, ClipView item)
		{
			fired = item;
		}
	}

	@Test
	public void menuSkipsHiddenAndUnselectableItemsAndWrapsBothWays()
	{
		MenuGroup menu = new MenuGroup();
		menu.addItem(new ClipView(false));
		menu.addItem(new ClipView(true));
		ClipView hidden = new ClipView(true);
		hidden.omitted = true;
		menu.addItem(hidden);
		menu.addItem(new ClipView(true));
		// With the cursor at -1, moveNext passes item 0, which cannot be selected, and lands on 1.
		menu.cursor = -1;
		menu.moveNext();
		assertEquals(1, menu.cursor);

		// Each press wraps past the ends and skips hidden item 2 and unselectable item 0, so the
		// cursor only swaps between 1 and 3 in both directions.
		assertTrue(menu.handleInput(8, -1));
		assertEquals(3, menu.cursor);
		menu.handleInput(8, -1);
		assertEquals(1, menu.cursor);
		menu.handleInput(1, -1);
		assertEquals(3, menu.cursor);
		menu.handleInput(1, -1);
		assertEquals(1, menu.cursor);
	}

	@Test
	public void fireOnAnItemReachesItsHandler()
	{
		MenuGroup menu = new MenuGroup();
		MenuGroup subMenu = new MenuGroup();
		ClipView item = new ClipView(subMenu);
		menu.addItem(item);
		Recorder recorder = new Recorder();
		menu.handler = recorder;

		// Firing with 0x10 gives the handler both the item and the sub-menu it opens.
		assertTrue(menu.handleInput(0x10, -1));
		assertSame(item, recorder.fired);
		assertSame(subMenu, recorder.opened);
	}

	// --- scrolling text

	@Test
	public void statsPanelScrollsAndStopsAtItsEndWithTheBarFollowing()
	{
		StatsScreen stats = new StatsScreen();
		stats.bounds.height = 100;
		for (int i = 0; i < 30; i++)
		{
			stats.panel.addText(font, "LINE\n");
		}
		stats.update();
		// This is how far the content overflows the panel, which is the deepest scrollY can go.
		int end = stats.panel.contentBounds.height - stats.panel.bounds.height;
		assertEquals(30 * font.getHeight(), stats.panel.contentBounds.height);

		// scrollBy works in 16.16, so 10 << 16 is 10 pixels; it returns false when the move is cut
		// short at the end.
		assertTrue(stats.panel.scrollBy(-(10 << 16)));
		stats.handleInput(8, -1);
		assertEquals(-10, stats.panel.scrollY);
		assertEquals(10, stats.scrollBar.thumbOffset);

		assertFalse(stats.panel.scrollBy(-(1000 << 16)));
		stats.handleInput(8, -1);
		assertEquals(-end, stats.panel.scrollY);
		assertEquals(stats.scrollBar.trackLength - stats.scrollBar.thumbLength, stats.scrollBar.thumbOffset);
	}

	// --- fonts

	@Test
	public void bitmapFontMeasuresAStringFromItsFrames()
	{
		Sprite2 frames = font.image;
		int a = frames.frameWidth(glyphs.indexOf('A'));
		int b = frames.frameWidth(glyphs.indexOf('B'));
		Rect size = font.measure("AB A");

		// Four characters have three gaps, so letterSpacing is added three times.
		assertEquals(a + b + font.spaceWidth + a + 3 * font.letterSpacing, size.width);
		assertEquals(frames.frameHeight(glyphs.indexOf('A')), size.height);
	}

	// --- layouts

	@Test
	public void layoutCentresChildrenOnTheirOffsets()
	{
		Layout row = new Layout(1);
		Widget small = box(20, 10);
		Widget tall = box(40, 30);
		row.addChild(small, 50);
		row.addChild(tall, 120);
		row.arrange();

		// Each child is centred on its offset: the small box is 20 wide on 50, giving 40, and 10
		// high in the 30-high row, giving 10.
		assertEquals(40, small.bounds.x);
		assertEquals(10, small.bounds.y);
		assertEquals(100, tall.bounds.x);
		assertEquals(0, tall.bounds.y);
		assertEquals(30, row.bounds.height);
	}

	@Test
	public void layoutPanelSizesChildrenByWeight()
	{
		LayoutPanel panel = new LayoutPanel(1);
		panel.bounds.width = 200;
		panel.bounds.height = 50;
		Widget left = box(0, 0);
		Widget right = box(0, 0);
		panel.addChild(left, 1);
		panel.addChild(right, 3);
		panel.arrange();

		// Weights 1 and 3 split 200 into 50 and 150, and each child takes the full height.
		assertEquals(0, left.bounds.x);
		assertEquals(50, left.bounds.width);
		assertEquals(50, right.bounds.x);
		assertEquals(150, right.bounds.width);
		assertEquals(50, right.bounds.height);
	}
}
