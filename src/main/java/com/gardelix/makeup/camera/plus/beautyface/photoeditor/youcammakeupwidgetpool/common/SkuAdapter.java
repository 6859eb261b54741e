/*
 * Item list adapter whose items each wrap a SkuSetUnit.SkuSetItem. indexOfSku scans the items for
 * the first one whose SKU id equals the given set item's id. SkuItem.EMPTY is a shared item
 * wrapping SkuSetItem.EMPTY.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common;

import android.app.Activity;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuSetUnit;

import java.util.List;

public abstract class SkuAdapter<ITEM extends SkuAdapter.SkuItem, VH extends SkuAdapter.SkuViewHolder> extends ItemListAdapter<ITEM, VH>
{
    public SkuAdapter(Activity activity, List<? extends HolderTypeFactory.PaletteViewType<VH>> paletteViews) {
        super(activity,paletteViews);
    }



    public int indexOfSku(final SkuSetUnit.SkuSetItem skuSet)
    {
        for (int index = 0; index < items.size(); index++)
        {
            // Ids are compared with equals in list order; the first match is returned, and -1 when
            // no item matches.
            if (items.get(index).getSkuId().equals(skuSet.getSkuInfo().getId()))
            {
                return index;
            }
        }
        return -1;
    }



    public static class SkuViewHolder extends HolderTypeFactory.TriggerEvent
    {
        public SkuViewHolder(View root)
        {
            super(root);
        }
    }

    public static class SkuItem implements ItemListAdapter.ListItem
    {
        /**
         * A shared item built with the no-argument constructor, so it wraps SkuSetItem.EMPTY.
         */
        public final static SkuItem EMPTY = new SkuItem();
        private final SkuSetUnit.SkuSetItem sku;


        public SkuItem()
        {
            this.sku = SkuSetUnit.SkuSetItem.EMPTY;
        }

        public SkuItem(final SkuSetUnit.SkuSetItem sku)
        {
            this.sku = sku;
        }

        public String getSkuId()
        {
            // The id is read through the wrapped set item's SKU info on each call.
            return sku.getSkuInfo().getId();
        }

        public SkuSetUnit.SkuSetItem getSku()
        {
            return sku;
        }
    }
}
