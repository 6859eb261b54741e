// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

public class ImageSaveOptions {
    private final int quality;
    private final UIImageOrientation orientation;
    private UIImageFormat format = UIImageFormat.FORMAT_JPEG;

    public ImageSaveOptions(int quality, UIImageOrientation orientation) {
        this.quality = quality;
        this.orientation = orientation;
    }

    public int getQuality() {
        return quality;
    }

    public UIImageOrientation getOrientation() {
        return orientation;
    }

    public UIImageFormat getFormat() {
        return format;
    }

    public void setFormat(UIImageFormat format) {
        this.format = format;
    }
}
