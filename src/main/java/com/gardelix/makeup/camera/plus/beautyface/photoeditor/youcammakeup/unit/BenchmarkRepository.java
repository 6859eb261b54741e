/*
 * Wraps the result of CloudBenchmarkUnit for callers that need only its key and device-model
 * values. getCachedResult reads that result once and copies both into a new CachedResult.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

/** The server's benchmark of this device model, as {@link CloudBenchmarkUnit} has it. */
public final class BenchmarkRepository {
    private BenchmarkRepository() {
    }

    /** A server benchmark: its key and the device model's values. */
    public static final class CachedResult {
        public final String info;
        public final CloudBenchmarkUnit.DeviceModel benchmark;

        CachedResult(String info, CloudBenchmarkUnit.DeviceModel benchmark) {
            this.info = info;
            this.benchmark = benchmark;
        }
    }

    /** The result for this device model, or null when there is none (or it is not there within a second). */
    public static CachedResult getCachedResult() {
        CloudBenchmarkUnit.BenchmarkResult result = CloudBenchmarkUnit.getResult();
        // A missing result and a result without device-model values both give null, so callers
        // need only one null check; the key is copied as it is.
        return result == null || result.deviceModel == null ? null : new CachedResult(result.key, result.deviceModel);
    }
}
