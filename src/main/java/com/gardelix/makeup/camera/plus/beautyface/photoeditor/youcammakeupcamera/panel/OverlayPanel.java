/*
 * Keeps a shown flag for a preview overlay and mirrors it onto the panel's view as VISIBLE or
 * GONE.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;

/**
 * A panel drawn over the camera preview; the camera controls stay visible under it. It is hidden
 * and shown again without being replaced.
 */
public abstract class OverlayPanel extends LiveMakeupPanel {
    /**
     * Defaults to shown until setShown says otherwise.
     */
    private boolean shown = true;

    public void setShown(boolean shown) {
        this.shown = shown;
        // Before the view exists, only the flag changes; onViewCreated applies it once the view is
        // created.
        View view = getView();
        if (view != null) {
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isShown() {
        return shown;
    }

    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }
}
