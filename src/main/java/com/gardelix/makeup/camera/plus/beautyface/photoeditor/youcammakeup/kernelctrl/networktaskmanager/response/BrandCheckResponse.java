/*
 * Reports whether the server confirmed a code, combining the Gson-filled valid flag with the
 * status kept by GsonBaseResponse.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

/**
 * Whether an activation code is valid for a brand; read by Gson.
 */
public class BrandCheckResponse extends GsonBaseResponse {

    /**
     * False when the answer has no "valid" key.
     */
    private boolean valid;

    /**
     * Valid only when the server answered OK and confirmed the code.
     */
    public boolean isValid() {
        return valid && getResponseStatus() == com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI.ResponseStatus.OK;
    }
}
