package seltato;

/**
 * The width and height of an image, such as the signature image of an annotation, in points.
 */
public final class ImageDimension {

    private final int width;
    private final int height;

    /**
     * The values are stored as given. Zero or negative sizes are not rejected.
     */
    public ImageDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // For example, width 200 and height 50 give "200x50".
        return width + "x" + height;
    }
}
