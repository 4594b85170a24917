import javax.microedition.lcdui.Graphics;

public class RectShape extends Shape {
    public int x;

    public int y;

    public int width;

    public int height;

    public int shape = 3;

    /** Extra value, copied along with the bounds. */
    public int extra;

    public boolean filled;

    public boolean colorEnabled;

    public int color;

    public static final RectShape empty = new RectShape();

    public void copyTo(RectShape other) {
        other.x = this.x;
        other.y = this.y;
        other.width = this.width;
        other.height = this.height;
        other.extra = this.extra;
        other.shape = this.shape;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }
    /**
     * Tests whether this shape or another intersects. Rectangle-rectangle test checks positive overlap on all four edges before declaring intersection.
     */
    public boolean intersects(RectShape other) {
        if (this.shape == 3) {
            if (other.shape == 3) {
                // Strict comparisons mean rectangles that only share an edge do not intersect, and
                // zero or negative sizes never do.
                if (other.width + other.x > this.x &&
                        other.height + other.y > this.y &&
                        this.x + this.width > other.x &&
                        this.y + this.height > other.y &&
                        other.width > 0 &&
                        other.height > 0 &&
                        this.width > 0 &&
                        this.height > 0) {
                    return true;
                }
                return false;
            } else {
                // Non-rectangle shapes are treated as circles with diameter equal to width,
                // ignoring height.
                int r = other.width >> 1;
                return circleIntersectsRect(other.x + r, other.y + r, r, this);
            }
        } else if (other.shape == 3) {
            int r = this.width >> 1;
            return circleIntersectsRect(this.x + r, this.y + r, r, other);
        } else {
            int r1 = this.width >> 1;
            int cx1 = this.x + r1;
            int cy1 = this.y + r1;
            int r2 = other.width >> 1;
            int cx2 = other.x + r2;
            int cy2 = other.y + r2;
            return circlesOverlap(cx1, cy1, r1, cx2, cy2, r2);
        }
    }
    /**
     * Returns a string representation showing position and size.
     */
    public String toString() {
        return new StringBuffer("x,y:").append(x).append(",").append(y).append(", WxH:").append(width).append(",").append(height).toString();
    }


    public void drawAt(Graphics g, int offsetX, int offsetY, int screenHeight) {
        x += offsetX;
        y += offsetY;
        paint(g);
        // Offsets are undone after painting so the stored position is unchanged.
        x -= offsetX;
        y -= offsetY;
    }
    /**
     * Paints the shape to the given graphics context.
     */
    public void paint(Graphics g) {
        if (width > 0 && height > 0) {
            // Save and restore color if this shape overrides it
            int prevColor = 0;
            if (colorEnabled) {
                prevColor = g.getColor();
                g.setColor(color);
            }

            // Shape 4 is drawn as an ellipse, anything else as a rectangle
            if (shape == 4) {
                if (filled) {
                    // Arc size is reduced by one to match drawRect's outline extent.
                    g.fillArc(x, y, width - 1, height - 1, 0, 360);
                } else {
                    g.drawArc(x, y, width - 1, height - 1, 0, 360);
                }
            } else if (filled) {
                g.fillRect(x, y, width, height);
            } else {
                g.drawRect(x, y, width - 1, height - 1);
            }

            // Restore previous color
            if (colorEnabled) {
                g.setColor(prevColor);
            }
        }
    }

    /**
     * @return current x
     */
    public int getX(int offsetX) {
        return this.x;
    }
    /**
     * @return current y
     */
    public int getY(int offsetY) {
        return this.y;
    }

    /**
     * @return current width
     */
    public int getWidth(int offsetX) {
        return this.width;
    }
    /**
     * @return current height
     */
    public int getHeight(int offsetY) {
        return this.height;
    }

    public static boolean circlesOverlap(int cx1, int cy1, int r1, int cx2, int cy2, int r2) {
        int dx = cx1 - cx2;
        int dy = cy1 - cy2;
        // Squared distances avoid a square root; large coordinates can overflow int.
        int distSq = dx * dx + dy * dy;
        int radiusSum = r1 + r2;
        if (distSq <= radiusSum * radiusSum) {
            return true;
        }
        return false;
    }
    /** Circle/rectangle intersection using axis clamp then corner distance */
    public static boolean circleIntersectsRect(int cx, int cy, int radius, RectShape rect) {
        // Distance from circle center to the rect center
        int halfW = rect.width >> 1;
        int halfH = rect.height >> 1;

        // Half sizes round down, so odd widths shift the centre by half a pixel.
        int dx = Math.abs(cx - rect.x - halfW);
        int dy = Math.abs(cy - rect.y - halfH);

        if (dx > halfW + radius) return false;
        if (dy > halfH + radius) return false;
        // Centre within the rect's slab on one axis, with the earlier bound checks, means overlap.
        if (dx <= halfW) return true;
        if (dy <= halfH) return true;

        // Corner distance check
        int cornerDx = dx - halfW;
        int cornerDy = dy - halfH;
        return cornerDx * cornerDx + cornerDy * cornerDy <= radius * radius;
    }

    /**
     * Ensures a RectShape[] has at least {@code minSize} non-null entries.
     * If the array is null or too small, a new array of at least 4 slots is
     * allocated and its first {@code minSize} entries are filled with fresh
     * RectShape instances. Otherwise the input array is returned unchanged.
     */
    public static RectShape[] ensureArray(RectShape[] arr, int minSize) {
        if (arr == null || arr.length < minSize) {
            // Entries from minSize up to the new length stay null, and old contents are not
            // copied.
            arr = new RectShape[Math.max(4, minSize)];
            for (int i = 0; i < minSize; ++i) {
                arr[i] = new RectShape();
            }
        }
        return arr;
    }


}
