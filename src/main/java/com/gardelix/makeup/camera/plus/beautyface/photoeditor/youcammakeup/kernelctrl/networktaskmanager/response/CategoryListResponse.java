/*
 * Reads the category status answer. The makeup categories are parsed once in the constructor,
 * while every other part, such as SKU status, notice, tree, film categories and the timestamps, is
 * read from the stored JSON on each call. Absent numeric keys read as 0, absent object parts as
 * null and absent lists as empty. The SKU status list is the exception: it is null when absent, so
 * callers can tell "no list" from "empty list".
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.FilmCategory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MKCategoryV2Status;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupCategory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The category status answer: the makeup categories, the SKU status list and when they changed.
 */
public class CategoryListResponse extends BaseResponse {

    private final List<MakeupCategory> categories;

    public CategoryListResponse(String responseText) throws IOException, JSONException {
        super(responseText);
        JSONArray array = json.optJSONArray("categories");
        if (array == null) {
            categories = Collections.emptyList();
        } else {
            List<MakeupCategory> list = new ArrayList<>(array.length());
            // A non-object element makes getJSONObject throw, so one bad category fails the whole
            // construction.
            for (int i = 0; i < array.length(); i++) {
                list.add(new MakeupCategory(array.getJSONObject(i)));
            }
            // Wrapped so callers cannot change the parsed list.
            categories = Collections.unmodifiableList(list);
        }
    }

    public List<MakeupCategory> getCategories() {
        return categories;
    }

    public long getLastModified() {
        // Gives 0 when the key is absent, which a caller cannot tell from a real zero stamp.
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
        // Gives a fresh empty array when the key is absent. That array is not attached to json, so
        // adding to it changes nothing stored.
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
        // One element that is not an object drops the whole list to null. getFilmCategories
        // differs: it skips only the bad element.
        try {
            return parseSkuStatusArray(array);
        } catch (JSONException e) {
            return null;
        }
    }

    public static List<SkuStatus> parseSkuStatusArray(JSONArray array) throws JSONException {
        List<SkuStatus> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Each element is written back to text and handed to Gson, so SkuStatus fields are
            // matched by Gson's naming, not by org.json.
            list.add(GsonBaseResponse.gson.fromJson(array.getJSONObject(i).toString(), SkuStatus.class));
        }
        return list;
    }

    /** A last-modified stamp of one part of the status answer. */
    public static class Timestamp {
        private final long lastModified;

        Timestamp(JSONObject json) {
            // Gives 0 when the part has no "lastModified" key.
            lastModified = json.optLong("lastModified");
        }

        public long getLastModified() {
            return lastModified;
        }
    }

    /** The makeup item tree's stamp. */
    public static final class TreeInfo extends Timestamp {
        TreeInfo(JSONObject json) {
            super(json);
        }
    }

    /** When the makeup categories last changed (the answer's own stamp). */
    public long getCategoryLastModified() {
        return getLastModified();
    }

    /** Null when the answer has no notice part. */
    public Timestamp getNoticeStatus() {
        JSONObject notice = json.optJSONObject("notice");
        // Builds a new Timestamp on each call; its stamp is read once from the part at that time.
        return notice != null ? new Timestamp(notice) : null;
    }

    /** Null when the answer has no tree part. */
    public TreeInfo getTreeInfo() {
        JSONObject tree = json.optJSONObject("tree");
        return tree != null ? new TreeInfo(tree) : null;
    }

    /** Null when the answer has no makeup category part. */
    public MKCategoryV2Status getMakeupCategoryStatus() {
        JSONObject status = json.optJSONObject("makeupCategory");
        return status != null ? new MKCategoryV2Status(status) : null;
    }

    public long getBeautyTipTimestamp() {
        return json.optLong("beautyTip");
    }

    /** When the try-out SKU brands last changed. */
    public long getSkuTryOutData() {
        return json.optLong("skuTryOut");
    }

    /** When the SKU sets last changed. */
    public long getSkuSetData() {
        return json.optLong("skuSet");
    }

    public long getExtraTimestamp() {
        return json.optLong("extra");
    }

    /** The beauty tip film categories; a category that fails to parse is left out. */
    public List<FilmCategory> getFilmCategories() {
        JSONArray array = json.optJSONArray("filmCategories");
        if (array == null) {
            return Collections.emptyList();
        }
        List<FilmCategory> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // The try holds both the element read and the FilmCategory build. For example, of
            // three elements with the second one broken, two categories come back.
            try {
                list.add(new FilmCategory(array.getJSONObject(i)));
            } catch (Exception ignored) {
                // Incomplete category.
            }
        }
        return list;
    }
}
