/*
 * Shows a storage-full toast as a side effect of construction. It asks CloudAlbumService whether
 * backup is on and, only then, whether its storage is full; the toast text comes from the app
 * resources.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.cyberlink.beautycircle.service.CloudAlbumService;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.AppContext;
import com.pf.common.utility.Toaster;

/**
 * Constructing an instance has only one effect: it shows a toast when cloud album backup is
 * enabled and its storage is full.
 */
public class CloudAlbumFullToast {
    public CloudAlbumFullToast() {
        if (CloudAlbumService.isBackUpEnabled() && CloudAlbumService.isBackUpStorageFull()) {
            new Toaster.Builder().message(AppContext.getContext().getResources().getText(R.string.cloud_album_back_up_storage_full)).show();
        }
    }
}
