// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

public class ExifThumbnailCollection {
    private final List<ExifThumbnail> thumbnails = new ArrayList<>();

    void add(ExifThumbnail thumbnail) {
        thumbnails.add(thumbnail);
    }

    public long getCount() {
        return thumbnails.size();
    }

    public ExifThumbnail get(int index) {
        return thumbnails.get(index);
    }
}
