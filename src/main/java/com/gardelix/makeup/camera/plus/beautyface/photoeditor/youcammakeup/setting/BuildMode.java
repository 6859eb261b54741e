package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting;

import obfuscation.annotation.KeepName;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

/**
 * we can use this to switch different build mode
 */
@KeepName
public enum BuildMode {
    NORMAL,
    SECRET,
    BRAND;

    /**
     * determine whether current build mode is equal to switch key in string.xml
     */
    public boolean isCurrent() {
        // Compares this constant's name, ignoring case, against a string resource, so the resource
        // must hold exactly "NORMAL", "SECRET" or "BRAND" for any mode to be current; any other
        // value leaves every mode false.
        return name().equalsIgnoreCase(Globals.getInstance().getString(R.string.FN_ENABLE_INPUT_SKU_SECRET_IDS));
    }
}
