/*
 * Lists the makeup collections that Gson reads from the answer.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

/**
 * The makeup collections on offer; read by Gson.
 */
public class CollectionListResponse extends GsonBaseResponse {

    private List<CollectionEntry> entries;

    public List<CollectionEntry> getEntries() {
        // Null when the answer has no entries; callers get an empty list instead.
        return entries != null ? entries : Collections.<CollectionEntry>emptyList();
    }

    public static class CollectionEntry {
        public String guid;
    }
}
