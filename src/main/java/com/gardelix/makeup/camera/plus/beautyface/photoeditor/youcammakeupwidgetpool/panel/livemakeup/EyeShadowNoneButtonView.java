/*
 * The "none" choice of the eye shadow panel: it only inflates a fixed layout, and its color and
 * new-marker setters do nothing, so the checked state inherited from the base class is all that
 * changes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.LayoutInflater;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

public final class EyeShadowNoneButtonView extends AbstractColorItemView
{
    public EyeShadowNoneButtonView(final Context context)
    {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_item_live_eye_shadow_none_btn, this);
    }

    @Override
    public void setColors(final List<YMKPrimitiveData.ColorPrimitive> colors)
    {
        // Do nothing.
    }

    @Override
    public void setNewIconVisible(final boolean isVisible)
    {
        // Do nothing.
    }
}
