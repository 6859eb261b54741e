/*
 * Looks up the pattern GUIDs of a beauty mode through PanelDataCenter, limited to the DEFAULT
 * source type. The class only holds this static helper and cannot be instantiated.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

/** The patterns that ship with the app, by beauty mode. */
public final class BuiltinPatterns {

    private BuiltinPatterns() {
    }

    public static List<String> getPatternGuids(BeautyMode beautyMode) {
        return PanelDataCenter.getPatternGuids(beautyMode, YMKPrimitiveData.SourceType.DEFAULT);
    }
}
