package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetTreeResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;

import io.reactivex.Single;

/**
 * Loads the makeup item tree (through the network cache) so the pages that show makeup items
 * have it.
 */
public final class MakeupTreeLoader {

    /** No brand: the tree of all brands. */
    private static final String ALL_BRANDS = "";
    /** No local tree yet: the whole tree is asked for. */
    private static final long FULL_TREE = 0L;

    private MakeupTreeLoader() {
    }

    /** The tree for the display type, from the cache while it is current, else from the server. */
    public static Single<GetTreeResponse> load(MakeupItemTreeManager.DisplayMakeupType type) {
        return new NetworkRequests.ContentRequest(ALL_BRANDS, FULL_TREE, type).fetch();
    }
}
