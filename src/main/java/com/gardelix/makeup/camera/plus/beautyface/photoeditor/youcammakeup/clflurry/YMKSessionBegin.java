/*
 * Reports the start of a consultation session in one of two forms. The Location constructor sends
 * success true with latitude, longitude and accuracy as strings. The FailReason constructor sends
 * success false with the reason's name instead, so the two forms never share the location and fail
 * keys.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import android.location.Location;

import java.util.Map;

/**
 * The start of a consultation session, with the device location or the reason it is missing.
 */
public class YMKSessionBegin extends AnalyticsEvent {

    public enum FailReason {
        REQUEST_TIMEOUT("request_timeout");

        private final String name;

        FailReason(String name) {
            this.name = name;
        }
    }

    public YMKSessionBegin(Location location) {
        super("YMK_Session_Begin", "1");
        Map<String, String> map = createParams();
        map.put("success", booleanToString(true));
        // location must be non-null because it is dereferenced here; its values are written with
        // String.valueOf, e.g. a latitude of 25.5 becomes "25.5".
        map.put("latitude", String.valueOf(location.getLatitude()));
        map.put("longitude", String.valueOf(location.getLongitude()));
        map.put("accuracy", String.valueOf(location.getAccuracy()));
        setParams(map);
    }

    public YMKSessionBegin(FailReason reason) {
        super("YMK_Session_Begin", "1");
        Map<String, String> map = createParams();
        map.put("success", booleanToString(false));
        map.put("fail_reason", reason.name);
        setParams(map);
    }
}
