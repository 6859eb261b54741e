/*
 * A feed answer held only as JSON; construction, status and message all come from BaseResponse
 * unchanged.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/**
 * A service answer kept as JSON; callers read it with {@link #getJson()}.
 */
public class FeedResponse extends BaseResponse {

    public FeedResponse(String responseText) throws IOException, JSONException {
        super(responseText);
    }
}
