// Stand-in for the GPU renderer: keeps its scale type and filter; renders nothing.
package com.cyberlink.clgpuimage;

public class GPUImage {
    public enum ScaleType {
        CENTER_INSIDE, CENTER_CROP, FIT_XY,
        CENTER_INSIDE_CAMERA_YUV_BUFFER, CENTER_CROP_CAMERA_YUV_BUFFER, FIT_XY_CAMERA_YUV_BUFFER
    }

    private ScaleType scaleType = ScaleType.CENTER_INSIDE;
    private GPUImageFilter filter;

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** Runs a task on the next draw; with no GL thread here it runs at once. */
    public void runOnDraw(Runnable task) {
        task.run();
    }
}
