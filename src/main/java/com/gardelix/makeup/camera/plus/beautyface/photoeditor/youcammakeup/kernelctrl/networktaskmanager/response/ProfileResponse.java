/*
 * Holds one data string from Gson; getData turns an absent value into an empty string.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

/**
 * The user profile data the engine keeps; read by Gson.
 */
public class ProfileResponse extends GsonBaseResponse {

    private String data;

    public String getData() {
        return data != null ? data : "";
    }
}
