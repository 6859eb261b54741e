/*
 * Keeps in memory the ids of menu views that have been opened, plus one flag for whether new marks
 * show at all. Hiding them all redraws the root view.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks which menu entries have been opened since their "new" mark was shown, within the window
 * whose decor view it was created for.
 */
final class NewIconCtrl {
    private final View rootView;
    /**
     * Keyed by view id, so views that share an id count as one; nothing here removes an id.
     */
    private final Set<Integer> seenIds = new HashSet<>();
    private boolean shown = true;

    NewIconCtrl(View rootView) {
        this.rootView = rootView;
    }

    /** The tapped entry's new mark is cleared. */
    void markSeen(View view) {
        if (view != null) {
            seenIds.add(view.getId());
        }
    }

    boolean isSeen(View view) {
        return view != null && seenIds.contains(view.getId());
    }

    /** Hides every new mark, e.g. when the menu collapses. */
    void hideAll() {
        shown = false;
        rootView.invalidate();
    }

    boolean isShown() {
        return shown;
    }
}
