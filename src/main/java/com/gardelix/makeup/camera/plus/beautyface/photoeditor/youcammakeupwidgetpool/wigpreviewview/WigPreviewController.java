/*
 * Keeps one process-wide record of the wig preview: a weak handle on the current WigView, an
 * enabled flag, and a copy of the last applied placement. Callers register the view with
 * setWigView and switch its visibility with showPreview and hidePreview. applyPreview snapshots
 * the view's matrix, so getWigTransform can still answer from that snapshot once the view is gone.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.wigpreviewview;

import android.graphics.Matrix;
import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * The wig panel's preview: the {@link WigView} the user places the wig with, whether it shows,
 * and the placement last applied to the photo.
 */
public final class WigPreviewController {
    private static final WigPreviewController INSTANCE = new WigPreviewController();

    /**
     * Held weakly so the singleton never keeps a released view alive; every method reads it
     * through get() and skips the view once it has been cleared.
     */
    private Reference<WigView> viewRef = new WeakReference<>(null);
    private boolean previewEnabled = true;
    private final Matrix appliedTransform = new Matrix();

    private WigPreviewController() {
    }

    public static WigPreviewController getInstance() {
        return INSTANCE;
    }

    /** The view to preview with; null drops the view being released. */
    public void setWigView(WigView view) {
        viewRef = new WeakReference<>(view);
    }

    /** While disabled the preview stays hidden; {@link #showPreview()} enables it again. */
    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
        // Disabling also hides at once, but enabling alone shows nothing until showPreview is
        // called.
        if (!enabled) {
            hidePreview();
        }
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public void showPreview() {
        previewEnabled = true;
        setVisibility(View.VISIBLE);
    }

    public void hidePreview() {
        setVisibility(View.INVISIBLE);
    }

    /** The view's placement is cleared; the wig is drawn where the engine puts it. */
    public void resetPreview() {
        WigView view = viewRef.get();
        if (view != null) {
            view.resetTransform();
        }
    }

    /** The placement the user made becomes the applied one. */
    public void applyPreview() {
        // Both branches of getWigTransform return a fresh Matrix, so this copies values and never
        // shares the view's own matrix.
        appliedTransform.set(getWigTransform());
    }

    /** The current placement: the view's while it exists, otherwise the one last applied. */
    public Matrix getWigTransform() {
        WigView view = viewRef.get();
        return view != null ? view.getTransform() : new Matrix(appliedTransform);
    }

    private void setVisibility(int visibility) {
        WigView view = viewRef.get();
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
