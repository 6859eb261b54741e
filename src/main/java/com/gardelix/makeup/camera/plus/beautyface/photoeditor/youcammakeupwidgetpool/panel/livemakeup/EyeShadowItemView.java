/*
 * Eye shadow pattern cell and its data item. The cell shows selection through the inherited
 * checked state, and the item hands its pattern to PatternItemData unchanged.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;

import com.pf.ymk.model.YMKPrimitiveData;

/** Eye shadow pattern cell: the pattern's image, checked while it is selected. */
public class EyeShadowItemView extends PatternItemView {

    public EyeShadowItemView(Context context) {
        super(context);
    }

    public void setItemSelected(boolean selected) {
        // Selection and the checked state are one and the same here, so whatever checks the view
        // also marks it selected.
        setChecked(selected);
    }

    /** One eye shadow pattern of the list and whether it is selected. */
    public static class EyeShadowItem extends PatternItemData {

        public EyeShadowItem(YMKPrimitiveData.PatternPrimitive pattern) {
            super(pattern);
        }
    }

}
