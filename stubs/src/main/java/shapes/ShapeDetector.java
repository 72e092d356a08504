// Stand-in for the shape-detection library's detector: collects outline points and gives the pixel region
// (bounding rectangle) that encloses them.
package shapes;

public class ShapeDetector {
    private float minX = Float.POSITIVE_INFINITY;
    private float minY = Float.POSITIVE_INFINITY;
    private float maxX = Float.NEGATIVE_INFINITY;
    private float maxY = Float.NEGATIVE_INFINITY;
    private boolean finished;

    /** Adds the points of one outline; may be called several times before finish(). */
    public ShapeDetector detect(PointF[] points) {
        if (finished) {
            throw new IllegalStateException("detector already finished");
        }
        if (points != null) {
            for (PointF p : points) {
                if (p == null) {
                    continue;
                }
                minX = Math.min(minX, p.x);
                minY = Math.min(minY, p.y);
                maxX = Math.max(maxX, p.x);
                maxY = Math.max(maxY, p.y);
            }
        }
        return this;
    }

    public ShapeDetector finish() {
        finished = true;
        return this;
    }

    /**
     * The region covering every collected pixel; its width and height count the pixels on both edges,
     * so a single point gives a 1x1 region. No point gives an empty region at 0,0.
     */
    public ImageMatrix toImageMatrix() {
        if (minX > maxX || minY > maxY) {
            return new ImageMatrix(0, 0, 0, 0);
        }
        return new ImageMatrix(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }
}
