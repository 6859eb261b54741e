/*
 * Reads the colorCode string from a reply, returning an empty string when the key is missing, and
 * does so whatever the response status is.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class ColorCodeResponse extends BaseResponse {
    public ColorCodeResponse(final String response) throws ParseException, IOException, JSONException {
        super(response);
    }

    public String getColorCode() {
        return this.json.optString("colorCode", "");
    }
}
