/*
 * Extends the colour adapter with one default item, made from SkuUnit.Palette.DEFAULT in the
 * constructor and put first each time setItems runs. The default item is recognised by reference,
 * so the position checks and indexOfFirstNonDefault rely on that single instance. queryTextures
 * takes the first non-default item's palette and asks the lipstick DAO for its patterns, falling
 * back to the target's own patterns.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common;

import android.app.Activity;

import com.google.common.collect.ImmutableList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ColorPickerAdapter<ITEM extends ColorAdapter.ColorItem, VH extends ColorAdapter.ColorViewHolder> extends ColorAdapter<ITEM, VH>
{
    public final ITEM defaultItem;


    public ColorPickerAdapter(
            final Activity activity,
            final List<? extends HolderTypeFactory.PaletteViewType<VH>> paletteView,
            boolean startWithEmpty
    )
    {
        super(activity, paletteView, startWithEmpty);

        // createItem is the subclass's method, called from this constructor before the subclass
        // constructor body runs, so it must not depend on fields that the subclass constructor
        // sets.
        defaultItem = createItem(SkuUnit.Palette.DEFAULT);
    }

    public ColorPickerAdapter(
            final Activity activity,
            final List<? extends HolderTypeFactory.PaletteViewType<VH>> paletteView
    )
    {
        this(activity, paletteView, true);
    }


    @Override
    public void setItems(Iterable<SkuUnit.Palette> items)
    {
        // toItems returns a fresh ArrayList, so inserting at index 0 is allowed. Reusing the same
        // defaultItem instance keeps isDefaultItem true across reloads.
        final List<ITEM> newItems = toItems(items);

        // Place the default item as the first item.
        newItems.add(0, defaultItem);

        replaceItems(newItems);
    }

    public void replaceAllItems(Iterable<SkuUnit.Palette> items)
    {
        // Installs the palettes without the default item.
        replaceItems(toItems(items));
    }



    public boolean isDefaultItem(final ITEM item)
    {
        // Compared by reference, so another item made from Palette.DEFAULT does not count as the
        // default.
        return defaultItem == item;
    }

    public boolean isDefaultItemAt(final int position)
    {
        // -1 (no selection) and positions at or past the end give false.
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

    public int indexOfFirstNonDefault()
    {
        // With the default item first, this is normally 1. For example, [default, A, B] gives 1,
        // and a list holding only the default item gives -1.
        for (int index = 0; index < getItemCount(); index++)
        {
            if (!isDefaultItemAt(index))
            {
                return index;
            }
        }

        return -1;
    }

    public boolean isAllDefault()
    {
        return indexOfFirstNonDefault() < 0;
    }


    public List<SkuUnit.Pattern2> queryTextures(final SkuUnit target)
    {
        final int index = indexOfFirstNonDefault();
        if (index == -1)
        {
            return Collections.emptyList();
        }


        final List<SkuUnit.Pattern2> output = new ArrayList<>();
        final SkuUnit.Palette palette = getItem3(index).getPalette();
        ImmutableList<YMKPrimitiveData.TextureSupportedMode> getLipstickModes = null;
        // When the target's feature is enabled, patterns are limited to the ALL and THREE_D
        // texture modes; otherwise null is passed for the modes.
        if (target.isFeatureEnabled())
        {
            getLipstickModes = ImmutableList.of(YMKPrimitiveData.TextureSupportedMode.ALL, YMKPrimitiveData.TextureSupportedMode.THREE_D);
        }
        // The query is keyed by the palette's guid and colour id.
        final List<String> patterns = YmkDatabaseQuery.LipstickDao.queryPatterns(YmkDatabase.readableDatabase(), palette.getGuid(), palette.getColorId(), null, null, getLipstickModes);
        if (!CollectionUtils.isEmpty(patterns))
        {
            for (final String pattern : patterns)
            {
                output.add(new SkuUnit.Pattern2(target.getSkuMetadata(), pattern));
            }
        }

        // When nothing is found, the caller gets the target's own pattern list instead of an empty
        // list.
        return output.isEmpty() ? target.getPatterns() : output;
    }


}
