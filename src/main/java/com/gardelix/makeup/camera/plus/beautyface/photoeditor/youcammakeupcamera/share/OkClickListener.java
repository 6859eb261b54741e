/*
 * Closes a save-warning dialog when OK is tapped. It keeps the save callback that showed the
 * warning but only dismisses the dialog.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.share;

import android.content.DialogInterface;

/**
 * OK on a save warning: closes the warning; the save callback that showed it has already told
 * the dialog about the error.
 */
final class OkClickListener implements DialogInterface.OnClickListener {
    /** The save callback that showed the warning. */
    final Object source;

    OkClickListener(Object source) {
        this.source = source;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
