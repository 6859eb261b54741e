/*
 * Keeps the list of items behind a HolderTypeFactory adapter. getItem3 and getItemCount read the
 * list, while replaceItems, removeItem and clearItems change it and then call notifyItemsChanged.
 * The list is held by reference.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common;

import android.app.Activity;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

public class ItemListAdapter<ITEM extends ItemListAdapter.ListItem,VH extends HolderTypeFactory.TriggerEvent>
        extends HolderTypeFactory<VH>
{
    /**
     * Held by reference, so changes that a caller makes to the list it passed in show up here
     * without any notification.
     */
    protected List<? extends ITEM> items;

    public ItemListAdapter(Activity activity, List<? extends PaletteViewType<VH>> paletteViews)
    {
        this(activity, paletteViews, Collections.<ITEM>emptyList());
    }

    public ItemListAdapter(Activity activity, List<? extends PaletteViewType<VH>> paletteViews, List<? extends ITEM> items)
    {
        super(activity, paletteViews);
        this.items = items;
    }


    public final void replaceItems(List<? extends ITEM> items)
    {
        // Replacing a non-empty list only logs a debug warning; the replacement still happens.
        if (!this.items.isEmpty())
        {
            Log.debug("ListRecyclerViewAdapter", "CAUTION: Reusing Adapter instances is considered a bad practice because it is error prone.\nSupporting of this usage is subject to be removed in near future.");
        }
        this.items = items;

        notifyItemsChanged();
    }

    public final ITEM getItem3(int position)
    {
        // An out-of-range position makes List.get throw IndexOutOfBoundsException.
        return items.get(position);
    }

    public final ITEM getItem2(int position)
    {
        return getItem3(position);
    }

    @Override
    public final int getItemCount()
    {
        return items.size();
    }

    public final ITEM getCurrentItem()
    {
        // Needs a valid selected position, because it goes straight to getItem3.
        return getItem3(getSelectedPosition());
    }

    public void removeItem(int position)
    {
        // Only a list that supports removal works here. clearItems installs an ArrayList that
        // does; the empty list from the short constructor does not.
        items.remove(position);

        notifyItemsChanged();
    }

    /** Empties the list and the selection. */
    public void clearItems()
    {
        this.items = new java.util.ArrayList<ITEM>();
        // The selection is cleared together with the items, so no stale selected position points
        // into the new empty list.
        clearSelection();
        notifyItemsChanged();
    }

    public static interface ListItem
    {
        /** Whether the user may remove the item from its list. */
        default boolean isRemovable()
        {
            // Items are removable unless the implementing type overrides this.
            return true;
        }
    }

}
