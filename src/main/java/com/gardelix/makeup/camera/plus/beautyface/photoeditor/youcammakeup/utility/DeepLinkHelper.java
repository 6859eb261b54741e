package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

public class DeepLinkHelper {
    /**
     * "Look", in any letter case, maps straight to LOOKS; every other string goes through
     * BeautyMode. A null type throws.
     */
    public static MakeupMode parseMakeupMode(String type) {
        if (type.equalsIgnoreCase("Look")) {
            return MakeupMode.LOOKS;
        }
        return BeautyMode.valueOfDeepLinkType(type).getMakeupMode();
    }
}
