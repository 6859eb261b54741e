// Replaces the AOSP camera EXIF library (com.android.camera.exif): a set of EXIF tags read from, and written into, JPEG files.
package com.android.camera.exif;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExifInterface {
    /**
     * Only these nine tags are read, unlike the AOSP camera EXIF library, whose readExif parses
     * every tag in the file.
     */
    private static final String[] READ_TAGS = {
            android.media.ExifInterface.TAG_MAKE, android.media.ExifInterface.TAG_MODEL,
            android.media.ExifInterface.TAG_DATETIME, android.media.ExifInterface.TAG_ORIENTATION,
            android.media.ExifInterface.TAG_GPS_LATITUDE, android.media.ExifInterface.TAG_GPS_LATITUDE_REF,
            android.media.ExifInterface.TAG_GPS_LONGITUDE, android.media.ExifInterface.TAG_GPS_LONGITUDE_REF,
            android.media.ExifInterface.TAG_SOFTWARE};

    private final Map<String, ExifTag> tags = new LinkedHashMap<>();

    /** Reads the tags of a JPEG file, replacing those held. */
    public void readExif(String path) throws IOException {
        android.media.ExifInterface source = new android.media.ExifInterface(path);
        tags.clear();
        for (String name : READ_TAGS) {
            String value = source.getAttribute(name);
            if (value != null) {
                tags.put(name, new ExifTag(name, value));
            }
        }
    }

    public void setTag(ExifTag tag) {
        if (tag != null) {
            tags.put(tag.getName(), tag);
        }
    }

    public void setTags(Collection<ExifTag> newTags) {
        if (newTags != null) {
            for (ExifTag tag : newTags) {
                setTag(tag);
            }
        }
    }

    public ExifTag getTag(String name) {
        return tags.get(name);
    }

    public List<ExifTag> getAllTags() {
        return new ArrayList<>(tags.values());
    }

    /** Sets the GPS position tags. */
    public void addGpsTags(double latitude, double longitude) {
        setTag(new ExifTag(android.media.ExifInterface.TAG_GPS_LATITUDE, toDms(latitude)));
        setTag(new ExifTag(android.media.ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S"));
        setTag(new ExifTag(android.media.ExifInterface.TAG_GPS_LONGITUDE, toDms(longitude)));
        setTag(new ExifTag(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W"));
    }

    /** Latitude and longitude from the GPS tags, or null when there are none. */
    public double[] getLatLongAsDoubles() {
        ExifTag lat = tags.get(android.media.ExifInterface.TAG_GPS_LATITUDE);
        ExifTag lon = tags.get(android.media.ExifInterface.TAG_GPS_LONGITUDE);
        if (lat == null || lon == null) {
            return null;
        }
        double latitude = fromDms(lat.getValueAsString());
        double longitude = fromDms(lon.getValueAsString());
        ExifTag latRef = tags.get(android.media.ExifInterface.TAG_GPS_LATITUDE_REF);
        ExifTag lonRef = tags.get(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF);
        if (latRef != null && "S".equals(latRef.getValueAsString())) {
            latitude = -latitude;
        }
        if (lonRef != null && "W".equals(lonRef.getValueAsString())) {
            longitude = -longitude;
        }
        return new double[]{latitude, longitude};
    }

    /** Writes the held tags into an existing JPEG file. */
    public void writeExif(String jpegPath) throws IOException {
        android.media.ExifInterface target = new android.media.ExifInterface(jpegPath);
        for (ExifTag tag : tags.values()) {
            target.setAttribute(tag.getName(), tag.getValueAsString());
        }
        target.saveAttributes();
    }

    private static String toDms(double value) {
        double abs = Math.abs(value);
        int degrees = (int) abs;
        double minutesFull = (abs - degrees) * 60d;
        int minutes = (int) minutesFull;
        long secondsTimes1000 = Math.round((minutesFull - minutes) * 60d * 1000d);
        return degrees + "/1," + minutes + "/1," + secondsTimes1000 + "/1000";
    }

    private static double fromDms(String dms) {
        String[] parts = dms.split(",");
        double result = 0;
        double scale = 1;
        for (String part : parts) {
            String[] fraction = part.trim().split("/");
            double number = Double.parseDouble(fraction[0]) / (fraction.length > 1 ? Double.parseDouble(fraction[1]) : 1d);
            result += number / scale;
            scale *= 60d;
        }
        return result;
    }
}
