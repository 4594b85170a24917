import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of a sprite table: a region of the table's image, drawn at its own offset from the
 * point it is drawn at, with an optional collision box.
 * <p>
 * Variants: the frame argument of {@link #draw} and the flags of {@link #drawAt} pick a mirrored
 * copy of the region, bit 0 mirroring it left-right and bit 1 top-bottom, in place. Mirroring
 * undoes itself, so turning variant a into variant b means applying the mirrors a ^ b
 * ({@link #xorPixels}).
 */
public class Entity {
	/** The sprite table's image, shared by all its entities. */
	Image image;

	/** Drawing offset from the position the entity is drawn at. */
	int offX;
	int offY;

	/** The region in the image. */
	int srcX;
	int srcY;
	protected int frameWidth;
	protected int frameHeight;

	/** Collision box relative to the position; no box when boxW or boxH is 0. */
	int boxX;
	int boxY;
	int boxW;
	int boxH;

	/**
	 * ARGB copy of the region, frameWidth pixels a row, made on demand (see {@link #copyInto});
	 * sourceX, sourceY is where the frame starts in it, 0,0 since the copy holds only this frame.
	 */
	protected int[] sourcePixels;
	protected int sourceX;
	protected int sourceY;

	/** Opacity 0-255 used when drawing. */
	private int alpha = 255;

	/** drawRegion transforms for the variants 0-3: none, mirror, mirror + rot180, rot180. */
	private static final int[] TRANSFORMS = { 0, 2, 1, 3 };

	public Entity() {
	}

	/**
	 * Gives every entity of a sprite table the table's image: the asset imageId (palette swapped
	 * with dataIn when given), or the PNG read from aux when aux is not null.
	 */
	public static void initEntities(Entity[] list, int imageId, byte[] dataIn, DataInputStream aux) {
		Image img = null;
		if (aux != null) {
			try {
				// An unreadable aux image falls back to the asset.
				img = Image.createImage(aux);
			} catch (Exception e) {
				img = null;
			}
		}
		if (img == null) {
			img = ResourceLoader.loadImage(imageId, dataIn);
		}
		for (int i = 0; i < list.length; i++) {
			// Every entry must be non-null here, unlike in resetAll. All entries share the one
			// image.
			list[i].image = img;
		}
	}

	/** The table values: offX, offY, srcX, srcY, w, h, boxX, boxY, boxW, boxH. */
	public void setSlots(short[] v) {
		offX = v[0];
		offY = v[1];
		srcX = v[2];
		srcY = v[3];
		frameWidth = v[4];
		frameHeight = v[5];
		boxX = v[6];
		boxY = v[7];
		boxW = v[8];
		boxH = v[9];
		// The region may have changed, so the old pixel copy is dropped.
		sourcePixels = null;
	}

	/** Sets every entity of the list back to opaque and drops its pixel copy. */
	public static void resetAll(Entity[] list) {
		for (int i = 0; i < list.length; i++) {
			if (list[i] != null) {
				list[i].alpha = 255;
				list[i].sourcePixels = null;
			}
		}
	}

	/**
	 * Makes copy a copy of this frame: same image, region, offset and box, and this frame's ARGB
	 * pixels in its sourcePixels.
	 */
	public void copyInto(Entity copy) {
		// The copy shares this frame's pixel array. drawAt only writes into a fresh array, so
		// sharing does not change either frame.
		loadPixels();
		copy.image = image;
		copy.offX = offX;
		copy.offY = offY;
		copy.srcX = srcX;
		copy.srcY = srcY;
		copy.frameWidth = frameWidth;
		copy.frameHeight = frameHeight;
		copy.boxX = boxX;
		copy.boxY = boxY;
		copy.boxW = boxW;
		copy.boxH = boxH;
		copy.sourcePixels = sourcePixels;
		copy.sourceX = sourceX;
		copy.sourceY = sourceY;
	}

	/** Opacity for later drawing: 255 opaque, 0 invisible. */
	public void setAlpha(int value) {
		alpha = value < 0 ? 0 : value > 255 ? 255 : value;
	}

	/** X offset at which variant frame is drawn (mirroring is in place, so the same for all). */
	public int getFrameX(int frame) {
		return offX;
	}

	/** Y offset at which variant frame is drawn. */
	public int getFrameY(int frame) {
		return offY;
	}

	/** Draws variant frame at x, y plus the entity's offset. */
	public void draw(Graphics g, int x, int y, int frame) {
		drawAt(g, x + getFrameX(frame), y + getFrameY(frame), frame);
	}

	/** Draws the region with its top left at exactly x, y, mirrored as flags says (bits 0, 1). */
	public void drawAt(Graphics g, int x, int y, int flags) {
		// A missing image, an empty region or alpha 0 draws nothing.
		if (image == null || frameWidth <= 0 || frameHeight <= 0 || alpha == 0) {
			return;
		}
		if (alpha == 255) {
			// Index 1 is a left-right mirror, 2 (mirror + rot180) flips the rows only, and 3
			// (rot180) does both.
			g.drawRegion(image, srcX, srcY, frameWidth, frameHeight, TRANSFORMS[flags & 3], x, y,
					Graphics.TOP | Graphics.LEFT);
			return;
		}
		loadPixels();
		// A fresh array for every draw, so sourcePixels always stays variant 0.
		int[] px = new int[frameWidth * frameHeight];
		// Scales each pixel's own alpha by the entity's alpha.
		for (int i = px.length - 1; i >= 0; i--) {
			int p = sourcePixels[i];
			// Multiplied before dividing to keep precision. Pixel alpha 255 at entity alpha 128
			// gives 128; pixel alpha 0 stays 0.
			px[i] = ((p >>> 24) * alpha / 255) << 24 | (p & 0x00FFFFFF);
		}
		// The pixel copy is variant 0, so the change needed is exactly flags.
		xorPixels(px, frameWidth, frameHeight, flags & 3);
		BaseScreen.drawPixels(g, px, 0, frameWidth, x, y, frameWidth, frameHeight, true);
	}

	/** Turns a w x h block of pixels from one variant into another: change = old ^ new. */
	protected void xorPixels(int[] px, int w, int h, int change) {
		if ((change & 1) != 0) {
			for (int row = 0; row < h; row++) {
				// Stops at the middle, so the centre pixel of an odd width stays in place.
				for (int a = row * w, b = a + w - 1; a < b; a++, b--) {
					int t = px[a];
					px[a] = px[b];
					px[b] = t;
				}
			}
		}
		if ((change & 2) != 0) {
			for (int top = 0, bottom = h - 1; top < bottom; top++, bottom--) {
				for (int col = 0; col < w; col++) {
					int t = px[top * w + col];
					px[top * w + col] = px[bottom * w + col];
					px[bottom * w + col] = t;
				}
			}
		}
	}

	/** Same as {@link #xorPixels(int[], int, int, int)} for one byte per pixel. */
	protected void xorPixels(byte[] px, int w, int h, int change) {
		if ((change & 1) != 0) {
			for (int row = 0; row < h; row++) {
				for (int a = row * w, b = a + w - 1; a < b; a++, b--) {
					byte t = px[a];
					px[a] = px[b];
					px[b] = t;
				}
			}
		}
		if ((change & 2) != 0) {
			for (int top = 0, bottom = h - 1; top < bottom; top++, bottom--) {
				for (int col = 0; col < w; col++) {
					byte t = px[top * w + col];
					px[top * w + col] = px[bottom * w + col];
					px[bottom * w + col] = t;
				}
			}
		}
	}

	/** Fills sourcePixels with the region's ARGB pixels if not done yet. */
	private void loadPixels() {
		if (sourcePixels == null && image != null && frameWidth > 0 && frameHeight > 0) {
			sourcePixels = new int[frameWidth * frameHeight];
			// The region must lie inside the image, or getRGB throws.
			image.getRGB(sourcePixels, 0, frameWidth, srcX, srcY, frameWidth, frameHeight);
			sourceX = 0;
			sourceY = 0;
		}
	}
}
