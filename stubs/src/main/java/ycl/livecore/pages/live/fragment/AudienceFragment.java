// Replaces the live-stream audience panel: a support Fragment holding the panel's mode and switches.
package ycl.livecore.pages.live.fragment;

import android.support.v4.app.Fragment;

public class AudienceFragment extends Fragment {
    public enum UIMode {
        FULL_SCREEN, LIVE_FLOATING_WINDOW
    }

    private UIMode uiMode = UIMode.FULL_SCREEN;
    private UIMode previousUIMode = UIMode.FULL_SCREEN;
    private boolean cameraMode;
    private boolean controlsEnabled = true;
    private int layoutRefreshCount;

    public void setUIMode(UIMode mode) {
        if (mode != uiMode) {
            previousUIMode = uiMode;
            uiMode = mode;
        }
    }

    public UIMode getUIMode() {
        return uiMode;
    }

    public UIMode getPreviousUIMode() {
        return previousUIMode;
    }

    public boolean isFloatingWindow() {
        return uiMode == UIMode.LIVE_FLOATING_WINDOW;
    }

    public void setCameraMode(boolean cameraMode) {
        this.cameraMode = cameraMode;
    }

    public boolean isCameraMode() {
        return cameraMode;
    }

    public void setControlsEnabled(boolean enabled) {
        controlsEnabled = enabled;
        if (getView() != null) {
            getView().setEnabled(enabled);
        }
    }

    public boolean isControlsEnabled() {
        return controlsEnabled;
    }

    /** The floating-window animation starts: controls wait until it ends. */
    public void onPanelAnimationStart() {
        if (getView() != null) {
            getView().setEnabled(false);
        }
    }

    /** The floating-window animation ended: the panel takes its mode's size. */
    public void onPanelAnimationEnd() {
        if (getView() != null) {
            getView().setEnabled(controlsEnabled);
        }
        refreshPanelLayout();
    }

    public void refreshPanelLayout() {
        layoutRefreshCount++;
        if (getView() != null) {
            getView().requestLayout();
        }
    }
}
