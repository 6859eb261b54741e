/*
 * Receives the reloaded look lists as an untyped Rx value, casts them, and installs them in the
 * toolbar's adapter before anything else. It then repairs the UI along one of two paths chosen by
 * whether the removed look was the user's own: a plain list reload, or a shift of the selected
 * index to account for the vanished row. Both paths end edit mode when nothing editable remains,
 * then update the panel and scroll to the selection. All toolbar access goes through the
 * long-press runnable's touch listener.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

/**
 * Applies the reloaded look lists after a favorite was removed in user mode and fixes the
 * selection.
 */
class FavoriteRemovalReloadConsumer implements Consumer {

    final LookLongPressRunnable longPressRunnable;

    final int removedPosition;

    /**
     * Captured before the reload started, so it indexes the list as it was before the removal.
     */
    final int selectedPositionBeforeReload;

    final boolean userLook;

    FavoriteRemovalReloadConsumer(LookLongPressRunnable task, int position, int selectedPosition, boolean userLook) {
        this.longPressRunnable = task;
        this.removedPosition = position;
        this.selectedPositionBeforeReload = selectedPosition;
        this.userLook = userLook;
    }

    @Override
    public void accept(Object result) throws Exception {
        // Anything other than LookLists from the stream fails here with ClassCastException.
        this.onFavoriteRemoved((LooksImageAdapter.LookLists)result);
    }

    public void onFavoriteRemoved(LooksImageAdapter.LookLists lookLists) throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "onFavoriteRemoved succeed for position: " + this.removedPosition);
        // Lists are installed first so the selection and edit-mode checks below run against the
        // new contents.
        this.longPressRunnable.touchListener.toolbar.getAdapter().setLookLists(lookLists);
        int selectedPosition = this.selectedPositionBeforeReload;
        // A look that is not the user's own only needs a list reload; selection indices do not
        // shift.
        if(!this.userLook) {
            this.longPressRunnable.touchListener.toolbar.reloadLookList();
            if(this.longPressRunnable.touchListener.toolbar.getAdapter().isEditMode() && !this.longPressRunnable.touchListener.toolbar.getAdapter().hasEditableItems()) {
                this.longPressRunnable.touchListener.toolbar.exitEditMode();
            }

            this.longPressRunnable.touchListener.toolbar.updatePanel(true);
            this.longPressRunnable.touchListener.toolbar.scrollToSelected(true);
        } else {
            // The removed look was selected, so selection falls back to the default original look
            // at position 0.
            if(selectedPosition == this.removedPosition) {
                this.longPressRunnable.touchListener.toolbar.applyLook("default_original_looks", null, false);
                this.longPressRunnable.touchListener.toolbar.getAdapter().setSelectedPosition(0);
            } else if(selectedPosition > this.removedPosition) {
                --selectedPosition;
                this.longPressRunnable.touchListener.toolbar.getAdapter().setSelectedPosition(selectedPosition);
            }

            // Edit mode ends when no editable items remain after the removal.
            if(this.longPressRunnable.touchListener.toolbar.getAdapter().isEditMode() && !this.longPressRunnable.touchListener.toolbar.getAdapter().hasEditableItems()) {
                this.longPressRunnable.touchListener.toolbar.exitEditMode();
            }

            this.longPressRunnable.touchListener.toolbar.getAdapter().refresh();
            this.longPressRunnable.touchListener.toolbar.updatePanel(true);
            this.longPressRunnable.touchListener.toolbar.scrollToSelected(true);
        }
    }
}
