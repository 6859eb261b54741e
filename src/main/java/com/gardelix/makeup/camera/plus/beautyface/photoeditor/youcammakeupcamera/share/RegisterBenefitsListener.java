/*
 * Handles taps on the share dialog's register-benefits banner, reading and writing state on the
 * dialog it holds. Taps are ignored while the dialog is busy. Once a save has succeeded, a tap
 * goes straight to the login flow. Otherwise it logs a preview-page save, starts a save, and hands
 * the result to a BenefitsSaveCallback, which opens the login after the save.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.share;

import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKHairCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamPreviewpage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSaveEvent;
import com.pf.common.futures.FutureUtils;

class RegisterBenefitsListener implements View.OnClickListener {
    final SharePhotoDialog dialog;

    RegisterBenefitsListener(SharePhotoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog.busy) {
            return;
        }

        if (dialog.isSaved) {
            dialog.openBenefitsLogin();
        } else {
            if (SharePhotoDialog.isHairCam) {
                YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
            } else {
                YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
            }
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SAVE).send();
            // The future is stored on the dialog so that dismiss can cancel it while the save is
            // still pending.
            dialog.saveFuture = dialog.saveImage(YMKSaveEvent.SaveButton.SAVE);
            FutureUtils.addCallback(dialog.saveFuture, new BenefitsSaveCallback(this));
        }
    }
}
