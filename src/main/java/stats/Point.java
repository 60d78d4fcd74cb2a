/*
 * A mutable pair of int coordinates, left and top, with an empty constructor and one that sets
 * both.
 */
package stats;

@SuppressWarnings("WeakerAccess")
public final class Point {
    public int left;
    public int top;

    public Point() {

    }

    public Point(int left, int top) {
        this.left = left;
        this.top = top;
    }

}
