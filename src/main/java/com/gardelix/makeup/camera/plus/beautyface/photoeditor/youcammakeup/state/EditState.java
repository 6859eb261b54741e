/*
 * Picks the edit center that holds the makeup currently on the photo, preferring the state last
 * applied over the Stylist's own.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.state;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ApplyStateUtils;

/**
 * The state of the photo being edited.
 */
public final class EditState {

    private EditState() {
    }

    /** The makeup applied to the photo now: the state last applied, else the stylist's. */
    public static DataEditCenter currentEditResult() {
        // A null from getLastEditState means nothing was applied, so the Stylist's edit center is
        // returned instead.
        DataEditCenter last = ApplyStateUtils.getLastEditState();
        return last != null ? last : Stylist.getDataEditCenter();
    }
}
