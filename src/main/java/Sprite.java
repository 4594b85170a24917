import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite: plays one animation of its {@link SpriteSheet} at a screen position.
 */
public class Sprite {
	/** Screen position; callers may also write these directly. */
	public short screenX;
	public short screenY;

	private SpriteSheet sheet;
	private int animation;
	/** Position within the animation's frame list. */
	private int position;
	/** Time spent on the current position, in ms. */
	private int elapsed;
	/** Set once a non-looping animation has played its last frame out. */
	private boolean ended;

	private final CollisionBox box = new CollisionBox();

	public void setSheet(SpriteSheet sheet) {
		this.sheet = sheet;
		restart();
	}

	/** Starts animation number animation at its first frame (even if it is already playing). */
	public void setAnimation(int animation) {
		this.animation = animation;
		restart();
	}

	public int getAnimation() {
		return animation;
	}

	/**
	 * Advances the animation by elapsedMs. Returns true while it runs: always for a looping
	 * animation, and for one played once until its last frame's time is over; false after that
	 * (it stays on its last frame) or when there is no such animation.
	 */
	public boolean update(int elapsedMs) {
		short[] frames = sheet == null ? null : sheet.getFrames(animation);
		if (frames == null || frames.length == 0 || ended) {
			return false;
		}
		short[] times = sheet.getTimes(animation);
		// A zero or negative step adds nothing, so time never runs backwards.
		if (elapsedMs > 0) {
			elapsed += elapsedMs;
		}
		// One update may pass several frames. For example, looping times 100, 100 with elapsed 250
		// from position 0 end at position 0 with 50 left. SpriteSheet gives every time at least 1
		// ms, so the loop ends.
		while (elapsed >= times[position]) {
			if (position + 1 < frames.length) {
				elapsed -= times[position];
				position++;
			} else if (sheet.loops(animation)) {
				elapsed -= times[position];
				position = 0;
			} else {
				// Held at the last frame's full time. ended then makes every later update return
				// false at once, until setFrame, setAnimation or setSheet clears it.
				elapsed = times[position];
				ended = true;
				return false;
			}
		}
		return true;
	}

	/** The sheet frame number now shown, or -1 when there is none. */
	public int getFrame() {
		short[] frames = sheet == null ? null : sheet.getFrames(animation);
		return frames == null || frames.length == 0 ? -1 : frames[position];
	}

	/** Moves to position n (0 = first) of the current animation and plays on from there. */
	public void setFrame(int n) {
		short[] frames = sheet == null ? null : sheet.getFrames(animation);
		int last = frames == null ? 0 : frames.length - 1;
		// Clamped into 0..last. With 4 frames, n 9 gives 3 and n -2 gives 0; with no frames (last
		// 0 or -1) it is always 0.
		position = n < 0 ? 0 : n > last ? Math.max(0, last) : n;
		elapsed = 0;
		ended = false;
	}

	public void setX(int x) {
		// The cast wraps coordinates outside -32768..32767.
		screenX = (short) x;
	}

	public void setY(int y) {
		screenY = (short) y;
	}

	/** Draws the current frame at screenX, screenY. */
	public void paint(Graphics g) {
		int frame = getFrame();
		if (frame >= 0) {
			sheet.drawFrame(g, frame, screenX, screenY, 0);
		}
	}

	/** Width of frame n (position n) of the current animation; 0 when there is none. */
	public int getWidth(int n) {
		// n is a position in the animation's frame list, not a sheet frame number.
		Entity e = entityAt(n);
		return e == null ? 0 : e.frameWidth;
	}

	/** Height of frame n (position n) of the current animation; 0 when there is none. */
	public int getHeight(int n) {
		Entity e = entityAt(n);
		return e == null ? 0 : e.frameHeight;
	}

	/**
	 * Puts the current frame's collision box in screen coordinates into rect; a 0 x 0 rect at the
	 * sprite position when the frame has none.
	 */
	public void getBounds(RectShape rect) {
		CollisionBox b = getCollisionBox();
		rect.setBounds(screenX + b.offsetX, screenY + b.offsetY, b.width, b.height);
	}

	/** The current frame's collision box relative to the sprite position (all 0 when none). */
	public CollisionBox getCollisionBox() {
		// The same CollisionBox is refilled and returned on every call, so a box kept by a caller
		// changes on the next call.
		Entity e = entityAt(position);
		// A box with zero or negative width or height counts as none.
		if (e != null && e.boxW > 0 && e.boxH > 0) {
			box.offsetX = e.boxX;
			box.offsetY = e.boxY;
			box.width = e.boxW;
			box.height = e.boxH;
		} else {
			box.offsetX = 0;
			box.offsetY = 0;
			box.width = 0;
			box.height = 0;
		}
		return box;
	}

	private Entity entityAt(int n) {
		short[] frames = sheet == null ? null : sheet.getFrames(animation);
		if (frames == null || n < 0 || n >= frames.length) {
			return null;
		}
		return sheet.getEntity(frames[n]);
	}

	private void restart() {
		position = 0;
		elapsed = 0;
		ended = false;
	}
}
