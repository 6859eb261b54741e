// Stand-in for the GPU renderer's frame reporting: value type and listener only; nothing is drawn.
package com.cyberlink.clgpuimage;

public final class GPUImageRenderer {
    private GPUImageRenderer() {
    }

    /** Size and time of a frame handed to the renderer. */
    public static class FrameInfo {
        public int width;
        public int height;
        public long timestampUs;
    }

    public interface RenderListener<T extends FrameInfo> {
        void onFrameRendered(T frame);

        void onFrameSkipped(T frame);
    }
}
