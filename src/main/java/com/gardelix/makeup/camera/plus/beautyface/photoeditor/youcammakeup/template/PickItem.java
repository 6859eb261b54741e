/*
 * Carries one immutable selection request for a SKU panel. It is built either field by field
 * through the constructor or by from(), which reads the editor the session's DataEditCenter holds
 * for a feature. Every field is final and is read back through plain getters, so a pick can be
 * handed between callers without changing under them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

/**
 * What a SKU panel is asked to select: a SKU (or SKU set), its pattern and palette, the color
 * indexes, for which feature and on whose request.
 */
public class PickItem {
    private final BeautyMode beautyMode;
    private final String skuId;
    private final String skuSetId;
    private final String patternId;
    private final String paletteId;
    private final String colorIndexes;
    private final Object source;
    private final boolean forced;
    private final boolean template;

    /**
     * Stores every argument as given, with no null checks. from() passes empty strings rather than
     * null for ids it does not know, so the getters may return "" to mean no selection.
     */
    public PickItem(BeautyMode beautyMode, String skuId, String skuSetId, String patternId, String paletteId,
                    String colorIndexes, Object source, boolean forced, boolean template) {
        this.beautyMode = beautyMode;
        this.skuId = skuId;
        this.skuSetId = skuSetId;
        this.patternId = patternId;
        this.paletteId = paletteId;
        this.colorIndexes = colorIndexes;
        this.source = source;
        this.forced = forced;
        this.template = template;
    }

    /** The pick that restores what the session's edit center holds for the feature. */
    public static PickItem from(SessionState state, BeautyMode beautyMode) {
        return from(state, beautyMode, null);
    }

    /** The pick that restores what the session's edit center holds for the feature (or its sub type, when given). */
    public static PickItem from(SessionState state, BeautyMode beautyMode, ItemSubType subType) {
        // state must not be null. A null DataEditCenter is tolerated and treated like a feature
        // that has no editor.
        DataEditCenter center = state.getDataEditCenter();
        DataEditCenter.DataEditor editor = null;
        if (center != null) {
            // A non-null sub type wins the lookup; beautyMode is then only copied into the pick
            // and plays no part in finding the editor.
            editor = subType != null ? center.getEditor(subType) : center.getEditor(beautyMode);
        }
        // With no editor the pick holds empty ids instead of nulls. On both paths the color
        // indexes are empty, the session state is recorded as the source, and both flags stay
        // false.
        if (editor == null) {
            return new PickItem(beautyMode, "", "", "", "", "", state, false, false);
        }
        return new PickItem(beautyMode, editor.getSkuGuid(), editor.getSkuSetGuid(), editor.getPatternGuid(),
                editor.getPaletteGuid(), "", state, false, false);
    }

    public BeautyMode getBeautyMode() {
        return beautyMode;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getSkuSetId() {
        return skuSetId;
    }

    public String getPatternId() {
        return patternId;
    }

    public String getPaletteId() {
        return paletteId;
    }

    public String getColorIndexes() {
        return colorIndexes;
    }

    /** Who asked for the pick (for example a SkuTemplateUtils.SkuTryItUrl). */
    public Object getSource() {
        return source;
    }

    public boolean isForced() {
        return forced;
    }

    /** Whether the pick names its pattern only, so the pattern decides the palette (SkuUnit.loadPatternAndPalette). */
    public boolean isTemplate() {
        return template;
    }

    @Override
    public String toString() {
        return "PickItem{" + beautyMode + ", sku=" + skuId + ", pattern=" + patternId + ", palette=" + paletteId + ", colors=" + colorIndexes + "}";
    }
}
