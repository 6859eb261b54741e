package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;

/**
 * Dialog after which an interstitial ad may be shown. Stand-in: the ad never delivers, so
 * {@link Interstitial#ADD_Chalao()} shows nothing. (The app's ad class is not used here because
 * constructing it runs a package check that nothing may call.)
 */
public class AdDialog extends Dialog {

    /** Shows an interstitial ad if one has loaded. */
    public interface Interstitial {
        void ADD_Chalao();
    }

    private static final Interstitial NO_AD = () -> {
    };

    private final Activity activity;
    final Interstitial meraAD;

    public AdDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        this.meraAD = NO_AD;
    }

    public Activity getActivity() {
        return activity;
    }
}
