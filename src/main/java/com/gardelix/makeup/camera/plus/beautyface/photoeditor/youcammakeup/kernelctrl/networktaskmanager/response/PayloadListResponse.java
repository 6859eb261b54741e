/*
 * Holds the collection items Gson fills from the answer, each a guid with its IAP payload.
 * getResults and getItems return the same list, and neither returns null.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPWebStoreHelper;

import java.util.Collections;
import java.util.List;

/**
 * Items of makeup collections with their purchase payloads; read by Gson.
 */
public class PayloadListResponse extends GsonBaseResponse {

    private List<CollectionItem> items;

    public List<CollectionItem> getItems() {
        // An answer without an items key leaves the field null, so an immutable empty list is
        // returned in its place.
        return items != null ? items : Collections.<CollectionItem>emptyList();
    }

    public List<CollectionItem> getResults() {
        return getItems();
    }

    public static class CollectionItem {
        public String guid;
        public IAPWebStoreHelper.Payload payload;
    }
}
