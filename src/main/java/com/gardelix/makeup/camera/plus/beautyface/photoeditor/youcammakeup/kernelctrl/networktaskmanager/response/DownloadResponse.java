/*
 * Parses a download list reply into DownloadItem objects and keeps them both in reply order and in
 * a map keyed by name. getUrl looks an item up by name and returns its url as text, or an empty
 * string when nothing matches.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.utility.CollectionUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response listing downloadable items, also indexed by name
 */
public class DownloadResponse extends BaseResponse {

    /**
     * Empty after a non-OK reply, and null when an OK reply has no items array.
     */
    private List<DownloadItem> items;

    private Map<String, DownloadItem> itemsByName;

    public DownloadResponse(final String responseStr) throws IOException, JSONException {
        super(responseStr);

        if (this.responseStatus != YMKNetworkAPI.ResponseStatus.OK) {
            this.items = new ArrayList<DownloadItem>(0);
            this.itemsByName = new HashMap<String, DownloadItem>();
            return;
        }

        final JSONArray items = this.json.optJSONArray("items");
        if (items != null) {
            this.items = new ArrayList<DownloadItem>(items.length());
            this.itemsByName = new HashMap<String, DownloadItem>();

            for (int i = 0; i < items.length(); ++i) {
                final JSONObject item = items.optJSONObject(i);

                // Elements that are not JSON objects are skipped.
                if (item != null) {
                    DownloadItem downloadItem = new DownloadItem();
                    downloadItem.name = item.optString("name");

                    final String url = item.optString("url");
                    downloadItem.url = url != null ? URI.create(url) : null;
                    downloadItem.lastModified = item.optLong("lastModified");

                    this.items.add(downloadItem);
                    // With duplicate names the list keeps every item, but the map keeps only the
                    // last one.
                    this.itemsByName.put(downloadItem.name, downloadItem);
                }
            }
        }
    }

    public List<DownloadItem> getItems() {
        return this.items;
    }

    /**
     * Returns an empty string when no item has this name; for example, getUrl("x") with no item
     * named x gives "".
     */
    public String getUrl(final String id) {
        if (!CollectionUtils.isEmpty(this.itemsByName)) {
            DownloadItem item = this.itemsByName.get(id);
            if (item != null) {
                return item.url.toString();
            }
        }
        return "";
    }

    public static class DownloadItem {

        public String name;

        /**
         * The url for downloading
         */
        public URI url;

        public long lastModified;
    }
}
