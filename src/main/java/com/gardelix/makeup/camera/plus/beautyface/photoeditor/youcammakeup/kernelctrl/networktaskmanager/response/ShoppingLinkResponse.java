/*
 * Builds a map from guid to shopping link out of a resultList reply, and only when the status is
 * OK.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingLinkResponse extends BaseResponse {

    /**
     * Null after a non-OK reply, since only the OK path assigns it.
     */
    private Map<String, String> shoppingLinks;

    public ShoppingLinkResponse(final String responseText) throws IOException, JSONException {
        super(responseText);

        if (this.responseStatus != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        this.shoppingLinks = parseShoppingLinks(this.json);
    }

    public Map<String, String> getShoppingLinks() {
        return this.shoppingLinks;
    }

    public static Map<String, String> parseShoppingLinks(final JSONObject json) {
        final Map<String, String> shoppingLinks = new HashMap<String, String>();
        try {

            // A missing resultList is caught below and yields an empty map.
            final JSONArray shoppingLinkArray = json.getJSONArray("resultList");

            for (int i = 0; i < shoppingLinkArray.length(); i++) {
                // A missing guid or link reads as an empty string, and a repeated guid keeps the
                // last link.
                shoppingLinks.put(
                        ((JSONObject) shoppingLinkArray.get(i)).optString("guid"),
                        ((JSONObject) shoppingLinkArray.get(i)).optString("shoppingLink"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return shoppingLinks;
    }
}
