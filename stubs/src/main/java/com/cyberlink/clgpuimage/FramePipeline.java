// Stand-in for the GPU renderer's frame pipeline: sources hand frames to the sinks attached to them.
package com.cyberlink.clgpuimage;

public final class FramePipeline {
    private FramePipeline() {
    }

    /** One rendered frame: ARGB pixels with its size and time. */
    public static class Frame {
        public final int[] pixels;
        public final int width;
        public final int height;
        public final long timestampUs;

        public Frame(int[] pixels, int width, int height, long timestampUs) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
            this.timestampUs = timestampUs;
        }
    }

    public interface Sink<T> {
        void onFrame(T frame);
    }

    public interface Source<T> {
        void setSink(Sink<? super T> sink);
    }
}
