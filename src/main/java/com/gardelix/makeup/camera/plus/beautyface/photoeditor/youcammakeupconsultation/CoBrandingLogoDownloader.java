/*
 * Downloads the current brand's co-branding logo once, when a logo URL exists and no logo path is
 * stored yet. On success it notifies the callback and stores the local path in
 * QuickLaunchSettings2. countCoBrandingLogos checks the same condition and returns 1 or 0.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ResourceDownloader;

import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;

final class CoBrandingLogoDownloader {

    static CompletableSource downloadCoBrandingLogo(final ConsultationModeUnit.ConsultationCallback callback) {
        ConsultationModeUnit.logInfo("Test_Log", "start download co branding logo");
        String logoUrl = ConsultationModeUnit.getCurrentBrand().getCoBrandingLogoUrl();
        // A stored logo path skips the download even if the brand's URL has changed.
        if (!TextUtils.isEmpty(logoUrl) && TextUtils.isEmpty(QuickLaunchSettings2.getCoBrandingLogoPath())) {
            // Errors pass through to the caller after logging. doFinally comes after
            // toCompletable, so it runs on success, error and disposal.
            return ResourceDownloader.download(logoUrl)
                    .doOnError(e -> logCoBrandingError(e))
                    .doOnSuccess((Consumer<String>) logoPath -> saveCoBrandingLogo(callback, logoPath))
                    .toCompletable()
                    .doFinally(() -> logCoBrandingFinish());
        }

        // Reached when there is no URL or a logo is already stored. The method then completes
        // without notifying the callback.
        ConsultationModeUnit.logInfo("Test_Log", "download co branding logo error");
        return io.reactivex.Completable.complete();
    }

    private static void logCoBrandingError(final Throwable e) throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "download co branding logo failed", e);
    }

    private static void saveCoBrandingLogo(final ConsultationModeUnit.ConsultationCallback callback, final String logoPath) throws Exception {
        callback.onConfirmed();
        QuickLaunchSettings2.setCoBrandingLogoPath(logoPath);
    }

    private static void logCoBrandingFinish() throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "download co branding logo finish");
    }

    /**
     * The same two checks as downloadCoBrandingLogo, in the opposite order. The count matches the
     * download only while both conditions stay identical.
     */
    static Single<Integer> countCoBrandingLogos() {
        if (!TextUtils.isEmpty(ConsultationModeUnit.getCurrentBrand().getCoBrandingLogoUrl())
                && TextUtils.isEmpty(QuickLaunchSettings2.getCoBrandingLogoPath())) {

            ConsultationModeUnit.logInfo("Test_Log", "return co branding logo download count 1");
            return Single.just(1);
        } else {
            ConsultationModeUnit.logInfo("Test_Log", "return co branding logo download count 0");
            return Single.just(0);
        }
    }
}
