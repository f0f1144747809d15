/**
 * A pair of integer coordinates: screen pixels, or court positions scaled by 64.
 */
public final class Point {
    public int x;
    public int y;

    /**
     * Fields stay public and writable; the getters only read them.
     */
    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }
}
