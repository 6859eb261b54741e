package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

/**
 * Applies the reloaded look lists after a favorite was removed in user mode and fixes the
 * selection.
 */
class FavoriteRemovalReloadConsumer implements Consumer {

    final LookLongPressRunnable this$2;

    final int val$position;

    final int val$selectedPosition;

    final boolean val$userLook;

    FavoriteRemovalReloadConsumer(LookLongPressRunnable task, int position, int selectedPosition, boolean userLook) {
        this.this$2 = task;
        this.val$position = position;
        this.val$selectedPosition = selectedPosition;
        this.val$userLook = userLook;
    }

    @Override
    public void accept(Object result) throws Exception {
        this.onFavoriteRemoved((LooksImageAdapter.LookLists)result);
    }

    public void onFavoriteRemoved(LooksImageAdapter.LookLists lookLists) throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "onFavoriteRemoved succeed for position: " + this.val$position);
        this.this$2.touchListener.toolbar.getAdapter().setLookLists(lookLists);
        int selectedPosition = this.val$selectedPosition;
        // A look that is not the user's own only needs a list reload; selection indices do not
        // shift.
        if(!this.val$userLook) {
            this.this$2.touchListener.toolbar.reloadLookList();
            if(this.this$2.touchListener.toolbar.getAdapter().isEditMode() && !this.this$2.touchListener.toolbar.getAdapter().hasEditableItems()) {
                this.this$2.touchListener.toolbar.exitEditMode();
            }

            this.this$2.touchListener.toolbar.updatePanel(true);
            this.this$2.touchListener.toolbar.scrollToSelected(true);
        } else {
            // The removed look was selected, so selection falls back to the default original look
            // at position 0.
            if(selectedPosition == this.val$position) {
                this.this$2.touchListener.toolbar.applyLook("default_original_looks", null, false);
                this.this$2.touchListener.toolbar.getAdapter().setSelectedPosition(0);
            } else if(selectedPosition > this.val$position) {
                --selectedPosition;
                this.this$2.touchListener.toolbar.getAdapter().setSelectedPosition(selectedPosition);
            }

            // Edit mode ends when no editable items remain after the removal.
            if(this.this$2.touchListener.toolbar.getAdapter().isEditMode() && !this.this$2.touchListener.toolbar.getAdapter().hasEditableItems()) {
                this.this$2.touchListener.toolbar.exitEditMode();
            }

            this.this$2.touchListener.toolbar.getAdapter().refresh();
            this.this$2.touchListener.toolbar.updatePanel(true);
            this.this$2.touchListener.toolbar.scrollToSelected(true);
        }
    }
}
