package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Colour helpers for the game screen: the current colour, a linear blend of two 0xRRGGBB colours
 * by a 16.16 fraction, a dot and a filled triangle.
 */
public final class ColorUtil {

	public static void setColour(Graphics g, int rgb) {
		g.setColor(rgb);
	}

	// Each channel runs from rgbFrom at t = 0 to rgbTo at t = 65536.
	public static int blend(int t, int rgbFrom, int rgbTo) {
		int rgb = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int from = rgbFrom >> shift & 0xFF;
			int to = rgbTo >> shift & 0xFF;
			rgb |= (from + ((to - from) * t >> 16)) << shift;
		}
		return rgb;
	}

	// A 3x3 dot centred on (x, y).
	public static void plot(Graphics g, int x, int y) {
		g.fillRect(x - 1, y - 1, 3, 3);
	}

	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
}
