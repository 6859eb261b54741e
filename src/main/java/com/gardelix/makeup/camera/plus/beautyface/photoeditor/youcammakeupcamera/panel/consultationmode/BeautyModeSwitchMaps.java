/*
 * Holds five lookup tables, each indexed by a BeautyMode ordinal and giving the small case number
 * a switch over BeautyMode branches on. Every table is sized to the whole enum, so any ordinal is
 * a valid index, and a mode that is not listed keeps Java's default of 0, which no case number
 * uses. Four tables number BLUSH, LIP_STICK and EYE_SHADOW, in two different orders, and one
 * numbers only LIP_STICK.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import com.pf.ymk.model.BeautyMode;

// Ordinal lookup tables for switches over BeautyMode.
public final class BeautyModeSwitchMaps {
    /**
     * Maps LIP_STICK to 1, BLUSH to 2 and EYE_SHADOW to 3. For example, BLUSH's ordinal reads back
     * 2 and every other mode's ordinal reads back 0.
     */
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode = new int[BeautyMode.values().length];
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$;
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$$;
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$$$;
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$$$$;

    static {
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.LIP_STICK.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.BLUSH.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.EYE_SHADOW.ordinal()] = 3;
        $SwitchMap$com$pf$ymk$model$BeautyMode$ = new int[BeautyMode.values().length];
        $SwitchMap$com$pf$ymk$model$BeautyMode$[BeautyMode.BLUSH.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode$[BeautyMode.LIP_STICK.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode$[BeautyMode.EYE_SHADOW.ordinal()] = 3;
        // Only LIP_STICK gets a number here, so a lookup yields 1 for it and 0 for every other
        // mode.
        $SwitchMap$com$pf$ymk$model$BeautyMode$$ = new int[BeautyMode.values().length];
        $SwitchMap$com$pf$ymk$model$BeautyMode$$[BeautyMode.LIP_STICK.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$ = new int[BeautyMode.values().length];
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$[BeautyMode.BLUSH.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$[BeautyMode.LIP_STICK.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$[BeautyMode.EYE_SHADOW.ordinal()] = 3;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$ = new int[BeautyMode.values().length];
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$[BeautyMode.BLUSH.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$[BeautyMode.LIP_STICK.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$[BeautyMode.EYE_SHADOW.ordinal()] = 3;
    }
}
