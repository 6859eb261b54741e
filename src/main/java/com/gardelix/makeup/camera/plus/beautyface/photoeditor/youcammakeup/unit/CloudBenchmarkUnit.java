/*
 * Looks up this device's expected rendering performance in two bundled JSON tables. The lookup
 * runs once on a background executor: startBenchmark creates the shared task under a lock, and
 * getResult starts it if needed and waits briefly for it. runBenchmark tries the newer table
 * first, then the older one, matching the device's exact manufacturer and model strings. The JSON
 * maps onto BenchmarkData, DeviceEntry and DeviceModel.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.os.AsyncTask;
import android.os.Build;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.gson.GsonBuilder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.StopWatch;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.Log;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CloudBenchmarkUnit {
    private static final String MANUFACTURER_MODEL_BENCHMARK_RESULT_PATH = "assets://AppConfig/cloud_benchmark/ManufacturerModelFps_old.json";
    private static final String MODEL_BENCHMARK_RESULT_PATH = "assets://AppConfig/cloud_benchmark/ManufacturerModelFps_new.json";

    private static final Object lock = new Object();
    /**
     * Created at most once and never cleared, so the first outcome, null included, is what every
     * later caller gets.
     */
    protected static ListenableFutureTask<CloudBenchmarkUnit.BenchmarkResult> pendingTask;

    /**
     * Waits at most one second. A timeout, a failed lookup or a skipped benchmark all give null,
     * and a timed-out task keeps running, so a later call can still succeed.
     */
    public static BenchmarkResult getResult() {
        try {
            startBenchmark();
            CloudBenchmarkUnit.BenchmarkResult result = pendingTask.get(1, TimeUnit.SECONDS);
            Log.debug("CloudBenchmarkUnit", "getResult(): result.comefrom = " + result.source);
            return result;
        } catch (Throwable e) {
            Log.error("CloudBenchmarkUnit", "", e);
            return null;
        }
    }

    public static ListenableFuture<BenchmarkResult> startBenchmark() {
        // The lock makes concurrent first calls share one task instead of starting two.
        synchronized (lock) {
            if (pendingTask == null) {
                pendingTask = ListenableFutureTask.create(() -> {
                    return runBenchmark();
                });
                AsyncTask.THREAD_POOL_EXECUTOR.execute(pendingTask);
            }

            return pendingTask;
        }
    }

    private static BenchmarkResult runBenchmark() throws Exception {
        CloudBenchmarkUnit.BenchmarkResult r = null;
        // Slot 0 of the shared stopwatch times this lookup; the finally block reads it on every
        // exit, early returns included.
        StopWatch.getInstance().start(0);
        DeviceModel model;
        try {
            // When the test config skips the builtin benchmark, no table is read and the result is
            // null.
            if (TestConfigHelper.getInstance().isSkipBuiltinBenchmark()) {
                return null;
            }

            // Measured results take precedence over the older benchmark results.
            model = findDeviceModel(MODEL_BENCHMARK_RESULT_PATH);
            if (model != null) {
                r = new CloudBenchmarkUnit.BenchmarkResult(model, "from_real_test");
                logModel("initData() find model in new data", model);
                return r;
            }

            model = findDeviceModel(MANUFACTURER_MODEL_BENCHMARK_RESULT_PATH);
            if (model != null) {
                r = new CloudBenchmarkUnit.BenchmarkResult(model, "from_benchmark");
                logModel("initData() find model in old data", model);
                return r;
            }

            Log.debug("CloudBenchmarkUnit", "initData() model is not in builtin result. manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL);
        } catch (Throwable e) {
            Log.warn("CloudBenchmarkUnit", "initData() get an error", e);
            return null;
        } finally {
            Log.debug("CloudBenchmarkUnit", "initData() spent: " + StopWatch.getInstance().elapsed(0, TimeUnit.MILLISECONDS) + "ms");
        }
        return null;
    }

    private static void logModel(String msg, DeviceModel model) {
        Log.debug("CloudBenchmarkUnit", msg + ", model is: name=" + Build.MODEL + ", fps=" + model.fps + ", res_width=" + model.res_width + ", res_height=" + model.res_height + ", cpu_fps=" + model.cpu_fps);
    }

    private static CloudBenchmarkUnit.BenchmarkData loadBenchmarkData(String path) throws Throwable {
        // try-with-resources closes the asset stream even when parsing throws.
        try (Reader reader = new InputStreamReader(AssetUtils.openStream(path))) {
            return new GsonBuilder().create().fromJson(reader, CloudBenchmarkUnit.BenchmarkData.class);
        }
    }

    /**
     * Manufacturer and model are compared with equals, so matching is exact and case-sensitive.
     * The first matching model in file order wins, and null means no match.
     */
    private static DeviceModel findDeviceModel(String path) throws Throwable {
        BenchmarkData data = loadBenchmarkData(path);
        for (DeviceEntry deviceList : data.devices) {
            if (deviceList.manufacturer.equals(Build.MANUFACTURER)) {
                for (DeviceModel deviceModel : deviceList.models) {
                    if (deviceModel.name.equals(Build.MODEL)) {
                        return deviceModel;
                    }
                }
            }
        }

        return null;
    }

    public static class BenchmarkResult {
        public final CloudBenchmarkUnit.DeviceModel model;
        public final String source;

        /** Where the result came from; kept as the cloud benchmark key. */
        public final String key;
        public final CloudBenchmarkUnit.DeviceModel deviceModel;

        BenchmarkResult(CloudBenchmarkUnit.DeviceModel model, String source) {
            this.model = model;
            this.source = source;
            this.key = source;
            this.deviceModel = model;
        }
    }

    @ConsultationAnnotation
    public static class DeviceModel {
        public final String name;
        public final float fps;
        public final int res_width;
        public final int res_height;
        public final float cpu_fps;

        /**
         * Gson builds instances through this no-argument constructor and then overwrites the
         * fields present in the JSON, so a missing cpu_fps stays -1 and other missing numbers stay
         * 0.
         */
        DeviceModel() {
            this.name = "";
            this.fps = 0.0F;
            this.res_width = 0;
            this.res_height = 0;
            this.cpu_fps = -1.0F;
        }
    }

    @ConsultationAnnotation
    static class DeviceEntry {
        final String manufacturer;
        final List<CloudBenchmarkUnit.DeviceModel> models;

        /**
         * Gives an empty manufacturer and an empty model list for entries the JSON leaves
         * incomplete.
         */
        public DeviceEntry() {
            this("");
        }

        DeviceEntry(String manufacturer) {
            this.manufacturer = manufacturer;
            this.models = new ArrayList<>();
        }
    }

    @ConsultationAnnotation
    static class BenchmarkData {
        final List<CloudBenchmarkUnit.DeviceEntry> devices = new ArrayList<>();

        public BenchmarkData() {
        }
    }
}
