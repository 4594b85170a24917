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
		for (int i = to - 1; i >= from; i--) {
			if (s.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}
}
