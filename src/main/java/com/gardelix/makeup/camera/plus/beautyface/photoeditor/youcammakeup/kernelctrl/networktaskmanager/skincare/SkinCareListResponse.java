/*
 * Gson model holding one value, the skincare list's last-modified stamp; it stays 0 when the JSON
 * lacks skincareListLastModified, and getLastModified returns it unchanged.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.pf.common.annotation.GsonModel;

@GsonModel
public final class SkinCareListResponse extends GsonBaseResponse {
    private final long skincareListLastModified;

    public SkinCareListResponse() {
        this.skincareListLastModified = 0;
    }

    public long getLastModified() {
        return this.skincareListLastModified;
    }
}
