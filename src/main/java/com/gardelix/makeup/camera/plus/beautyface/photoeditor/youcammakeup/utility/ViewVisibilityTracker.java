/*
 * Records, each time update is called, which views in a fixed list are shown, overlap a container
 * and have at least half their area visible. isVisible and getVisibleViews only read that record,
 * so their results go stale until update runs again. release empties both the list and the record
 * and drops the container.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Which of some views are on screen inside a container, as of the last {@link #update}: a view
 * counts when it is shown and at least half of it lies inside the container.
 */
public final class ViewVisibilityTracker {

    private View container;
    private final List<View> views;
    private final Set<View> visible = new LinkedHashSet<>();

    public ViewVisibilityTracker(View container, View... views) {
        this.container = container;
        this.views = new ArrayList<>(Arrays.asList(views));
    }

    public void update() {
        // The record is cleared first, so a hidden or detached container leaves no view marked
        // visible.
        visible.clear();
        if (container == null || !container.isShown()) {
            return;
        }
        Rect bounds = new Rect();
        if (!container.getGlobalVisibleRect(bounds)) {
            return;
        }
        Rect viewRect = new Rect();
        for (View view : views) {
            if (view == null || !view.isShown() || !view.getGlobalVisibleRect(viewRect)) {
                continue;
            }
            // Longs keep large width-by-height products from overflowing int. For example, a 100
            // by 200 view (whole 20000) with a 100 by 100 visible rect (shown 10000) passes, since
            // 10000 * 2 = 20000 >= 20000.
            long shown = (long) viewRect.width() * viewRect.height();
            long whole = (long) view.getWidth() * view.getHeight();
            if (Rect.intersects(bounds, viewRect) && whole > 0 && shown * 2 >= whole) {
                visible.add(view);
            }
        }
    }

    public boolean isVisible(View view) {
        return visible.contains(view);
    }

    public Set<View> getVisibleViews() {
        // Returns a copy in the views' list order, so callers cannot change the tracker's record.
        return new LinkedHashSet<>(visible);
    }

    /** Drops the views; the tracker reports nothing afterwards. */
    public void release() {
        views.clear();
        visible.clear();
        container = null;
    }
}
