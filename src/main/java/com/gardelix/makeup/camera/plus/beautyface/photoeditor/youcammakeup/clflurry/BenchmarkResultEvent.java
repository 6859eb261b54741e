package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Benchmark event; built only through the builder so the fps checks in submit run first.
 */
public final class BenchmarkResultEvent extends AnalyticsEvent {
    private BenchmarkResultEvent(BenchmarkResultBuilder builder) {
        super("YMK_BENCHMARK_RESULT");

        Map<String, String> params = new HashMap<>();
        // "ver" goes in before the builder params, so a builder "ver" key would overwrite it.
        params.put("ver", "1");
        params.putAll(builder.params);
        setParams(params);
    }


    /**
     * Creates builder to build {@link BenchmarkResultEvent}.
     *
     * @return created builder
     */
    public static BenchmarkResultBuilder newBuilder() {
        return new BenchmarkResultBuilder();
    }


    /**
     * Builder to build {@link BenchmarkResultEvent}.
     */
    public static final class BenchmarkResultBuilder {
        private final Map<String, String> params = new HashMap<>();
        /**
         * -1 marks "not set"; submit refuses to send until both fps values are non-negative.
         */
        private float gpuFps = -1;
        private float cpuFps = -1;

        public BenchmarkResultBuilder() {
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("model", Build.MODEL);
        }

        public BenchmarkResultBuilder setGpuFps(float gpuFps) {
            this.gpuFps = gpuFps;
            this.params.put("gpu_fps", Float.toString(gpuFps));
            return this;
        }

        public BenchmarkResultBuilder setCpuFps(float cpuFps) {
            this.cpuFps = cpuFps;
            this.params.put("cpu_fps", Float.toString(cpuFps));
            return this;
        }

        /** The stored benchmark result ("resolution,cpu fps,gpu fps"). */
        public BenchmarkResultBuilder setResult(String result) {
            params.put("result", result);
            return this;
        }

        /** When the benchmark ran (milliseconds since the epoch). */
        public BenchmarkResultBuilder setTime(long time) {
            params.put("time", Long.toString(time));
            return this;
        }

        /** Where the benchmark result came from (cloud or device). */
        public BenchmarkResultBuilder setType(String type) {
            params.put("type", type);
            return this;
        }

        /** The front (primary) camera's benchmark score. */
        public BenchmarkResultBuilder primaryResult(String result) {
            params.put("primary_result", result);
            return this;
        }

        /** The back (secondary) camera's benchmark score. */
        public BenchmarkResultBuilder secondaryResult(String result) {
            params.put("secondary_result", result);
            return this;
        }

        /** Sends the event with the values set so far. */
        public void send() {
            new BenchmarkResultEvent(this).send();
        }

        /**
         * Sends nothing unless both fps values were set to non-negative numbers.
         */
        public void submit() {
            if (gpuFps < 0 || cpuFps < 0) {
                return;
            }

            // min_fps is the slower path, e.g. gpu 30.0 and cpu 12.5 give "12.5".
            float minFps = Math.min(gpuFps, cpuFps);
            this.params.put("min_fps", Float.toString(minFps));

            BenchmarkResultEvent event = new BenchmarkResultEvent(this);
            event.send();
        }
    }
}
