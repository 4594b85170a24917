/**
 * Text helpers.
 */
public class TextUtil {

	private TextUtil() {
	}

	/**
	 * Index of the last occurrence of c in s between from (inclusive) and to (exclusive), or -1.
	 * The last one, because line wrapping breaks at the furthest break character that fits.
	 */
	public static int findChar(String s, char c, int from, int to) {
		if (to > s.length()) {
			to = s.length();
		}
		if (from < 0) {
			from = 0;
		}
		// From and to are first clamped to the string; from at or past to gives -1.
		for (int i = to - 1; i >= from; i--) {
			if (s.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}

	/** The lines of a text, without their line ends ("\n" or "\r\n"). */
	public static String[] lines(String text) {
		int count = 1;
		// Lines are one more than the '\n' count, so a text ending in '\n' gets a last empty line.
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
			count++;
		}
		String[] lines = new String[count];
		int start = 0;
		for (int n = 0; n < count; n++) {
			int end = n + 1 < count ? text.indexOf('\n', start) : text.length();
			// Only a '\r' directly before the line end is dropped.
			lines[n] = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
			start = end + 1;
		}
		return lines;
	}

	/** The words of a line, split at spaces. */
	public static String[] words(String line) {
		int count = 0;
		for (int i = 0; i < line.length(); i++) {
			// Only ' ' separates words, so tabs stay inside words; runs of spaces give no empty
			// words.
			if (line.charAt(i) != ' ' && (i == 0 || line.charAt(i - 1) == ' ')) {
				count++;
			}
		}
		String[] words = new String[count];
		int w = 0;
		int i = 0;
		while (i < line.length()) {
			if (line.charAt(i) == ' ') {
				i++;
				continue;
			}
			int j = i;
			while (j < line.length() && line.charAt(j) != ' ') {
				j++;
			}
			words[w++] = line.substring(i, j);
			i = j;
		}
		return words;
	}
}
