/**
 * Base class of the shapes used for hit tests ({@link RectShape}); it holds nothing itself.
 */
public abstract class Shape {
}
