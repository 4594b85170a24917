import java.io.UnsupportedEncodingException;

/**
 * The text table: text by id.
 * <p>
 * Asset format: UTF-8 text, one entry a line, "id=text"; in the text "\n" stands for a line break
 * and "\\" for a backslash. Empty lines and lines starting with '#' are skipped.
 */
public class IndexMapper {
	private String[] texts = new String[0];

	public IndexMapper(int assetId) {
		byte[] data = ResourceLoader.getBytes(assetId);
		if (data == null) {
			return;
		}
		String all;
		try {
			// Falls back to the platform's default encoding if UTF-8 is not supported.
			all = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			all = new String(data);
		}
		String[] lines = TextUtil.lines(all);
		// Pass 0 finds the highest id, pass 1 stores the texts.
		for (int pass = 0; pass < 2; pass++) {
			int count = 0;
			for (int l = 0; l < lines.length; l++) {
				String line = lines[l];
				int eq = line.indexOf('=');
				// Lines with no '=' or with nothing before it are skipped.
				if (line.length() == 0 || line.charAt(0) == '#' || eq < 1) {
					continue;
				}
				// Ids must be non-negative integers; a non-numeric id throws out of the
				// constructor. For a duplicate id the later line wins.
				int id = Integer.parseInt(line.substring(0, eq).trim());
				if (pass == 0) {
					count = Math.max(count, id + 1);
				} else {
					texts[id] = unescape(line.substring(eq + 1));
				}
			}
			if (pass == 0) {
				// Ids with no line stay null, and lookup gives "" for them.
				texts = new String[count];
			}
		}
	}

	/** The text with this id; "" when there is none. */
	public String lookup(int id) {
		if (id < 0 || id >= texts.length || texts[id] == null) {
			return "";
		}
		return texts[id];
	}

	private static String unescape(String s) {
		if (s.indexOf('\\') < 0) {
			return s;
		}
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A trailing lone backslash is kept. Other escapes give the character itself, so "\="
			// gives "=".
			if (c == '\\' && i + 1 < s.length()) {
				char next = s.charAt(++i);
				out.append(next == 'n' ? '\n' : next);
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
