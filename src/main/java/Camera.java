import javax.microedition.lcdui.Graphics;

/**
 * The view onto the level map: its top-left corner in map pixels, and the map cells drawn under
 * it (walls and floor as plain colours).
 */
public class Camera {
	/**
	 * Indexed [column][row], with cellWidth x cellHeight pixels per cell.
	 */
	private boolean[][] walls;
	private int cellWidth;
	private int cellHeight;
	private int viewX;
	private int viewY;

	public Camera(boolean[][] walls, int cellWidth, int cellHeight) {
		this.walls = walls;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
	}

	public int getViewX() {
		return viewX;
	}

	public int getViewY() {
		return viewY;
	}

	public void setPosition(int x, int y) {
		viewX = x;
		viewY = y;
	}

	/** Draws the cells under the 240x288 view; walls are grey, floor dark. */
	public void draw(Graphics g) {
		if (walls == null) {
			return;
		}
		// Clamped because a negative view position would give cells before the map.
		int firstCol = Math.max(0, viewX / cellWidth);
		int firstRow = Math.max(0, viewY / cellHeight);
		// 239 and 287 are the view's last pixel column and row, so partly visible cells are drawn
		// too.
		int lastCol = Math.min(walls.length - 1, (viewX + 239) / cellWidth);
		int lastRow = Math.min(walls[0].length - 1, (viewY + 287) / cellHeight);
		for (int col = firstCol; col <= lastCol; col++) {
			for (int row = firstRow; row <= lastRow; row++) {
				g.setColor(walls[col][row] ? 0x606060 : 0x202830);
				g.fillRect(col * cellWidth - viewX, row * cellHeight - viewY, cellWidth, cellHeight);
			}
		}
	}

	/** Lets go of the map when the level is left; the argument is not used. */
	public void release(int unused) {
		// After release, draw does nothing.
		walls = null;
	}
}
