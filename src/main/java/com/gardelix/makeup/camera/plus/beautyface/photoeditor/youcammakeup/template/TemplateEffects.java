/*
 * Turns an edit center's makeup into the Effect list of a look template. It walks the beauty modes
 * in the edit center's order and reads each mode's pattern guid and colors from that mode's
 * editor. Face contour is split into its contour and highlight parts, each read from its own
 * editor, so that mode can yield zero, one or two effects.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

/** The effects (pattern and colors per feature) that an edit center holds, as a look template lists them. */
public final class TemplateEffects {
    /**
     * Contour comes before highlight, which fixes the order of the two part effects in the output.
     */
    private static final ItemSubType[] FACE_CONTOUR_PARTS = {ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT};

    private TemplateEffects() {
    }

    /** One effect per applied feature, in the edit center's order; face contour gives one per part. */
    public static List<YMKPrimitiveData.Effect> buildEffects(DataEditCenter editCenter) {
        List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
        // A null edit center gives an empty, mutable list rather than null.
        if (editCenter == null) {
            return effects;
        }
        for (BeautyMode mode : editCenter.getBeautyModes()) {
            if (mode == BeautyMode.FACE_CONTOUR) {
                for (ItemSubType part : FACE_CONTOUR_PARTS) {
                    DataEditCenter.DataEditor editor = editCenter.getEditor(part);
                    if (DataEditCenter.isApplied(editor)) {
                        // The part's enum name fills the subtype slot; createTemplate turns it
                        // back with ItemSubType.valueOf to find the same part's editor.
                        effects.add(new YMKPrimitiveData.Effect(mode, editor.getPatternGuid(), editor.getColors(), null, part.name(), null));
                    }
                }
                continue;
            }
            // Every other mode gets an effect without an isApplied check, read from the editor for
            // the mode itself.
            DataEditCenter.DataEditor editor = editCenter.getEditor(mode);
            effects.add(new YMKPrimitiveData.Effect(mode, editor.getPatternGuid(), editor.getColors(), null, null, null));
        }
        return effects;
    }
}
