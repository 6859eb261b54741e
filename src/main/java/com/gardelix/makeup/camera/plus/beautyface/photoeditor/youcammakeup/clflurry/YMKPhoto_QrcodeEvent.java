/*
 * Builds and sends the "YMK_Photo_Qrcode" analytics event from a required operation and source.
 * Builder null-checks both values, and its send creates the event; the constructor has each enum
 * write its own key into a fresh map, adds "ver" = "2", and passes the map to setParams. Source
 * can also travel between activities inside an Intent. writeToIntent stores the source name
 * together with the enum's class name, and fromIntent reads the source back only when that class
 * name matches.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import android.content.Intent;

import com.pf.common.checks.Checks;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class YMKPhoto_QrcodeEvent extends AnalyticsEvent {

    private YMKPhoto_QrcodeEvent(final Builder builder) {
        super("YMK_Photo_Qrcode");

        final Map<String, String> params = new HashMap<>();

        builder.operation.addParams(params);
        builder.source.addParams(params);
        params.put("ver", String.valueOf(2));

        setParams(params);
    }

    public enum Operation {
        SHOW("show");

        private final String name;

        Operation(final String name) {
            this.name = name;
        }

        public void addParams(final Map<String, String> params) {
            params.put("operation", name);
        }
    }

    public enum Source {
        RESULT_PAGE_QR_CODE("resultpage_qrcode"),
        RESULT_PAGE_CLICK("resultpage_qrcode_click"),
        B_A_CARD("b_a_card");

        private final String name;

        Source(final String name) {
            this.name = name;
        }

        public void addParams(final Map<String, String> channelMap) {
            channelMap.put("source", name);
        }

        /**
         * Scans every constant and compares the stored name, not the constant name, so
         * "resultpage_qrcode" maps to RESULT_PAGE_QR_CODE. An unknown name, or a null one
         * (equals(null) is false), reaches the AssertionError.
         */
        public static Source fromName(final String name) {
            for (final Source value : Source.values()) {
                if (value.name.equals(name)) {
                    return value;
                }
            }
            throw new AssertionError();
        }

        /**
         * A missing class-name extra comes back as null, and Objects.equals treats that as a
         * mismatch, so the result is null. When the class name matches but the "Source" extra is
         * absent or unknown, fromName throws instead.
         */
        public static Source fromIntent(final Intent activityIntent) {
            final String className = activityIntent.getStringExtra("SourceClassName");

            // only intents written by this enum carry a source it can read back
            if (Objects.equals(Source.class.getName(), className)) {
                return Source.fromName(activityIntent.getStringExtra("Source"));
            }

            return null;
        }

        /**
         * Both extras must be written together, because fromIntent ignores "Source" unless the
         * class-name marker is present.
         */
        public void writeToIntent(final Intent intentToStartYMKSave) {
            intentToStartYMKSave.putExtra("Source", name);
            intentToStartYMKSave.putExtra("SourceClassName", Source.class.getName());
        }

    }

    public static final class Builder {
        private final Operation operation;
        private final Source source;

        public Builder(final Operation operation, final Source source) {

            this.operation = Checks.checkNotNull(operation);
            this.source = Checks.checkNotNull(source);
        }

        public void send() {
            new YMKPhoto_QrcodeEvent(this).send();
        }
    }
}
