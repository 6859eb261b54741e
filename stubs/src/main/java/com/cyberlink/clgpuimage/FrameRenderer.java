// Stand-in for the GPU renderer's frame-rate reporting.
package com.cyberlink.clgpuimage;

public final class FrameRenderer {
    private FrameRenderer() {
    }

    public interface RenderFrameRateListener {
        void onFrameRate(float fps);
    }
}
