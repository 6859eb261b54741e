/*
 * Holds only the Callback interface; the private constructor keeps the class from being
 * instantiated.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;

/** Helpers for downloading makeup items from the "more" pages. */
public final class DownloadItemUtility {
    private DownloadItemUtility() {
    }

    /** Reports the download of one makeup item. */
    public interface Callback {
        /**
         * onComplete and onError also receive the item the report is about, so one callback can
         * tell several downloads apart.
         */
        void onComplete(MakeupItemMetadata item);

        void onError(MakeupItemMetadata item, Throwable throwable);

        /** The share of the item downloaded so far, from 0 to 1. */
        void onProgress(MakeupItemMetadata item, double percentage);
    }
}
