/**
 * A fixed-point 3D point whose constructors and add take coordinates in z, y, x order. The String
 * constructor parses each value with MathUtil.parseFixed. copy builds a new point, isSame compares
 * all three fields exactly, and add shifts the point in place. toString formats each field with
 * MathUtil.formatFixedDigits using 2.
 */
public final class Point3D
extends BasePoint3 {
    public Point3D(long z, long y, long x) {
        super(z, y, x);
    }

    public Point3D(long z, long y) {
        super(z, y);
    }

    public Point3D(String z, String y, String x) {
        super(MathUtil.parseFixed(z), MathUtil.parseFixed(y), MathUtil.parseFixed(x));
    }

    public final Point3D copy() {
        return new Point3D(this.z, this.y, this.x);
    }

    public final boolean isSame(Point3D other) {
        return other.z == this.z && other.y == this.y && other.x == this.x;
    }

    public final void add(long dz, long dy, long dx) {
        this.z += dz;
        this.y += dy;
        this.x += dx;
    }

    public final String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("P(").append(MathUtil.formatFixedDigits(this.z, 2)).append(", ").append(MathUtil.formatFixedDigits(this.y, 2)).append(", ").append(MathUtil.formatFixedDigits(this.x, 2)).append(")");
        return stringBuffer.toString();
    }
}
