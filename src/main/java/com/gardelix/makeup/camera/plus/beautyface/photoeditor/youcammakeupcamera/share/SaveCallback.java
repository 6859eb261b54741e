/*
 * Handles the result of a save started from the save button. On success it dismisses the dialog,
 * calls the dialog's meraAD object and reports onSave to the dialog's listener. On failure it
 * shows a storage alert for disk-full or file-not-found codec errors and always reports onError.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.share;

import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.pf.common.futures.FutureCallback2;

import w.dialogs.AlertDialog;

class SaveCallback extends FutureCallback2<Exporter.ExportResult> {

    final SaveButtonListener listener;

    SaveCallback(SaveButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Exporter.ExportResult result) {
        onSaveComplete(result);
    }

    public void onSaveComplete(Exporter.ExportResult result) {
        SharePhotoDialog self = listener.dialog;
        self.dismiss();
        self.meraAD.ADD_Chalao();
        listener.dialog.callback.onSave();
    }

    @Override
    public void onFailure(Throwable t) {
        String message = t.getMessage();
        // The codes are matched as substrings of the message. A null message or any other failure
        // skips the alert, but onError is still called.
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
