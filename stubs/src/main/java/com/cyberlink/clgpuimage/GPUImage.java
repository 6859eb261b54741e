// Stand-in for the GPU renderer: keeps its scale type and filter; renders nothing.
package com.cyberlink.clgpuimage;

public class GPUImage {
    public enum ScaleType {
        CENTER_INSIDE, CENTER_CROP, FIT_XY,
        CENTER_INSIDE_CAMERA_YUV_BUFFER, CENTER_CROP_CAMERA_YUV_BUFFER, FIT_XY_CAMERA_YUV_BUFFER
    }

    private ScaleType scaleType = ScaleType.CENTER_INSIDE;
    private GPUImageFilter filter;
    private final Renderer renderer = new Renderer();

    /** Output (view) size and input frame size of what is drawn. */
    public class Renderer {
        public int getOutputWidth() {
            return filter == null ? 0 : filter.getOutputWidth();
        }

        public int getOutputHeight() {
            return filter == null ? 0 : filter.getOutputHeight();
        }

        public int getFrameWidth() {
            CLMakeupLiveFilter live = findLiveFilter(filter);
            return live == null ? 0 : live.getFrameWidth();
        }

        public int getFrameHeight() {
            CLMakeupLiveFilter live = findLiveFilter(filter);
            return live == null ? 0 : live.getFrameHeight();
        }
    }

    private static CLMakeupLiveFilter findLiveFilter(GPUImageFilter filter) {
        if (filter instanceof CLMakeupLiveFilter) {
            return (CLMakeupLiveFilter) filter;
        }
        if (filter instanceof GPUImageFilterGroup) {
            for (GPUImageFilter child : ((GPUImageFilterGroup) filter).getFilters()) {
                CLMakeupLiveFilter live = findLiveFilter(child);
                if (live != null) {
                    return live;
                }
            }
        }
        return null;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    /** Largest texture side the renderer accepts (the GLES 2 minimum, as no GL is queried here). */
    public static int getMaxTextureSize() {
        return 2048;
    }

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
