/*
 * Builds the ApplyEffectCtrl input that the live camera uses to clear a whole look.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;

/**
 * Builds the apply inputs the live camera uses for whole looks.
 */
public final class PanelLookFactory {
    private PanelLookFactory() {
    }

    /**
     * The input that takes the live filter back to the original face: every effect off. The
     * filter is the one the input is meant for; it needs no setting of its own.
     */
    public static ApplyEffectCtrl.ApplyEffectInput createOriginalInput(CLMakeupLiveFilter liveFilter) {
        // Built fresh on each call from the UNDEFINED mode with setEnabled(false).
        return new ApplyEffectCtrl.Builder(BeautyMode.UNDEFINED).setEnabled(false).build();
    }
}
