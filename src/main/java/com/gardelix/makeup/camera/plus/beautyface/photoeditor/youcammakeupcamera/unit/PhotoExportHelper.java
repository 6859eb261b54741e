/*
 * Saves the current makeup edit as a look template and exports the photo by chaining Guava
 * futures. Saving builds a look bitmap on AsyncTask's thread pool, either stylized from the first
 * detected face or, when there are no faces, a 172x211 center crop. That bitmap is then stored
 * through PanelDataCenter.saveLookTemplate under a fresh GUID. The returned path is recorded on
 * DataEditCenter, and saveLook also pushes it to EffectManager. exportPhoto saves a look only
 * under certain conditions, then exports through either the cloud album exporter or the plain
 * Exporter.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.unit;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyberlink.beautycircle.service.CloudAlbumService;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.CloudAlbumExporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.ShareLookTemplates;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.DetailDialog;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.engine.DetectedFace;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

public class PhotoExportHelper {
    public static ListenableFuture<Exporter.ExportResult> exportPhoto(
            final DataEditCenter dataEditCenter,
            final Bitmap bitmapToCloud,
            final Bitmap bitmapToFile
    ) {
        final List<DetectedFace> faces = StatusManager.getInstance().getDetectedFaces();
        // A look is saved only when there is paid content, the edit is modified and at least one
        // face was detected; otherwise pathFuture completes with null at once.
        final boolean doSaveLook = DetailDialog.hasPaidContent(dataEditCenter) &&
                dataEditCenter.isModified() &&
                !faces.isEmpty();

        final ListenableFuture<String> pathFuture = doSaveLook ?
                saveLookFromStatus(dataEditCenter, bitmapToFile, "", false) :
                Futures.immediateFuture(null);

        return FluentFuture2.from(pathFuture).transformAsync(new AsyncFunction<String, Exporter.ExportResult>() {
            @Override
            public ListenableFuture<Exporter.ExportResult> apply(final String lookPath) throws Exception {
                // A null or empty path means nothing was saved. The look-saved flags are then left
                // alone, but the export still runs.
                if (!TextUtils.isEmpty(lookPath)) {
                    ShareLookTemplates.saveNewLook(lookPath);

                    dataEditCenter.setLookSaved(true);
                    dataEditCenter.setSavedLookGuid(lookPath);
                    dataEditCenter.setModified(false);
                }

                final Exporter.ExportParams exportParams =
                        ViewEngine.getInstance().getExportParams(KernelAccess.statusManager.getImageId());

                // Cloud export needs the service enabled and at least one face, and it receives
                // both bitmaps. The fallback writes only bitmapToFile with the view engine's
                // parameters for the current image id.
                return CloudAlbumService.isCloudAlbumEnabled() && !faces.isEmpty() ?
                        CloudAlbumExporter.getInstance().export(bitmapToCloud, bitmapToFile, dataEditCenter.getEditInfo(), dataEditCenter) :
                        Exporter.export(bitmapToFile, exportParams);
            }
        });
    }

    public static ListenableFuture<String> saveLook(
            final DataEditCenter dataEditCenter,
            final Bitmap originalBitmap,
            final List<DetectedFace> faceData
    ) {
        // Uses the caller's faces rather than StatusManager's and passes avoidAddName as true.
        // applyTemplate then runs on the thread pool, so the result is the applied look's GUID.
        return FluentFuture2.from(saveLookWithFaceData(dataEditCenter, originalBitmap, "", faceData, true))
                .transformAsync(path -> applyTemplate(dataEditCenter, path), AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static ListenableFuture applyTemplate(DataEditCenter dataEditCenter, String lookPath) throws Exception {
        // When no path came back, the result is the default look's GUID and no state is changed.
        YMKPrimitiveData.LookPrimitive look = YMKPrimitiveData.LookPrimitive.DEFAULT;
        if (!TextUtils.isEmpty(lookPath)) {
            ShareLookTemplates.saveNewLook(lookPath);

            final EffectManager em = EffectManager.getInstance();
            // The new path is used as the look GUID on EffectManager. Clearing the changed flag
            // marks the effect state as matching the saved look.
            em.setLookGuid(lookPath);
            look = PanelDataCenter.getLookPrimitive(lookPath);

            em.setLook(look);
            em.setLookChanged(false);

            dataEditCenter.setLookSaved(true);
            dataEditCenter.setSavedLookGuid(lookPath);
            dataEditCenter.setModified(false);
        }
        return Futures.immediateFuture(look.getGuid());
    }

    public static ListenableFuture<String> saveLookFromStatus(
            final DataEditCenter dataEditCenter,
            final Bitmap originBitmap,
            final String newName,
            final boolean avoidAddName
    ) {
        // Same as saveLookWithFaceData, except the faces come from StatusManager's current
        // detection.
        final List<DetectedFace> faceData = StatusManager.getInstance().getDetectedFaces();
        return saveLookWithFaceData(dataEditCenter, originBitmap, newName, faceData, avoidAddName);
    }

    public static ListenableFuture<String> saveLookWithFaceData(
            final DataEditCenter dataEditor,
            final Bitmap originBitmap,
            final String newName,
            final List<DetectedFace> faceData,
            final boolean avoidAddName)
    {
        final ListenableFutureTask<Bitmap> task;

        // faceData must not be null because isEmpty is called on it. An empty list switches to a
        // plain thumbnail crop.
        if (faceData.isEmpty()) {
            /**
             * Avoids calling Stylist.stylize() when the face data is empty.
             */
            Log.debug("PhotoExportHelper", "[doSaveLook] faceData is empty");
            task = ListenableFutureTask.create(() -> makeThumbnail(originBitmap));
        } else {
            task = ListenableFutureTask.create(() ->
                    stylizeBitmap(originBitmap, faceData));
        }
        // A ListenableFutureTask does not run by itself, so it is handed to the thread pool
        // explicitly.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);

        return FluentFuture2.from(task).transformAsync(newStylist -> saveBitmapAsLook(newName, dataEditor, avoidAddName, newStylist));
    }

    private static Bitmap makeThumbnail(Bitmap originBitmap) throws Exception {
        return cropToThumbnail(originBitmap);
    }

    private static Bitmap stylizeBitmap(Bitmap originBitmap, List faceData) throws Exception {
        // Only the first detected face is used for stylizing.
        return Stylist.stylize(originBitmap, ((DetectedFace) faceData.get(0)));
    }

    private static ListenableFuture saveBitmapAsLook(String newName, DataEditCenter dataEditor, boolean avoidAddName, Bitmap newStylist) throws Exception {
        // A null bitmap yields a future of null, which callers treat as nothing saved.
        if (newStylist != null) {
            // The fresh GUID identifies the template and doubles as its name when newName is
            // empty.
            String uuid = TemplateUtils.createGuid();
            return PanelDataCenter.saveLookTemplate(
                    uuid,
                    TextUtils.isEmpty(newName) ? uuid : newName,
                    newStylist,
                    PanelDataCenter.SupportMode.ALL,
                    dataEditor,
                    UIImageOrientation.ImageRotate0,
                    avoidAddName
            );
        }
        return Futures.immediateFuture(null);
    }

    /**
     * Center-crops to a 172:211 aspect ratio, then scales to 172x211 without filtering. For
     * example, a 1000x1000 source takes the width branch: scaledWidth is about 815.17, x is
     * (int)184.83 / 2 = 92, and width is 815. An 800x1200 source takes the height branch:
     * scaledHeight is about 981.39, y is (int)218.61 / 2 = 109, and height is 981.
     */
    private static Bitmap cropToThumbnail(final Bitmap originBitmap) {
        final Bitmap newBitmap;
        final float SAVELOOK_THUMBNAIL_X_Y_RATIO = 172.0F/211.0F;

        // A source whose width-to-height ratio is at or below the target is too tall, so its
        // height is cropped; otherwise its width is cropped.
        if (SAVELOOK_THUMBNAIL_X_Y_RATIO >= ((float) originBitmap.getWidth()) / originBitmap.getHeight()) {
            float scaledHeight = originBitmap.getWidth() / SAVELOOK_THUMBNAIL_X_Y_RATIO;
            newBitmap = Bitmap.createBitmap(
                    originBitmap,
                    0,
                    (int) (originBitmap.getHeight() - scaledHeight) / 2,
                    originBitmap.getWidth(),
                    (int) scaledHeight);
        } else {
            float scaledWidth = originBitmap.getHeight() * SAVELOOK_THUMBNAIL_X_Y_RATIO;
            newBitmap = Bitmap.createBitmap(
                    originBitmap,
                    (int) (originBitmap.getWidth() - scaledWidth) / 2,
                    0,
                    (int) scaledWidth,
                    originBitmap.getHeight());
        }

        return Bitmap.createScaledBitmap(newBitmap, 172, 211, false);
    }
}
