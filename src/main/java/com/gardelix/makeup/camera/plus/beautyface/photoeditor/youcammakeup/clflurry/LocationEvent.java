/*
 * Reports one location fix or a failed attempt. The nested builder collects accuracy, latitude,
 * longitude and a success flag as text, and send() turns them into one event. The constructor is
 * private, so events come only from the builder.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * The device location taken once per process, or a failed attempt (empty values).
 */
public class LocationEvent extends AnalyticsEvent {

    private LocationEvent(Builder builder) {
        super("YMK_Location", "1");
        Map<String, String> map = createParams();
        map.put("success", booleanToString(builder.success));
        map.put("accuracy", builder.accuracy);
        map.put("latitude", builder.latitude);
        map.put("longitude", builder.longitude);
        setParams(map);
    }

    public static final class Builder {
        /**
         * Coordinates default to empty strings and success to false, so new Builder().send()
         * reports a failure with all three location values empty.
         */
        private String accuracy = "";
        private String latitude = "";
        private String longitude = "";
        private boolean success;

        public Builder setAccuracy(String accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public Builder setLatitude(String latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(String longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public void send() {
            new LocationEvent(this).send();
        }
    }
}
