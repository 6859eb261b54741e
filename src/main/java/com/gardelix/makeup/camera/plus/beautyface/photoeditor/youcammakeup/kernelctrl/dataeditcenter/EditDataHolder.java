/*
 * Wraps one DataEditCenter that is never null, because a null argument is replaced by a new
 * DataEditCenter. Callers of getDataEditCenter therefore need no null check.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter;

/**
 * The edit data stored with an image state, so the state can be applied again later.
 */
public final class EditDataHolder {

    private final DataEditCenter dataEditCenter;

    public EditDataHolder(DataEditCenter dataEditCenter) {
        this.dataEditCenter = dataEditCenter != null ? dataEditCenter : new DataEditCenter();
    }

    public DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }
}
