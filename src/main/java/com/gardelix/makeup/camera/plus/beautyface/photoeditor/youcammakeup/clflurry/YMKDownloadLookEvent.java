/*
 * Reports one stage of a look download. The builder requires a status and a source, and gives
 * defaults to the optional look key, id, duration and finished flag. Its send passes the builder
 * to the constructor, which writes every field except an unset duration.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * The steps of a look download: clicked, started, completed, available or failed, with the time
 * since the click.
 */
public class YMKDownloadLookEvent extends AnalyticsEvent {

    public enum Status {
        CLICK_DOWNLOAD("click_download"),
        START_DOWNLOAD("start_download"),
        COMPLETE_DOWNLOAD("complete_download"),
        LOOK_AVAILABLE("look_available"),
        FAIL_DOWNLOAD("fail_download");

        private final String name;

        Status(String name) {
            this.name = name;
        }
    }

    public enum Source {
        CAM("cam"),
        EDIT("edit");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    private YMKDownloadLookEvent(Builder builder) {
        super("YMK_Download_Look", "1");
        Map<String, String> map = createParams();
        map.put("status", builder.status.name);
        map.put("source", builder.source.name);
        // An unset look key is sent as "0", because the long field defaults to zero.
        map.put("look_key", String.valueOf(builder.lookKey));
        map.put("look_id", builder.lookId);
        // Negative values count as unset. The builder starts at -1, so an event without a duration
        // omits the key, while a duration of 0 is still sent.
        if (builder.durationMillis >= 0) {
            map.put("duration", String.valueOf(builder.durationMillis));
        }
        // finished is always written, so a flag that was never set is sent as false through
        // booleanToString.
        map.put("finished", booleanToString(builder.finished));
        setParams(map);
    }

    public static final class Builder {
        private final Status status;
        private final Source source;
        private long lookKey;
        /**
         * This default keeps look_id present even when no id is given.
         */
        private String lookId = "0";
        private long durationMillis = -1L;
        private boolean finished;

        public Builder(Status status, Source source) {
            this.status = status;
            this.source = source;
        }

        public Builder lookKey(long lookKey) {
            this.lookKey = lookKey;
            return this;
        }

        public Builder lookId(long lookId) {
            this.lookId = String.valueOf(lookId);
            return this;
        }

        /** The look's guid as its id. */
        public Builder lookId(String lookId) {
            // A null guid becomes an empty string, so look_id is never null. Between the long and
            // String overloads, the last call wins.
            this.lookId = lookId != null ? lookId : "";
            return this;
        }

        public Builder durationMillis(long millis) {
            durationMillis = millis;
            return this;
        }

        public Builder finished(boolean finished) {
            this.finished = finished;
            return this;
        }

        public void send() {
            new YMKDownloadLookEvent(this).send();
        }
    }
}
