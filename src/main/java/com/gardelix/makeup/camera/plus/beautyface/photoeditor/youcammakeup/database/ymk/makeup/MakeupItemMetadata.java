/*
 * Wraps one makeup item's download metadata JSON and reads every field on demand with a fallback,
 * so absent keys never throw. Several getters fall back to another field: the item guid, look guid
 * and item key fall back to guid, the item id to id, and the display name to name. The list
 * getters build a new list from the JSON arrays on each call, and SubItem wraps each element of
 * subItems the same way.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Download metadata of one makeup item (a look, pattern pack, collage or other content), as the
 * server's item list describes it. Backed by its JSON object.
 */
public class MakeupItemMetadata {
    /**
     * EMPTY and NONE are one shared instance; since toJson hands out its backing object, writing
     * into that object would change every use of EMPTY.
     */
    public static final MakeupItemMetadata EMPTY = new MakeupItemMetadata(new JSONObject());
    public static final MakeupItemMetadata NONE = EMPTY;

    private final JSONObject json;

    public MakeupItemMetadata(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public MakeupItemMetadata(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public static boolean isEmpty(MakeupItemMetadata metadata) {
        // True for null, for the shared EMPTY, and for any metadata whose guid is absent or empty,
        // so an object that has only an id still counts as empty.
        return metadata == null || metadata == EMPTY || TextUtils.isEmpty(metadata.getGuid());
    }

    public JSONObject toJson() {
        return json;
    }

    public JSONObject toJsonObject() {
        return json;
    }

    public long getId() {
        return json.optLong("id", -1);
    }

    public long getItemId() {
        // Example: {"id":5} gives 5, {"itemId":7,"id":5} gives 7, and an object with neither key
        // gives -1.
        return json.optLong("itemId", getId());
    }

    public String getGuid() {
        return json.optString("guid", "");
    }

    public String getItemGuid() {
        return json.optString("itemGuid", getGuid());
    }

    public String getLookGuid() {
        return json.optString("lookGuid", getGuid());
    }

    public String getItemKey() {
        return json.optString("itemKey", getGuid());
    }

    public String getFunFilterGuid() {
        return json.optString("funFilterGuid", "");
    }

    public String getName() {
        return json.optString("name", "");
    }

    public String getDisplayName() {
        return json.optString("displayName", getName());
    }

    public String getDescription() {
        return json.optString("description", "");
    }

    public long getCategoryId() {
        return json.optLong("categoryId", -1);
    }

    public int getStatus() {
        return json.optInt("status", 0);
    }

    public int getVersionStatus() {
        return json.optInt("versionStatus", 0);
    }

    public long getFileSize() {
        return json.optLong("fileSize", 0);
    }

    public String getDownloadUrl() {
        return json.optString("downloadurl", "");
    }

    public java.net.URI getDownloadUri() {
        String url = getDownloadUrl();
        // An absent URL gives an empty URI, not null; a malformed URL makes URI.create throw
        // IllegalArgumentException.
        return TextUtils.isEmpty(url) ? java.net.URI.create("") : java.net.URI.create(url);
    }

    public String getThumbnailUrl() {
        return json.optString("thumbnail", "");
    }

    public List<Uri> getImageUris() {
        List<Uri> uris = new ArrayList<>();
        JSONArray images = json.optJSONArray("images");
        if (images != null) {
            for (int i = 0; i < images.length(); i++) {
                // Uri.parse does not validate its input, so each element becomes a Uri exactly as
                // written; an absent images key gives an empty list.
                uris.add(Uri.parse(images.optString(i)));
            }
        }
        return uris;
    }

    public List<String> getLookNames() {
        List<String> names = new ArrayList<>();
        JSONArray array = json.optJSONArray("lookNames");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                names.add(array.optString(i));
            }
        }
        return names;
    }

    public long getPublishDate() {
        return json.optLong("publishDate", 0);
    }

    public long getExpireDate() {
        return json.optLong("expireDate", 0);
    }

    public boolean isLocked() {
        return json.optBoolean("locked", false);
    }

    public boolean isLiveSupported() {
        // Both support flags default to true, so metadata without them counts as usable in both
        // live and photo mode.
        return json.optBoolean("supportLive", true);
    }

    public boolean isPhotoSupported() {
        return json.optBoolean("supportPhoto", true);
    }

    public String getEventExtra() {
        return json.optString("eventExtra", "");
    }

    public List<SubItem> getSubItems() {
        JSONArray array = json.optJSONArray("subItems");
        if (array == null) {
            // Without subItems the result is an immutable empty list, and with them it is a new
            // modifiable list; an element that is not an object becomes a SubItem over an empty
            // JSON.
            return Collections.emptyList();
        }
        List<SubItem> items = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            items.add(new SubItem(array.optJSONObject(i)));
        }
        return items;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /** One part of a makeup item that is downloaded on its own. */
    public static class SubItem {
        private final JSONObject json;

        public SubItem(JSONObject json) {
            this.json = json != null ? json : new JSONObject();
        }

        public String getGuid() {
            return json.optString("guid", "");
        }

        public long getFileSize() {
            return json.optLong("fileSize", 0);
        }

        public java.net.URI getDownloadUri() {
            String url = json.optString("downloadurl", "");
            return TextUtils.isEmpty(url) ? java.net.URI.create("") : java.net.URI.create(url);
        }
    }
}
