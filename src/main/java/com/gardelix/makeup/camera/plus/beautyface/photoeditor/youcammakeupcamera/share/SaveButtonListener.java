/*
 * Handles taps on the share dialog's save button. Unless the dialog is busy, it logs a
 * preview-page save for hair or live camera mode. It then starts the dialog's save and passes the
 * result to a SaveCallback, which closes the dialog on success or reports the error.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.share;

import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKHairCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKHairCamPreviewpage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamPreviewpage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSaveEvent;
import com.pf.common.futures.FutureUtils;

class SaveButtonListener implements View.OnClickListener {
    final SharePhotoDialog dialog;

    SaveButtonListener(SharePhotoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View view) {
        if (dialog.busy) {
            return;
        }

        if (SharePhotoDialog.isHairCam) {
            YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
            new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SAVE).send();
        } else {
            YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SAVE).send();
        }
        // After the first successful save, saveImage returns the cached result at once, so repeat
        // taps do not export again. The stored future lets dismiss cancel a save still in
        // progress.
        dialog.saveFuture = dialog.saveImage(YMKSaveEvent.SaveButton.SAVE);
        FutureUtils.addCallback(dialog.saveFuture, new SaveCallback(this));
    }

}
