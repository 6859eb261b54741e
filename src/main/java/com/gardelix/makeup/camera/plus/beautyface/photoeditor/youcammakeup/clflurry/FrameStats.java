/*
 * Reports the average preview frame rate with the preview size, lens facing and device model.
 * Values are collected on the nested builder, and its send() builds and sends one event. The
 * builder can therefore be filled in any order and sent more than once.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import android.os.Build;

import java.util.Map;

/**
 * The average preview frame rate of a live camera session, with the preview size and lens.
 */
public class FrameStats extends AnalyticsEvent {

    private FrameStats(Builder builder) {
        super("YMK_Frame_Stats", "1");
        Map<String, String> map = createParams();
        map.put("fps", String.valueOf(builder.fps));
        // An unset size gives "0x0"; previewSize(1280, 720) gives "1280x720".
        map.put("preview_size", builder.width + "x" + builder.height);
        // An unset facing flag is false, so the event reports "front".
        map.put("facing", builder.facingBack ? "back" : "front");
        map.put("model", Build.MODEL);
        setParams(map);
    }

    public static final class Builder {
        private int width;
        private int height;
        private boolean facingBack;
        private float fps;

        public Builder previewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder facingBack(boolean facingBack) {
            this.facingBack = facingBack;
            return this;
        }

        public Builder fps(float fps) {
            this.fps = fps;
            return this;
        }

        public void send() {
            new FrameStats(this).send();
        }
    }
}
