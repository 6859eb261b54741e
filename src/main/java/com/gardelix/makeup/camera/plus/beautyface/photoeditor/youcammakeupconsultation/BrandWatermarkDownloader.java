/*
 * Downloads the current brand's watermark only when the brand has a watermark URL and no watermark
 * path is stored yet. On success it notifies the callback and stores the local path in
 * QuickLaunchSettings2. hasWatermarkCount checks the same condition and reports 1 or 0 pending
 * downloads.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ResourceDownloader;

import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;

final class BrandWatermarkDownloader {

    /**
     * The trace section opens as soon as this method is called. In the download branch it is
     * closed through doFinally.
     */
    static CompletableSource downloadBrandWatermark(final ConsultationModeUnit.ConsultationCallback callback) {
        final DebugLog.TraceSection downloadWatermark = DebugLog.trace("ConsultationBrandWatermarkUnit", "downloadBrandWatermark");
        if (TextUtils.isEmpty(QuickLaunchSettings2.getWatermarkPath())
                && !TextUtils.isEmpty(ConsultationModeUnit.getCurrentBrand().getWatermarkUrl())) {
            ConsultationModeUnit.logInfo("Test_Log", "start download watermark");
            // doFinally closes the trace whether the download succeeds, fails or is disposed.
            // ignoreElement drops the path, so the caller sees only completion or error.
            return ResourceDownloader.download(ConsultationModeUnit.getCurrentBrand().getWatermarkUrl())
                    .doOnError(e -> logWatermarkError(e))
                    .doFinally(() -> finishWatermarkDownload(downloadWatermark))
                    .doOnSuccess((Consumer<String>) watermarkPath -> saveWatermark(callback, watermarkPath))
                    .ignoreElement();
        }

        ConsultationModeUnit.logInfo("Test_Log", "no watermark");
        return io.reactivex.Completable.complete();
    }

    private static void logWatermarkError(final Throwable e) throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "download watermark failed", e);
    }

    private static void finishWatermarkDownload(final DebugLog.TraceSection downloadWatermark) throws Exception{
        ConsultationModeUnit.logInfo("Test_Log", "download watermark finish");
        downloadWatermark.close();
    }

    /**
     * The callback is notified before the watermark path is persisted.
     */
    private static void saveWatermark(final ConsultationModeUnit.ConsultationCallback callback, final String watermarkPath) throws Exception {
        callback.onConfirmed();
        QuickLaunchSettings2.setWatermarkPath(watermarkPath);
    }

    /**
     * This condition must stay the same as the one in downloadBrandWatermark, or the reported
     * count will not match what is actually downloaded.
     */
    static Single<Integer> hasWatermarkCount() {
        if (TextUtils.isEmpty(QuickLaunchSettings2.getWatermarkPath())
                && !TextUtils.isEmpty(ConsultationModeUnit.getCurrentBrand().getWatermarkUrl())) {
            ConsultationModeUnit.logInfo("Test_Log", "Has watermark create watermark count single with value 1");
            return Single.just(1);
        } else {
            ConsultationModeUnit.logInfo("Test_Log", "No watermark create watermark count single with value 0");
            return Single.just(0);
        }
    }
}
