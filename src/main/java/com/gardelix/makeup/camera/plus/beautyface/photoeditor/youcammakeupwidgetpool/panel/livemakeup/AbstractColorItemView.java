/*
 * Base class for checkable color items in the live makeup panels. It backs the Checkable contract
 * with the view's activated flag, so checking an item and its activated look are one state.
 * Subclasses draw a color list and a new-item marker.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

@Deprecated
public abstract class AbstractColorItemView extends FrameLayout implements Checkable
{
    public AbstractColorItemView(final Context context)
    {
        super(context);
    }

    @Override
    public void setChecked(final boolean checked)
    {
        setActivated(checked);
    }

    @Override
    public boolean isChecked()
    {
        return isActivated();
    }

    @Override
    public void toggle()
    {
        setActivated(!isActivated());
    }

    public abstract void setColors(List<YMKPrimitiveData.ColorPrimitive> colors);

    public abstract void setNewIconVisible(boolean isVisible);
}
