// Replaces the AOSP camera EXIF library (com.android.camera.exif): one EXIF tag and its value.
package com.android.camera.exif;

/**
 * This stub keeps the value only as a string, unlike the AOSP ExifTag, which holds a typed value
 * along with its data type.
 */
public class ExifTag {
    private final String name;
    private final String value;

    public ExifTag(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The tag's name as android.media.ExifInterface spells it, e.g. "Make". */
    public String getName() {
        return name;
    }

    public String getValueAsString() {
        return value;
    }
}
