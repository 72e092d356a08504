// Stand-in for the shape-detection library's point type: a plain 2D point in image pixels.
package shapes;

public class PointF {
    public final float x;
    public final float y;

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "PointF(" + x + ", " + y + ")";
    }
}
