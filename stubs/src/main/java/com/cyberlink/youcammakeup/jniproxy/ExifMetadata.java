// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

public class ExifMetadata {
    private final ExifThumbnailCollection thumbnails = new ExifThumbnailCollection();

    public ExifThumbnailCollection getThumbnails() {
        return thumbnails;
    }
}
