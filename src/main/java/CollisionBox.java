/**
 * A sprite frame's collision box, relative to the sprite position.
 */
public class CollisionBox {
	/**
	 * Top-left corner of the box, relative to the sprite position.
	 */
	public int offsetX;

	public int offsetY;

	public int width;

	public int height;
}
