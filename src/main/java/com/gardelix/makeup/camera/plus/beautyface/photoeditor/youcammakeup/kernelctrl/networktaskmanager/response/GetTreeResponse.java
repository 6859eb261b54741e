/*
 * Builds a tree of makeup categories from a JSON server reply. Each category holds makeup items
 * and nested subcategories. The string constructor lets BaseResponse parse the status and JSON,
 * and only on OK builds a MakeupItemTree from the "makeupItemTree" array; otherwise the tree is
 * null. The tree builds each MakeupItemCategory, which builds its MakeupItem entries from
 * "makeupItems" and recurses into "subCategoryList". An element whose parsing throws is stored as
 * a null entry, so list positions line up with the JSON arrays. The other constructors wrap a
 * ready-made tree or none.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTreeResponse extends BaseResponse {
    private final String responseName = "GetTreeResponse";

    public GetTreeResponse(){
        this.tree = null;
    }

    /**
     * Wraps a tree that is already built, with no JSON parsed here.
     */
    public GetTreeResponse(MakeupItemTree makeupItemTree){
        tree = makeupItemTree;
    }

    public GetTreeResponse(String jsonString) throws IOException, JSONException {
        super(jsonString);
        if (this.responseStatus != YMKNetworkAPI.ResponseStatus.OK) {
            this.tree = null;
            return;
        }
        // A reply without a "makeupItemTree" array makes MakeupItemTree throw a JSONException,
        // which leaves this constructor.
        this.tree = new MakeupItemTree(this.json);
    }

    public MakeupItemTree getTree(){
        return tree;
    }

    public static class MakeupItem{
        private long mkId;
        private String guid;
        private long lastModified;

        /**
         * mkId and lastModified are required, and getLong throws when either is missing. The
         * caller turns that into a null list entry. guid is optional.
         */
        public MakeupItem(JSONObject json) throws Exception{
            this.mkId = json.getLong("mkId");
            this.guid = json.optString("guid");
            this.lastModified = json.getLong("lastModified");
        }

        //Getters
        public long getMkId(){
            return mkId;
        }
        public String getGuid(){
            return guid;
        }
        public long getLastModified(){
            return lastModified;
        }
    }

    public static class MakeupItemCategory{
        private long categoryId;
        private long lastModified;
        private String internalName;
        private List<MakeupItem> makeupItems;
        private List<MakeupItemCategory> subCategories;

        private static String categoryName = "MakeupItemCategory";

        /**
         * Builds an empty category: the -1 ids mark it as not coming from JSON, and its lists
         * start empty rather than null.
         */
        public MakeupItemCategory(){
            this.categoryId = -1;
            this.lastModified = -1;
            this.internalName = "";
            this.makeupItems = new ArrayList<>();
            this.subCategories = new ArrayList<>();
        }

        /**
         * The numeric fields go through Long.parseLong, so a non-numeric value throws. The parent
         * then stores a null entry in place of the whole category.
         */
        public MakeupItemCategory(JSONObject json) throws Exception {
            this.categoryId = Long.parseLong(json.getString("categoryId"));
            this.lastModified = Long.parseLong(json.getString("lastModified"));
            this.internalName = json.getString("internalName");
            // When "makeupItems" or "subCategoryList" is absent, the matching list field stays
            // null, unlike in the no-arg constructor.
            if (json.has("makeupItems")) {
                final JSONArray array = json.getJSONArray("makeupItems");
                final int size = array.length();
                this.makeupItems = new ArrayList<MakeupItem>(size);
                for (int i = 0; i < size; ++i) {
                    MakeupItem makeupItem = null;
                    try {
                        makeupItem = new MakeupItem(array.getJSONObject(i));
                    } catch(Exception e) {
                        // Ignore.
                    }
                    // A failed item is still added as null, so readers of getMakeupItems must
                    // check each entry.
                    makeupItems.add(makeupItem);
                }
            }
            if (json.has("subCategoryList")) {
                final JSONArray array = json.getJSONArray("subCategoryList");
                final int size = array.length();
                this.subCategories = new ArrayList<MakeupItemCategory>(size);
                for (int i = 0; i < size; ++i) {
                    MakeupItemCategory makeupItemCategory = null;
                    try {
                        // Recurses, so the tree depth follows the nesting of the JSON. A failure
                        // deep down nulls only that subcategory.
                        makeupItemCategory = new MakeupItemCategory(array.getJSONObject(i));
                    } catch(Exception e) {
                        // Ignore.
                    }
                    subCategories.add(makeupItemCategory);
                }
            }
        }

        //Getters
        public long getCategoryId(){
            return categoryId;
        }
        public long getLastModified(){
            return lastModified;
        }
        public List<MakeupItem> getMakeupItems(){
            return makeupItems;
        }
        public List<MakeupItemCategory> getSubCategories(){
            return subCategories;
        }


        //Setters
        public void setSubCategories(List<MakeupItemCategory> subCategories){
            this.subCategories = subCategories;
        }

    }

    public static class MakeupItemTree {
        JSONObject json;
        List<MakeupItemCategory> categories;

        private static String makeupItemTreeName = "MakeupItemTree";

        /**
         * Keeps the whole reply object so getJson can hand it back unchanged. Top-level categories
         * that fail to parse become null entries, like their children.
         */
        public MakeupItemTree(JSONObject json) throws JSONException{
            this.json = json;
            final JSONArray array = json.getJSONArray("makeupItemTree");
            final int size = array.length();
            categories = new ArrayList<MakeupItemCategory>(size);
            for (int i = 0; i < size; ++i) {
                MakeupItemCategory makeupItemCategory = null;
                try {
                    makeupItemCategory = new MakeupItemCategory(array.getJSONObject(i));
                } catch(Exception e) {
                    // Ignore.
                }
                categories.add(makeupItemCategory);
            }
        }

        //Getters
        public List<MakeupItemCategory> getCategories(){
            return categories;
        }
        public JSONObject getJson(){
            return json;
        }
    }

    //overall tree
    private MakeupItemTree tree;
}
