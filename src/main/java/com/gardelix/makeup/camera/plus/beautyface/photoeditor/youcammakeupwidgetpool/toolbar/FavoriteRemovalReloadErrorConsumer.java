package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

/**
 * Error handler for reloading look lists after a favorite removal; the error is only logged.
 */
class FavoriteRemovalReloadErrorConsumer implements Consumer {

    final LookLongPressRunnable this$2;

    final int val$position;

    FavoriteRemovalReloadErrorConsumer(LookLongPressRunnable task, int position) {
        this.this$2 = task;
        this.val$position = position;
    }

    @Override
    public void accept(Object error) throws Exception {
        this.onFavoriteRemoveError((Throwable)error);
    }

    public void onFavoriteRemoveError(Throwable error) throws Exception {
        Log.error("MakeupLooksBottomToolbar", "onFavoriteRemoved error for position: " + this.val$position + ", with error: ", error);
    }
}
