import javax.microedition.lcdui.Graphics;

public class WrappedText {
	/**
	 * Default break characters used for word wrapping.<br>
	 */
	private static final char[] defaultBreakChars = { ' ', '@', '-' };

	/**
	 * Owner screen.
	 */
	private BaseScreen owner;

	/**
	 * Wrapped lines: pairs of (start, length).
	 */
	private short[] lineBounds;

	/**
	 * The text to be wrapped.<br>
	 */
	private String text;

	/**
	 * The font used for drawing the text.<br>
	 */
	private Font font;

	/**
	 * Line spacing in pixels. This value will be added to <i>fontHeight</i> to get the total distance between two lines.
	 * @see #fontHeight
	 */
	private int lineSpacing;

	/**
	 * The height of the current font in pixels.<br>
	 */
	private int fontHeight;

	/**
	 * Specifies characters surrounding which the text may be wrapped.
	 */
	private char[] breakChars;

	/**
	 * The chosen wrapping width in pixels.<br>
	 */
	private int width;

	/**
	 * Alpha value used for drawing the text. Only when alpha is different from full.<br>
	 */
	private int alpha = 255;

	public WrappedText(BaseScreen owner) {
		this.owner = owner;
		reset();
	}

	public void draw(Graphics g, int x, int y, int anchor) {
		if (text != null) {
			if (font.supportsAlpha() && alpha != 255) {
				setAlphaForAll(font.getGlyphs(), alpha);
			}
			int sx = x;
			// Bit 1 is horizontal center and bit 8 is right; the start x moves by half or all of
			// the wrap width.
			if ((anchor & Graphics.HCENTER) != 0) {
				sx += width >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				sx += width;
			}
			int cy = g.getClipY();
			int ch = g.getClipHeight();
			int lh = getLineHeight();
			int endY = cy + ch;
			int i = 0;
			if (y < cy) {
				// Skips whole lines above the clip; with y 0, clip top 50 and line height 12,
				// drawing starts at line 4, y 48.
				i = (cy - y) / lh;
				y += i * lh;
			}
			i <<= 1;
			int e = lineBounds.length;
			// Stops once a line starts below the clip bottom.
			while (i < e && y <= endY) {
				short a = lineBounds[i];
				short b = lineBounds[i + 1];
				if (b > 0) {
					font.drawSegment(g, text, a, b, sx, y, anchor);
				}
				y += lh;
				i += 2;
			}
		}
	}

	public int layout(Font font, String text, int width) {
		this.text = text;
		this.width = width;
		int textLen = text.length();
		this.font = font;
		this.fontHeight = this.font.getHeight();
		short[] lineData = null;
		// First pass counts the lines, second pass fills lineData
		for (int pass = 0; pass < 2; ++pass) {
			int segCount = 0;

			for (int lineStart = 0; lineStart < textLen;) {
				int lineEnd;
				lineEnd = lineStart;
				int nlFound = 0;
				int breakLength = 1;
				// Accumulate chars until width exceeded
				int cursorX;
				cursorX = 0;
				// Loop adds characters while they fit; the line's first character is taken even
				// when it is wider than width, so every line holds at least one.
				while (cursorX <= width && lineEnd < textLen) {

					char ch = text.charAt(lineEnd);
					if (lineStart == lineEnd) {
						// Skip leading spaces
						if (ch == ' ') {
							++lineStart;
							if (++lineEnd >= textLen) {
								break;
							}
							ch = text.charAt(lineEnd);
						}
					}
					if (ch != '\n' && ch != '\r') {
						int charWidth = font.charWidth(ch);
						if (cursorX + charWidth <= width || lineEnd == lineStart) {
							cursorX += charWidth;
							++lineEnd;
							continue;
						}
						break;
					}
					breakLength = 1;
					// A CRLF pair is consumed as one line break.
					if (ch == '\r' && lineEnd + 1 < textLen && text.charAt(lineEnd + 1) == '\n') {
						breakLength = 2;
					}
					nlFound = 1;
					break;
				}
				int end = lineEnd;
				int continuationLen = nlFound;
				// Pick the furthest break character inside the line as wrap point
				if (nlFound == 0 && lineEnd < textLen) {
					int bestWrap = -1;
					for (int i = 0; i < breakChars.length; ++i) {
						int breakCh = breakChars[i];
						int pos = TextUtil.findChar(text, (char) breakCh, lineStart + 1, end);
						if (bestWrap < pos) {
							if (breakCh == '-') {
								int next = pos + 1;
								if (next < textLen) {
									char nextCh = text.charAt(next);
									// A hyphen followed by a digit is not a break, so a minus sign
									// stays on its number.
									if (Character.isDigit(nextCh)) {
										continue;
									}
								}
							}
							bestWrap = pos;
						}
					}
					if (bestWrap != -1 && bestWrap > lineStart && bestWrap < end) {
						end = bestWrap;
						if (text.charAt(bestWrap) != ' ') {
							// Visible break characters stay on the current line; a space is
							// dropped at the wrap.
							++end;
							continuationLen = 0;
						} else {
							continuationLen = 1;
						}
					}
				}
				if (lineData != null) {
					lineData[segCount] = (short) lineStart;
					lineData[segCount + 1] = (short) (end - lineStart);
				}
				segCount += 2;
				// Skips the newline or space that ended the line so it is not printed.
				lineStart = end + (continuationLen != 0 ? breakLength : 0);
			}
			if (lineData == null) {
				lineData = new short[segCount];
			}
		}
		lineBounds = lineData;
		return getLineCount();
	}

	public int getLineCount() {
		return lineBounds.length >> 1;
	}

	public int getLineHeight() {
		return fontHeight + lineSpacing;
	}

	public int getWidth() {
		return width;
	}

	public void reset() {
		text = null;
		// lineSpacing is only set here, so line height equals the font height.
		lineSpacing = 0;
		fontHeight = 0;
		width = 0;
		font = null;
		lineBounds = new short[0];
		breakChars = defaultBreakChars;
	}

	private static void setAlphaForAll(Entity[] sprites, int alpha) {
		Entity.resetAll(sprites);
		for (int i = 0; i < sprites.length; ++i) {
			sprites[i].setAlpha(alpha);
		}
	}
}
