package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;

/**
 * Long-press menu callbacks for one look; the favorite flag is the state when the menu opened.
 */
class LookMenuCallbacks implements EditViewActivity.LookMenuListener {

    final LookLongPressRunnable this$2;

    final boolean val$addLookToFavorite;

    LookMenuCallbacks(LookLongPressRunnable task, boolean favorite) {
        this.this$2 = task;
        this.val$addLookToFavorite = favorite;
    }

    @Override
    public void onFavoriteClicked() {
        // The menu button toggles: a look that was already a favorite is removed, otherwise it is
        // added.
        if(this.val$addLookToFavorite) {
            this.this$2.removeLookFromFavorite();
        } else {
            this.this$2.addLookToFavorite();
        }

    }

    @Override
    public void onShown() {
        // The favorite hint is shown at most once, guarded by a persisted flag.
        if(!this.this$2.touchListener.toolbar.favoriteHint.isHintShown()) {
            this.this$2.touchListener.toolbar.favoriteHint.setHintShown(true);
            this.this$2.touchListener.toolbar.showFavoriteHint(this.this$2.touchListener.position);
        }

    }

    @Override
    public void onDismissed() {
        // Closing the menu always leaves edit mode so the list does not stay in a half-edited
        // state.
        if(this.this$2.touchListener.toolbar.getAdapter().isEditMode()) {
            this.this$2.touchListener.toolbar.getAdapter().setEditMode(false);
        }

    }
}
