/*
 * Times a frame-conversion workload, saves the rates as quick-launch settings and closes. onCreate
 * reads the TRIGGER_SOURCE ordinal, then runs measure on a single background thread and posts the
 * result to the main thread. There onMeasured stores it, updates the live-camera flags and answers
 * RESULT_OK. measure converts one synthetic NV21 frame repeatedly, first on one thread and then on
 * one thread per core, and framesPerSecond turns each count into a rate. Back answers
 * RESULT_CANCELED, and onDestroy interrupts the background thread.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

// Stand-in: the native engine's GPU render loop is not available here, so the workload this screen
// times is the plain-Java conversion of preview frames (NV21 to ARGB) that the live camera needs.

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraFeatureFlags;
import com.pf.common.utility.Log;
import com.pf.makeupcam.utility.CameraUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import w.Resolution;

/**
 * Measures how fast this device can process live-camera frames and stores the result, which the
 * cameras check before they open. Answers RESULT_OK once the result is stored.
 */
public class GpuBenchmarkActivity extends AppCompatActivity {

    private static final String TAG = "GpuBenchmarkActivity";
    /**
     * Size of every converted frame: 640 by 480 in NV21 takes 640*480*3/2 = 460,800 bytes in
     * measure, and each ARGB output buffer holds 307,200 ints.
     */
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;
    /**
     * Length of each timed run in milliseconds; framesPerSecond scales its count by 1000 / 300, so
     * 90 frames become 300 fps.
     */
    private static final long MEASURE_MS = 300L;

    /** Which screen asked for the benchmark; sent as the ordinal in the TRIGGER_SOURCE extra. */
    public enum Source {
        CAMERA
    }

    /**
     * The single thread that runs measure; shutdownNow in onDestroy interrupts it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays CAMERA unless the intent carries a valid ordinal.
     */
    private Source source = Source.CAMERA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int ordinal = getIntent().getIntExtra("TRIGGER_SOURCE", Source.CAMERA.ordinal());
        // An out-of-range ordinal, for example 5 with only one enum value, is ignored and CAMERA
        // is kept.
        if (ordinal >= 0 && ordinal < Source.values().length) {
            source = Source.values()[ordinal];
        }
        executor.execute(() -> {
            final BenchmarkResult result = measure();
            // The result is handed to the main thread because onMeasured calls setResult and
            // finish.
            mainHandler.post(() -> onMeasured(result));
        });
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void onMeasured(BenchmarkResult result) {
        // After back or any other finish, a late result is dropped: nothing is saved and the
        // result already set stays.
        if (isFinishing()) {
            return;
        }
        Log.debug(TAG, "source=" + source + " cpuFps=" + result.cpuFps + " gpuFps=" + result.gpuFps);
        save(result);
        setResult(RESULT_OK);
        finish();
    }

    private static void save(BenchmarkResult result) {
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmark(result.resolution, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setFrontCameraResult(result.frontCameraResult);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBackCameraResult(result.backCameraResult);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.markBenchmarkDone();
        // updateLiveSupport is called only after the benchmark values, both camera results and the
        // done mark have been written.
        CameraFeatureFlags.updateLiveSupport();
    }

    /**
     * Converts frames for a short while, single-threaded ("cpu") and then on all cores ("gpu", the
     * parallel path), and reports frames per second.
     */
    static BenchmarkResult measure() {
        // NV21 is a full-size luma plane followed by interleaved chroma at quarter resolution,
        // hence width*height*3/2 bytes. The fill is a repeating byte pattern, and the content is
        // never checked.
        byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        int cpuFps = framesPerSecond(frame, 1);
        // availableProcessors is clamped to at least 1, so the parallel run always has a worker.
        int gpuFps = framesPerSecond(frame, Math.max(1, Runtime.getRuntime().availableProcessors()));
        return new BenchmarkResult.Builder()
                .setResolution(new Resolution(FRAME_WIDTH, FRAME_HEIGHT))
                .setCpuFps(cpuFps)
                .setGpuFps(gpuFps)
                .setFrontCameraResult(String.valueOf(gpuFps))
                .setBackCameraResult(String.valueOf(cpuFps))
                .build();
    }

    private static int framesPerSecond(final byte[] frame, int threads) {
        // Each worker writes only its own output buffer and its own counts slot, so the threads
        // share nothing but the read-only frame and the deadline.
        final int[][] outputs = new int[threads][FRAME_WIDTH * FRAME_HEIGHT];
        final long end = System.nanoTime() + MEASURE_MS * 1_000_000L;
        final int[] counts = new int[threads];
        Thread[] workers = new Thread[threads];
        for (int t = 0; t < threads; t++) {
            final int index = t;
            workers[t] = new Thread(() -> {
                // Workers run until the shared deadline, so a conversion started just before it
                // still finishes and counts in full.
                while (System.nanoTime() < end) {
                    CameraUtils.nv21ToArgb(frame, FRAME_WIDTH, FRAME_HEIGHT, outputs[index]);
                    counts[index]++;
                }
            });
            workers[t].start();
        }
        int frames = 0;
        for (int t = 0; t < threads; t++) {
            try {
                // join makes each worker's count visible here. After one interrupt the restored
                // flag makes every later join throw at once, so those counts are read without
                // waiting and the total can come out low.
                workers[t].join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            frames += counts[t];
        }
        // Multiplying in long before dividing keeps the precision: 4 threads converting 30 frames
        // each give 120 * 1000 / 300 = 400 fps. The integer division truncates any fraction.
        return (int) (frames * 1000L / MEASURE_MS);
    }

    /** A benchmark outcome: the frame size, the frame rates and the per-camera results. */
    public static final class BenchmarkResult {
        /**
         * Fixed once built; measure supplies whole-number rates, widened here to float.
         */
        public final Resolution resolution;
        public final float cpuFps;
        public final float gpuFps;
        public final String frontCameraResult;
        public final String backCameraResult;

        private BenchmarkResult(Builder builder) {
            resolution = builder.resolution;
            cpuFps = builder.cpuFps;
            gpuFps = builder.gpuFps;
            frontCameraResult = builder.frontCameraResult;
            backCameraResult = builder.backCameraResult;
        }

        /**
         * Fields that are never set stay null or 0 in the built result; build performs no checks.
         */
        public static final class Builder {
            private Resolution resolution;
            private float cpuFps;
            private float gpuFps;
            private String frontCameraResult;
            private String backCameraResult;

            public Builder setResolution(Resolution resolution) {
                this.resolution = resolution;
                return this;
            }

            public Builder setCpuFps(float cpuFps) {
                this.cpuFps = cpuFps;
                return this;
            }

            public Builder setGpuFps(float gpuFps) {
                this.gpuFps = gpuFps;
                return this;
            }

            public Builder setFrontCameraResult(String result) {
                this.frontCameraResult = result;
                return this;
            }

            public Builder setBackCameraResult(String result) {
                this.backCameraResult = result;
                return this;
            }

            public BenchmarkResult build() {
                return new BenchmarkResult(this);
            }
        }
    }
}
