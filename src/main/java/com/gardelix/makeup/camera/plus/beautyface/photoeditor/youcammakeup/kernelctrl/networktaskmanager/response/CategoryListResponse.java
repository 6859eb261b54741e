package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupCategory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The category status answer: the makeup categories, the SKU status list and when they changed.
 */
public class CategoryListResponse extends BaseResponse {

    private final List<MakeupCategory> categories;

    public CategoryListResponse(String str) throws IOException, JSONException {
        super(str);
        JSONArray array = json.optJSONArray("categories");
        if (array == null) {
            categories = Collections.emptyList();
        } else {
            List<MakeupCategory> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(GsonBaseResponse.gson.fromJson(array.getJSONObject(i).toString(), MakeupCategory.class));
            }
            categories = Collections.unmodifiableList(list);
        }
    }

    public List<MakeupCategory> getCategories() {
        return categories;
    }

    public long getLastModified() {
        return json.optLong("lastModified");
    }

    /**
     * The user id whose statistics the server asks for.
     */
    public long getUserStatsParams() {
        return json.optLong("userId");
    }

    public JSONArray getSkuStatusArray() {
        JSONArray array = json.optJSONArray("skuStatus");
        return array != null ? array : new JSONArray();
    }

    /**
     * Null when the answer has no SKU status list.
     */
    public List<SkuStatus> getSkuStatusList() {
        JSONArray array = json.optJSONArray("skuStatus");
        if (array == null) {
            return null;
        }
        try {
            return parseSkuStatusArray(array);
        } catch (JSONException e) {
            return null;
        }
    }

    public static List<SkuStatus> parseSkuStatusArray(JSONArray array) throws JSONException {
        List<SkuStatus> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(GsonBaseResponse.gson.fromJson(array.getJSONObject(i).toString(), SkuStatus.class));
        }
        return list;
    }
}
