/*
 * Carries one uuid field filled by Gson; getUuid returns null when the answer lacks it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

/**
 * The id of an uploaded photo page; read by Gson.
 */
public class PhotoWebPageResponse extends GsonBaseResponse {

    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
