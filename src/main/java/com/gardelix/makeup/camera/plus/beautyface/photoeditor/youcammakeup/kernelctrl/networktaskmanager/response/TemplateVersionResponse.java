/*
 * Wraps a template version answer by passing its raw text to BaseResponse. Parse failures surface
 * as IOException or JSONException from the constructor.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/**
 * A service answer kept as JSON; callers read it with {@link #getJson()}.
 */
public class TemplateVersionResponse extends BaseResponse {

    public TemplateVersionResponse(String responseText) throws IOException, JSONException {
        super(responseText);
    }
}
