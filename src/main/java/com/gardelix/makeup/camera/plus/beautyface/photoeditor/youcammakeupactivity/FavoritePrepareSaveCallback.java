/*
 * Links the save panel's prepare step to saving the look, and it always ends the busy session of
 * the click whatever the outcome.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.utility.Log;

/**
 * Runs when the edit is ready to be saved: the busy indicator of the favourite click closes and
 * the edit is saved as a custom look.
 */
class FavoritePrepareSaveCallback implements FutureCallback<Object>
{
    final FavoriteButtonClickListener outer;

    final BusySession busySession;

    FavoritePrepareSaveCallback(FavoriteButtonClickListener outer, BusySession busySession)
    {
        this.outer = outer;
        this.busySession = busySession;
    }

    @Override
    public void onSuccess(Object result)
    {
        // Closed before saveCustomLook runs, because that method opens its own busy session, so
        // the two sessions never overlap.
        busySession.close();
        outer.saveCustomLook();
    }

    @Override
    public void onFailure(Throwable t)
    {
        // On failure nothing is saved; the error is only logged.
        busySession.close();
        Log.error("EDIT_SAVE_CUSTOM_LOOK_TAG", "prepareSave failed", t);
    }
}
