import javax.microedition.lcdui.Graphics;

/**
 * Entity that keeps its own ARGB copy of the source entity's pixels so that a
 * per-instance alpha can be baked into them.
 * <p>
 * The alpha is applied either by scaling the saved original alpha channel
 * (images with translucent pixels) or by XOR-ing the alpha byte of every
 * non-transparent pixel.
 */
public class TintedSprite extends Entity {

    private int[] pixels;
    private byte currentFrame;

    // ----- alpha state -----
    private byte alpha = -1;             // requested alpha 0..255
    /**
     * Starts at 0, read as "not yet processed" by applyAlpha.
     */
    private byte appliedAlpha;          // last-applied alpha baked into pixels[]
    private byte[] alphaMask;           // original alpha channel, kept only for translucent images

    public TintedSprite(Entity source) {
        source.copyInto(this);
        initFrom(source);
    }
    private TintedSprite() {

    }

    /**
     * Copies the source entity's ARGB pixels into this sprite's own buffer.
     */
    private void initFrom(Entity source) {
        ResourceLoader.warmUp();
        pixels = new int[frameWidth * frameHeight];
        BaseScreen.copyPixels(source.sourcePixels, pixels, 0,
                frameWidth, source.sourceX, source.sourceY,
                frameWidth, frameHeight);
    }

    /**
     * Bakes the requested {@link #alpha} into pixels[], either by scaling the
     * saved alpha mask or by XOR-ing the alpha byte from {@code appliedAlpha}
     * to the new {@code alpha}.
     */
    private void applyAlpha() {
        if (alpha == 0) return; // nothing is drawn at zero alpha

        if (appliedAlpha == 0) {
            // Opaque first request leaves pixels untouched and appliedAlpha at 0.
            if ((alpha & 0xFF) == 255) return; // fully opaque, no work
            // First alpha application: extract original-alpha mask if needed
            extractAlpha();
            appliedAlpha = -1; // pixels are now fully opaque
        }

        if (alphaMask != null) {
            // Scaling by alpha+1 then keeping the top byte gives orig*(alpha+1)/256; with orig 255
            // and alpha 127, alpha becomes 127.
            int mul = ((alpha & 0xFF) + 1) << 16;
            for (int i = pixels.length - 1; i >= 0; --i) {
                int a = (alphaMask[i] & 0xFF) * mul & 0xFF000000;
                pixels[i] = a | (pixels[i] & 0x00FFFFFF);
            }
        } else {
            // Pixels are at appliedAlpha, so XOR with the difference turns them into the new alpha
            // directly.
            int xor = (alpha ^ appliedAlpha) << 24;
            for (int i = pixels.length - 1; i >= 0; --i) {
                // 0xFF00FF marks fully transparent pixels; excluding them keeps them invisible at
                // any alpha.
                if (pixels[i] != 0xFF00FF) {
                    pixels[i] ^= xor;
                }
            }
        }
        appliedAlpha = alpha;
    }

    /**
     * Strip the original-sprite alpha into either a {@link #alphaMask} byte
     * array (if the image has translucent pixels) or fold it into 0xFF00FF
     * sentinel (if the image was binary transparent/opaque).
     */
    private void extractAlpha() {
        boolean translucent = false;
        for (int i = pixels.length - 1; i >= 0; --i) {
            int a = pixels[i] >>> 24;
            if (a != 0 && a != 255) { translucent = true; break; }
        }
        if (translucent) {
            alphaMask = new byte[pixels.length];
            for (int i = pixels.length - 1; i >= 0; --i) {
                alphaMask[i] = (byte) (pixels[i] >>> 24);
            }
        } else {
            for (int i = pixels.length - 1; i >= 0; --i) {
                int px = pixels[i];
                if ((px & 0xFF000000) != 0) {
                    pixels[i] = 0xFF000000 | (px & 0x00FFFFFF);
                } else {
                    // Transparent pixels become the sentinel with a zero alpha byte, which the XOR
                    // path then skips.
                    pixels[i] = 0xFF00FF;
                }
            }
        }
    }

    public void draw(Graphics g, int x, int y, int frame) {
        if (alpha == 0) return;
        drawFrame(g, x + getFrameX(frame), y + getFrameY(frame), frame);
    }

    private void drawFrame(Graphics g, int blitX, int blitY, int frame) {
        if (currentFrame != frame) setFrame(frame);
        if (alpha != appliedAlpha) applyAlpha();
        BaseScreen.drawPixels(g, pixels, 0, frameWidth, blitX, blitY,
                frameWidth, frameHeight, true);
    }

    public void setAlpha(int val) {
        alpha = (byte) val;
    }

    public final boolean isSolid() {
        return true;
    }

    public Entity asSprite() {
        return this;
    }

    private void setFrame(int frame) {
        // Frames are stored as XOR differences, so the XOR of old and new frame converts the
        // buffer in place; the mask must follow.
        xorPixels(pixels, frameWidth, frameHeight, currentFrame ^ frame);
        if (alphaMask != null) {
            xorPixels(alphaMask, frameWidth, frameHeight, currentFrame ^ frame);
        }
        currentFrame = (byte) frame;
    }

}
