import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font made of a sprite table: entity i is the glyph of character (char) (32 + i), so a
 * table of 95 entities covers printable ASCII. Characters without a glyph are drawn as '?'.
 * Each glyph advances the pen by its width plus one pixel.
 */
public class Font {
	private static final int FIRST_CHAR = 32;
	private static final int SPACING = 1;

	private Entity[] glyphs;
	private int height;

	private Font() {
	}

	public static Font fromSprites(Entity[] glyphs) {
		Font font = new Font();
		font.glyphs = glyphs;
		// The line height is the lowest glyph bottom (offset plus height).
		for (int i = 0; i < glyphs.length; i++) {
			// Every glyph must be non-null. An empty table gives height 0.
			font.height = Math.max(font.height, glyphs[i].offY + glyphs[i].frameHeight);
		}
		return font;
	}

	public Entity[] getGlyphs() {
		return glyphs;
	}

	/** Glyphs are entities, which can be drawn translucent ({@link Entity#setAlpha}). */
	public boolean supportsAlpha() {
		return true;
	}

	public int getHeight() {
		return height;
	}

	public int charWidth(char c) {
		Entity e = glyph(c);
		// 0 only when the table has no '?' glyph either.
		return e == null ? 0 : e.frameWidth + SPACING;
	}

	public int substringWidth(String s, int start, int len) {
		int w = 0;
		// s must hold at least start + len characters.
		for (int i = start; i < start + len; i++) {
			w += charWidth(s.charAt(i));
		}
		return w;
	}

	/** Width of the widest line of s. */
	public int stringWidth(String s) {
		int widest = 0;
		int start = 0;
		while (true) {
			int end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
			// "ab\ncde" measures as the wider of its two lines, 3 glyphs.
			widest = Math.max(widest, substringWidth(s, start, end - start));
			if (end >= s.length()) {
				return widest;
			}
			start = end + 1;
		}
	}

	/** Height of s: one line height per line. */
	public int stringHeight(String s) {
		// A trailing newline counts as one more, empty line.
		int lines = 1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\n') {
				lines++;
			}
		}
		return lines * height;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		// Does not break lines: '\n' has no glyph and is drawn as '?'.
		drawSegment(g, s, 0, s.length(), x, y, anchor);
	}

	/**
	 * Draws len characters of text from start on one line. anchor is made of Graphics' LEFT,
	 * HCENTER, RIGHT and TOP, VCENTER, BOTTOM (BASELINE counts as BOTTOM).
	 */
	public void drawSegment(Graphics g, String text, int start, int len, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= substringWidth(text, start, len) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= substringWidth(text, start, len);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			// Half the line height, rounded down.
			y -= height / 2;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			// The font has no baseline, so BASELINE is handled as BOTTOM.
			y -= height;
		}
		for (int i = start; i < start + len; i++) {
			Entity e = glyph(text.charAt(i));
			if (e != null) {
				e.draw(g, x, y, 0);
				// Same advance as charWidth, so measured and drawn widths agree.
				x += e.frameWidth + SPACING;
			}
		}
	}

	private Entity glyph(char c) {
		int i = c - FIRST_CHAR;
		if (i < 0 || i >= glyphs.length) {
			// Falls back to '?'. A table too short to hold '?' gives null, and the character is
			// skipped.
			i = '?' - FIRST_CHAR;
		}
		return i < glyphs.length ? glyphs[i] : null;
	}
}
