/*
 * Handles the result of a save started from the register-benefits banner. On success it sets the
 * dialog's isSaved flag, so later banner taps skip saving, and opens the login flow. On failure it
 * shows a storage alert when the error message contains the disk-full or file-not-found codec
 * code. In every failure case it then reports the error through the dialog's save-state listener.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.share;

import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.pf.common.futures.FutureCallback2;

import w.dialogs.AlertDialog;

class BenefitsSaveCallback extends FutureCallback2<Exporter.ExportResult> {

    final RegisterBenefitsListener listener;

    BenefitsSaveCallback(RegisterBenefitsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Exporter.ExportResult result) {
        onBenefitsSaved(result);
    }

    public void onBenefitsSaved(Exporter.ExportResult result) {
        listener.dialog.isSaved = true;
        listener.dialog.openBenefitsLogin();
    }

    @Override
    public void onFailure(Throwable t) {
        String message = t.getMessage();
        // The codes are matched as text inside the message. A null message, or any other cause,
        // gets no alert but still reaches onError below.
        if (message != null && (message.contains(UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL.toString()) || message.contains(UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND.toString()))) {
            showStorageWarning(R.string.save_my_look_not_enough_space_warning);
        }
        listener.dialog.callback.onError();
    }

    private void showStorageWarning(int warningStringId) {
        new AlertDialog.Builder(listener.dialog.getActivity())
                .withDefaultStyle()
                .setMessage(warningStringId)
                .setPositiveButton(R.string.dialog_Ok, new OkClickListener(this))
                .show();
    }
}
