// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

public class ImageMetadata {
    private int width;
    private int height;
    private UIImageOrientation orientation = UIImageOrientation.ImageUnknownOrientation;

    void set(int width, int height, UIImageOrientation orientation) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public UIImageOrientation getOrientation() {
        return orientation;
    }
}
