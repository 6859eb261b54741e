/*
 * Holds an immutable pixel width and height with value equality, so two instances of the same size
 * match as map keys or in lookups.
 */
package w;

/** A width and height in pixels, such as a camera preview size. */
public final class Resolution {

    private final int width;
    private final int height;

    public Resolution(int width, int height) {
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
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Resolution)) {
            return false;
        }
        Resolution other = (Resolution) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // For example, 1920 by 1080 gives 31*1920+1080 = 60600; equal sizes always give equal
        // hashes.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        // For example, 1920 by 1080 gives "1920x1080".
        return width + "x" + height;
    }
}
