/*
 * Handles the rate button of the rate-us dialog. It tries to open the app store, sends a Rate
 * rating-card event, and records the click in preferences only if the store opened. Then it
 * dismisses the dialog and calls ADD_Chalao on the dialog's meraAD.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKRatingCardEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadHelper;
import com.pf.common.utility.Log;

final class RateUsClickListener implements android.view.View.OnClickListener {
    final RateUsDialog dialog;

    @Override
    public final void onClick(View view) {
        boolean storeOpened = DownloadHelper.openAppStore(dialog.getActivity());
        (new YMKRatingCardEvent(YMKRatingCardEvent.Operation.Rate)).send();
        // The event is sent in both cases; only a successful store launch marks rate-us as
        // clicked, and a failure is logged instead.
        if (storeOpened) {
            PreferenceHelper.setRateUsClicked(true);
        } else {
            Log.error("RateUsDialog", "RateUsButton#onClick startActivity exception");
        }
        // Dismissal and the ADD_Chalao call run whether or not the store opened.
        dialog.dismiss();
        ((AdDialog) (Object) dialog).meraAD.ADD_Chalao();
    }

    RateUsClickListener(RateUsDialog rateusdialog) {
        dialog = rateusdialog;
    }
}
