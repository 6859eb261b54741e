/*
 * Maps the AI camera's busy-session setters onto ViewOptions through default methods: pass-through
 * views go to setExcludedViews and the back-key listener goes to setDialog, so an implementing
 * class need not override any of them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.view.View;

import w.dialogs.OnBackPressedListener;

/** A busy session set up under the names the AI camera uses. */
public interface CustomBusySession extends ViewOptions {
    /**
     * The busy dialog takes every touch while it shows; a session cannot let touches through, so
     * only true is honoured.
     */
    default void setInterceptTouch(boolean intercept) {
    }

    /** The views that stay usable while busy (see {@link #setExcludedViews}). */
    default void setPassThroughViews(Iterable<View> views) {
        setExcludedViews(views);
    }

    default void setBackPressListener(OnBackPressedListener listener) {
        setDialog(listener);
    }
}
