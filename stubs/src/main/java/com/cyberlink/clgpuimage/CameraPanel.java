// Stand-in for the GPU renderer's overlay panel filter: keeps its enabled switches; draws nothing.
package com.cyberlink.clgpuimage;

public class CameraPanel extends GPUImageFilter {
    private boolean enabled;
    private boolean overlayEnabled;

    public void setEnabled(boolean enabled, boolean overlayEnabled) {
        this.enabled = enabled;
        this.overlayEnabled = overlayEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isOverlayEnabled() {
        return overlayEnabled;
    }
}
