/*
 * Rx error handler for the look-list reload after a favorite removal: it casts the error to
 * Throwable and logs it with the removed position, leaving adapter, selection and edit mode as
 * they were.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

/**
 * Error handler for reloading look lists after a favorite removal; the error is only logged.
 */
class FavoriteRemovalReloadErrorConsumer implements Consumer {

    final LookLongPressRunnable longPressRunnable;

    /**
     * Used only in the log message to identify which removal's reload failed.
     */
    final int removedPosition;

    FavoriteRemovalReloadErrorConsumer(LookLongPressRunnable task, int position) {
        this.longPressRunnable = task;
        this.removedPosition = position;
    }

    @Override
    public void accept(Object error) throws Exception {
        this.onFavoriteRemoveError((Throwable)error);
    }

    public void onFavoriteRemoveError(Throwable error) throws Exception {
        Log.error("MakeupLooksBottomToolbar", "onFavoriteRemoved error for position: " + this.removedPosition + ", with error: ", error);
    }
}
