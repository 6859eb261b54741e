/*
 * Closes the rate-us dialog when its view is clicked, then casts the dialog to AdDialog and calls
 * ADD_Chalao on its meraAD field.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.view.View;

final class DismissClickListener implements android.view.View.OnClickListener {
    final RateUsDialog dialog;

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        ((AdDialog) (Object) dialog).meraAD.ADD_Chalao();
    }

    DismissClickListener(RateUsDialog rateusdialog) {
        dialog = rateusdialog;
    }
}
