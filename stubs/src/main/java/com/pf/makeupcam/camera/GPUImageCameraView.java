// Stand-in for the GPU camera preview view: a plain SurfaceView (no GL) that keeps its renderer state and filter.
package com.pf.makeupcam.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.cyberlink.clgpuimage.FrameRenderer;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageFilter;

public class GPUImageCameraView extends SurfaceView {
    private final GPUImage gpuImage = new GPUImage();
    private FrameRenderer.RenderFrameRateListener renderFrameRateListener;

    public GPUImageCameraView(Context context) {
        super(context);
    }

    public GPUImageCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public GPUImageFilter getFilter() {
        return gpuImage.getFilter();
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.setFilter(filter);
        if (filter != null && getWidth() > 0 && getHeight() > 0) {
            filter.onOutputSizeChanged(getWidth(), getHeight());
        }
    }

    public FrameRenderer.RenderFrameRateListener getRenderFrameRateListener() {
        return renderFrameRateListener;
    }

    public void setRenderFrameRateListener(FrameRenderer.RenderFrameRateListener listener) {
        renderFrameRateListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        GPUImageFilter filter = gpuImage.getFilter();
        if (filter != null) {
            filter.onOutputSizeChanged(w, h);
        }
    }
}
