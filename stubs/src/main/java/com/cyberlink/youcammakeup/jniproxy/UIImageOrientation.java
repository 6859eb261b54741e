// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

public enum UIImageOrientation {
    ImageUnknownOrientation(0),
    ImageRotate0(1),
    ImageRotate0AndFlipHorizontal(2),
    ImageRotate180(3),
    ImageRotate180AndFlipHorizontal(4),
    ImageRotate90AndFlipHorizontal(5),
    ImageRotate90(6),
    ImageRotate270AndFlipHorizontal(7),
    ImageRotate270(8);

    private final int exifValue;

    UIImageOrientation(int exifValue) {
        this.exifValue = exifValue;
    }

    /** The EXIF orientation tag value. */
    public int swigValue() {
        return exifValue;
    }

    public static UIImageOrientation swigToEnum(int exifValue) {
        for (UIImageOrientation orientation : values()) {
            if (orientation.exifValue == exifValue) {
                return orientation;
            }
        }
        return ImageUnknownOrientation;
    }
}
