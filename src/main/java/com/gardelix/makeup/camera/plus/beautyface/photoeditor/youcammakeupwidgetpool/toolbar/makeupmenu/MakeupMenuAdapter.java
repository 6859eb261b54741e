/*
 * Menu adapter that puts one shared touch filter on every bound row. The filter consumes touches,
 * and so blocks clicks, while StatusManager restore is off (as during bottom panel fades), while
 * BeautifierManager has running tasks, or while it is applying.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;

import java.util.List;

public class MakeupMenuAdapter extends eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> {
    private final View.OnTouchListener touchListener;

    public MakeupMenuAdapter(List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> items, Object listeners) {
        super(items, listeners);
        // One stateless filter serves all rows.
        touchListener = new TouchFilter();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        super.onBindViewHolder(viewHolder, position, payloads);
        // Set on each bind because recycled holders move between rows.
        viewHolder.itemView.setOnTouchListener(touchListener);
    }

    private static final class TouchFilter implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning true consumes the touch, so the row sees no press or click; returning
            // false lets it through.
            return !StatusManager.getInstance().isRestoreEnabled()
                    || BeautifierManager.getInstance().hasRunningTasks()
                    || BeautifierManager.getInstance().isApplying();
        }
    }
}
