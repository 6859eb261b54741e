/*
 * Builds an ImageStateChangedEvent from ImageEditState on a worker thread. Then, on the main
 * thread, it publishes the event through StatusManager and reports it to the callback.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status;

import android.os.AsyncTask;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ResultCallback;

public class CloudAlbumExporter extends AsyncTask<Void, Void, Boolean> {
    private final ResultCallback<ImageStateChangedEvent, Void, Void> callback;
    private final ImageEditState imageEditState;
    private ImageStateChangedEvent imageStateChangedEvent;

    public CloudAlbumExporter(ImageEditState imageEditState, ResultCallback<ImageStateChangedEvent, Void, Void> callback) {
        this.imageEditState = imageEditState;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The event is kept in a field because the Boolean result is always true and carries
        // nothing; onPostExecute judges success by whether this field is null.
        this.imageStateChangedEvent = imageEditState.createImageStateChangedEvent();
        return true;
    }

    @Override
    public void onCancelled(Boolean result) {
        if (this.callback == null) return;
        this.callback.onCancel(null);
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (this.callback == null) return;
        // This is reached only when a callback exists, and StatusManager gets the event even when
        // it is null, before the null check below.
        StatusManager.getInstance().notifyImageState(imageStateChangedEvent);
        if (imageStateChangedEvent != null) {
            this.callback.onSuccess(imageStateChangedEvent);
        } else {
            this.callback.onError(null);
        }
    }
}
