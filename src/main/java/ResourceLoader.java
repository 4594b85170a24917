/*
 * Static entry point for game assets: images, raw bytes and streams come from one shared
 * ResourceCache, sprite sheets come from SpriteSheet, and sprite tables are parsed here into
 * Entity arrays. parseSprites reads a header, works out a byte size for each of ten per-entity
 * slots, then reads every slot as a column for all entities and hands each entity its values
 * through setSlots. swapPayload exchanges an image's palette chunk bytes in place with a caller's
 * buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
	private static final ResourceCache loader = new ResourceCache();
	/**
	 * Scratch buffers are allocated on the first parse and reused by every later one.
	 */
	public static boolean[]  bitFlags ;
	public static byte[]     slotTypes;
	public static short[]    slotValues;
	private static char imageId;
	private static int paletteOffset;


	private ResourceLoader() {
	}

	public static Entity[] getSprites(int assetId) {
		return loadSprites(assetId, null);
	}
	public static Entity[] loadSprites(int assetId, byte[] dataIn) {
		return parseSprites(assetId, dataIn, openStream(assetId), null);
	}

    // Reads a sprite table: header, field sizes, then the packed field values of every entity
    private static Entity[] parseSprites(int id, byte[] dataIn, DataInputStream stream, DataInputStream aux) {
        Entity[] sprites;
        try {
            // The top six bits of the asset id are merged into the image id read from the stream.
            imageId = (char) (stream.readChar() | id & 0xFC00);
            stream.readByte();
            // The stored length minus the four bytes of the two flag chars that follow leaves the
            // size of the packed data.
            final byte[] spriteData = new byte[stream.readShort() - 4];
            char flagsLow = stream.readChar();
            char flagsHigh = stream.readChar();
            stream.readFully(spriteData);
            if (bitFlags == null) {
                warmUp();
                bitFlags = new boolean[20];
                slotTypes = new byte[10];
                slotValues = new short[10];
            }
            // Top four bits of flagsHigh go to flags 16..19
            int bitCursor = 0x8000;
            for (int i = 0; i < 4; i++) {
                bitFlags[16 + i] = (flagsHigh & bitCursor) != 0;
                bitCursor >>= 1;
            }
            int entityCount;
            // The low 12 bits hold the entity count, at most 4095.
            entityCount = flagsHigh & 0xFFF;
            for (int i = 0; i < 16; i++) {
                // Low flags are stored inverted: a clear bit sets the flag.
                bitFlags[i] = ((flagsLow >> i & 1) == 0);
            }
            // Size of each of the 10 slots: 0 = absent, 1 = one byte, 2 = two bytes
            int bitSrc = 5;
            int slotDst = 0;
            // Flags 0..2 enable slot groups of 2, 4 and 4 slots; each enabled slot consumes the
            // next flag from 5 upward, two bytes if set and one if clear. E.g. flag 0 set with
            // flag 5 set and flag 6 clear gives slot 0 two bytes and slot 1 one byte.
            for (int m = 0; m < 3; m++) {
                for (int n = 0; n < (m == 0 ? 2 : 4); n++) {
                    slotTypes[slotDst++] = bitFlags[m] ? (bitFlags[bitSrc++] ? (byte) 2 : 1) : 0;
                }
            }
            warmUp();
            sprites = new Entity[entityCount];
            for (int i = 0; i < entityCount; i++) {
                sprites[i] = new Entity();
            }
            Entity.initEntities(sprites, imageId, dataIn, aux);
            for (int idx = 0; idx < entityCount; idx++) {
                int scan = 0;
                // Values are stored column by column: every entity's value for one slot, then the
                // next slot. E.g. with 3 entities and a two-byte slot starting at scan 0, entity 1
                // reads bytes 2 and 3, and scan moves to 6, the start of the next column.
                for (int fi = 0; fi < slotValues.length; fi++) {
                    int val = 0;
                    int shift = slotTypes[fi] - 1;
                    if (shift >= 0) {
                        int fidx = scan + (idx << shift);
                        if (shift == 0) {
                            val = spriteData[fidx];
                            // One-byte values stay signed for slots 0, 1, 6 and 7 and become
                            // 0..255 elsewhere; two-byte values are big-endian.
                            if (fi > 1 && fi != 6 && fi != 7) {
                                val &= 0xFF;
                            }
                        } else {
                            val = (spriteData[fidx] & 0xFF) << 8 | spriteData[fidx + 1] & 0xFF;
                        }
                        scan = fidx + (entityCount - idx << shift);
                    }
                    slotValues[fi] = (short) val;
                }
                // The same slotValues array goes to every entity and is overwritten for the next
                // one.
                sprites[idx].setSlots(slotValues);
            }
            return sprites;
        } catch (Exception e) {
            // Any read or format error gives null instead of a partial array.
            sprites = null;
        }
        return sprites;
    }

    public static Image createImage(byte[] data, int offset, int length) {
        warmUp();
        Image img = Image.createImage(data, offset, length);
        warmUp();
        return img;
    }

    public static Image getImage(int assetId) {
        return loadImage(assetId, null);
    }
    public static Image loadImage(int assetId, byte[] dataIn) {
        return loader.loadImage(assetId, dataIn);
    }

    public static void swapPayload(byte[] archiveData, int archiveOffset, byte[] payload) {
        if (payload != null) {
            DataInputStream stream = newStream(archiveData, archiveOffset, archiveData.length - archiveOffset);
            try {
                if (findPalette(stream) != -1) {
                    int idx = 0;
                    // paletteOffset was left by findPalette at the palette data start, relative to
                    // archiveOffset.
                    int chunkOffset = archiveOffset + paletteOffset;
                    // Swapping instead of copying leaves the old palette bytes in payload, so a
                    // second call with the same buffer restores the image.
                    while (idx < payload.length) {
                        byte tmp = archiveData[chunkOffset];
                        archiveData[chunkOffset++] = payload[idx];
                        payload[idx++] = tmp;
                    }
                    return;
                }
            } catch (Exception e) {
            }
        }
    }
    
    private static int findPalette(DataInputStream stream) throws IOException {
        // Skips the 8-byte PNG signature; paletteOffset then counts every byte passed, so on a
        // PLTE hit it points at that chunk's data. Returns that chunk's length, or -1 if IEND
        // comes first; a stream that ends sooner throws IOException.
        stream.skipBytes(8);
        paletteOffset = 8;
        int dataLen = -1;
        while (true) {
            int chunkLen = stream.readInt();
            int chunkType = stream.readInt();
            paletteOffset += 8;
            if (1347179589 == chunkType) { // "PLTE" chunk
                dataLen = chunkLen;
                break;
            } else if (1229278788 == chunkType) { // "IEND" marker
                break;
            }
            // Skip chunk data + CRC
            stream.skipBytes(chunkLen + 4);
            paletteOffset += chunkLen + 4;
        }
        return dataLen;
    }

    public static byte[] getBytes(int assetId) {
        return loader.getBytes(assetId);
    }

    public static DataInputStream openStream(int assetId) {
        DataInputStream stream = loader.openStream(assetId);
        // Marks the start so callers can reset to it when the stream supports marking.
        if (stream.markSupported()) {
            stream.mark(0);
        }
        return stream;
    }

    public static byte getByte(int assetId) {
        return loader.getByte(assetId);
    }

    public static void releaseCache() {
        loader.clear();
    }

    public static void warmUp() {
    }

    public static SpriteSheet getSpriteSheet(int assetId) {
        return SpriteSheet.load(assetId);
    }

    public static DataInputStream newStream(byte[] data, int offset, int length) {
        // ByteArrayInputStream reads the given array slice directly instead of copying it.
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

}
