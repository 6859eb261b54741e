/*
 * Variant of LivePanelAdapter with no none item: positions index colors and itemKeys directly, a
 * new view is built on every getView call, and there is one view type. Since getSkuGuid in the
 * base class goes through the overridden getCount and getItemKey, SKU lookups use these direct
 * positions too.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

public class PlainLivePanelAdapter extends LivePanelAdapter
{
    @Override
    public Object getItem(final int position)
    {
        return getColor(position);
    }

    public PlainLivePanelAdapter(final Context context, final BeautyMode beautyMode)
    {
        super(context, beautyMode);
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup)
    {
        final ApplyImageStateTask boundItem = new ApplyImageStateTask(mContext);
        boundItem.setColor(getColor(position));
        return boundItem;
    }

    @Override
    public int getCount()
    {
        // An empty color list gives 0 positions, not the base class's single none item.
        return (colors != null && !colors.isEmpty()) ? colors.size() : 0;
    }

    @Override
    public YMKPrimitiveData.ColorPrimitive getColor(final int position)
    {
        final YMKPrimitiveData.ColorPrimitive color;
        // Positions outside 0..size-1 give null.
        if (colors != null && colors.size() > position && position >= 0)
        {
            color = colors.get(position);
        }

        else
        {
            color = null;
        }

        return color;
    }

    @Override
    String getItemKey(final int position)
    {
        return itemKeys != null && position >= 0 ? itemKeys.get(position) : null;
    }

    @Override
    public int getItemViewType(final int position)
    {
        return 0;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }
}
