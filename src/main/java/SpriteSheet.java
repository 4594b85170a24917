import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: frames (the entities of a sprite table, given by {@link #setFrames}) and
 * animations (read by {@link #load}), each a list of frame numbers with times in ms, played once
 * or looped.
 * <p>
 * Sheet asset format (text, one animation per line, '#' starts a comment line):
 * <pre>
 * &lt;animation number&gt; loop|once &lt;frame&gt;:&lt;ms&gt; &lt;frame&gt;:&lt;ms&gt; ...
 * </pre>
 */
public class SpriteSheet {
	private Entity[] frames;

	/** Per animation: frame numbers, their times in ms, and whether it loops; null if absent. */
	private short[][] animFrames;
	private short[][] animTimes;
	private boolean[] animLoops;

	/** The frame last passed to {@link #select}; -1 before that. */
	int selectedFrame = -1;

	private SpriteSheet() {
	}

	/** Reads the animations of sheet asset assetId; null when the asset is missing. */
	public static SpriteSheet load(int assetId) {
		byte[] data = ResourceLoader.getBytes(assetId);
		if (data == null) {
			return null;
		}
		SpriteSheet sheet = new SpriteSheet();
		// Pass 0 finds the highest animation number, pass 1 reads the animations.
		String[] lines = TextUtil.lines(new String(data));
		for (int pass = 0; pass < 2; pass++) {
			int count = 0;
			for (int l = 0; l < lines.length; l++) {
				String line = lines[l].trim();
				if (line.length() == 0 || line.charAt(0) == '#') {
					continue;
				}
				String[] words = TextUtil.words(line);
				// The first word must be a number of 0 or more; a word that is not a number throws
				// NumberFormatException out of load.
				int number = Integer.parseInt(words[0]);
				if (pass == 0) {
					count = Math.max(count, number + 1);
					continue;
				}
				// The words after the number and the mode are frame:ms pairs.
				int n = words.length - 2;
				short[] f = new short[n];
				short[] t = new short[n];
				for (int i = 0; i < n; i++) {
					String w = words[i + 2];
					int colon = w.indexOf(':');
					// Every pair needs a colon; the frame number is cast to short.
					f[i] = (short) Integer.parseInt(w.substring(0, colon));
					// A time of at least 1 ms keeps a looping animation from spinning in place.
					t[i] = (short) Math.max(1, Integer.parseInt(w.substring(colon + 1)));
				}
				sheet.animFrames[number] = f;
				sheet.animTimes[number] = t;
				// Any mode word other than "loop" plays once.
				sheet.animLoops[number] = words[1].equals("loop");
			}
			if (pass == 0) {
				// Sized between the passes so pass 1 can index by animation number; a file with no
				// animation lines gives empty arrays.
				sheet.animFrames = new short[count][];
				sheet.animTimes = new short[count][];
				sheet.animLoops = new boolean[count];
			}
		}
		return sheet;
	}

	/** The frames the animations' frame numbers index. */
	public void setFrames(Entity[] frames) {
		this.frames = frames;
	}

	/** Draws frame (variant flags, see {@link Entity}) at x, y plus the frame's own offset. */
	public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		Entity e = getEntity(frame);
		if (e != null) {
			e.draw(g, x, y, flags);
		}
	}

	/** Records frame as the sheet's selected frame ({@link #selectedFrame}); nothing else. */
	public void select(int frame) {
		selectedFrame = frame;
	}

	// ---- for Sprite ----

	Entity getEntity(int frame) {
		return frames != null && frame >= 0 && frame < frames.length ? frames[frame] : null;
	}

	short[] getFrames(int animation) {
		// This is the only bounds check. Sprite.update calls getTimes and loops only after this
		// returned frames.
		return animFrames != null && animation >= 0 && animation < animFrames.length ? animFrames[animation] : null;
	}

	short[] getTimes(int animation) {
		return animTimes[animation];
	}

	boolean loops(int animation) {
		return animLoops[animation];
	}
}
