/*
 * Builds a heartbeat event whose parameters are the collected extra parameters plus the standard
 * ones from createParams.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * The periodic heartbeat of a consultation device, with the consultation's analytics parameters.
 */
public class YMKHeartbeatEvent extends AnalyticsEvent {

    public enum Operation {
        FLUSH("flush");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKHeartbeatEvent(Builder builder) {
        super("YMK_Heartbeat", "1");
        Map<String, String> map = new HashMap<>(builder.umaParams);
        // createParams is merged last, so its keys overwrite any same-named keys from the extra
        // parameters.
        map.putAll(createParams("1", builder.operation.name));
        setParams(map);
    }

    public static final class Builder {
        private final Operation operation;
        private final Map<String, String> umaParams = new HashMap<>();

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setUmaParams(Map<String, String> params) {
            if (params != null) {
                // A null map is ignored. Repeated calls accumulate, and a later value replaces an
                // earlier one for the same key.
                umaParams.putAll(params);
            }
            return this;
        }

        public void send() {
            new YMKHeartbeatEvent(this).send();
        }
    }
}
