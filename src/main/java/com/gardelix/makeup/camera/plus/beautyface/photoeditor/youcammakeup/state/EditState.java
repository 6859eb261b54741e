package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.state;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;

/**
 * The state of the photo being edited.
 */
public final class EditState {

    private EditState() {
    }

    /** The makeup applied to the photo now, as the stylist holds it. */
    public static DataEditCenter currentEditResult() {
        return Stylist.getDataEditCenter();
    }
}
