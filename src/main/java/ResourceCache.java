import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The asset store: every asset is a class-path resource "/a/&lt;decimal id&gt;". Decoded images are
 * kept by id until {@link #clear()}.
 */
public class ResourceCache {
	private final Hashtable images = new Hashtable();

	/**
	 * The PNG asset id as an Image. With dataIn, the bytes of dataIn are swapped into the PNG's
	 * palette for this decode (and swapped back into dataIn afterwards); such an image is not
	 * cached. Returns null when the asset is missing.
	 */
	public Image loadImage(int id, byte[] dataIn) {
		Integer key = new Integer(id);
		if (dataIn == null) {
			// Only plain decodes are cached, since a palette-swapped image depends on dataIn.
			Image cached = (Image) images.get(key);
			if (cached != null) {
				return cached;
			}
		}
		byte[] png = getBytes(id);
		if (png == null) {
			return null;
		}
		if (dataIn != null) {
			ResourceLoader.swapPayload(png, 0, dataIn);
			// PNG chunks carry a CRC, and a palette with a stale one may be rejected by the
			// decoder.
			fixPaletteCrc(png);
		}
		Image img = ResourceLoader.createImage(png, 0, png.length);
		if (dataIn != null) {
			// The second swap hands the caller's palette back in dataIn.
			ResourceLoader.swapPayload(png, 0, dataIn);
		} else {
			images.put(key, img);
		}
		return img;
	}

	/** The whole asset, or null when there is no asset with this id. */
	public byte[] getBytes(int id) {
		// The id is written in decimal, so 12 gives "/a/12".
		InputStream in = getClass().getResourceAsStream("/a/" + id);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** A stream over the asset (it supports mark and reset), or null when it is missing. */
	public DataInputStream openStream(int id) {
		byte[] data = getBytes(id);
		if (data == null) {
			return null;
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/** The asset's first byte; 0 when the asset is missing or empty. */
	public byte getByte(int id) {
		byte[] data = getBytes(id);
		return data == null || data.length == 0 ? 0 : data[0];
	}

	/** Rewrites the checksum of the PNG's palette chunk after its bytes were swapped. */
	private static void fixPaletteCrc(byte[] png) {
		// Skips the 8-byte PNG signature. A chunk is length, type, data and CRC, hence 12 + len
		// per chunk; a PNG without a palette is left unchanged.
		int pos = 8;
		while (pos + 8 <= png.length) {
			int len = readInt(png, pos);
			if (readInt(png, pos + 4) == 0x504C5445) { // "PLTE"
				int crc = ~0;
				// The PNG CRC-32 (reflected, polynomial 0xEDB88320) covers the type and data but
				// not the length.
				for (int i = pos + 4; i < pos + 8 + len; i++) {
					crc ^= png[i] & 0xFF;
					for (int k = 0; k < 8; k++) {
						crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xEDB88320 : 0);
					}
				}
				crc = ~crc;
				for (int k = 0; k < 4; k++) {
					// The CRC is stored big-endian, straight after the data.
					png[pos + 8 + len + k] = (byte) (crc >>> (24 - 8 * k));
				}
				return;
			}
			pos += 12 + len;
		}
	}

	private static int readInt(byte[] b, int pos) {
		return (b[pos] & 0xFF) << 24 | (b[pos + 1] & 0xFF) << 16 | (b[pos + 2] & 0xFF) << 8 | b[pos + 3] & 0xFF;
	}

	/** Forgets the decoded images (images still referenced elsewhere stay alive). */
	public void clear() {
		images.clear();
	}
}
