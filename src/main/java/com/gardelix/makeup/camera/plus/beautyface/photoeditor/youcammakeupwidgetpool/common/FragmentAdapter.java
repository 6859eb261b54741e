/*
 * Pattern counterpart of ColorPickerAdapter: holds one default item made from
 * SkuUnit.Pattern2.DEFAULT and recognises it by reference. queryItems finds the first row whose
 * view type is the pattern view type and reads that row's pattern primitive. It then asks the
 * lipstick DAO for the palettes that go with the pattern and builds Palettes for the target SKU,
 * falling back to the target's own palettes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class FragmentAdapter<ITEM extends CommonPanelItems.PatternItem, VH extends CommonPanelItems.FragmentViewHolder>
        extends CommonPanelItems<ITEM, VH>
{
    public final ITEM defaultItem;

    public FragmentAdapter(
            final Fragment fragment,
            final RecyclerView recyclerView,
            final List<? extends HolderTypeFactory.PaletteViewType<VH>> paletteView)
    {
        super(fragment, recyclerView, paletteView);

        // createItem is called from this constructor before any subclass constructor body runs, so
        // it must not depend on subclass fields.
        defaultItem = createItem(SkuUnit.Pattern2.DEFAULT);
    }



    protected abstract ITEM createItem(final SkuUnit.Pattern2 pattern);

    public boolean isDefaultItem(final ITEM item)
    {
        // Compared by reference, so another item made from Pattern2.DEFAULT does not count as the
        // default.
        return defaultItem == item;
    }

    public boolean isDefaultItemAt(final int position)
    {
        return
                position != -1
                        && (position < getItemCount())
                        && isDefaultItem(getItem3(position));
    }

    public boolean isNonDefaultSelected()
    {
        final int position = getSelectedPosition();
        return
                (position != -1)
                        && !isDefaultItemAt(position);
    }

    // First position whose view type is the content view type.
    private int findTypeIndex()
    {
        // Picks the first row by view type, not by isDefaultItem.
        for (int index = 0; index < getItemCount(); index++)
        {
            if (getItemViewType(index) == getPatternViewType())
            {
                return index;
            }
        }

        return -1;
    }


    public List<SkuUnit.Palette> queryItems(final SkuUnit target)
    {
        final int index = findTypeIndex();
        if (index == -1)
        {
            return Collections.emptyList();
        }


        final List<SkuUnit.Palette> output = new ArrayList<>();
        final CommonPanelItems.PatternItem patternItem = getItem3(index);
        // The item's pattern primitive must be a PatternPrimitive; any other type makes this cast
        // throw ClassCastException.
        final YMKPrimitiveData.PatternPrimitive pattern = (YMKPrimitiveData.PatternPrimitive) patternItem.getPattern().getPrimitive();
        // Palettes are looked up by the pattern's guid.
        final List<String> palettes = YmkDatabaseQuery.LipstickDao.queryPalettes(YmkDatabase.readableDatabase(), pattern.getGuid(), null);
        if (!CollectionUtils.isEmpty(palettes))
        {
            for (final String palette : palettes)
            {
                output.add(new SkuUnit.Palette(target.getSkuMetadata(), palette));
            }
        }

        // When nothing is found, the caller gets the target's own palettes instead of an empty
        // list.
        return output.isEmpty() ? target.getPalettes() : output;
    }


}
