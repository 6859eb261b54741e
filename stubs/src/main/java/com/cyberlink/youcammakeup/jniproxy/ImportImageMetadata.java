// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

public class ImportImageMetadata {
    private final ImageMetadata imageMetadata = new ImageMetadata();

    public ImageMetadata getImageMetadata() {
        return imageMetadata;
    }
}
