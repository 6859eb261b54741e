// Stand-in for the GPU renderer's live makeup filter: records the frame and input sizes it is told; draws nothing.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFilter extends GPUImageFilter {
    private int frameWidth;
    private int frameHeight;
    private int inputWidth;
    private int inputHeight;

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getInputWidth() {
        return inputWidth;
    }

    public int getInputHeight() {
        return inputHeight;
    }
}
