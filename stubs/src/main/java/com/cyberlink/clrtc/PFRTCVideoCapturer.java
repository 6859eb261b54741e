// Stand-in for the WebRTC video stack's capturer: keeps the capture formats registered with it.
package com.cyberlink.clrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PFRTCVideoCapturer {
    /** A capture format: size, frame rate and image format code. */
    public static final class CaptureFormat {
        public final long timestamp;
        public final int width;
        public final int height;
        public final int fps;
        public final int imageFormat;

        CaptureFormat(long timestamp, int width, int height, int fps, int imageFormat) {
            this.timestamp = timestamp;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.imageFormat = imageFormat;
        }
    }

    private static final List<CaptureFormat> FORMATS = new ArrayList<>();

    private PFRTCVideoCapturer() {
    }

    public static synchronized void nativeAddSupportedCaptureFormat(long timestamp, int width, int height, int fps, int imageFormat) {
        FORMATS.add(new CaptureFormat(timestamp, width, height, fps, imageFormat));
    }

    public static synchronized List<CaptureFormat> getSupportedCaptureFormats() {
        return Collections.unmodifiableList(new ArrayList<>(FORMATS));
    }
}
