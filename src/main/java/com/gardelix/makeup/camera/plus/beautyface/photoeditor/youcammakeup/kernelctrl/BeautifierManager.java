/*
 * Applies makeup effects through the Venus engine on a single background executor, then paints
 * accessory layers and an optional watermark onto the result. Preview and commit edits use an
 * apply task that caches a source buffer and keeps both a makeup-only result and an accessory
 * result. Full-image edits use an export task that reloads the image at full size and scales all
 * face data to it. Image changes from StatusManager queue tasks that reset the engine and drop the
 * cached buffers, in order with other work. Progress is polled on a separate handler thread and
 * replayed to subscribers, and onPostExecute reports results to listeners.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.AlignmentData;
import com.cyberlink.youcammakeup.jniproxy.BeautyAdjustment;
import com.cyberlink.youcammakeup.jniproxy.BrowRegions;
import com.cyberlink.youcammakeup.jniproxy.CheekRegions;
import com.cyberlink.youcammakeup.jniproxy.ChinRegions;
import com.cyberlink.youcammakeup.jniproxy.ContourRegions;
import com.cyberlink.youcammakeup.jniproxy.EyeRegions;
import com.cyberlink.youcammakeup.jniproxy.FaceDetectResult;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.FaceRegions;
import com.cyberlink.youcammakeup.jniproxy.FeatureCache;
import com.cyberlink.youcammakeup.jniproxy.HairDyeParams;
import com.cyberlink.youcammakeup.jniproxy.LightParams;
import com.cyberlink.youcammakeup.jniproxy.LipRegions;
import com.cyberlink.youcammakeup.jniproxy.LipStickRegions;
import com.cyberlink.youcammakeup.jniproxy.MakeupCacheData;
import com.cyberlink.youcammakeup.jniproxy.NativeImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.NoseRegions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.core.VenusEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.DatabaseContract;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.MemoryDumper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DevelopSetting;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DevelopSettingProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditBuffers;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditCallback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageEditState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.face.FaceDataUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.EditUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.WatermarkToolbar;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ListenerRegistry;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.DetectedFace;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import w.dialogs.AlertDialog;

/**
 * Runs beautifier tasks on a single worker thread and owns the source and result
 * image buffers that these tasks share.
 */
public final class BeautifierManager implements StatusManager.ImageChangeListener {
    /**
     * Engine handle taken once at class initialisation and shared by all tasks. Calls that need
     * VenusHelper state instead go through VenusHelper.getInstance().
     */
    private static final VenusEngine venusHelper = VenusHelper.getEngine();

    /**
     * Called from notifyListeners during an apply or export task's finish. The argument is the
     * same BeautifierTaskInfo object the task was started with, so callers can match by identity.
     */
    public interface BeautifierListener extends ListenerRegistry.Marker {
        void onBeautifierTaskDone(BeautifierTaskInfo info);
    }

    /**
     * Source image cached between apply tasks. The first task after releaseBuffers loads it, and
     * it is reused until the next image switch or release, so repeated previews skip the load.
     */
    private EngineImageInput srcBuffer;
    /**
     * Makeup-only result of the latest apply task. Each run rebuilds it as a copy of srcBuffer
     * before the engine draws into it.
     */
    private EngineImageInput dstVenusBuffer;
    /**
     * Copy of dstVenusBuffer with accessory layers and the watermark drawn on top.
     * updateViewEngine prefers it when it holds a native image.
     */
    private EngineImageInput dstAccessoryBuffer;
    /**
     * Counts BeautifierApplyTask instances between onPreExecute and finish; export and sample
     * tasks are not counted. Per AsyncTask, both callbacks run on the UI thread.
     */
    private int activeTaskCount;
    /**
     * True while a task is inside applyEffects, and written under the manager lock. While it is
     * set, finish skips the ViewEngine update, so a preview that ends while the next queued task
     * is already applying leaves the view alone.
     */
    private boolean applying;
    /**
     * Image the cached buffers belong to. SwitchImageTask and UpdateImageTask set it on the worker
     * thread; it stays -1 until the first image change.
     */
    private long imageId = -1L;
    /**
     * A single worker thread, so switch, update, release and effect tasks run strictly in
     * submission order and never overlap on the shared buffers.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(ThreadFactories.named("BeautifierManager"));
    /**
     * Looper thread used only for progress polling. It is started in the constructor, and each
     * ProgressAsyncTask builds its Handler on it.
     */
    private final HandlerThread queryProgressThread = new HandlerThread("QueryVenusProgressThread");
    private final ListenerRegistry listeners = new ListenerRegistry();
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    public BeautifierManager() {
        final DebugLog.TraceSection constructMgrTrace = DebugLog.trace("BeautifierManager", " - construct BeautifierManager");

        DebugLog.TraceSection registerSection = DebugLog.trace("BeautifierManager", " - BeautifierManager - StatusManager.getInstance().registerImageIDObserver");
        // From here on, every image change queues a switch task and an update task on the
        // executor.
        StatusManager.getInstance().addImageChangeListener(this);
        registerSection.close();

        // Must start before any ProgressAsyncTask is built, because that constructor takes this
        // thread's looper.
        queryProgressThread.start();

        constructMgrTrace.close();
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialisation
     * guarantees that happens once even with concurrent callers.
     */
    private static class InstanceHolder {
        private static final BeautifierManager INSTANCE = new BeautifierManager();
    }

    public static BeautifierManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addListener(final BeautifierListener listener) {
        listeners.add(BeautifierListener.class, listener);
    }

    public void removeListener(final BeautifierListener listener) {
        listeners.remove(BeautifierListener.class, listener);
    }

    /**
     * Queues SwitchImageTask and then UpdateImageTask behind any pending effect task. The switch
     * drops the cached buffers, so the next apply reloads its source for the new image. Example:
     * with one preview already queued, the executor order becomes preview, switch, update.
     */
    public void onImageIdChanged(final long imageId) {
        new SwitchImageTask().executeOnExecutor(executor, imageId);
        new UpdateImageTask().executeOnExecutor(executor, imageId);
        dirty.set(true);
    }

    @Override
    public void onImageChanged(final long imageId, Object key, UUID session) {
        // The key and session are ignored; only the new id is forwarded.
        onImageIdChanged(imageId);
    }

    /**
     * Runs on the caller's thread. When called from finish, that is the UI thread with the manager
     * lock held.
     */
    private void notifyListeners(final BeautifierTaskInfo info) {
        listeners.forEach(BeautifierListener.class, new ListenerRegistry.Callback<BeautifierListener>() {
                @Override
                public void call(final BeautifierListener listener) {
                    listener.onBeautifierTaskDone(info);
                }
            });
    }

    /**
     * When taskInfo.isFullImage() is true the effect is rendered by the export task against a separately
     * loaded source; otherwise the apply task works on the shared buffers. The returned observable
     * replays the latest progress value to late subscribers.
     */
    public Observable<Integer> applyWithProgress(EditCallback onApplyEffectComplete, BeautifierTaskInfo taskInfo) {
        AbstractBeautifierTask task;
        if (!taskInfo.isFullImage()) {
            task = new BeautifierApplyTask(taskInfo);
        } else {
            task = new BeautifierExportTask(taskInfo);
        }
        // The task waits behind earlier executor work. The observable returned below already holds
        // 0 from the ProgressAsyncTask constructor, so a subscriber sees 0 at once.
        task.executeOnExecutor(executor, onApplyEffectComplete);
        return task.progressObservable();
    }

    public void markDirty() {
        dirty.set(true);
    }

    /**
     * Lets executeEffects and finish read the result buffers of whichever subclass is running. The
     * buffers are read at the time of the call, not when the task was created.
     */
    interface BufferPair {
        EngineImageInput venusBuffer();

        EngineImageInput accessoryBuffer();
    }

    /**
     * Shared flow for the apply and export tasks. doInBackground runs the subclass's applyEffects
     * with progress handling, then attaches the requested result buffer. onPostExecute then
     * publishes to the view and to the listener registry.
     */
    private abstract class AbstractBeautifierTask extends ProgressAsyncTask<Boolean> {
        @SuppressWarnings("ThrowableInstanceNeverThrown")
        private final Throwable creationTrace;

        protected AbstractBeautifierTask(BeautifierTaskInfo info) {
            super(info, queryProgressThread);

            final String trigger = "AbstractBeautifierTask<init>=" + this;
            // Captured at construction, so the log in finish carries the stack that created the
            // task.
            creationTrace = new NotAnError();
            Log.debug("BeautifierManager_#141656", trigger, creationTrace);
        }

        @Override
        protected Boolean doInBackground(EditCallback... onApplyEffectComplete) {
            return executeEffects(onApplyEffectComplete);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            finish(success);
        }

        final Boolean executeEffects(EditCallback... onApplyEffectComplete) {
            DebugLog.TraceSection trace = DebugLog.trace("BeautifierManager", "AbstractBeautifierTask::doInBackground");
            DebugLog.TraceSection applyTrace = DebugLog.trace("BeautifierManager", "AbstractBeautifierTask::apply");
            boolean success = false;
            try {
                // Only the first callback is used. An empty varargs array throws here and is
                // handled like any other failure below, with success left false.
                success = applyEffects(onApplyEffectComplete[0]);
            } catch (Throwable ex) {
                Log.error("BeautifierManager", "Venus failed to apply effect", ex);
                // The subclass may have thrown before clearing applying, so it is reset here;
                // otherwise later preview tasks would stop updating the view.
                synchronized (BeautifierManager.this) {
                    applying = false;
                }
            } finally {
                // Always stops polling and completes the progress stream, so subscribers terminate
                // even on failure. A ReplaySubject ignores the second onComplete that follows
                // runRender's.
                cancelPoll();
                completeProgress();
            }
            applyTrace.close();
            DebugLog.TraceSection prepareBufferWrappersTrace = DebugLog.trace("BeautifierManager", "AbstractBeautifierTask::prepareTaskInfoResultBuffer");
            // Runs even after a failure. The copy is taken from whatever buffers the subclass
            // holds now, before finish may release them.
            attachResultBuffer(taskInfo, getBuffers());
            prepareBufferWrappersTrace.close();
            trace.close();
            return success;
        }

        abstract boolean applyEffects(EditCallback onApplyEffectComplete);

        abstract BufferPair getBuffers();

        /**
         * Prefers the cached photo file named by the current edit state. Otherwise it falls back
         * to the ViewEngine buffer for the current image at scale 1.0 with that image's develop
         * setting. It can return null when both fail, and callers check for that.
         */
        EngineImageInput loadOriginalBuffer() {
            long imageId = StatusManager.getInstance().getImageId();
            ImageEditState editState = KernelAccess.statusManager.getCurrentImageState();
            EngineImageInput originalImg = null;
            // The state, its info and its default name must all be present to build the path; any
            // null goes straight to the ViewEngine fallback.
            if (editState != null && editState.getImageStateInfo() != null && editState.getImageStateInfo().getDefaultName() != null) {
                String path = StatusManager.getCachePhotoPath() + "/" + editState.getImageStateInfo().getDefaultName();
                originalImg = ImageSessionUtils.openImageSession(path, false);
            }
            if (originalImg == null) {
                DevelopSetting developSetting = DevelopSettingProvider.getInstance().getSetting(imageId, true);
                originalImg = ViewEngine.getInstance().getBuffer(imageId, 1.0, developSetting);
            }
            Object beautyMode = StatusManager.getInstance().getBeautyMode();
            String log = "BeautifierManager BeautifierTask doInbackground imageID = " + imageId + ", BeautyMode = " + (beautyMode == null ? "null" : beautyMode) + ", buffer wrapper is null = " + (originalImg == null);
            Log.debug("BeautifierManager", log);
            return originalImg;
        }

        /**
         * Returns the current edit step's buffer, or null when there is none; a null here sends
         * the apply task down its early exit.
         */
        EngineImageInput currentStateBuffer() {
            if (KernelAccess.statusManager.getCurrentImageState().getCurrentStep() != null) {
                return KernelAccess.statusManager.getCurrentImageState().getCurrentStep();
            }
            return null;
        }

        protected void finish(Boolean success) {
            final String trigger = "AbstractBeautifierTask#onPostExecute=" + this + ", success=" + success;
            Log.debug("BeautifierManager_#141656", trigger, creationTrace);

            // Holding the manager lock keeps applying from changing between the check and the
            // ViewEngine write, and orders this notification against other finish calls.
            // Non-preview tasks never touch the view.
            synchronized (BeautifierManager.this) {
                if (!applying && taskInfo.isPreview()) {
                    updateViewEngine(true, getBuffers());
                }
                taskInfo.setSuccess(success);
                notifyListeners(taskInfo);
            }
        }
    }

    /**
     * Renders into the manager-owned buffers. The source is copied into dstVenusBuffer and makeup
     * is applied; the result is copied into dstAccessoryBuffer, where accessories are drawn. Face
     * data the engine changed is pushed to FaceDataUnit and StatusManager.
     */
    private class BeautifierApplyTask extends AbstractBeautifierTask {
        BeautifierApplyTask(BeautifierTaskInfo info) {
            super(info);
        }

        @Override
        boolean applyEffects(EditCallback onApplyEffectComplete) {
            DebugLog.TraceSection trace = DebugLog.trace("BeautifierManager", "BeautifierTask::apply(BeautifierSetting)");

            synchronized (BeautifierManager.this) {
                applying = true;
            }

            DebugLog.TraceSection bufferTrace = DebugLog.trace("BeautifierManager", "get mSrcImageBufferWrapper");
            // Only the first task after releaseBuffers loads a source. isSessionSource picks the
            // current edit step over the original photo.
            if (srcBuffer == null) {
                EngineImageInput newSrcBuffer = null;
                if (taskInfo.isSessionSource()) {
                    newSrcBuffer = currentStateBuffer();
                } else {
                    newSrcBuffer = loadOriginalBuffer();
                }
                // The load runs outside the lock; only the null check and the assignment to
                // srcBuffer are guarded.
                synchronized (BeautifierManager.this) {
                    if (newSrcBuffer == null) {
                        // Without a source image the task ends here and still reports success
                        applying = false;
                        trace.close();
                        return true;
                    }

                    srcBuffer = newSrcBuffer;
                }
            }
            bufferTrace.close();
            // dstVenusBuffer is rebuilt from srcBuffer on every run, so makeup never stacks on an
            // earlier result. The previous buffer is released before it is replaced.
            synchronized (BeautifierManager.this) {
                if (dstVenusBuffer != null) {
                    dstVenusBuffer.release();
                }
                dstVenusBuffer = new EngineImageInput();
                DebugLog.TraceSection bufferWrapperTrace = DebugLog.trace("BeautifierManager", "mDstVenusImageBufferWrapper.createBufferFromImageBuffer(mSrcImageBufferWrapper)");
                dstVenusBuffer.copyFrom(srcBuffer);
                bufferWrapperTrace.close();
            }

            NativeImageBuffer srcBufferNative = srcBuffer.getImageBuffer();
            NativeImageBuffer dstVenusBufferNative = dstVenusBuffer.getImageBuffer();

            // Snapshots of the detection result and eyebrow features before the engine runs. They
            // are compared afterwards to detect point edits made during rendering.
            FaceDetectResult originFaceDetectResult = onApplyEffectComplete.data.getFeaturePoints();
            FaceDataUnit.FaceFeaturePair beforeFeatureXYZ = VenusHelper.getInstance().getEyebrowFeatures();
            DebugLog.TraceSection handleAlignment = DebugLog.trace("BeautifierManager", "handleProjectAlignmentDataBack");
            // Alignment must come before applyMakeup because it rewrites the face data the engine
            // reads.
            handleAlignment(srcBufferNative, onApplyEffectComplete.data);
            handleAlignment.close();

            boolean hasPersonalColor = onApplyEffectComplete.data.hasPersonalColor();
            // Apply makeup
            boolean success;
            // The VenusHelper lock keeps this render and its progress counter apart from other
            // users of that lock. Polling starts in resetProgress and stops as soon as the engine
            // returns.
            synchronized (VenusHelper.getInstance().lock) {
                resetProgress();
                DebugLog.TraceSection venusTrace = DebugLog.trace("BeautifierManager", "VENUS_PROXY.GetMakeupImage");
                success = venusHelper.applyMakeup(srcBufferNative, dstVenusBufferNative, onApplyEffectComplete.data);
                venusTrace.close();
                cancelPoll();
            }
            // Read again after the call, because applyMakeup may have updated the points in data.
            // This new result is cached in FaceDataUnit as the engine's feature points.
            FaceDetectResult originChangeToNewFaceDetectResult = onApplyEffectComplete.data.getFeaturePoints();
            FaceDataUnit.cacheEngineFeaturePoints(originChangeToNewFaceDetectResult);
            // The makeup cache is only written back when the task info asks for it, the callback
            // data reports isBeautyAdjustmentEnabled(), and getMakeupCache() is present. The extra
            // adjustment and feature caches are kept only when personal colour was set before the
            // call.
            if (taskInfo.isCommit() && onApplyEffectComplete.data.isBeautyAdjustmentEnabled() && onApplyEffectComplete.data.getMakeupCache() != null) {
                MakeupCacheData makeupCacheData = new MakeupCacheData();
                onApplyEffectComplete.data.readMakeupCache(makeupCacheData);
                VenusHelper.getInstance().setMakeupCache(makeupCacheData);
                if (hasPersonalColor) {
                    BeautyAdjustment beautyAdjustment = new BeautyAdjustment();
                    onApplyEffectComplete.data.readBeautyAdjustment(beautyAdjustment);
                    VenusHelper.getInstance().setBeautyAdjustment(beautyAdjustment);
                    FeatureCache featureCache = new FeatureCache();
                    onApplyEffectComplete.data.readFeatureCache(featureCache);
                    VenusHelper.getInstance().setFeatureCache(featureCache);
                }
                if (onApplyEffectComplete.data.getMakeupCacheMode() == BeautyMode.WIG.getMakeupCacheMode()) {
                    VenusHelper.getInstance().resetWig();
                }
            }
            FaceDataUnit.FaceFeaturePair afterFeatureXYZ = VenusHelper.getInstance().getEyebrowFeatures();
            FaceDataUnit.cacheFeaturePair(afterFeatureXYZ);
            taskInfo.setFaceChanged(onApplyEffectComplete.data.isFaceChanged());

            // Releases the native handle taken from getImageBuffer above. dstVenusBuffer itself
            // remains the manager's makeup-only result.
            dstVenusBufferNative.release();

            // Accessories are drawn on a separate copy, so dstVenusBuffer keeps the plain makeup
            // result for ResultBufferType.VENUS requests.
            synchronized (BeautifierManager.this) {
                if (dstAccessoryBuffer != null) {
                    dstAccessoryBuffer.release();
                }
                dstAccessoryBuffer = new EngineImageInput();
                DebugLog.TraceSection bufferWrapperTrace = DebugLog.trace("BeautifierManager", "mDstAccessoryImageBufferWrapper.createBufferFromImageBuffer(mDstVenusImageBufferWrapper)");
                dstAccessoryBuffer.copyFrom(dstVenusBuffer);
                bufferWrapperTrace.close();
            }

            DebugLog.TraceSection renderTrace = DebugLog.trace("BeautifierManager", "renderAccessories");
            // A strength of 1.0 leaves layer sizes unchanged, unlike the export task, which passes
            // its scale factor.
            runRender(dstAccessoryBuffer, onApplyEffectComplete, 1.0f);
            renderTrace.close();

            // Update feature points to data store
            final boolean originFaceDetectResultChanged = !originFaceDetectResult.isSameAs(originChangeToNewFaceDetectResult);
            final boolean eyeBrowPointChanged = !beforeFeatureXYZ.equals(afterFeatureXYZ);
            Log.debug("BeautifierManager", "eyebrow3dEditPointsChanged: " + eyeBrowPointChanged);
            if (originFaceDetectResultChanged || eyeBrowPointChanged) {
                StatusManager.getInstance().notifyFaceDetected(originChangeToNewFaceDetectResult, afterFeatureXYZ, taskInfo);
            }

            // Cleared here on the normal path. The early return clears it itself, and
            // executeEffects clears it after an exception.
            synchronized (BeautifierManager.this) {
                applying = false;
            }

            trace.close();

            return success;
        }

        /**
         * With taskInfo.isImageUpdate() the whole detection result is replaced by the aligned one. Otherwise
         * alignment runs only when the data asks for it, and just the two fields copied below come
         * from the aligned result.
         */
        private void handleAlignment(NativeImageBuffer sourceBufferNative, AlignmentData originFaceData) {
            if (taskInfo.isImageUpdate()) {
                FaceDetectResult computeAlignedFacePoints = computeAlignedPoints(sourceBufferNative, originFaceData);

                originFaceData.setFaceData(originFaceData.getFaceRect(), computeAlignedFacePoints, originFaceData.getLipstickRegions(), originFaceData.getLipglossRegions());

                FaceDataUnit.cacheUiFeaturePoints(computeAlignedFacePoints);
            } else {
                // Example: for a rotated image with isImageUpdate false, the original points are
                // kept except the first and second regions, which come from the aligned result.
                if (needsAlignment(originFaceData)) {
                    FaceDetectResult alignedFacePoints = new FaceDetectResult(originFaceData.getFeaturePoints());
                    FaceDetectResult computeAlignedFacePoints = computeAlignedPoints(sourceBufferNative, originFaceData);
                    alignedFacePoints.setFirstRegions(computeAlignedFacePoints.getFirstRegions());
                    alignedFacePoints.setSecondRegions(computeAlignedFacePoints.getSecondRegions());
                    originFaceData.setFaceData(originFaceData.getFaceRect(), alignedFacePoints, originFaceData.getLipstickRegions(), originFaceData.getLipglossRegions());
                }
            }
        }

        /**
         * Aligns a copy of the data, so originFaceData is untouched until the caller decides what
         * to take. The engine also receives the cached engine feature pair from FaceDataUnit.
         */
        private FaceDetectResult computeAlignedPoints(NativeImageBuffer sourceBufferNative, AlignmentData originFaceData) {
            AlignmentData outAlignmentData = new AlignmentData(originFaceData);
            FaceDataUnit.FeaturePoints originXYZ = FaceDataUnit.FeatureCache.getEngineFeatures();
            venusHelper.alignFace(sourceBufferNative, outAlignmentData, originXYZ.getFirst(), originXYZ.getSecond());
            return new FaceDetectResult(outAlignmentData.getFeaturePoints());
        }

        private boolean needsAlignment(AlignmentData alignmentData) {
            return alignmentData.isImageRotated() || alignmentData.isImageResized();
        }

        @Override
        final BufferPair getBuffers() {
            // The fields are read when each method is called, so after releaseBuffers both can
            // return null.
            return new BufferPair() {
                @Override
                public EngineImageInput venusBuffer() {
                    return dstVenusBuffer;
                }

                @Override
                public EngineImageInput accessoryBuffer() {
                    return dstAccessoryBuffer;
                }
            };
        }

        @Override
        protected void onPreExecute() {
            // Incremented when the task is submitted and decremented in finish, so hasRunningTasks
            // covers the span from queuing to delivery.
            ++activeTaskCount;
        }

        @Override
        protected void finish(Boolean success) {
            // Decrements before super.finish, so listeners already see this task as no longer
            // running.
            --activeTaskCount;
            super.finish(success);
        }
    }

    /**
     * Renders the edit onto the full-size image. srcBuffer supplies only the preview size, and all
     * face geometry is scaled from it to the loaded image before applyMakeup. The task owns its
     * buffers and releases them in finish.
     */
    private class BeautifierExportTask extends AbstractBeautifierTask {
        /**
         * Set by an OutOfMemoryError, or by any throwable during a manual apply. finish then logs
         * it and shows the low-memory dialog.
         */
        private Throwable error;
        private EngineImageInput appliedBuffer;
        private EngineImageInput dstBuffer;
        private EngineImageInput accessoryBuffer;

        BeautifierExportTask(BeautifierTaskInfo info) {
            super(info);
        }

        /**
         * Scales the rectangle in place from srcBuffer size to appliedBuffer size, truncating each
         * edge. Example: a source 1000 wide and an applied image 3000 wide give 3.0, so left 117
         * becomes 351. A 0.75 factor turns 117 into 87, because 87.75 truncates.
         */
        private void scaleFaceRect(final FaceRect faceRect) {
            long nSrcImgWidth = srcBuffer.getWidth();
            long nSrcImgHeight = srcBuffer.getHeight();

            long nScaledImgWidth = appliedBuffer.getWidth();
            long nScaledImgHeight = appliedBuffer.getHeight();

            float fScaleX = (float) nScaledImgWidth / (float) nSrcImgWidth;
            float fScaleY = (float) nScaledImgHeight / (float) nSrcImgHeight;
            faceRect.setLeft((int) (faceRect.getLeft() * fScaleX));
            faceRect.setTop((int) (faceRect.getTop() * fScaleY));
            faceRect.setRight((int) (faceRect.getRight() * fScaleX));
            faceRect.setBottom((int) (faceRect.getBottom() * fScaleY));
        }

        /**
         * Recomputes the same factors as scaleFaceRect and rescales twelve region groups of
         * faceData through the scaleRegions overloads. It needs both srcBuffer and appliedBuffer
         * set.
         */
        private void scaleFacePoints(final FaceDetectResult faceData) {
            long nSrcImgWidth = srcBuffer.getWidth();
            long nSrcImgHeight = srcBuffer.getHeight();

            long nScaledImgWidth = appliedBuffer.getWidth();
            long nScaledImgHeight = appliedBuffer.getHeight();

            float fScaleX = (float) nScaledImgWidth / (float) nSrcImgWidth;
            float fScaleY = (float) nScaledImgHeight / (float) nSrcImgHeight;

            faceData.setLeftEye(scaleRegions(faceData.getLeftEye(), fScaleX, fScaleY));
            faceData.setRightEye(scaleRegions(faceData.getRightEye(), fScaleX, fScaleY));
            faceData.setFace(scaleRegions(faceData.getFace(), fScaleX, fScaleY));
            faceData.setNose(scaleRegions(faceData.getNose(), fScaleX, fScaleY));
            faceData.setLeftBrow(scaleRegions(faceData.getLeftBrow(), fScaleX, fScaleY));
            faceData.setRightBrow(scaleRegions(faceData.getRightBrow(), fScaleX, fScaleY));
            faceData.setChin(scaleRegions(faceData.getChin(), fScaleX, fScaleY));
            faceData.setLeftCheek(scaleRegions(faceData.getLeftCheek(), fScaleX, fScaleY));
            faceData.setRightCheek(scaleRegions(faceData.getRightCheek(), fScaleX, fScaleY));
            faceData.setFirstRegions(scaleRegions(faceData.getFirstRegions(), fScaleX, fScaleY));
            faceData.setSecondRegions(scaleRegions(faceData.getSecondRegions(), fScaleX, fScaleY));
            faceData.setContour(scaleRegions(faceData.getContour(), fScaleX, fScaleY));
        }

        /**
         * Each scaleRegions overload multiplies x by fScaleX and y by fScaleY for a fixed set of
         * points, edits in place and returns the same object; the order of the points does not
         * matter. Cheek regions use points 0 to 4.
         */
        private CheekRegions scaleRegions(CheekRegions cheekRegions, float fScaleX, float fScaleY) {
            cheekRegions.getPoint(4).setX(cheekRegions.getPoint(4).getX() * fScaleX);
            cheekRegions.getPoint(4).setY(cheekRegions.getPoint(4).getY() * fScaleY);

            cheekRegions.getPoint(0).setX(cheekRegions.getPoint(0).getX() * fScaleX);
            cheekRegions.getPoint(0).setY(cheekRegions.getPoint(0).getY() * fScaleY);

            cheekRegions.getPoint(1).setX(cheekRegions.getPoint(1).getX() * fScaleX);
            cheekRegions.getPoint(1).setY(cheekRegions.getPoint(1).getY() * fScaleY);

            cheekRegions.getPoint(2).setX(cheekRegions.getPoint(2).getX() * fScaleX);
            cheekRegions.getPoint(2).setY(cheekRegions.getPoint(2).getY() * fScaleY);

            cheekRegions.getPoint(3).setX(cheekRegions.getPoint(3).getX() * fScaleX);
            cheekRegions.getPoint(3).setY(cheekRegions.getPoint(3).getY() * fScaleY);

            return cheekRegions;
        }

        /**
         * Eye regions: points 0 to 4, edited in place.
         */
        private EyeRegions scaleRegions(EyeRegions eyeRegions, float fScaleX, float fScaleY) {
            eyeRegions.getPoint(1).setX(eyeRegions.getPoint(1).getX() * fScaleX);
            eyeRegions.getPoint(1).setY(eyeRegions.getPoint(1).getY() * fScaleY);

            eyeRegions.getPoint(3).setX(eyeRegions.getPoint(3).getX() * fScaleX);
            eyeRegions.getPoint(3).setY(eyeRegions.getPoint(3).getY() * fScaleY);

            eyeRegions.getPoint(0).setX(eyeRegions.getPoint(0).getX() * fScaleX);
            eyeRegions.getPoint(0).setY(eyeRegions.getPoint(0).getY() * fScaleY);

            eyeRegions.getPoint(2).setX(eyeRegions.getPoint(2).getX() * fScaleX);
            eyeRegions.getPoint(2).setY(eyeRegions.getPoint(2).getY() * fScaleY);

            eyeRegions.getPoint(4).setX(eyeRegions.getPoint(4).getX() * fScaleX);
            eyeRegions.getPoint(4).setY(eyeRegions.getPoint(4).getY() * fScaleY);

            return eyeRegions;
        }

        /**
         * Face regions: all sixteen points, 0 through 15, edited in place.
         */
        private FaceRegions scaleRegions(FaceRegions faceRegions, float fScaleX, float fScaleY) {
            faceRegions.getPoint(0).setX(faceRegions.getPoint(0).getX() * fScaleX);
            faceRegions.getPoint(0).setY(faceRegions.getPoint(0).getY() * fScaleY);

            faceRegions.getPoint(3).setX(faceRegions.getPoint(3).getX() * fScaleX);
            faceRegions.getPoint(3).setY(faceRegions.getPoint(3).getY() * fScaleY);

            faceRegions.getPoint(1).setX(faceRegions.getPoint(1).getX() * fScaleX);
            faceRegions.getPoint(1).setY(faceRegions.getPoint(1).getY() * fScaleY);

            faceRegions.getPoint(6).setX(faceRegions.getPoint(6).getX() * fScaleX);
            faceRegions.getPoint(6).setY(faceRegions.getPoint(6).getY() * fScaleY);

            faceRegions.getPoint(7).setX(faceRegions.getPoint(7).getX() * fScaleX);
            faceRegions.getPoint(7).setY(faceRegions.getPoint(7).getY() * fScaleY);

            faceRegions.getPoint(8).setX(faceRegions.getPoint(8).getX() * fScaleX);
            faceRegions.getPoint(8).setY(faceRegions.getPoint(8).getY() * fScaleY);

            faceRegions.getPoint(9).setX(faceRegions.getPoint(9).getX() * fScaleX);
            faceRegions.getPoint(9).setY(faceRegions.getPoint(9).getY() * fScaleY);

            faceRegions.getPoint(2).setX(faceRegions.getPoint(2).getX() * fScaleX);
            faceRegions.getPoint(2).setY(faceRegions.getPoint(2).getY() * fScaleY);

            faceRegions.getPoint(4).setX(faceRegions.getPoint(4).getX() * fScaleX);
            faceRegions.getPoint(4).setY(faceRegions.getPoint(4).getY() * fScaleY);

            faceRegions.getPoint(5).setX(faceRegions.getPoint(5).getX() * fScaleX);
            faceRegions.getPoint(5).setY(faceRegions.getPoint(5).getY() * fScaleY);

            faceRegions.getPoint(15).setX(faceRegions.getPoint(15).getX() * fScaleX);
            faceRegions.getPoint(15).setY(faceRegions.getPoint(15).getY() * fScaleY);

            faceRegions.getPoint(14).setX(faceRegions.getPoint(14).getX() * fScaleX);
            faceRegions.getPoint(14).setY(faceRegions.getPoint(14).getY() * fScaleY);

            faceRegions.getPoint(13).setX(faceRegions.getPoint(13).getX() * fScaleX);
            faceRegions.getPoint(13).setY(faceRegions.getPoint(13).getY() * fScaleY);

            faceRegions.getPoint(12).setX(faceRegions.getPoint(12).getX() * fScaleX);
            faceRegions.getPoint(12).setY(faceRegions.getPoint(12).getY() * fScaleY);

            faceRegions.getPoint(11).setX(faceRegions.getPoint(11).getX() * fScaleX);
            faceRegions.getPoint(11).setY(faceRegions.getPoint(11).getY() * fScaleY);

            faceRegions.getPoint(10).setX(faceRegions.getPoint(10).getX() * fScaleX);
            faceRegions.getPoint(10).setY(faceRegions.getPoint(10).getY() * fScaleY);

            return faceRegions;
        }

        /**
         * Brow regions: points 0 and 1 only.
         */
        private BrowRegions scaleRegions(BrowRegions brows, float fScaleX, float fScaleY) {
            brows.getPoint(0).setX(brows.getPoint(0).getX() * fScaleX);
            brows.getPoint(0).setY(brows.getPoint(0).getY() * fScaleY);

            brows.getPoint(1).setX(brows.getPoint(1).getX() * fScaleX);
            brows.getPoint(1).setY(brows.getPoint(1).getY() * fScaleY);

            return brows;
        }

        /**
         * Nose regions: point 0 only.
         */
        private NoseRegions scaleRegions(NoseRegions noseRegionsRegions, float fScaleX, float fScaleY) {
            noseRegionsRegions.getPoint(0).setX(noseRegionsRegions.getPoint(0).getX() * fScaleX);
            noseRegionsRegions.getPoint(0).setY(noseRegionsRegions.getPoint(0).getY() * fScaleY);

            return noseRegionsRegions;
        }

        /**
         * Unlike the other overloads, this one builds a new ContourRegions holding only the scaled
         * points 0 and 1, and leaves the input unchanged.
         */
        private ContourRegions scaleRegions(ContourRegions ctRegionsRegions, float fScaleX, float fScaleY) {
            ContourRegions ctRegions = new ContourRegions();

            ctRegions.getPoint(0).setX(ctRegionsRegions.getPoint(0).getX() * fScaleX);
            ctRegions.getPoint(0).setY(ctRegionsRegions.getPoint(0).getY() * fScaleY);

            ctRegions.getPoint(1).setX(ctRegionsRegions.getPoint(1).getX() * fScaleX);
            ctRegions.getPoint(1).setY(ctRegionsRegions.getPoint(1).getY() * fScaleY);

            return ctRegions;
        }

        /**
         * Points 0 to 3. Also used for the two lip reshape region sets.
         */
        private LipStickRegions scaleRegions(LipStickRegions lipStickRegions, float fScaleX, float fScaleY) {
            lipStickRegions.getPoint(0).setX(lipStickRegions.getPoint(0).getX() * fScaleX);
            lipStickRegions.getPoint(0).setY(lipStickRegions.getPoint(0).getY() * fScaleY);

            lipStickRegions.getPoint(2).setX(lipStickRegions.getPoint(2).getX() * fScaleX);
            lipStickRegions.getPoint(2).setY(lipStickRegions.getPoint(2).getY() * fScaleY);

            lipStickRegions.getPoint(1).setX(lipStickRegions.getPoint(1).getX() * fScaleX);
            lipStickRegions.getPoint(1).setY(lipStickRegions.getPoint(1).getY() * fScaleY);

            lipStickRegions.getPoint(3).setX(lipStickRegions.getPoint(3).getX() * fScaleX);
            lipStickRegions.getPoint(3).setY(lipStickRegions.getPoint(3).getY() * fScaleY);

            return lipStickRegions;
        }

        /**
         * Chin regions: points 0 to 2.
         */
        private ChinRegions scaleRegions(ChinRegions chinRegions, float fScaleX, float fScaleY) {
            chinRegions.getPoint(1).setX(chinRegions.getPoint(1).getX() * fScaleX);
            chinRegions.getPoint(1).setY(chinRegions.getPoint(1).getY() * fScaleY);

            chinRegions.getPoint(0).setX(chinRegions.getPoint(0).getX() * fScaleX);
            chinRegions.getPoint(0).setY(chinRegions.getPoint(0).getY() * fScaleY);

            chinRegions.getPoint(2).setX(chinRegions.getPoint(2).getX() * fScaleX);
            chinRegions.getPoint(2).setY(chinRegions.getPoint(2).getY() * fScaleY);

            return chinRegions;
        }

        /**
         * The only overload that accepts null. It returns null in that case, and setFaceData then
         * receives the null as is.
         */
        private LipRegions scaleRegions(LipRegions lipRegions, float fScaleX, float fScaleY) {
            if (lipRegions == null) {
                return null;
            }
            lipRegions.getPoint(0).setX(lipRegions.getPoint(0).getX() * fScaleX);
            lipRegions.getPoint(0).setY(lipRegions.getPoint(0).getY() * fScaleY);

            lipRegions.getPoint(1).setX(lipRegions.getPoint(1).getX() * fScaleX);
            lipRegions.getPoint(1).setY(lipRegions.getPoint(1).getY() * fScaleY);

            lipRegions.getPoint(2).setX(lipRegions.getPoint(2).getX() * fScaleX);
            lipRegions.getPoint(2).setY(lipRegions.getPoint(2).getY() * fScaleY);

            lipRegions.getPoint(3).setX(lipRegions.getPoint(3).getX() * fScaleX);
            lipRegions.getPoint(3).setY(lipRegions.getPoint(3).getY() * fScaleY);

            lipRegions.getPoint(4).setX(lipRegions.getPoint(4).getX() * fScaleX);
            lipRegions.getPoint(4).setY(lipRegions.getPoint(4).getY() * fScaleY);

            lipRegions.getPoint(5).setX(lipRegions.getPoint(5).getX() * fScaleX);
            lipRegions.getPoint(5).setY(lipRegions.getPoint(5).getY() * fScaleY);

            return lipRegions;
        }

        /**
         * Prefers the large photo file for the image's state. Without state info, or when that
         * file is missing, it asks ViewEngine: getImage for imageID -20, otherwise getBuffer at
         * scale 1.0 with no develop setting.
         */
        private EngineImageInput loadSourceBuffer(long imageID) {
            long shellImageID = imageID;
            ImageStateInfo imageStateInfo = StatusManager.getInstance().getOrCreateImageState(shellImageID).getImageStateInfo();
            String path = "";
            if (imageStateInfo != null) {
                path = StatusManager.getLargePhotoPath() + "/" + imageStateInfo.getDefaultName();
            }
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                return ImageSessionUtils.openImageSession(path, false);
            } else {
                return imageID == -20 ? ViewEngine.getInstance().getImage(imageID) : ViewEngine.getInstance().getBuffer(imageID, 1.0, null);
            }

        }

        @Override
        boolean applyEffects(EditCallback onApplyEffectComplete) {
            boolean success = false;
            try {
                // Export-in-progress is set for the duration of the render. The tail of the method
                // and both catch paths clear it.
                PreferenceHelper.setExportInProgress(true);
                synchronized (BeautifierManager.this) {
                    applying = true;
                }
                // srcBuffer is needed here only for its size. It is reloaded if an image switch
                // dropped it, and the export returns false when it cannot be loaded.
                if (srcBuffer == null) {
                    EngineImageInput newSrcBuffer = loadOriginalBuffer();
                    synchronized (BeautifierManager.this) {
                        if (newSrcBuffer != null) {
                            srcBuffer = newSrcBuffer;
                        }
                    }
                }
                if (srcBuffer == null) {
                    synchronized (BeautifierManager.this) {
                        applying = false;
                    }
                    return false;
                }

                if (appliedBuffer != null) {
                    appliedBuffer.release();
                    appliedBuffer = null;
                }

                EngineImageInput originalImg = null;

                long imageID = StatusManager.getInstance().getImageId();
                // The full-resolution image that actually receives the makeup. It is copied into
                // appliedBuffer, and the loaded original is then released.
                originalImg = loadSourceBuffer(imageID);

                if (originalImg == null) {
                    synchronized (BeautifierManager.this) {
                        applying = false;
                    }
                    return false;
                }

                synchronized (BeautifierManager.this) {
                    appliedBuffer = new EngineImageInput();
                    appliedBuffer.copyFrom(originalImg);
                }

                originalImg.release();

                NativeImageBuffer appliedBufferNative = appliedBuffer.getImageBuffer();

                long nSrcImgWidth = srcBuffer.getWidth();
                long nSrcImgHeight = srcBuffer.getHeight();

                long nScaledImgWidth = appliedBuffer.getWidth();
                long nScaledImgHeight = appliedBuffer.getHeight();

                // Example: a 1080x1440 preview source and a 3024x4032 image give fScaleX = fScaleY
                // = 2.8.
                float fScaleX = (float) nScaledImgWidth / (float) nSrcImgWidth;
                float fScaleY = (float) nScaledImgHeight / (float) nSrcImgHeight;

                // The points and rectangle are scaled on copies, while the lip regions are scaled
                // in place. setFaceData then swaps the scaled versions into the callback data, so
                // from here on it describes the full-size image.
                FaceDetectResult faceData = onApplyEffectComplete.data.getFeaturePoints();
                FaceDetectResult scaledFaceData = new FaceDetectResult(faceData);
                scaleFacePoints(scaledFaceData);

                FaceRect currentFaceRect = onApplyEffectComplete.data.getFaceRect();
                FaceRect scaledFaceRect = new FaceRect(currentFaceRect);
                scaleFaceRect(scaledFaceRect);

                LipRegions scaledLipRegionsLipstick = null;
                LipRegions scaledLipRegionsLipgloss = null;

                scaledLipRegionsLipstick = scaleRegions(onApplyEffectComplete.data.getLipstickRegions(), fScaleX, fScaleY);
                scaledLipRegionsLipgloss = scaleRegions(onApplyEffectComplete.data.getLipglossRegions(), fScaleX, fScaleY);

                onApplyEffectComplete.data.setFaceData(scaledFaceRect, scaledFaceData, scaledLipRegionsLipstick, scaledLipRegionsLipgloss);

                // Only the random seed is scaled, by fScaleX, then truncated: seed 10 at scale 2.8
                // becomes 28. The other hair dye settings are passed back unchanged.
                if (onApplyEffectComplete.data.isHairDyeEnabled()) {
                    int mode = onApplyEffectComplete.data.getHairDyeMode();
                    float intensity = onApplyEffectComplete.data.getHairDyeIntensity();
                    int randomSeed = onApplyEffectComplete.data.getHairDyeRandomSeed();
                    LightParams lightParams = onApplyEffectComplete.data.getLightParams();
                    HairDyeParams hairDyeParams1 = onApplyEffectComplete.data.getHairDyeParams();
                    HairDyeParams hairDyeParams2 = onApplyEffectComplete.data.getSecondHairDyeParams();
                    onApplyEffectComplete.data.setHairDye(mode, intensity, (int) (randomSeed * fScaleX), lightParams, hairDyeParams1, hairDyeParams2);
                }

                // updateBeautyAdjustment refreshes the stored values before they are read back,
                // and only the scale field is multiplied by fScaleX.
                if (onApplyEffectComplete.data.isBeautyAdjustmentEnabled()) {
                    BeautyAdjustment baScaled = new BeautyAdjustment();
                    onApplyEffectComplete.data.updateBeautyAdjustment();
                    onApplyEffectComplete.data.readBeautyAdjustment(baScaled);
                    baScaled.setScale(baScaled.getScale() * fScaleX);
                    onApplyEffectComplete.data.setBeautyAdjustment(baScaled);
                }

                // Both lip reshape region sets are read into fresh objects, scaled in place and
                // written back together.
                if (onApplyEffectComplete.data.isLipReshapeEnabled()) {
                    LipStickRegions lipRegionsScaled = new LipStickRegions();
                    LipStickRegions lipRegionsScaledOverTrans = new LipStickRegions();
                    onApplyEffectComplete.data.readLipReshapeRegions(lipRegionsScaled, lipRegionsScaledOverTrans);
                    lipRegionsScaled = scaleRegions(lipRegionsScaled, fScaleX, fScaleY);
                    lipRegionsScaledOverTrans = scaleRegions(lipRegionsScaledOverTrans, fScaleX, fScaleY);
                    onApplyEffectComplete.data.setLipReshapeRegions(lipRegionsScaled, lipRegionsScaledOverTrans);
                }

                venusHelper.clearCache();

                // The hair mask is built at the full-size dimensions, truncated to int. It is
                // released asynchronously after rendering.
                if (onApplyEffectComplete.data.isHairMaskRequired()) {
                    VenusHelper.getInstance().prepareHairMask((int) nScaledImgWidth, (int) nScaledImgHeight);
                }

                synchronized (BeautifierManager.this) {
                    // Releases the manager's cached preview buffers, srcBuffer included, before
                    // the full-size copy is made. This is why the scale factors were computed
                    // above while srcBuffer still existed; the next apply task will reload its
                    // source.
                    releaseBuffers();

                    if (dstBuffer != null) {
                        dstBuffer.release();
                    }
                    MemoryDumper.dump();
                    dstBuffer = new EngineImageInput();

                    dstBuffer.copyFrom(appliedBuffer);
                }

                NativeImageBuffer dstBufferNative = dstBuffer.getImageBuffer();
                resetProgress();
                // Polling runs from resetProgress until cancelPoll is called after the engine
                // returns.
                success = venusHelper.applyMakeup(appliedBufferNative, dstBufferNative, onApplyEffectComplete.data);

                cancelPoll();
                venusHelper.clearCache();
                dstBufferNative.release();
                if (appliedBuffer != null) {
                    appliedBuffer.release();
                    appliedBuffer = null;
                }

                // accessoryBuffer gets a copy of the result, after which dstBuffer is released and
                // nulled. accessoryBuffer is then the only result this task holds, so a VENUS
                // result request finds no venus buffer.
                synchronized (BeautifierManager.this) {
                    if (accessoryBuffer != null) {
                        accessoryBuffer.release();
                    }
                    accessoryBuffer = new EngineImageInput();
                    accessoryBuffer.copyFrom(dstBuffer);
                }

                if (dstBuffer != null) {
                    dstBuffer.release();
                    dstBuffer = null;
                }

                // Passing fScaleX as the strength enlarges non-cached accessory layers to match
                // the image: a layer of size 40 at scale 2.8 is drawn at 112.
                runRender(accessoryBuffer, onApplyEffectComplete, fScaleX);

                if (onApplyEffectComplete.data.isHairMaskRequired()) {
                    // The release completion is ignored, and any error goes to the shared error
                    // consumer.
                    VenusHelper.getInstance().releaseHairMask().subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER);
                }
            } catch (OutOfMemoryError e) {
                error = e;
                synchronized (BeautifierManager.this) {
                    applying = false;
                }
                PreferenceHelper.setExportInProgress(false);
                return false;
            } catch (Throwable ex) {
                // Outside a manual apply, the throwable is swallowed and the method continues at
                // the tail, returning whatever success held when it was thrown.
                if (taskInfo.isManualApply()) {
                    error = ex;
                    synchronized (BeautifierManager.this) {
                        applying = false;
                    }
                    PreferenceHelper.setExportInProgress(false);
                    return false;
                }
            } finally {
                cancelPoll();
                completeProgress();
            }

            synchronized (BeautifierManager.this) {
                applying = false;
            }
            MemoryDumper.dump();
            PreferenceHelper.setExportInProgress(false);
            return success;
        }

        @Override
        BufferPair getBuffers() {
            return new BufferPair() {
                @Override
                public EngineImageInput venusBuffer() {
                    return dstBuffer;
                }

                @Override
                public EngineImageInput accessoryBuffer() {
                    return accessoryBuffer;
                }
            };
        }

        @Override
        protected void finish(Boolean success) {
            // The dialog appears for any recorded error, not only OutOfMemoryError. Temporary
            // buffers are released before super.finish notifies listeners.
            if (error != null) {
                Log.error("BeautifierManager", "BeautifierExportTask", error);
                showOutOfMemoryDialog();
            }
            releaseTempBuffers();
            super.finish(success);
        }

        private void showOutOfMemoryDialog() {
            Activity editActivity = Globals.getInstance().getActivity(Globals.ActivityType.EditView);
            // The dialog is shown only when Globals still holds the edit view activity; otherwise
            // the error is only logged.
            if (editActivity != null) {
                new AlertDialog.Builder(editActivity)
                        .withDefaultStyle()
                        .setPositiveButton(R.string.dialog_Ok)
                        .setMessage(R.string.memory_low_cannot_apply)
                        .show();
            }
        }

        private void releaseTempBuffers() {
            // Releases whichever of the three task buffers are still set.
            for (EngineImageInput buffer : Arrays.asList(appliedBuffer, dstBuffer, accessoryBuffer)) {
                if (buffer != null) {
                    buffer.release();
                }
            }
        }
    }

    private interface BitmapRenderer {
        void draw(Bitmap canvas);
    }

    /**
     * Base for layer renderers. It holds one layer and a strength factor applied to that layer's
     * size.
     */
    private abstract static class BaseRenderer implements BitmapRenderer {
        final EditBuffers.LayerBuffer layer;
        final float strength;

        BaseRenderer(final EditBuffers.LayerBuffer layer, final float strength) {
            this.layer = layer;
            this.strength = strength;
        }

        /**
         * Skips inactive layers and layers without a dimension. For a layer not marked fromCache,
         * the size is multiplied by strength in place before drawing: a size of 50 at strength 2.0
         * is drawn at 100 and stays 100 on the layer.
         */
        protected static void renderLayer(Bitmap bitmap, EditBuffers.LayerBuffer layer, float strength, Bitmap overlayBitmap) {
            if (!EditBuffers.isActive(layer)) {
                return;
            }
            if (layer.dimension == null) {
                return;
            }
            if (!layer.fromCache) {
                layer.dimension.setSize(layer.dimension.getSize() * strength);
            }
            AccessoryDrawer.drawLayer(bitmap, overlayBitmap, layer);
        }
    }

    private static final class AccessoryRenderer extends BaseRenderer {
        private final Bitmap overlayBitmap;

        AccessoryRenderer(final EditBuffers.LayerBuffer layer, final float strength, final Bitmap bitmap) {
            super(layer, strength);
            this.overlayBitmap = bitmap;
        }

        @Override
        public void draw(final Bitmap canvas) {
            renderLayer(canvas, layer, strength, overlayBitmap);
        }
    }

    /**
     * Draws the fourth and then the fifth layer on the same canvas. The base layer field holds the
     * fourth, and renderLayer skips whichever of the two is inactive.
     */
    private static final class DualAccessoryRenderer extends BaseRenderer {
        private final EditBuffers.LayerBuffer primaryLayer;
        private final EditBuffers.LayerBuffer secondaryLayer;
        private final Bitmap primaryBitmap;
        private final Bitmap secondaryBitmap;

        DualAccessoryRenderer(final EditBuffers buffers, final float strength, final Bitmap primary, final Bitmap secondary) {
            super(buffers.getFourthLayer(), strength);
            this.primaryLayer = buffers.getFourthLayer();
            this.secondaryLayer = buffers.getFifthLayer();
            this.primaryBitmap = primary;
            this.secondaryBitmap = secondary;
        }

        @Override
        public void draw(final Bitmap canvas) {
            renderLayer(canvas, primaryLayer, strength, primaryBitmap);
            renderLayer(canvas, secondaryLayer, strength, secondaryBitmap);
        }
    }

    private static final class WatermarkRenderer implements BitmapRenderer {

        @Override
        public void draw(Bitmap canvas) {
            // Draws the watermark across the whole bitmap, with a rectangle from 0,0 to its full
            // width and height.
            final android.graphics.Canvas canv = new android.graphics.Canvas(canvas);
            final RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
            WatermarkToolbar.Watermark.draw(canv, rect);
        }
    }

    /**
     * Adds progress reporting to an AsyncTask. Engine progress is polled and mapped into 0..94,
     * the layer stages emit 94 to 99, a finished render emits 100, and then the stream completes.
     * It also holds the layer rendering shared by all task types.
     */
    private abstract static class ProgressAsyncTask<RESULT> extends AsyncTask<EditCallback, Void, RESULT> {
        /**
         * Keeps only the latest value for late subscribers. It is serialized because values arrive
         * from both the worker thread and the poll thread.
         */
        private final Subject<Integer> progressSubject = ReplaySubject.<Integer>createWithSize(1).toSerialized();
        final BeautifierTaskInfo taskInfo;
        /**
         * A single Runnable instance, so removeCallbacks in cancelPoll finds exactly what
         * schedulePoll posted.
         */
        private final Runnable progressRunnable = () -> pollProgress();
        private final Handler progressHandler;

        ProgressAsyncTask(final BeautifierTaskInfo taskInfo, final HandlerThread thread) {
            this.taskInfo = taskInfo;
            // Starting value, so subscribers see 0 before the task runs.
            this.progressSubject.onNext(0);
            this.progressHandler = new Handler(thread.getLooper());
        }

        /**
         * Runs on the poll thread and reschedules itself every 100 ms until progressSubject.hasComplete()
         * reports true or cancelPoll removes it.
         */
        private void pollProgress() {
            final int progress = venusHelper.getProgress();
            publishScaledProgress(progress);
            if (!progressSubject.hasComplete()) {
                schedulePoll();
            }
        }

        final Observable<Integer> progressObservable() {
            return progressSubject.hide();
        }

        final void resetProgress() {
            // A failed engine reset is logged, but polling still starts.
            if (!venusHelper.resetProgress()) {
                Log.error("BeautifierManager", "ResetGetMakeupImageProgress failed.");
            }
            schedulePoll();
        }

        private void schedulePoll() {
            progressHandler.postDelayed(progressRunnable, 100L);
        }

        final void cancelPoll() {
            progressHandler.removeCallbacks(progressRunnable);
        }

        private void publishScaledProgress(final int progress) {
            // Engine progress 0..100 maps to 0..94, leaving 94..100 for rendering. For example, 50
            // gives 47 and 100 gives 94, with any fraction truncated.
            final int scaledProgress = (int) (progress * 94.0f / 100);
            progressSubject.onNext(scaledProgress);
        }

        final void completeProgress() {
            progressSubject.onComplete();
        }

        final void runRender(EngineImageInput dstVenusBuffer, final EditCallback onApplyEffectComplete, final float movement) {
            // The stream completes even if rendering throws; 100 is sent only when rendering
            // finishes normally.
            try {
                renderLayers(dstVenusBuffer, onApplyEffectComplete, movement);
                progressSubject.onNext(100);
            } finally {
                completeProgress();
            }
        }

        /**
         * The first, second, third and sixth layers are each pushed to VenusHelper with the
         * current face rectangle and points when valid, and cleared there otherwise. Layers four
         * and five are handled as a pair. Values 94 through 99 mark each stage.
         */
        private void renderLayers(EngineImageInput dstVenusBuffer, final EditCallback onApplyEffectComplete, final float movement) {
            progressSubject.onNext(94);

            EditBuffers buffers = onApplyEffectComplete.buffers;
            EditBuffers.LayerBuffer layerBuffer = buffers.getFirstLayer();
            if (layerBuffer != null && layerBuffer.valid) {
                FaceRect srcFaceRect = onApplyEffectComplete.data.getFaceRect();
                FaceDetectResult srcFaceData = onApplyEffectComplete.data.getFeaturePoints();
                VenusHelper.getInstance().applyPrimaryLayer(layerBuffer, srcFaceRect, srcFaceData);
                onApplyEffectComplete.buffers.setFirstLayer(layerBuffer);
            } else {
                VenusHelper.getInstance().clearFirstLayer();
            }

            progressSubject.onNext(95);

            layerBuffer = onApplyEffectComplete.buffers.getSecondLayer();
            if (layerBuffer != null && layerBuffer.valid) {
                FaceRect srcFaceRect = onApplyEffectComplete.data.getFaceRect();
                FaceDetectResult srcFaceData = onApplyEffectComplete.data.getFeaturePoints();
                VenusHelper.getInstance().applySecondaryLayer(layerBuffer, srcFaceRect, srcFaceData);
                onApplyEffectComplete.buffers.setSecondLayer(layerBuffer);
            } else {
                VenusHelper.getInstance().clearSecondLayer();
            }

            progressSubject.onNext(96);

            layerBuffer = onApplyEffectComplete.buffers.getThirdLayer();
            if (layerBuffer != null && layerBuffer.valid) {
                FaceRect srcFaceRect = onApplyEffectComplete.data.getFaceRect();
                FaceDetectResult srcFaceData = onApplyEffectComplete.data.getFeaturePoints();
                VenusHelper.getInstance().applyThirdLayer(layerBuffer, srcFaceRect, srcFaceData);
                onApplyEffectComplete.buffers.setThirdLayer(layerBuffer);
            } else {
                VenusHelper.getInstance().clearThirdLayer();
            }

            progressSubject.onNext(97);

            EditBuffers.LayerBuffer layer4thBuffer = onApplyEffectComplete.buffers.getFourthLayer();
            EditBuffers.LayerBuffer layer5thBuffer = onApplyEffectComplete.buffers.getFifthLayer();

            // The pair is cleared only when either layer is missing or both are invalid, so one
            // valid layer is enough to apply both. Example: a valid fourth and an invalid fifth
            // still call applyFourthAndFifthLayers.
            if (layer4thBuffer == null || layer5thBuffer == null || (!layer4thBuffer.valid && !layer5thBuffer.valid)) {
                VenusHelper.getInstance().clearFourthLayer();
                VenusHelper.getInstance().clearFifthLayer();
            } else {
                FaceRect srcFaceRect = onApplyEffectComplete.data.getFaceRect();
                FaceDetectResult srcFaceData = onApplyEffectComplete.data.getFeaturePoints();
                VenusHelper.getInstance().applyFourthAndFifthLayers(layer4thBuffer, layer5thBuffer, srcFaceRect, srcFaceData);
                onApplyEffectComplete.buffers.setFourthLayer(layer4thBuffer);
                onApplyEffectComplete.buffers.setFifthLayer(layer5thBuffer);
            }

            progressSubject.onNext(98);

            layerBuffer = onApplyEffectComplete.buffers.getSixthLayer();
            if (layerBuffer != null && layerBuffer.valid) {
                FaceRect srcFaceRect = onApplyEffectComplete.data.getFaceRect();
                FaceDetectResult srcFaceData = onApplyEffectComplete.data.getFeaturePoints();
                VenusHelper.getInstance().applySixthLayer(layerBuffer, srcFaceRect, srcFaceData);
                onApplyEffectComplete.buffers.setSixthLayer(layerBuffer);
            } else {
                VenusHelper.getInstance().clearSixthLayer();
            }

            progressSubject.onNext(99);

            final List<BitmapRenderer> renderers = collectRenderers(onApplyEffectComplete, movement);
            // With no renderer, the buffer is left exactly as the engine produced it.
            if (renderers.isEmpty()) {
                return;
            }
            // Renderers draw on an ARGB_8888 bitmap copy of the buffer. The buffer's image is then
            // replaced with that bitmap, and the bitmap is recycled.
            Bitmap secondBmp = Bitmaps.createBitmap((int) dstVenusBuffer.getWidth(), (int) dstVenusBuffer.getHeight(), Bitmap.Config.ARGB_8888);
            dstVenusBuffer.copyToBitmap(secondBmp);
            for (BitmapRenderer renderer : renderers) {
                renderer.draw(secondBmp);
            }
            // Locks on this task object, not on the manager, while the buffer contents are
            // swapped.
            synchronized (this) {
                dstVenusBuffer.release();
                dstVenusBuffer.setBitmap(secondBmp);
            }
            secondBmp.recycle();
        }

        final List<BitmapRenderer> collectRenderers(EditCallback onApplyEffectComplete, float movement) {
            // Draw order is third, first, second, the fourth-fifth pair, sixth, and then the
            // watermark, so later entries cover earlier ones. Accessory renderers are built only
            // when accessories are enabled, but the watermark is checked regardless.
            List<BitmapRenderer> projectSpaceRenderers = new ArrayList<>();
            if (onApplyEffectComplete.buffers.isAccessoriesEnabled()) {
                EditBuffers.LayerBuffer firstLayer = onApplyEffectComplete.buffers.getFirstLayer();
                EditBuffers.LayerBuffer secondLayer = onApplyEffectComplete.buffers.getSecondLayer();
                EditBuffers.LayerBuffer thirdLayer = onApplyEffectComplete.buffers.getThirdLayer();
                EditBuffers.LayerBuffer fourthLayer = onApplyEffectComplete.buffers.getFourthLayer();
                EditBuffers.LayerBuffer fifthLayer = onApplyEffectComplete.buffers.getFifthLayer();
                EditBuffers.LayerBuffer sixthLayer = onApplyEffectComplete.buffers.getSixthLayer();

                // The overlay bitmaps are fetched from VenusHelper after renderLayers has pushed
                // or cleared each layer there.
                AccessoryRenderer firstRenderer = EditBuffers.isActive(firstLayer) ? new AccessoryRenderer(firstLayer, movement, VenusHelper.getInstance().getFirstLayerBitmap()) : null;
                AccessoryRenderer secondRenderer = EditBuffers.isActive(secondLayer) ? new AccessoryRenderer(secondLayer, movement, VenusHelper.getInstance().getSecondLayerBitmap()) : null;
                BaseRenderer[] impls = new BaseRenderer[]{
                        EditBuffers.isActive(thirdLayer) ? new AccessoryRenderer(thirdLayer, movement, VenusHelper.getInstance().getThirdLayerBitmap()) : null,
                        firstRenderer,
                        secondRenderer,
                        !EditBuffers.isActive(fourthLayer) && !EditBuffers.isActive(fifthLayer) ? null : new DualAccessoryRenderer(onApplyEffectComplete.buffers, movement, VenusHelper.getInstance().getFourthLayerBitmap(), VenusHelper.getInstance().getFifthLayerBitmap()),
                        EditBuffers.isActive(sixthLayer) ? new AccessoryRenderer(sixthLayer, movement, VenusHelper.getInstance().getSixthLayerBitmap()) : null,
                };
                for (BaseRenderer impl : impls) {
                    if (impl != null) {
                        projectSpaceRenderers.add(impl);
                    }
                }
            }

            if (shouldDrawWatermark(taskInfo)) {
                projectSpaceRenderers.add(new WatermarkRenderer());
            }
            return projectSpaceRenderers;
        }

        /**
         * The watermark is drawn only when every listed watermark and preference condition holds,
         * and only when the task info has both isRender() and isSaveResult() set.
         */
        private static boolean shouldDrawWatermark(BeautifierTaskInfo taskInfo) {
            return !WatermarkToolbar.WatermarkToolbarState.isDisabled() && taskInfo.isRender() && taskInfo.isSaveResult() && !WatermarkToolbar.State.isVisible() && PreferenceHelper.isWatermarkEnabled();
        }
    }

    /**
     * Carries a sample export's outcome to onPostExecute. resultBuffer stays null unless the
     * render succeeded.
     */
    private static final class ExportResult {
        boolean success;
        EngineImageInput resultBuffer;
    }

    /**
     * Renders the current edit onto a sample image selected by a key instead of the user's photo,
     * using that sample's own detected face. It reports only to the listener passed in, never to
     * the registry.
     */
    public final class SampleImageExportTask extends ProgressAsyncTask<ExportResult> {
        private EngineImageInput hairDyeBuffer;
        private final String imageKey;
        private final BeautifierListener resultCallback;

        SampleImageExportTask(BeautifierTaskInfo taskInfo, String key, BeautifierListener listener) {
            super(taskInfo, queryProgressThread);
            this.imageKey = key;
            this.resultCallback = listener;
        }

        @Override
        protected ExportResult doInBackground(EditCallback... onApplyEffectComplete) {
            return exportSample(onApplyEffectComplete);
        }

        protected ExportResult exportSample(EditCallback... onApplyEffectComplete) {
            // The hair dye texture buffer is prepared before the try and released in its finally
            // block.
            prepareHairDyeBuffer();

            EditCallback onExportEffectComplete = onApplyEffectComplete[0];
            ExportResult result = new ExportResult();
            result.success = false;
            try {
                // A local buffer; this task never reads or changes the manager's cached srcBuffer.
                EngineImageInput srcBuffer = EditUtils.loadSampleImage(imageKey);
                if (srcBuffer == null) {
                    Log.debug("SampleImageExportTask", "Export sample image failed since get sample image buffer failed.");
                    return result;
                }
                EngineImageInput dstVenusBuffer = new EngineImageInput();

                DetectedFace detectedFace = EditUtils.findFace(imageKey, 1.0f, true);
                if (detectedFace == null) {
                    Log.debug("SampleImageExportTask", "Export sample image failed since get feature point from file failed.");
                    return result;
                }

                FaceDetectResult faceData = detectedFace.getFeaturePoints();

                // The sample's detected face replaces the callback's face data. Its first and
                // second feature regions also become the lip reshape regions.
                onExportEffectComplete.data.setFaceData(detectedFace.getFaceRect(), faceData, detectedFace.getFirstRegions(), detectedFace.getSecondRegions());
                onExportEffectComplete.data.setLipReshapeRegions(faceData.getFirstRegions(), faceData.getSecondRegions());

                // For samples, beauty adjustment is replaced with a default-constructed one and
                // switched off.
                if (onExportEffectComplete.data.isBeautyAdjustmentEnabled()) {
                    BeautyAdjustment ba = new BeautyAdjustment();
                    onExportEffectComplete.data.setBeautyAdjustment(ba);
                    onExportEffectComplete.data.setBeautyAdjustmentEnabled(false);
                }

                EditBuffers buffers = onExportEffectComplete.buffers;
                // Every layer is marked fromCache, so renderLayer draws it without scaling its
                // size.
                buffers.setFirstLayer(prepareLayer(buffers.getFirstLayer()));
                buffers.setSecondLayer(prepareLayer(buffers.getSecondLayer()));
                buffers.setThirdLayer(prepareLayer(buffers.getThirdLayer()));
                buffers.setFourthLayer(prepareLayer(buffers.getFourthLayer()));
                buffers.setFifthLayer(prepareLayer(buffers.getFifthLayer()));
                buffers.setSixthLayer(prepareLayer(buffers.getSixthLayer()));

                dstVenusBuffer.copyFrom(srcBuffer);

                if (onExportEffectComplete.data.isHairMaskRequired()) {
                    VenusHelper.getInstance().prepareHairMask(dstVenusBuffer, false);
                }

                NativeImageBuffer srcNative = srcBuffer.getImageBuffer();
                NativeImageBuffer dstNative = dstVenusBuffer.getImageBuffer();

                resetProgress();

                // Because &= does not short-circuit, applyMakeup still runs after a failed
                // setFaceData. The result is true only when both calls succeed.
                boolean success = VenusHelper.getEngine().setFaceData(srcNative, detectedFace.getFaceRect(), faceData, detectedFace.getFirstRegions(), detectedFace.getSecondRegions());
                success &= venusHelper.applyMakeup(srcNative, dstNative, onExportEffectComplete.data);

                cancelPoll();
                dstNative.release();
                // On failure both buffers are released, and the result keeps success false and no
                // buffer.
                if (!success) {
                    srcBuffer.release();
                    dstVenusBuffer.release();
                    return result;
                }
                srcBuffer.release();

                runRender(dstVenusBuffer, onExportEffectComplete, 1.0f);

                result.success = true;
                // dstVenusBuffer is not released here; it is handed to the listener through the
                // result info.
                result.resultBuffer = dstVenusBuffer;
            } catch (OutOfMemoryError e) {
                // Running out of memory leaves the result marked as failed
            } finally {
                cancelPoll();
                completeProgress();
                releaseHairDyeBuffer();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ExportResult exportResult) {
            deliverResult(exportResult);
        }

        protected void deliverResult(ExportResult exportResult) {
            // The listener gets a copy of taskInfo carrying the success flag and the result
            // buffer, which is null on failure.
            final BeautifierTaskInfo resultInfo = new BeautifierTaskInfo(taskInfo);
            resultInfo.setSuccess(exportResult.success);
            resultInfo.setResultBuffer(exportResult.resultBuffer);
            BeautifierListener callback = resultCallback;
            if (callback != null) {
                callback.onBeautifierTaskDone(resultInfo);
            }
        }

        EditBuffers.LayerBuffer prepareLayer(EditBuffers.LayerBuffer buffer) {
            if (buffer == null) {
                return null;
            }
            buffer.fromCache = true;
            return buffer;
        }

        private void prepareHairDyeBuffer() {
            // Loads the current hair dye texture into a buffer sized like the current image's hair
            // mask. It returns early, leaving no buffer, when there is no texture path or no mask;
            // a failed mask lookup is only logged.
            String colorUrl = ColorUrlResolver.getCurrentTexturePath();
            if (TextUtils.isEmpty(colorUrl)) {
                return;
            }
            if (hairDyeBuffer != null) {
                hairDyeBuffer.release();
                hairDyeBuffer = null;
            }
            long imageId = StatusManager.getInstance().getImageId();
            ViewEngine.MaskResult hairDyeMask = null;
            try {
                hairDyeMask = ViewEngine.getInstance().getMaskResult(imageId);
            } catch (Throwable ex) {
                Log.error("SampleImageExportTask", "getHairDyeMask", ex);
            }
            if (hairDyeMask == null || hairDyeMask.getMask() == null) {
                return;
            }
            hairDyeBuffer = new EngineImageInput();
            hairDyeBuffer.allocate(hairDyeMask.getMask().getWidth(), hairDyeMask.getMask().getHeight(), 4L);
            NativeImageBuffer nativeBuffer = hairDyeBuffer.getImageBuffer();
            nativeBuffer.loadFromFile(colorUrl);
        }

        private void releaseHairDyeBuffer() {
            if (hairDyeBuffer != null) {
                // The native buffer is handed to the engine's release before the wrapper is freed
                // and nulled.
                venusHelper.releaseHairDyeBuffer(hairDyeBuffer.getImageBuffer());
                hairDyeBuffer.release();
                hairDyeBuffer = null;
            }
        }
    }

    /**
     * Runs releaseBuffers on the executor after any queued task, so an effect task never loses its
     * buffers in the middle of a render.
     */
    private final class ReleaseBuffersTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long[] unused) {
            BeautifierManager.this.releaseBuffers();
            return null;
        }
    }

    private final class SwitchImageTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long[] args) {
            // Stores the new id, then resets the engine and clears its cache when the previous id
            // was a valid database id or the new one is an in-memory image. It finally drops the
            // cached buffers so the next apply loads the new image.
            long oldImageId = imageId;
            imageId = args[0];

            if (DatabaseContract.Columns.isValidId(oldImageId) || ViewEngine.ViewEngineGuard.isInMemoryImage(imageId)) {
                VenusHelper.reset();
                venusHelper.clearCache();
            }

            BeautifierManager.this.releaseBuffers();
            return null;
        }
    }

    private final class UpdateImageTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long[] args) {
            // Runs right after SwitchImageTask and stores the id again. It resets the engine when
            // the new id is valid or in memory, but does not clear the cache.
            imageId = args[0];
            if (DatabaseContract.Columns.isValidId(imageId) || ViewEngine.ViewEngineGuard.isInMemoryImage(imageId)) {
                VenusHelper.reset();
            }
            return null;
        }
    }

    public boolean isApplying() {
        return applying;
    }

    public boolean hasRunningTasks() {
        return activeTaskCount > 0;
    }

    /**
     * Starts a preview render that also records history, and returns a future that is set when
     * that exact task info comes back. The identity check ignores completions of other tasks, and
     * the listener removes itself on its first match.
     */
    public ListenableFuture<BeautifierTaskInfo> applyAsync(EditCallback callback) {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        final BeautifierTaskInfo info = BeautifierTaskInfo.builder().withRender().withHistory().withPreview().build();
        addListener(new BeautifierListener() {
            @Override
            public void onBeautifierTaskDone(BeautifierTaskInfo result) {
                if (result != info) {
                    return;
                }
                removeListener(this);
                future.set(result);
            }
        });
        // The caller's callback is wrapped in a new EditCallback before the task runs.
        final EditCallback onApplyEffectComplete = new EditCallback(callback);
        applyWithProgress(onApplyEffectComplete, info);
        return future;
    }

    /**
     * Returns the task so callers can hold it; the result goes only to the given listener.
     */
    public SampleImageExportTask exportSampleImage(EditCallback editCallback, String key, BeautifierListener listener) {
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withRender().build();
        SampleImageExportTask task = new SampleImageExportTask(taskInfo, key, listener);
        task.executeOnExecutor(executor, editCallback);
        return task;
    }

    private void releaseBuffers() {
        // Called on the executor thread by the switch, release and export tasks. It takes the
        // manager lock so finish never sees a half-released set.
        synchronized (BeautifierManager.this) {
            if (srcBuffer != null) {
                srcBuffer.release();
                srcBuffer = null;
            }
            if (dstVenusBuffer != null) {
                dstVenusBuffer.release();
                dstVenusBuffer = null;
            }
            if (dstAccessoryBuffer != null) {
                dstAccessoryBuffer.release();
                dstAccessoryBuffer = null;
            }
        }
    }

    /**
     * Does nothing for a null info or one without a result buffer. Otherwise taskInfo always gets
     * a new buffer: a copy of the venus or accessory buffer as requested, or left uncopied when
     * that buffer is null.
     */
    private static void attachResultBuffer(BeautifierTaskInfo taskInfo, BufferPair buffers) {
        if (taskInfo == null || !taskInfo.hasResultBuffer()) {
            return;
        }
        EngineImageInput resultBuffer = new EngineImageInput();
        if (taskInfo.getResultBufferType() == BeautifierTaskInfo.ResultBufferType.VENUS && buffers.venusBuffer() != null) {
            resultBuffer.copyFrom(buffers.venusBuffer());
        } else if (taskInfo.getResultBufferType() == BeautifierTaskInfo.ResultBufferType.ACCESSORY && buffers.accessoryBuffer() != null) {
            resultBuffer.copyFrom(buffers.accessoryBuffer());
        }
        taskInfo.setResultBuffer(resultBuffer);
    }

    /**
     * Publishes the accessory buffer for the current image when it holds a native image, otherwise
     * the makeup-only buffer. An IllegalArgumentException from ViewEngine is logged.
     */
    private void updateViewEngine(boolean isRestore, BufferPair buffers) {
        try {
            if (isRestore && buffers.accessoryBuffer() != null && buffers.accessoryBuffer().getImageBuffer() != null) {
                ViewEngine.getInstance().putImage(imageId, buffers.accessoryBuffer());
            } else {
                ViewEngine.getInstance().putImage(imageId, buffers.venusBuffer());
            }
        } catch (IllegalArgumentException ex) {
            Log.error("BeautifierManager", "setViewEngineSourceBuffer IllegalArgumentException !!!");
        }
    }

    public void releaseBuffersAsync() {
        // imageId only fills the AsyncTask parameter; ReleaseBuffersTask ignores it.
        new ReleaseBuffersTask().executeOnExecutor(executor, imageId);
    }
}
