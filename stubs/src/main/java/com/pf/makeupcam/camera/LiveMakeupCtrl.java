// Stand-in for the native live-makeup engine: keeps the settings it is given and passes frames through unchanged. It
// finds one face, the middle of each frame or capture (FaceRegion), and reports to its listeners what it reads there.
package com.pf.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.google.common.base.Optional;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.makeupcam.camera.acne.SkinCareCheckListener;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.pfcamera.camera.PreviewSize;
import com.pf.ymk.engine.FaceRegion;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.FunStickerTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LiveMakeupCtrl {
    private static final AtomicBoolean BUSY = new AtomicBoolean();
    private static volatile boolean autoFocusMoving;
    private static volatile Bitmap resultBitmap;

    /** One camera preview frame (NV21 bytes unless the caller says otherwise). */
    public static class PreviewFrame extends GPUImageRenderer.FrameInfo {
        public byte[] data;
        public int orientation;
        public boolean isFirstFrame;
        /** Told when the frame has been drawn or dropped. */
        public GPUImageRenderer.RenderListener<GPUImageRenderer.FrameInfo> renderListener;
    }

    /** One face found in a capture. */
    public static class FaceData {
        private final Rect faceRect;

        public FaceData(Rect faceRect) {
            this.faceRect = faceRect;
        }

        public Optional<Rect> getFaceRect() {
            return Optional.fromNullable(faceRect);
        }
    }

    /** A captured photo: the frame as a bitmap and the effects that were on. */
    public static class CaptureResult {
        public final Bitmap bitmap;
        public final boolean hasMakeup;
        public final List<YMKPrimitiveData.Effect> effects;
        /** The frame before any effect, when the capture config asked to keep it; otherwise null. */
        public final Bitmap originalResultImage;
        public final boolean hasFace;
        public final List<FaceData> faceDataList;

        public CaptureResult(Bitmap bitmap, boolean hasMakeup, List<YMKPrimitiveData.Effect> effects) {
            this(bitmap, hasMakeup, effects, null, Collections.<FaceData>emptyList());
        }

        public CaptureResult(Bitmap bitmap, boolean hasMakeup, List<YMKPrimitiveData.Effect> effects, Bitmap originalResultImage,
                List<FaceData> faceDataList) {
            this.bitmap = bitmap;
            this.hasMakeup = hasMakeup;
            this.effects = effects == null ? Collections.<YMKPrimitiveData.Effect>emptyList() : effects;
            this.originalResultImage = originalResultImage;
            this.faceDataList = faceDataList == null ? Collections.<FaceData>emptyList() : faceDataList;
            this.hasFace = !this.faceDataList.isEmpty();
        }
    }

    /** Skin analysis capture: the source image, the marked images, the faces and the report. */
    public static class LiveMakeupResult {
        public final Bitmap sourceBitmap;
        public final Bitmap resultBitmap;
        public final Bitmap compareBitmap;
        public final List<?> faces;
        public final SkinCare.SkinAnalysisReport report;
        public final boolean hasFace;

        public LiveMakeupResult(Bitmap sourceBitmap, Bitmap resultBitmap, Bitmap compareBitmap, List<?> faces,
                SkinCare.SkinAnalysisReport report, boolean hasFace) {
            this.sourceBitmap = sourceBitmap;
            this.resultBitmap = resultBitmap;
            this.compareBitmap = compareBitmap;
            this.faces = faces;
            this.report = report;
            this.hasFace = hasFace;
        }
    }

    /** What the engine is set to detect, as read back by a caller. */
    public static class LiveSettings {
        private final LiveOptions options;

        public LiveSettings(LiveOptions options) {
            this.options = options;
        }

        public LiveOptions getOptions() {
            return options;
        }
    }

    public interface CaptureCallback {
        void onCaptured(CaptureResult captureResult);

        /** Told when the engine stops the preview to take the photo. */
        default void onStopPreview() {
        }
    }

    /** Told about a skin-analysis capture. */
    public interface SkinCaptureCallback {
        /** The photo is taken; the preview may stop. */
        void onImageReady();

        void onCaptureResult(LiveMakeupResult result);
    }

    public interface SettingsCallback {
        void onSettings(LiveSettings settings);

        void onFailed();
    }

    /** Preview size and frame rate a test forces. */
    public static class TestPreviewConfig {
        public final int width;
        public final int height;
        public final int fps;

        public TestPreviewConfig(int width, int height, int fps) {
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }

    /** Zoom steps the camera offers; 0 when it has no zoom. */
    public static class ZoomRange {
        private int max;
        private int zoom;

        public int getMin() {
            return 0;
        }

        public int getMax() {
            return max;
        }

        public void setMax(int max) {
            this.max = max;
            zoom = Math.min(zoom, max);
        }

        public int getZoom() {
            return zoom;
        }

        public void setZoom(int zoom) {
            this.zoom = Math.max(0, Math.min(max, zoom));
        }
    }

    private final CLMakeupLiveFilter liveFilter;
    private final ApplyEffectCtrl applyEffectCtrl;
    private final ZoomRange zoomRange = new ZoomRange();
    private final List<PreviewFrame> frames = new ArrayList<>();
    private Camera camera;
    private int cameraId = -1;
    private int cameraFacing;
    private int cameraApi = -1;
    private PreviewSize previewSize;
    private boolean running = true;
    private boolean debugMode;
    private boolean mirror;
    private boolean hairDyeMode;
    private boolean skinCareMode;
    private boolean beautify;
    private boolean previewEnhanceEnabled;
    private boolean filtersEnabled = true;
    private boolean skinSmoothEnabled;
    private boolean spotRemoval;
    private boolean shadeFinderEnabled;
    private boolean[] detectionFlags = new boolean[4];
    private int effectLevel = -1;
    private int intensity = -1;
    private int smoothLevel;
    private int acneIntensity;
    private Object beautyOption;
    private Object enhanceStrategy;
    private Object performanceConfig;
    private Object previewSetting;
    private TestPreviewConfig testPreviewConfig;
    private ShadeFinderMode shadeFinderMode = ShadeFinderMode.SHADE_FINDER_DISABLED;
    private FunStickerTemplate funSticker;
    private CameraEventListener cameraEventListener;
    private SkinCareCheckListener skinCareCheckListener;
    private int refreshCount;
    private ShadeReport.ReportCallback shadeReportCallback;
    private int previewState;
    private volatile boolean analysisEnabled = true;
    private SkinCare.AnalysisListener analysisListener;

    public LiveMakeupCtrl(ApplyEffectCtrl applyEffectCtrl) {
        this.applyEffectCtrl = applyEffectCtrl;
        this.liveFilter = applyEffectCtrl == null ? new CLMakeupLiveFilter() : applyEffectCtrl.getPipeline().getMakeupFilter();
    }

    /** Whether the engine is held for a capture, a camera change or a refocus: the lock compareAndSetBusy takes. */
    public static boolean isPaused() {
        return BUSY.get();
    }

    /** Holds the engine, or lets it go (the cameras free it for their next capture this way). */
    public static void setPaused(boolean paused) {
        BUSY.set(paused);
    }

    public static boolean isAutoFocusMoving() {
        return autoFocusMoving;
    }

    public static void setAutoFocusMoving(boolean moving) {
        autoFocusMoving = moving;
    }

    public static boolean isBusy() {
        return BUSY.get();
    }

    public static void setBusy(boolean busy) {
        BUSY.set(busy);
    }

    public static boolean compareAndSetBusy(boolean expect, boolean update) {
        return BUSY.compareAndSet(expect, update);
    }

    /** The last captured result image, or null. */
    public static Bitmap getResultBitmap() {
        return resultBitmap;
    }

    public static void clearResultBitmap() {
        resultBitmap = null;
    }

    public ApplyEffectCtrl getApplyEffectCtrl() {
        return applyEffectCtrl;
    }

    public ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyEffect(ApplyEffectCtrl.ApplyEffectInput input) {
        return applyEffectCtrl.applyEffect(input);
    }

    public CLMakeupLiveFilter getLiveFilter() {
        return liveFilter;
    }

    public ZoomRange getZoomRange() {
        return zoomRange;
    }

    public synchronized void setCamera(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
        if (cameraEventListener != null) {
            cameraEventListener.setCamera(camera);
        }
    }

    public synchronized Camera getCamera() {
        return camera;
    }

    public synchronized int getCameraId() {
        return cameraId;
    }

    public synchronized void onCameraStopped() {
        camera = null;
        cameraId = -1;
        frames.clear();
    }

    public void setCameraFacing(int facing) {
        cameraFacing = facing;
    }

    public int getCameraFacing() {
        return cameraFacing;
    }

    public void setCameraApi(int api) {
        cameraApi = api;
    }

    public int getCameraApi() {
        return cameraApi;
    }

    public synchronized void setPreviewSize(Camera.Size size) {
        setPreviewSize(new PreviewSize(size.width, size.height));
    }

    public synchronized void setPreviewSize(PreviewSize size) {
        previewSize = size;
        liveFilter.setFrameSize(size.width, size.height);
    }

    public synchronized PreviewSize getPreviewSize() {
        return previewSize;
    }

    /**
     * Takes a preview frame; while running it is kept as the latest frame (the stand-in draws nothing), and
     * the face in it is reported to the skin analysis, skin check and shade listeners that are set.
     */
    public synchronized void processFrame(PreviewFrame frame) {
        if (!running || frame == null) {
            return;
        }
        frames.clear();
        frames.add(frame);
        liveFilter.setFrameSize(frame.width, frame.height);
        boolean analysing = analysisEnabled && analysisListener != null;
        boolean shading = shadeFinderEnabled && shadeReportCallback != null;
        FaceRegion face = analysing || shading || skinCareCheckListener != null ? FaceRegion.of(argbOf(frame), frame.width, frame.height) : null;
        if (face != null) {
            SkinCare.SkinCareCheckResult check = check(face);
            if (analysing) {
                analysisListener.onSkinCareCheckResult(check);
                analysisListener.onSkinAnalysisReport(analyse(face));
            }
            if (skinCareCheckListener != null) {
                skinCareCheckListener.onSkinCareCheck(check, tilt(face));
            }
            if (shading) {
                ShadeReport report = new ShadeReport();
                report.skin_color = face.colour;
                report.pantone_color = face.colour;
                shadeReportCallback.onReport(report, check, frame);
            }
        }
        if (frame.renderListener != null) {
            frame.renderListener.onFrameRendered(frame);
        }
    }

    public synchronized PreviewFrame getLatestFrame() {
        return frames.isEmpty() ? null : frames.get(frames.size() - 1);
    }

    public synchronized void clearFrames() {
        frames.clear();
    }

    public synchronized void pause() {
        running = false;
    }

    public synchronized void resume() {
        running = true;
    }

    public synchronized boolean isRunningInstance() {
        return running;
    }

    public synchronized void release() {
        running = false;
        frames.clear();
        camera = null;
        cameraEventListener = null;
        skinCareCheckListener = null;
    }

    /** Captures the latest frame as it is; the effects on are the ones the effect state records. */
    public void capture(CaptureCallback callback) {
        capture(callback, new CaptureConfig.Builder().build());
    }

    /** Captures the latest frame as it is, with the face in its middle; the preview stops for the capture. */
    public void capture(CaptureCallback callback, CaptureConfig config) {
        Bitmap bitmap = shoot();
        FaceRegion face = FaceRegion.of(bitmap);
        callback.onStopPreview();
        callback.onCaptured(new CaptureResult(bitmap, !EffectManager.getInstance().getBeautyModes().isEmpty(),
                Collections.<YMKPrimitiveData.Effect>emptyList(), config.isKeepOriginalImage() ? bitmap : null,
                face == null ? null : Collections.singletonList(new FaceData(face.rect))));
    }

    /** Skin-analysis capture of the latest frame: the photo as it is, the face in its middle and the face's report. */
    public void captureSkinAnalysis(SkinCaptureCallback callback, boolean facingBack, boolean keepOriginal,
                                    SkinCare.SkinAnalysisParameters parameters) {
        Bitmap bitmap = shoot();
        FaceRegion face = FaceRegion.of(bitmap);
        callback.onImageReady();
        callback.onCaptureResult(new LiveMakeupResult(bitmap, bitmap, null,
                face == null ? Collections.emptyList() : Collections.singletonList(new FaceData(face.rect)), analyse(face), face != null));
    }

    /**
     * The latest frame as a picture, kept as the result bitmap. Before any frame came, a blank picture
     * of the preview size (none without a camera).
     */
    private Bitmap shoot() {
        PreviewFrame frame = getLatestFrame();
        PreviewSize size = frame != null ? new PreviewSize(frame.width, frame.height) : camera != null ? previewSize : null;
        Bitmap bitmap = size == null || size.width <= 0 || size.height <= 0
                ? null : Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        int[] argb = bitmap == null ? null : argbOf(frame);
        if (argb != null) {
            bitmap.setPixels(argb, 0, size.width, 0, 0, size.width, size.height);
        }
        resultBitmap = bitmap;
        return bitmap;
    }

    /** The frame's NV21 bytes as ARGB pixels; null for no frame or one without its bytes. */
    private static int[] argbOf(PreviewFrame frame) {
        if (frame == null || frame.data == null || frame.width <= 0 || frame.height <= 0 || (frame.width | frame.height) % 2 != 0
                || frame.data.length < frame.width * frame.height * 3 / 2) {
            return null;
        }
        int[] argb = new int[frame.width * frame.height];
        CameraUtils.nv21ToArgb(frame.data, frame.width, frame.height, argb);
        return argb;
    }

    /**
     * The engine's checks of a face it found: inside the circle, frontal while its halves are about as
     * bright as each other, lit by its mean luma.
     */
    private static SkinCare.SkinCareCheckResult check(FaceRegion face) {
        SkinCare.SkinCareCheckResult check = new SkinCare.SkinCareCheckResult();
        check.m_is_face_detected = true;
        check.m_face_area_quality = 3;
        check.m_face_frontal_quality = Math.abs(tilt(face)) < 10F ? 2 : 1;
        check.m_lighting_quality = face.luma < 64 ? 1 : face.luma < 128 ? 2 : 3;
        check.m_naked_eye_quality = 1;
        return check;
    }

    /** How far the face is turned, in degrees, read from how much brighter one half is than the other. */
    private static float tilt(FaceRegion face) {
        return 90F * (face.right - face.left) / Math.max(1, face.right + face.left);
    }

    /**
     * The skin report of a face that passes the checks (empty otherwise): spots and texture from how uneven
     * its brightness is, wrinkles and dark circles from the differences between its halves.
     */
    private static SkinCare.SkinAnalysisReport analyse(FaceRegion face) {
        SkinCare.SkinAnalysisReport report = new SkinCare.SkinAnalysisReport();
        if (face != null && check(face).isPassed()) {
            report.spot_report = score(face.spread);
            report.texture_report = score(face.spread / 2);
            report.wrinkle_report = score(Math.abs(face.left - face.right));
            report.dark_circle_report = score(Math.abs(face.upper - face.lower));
            report.total_score = (report.spot_report + report.texture_report + report.wrinkle_report + report.dark_circle_report) / 4;
            report.skin_age = 20 + (100 - report.total_score) / 2;
        }
        return report;
    }

    private static int score(int flaw) {
        return Math.max(1, Math.min(100, 100 - flaw));
    }

    /** Draws the skin analysis of the parameters on the pixels; the stand-in returns the image as given. */
    public Bitmap renderSkinAnalysis(int width, int height, SkinCare.SkinAnalysisParameters parameters, int[] pixels) {
        if (width <= 0 || height <= 0 || pixels == null) {
            return null;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Acne capture with the camera facing and whether the original is kept; see {@link #capture(com.pf.makeupcam.camera.acne.CaptureCallback)}. */
    public void capture(com.pf.makeupcam.camera.acne.CaptureCallback callback, boolean facingBack, boolean keepOriginal) {
        callback.onImageReady();
        capture(callback);
    }

    /** Skin capture of the latest frame: the photo as it is, the face in its middle and the acne counted on it. */
    public void capture(com.pf.makeupcam.camera.acne.CaptureCallback callback) {
        Bitmap bitmap = shoot();
        FaceRegion face = FaceRegion.of(bitmap);
        callback.onCaptured(new com.pf.makeupcam.camera.acne.CaptureResult(bitmap, bitmap, bitmap, acneOf(bitmap, face), face == null ? null
                : Collections.singletonList(new FaceRect(face.rect.left, face.rect.top, face.rect.right, face.rect.bottom))));
    }

    /**
     * The acne on a face: each patch of touching pixels that stands out from the face is one spot. Redder than the
     * face's mean colour is a pimple; darker than its half of the face (a turned face is lit unevenly), a blackhead
     * when much darker, a pigmented mark otherwise. The grade goes up one for every four spots, to at most 5.
     */
    private static com.pf.makeupcam.camera.acne.AcneResult acneOf(Bitmap bitmap, FaceRegion face) {
        if (face == null) {
            return new com.pf.makeupcam.camera.acne.AcneResult(0, 0, 0, 0);
        }
        int width = face.rect.width();
        int height = face.rect.height();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, face.rect.left, face.rect.top, width, height);
        int redness = redness(face.colour);
        int[] kinds = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int darker = (i % width < width / 2 ? face.left : face.right) - (299 * (c >> 16 & 0xff) + 587 * (c >> 8 & 0xff) + 114 * (c & 0xff)) / 1000;
            kinds[i] = redness(c) - redness > 40 ? 1 : darker > 60 ? 2 : darker > 25 ? 3 : 0;
        }
        int[] spots = new int[4];
        int[] patch = new int[argb.length];
        for (int i = 0; i < kinds.length; i++) {
            int kind = kinds[i];
            if (kind == 0) {
                continue;
            }
            spots[kind]++;
            kinds[i] = 0;
            int size = 0;
            patch[size++] = i;
            while (size > 0) {
                int p = patch[--size];
                int x = p % width;
                for (int q : new int[] {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, p - width, p + width}) {
                    if (q >= 0 && q < kinds.length && kinds[q] == kind) {
                        kinds[q] = 0;
                        patch[size++] = q;
                    }
                }
            }
        }
        return new com.pf.makeupcam.camera.acne.AcneResult(Math.min(5, (spots[1] + spots[2] + spots[3] + 3) / 4), spots[2], spots[1], spots[3]);
    }

    private static int redness(int colour) {
        return (colour >> 16 & 0xff) - ((colour >> 8 & 0xff) + (colour & 0xff)) / 2;
    }

    public void requestLiveSettings(LiveOptions options, Object extra, SettingsCallback callback) {
        callback.onSettings(new LiveSettings(options));
    }

    /** Analyses the captures taken; the stand-in counted their acne when each was taken. */
    public boolean detectAcne(List<?> frames) {
        return frames != null && !frames.isEmpty();
    }

    public ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate template) {
        funSticker = template;
        return Futures.immediateFuture(template);
    }

    public FunStickerTemplate getFunSticker() {
        return funSticker;
    }

    public synchronized void refreshEffects() {
        refreshCount++;
    }

    public synchronized int getRefreshCount() {
        return refreshCount;
    }

    public void resetEffects() {
        EffectManager.getInstance().reset();
        refreshEffects();
    }

    /** Preview state the camera code reports: 0 = stopped, 1 = started. */
    public synchronized void setPreviewState(int state) {
        previewState = state;
    }

    public synchronized int getPreviewState() {
        return previewState;
    }

    /** Switches the skin analysis of preview frames on or off; it starts on. */
    public void setAnalysisEnabled(boolean enabled) {
        analysisEnabled = enabled;
    }

    public boolean isAnalysisEnabled() {
        return analysisEnabled;
    }

    /** Who hears the skin analysis reports of the frames; null stops them. */
    public void setAnalysisListener(SkinCare.AnalysisListener listener) {
        analysisListener = listener;
    }

    public SkinCare.AnalysisListener getAnalysisListener() {
        return analysisListener;
    }

    public void setShadeReportCallback(ShadeReport.ReportCallback callback) {
        shadeReportCallback = callback;
    }

    public ShadeReport.ReportCallback getShadeReportCallback() {
        return shadeReportCallback;
    }

    public void setCameraEventListener(CameraEventListener listener) {
        cameraEventListener = listener;
    }

    public void setSkinCareCheckListener(SkinCareCheckListener listener) {
        skinCareCheckListener = listener;
    }

    public SkinCareCheckListener getSkinCareCheckListener() {
        return skinCareCheckListener;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setHairDyeMode(boolean hairDyeMode) {
        this.hairDyeMode = hairDyeMode;
    }

    public boolean isHairDyeMode() {
        return hairDyeMode;
    }

    public void setSkinCareMode(boolean skinCareMode) {
        this.skinCareMode = skinCareMode;
    }

    public boolean isSkinCareMode() {
        return skinCareMode;
    }

    public void setBeautify(boolean beautify) {
        this.beautify = beautify;
    }

    public boolean isBeautify() {
        return beautify;
    }

    public void setBeautyOption(Object option) {
        beautyOption = option;
    }

    public Object getBeautyOption() {
        return beautyOption;
    }

    public void setSmoothLevel(int level) {
        smoothLevel = level;
    }

    public int getSmoothLevel() {
        return smoothLevel;
    }

    public void setSkinSmoothEnabled(boolean enabled) {
        skinSmoothEnabled = enabled;
    }

    public boolean isSkinSmoothEnabled() {
        return skinSmoothEnabled;
    }

    public void setSpotRemoval(boolean enabled) {
        spotRemoval = enabled;
    }

    public boolean isSpotRemoval() {
        return spotRemoval;
    }

    public void setAcneIntensity(int intensity) {
        acneIntensity = intensity;
    }

    public int getAcneIntensity() {
        return acneIntensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public int getIntensity() {
        return intensity;
    }

    public void setEffectLevel(int level) {
        effectLevel = level;
    }

    public int getEffectLevel() {
        return effectLevel;
    }

    public void setPreviewEnhanceEnabled(boolean enabled) {
        previewEnhanceEnabled = enabled;
    }

    public boolean isPreviewEnhanceEnabled() {
        return previewEnhanceEnabled;
    }

    public void setFiltersEnabled(boolean enabled) {
        filtersEnabled = enabled;
    }

    public boolean isFiltersEnabled() {
        return filtersEnabled;
    }

    /** Face, alignment, skin and eyebrow detection switches, in that order. */
    public void setDetectionFlags(boolean face, boolean alignment, boolean skin, boolean eyebrow) {
        detectionFlags = new boolean[] {face, alignment, skin, eyebrow};
    }

    public boolean[] getDetectionFlags() {
        return detectionFlags.clone();
    }

    public void setEnhanceStrategy(Object strategy) {
        enhanceStrategy = strategy;
    }

    public Object getEnhanceStrategy() {
        return enhanceStrategy;
    }

    public void setPerformanceConfig(Object config) {
        performanceConfig = config;
    }

    public Object getPerformanceConfig() {
        return performanceConfig;
    }

    public void setPreviewSetting(Object setting) {
        previewSetting = setting;
    }

    public Object getPreviewSetting() {
        return previewSetting;
    }

    public void setTestPreviewConfig(TestPreviewConfig config) {
        testPreviewConfig = config;
    }

    public TestPreviewConfig getTestPreviewConfig() {
        return testPreviewConfig;
    }

    public void setShadeFinderMode(ShadeFinderMode mode) {
        shadeFinderMode = mode;
    }

    public ShadeFinderMode getShadeFinderMode() {
        return shadeFinderMode;
    }

    public void setShadeFinderEnabled(boolean enabled) {
        shadeFinderEnabled = enabled;
    }

    public boolean isShadeFinderEnabled() {
        return shadeFinderEnabled;
    }
}
