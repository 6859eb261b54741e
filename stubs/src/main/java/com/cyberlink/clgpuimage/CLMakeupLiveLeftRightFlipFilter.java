// Stand-in for the GPU renderer's mirror filter: keeps the flip mode it is given.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveLeftRightFlipFilter extends GPUImageFilter {
    public enum FLIP_MODE {
        NONE, FOR_PORTRAIT_ORIENTATION, FOR_LANDSCAPE_ORIENTATION
    }

    private FLIP_MODE flipMode = FLIP_MODE.NONE;

    public FLIP_MODE getFlipMode() {
        return flipMode;
    }

    public void setFlipMode(FLIP_MODE flipMode) {
        this.flipMode = flipMode;
    }
}
