// Stand-in for the GPU renderer's live makeup filter: records the frame size it is told; draws nothing.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFilter extends GPUImageFilter {
    private int frameWidth;
    private int frameHeight;

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }
}
