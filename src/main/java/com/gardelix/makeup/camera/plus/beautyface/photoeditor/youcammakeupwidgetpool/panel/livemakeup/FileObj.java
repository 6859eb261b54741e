/*
 * List adapter base that records one selected position next to the context its item views are
 * built with. LiveItemListView reads getSelectedPosition after each rebuild, so the checked child
 * follows the adapter. A change notifies observers only when the position really changes, and that
 * notification makes the strips rebuild their children.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.widget.BaseAdapter;

/**
 * List adapter base of the live panels: keeps the context the item views are made with and one
 * selected position (-1 for none).
 */
public abstract class FileObj extends BaseAdapter {

    protected final Context mContext;
    private int selectedPosition = -1;

    protected FileObj(Context context) {
        this.mContext = context;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        setSelectedPosition(position, true);
    }

    /** Selects the position; with notify false the list views are not told (their selection is set apart). */
    public void setSelectedPosition(int position, boolean notify) {
        // Selecting the position already held is a no-op, so repeated selects do not rebuild the
        // strips.
        if (selectedPosition != position) {
            selectedPosition = position;
            if (notify) {
                notifyDataSetChanged();
            }
        }
    }

}
