/*
 * Base list adapter that keeps one selected position. It accepts only positions inside the current
 * item count and stores -1 for anything else, e.g. 5 when there are 5 items.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class PanelAdapterBase extends BaseAdapter {
    private int selectedPosition;

    final Context context;

    public PanelAdapterBase(final Context context) {
        this.context   = context;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        if ((position >= 0) && (position < getCount())) {
            selectedPosition = position;
        } else {
            selectedPosition = -1;
        }
    }
}
