// Replaces the BeautyCircle cloud album: the upload description written beside a photo; backup is off (no cloud account here).
package com.cyberlink.beautycircle.service;

import com.cyberlink.beautycircle.BcPreferences;
import com.perfectcorp.model.Model;

public final class CloudAlbumService {
    private CloudAlbumService() {
    }

    public static class ExtraUploadDesc extends Model {
        public String origPath;
        public String lookPath;
        public String metadata;
    }

    public static boolean isCloudAlbumEnabled() {
        return BcPreferences.get().getBoolean("cloud_album_enabled", false);
    }

    public static boolean isBackUpEnabled() {
        return isCloudAlbumEnabled() && BcPreferences.get().getBoolean("cloud_album_backup", false);
    }

    public static boolean isBackUpStorageFull() {
        return BcPreferences.get().getBoolean("cloud_album_storage_full", false);
    }
}
