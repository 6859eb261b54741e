/*
 * Wraps the settings answer: the constructor passes the raw text to BaseResponse and rethrows its
 * IOException or JSONException.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/**
 * The app settings the server hands out, kept as JSON.
 */
public class SettingsResponse extends BaseResponse {

    public SettingsResponse(String responseText) throws IOException, JSONException {
        super(responseText);
    }
}
