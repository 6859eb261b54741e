/*
 * Wraps a download timeout record in an analytics event. The builder only holds the record until
 * send constructs and sends the event.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.common.downloader.MultiPartTaskManager;

import java.util.Map;

/**
 * A look download part timed out.
 */
public class YMKDownloadTimeoutEvent extends AnalyticsEvent {

    private YMKDownloadTimeoutEvent(MultiPartTaskManager.TimeoutInfo info) {
        super("YMK_Download_Timeout", "1");
        Map<String, String> map = createParams();
        // The record is sent as its string form. String.valueOf turns a null record into "null"
        // instead of throwing.
        map.put("timeout_info", String.valueOf(info));
        setParams(map);
    }

    public static final class Builder {
        private final MultiPartTaskManager.TimeoutInfo info;

        public Builder(MultiPartTaskManager.TimeoutInfo info) {
            this.info = info;
        }

        public void send() {
            new YMKDownloadTimeoutEvent(info).send();
        }
    }
}
