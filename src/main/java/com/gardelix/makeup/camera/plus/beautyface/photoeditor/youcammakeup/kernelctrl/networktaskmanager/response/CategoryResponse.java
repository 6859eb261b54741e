/*
 * Parses a category reply into two parallel results, MakeupCategory and CategoryItem objects built
 * from the same JSON elements, plus a total count. An element that fails to parse is logged and
 * skipped, so the rest of the reply is still used. The items and the total size can also be
 * replaced after construction through the setters.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupCategory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CategoryResponse extends BaseResponse {

    private final String tag = "GetCategoryResponse";

    /**
     * Package-private, and null only after the no-argument constructor.
     */
    List<MakeupCategory> categories;

    /**
     * Leaves categories null, items as the empty list and totalSize at zero.
     */
    public CategoryResponse() {
        super();
    }

    public CategoryResponse(final String responseText) throws IOException, JSONException {
        super(responseText);
        // On a non-OK status categories becomes an empty list, while items keeps its empty default
        // and totalSize stays zero.
        if (this.responseStatus != YMKNetworkAPI.ResponseStatus.OK) {
            this.categories = new ArrayList<>();
            return;
        }
        // Throws JSONException when categoryList is missing, which ends the constructor.
        JSONArray categoryList = this.json.getJSONArray("categoryList");
        int length = categoryList.length();
        categories = new ArrayList<>(length);
        List<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryItem> parsedItems = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            // Both objects are built from the same element; if the CategoryItem fails after its
            // MakeupCategory was added, the two lists end up with different lengths.
            try {
                categories.add(new MakeupCategory(categoryList.getJSONObject(i)));
                parsedItems.add(new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryItem(categoryList.getJSONObject(i)));
            } catch (Exception e) {
                Log.error(tag, "makeup category json parsing failed: " + categoryList.getJSONObject(i), e);
            }
        }
        items = parsedItems;
        // Falls back to the number of parsed items when totalCount is absent; for example, four
        // elements with one failure give 3.
        totalSize = this.json.optInt("totalCount", parsedItems.size());
    }

    public List<MakeupCategory> getCategories() {
        return categories;
    }

    private java.util.Collection<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryItem> items = java.util.Collections.emptyList();
    private int totalSize;

    public java.util.Collection<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryItem> getItems() {
        return items;
    }

    public void setItems(java.util.Collection<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryItem> items) {
        this.items = items;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

}
