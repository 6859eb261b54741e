/*
 * Gives consultation code a downloader for the SKUs of one language: SkuDownloadTask passes its
 * activity, language and SKUs to FeatureFlags2.LanguageSkuDownloader and exposes that class's
 * downloadSkus as download.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collection;

/** Downloads of SKUs for the consultation. */
public final class SkuDownloadUtils {

    private SkuDownloadUtils() {
    }

    /** Downloads the SKUs of one language; see {@link FeatureFlags2.LanguageSkuDownloader}. */
    public static final class SkuDownloadTask extends FeatureFlags2.LanguageSkuDownloader {

        public SkuDownloadTask(Activity activity, String language, Collection<SkuMetadata> skus) {
            super(activity, language, skus);
        }

        /** Starts the download; the future ends when every SKU is downloaded or one failed. */
        public ListenableFuture<Void> download(boolean showProgressDialog, ConsultationModeUnit.ConsultationCallback callback) {
            // Both arguments go straight to the inherited downloadSkus, which does the work and
            // builds the returned future.
            return downloadSkus(showProgressDialog, callback);
        }
    }
}
