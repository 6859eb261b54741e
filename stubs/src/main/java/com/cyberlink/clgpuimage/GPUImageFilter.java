// Stand-in for the GPU renderer's filter base: no GL; it keeps the output size it is given.
package com.cyberlink.clgpuimage;

public class GPUImageFilter {
    private int outputWidth;
    private int outputHeight;

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }
}
