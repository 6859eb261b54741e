// Stand-in for the native live-makeup engine's preview benchmark: plain arithmetic on the frame rate it is told.
package com.pf.makeupcam.utility;

import android.hardware.Camera;

import com.pf.pfcamera.camera.PreviewSize;

import java.util.ArrayList;
import java.util.List;

public final class LiveMakeupBenchmark {
    private LiveMakeupBenchmark() {
    }

    /** Video encoding sizes the engine supports. */
    public enum EncodingProfile {
        SD(640, 480), HD(1280, 720), FULL_HD(1920, 1080);

        public final int width;
        public final int height;

        EncodingProfile(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** A preview size, the frame rate expected with it and the video bit rate for streaming it. */
    public static class Result {
        public final PreviewSize previewSize;
        public final float estimatedFps;
        /** Bits per second: 0.1 bit per pixel per frame. */
        public final int videoBitRate;

        public Result(PreviewSize previewSize, float estimatedFps) {
            this.previewSize = previewSize;
            this.estimatedFps = estimatedFps;
            this.videoBitRate = (int) (previewSize.width * (float) previewSize.height * Math.max(0F, estimatedFps) * 0.1F);
        }
    }

    /**
     * Frame rate expected for a frame of {@code pixels} pixels when the device renders
     * {@code benchmarkFps} at the benchmark size (640x480): the rate scales with the pixel count.
     */
    public static float estimateFps(float benchmarkFps, float pixels) {
        if (pixels <= 0) {
            return benchmarkFps;
        }
        return benchmarkFps * (640F * 480F) / pixels;
    }

    /**
     * As {@link #choosePreviewSize(List, float, float, float)}, among the sizes of the given ratio (all sizes when none has it).
     * Picks the largest size of at most {@code maxPixels} pixels whose expected rate reaches
     * {@code targetFps}; when none does, the smallest size. Null for an empty list.
     */
    public static Result choosePreviewSize(AspectRatio ratio, List<Camera.Size> sizes, float benchmarkFps, float maxPixels, float targetFps) {
        List<Camera.Size> matching = new ArrayList<>();
        for (Camera.Size size : sizes) {
            if (ratio.matches(size.width, size.height)) {
                matching.add(size);
            }
        }
        return choosePreviewSize(matching.isEmpty() ? sizes : matching, benchmarkFps, maxPixels, targetFps);
    }

    public static Result choosePreviewSize(List<Camera.Size> sizes, float benchmarkFps, float maxPixels, float targetFps) {
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size size : sizes) {
            float pixels = (float) size.width * size.height;
            if (smallest == null || pixels < (float) smallest.width * smallest.height) {
                smallest = size;
            }
            if (pixels <= maxPixels && estimateFps(benchmarkFps, pixels) >= targetFps
                    && (best == null || pixels > (float) best.width * best.height)) {
                best = size;
            }
        }
        Camera.Size chosen = best != null ? best : smallest;
        if (chosen == null) {
            return null;
        }
        return new Result(new PreviewSize(chosen.width, chosen.height),
                estimateFps(benchmarkFps, (float) chosen.width * chosen.height));
    }
}
