/**
 * Holds a rectangle and tests overlap by comparing the centre gap on each axis with half the
 * summed sizes, using integer division. Both gaps must be strictly smaller, and a null box never
 * overlaps. For example, width 10 at x 0 and at x 8 gives centres 5 and 13, a gap of 8, which is
 * under 10.
 */
public final class Box {
    private int left;
    private int top;
    private int width;
    private int height;

    public Box(int x, int y, int w, int h) {
        setBounds(x, y, w, h);
    }

    public final void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
    }

    public final boolean overlaps(Box other) {
        if (other == null) {
            return false;
        }
        if ((Math.abs((left + width / 2) - (other.left + other.width / 2)) < Math.abs((width + other.width) / 2))
                && (Math.abs((top + height / 2) - (other.top + other.height / 2)) < Math.abs((height + other.height) / 2))) {
            return true;
        }
        return false;
    }
}
