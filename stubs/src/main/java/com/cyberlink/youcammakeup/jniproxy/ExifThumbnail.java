// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

public class ExifThumbnail {
    private final UIImageOrientation orientation;

    public ExifThumbnail(UIImageOrientation orientation) {
        this.orientation = orientation;
    }

    public UIImageOrientation getOrientation() {
        return orientation;
    }
}
