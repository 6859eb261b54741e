/*
 * A plain dialog tied to an Activity that builds a Meri_Add_Wali_Class for that activity as soon
 * as it is constructed, so every subclass has one ready before it is shown.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Meri_Add_Wali_Class;

/**
 * Dialog after which an interstitial ad may be shown: it builds the app's ad class as the launcher
 * does, package check included, and its buttons call {@code meraAD.ADD_Chalao()}.
 */
public class AdDialog extends Dialog {

    /**
     * Kept apart from getContext(), which for a Dialog may return a theme wrapper rather than the
     * Activity itself.
     */
    private final Activity activity;
    /**
     * Package-private so that subclasses in this package can use it.
     */
    final Meri_Add_Wali_Class meraAD;

    public AdDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        this.meraAD = new Meri_Add_Wali_Class(activity);
    }

    public Activity getActivity() {
        return activity;
    }
}
