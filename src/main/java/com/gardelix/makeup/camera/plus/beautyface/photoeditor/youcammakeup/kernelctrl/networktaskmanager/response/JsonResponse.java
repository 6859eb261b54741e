/*
 * Keeps an answer as JSON and builds its shop items through Gson on each call, from the
 * "shopItems" array.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.ShopItem;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An answer kept as its JSON; the shop items are read from its "shopItems" array.
 */
public class JsonResponse extends BaseResponse {

    public JsonResponse(String responseText) throws IOException, JSONException {
        super(responseText);
    }

    public List<ShopItem> getShopItems() {
        JSONArray array = json.optJSONArray("shopItems");
        if (array == null) {
            return new ArrayList<>();
        }
        // The anonymous TypeToken subclass keeps the List<ShopItem> element type, which erasure
        // would otherwise drop.
        List<ShopItem> items = GsonBaseResponse.gson.fromJson(array.toString(), new TypeToken<List<ShopItem>>() {
        }.getType());
        // Every call returns a new list; an absent array gives an empty one.
        return items != null ? items : new ArrayList<ShopItem>();
    }
}
