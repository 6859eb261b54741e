/*
 * Turns objects into JSON text with the same Gson instance used to read responses, so the written
 * text follows the same Gson settings.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.google.gson.Gson;

/**
 * Turns request and response data into the JSON text stored in the preferences.
 */
public final class RequestSerializer {

    /**
     * The only instance; the private constructor keeps others from being made.
     */
    public static final RequestSerializer DEFAULT = new RequestSerializer(GsonBaseResponse.gson);

    private final Gson gson;

    private RequestSerializer(Gson gson) {
        this.gson = gson;
    }

    public String serialize(Object value) {
        return gson.toJson(value);
    }
}
