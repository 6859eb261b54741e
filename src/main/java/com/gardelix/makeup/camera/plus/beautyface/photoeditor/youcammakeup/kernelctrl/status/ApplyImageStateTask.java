/*
 * Runs ImageEditState.applyImageState off the main thread as an AsyncTask and reports the outcome
 * to an optional LegacyListener. The listener gets onSuccess when the apply returns true, onError
 * when it returns false, and onCancel when the task is cancelled. All inputs are fixed at
 * construction and handed unchanged to applyImageState.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status;

import android.os.AsyncTask;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.LegacyListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.FineTuneToolBar;

@Deprecated
public class ApplyImageStateTask extends AsyncTask<Void, Void, Boolean> {
    private final ImageEditState imageEditState;
    private final ImageStateInfo imageStateInfo;
    private final EngineImageInput engineInput;
    private final FineTuneToolBar.FineTuneTabType fineTuneTabType;
    private final LegacyListener legacyListener;

    @Deprecated
    public ApplyImageStateTask(ImageEditState imageEditState,
                                final ImageStateInfo imageStateInfo,
                                final EngineImageInput engineInput,
                                final FineTuneToolBar.FineTuneTabType fineTuneTabType,
                                LegacyListener legacyListener) {
        this.imageEditState = imageEditState;
        this.imageStateInfo = imageStateInfo;
        this.engineInput = engineInput;
        this.fineTuneTabType = fineTuneTabType;
        this.legacyListener = legacyListener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread; the Boolean returned here is what onPostExecute
        // receives.
        return imageEditState.applyImageState(imageStateInfo, engineInput, fineTuneTabType);
    }

    @Override
    public void onCancelled(Boolean result) {
        // A null listener makes cancellation silent, and any apply result is ignored.
        if (this.legacyListener == null) return;
        this.legacyListener.onCancel();
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Runs on the main thread after doInBackground; with no listener the result is dropped.
        if (this.legacyListener == null) return;
        if (result) {
            this.legacyListener.onSuccess();
        } else {
            this.legacyListener.onError();
        }
    }
}
