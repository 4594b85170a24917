import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas with the game loop, key state, record storage and the integer maths the
 * game uses.
 */
public abstract class BaseScreen extends Canvas implements Runnable {

    /** Record store holding one record per slot (slot n is record id n + 1). */
    private static final String STORE_NAME = "GameData";

    /**
     * Used only by switchMode, to end the application.
     */
    private final MIDlet midlet;

    // ----- loop -----
    private Thread loop;
    /**
     * Set from the event threads and read by the loop thread. running ends the loop; active only
     * pauses ticks inside it.
     */
    private volatile boolean running;
    private volatile boolean active;
    /** Half a tick in ms: a tick is two steps, update and repaint; 50 gives ten ticks a second. */
    private int stepDelay = 50;
    /**
     * Largest elapsed time a tick reports, in ms. 0 or less turns the cap off.
     */
    private int timeout = 500;
    private int tickMs;
    /** Start of the previous tick; 0 when there was none (start, resume). */
    private long lastTick;

    // ----- keys, indexed by the game's key codes -----
    /** Down and not yet released or forgotten by requestRepaint. */
    private final boolean[] keyHeld = new boolean[32];
    /** Pressed since the last pollKeys, so a press released inside one tick still counts. */
    private final boolean[] keyLatch = new boolean[32];
    /** This tick's keys, read by isKeyDown. */
    private final boolean[] keyDown = new boolean[32];
    /** A key was pressed since the previous tick. */
    private boolean keyPending;

    // ----- records -----
    protected byte[] loadedData;
    /**
     * Read and write cursors for the record helpers. Reads past the end of loadedData return 0.
     */
    protected int readPos;
    /**
     * The caller sizes this buffer: writeInt takes 4 bytes and writeString 2 + 2 per char. Nothing
     * grows it.
     */
    protected byte[] writeBuffer;
    protected int writePos;

    private final Random rand = new Random();
    /**
     * Reused by every translucent triangle and only ever grown.
     */
    private int[] rgbBuffer;
    /**
     * Leftmost ([0]) and rightmost ([1]) x of the row being filled.
     */
    private final int[] span = new int[2];

    public BaseScreen(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /** Per-tick update, called by the loop before each repaint. */
    public abstract void updateGame();

    /** Draws the current state, called from paint. */
    public abstract void paintState(Graphics g);

    /**
     * Draws nothing before the loop starts or after it stops.
     */
    protected void paint(Graphics g) {
        if (running) {
            paintState(g);
        }
    }

    // ----- events and loop -----

    /** 0 start the loop, 1 pause, 5 resume, 3 stop the loop. */
    public void dispatchEvent(int event) {
        switch (event) {
        case 0:
            // loop is never cleared, so a repeated start is ignored and event 0 does not restart
            // the loop after event 3.
            if (loop == null) {
                running = true;
                loop = new Thread(this);
                loop.start();
            }
            break;
        case 1:
            // Keys held when the pause began must not stay down afterwards.
            active = false;
            clearKeys();
            break;
        case 5:
            // Cleared before active is set, so the first tick after a resume sees no stale
            // presses.
            clearKeys();
            active = true;
            break;
        case 3:
            active = false;
            // The loop finishes its current pass and then exits; the thread is not joined.
            running = false;
            break;
        default:
            break;
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (active) {
                // The first tick after start or resume reports one full tick (100 ms at the
                // default step) rather than a stale gap. A clock that goes backwards gives 0.
                // After a 3 s stall the default timeout reports 500.
                int elapsed = lastTick == 0 ? 2 * stepDelay : (int) (start - lastTick);
                if (elapsed < 0) {
                    elapsed = 0;
                }
                if (timeout > 0 && elapsed > timeout) {
                    elapsed = timeout;
                }
                tickMs = elapsed;
                // Set before updateGame, so the update's own run time counts towards the next
                // tick.
                lastTick = start;
                updateGame();
                // updateGame may have stopped the loop (switchMode 3). Nothing is painted then.
                if (running) {
                    repaint();
                    // Blocks until the paint has run, so the next update never overlaps it.
                    serviceRepaints();
                }
            } else {
                // Resets the tick clock, so the tick after a resume counts as a first tick.
                lastTick = 0;
            }
            // Sleeps for the rest of the 2 * stepDelay period. With a 100 ms period and 30 ms of
            // work it sleeps 70 ms; after an overrun it sleeps 1 ms so other threads still run.
            long wait = 2 * stepDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                // keep looping
            }
        }
    }

    public void setStepDelay(int ms) {
        stepDelay = ms;
    }

    public void setTimeout(int ms) {
        timeout = ms;
    }

    /** Ticks run only while active. */
    public void setActive(boolean on) {
        active = on;
    }

    /** True while active and a key was pressed since the previous tick. */
    public boolean hasKeyPress() {
        return active && keyPending;
    }

    /** This tick's elapsed time in ms, at most the timeout. */
    public int currentTick() {
        return tickMs;
    }

    /** Takes this tick's keys: those held plus those pressed since the last call. */
    public void pollKeys() {
        // keyHeld is the lock for all the key arrays, which the event thread also writes.
        synchronized (keyHeld) {
            boolean pending = false;
            for (int i = 0; i < keyDown.length; i++) {
                // The latch keeps a press that was released inside the same tick.
                keyDown[i] = keyHeld[i] || keyLatch[i];
                if (keyLatch[i]) {
                    pending = true;
                }
                keyLatch[i] = false;
            }
            keyPending = pending;
        }
    }

    /** 3 quits the application. */
    public void switchMode(int mode) {
        // Any other mode is ignored.
        if (mode == 3) {
            active = false;
            running = false;
            midlet.notifyDestroyed();
        }
    }

    // ----- keys -----

    /** Codes: 1 up, 6 down, 2 left, 5 right, 8 fire, 16-25 keys 0-9, 27 left soft, 29 right soft. */
    public boolean isKeyDown(byte code) {
        // Codes out of range read as not down.
        return code >= 0 && code < keyDown.length && keyDown[code];
    }

    /** Repaints and forgets the keys held, so a press acts once. */
    public void requestRepaint() {
        // keyLatch is left alone, so a press latched since the last poll still appears at the next
        // pollKeys.
        synchronized (keyHeld) {
            for (int i = 0; i < keyHeld.length; i++) {
                keyHeld[i] = false;
                keyDown[i] = false;
            }
            keyPending = false;
        }
        repaint();
    }

    protected void keyPressed(int keyCode) {
        // keyIndex gives -1 for keys the game does not use; these are ignored.
        int k = keyIndex(keyCode);
        if (k >= 0) {
            synchronized (keyHeld) {
                keyHeld[k] = true;
                keyLatch[k] = true;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int k = keyIndex(keyCode);
        if (k >= 0) {
            synchronized (keyHeld) {
                // Only the held state is cleared. The latch lasts until pollKeys.
                keyHeld[k] = false;
            }
        }
    }

    private void clearKeys() {
        synchronized (keyHeld) {
            for (int i = 0; i < keyHeld.length; i++) {
                keyHeld[i] = false;
                keyLatch[i] = false;
                keyDown[i] = false;
            }
            keyPending = false;
        }
    }

    /** Number keys map only to 16-25 (the game reads them apart from the arrows). */
    private int keyIndex(int keyCode) {
        // Digits are checked before getGameAction, so a digit key never becomes an arrow or fire
        // code.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 16 + keyCode - KEY_NUM0;
        }
        // Soft keys are also checked before getGameAction, so they never turn into game actions.
        if (keyCode == -6) {
            return 27;
        }
        if (keyCode == -7) {
            return 29;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
        case UP:
            return 1;
        case DOWN:
            return 6;
        case LEFT:
            return 2;
        case RIGHT:
            return 5;
        case FIRE:
            return 8;
        default:
            return -1;
        }
    }

    // ----- records -----

    /** The record of a slot, or null when there is none. */
    protected byte[] loadRecord(int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, false);
            // RMS record ids start at 1, hence id + 1. A missing store or record gives null.
            return rs.getRecord(id + 1);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Writes a slot's record; failures are ignored. */
    protected void storeRecord(int id, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            int recordId = id + 1;
            // setRecord needs an existing id, so empty records are added until the slot exists.
            // For slot 2 in an empty store, ids 1, 2 and 3 are added and then 3 is set.
            while (rs.getNextRecordID() <= recordId) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(recordId, data, 0, data.length);
        } catch (Exception e) {
            // saving is best effort
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    /** Next byte of loadedData, 0 past its end. */
    private int readByte() {
        if (loadedData == null || readPos >= loadedData.length) {
            // readPos still advances past the end, so later fields stay aligned and read as 0.
            readPos++;
            return 0;
        }
        return loadedData[readPos++] & 0xFF;
    }

    /** Big-endian int from loadedData at readPos. */
    protected int readInt() {
        // Bytes 00 00 01 2C give 300.
        int v = readByte() << 24;
        v |= readByte() << 16;
        v |= readByte() << 8;
        return v | readByte();
    }

    /** A 2-byte char count, then 2 bytes per char. */
    protected String readString() {
        // The count is unsigned, 0 to 65535. Truncated data gives chars of 0.
        int n = (readByte() << 8) | readByte();
        StringBuffer sb = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            // One UTF-16 code unit, high byte first.
            sb.append((char) ((readByte() << 8) | readByte()));
        }
        return sb.toString();
    }

    /** Big-endian int into writeBuffer at writePos. */
    protected void writeInt(int v) {
        writeBuffer[writePos++] = (byte) (v >> 24);
        writeBuffer[writePos++] = (byte) (v >> 16);
        writeBuffer[writePos++] = (byte) (v >> 8);
        writeBuffer[writePos++] = (byte) v;
    }

    /** Same layout as readString; null is written as "". */
    protected void writeString(String s) {
        if (s == null) {
            s = "";
        }
        // Writes 2 + 2n bytes. "AB" becomes 00 02 00 41 00 42.
        int n = s.length();
        writeBuffer[writePos++] = (byte) (n >> 8);
        writeBuffer[writePos++] = (byte) n;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            writeBuffer[writePos++] = (byte) (c >> 8);
            writeBuffer[writePos++] = (byte) c;
        }
    }

    // ----- maths -----

    /** Floor of the square root; 0 for n <= 0. */
    public static int isqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int r = 0;
        // Starts from the largest power of four not above n, then finds the root one bit at a
        // time. isqrt(10): bit 4 gives r = 4, then bit 1 gives r = 3.
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return r;
    }

    /** sin of any whole degree, scaled by 10000. */
    private static int sin10k(int deg) {
        // Java's % keeps the sign of deg, so -30 stays -30 here and becomes 330 below.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        // The table holds only 0 to 90 degrees; the other quadrants follow by symmetry. For
        // example, 210 gives -t[30].
        short[] t = SineTable.sineValues;
        if (deg <= 90) {
            return t[deg];
        }
        if (deg <= 180) {
            return t[180 - deg];
        }
        if (deg <= 270) {
            return -t[deg - 180];
        }
        return -t[360 - deg];
    }

    /*
     * Angles: 0 is +x, 90 is up (-y), 180 left, 270 down. A point at distance r along angle a is
     * (x + scaleSin(r, a), y + scaleCos(r, a)), hence the x offset is r*cos(a) and the y offset
     * -r*sin(a).
     */

    /** x offset of a point at distance r along angle deg: r * cos(deg). */
    public static int scaleSin(int r, int deg) {
        // cos(a) = sin(a + 90). The long product stays in range for any int r, and the division
        // truncates toward zero. r 20 at 0 degrees gives 20.
        return (int) ((long) r * sin10k(deg + 90) / 10000);
    }

    /** y offset (screen, down positive) of a point at distance r along angle deg: -r * sin(deg). */
    public static int scaleCos(int r, int deg) {
        // r 20 at 90 degrees gives -20, which is up on screen.
        return (int) (-(long) r * sin10k(deg) / 10000);
    }

    /**
     * Angle 0..359 of (x1, y1) seen from (x2, y2), in the convention above. The game always
     * passes mode 1 (degrees); it is not read.
     */
    public static int angleTo(int x1, int y1, int x2, int y2, int mode) {
        int dx = x1 - x2;
        // Flipped so that up is positive, matching the angle convention.
        int dy = y2 - y1;
        if (dx == 0 && dy == 0) {
            return 0;
        }
        // Kept as long because these are multiplied by table values below.
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = dy < 0 ? -(long) dy : dy;
        short[] t = SineTable.sineValues;
        // largest a in 0..90 with tan(a) <= ay / ax
        int lo = 0;
        int hi = 90;
        while (lo < hi) {
            // Rounding mid up makes lo = mid always move the search forward.
            int mid = (lo + hi + 1) >> 1;
            // Compares tan(mid) with ay / ax by cross-multiplying (t[90 - mid] is cos(mid)), so
            // there is no division. ax of 0 ends at 90.
            if (ax * t[mid] <= ay * t[90 - mid]) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // |ax*sin(a) - ay*cos(a)| grows with the angular error: keep the nearer degree
        int a = lo;
        if (lo < 90) {
            long e0 = ay * t[90 - lo] - ax * t[lo];
            long e1 = ax * t[lo + 1] - ay * t[89 - lo];
            if (e1 < e0) {
                a = lo + 1;
            }
        }
        // Folds the first-quadrant angle into the right quadrant. dx -3, dy -3 gives 225.
        if (dx >= 0 && dy >= 0) {
            return a;
        }
        if (dx < 0 && dy >= 0) {
            return 180 - a;
        }
        if (dx < 0) {
            return 180 + a;
        }
        // a of 0 returns 0 rather than 360, keeping the result in 0..359.
        return a == 0 ? 0 : 360 - a;
    }

    /**
     * Fills a triangle in the current colour at alpha 0-255, clipped to clip and screen. Drawn as
     * an RGB image: MicroEmulator's drawRGB neither blends nor honours translate and clip.
     */
    public void fillTranslucentTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3,
            int y3, int alpha) {
        if (alpha <= 0) {
            return;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        // The clip is in translated coordinates, so the screen edges are shifted by the
        // translation.
        int left = Math.max(g.getClipX(), -tx);
        int top = Math.max(g.getClipY(), -ty);
        // right and bottom are inclusive, hence the -1.
        int right = Math.min(g.getClipX() + g.getClipWidth(), getWidth() - tx) - 1;
        int bottom = Math.min(g.getClipY() + g.getClipHeight(), getHeight() - ty) - 1;
        int minX = Math.max(Math.min(x1, Math.min(x2, x3)), left);
        int maxX = Math.min(Math.max(x1, Math.max(x2, x3)), right);
        int minY = Math.max(Math.min(y1, Math.min(y2, y3)), top);
        int maxY = Math.min(Math.max(y1, Math.max(y2, y3)), bottom);
        if (minX > maxX || minY > maxY) {
            return;
        }
        int w = maxX - minX + 1;
        int h = maxY - minY + 1;
        if (rgbBuffer == null || rgbBuffer.length < w * h) {
            rgbBuffer = new int[w * h];
        }
        int[] buf = rgbBuffer;
        // Alpha goes in the top byte, with the current colour's RGB below it.
        int argb = (alpha << 24) | (g.getColor() & 0xFFFFFF);
        for (int y = minY; y <= maxY; y++) {
            // Starts as an empty span so the first crossing sets both ends.
            span[0] = Integer.MAX_VALUE;
            span[1] = Integer.MIN_VALUE;
            edgeSpan(span, x1, y1, x2, y2, y);
            edgeSpan(span, x2, y2, x3, y3, y);
            edgeSpan(span, x3, y3, x1, y1, y);
            int from = Math.max(span[0], minX) - minX;
            int to = Math.min(span[1], maxX) - minX;
            int row = (y - minY) * w;
            for (int x = 0; x < w; x++) {
                // A row with no crossing keeps from > to and stays fully transparent.
                buf[row + x] = (x >= from && x <= to) ? argb : 0;
            }
        }
        // buf may be longer than w * h; only its first w * h entries make up the image.
        g.drawImage(Image.createRGBImage(buf, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }

    /** Widens span to where edge (xa, ya)-(xb, yb) crosses row y. */
    private static void edgeSpan(int[] span, int xa, int ya, int xb, int yb, int y) {
        // This edge does not reach row y.
        if ((y < ya && y < yb) || (y > ya && y > yb)) {
            return;
        }
        int lo;
        int hi;
        // A horizontal edge covers its whole length on its own row.
        if (ya == yb) {
            lo = Math.min(xa, xb);
            hi = Math.max(xa, xb);
        } else {
            // Interpolated in long and truncated toward zero. Edge (0,0)-(10,4) at row 2 gives 0 +
            // 2 * 10 / 4 = 5.
            lo = xa + (int) ((long) (y - ya) * (xb - xa) / (yb - ya));
            hi = lo;
        }
        if (lo < span[0]) {
            span[0] = lo;
        }
        if (hi > span[1]) {
            span[1] = hi;
        }
    }

    /** 0..n-1; 0 when n <= 0. */
    protected int randomInt(int n) {
        if (n <= 0) {
            return 0;
        }
        // >>> 1 clears the sign bit, so the remainder is never negative.
        return (rand.nextInt() >>> 1) % n;
    }

    // ----- pixels -----

    /** Copies a w x h block at (srcX, srcY) of src (rows srcScanWidth long) into dst, rows w long. */
    public static void copyPixels(int[] src, int[] dst, int dstOffset, int srcScanWidth,
            int srcX, int srcY, int w, int h) {
        for (int row = 0; row < h; row++) {
            System.arraycopy(src, (srcY + row) * srcScanWidth + srcX, dst, dstOffset + row * w, w);
        }
    }

    /**
     * Draws a block of ARGB pixels with its top left at (x, y), blending when alpha is set (as
     * drawRGB would; drawn as an RGB image for the reason given at fillTranslucentTriangle).
     */
    public static void drawPixels(Graphics g, int[] pixels, int offset, int scanlength, int x,
            int y, int w, int h, boolean alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] packed = pixels;
        // createRGBImage takes rows packed from index 0, so any other layout is copied into a
        // packed array first.
        if (offset != 0 || scanlength != w) {
            packed = new int[w * h];
            for (int row = 0; row < h; row++) {
                System.arraycopy(pixels, offset + row * scanlength, packed, row * w, w);
            }
        }
        g.drawImage(Image.createRGBImage(packed, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
