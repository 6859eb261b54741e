// Stand-in for the camera device helpers of the live-makeup engine; uses the platform camera API as given.
package com.pf.makeupcam.utility;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.pf.pfcamera.camera.PreviewSize;

import java.util.List;
import java.util.Locale;

public final class CameraUtils {
    /** Whether this build can use the live camera at all. */
    public static final boolean SUPPORTED = true;

    private static volatile Activity openingActivity;

    private CameraUtils() {
    }

    public static boolean isSupported() {
        return SUPPORTED && !isBlocked();
    }

    /** Whether the device is on the list of models the live camera refuses; none here. */
    public static boolean isBlocked() {
        return false;
    }

    /** Whether the device is too slow for live makeup: fewer than two cores. */
    public static boolean isLowEnd() {
        return Runtime.getRuntime().availableProcessors() < 2;
    }

    /** Keeps the screen on while the camera screen shows. */
    public static void setupWindow(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void initialize(Activity activity) {
        openingActivity = activity;
    }

    public static void onCameraOpening(Activity activity) {
        openingActivity = activity;
    }

    public static void onCameraReleased(Activity activity) {
        if (openingActivity == activity) {
            openingActivity = null;
        }
    }

    /** Id of the first camera facing that way, or -1. */
    public static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    /** Info of the first camera facing that way, or null. */
    public static Camera.CameraInfo findCameraInfo(int facing) {
        int id = findCameraId(facing);
        return id < 0 ? null : getCameraInfo(id);
    }

    public static Camera.CameraInfo getCameraInfo(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }

    public static int getCameraFacing(int cameraId) {
        return getCameraInfo(cameraId).facing;
    }

    /** Degrees to rotate the preview for the display rotation, as the platform documents. */
    public static int getDisplayOrientation(int displayRotation, int cameraId) {
        int degrees;
        switch (displayRotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        Camera.CameraInfo info = getCameraInfo(cameraId);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    public static boolean supportsAutoFocus(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public static boolean supportsContinuousFocus(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    /** A back camera with a torch or on-flash mode. */
    public static boolean isFlashSupported(boolean facingBack, Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFlashModes();
        return facingBack && modes != null
                && (modes.contains(Camera.Parameters.FLASH_MODE_TORCH) || modes.contains(Camera.Parameters.FLASH_MODE_ON));
    }

    /** Chooses the supported fps range closest to the wanted rate (in frames per 1000 s, as the API counts). */
    public static void setPreviewFpsRange(Camera.Parameters parameters, int fpsTimes1000) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) {
            return;
        }
        int[] best = ranges.get(0);
        for (int[] range : ranges) {
            int distance = Math.abs(range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - fpsTimes1000);
            int bestDistance = Math.abs(best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - fpsTimes1000);
            if (distance < bestDistance) {
                best = range;
            }
        }
        parameters.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
    }

    /**
     * Crops an NV21 frame of width x height to rect, in place: the cropped frame (rect.width() x
     * rect.height(), even-aligned) starts at index 0 of the same array, which is returned.
     */
    public static byte[] cropNV21(byte[] data, int width, int height, Rect rect) {
        int left = rect.left & ~1;
        int top = rect.top & ~1;
        int cropWidth = Math.min(rect.width(), width - left) & ~1;
        int cropHeight = Math.min(rect.height(), height - top) & ~1;
        int out = 0;
        for (int row = 0; row < cropHeight; row++) {
            System.arraycopy(data, (top + row) * width + left, data, out, cropWidth);
            out += cropWidth;
        }
        int uvStart = width * height;
        for (int row = 0; row < cropHeight / 2; row++) {
            System.arraycopy(data, uvStart + (top / 2 + row) * width + left, data, out, cropWidth);
            out += cropWidth;
        }
        return data;
    }

    /** Converts an NV21 frame of width x height to ARGB pixels (row by row) in argb. */
    public static void nv21ToArgb(byte[] nv21, int width, int height, int[] argb) {
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = Math.max(0, (nv21[y * width + x] & 0xff) - 16);
                int uvIndex = uvRow + (x & ~1);
                int v = (nv21[uvIndex] & 0xff) - 128;
                int u = (nv21[uvIndex + 1] & 0xff) - 128;
                int y1192 = 1192 * luma;
                int r = clampYuv(y1192 + 1634 * v);
                int g = clampYuv(y1192 - 833 * v - 400 * u);
                int b = clampYuv(y1192 + 2066 * u);
                argb[y * width + x] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    private static int clampYuv(int value) {
        return value < 0 ? 0 : Math.min(value, 262143);
    }

    /**
     * Benchmark for the preview the live camera would use: the back camera (facing 0) aims at full
     * capacity, the front (facing 1) at half of it.
     */
    public static LiveMakeupBenchmark.Result estimateBenchmark(int facing, float benchmarkFps, float pixelCapacity) {
        float pixels = facing == 1 ? pixelCapacity / 2F : pixelCapacity;
        int width = Math.max(2, (int) Math.sqrt(pixels * 4F / 3F)) & ~1;
        int height = Math.max(2, width * 3 / 4) & ~1;
        return new LiveMakeupBenchmark.Result(new PreviewSize(width, height),
                LiveMakeupBenchmark.estimateFps(benchmarkFps, (float) width * height));
    }

    /** "WIDTHxHEIGHT@FPS" as stored with a benchmark result. */
    public static String toScore(LiveMakeupBenchmark.Result result) {
        if (result == null) {
            return "";
        }
        return String.format(Locale.US, "%dx%d@%.1f", result.previewSize.width, result.previewSize.height, result.estimatedFps);
    }
}
