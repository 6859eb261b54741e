/*
 * A dialog that shows the given layout over the activity and hands back the colour item it was
 * built with. apply runs the callback and then dismisses the dialog, while touching outside
 * cancels it and skips the callback.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;

/**
 * Fine-tune dialog of the hair dye panel. It edits the given colour item in place; {@link #apply()}
 * hands the result to the callback and closes the dialog, while cancelling closes it without applying.
 */
final class HairDyeFineTuneDialog extends Dialog {

    interface ApplyCallback {
        void onComplete();
    }

    private final int layoutId;
    private final DataEditCenter.ColorItem colorItem;
    private final ApplyCallback callback;

    HairDyeFineTuneDialog(Activity activity, int layoutId, DataEditCenter.ColorItem colorItem, ApplyCallback callback) {
        super(activity);
        this.layoutId = layoutId;
        this.colorItem = colorItem;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        setCanceledOnTouchOutside(true);
    }

    DataEditCenter.ColorItem getColorItem() {
        return colorItem;
    }

    void apply() {
        // The callback runs before dismiss, while the dialog is still showing.
        callback.onComplete();
        dismiss();
    }
}
