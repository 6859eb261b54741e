/*
 * Turns a server-supplied event description into an analytics event and sends it. The builder
 * collects a name and parameters, and send passes them to the private constructor, which gives the
 * name to the base class and the map to setParams.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * An event named by the server: either just a name, or a map holding "event_name" and the
 * parameters.
 */
public class YMKCountlyEvent extends AnalyticsEvent {

    private YMKCountlyEvent(String name, Map<String, String> map) {
        super(name);
        setParams(map);
    }

    public static final class Builder {
        private final String name;
        private final Map<String, String> params = new HashMap<>();

        public Builder(String eventName) {
            name = eventName;
        }

        public Builder(Map<String, String> event) {
            params.putAll(event);
            // Removing the key gives the event name and also keeps it out of the sent parameters.
            // A map without the key leaves the name null.
            name = params.remove("event_name");
        }

        public void send() {
            new YMKCountlyEvent(name, params).send();
        }
    }
}
