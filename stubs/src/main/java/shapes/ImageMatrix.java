// Stand-in for the shape-detection library's image region: an axis-aligned rectangle in image pixels.
package shapes;

public class ImageMatrix {
    private final float x;
    private final float y;
    private final float width;
    private final float height;

    public ImageMatrix(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "ImageMatrix{" + x + "," + y + "," + width + "x" + height + "}";
    }
}
