/*
 * Reads one category page as a FilmResponse, adding no parsing of its own; the JSON stays
 * available through getJson.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** One page of the items of a category. */
public class CategoryPageResponse extends FilmResponse {
    public CategoryPageResponse(String responseText) throws IOException, JSONException {
        super(responseText);
    }
}
