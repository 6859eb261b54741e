// Stand-in for the GPU renderer's live makeup filter: records the frame size it is told; draws nothing.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFilter extends GPUImageFilter {
    private int frameWidth;
    private int frameHeight;
    private int iso;
    private Object demoConfig;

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

    /** Demo tuning values from the test settings; the stand-in only keeps them. */
    public void applyDemoConfig(Object demoConfig) {
        this.demoConfig = demoConfig;
    }

    public Object getDemoConfig() {
        return demoConfig;
    }

    /** Sensor sensitivity the filter compensates for; 0 when not set. */
    public void setIso(int iso) {
        this.iso = iso;
    }

    public int getIso() {
        return iso;
    }
}
