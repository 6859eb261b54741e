/*
 * Holds feature room operations until the current feature is known, then stamps each one with it.
 * send checks the shared featureName under the pending list's lock and queues the event while the
 * name is null. Once setFeatureName supplies a name, flushPending copies and clears the queue and
 * sends each event again. That second send adds the feature and passes the event on to the base
 * send.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Operations in an editor feature room. Events sent before a room is entered (setFeatureName)
 * are held and go out with flushPending.
 */
public class YMKFeatureRoomOperationEvent extends AnalyticsEvent {

    public enum Operation {
        CHANGE_TAB("change_tab"),
        DOWNLOAD("download"),
        FINETUNE("finetune"),
        INTENSITY("intensity");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private static final List<YMKFeatureRoomOperationEvent> pending = new ArrayList<>();
    private static String featureName;

    private YMKFeatureRoomOperationEvent(Builder builder) {
        super("YMK_FeatureRoom_Operation", "1");
        Map<String, String> map = createParams("1", builder.operation.name);
        if (builder.tab != null) {
            map.put("tab", builder.tab);
        }
        setParams(map);
    }

    /**
     * Returning the event itself after queueing means the caller gets the same object whether or
     * not it was sent yet.
     */
    @Override
    public AnalyticsEvent send() {
        synchronized (pending) {
            if (featureName == null) {
                pending.add(this);
                return this;
            }
        }
        // The feature is added at send time, not at construction, so queued events carry the name
        // current when they are flushed.
        params.put("feature", featureName);
        return super.send();
    }

    /** The feature room (or look) the user is in now. */
    public static void setFeatureName(String name) {
        featureName = name;
    }

    public static void flushPending() {
        List<YMKFeatureRoomOperationEvent> events;
        synchronized (pending) {
            if (featureName == null) {
                return;
            }
            // Events are sent from a copy after the lock is released. Events queued during the
            // loop wait for the next flush.
            events = new ArrayList<>(pending);
            pending.clear();
        }
        for (YMKFeatureRoomOperationEvent event : events) {
            event.send();
        }
    }

    public static final class Builder {
        private final Operation operation;
        private String tab;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setTab(String tab) {
            this.tab = tab;
            return this;
        }

        public void send() {
            new YMKFeatureRoomOperationEvent(this).send();
        }
    }
}
