package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSession;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.template.FunStickerTemplate;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What every live makeup camera controller offers its screen and its panels: the lifecycle the
 * screen forwards, the camera session the panels apply effects through, the category the camera
 * shows, and the view callbacks of {@link LiveCameraView}. The view callbacks a camera has no
 * element for do nothing.
 */
public abstract class BaseCameraCtrl implements SurfaceHolder.Callback, LiveCameraView {

    private final AtomicInteger applyingEffectCount = new AtomicInteger();

    // ---- lifecycle, forwarded by the screen ----

    public abstract void onCreate();

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    /** The screen received a new intent (already set as its intent). */
    public abstract void onNewIntent();

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /** Returns true when the camera handled the back press. */
    public abstract boolean onBackPressed();

    public abstract void stopCamera();

    /**
     * Starts the preview once the screen has checked the benchmark; cameras that start on resume
     * have nothing more to do.
     */
    public void openCamera() {
    }

    /** The app is being ended after an error: the camera is given back. */
    public void onTerminate() {
        stopCamera();
    }

    public abstract boolean hasCameraPermission();

    // ---- camera session and effects ----

    @Override
    public abstract CameraSession getCameraSession();

    public ApplyEffectCtrl getApplyEffectCtrl() {
        return getCameraSession().getApplyEffectCtrl();
    }

    public LiveMakeupCtrl getLiveMakeupCtrl() {
        return getCameraSession().getLiveMakeupCtrl();
    }

    /** Applies an effect to the preview for a panel. */
    public ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyEffect(ApplyEffectCtrl.ApplyEffectInput input) {
        return getCameraSession().applyEffect(getClass(), input);
    }

    public abstract ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate template);

    /** Counts effects being applied, so the camera can wait for them (capture, close). */
    public void increaseApplyingEffectCount() {
        applyingEffectCount.incrementAndGet();
    }

    public void reduceApplyingEffectCount() {
        applyingEffectCount.updateAndGet(count -> Math.max(0, count - 1));
    }

    // ---- categories ----

    public abstract List<LiveCategoryCtrl.LiveCategory> getCategories();

    public abstract LiveCategoryCtrl.LiveCategory getCurrentCategory();

    public abstract void onCategorySelected(LiveCategoryCtrl.LiveCategory category);

    @Override
    public abstract LiveCategoryCtrl.TabCategory getTabCategory();

    @Override
    public abstract YMKLiveCamEvent.Mode getMode();

    @Override
    public abstract ShoppingCartWidget getShoppingCartWidget();

    // ---- state the screen and panels ask for ----

    @Override
    public boolean isCameraReady() {
        return false;
    }

    @Override
    public boolean isSponsoredMode() {
        return false;
    }

    @Override
    public boolean isLiveCamMode() {
        return false;
    }

    @Override
    public boolean isPanelVisible() {
        return false;
    }

    /** Whether the preview runs as a video (recording, live show, consultation): panels use their video layouts. */
    public boolean isVideoCam() {
        return false;
    }

    /** Whether the camera was opened for one product series that the panels may not leave. */
    public boolean isSkuLocked() {
        return false;
    }

    /** Re-reads the device benchmark and adapts the preview to it. */
    public void updateBenchmark() {
    }

    /** Whether the preview has the aspect ratio the camera layout needs. */
    public boolean isAspectRatioValid() {
        return true;
    }

    /** Whether the camera is recording a video / taking a picture right now. */
    public boolean isRecordingVideo() {
        return false;
    }

    public boolean isTakingPicture() {
        return false;
    }

    public boolean isFullScreenMode() {
        return false;
    }

    public boolean isWideAspect() {
        return false;
    }

    /** Whether this side of a video consultation is the beauty advisor. */
    public boolean isBa() {
        return false;
    }

    public boolean isRemoteMuted() {
        return false;
    }

    // ---- view callbacks ----

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showImageUri(Uri imageUri) {
    }

    @Override
    public void showSku(SkuUnit sku, int catIdx) {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setPanelEnabled(boolean enabled) {
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void showPreviewUri(Uri uri) {
    }

    @Override
    public void setViewStatus(int corner) {
    }

    @Override
    public void setButtonEnabled(boolean enabled) {
    }

    @Override
    public void setProgress(int progress) {
    }

    @Override
    public void setOverlayVisible(boolean overlayVisible) {
    }

    public void setControlsVisible(boolean visible) {
    }

    public void setCaptureEnabled(boolean enabled) {
    }

    /** Whether the camera's own controls are hidden (full-screen preview). */
    public boolean isUiHidden() {
        return false;
    }

    /** The product list of a makeup panel was shown or hidden; cameras that lay out around it follow. */
    public void onSkuPanelSizeChanged(SkuUnit unit, int visibility) {
    }

    /** A product panel opened over the camera was closed; the camera controls come back. */
    public void onBrandPanelClosed() {
        setControlsVisible(true);
    }

    public void setExternalImageUri(Uri externalImageUri) {
    }

    public void showVideoUri(Uri videoUri) {
    }

    public void onSkuSelected(SkuInfo skuInfo, int position) {
    }

    public void onModeChanged(int mode) {
    }

    public void setPanelHeight(int height) {
    }

    public void setShowcaseVisible(boolean visible) {
    }

    public void setCategoryVisible(boolean visible) {
    }

    public void setFlashIndex(int flashIndex) {
    }

    public void setZoomIndex(int zoomIndex) {
    }

    public void setUiModeChanged(boolean changed) {
    }

    public void setCountdown(int seconds) {
    }

    public void showHint(CharSequence text) {
    }

    // ---- frame geometry ----

    /**
     * Padding that centres a preview of layoutWidth x layoutHeight (at least minLayoutHeight tall)
     * vertically in a parent parentHeight tall; a preview taller than the parent, or a frame
     * without size, gets none.
     */
    public static Rect getPreviewPadding(int frameWidth, int frameHeight, int layoutWidth, int parentHeight,
                                         int layoutHeight, int minLayoutHeight) {
        if (frameWidth <= 0 || frameHeight <= 0 || layoutWidth <= 0) {
            return new Rect();
        }
        int vertical = Math.max(0, (parentHeight - Math.max(layoutHeight, minLayoutHeight)) / 2);
        return new Rect(0, vertical, 0, vertical);
    }

    /**
     * The centred part of a width x height frame whose height/width ratio is dstRatio (srcRatio is
     * the frame's own height/width). Edges are even, as NV21 cropping needs.
     */
    public static Rect computeCropRect(int srcWidth, int srcHeight, float srcRatio, float dstRatio) {
        int width = srcWidth;
        int height = srcHeight;
        if (dstRatio < srcRatio) {
            height = Math.min(srcHeight, Math.round(srcWidth * dstRatio));
        } else if (dstRatio > srcRatio) {
            width = Math.min(srcWidth, Math.round(srcHeight / dstRatio));
        }
        width &= ~1;
        height &= ~1;
        int left = ((srcWidth - width) / 2) & ~1;
        int top = ((srcHeight - height) / 2) & ~1;
        return new Rect(left, top, left + width, top + height);
    }
}
