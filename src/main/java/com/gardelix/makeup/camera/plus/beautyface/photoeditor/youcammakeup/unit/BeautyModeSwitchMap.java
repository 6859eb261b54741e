/*
 * Maps each BeautyMode to a small case number, from 1 for BLUSH to 16 for EYE_CONTACT, so code can
 * switch on an int looked up by the mode's ordinal rather than on the enum itself.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import com.pf.ymk.model.BeautyMode;

/**
 * Ordinal lookup table for switches over {@link BeautyMode}.
 */
public final class BeautyModeSwitchMap {
    /**
     * Sized from BeautyMode.values(), so every ordinal indexes within bounds; modes not assigned
     * below keep the int default 0, which matches none of the numbered cases.
     */
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode = new int[BeautyMode.values().length];

    static {
        // Each entry is keyed by ordinal, so if the enum's constants are reordered these
        // assignments still follow the named constants.
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.BLUSH.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.SKIN_TONER.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.EYE_LINES.ordinal()] = 3;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.EYE_LASHES.ordinal()] = 4;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.EYE_BROW.ordinal()] = 5;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.LIP_STICK.ordinal()] = 6;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.HAIR_DYE.ordinal()] = 7;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.WIG.ordinal()] = 8;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.EYE_WEAR.ordinal()] = 9;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.HAIR_BAND.ordinal()] = 10;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.NECKLACE.ordinal()] = 11;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.EARRINGS.ordinal()] = 12;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.HAT.ordinal()] = 13;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.FACE_CONTOUR.ordinal()] = 14;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.EYE_SHADOW.ordinal()] = 15;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.EYE_CONTACT.ordinal()] = 16;
    }
}
