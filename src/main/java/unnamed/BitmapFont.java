package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Font drawn from sprite frames. Frame i is the glyph for character i of the text in
 * AnimLoader.pendingText.
 */
public final class BitmapFont {

    public String fontName;
    private static int[] textClipCache;
    public Sprite2 image;
    private String text;
    private short[] charIndex;
    private short maxChar = 0;
    private short minChar = 255;
    private int maxAdvance;
    public int letterSpacing;
    public int spaceWidth;
    public int maxGlyphWidth;
    public int padTop;
    public int padBottom;
    public int padLeft;
    public int padRight;

    public int getHeight() {
        return this.maxAdvance + this.padTop + this.padBottom;
    }

    /**
     * Returns -1 for characters outside the table range or not present in the text.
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
        // Takes the shared pendingText and clears it, so it must be set before each font is built
        // and is used by one font only.
        this.text = AnimLoader.pendingText;
        AnimLoader.pendingText = null;
        this.fontName = name;
        this.image = loader.getSprite(this.fontName);
        if (this.image == null) {
            return;
        }
        short i;
        for (i = 0; i < this.image.frameCount; ++i) {
            this.maxGlyphWidth = ((this.image.frameWidth(i) > this.maxGlyphWidth) ? this.image.frameWidth(i) : this.maxGlyphWidth);
        }
        for (i = 0; i < this.text.length(); ++i) {
            this.maxChar = ((this.text.charAt(i) > this.maxChar) ? ((short)this.text.charAt(i)) : this.maxChar);
            this.minChar = ((this.text.charAt(i) < this.minChar) ? ((short)this.text.charAt(i)) : this.minChar);
        }
        // Lookup table spanning minChar..maxChar, with -1 for gaps. Example: text "AB0" spans '0'
        // (48) to 'B' (66), giving 19 entries. If a character appears twice, the later index wins.
        this.charIndex = new short[this.maxChar - this.minChar + 1];
        for (i = 0; i < this.maxChar - this.minChar + 1; ++i) {
            this.charIndex[i] = -1;
        }
        for (i = 0; i < this.text.length(); ++i) {
            this.charIndex[this.text.charAt(i) - (int)this.minChar] = i;
            // maxAdvance is the tallest mapped frame; getHeight adds the vertical padding to it.
            this.maxAdvance = ((this.image.frameHeight(i) > this.maxAdvance) ? this.image.frameHeight(i) : this.maxAdvance);
        }
    }

    /**
     * Shares the image and charIndex arrays with the source font; spacing and padding go back to
     * their defaults.
     */
    public BitmapFont(final BitmapFont bitmapFont) {
        this.letterSpacing = 1;
        this.spaceWidth = 4;
        this.maxGlyphWidth = 0;
        this.padTop = 0;
        this.padBottom = 0;
        this.padLeft = 0;
        this.padRight = 0;
        this.text = bitmapFont.text;
        this.image = bitmapFont.image;
        this.maxGlyphWidth = bitmapFont.maxGlyphWidth;
        this.maxChar = bitmapFont.maxChar;
        this.minChar = bitmapFont.minChar;
        this.charIndex = bitmapFont.charIndex;
        this.maxAdvance = bitmapFont.maxAdvance;
        this.fontName = bitmapFont.fontName;
    }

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
     * Adds letterSpacing between characters but not after the last. Unknown characters add only
     * spacing. Height is the tallest glyph plus padding, so a string of spaces measures 0 high.
     */
    public Rect measure(String text) {
        int w = 0;
        int bitmapFont = 0;
        final int length = text.length();
        for (int i = 0; i < length; ++i) {
            final char char1;
            if ((char1 = text.charAt(i)) != ' ') {
                final short glyphIndex;
                if ((glyphIndex = this.glyphIndex(char1)) != -1) {
                    w += this.image.frameWidth(glyphIndex) + this.padLeft + this.padRight;
                    bitmapFont = Math.max(bitmapFont, this.image.frameHeight(glyphIndex) + this.padTop + this.padBottom);
                }
            }
            else {
                w += this.spaceWidth;
            }
            if (i < length - 1) {
                w += this.letterSpacing;
            }
        }
        return new Rect(0, 0, w, bitmapFont);
    }

    /**
     * Fixed cell of n px per character. Example: "ABC" with n = 8 and spacing 1 gives 8 * 3 + 2 =
     * 26.
     */
    public Rect measureSpaced(final String s, final int n) {
        if (n == 0) {
            return this.measure(s);
        }
        return new Rect(0, 0, n * s.length() + this.letterSpacing * (s.length() - 1), this.getHeight());
    }

    /**
     * draw and drawSpaced share the one static clip buffer.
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
                short c2;
                if ((c2 = this.glyphIndex(c)) != -1) {
                    this.image.drawClipped(g, c2, currX + this.padLeft, y + this.padTop, textClipCache);
                    currX += this.image.frameWidth(c2) + this.padLeft + this.padRight;
                }
            }
            else {
                currX += this.spaceWidth;
            }
            currX += this.letterSpacing;
        }
    }

    public void drawSpaced(Graphics g, String text, int x, int y, Rect rect, final int n) {
        if (n == 0) {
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
                short c2;
                if ((c2 = this.glyphIndex(c)) != -1) {
                    // Centres the glyph in its n px cell; a glyph wider than n starts at the
                    // cell's left edge.
                    final int n2 = (n > this.image.frameWidth(c2)) ? ((n - this.image.frameWidth(c2)) / 2) : 0;
                    this.image.drawClipped(g, c2, currX + this.padLeft + n2, y + this.padTop, textClipCache);
                    currX += n + this.padLeft + this.padRight;
                }
            }
            else {
                currX += n;
            }
            currX += this.letterSpacing;
        }
    }

    static {
        BitmapFont.textClipCache = new int[4];
    }
}
