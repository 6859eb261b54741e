/*
 * Handles the long-press menu of one look in the looks toolbar. The favourite button adds or
 * removes the look through the long-press task that opened the menu. Showing the menu may pop up
 * the one-time favourite hint, and dismissing it ends the adapter's edit mode. All toolbar state
 * is reached through that task's touch listener.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;

/**
 * Long-press menu callbacks for one look; the favorite flag is the state when the menu opened.
 */
class LookMenuCallbacks implements EditViewActivity.LookMenuListener {

    final LookLongPressRunnable longPressRunnable;

    /**
     * Captured when the menu is built and not read again on click, so the button acts on the state
     * the menu showed.
     */
    final boolean wasFavorite;

    LookMenuCallbacks(LookLongPressRunnable task, boolean favorite) {
        this.longPressRunnable = task;
        this.wasFavorite = favorite;
    }

    @Override
    public void onFavoriteClicked() {
        // The menu button toggles: a look that was already a favorite is removed, otherwise it is
        // added.
        if(this.wasFavorite) {
            this.longPressRunnable.removeLookFromFavorite();
        } else {
            this.longPressRunnable.addLookToFavorite();
        }

    }

    @Override
    public void onShown() {
        // The favorite hint is shown at most once, guarded by a persisted flag.
        if(!this.longPressRunnable.touchListener.toolbar.favoriteHint.isHintShown()) {
            // The flag is saved before the bubble is shown, so the hint is not offered again even
            // when showFavoriteHint finds no item view to anchor on.
            this.longPressRunnable.touchListener.toolbar.favoriteHint.setHintShown(true);
            this.longPressRunnable.touchListener.toolbar.showFavoriteHint(this.longPressRunnable.touchListener.position);
        }

    }

    @Override
    public void onDismissed() {
        // Closing the menu always leaves edit mode so the list does not stay in a half-edited
        // state.
        if(this.longPressRunnable.touchListener.toolbar.getAdapter().isEditMode()) {
            this.longPressRunnable.touchListener.toolbar.getAdapter().setEditMode(false);
        }

    }
}
