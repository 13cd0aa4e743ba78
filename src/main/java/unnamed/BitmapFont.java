/*
 * Draws and measures text with a bitmap font whose glyphs are frames of one Sprite2, with the i-th
 * character of the glyph string drawn using frame i. The loading constructor builds a lookup table
 * from character code to frame index, covering the span from the lowest to the highest glyph
 * character. glyphIndex uses this table for every character that measure, measureMaxWidth, draw
 * and drawSpaced handle. Characters with no glyph are skipped, though letter spacing is still
 * applied for them. Spacing, space width and padding are public and can be changed after
 * construction, and both draw methods fill one shared static clip array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    public String fontName;
    /**
     * Clip rectangle passed to drawClipped as x, y, width, height. One array serves all fonts and
     * is refilled at the start of each draw and drawSpaced call.
     */
    private static int[] textClipCache;
    public Sprite2 image;
    private String glyphs;
    /**
     * Indexed by character code minus minChar; each entry holds a frame index, or -1 where the
     * character has no glyph.
     */
    private short[] charIndex;
    /**
     * maxChar starts at 0 and minChar at 255, so the glyph characters read in the constructor
     * replace whichever bound they pass.
     */
    private short maxChar = 0;
    private short minChar = 255;
    private int maxGlyphHeight;
    public int letterSpacing;
    public int spaceWidth;
    public int maxGlyphWidth;
    public int padTop;
    public int padBottom;
    public int padLeft;
    public int padRight;

    public int getHeight() {
        return this.maxGlyphHeight + this.padTop + this.padBottom;
    }

    /**
     * Example with minChar 'A' (65) and maxChar 'Z' (90): 'C' reads charIndex[2], while 'a' (97)
     * gives index 32, past 25, and returns -1.
     */
    private short glyphIndex(char c) {
        final int index = (short) c - this.minChar;
        if (index < 0 || index > this.maxChar - this.minChar) {
            return -1;
        }
        return this.charIndex[index];
    }

    public BitmapFont(AnimLoader loader, String name) {
        this.letterSpacing = 1;
        this.spaceWidth = 4;
        this.maxGlyphWidth = 0;
        this.padTop = 0;
        this.padBottom = 0;
        this.padLeft = 0;
        this.padRight = 0;
        if (loader == null) {
            return;
        }
        // The glyph string is taken from the static AnimLoader.pendingText and that field is then
        // cleared, so each font consumes the text left there before it was built.
        this.glyphs = AnimLoader.pendingText;
        AnimLoader.pendingText = null;
        this.fontName = name;
        this.image = loader.getSprite(this.fontName);
        if (this.image == null) {
            return;
        }
        short i;
        // maxGlyphWidth covers every frame of the image, not only the frames mapped to a
        // character.
        for (i = 0; i < this.image.frameCount; ++i) {
            this.maxGlyphWidth = ((this.image.frameWidth(i) > this.maxGlyphWidth) ? this.image.frameWidth(i) : this.maxGlyphWidth);
        }
        for (i = 0; i < this.glyphs.length(); ++i) {
            this.maxChar = ((this.glyphs.charAt(i) > this.maxChar) ? ((short)this.glyphs.charAt(i)) : this.maxChar);
            this.minChar = ((this.glyphs.charAt(i) < this.minChar) ? ((short)this.glyphs.charAt(i)) : this.minChar);
        }
        this.charIndex = new short[this.maxChar - this.minChar + 1];
        for (i = 0; i < this.maxChar - this.minChar + 1; ++i) {
            this.charIndex[i] = -1;
        }
        for (i = 0; i < this.glyphs.length(); ++i) {
            // If a character appears twice in the glyph string, the later position overwrites the
            // earlier one, so the later frame is used.
            this.charIndex[this.glyphs.charAt(i) - this.minChar] = i;
            // maxGlyphHeight is the tallest mapped frame; getHeight adds the vertical padding to it.
            this.maxGlyphHeight = ((this.image.frameHeight(i) > this.maxGlyphHeight) ? this.image.frameHeight(i) : this.maxGlyphHeight);
        }
    }

    /**
     * Shares the source's image, glyph string and lookup table. Spacing, space width and padding
     * are not copied; they start at their defaults.
     */
    public BitmapFont(final BitmapFont source) {
        this.letterSpacing = 1;
        this.spaceWidth = 4;
        this.maxGlyphWidth = 0;
        this.padTop = 0;
        this.padBottom = 0;
        this.padLeft = 0;
        this.padRight = 0;
        this.glyphs = source.glyphs;
        this.image = source.image;
        this.maxGlyphWidth = source.maxGlyphWidth;
        this.maxChar = source.maxChar;
        this.minChar = source.minChar;
        this.charIndex = source.charIndex;
        this.maxGlyphHeight = source.maxGlyphHeight;
        this.fontName = source.fontName;
    }

    /**
     * Returns the widest frame among the text's mapped characters, or 0 when there are none.
     * Padding and spacing are not counted.
     */
    public int measureMaxWidth(String text) {
        int maxWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            final short glyphIndex;
            if ((glyphIndex = this.glyphIndex(text.charAt(i))) != -1) {
                final short frameWidth = this.image.frameWidth(glyphIndex);
                maxWidth = ((maxWidth > frameWidth) ? maxWidth : frameWidth);
            }
        }
        return maxWidth;
    }

    /**
     * Width sums each glyph's frame width plus left and right padding, adds spaceWidth for each
     * space, and adds letterSpacing between characters but not after the last. Example with
     * padding 0, spaceWidth 4, spacing 1, and A, B, C at 5, 6 and 5 px: "AB C" gives 5 + 6 + 4 + 5
     * + 3 = 23. Height is the tallest padded glyph, so a string of only spaces has height 0.
     */
    public Rect measure(String text) {
        int w = 0;
        int h = 0;
        final int length = text.length();
        for (int i = 0; i < length; ++i) {
            final char c;
            if ((c = text.charAt(i)) != ' ') {
                final short glyphIndex;
                if ((glyphIndex = this.glyphIndex(c)) != -1) {
                    w += this.image.frameWidth(glyphIndex) + this.padLeft + this.padRight;
                    h = Math.max(h, this.image.frameHeight(glyphIndex) + this.padTop + this.padBottom);
                }
            }
            else {
                w += this.spaceWidth;
            }
            // A character with no glyph adds no width of its own but still receives the letter
            // spacing.
            if (i < length - 1) {
                w += this.letterSpacing;
            }
        }
        return new Rect(0, 0, w, h);
    }

    /**
     * Fixed cell of cellWidth px per character. Example: "ABC" with cellWidth = 8 and spacing 1
     * gives 8 * 3 + 2 = 26.
     */
    public Rect measureSpaced(final String s, final int cellWidth) {
        if (cellWidth == 0) {
            return this.measure(s);
        }
        return new Rect(0, 0, cellWidth * s.length() + this.letterSpacing * (s.length() - 1), this.getHeight());
    }

    /**
     * The pen starts at x and advances by the padded frame width or by spaceWidth, with
     * letterSpacing added after every character including the last. Each glyph is drawn padLeft to
     * the right of and padTop below the pen position, clipped to rect.
     */
    public void draw(Graphics g, String text, int x, int y, Rect rect) {
        textClipCache[0] = rect.x;
        textClipCache[1] = rect.y;
        textClipCache[2] = rect.width;
        textClipCache[3] = rect.height;
        int len = text.length();
        int currX = x;
        for (int i = 0; i < len; ++i) {
            char c;
            if ((c = text.charAt(i)) != ' ') {
                short glyph;
                if ((glyph = this.glyphIndex(c)) != -1) {
                    this.image.drawClipped(g, glyph, currX + this.padLeft, y + this.padTop, textClipCache);
                    currX += this.image.frameWidth(glyph) + this.padLeft + this.padRight;
                }
            }
            else {
                currX += this.spaceWidth;
            }
            currX += this.letterSpacing;
        }
    }

    /**
     * With cellWidth 0 this falls back to draw. Otherwise each space advances exactly cellWidth
     * and each glyph advances cellWidth plus left and right padding; measureSpaced counts
     * cellWidth per character with no padding.
     */
    public void drawSpaced(Graphics g, String text, int x, int y, Rect rect, final int cellWidth) {
        if (cellWidth == 0) {
            this.draw(g, text, x, y, rect);
            return;
        }
        textClipCache[0] = rect.x;
        textClipCache[1] = rect.y;
        textClipCache[2] = rect.width;
        textClipCache[3] = rect.height;
        int len = text.length();
        int currX = x;
        for (int i = 0; i < len; ++i) {
            char c;
            if ((c = text.charAt(i)) != ' ') {
                short glyph;
                if ((glyph = this.glyphIndex(c)) != -1) {
                    // Centres the glyph in its cellWidth px cell; a glyph wider than cellWidth
                    // starts at the cell's left edge.
                    final int inset = (cellWidth > this.image.frameWidth(glyph)) ? ((cellWidth - this.image.frameWidth(glyph)) / 2) : 0;
                    this.image.drawClipped(g, glyph, currX + this.padLeft + inset, y + this.padTop, textClipCache);
                    currX += cellWidth + this.padLeft + this.padRight;
                }
            }
            else {
                currX += cellWidth;
            }
            currX += this.letterSpacing;
        }
    }

    static {
        BitmapFont.textClipCache = new int[4];
    }
}
