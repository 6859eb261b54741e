/*
 * Exports an edited photo as a JPEG to the export or quick-launch folder and, beside it, writes
 * cloud-album side files: a copy of the original image, an optional look template and a JSON
 * metadata record of the applied makeup features. There are three entry paths, taking a pair of
 * bitmaps, an in-memory engine buffer, or an album photo from the database. Each encodes into a
 * scratch folder, then queries the look's filter guid and checks promotion unlock, writes the
 * metadata, copies the scratch file to its final path and hands off to Exporter to finish. Exports
 * share a running-export counter that decides when the scratch folder is wiped, one codec, a
 * four-thread pool and a current-template string that is cleared after each metadata write. The
 * metadata's per-feature sections come from serializers chosen by beauty mode.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.camera.exif.ExifInterface;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata;
import com.cyberlink.beautycircle.service.CloudAlbumService;
import com.cyberlink.youcammakeup.jniproxy.ImageCodec;
import com.cyberlink.youcammakeup.jniproxy.ImageSaveOptions;
import com.cyberlink.youcammakeup.jniproxy.NativeImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.cyberlink.youcammakeup.jniproxy.UIImageFormat;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.LegacyDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.AlbumEntry;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.Photo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.CloudAlbumFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.PhotoQuality;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.LocationCache;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IapUtils;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.checks.Checks;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.ThrowableUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton reached through getInstance. Every export uses the same codec, executor, DAO and
 * currentTemplate field, so state written by one export can be seen by another running on a
 * different pool thread.
 */
public class CloudAlbumExporter {
    /**
     * Shared by all encode calls in this class. The constructor installs its output stream
     * factory, so every encodeToFile here writes through Exporter.openOutputStream rather than
     * opening the file directly.
     */
    final ImageCodec imageCodec = new ImageCodec();

    /**
     * Scratch folder where each export is first encoded. The scratch file takes the same name as
     * the final export file, and that name without extension becomes the image id used for the
     * metadata files.
     */
    static final String savePhotoFolder = TempFolderHelper.getTempFolder() + "/save_photo";
    /**
     * Holds three files per exported image, named by image id: the original as .jpg, the look
     * template as .mklk and the metadata as .json. deleteMetadataFiles removes them by that id.
     */
    public static final String metadataFolder = CloudAlbumFolderHelper.getCloudAlbumFolder() + "/metadata";

    /**
     * Holder-class idiom: INSTANCE is built on the first call, and JVM class initialization makes
     * that creation happen exactly once, even across threads.
     */
    public static CloudAlbumExporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Private, so InstanceHolder is the only place an instance is made.
     */
    private CloudAlbumExporter() {
        imageCodec.setOutputStreamFactory(new ImageCodec.ImageCodecOutputFactory() {
            @Override
            public OutputStream createOutputStream(String fileName) throws FileNotFoundException {
                // Every file the shared codec writes is opened here, so whatever
                // Exporter.openOutputStream does with the name applies to scratch encodes and
                // metadata originals alike.
                return Exporter.openOutputStream(fileName);
            }
        });
    }

    /**
     * Counts exports in flight. makeDirs increments it and each export future's listener
     * decrements it once the future completes, so a zero seen by makeDirs means no other export
     * can still be using scratch files.
     */
    private static final AtomicInteger runningExports = new AtomicInteger();

    /**
     * When no other export is running, deletes the scratch folder completely before recreating
     * it, so leftovers from earlier exports are gone. The metadata folder is kept. Returns false
     * when either folder cannot be created.
     */
    private static synchronized boolean makeDirs() {
        final File savePhotoDir = new File(savePhotoFolder);
        final File metadataDir = new File(metadataFolder);

        // Scratch files are per export. The folder is cleared only when no other export is still
        // running.
        if (runningExports.getAndIncrement() == 0) {
            // Deletes the whole folder and its contents. The mkdirs check below then recreates it
            // empty. The first export of an idle period therefore starts from a clean scratch
            // folder.
            FileUtils2.delete(savePhotoDir);
        }

        // Short-circuit order: the metadata folder is only checked or created once the scratch
        // folder exists, and either step failing makes the result false.
        return (savePhotoDir.exists() || savePhotoDir.mkdirs()) && (metadataDir.exists() || metadataDir.mkdirs());
    }

    /**
     * Stores a template value that saveCloudAlbumData reads through getCurrentTemplate. Both
     * metadata writers clear it after use, so it has to be set again before every export that
     * needs it.
     */
    public void setCurrentTemplate(final String anyGuid) {
        currentTemplate = anyGuid;
    }

    public String getCurrentTemplate() {
        return currentTemplate;
    }

    /**
     * Resets to the empty string, the same value the field starts with. Called right after a
     * metadata record has been written.
     */
    final void clearCurrentTemplate() {
        currentTemplate = "";
    }

    /**
     * Plain field with no locking. It is read and cleared from pool threads inside the export
     * chains and set from whoever calls setCurrentTemplate.
     */
    private String currentTemplate = "";

    /**
     * Used only by exportAlbumPhoto, on the caller's thread, to find the album entry that backs a
     * database photo.
     */
    private final LegacyDao legacyDao = MediaHelper.getLegacyDao();

    /**
     * Four named worker threads shared by every AsyncTask started here. The metadata step inside
     * an export blocks one of these threads for up to 10 seconds while it waits on saveBitmap,
     * which runs on this same pool.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, ThreadFactories.named("CloudAlbumExporter"));

    /**
     * Entry point for exporting a photo by id. In-memory images are encoded straight from their
     * task result buffer through exportBufferAsync. Other photos go through exportFromTask, which
     * resolves the album file first. The returned future always finishes with either an
     * ExportResult or a wrapped Exporter.Error.
     */
    public ListenableFuture<Exporter.ExportResult> exportPhoto(final long photoId, final String lookGuid, final String currentTemplate) {
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

        // On failure the future is failed at once, but the export below still starts. Any later
        // setFuture on an already completed SettableFuture returns false, so the MakeDirs error is
        // the result the caller sees.
        if (!makeDirs()) {
            future.setException(Exporter.wrapError(new Exporter.Error(Exporter.Error.JavaError.MakeDirs)));
        }
        // Pairs with the increment in makeDirs. The listener runs once when the future completes
        // in any way, success, failure or cancellation, and runs on the thread that completes it.
        future.addListener(runningExports::decrementAndGet, MoreExecutors.directExecutor());

        // In-memory images have no album file behind them, so the beautifier task's result buffer
        // is encoded directly with no rotation.
        if (ViewEngine.ViewEngineGuard.isInMemoryImage(photoId)) {
            FutureUtils.addCallback(Exporter.getTaskInfo(photoId, null), new FutureCallback2<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(final BeautifierTaskInfo taskInfo) {
                    // Location tagging is only possible for photo id -7, and then only when the
                    // quick-launch location preference is enabled. Every other id exports without
                    // GPS tags.
                    final boolean enableLocation = photoId == -7L && QuickLaunchPreferenceHelper.isLocationEnabled();
                    future.setFuture(exportBufferAsync(photoId, UIImageOrientation.ImageRotate0, lookGuid, taskInfo.getResultBuffer(), enableLocation, currentTemplate));
                }

                @Override
                public void onFailure(final Throwable t) {
                    // Every failure to obtain task info is reported to the caller as an
                    // OutOfMemory export error, whatever the real cause was.
                    future.setException(Exporter.wrapError(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }
            });
        } else {
            // Database-backed photo: exportFromTask fetches the task result and then goes through
            // exportAlbumPhoto, which reads orientation and EXIF from the album file.
            future.setFuture(exportFromTask(photoId, lookGuid, currentTemplate));
        }

        return future;
    }

    /**
     * Thin public alias with the same arguments and result as exportBitmap.
     */
    public ListenableFuture<Exporter.ExportResult> export(final Bitmap orig, final Bitmap after, final String lookGuid, final DataEditCenter dataEditCenter) {
        return exportBitmap(orig, after, lookGuid, dataEditCenter);
    }

    /**
     * Exports a pair of bitmaps. after is encoded as the exported image and orig is stored as the
     * metadata original. The work runs as an AsyncTask on the shared pool, and the returned future
     * completes when the whole chain, metadata and copy included, has finished.
     */
    @SuppressLint("StaticFieldLeak")
    public ListenableFuture<Exporter.ExportResult> exportBitmap(final Bitmap orig, final Bitmap after, final String lookGuid, final DataEditCenter dataEditCenter) {
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

        if (!makeDirs()) {
            future.setException(Exporter.wrapError(new Exporter.Error(Exporter.Error.JavaError.MakeDirs)));
        }
        future.addListener(runningExports::decrementAndGet, MoreExecutors.directExecutor());

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Consultation mode sends exports to the quick-launch folder; otherwise they go to
                // the normal export folder. The same test is repeated below when the file path is
                // chosen.
                final String path = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? Exporter.getQuickLaunchFolder() : Exporter.getExportFolder();
                final File scrap = new File(path);

                // The folder check is skipped once Exporter reports the folder as checked. When
                // checkFolder fails it is given the future to settle, and the task returns without
                // touching the future again.
                if (!Exporter.isFolderChecked()) {
                    final boolean ret = Exporter.checkFolder(future, scrap);
                    if (!ret) {
                        return null;
                    }
                }

                // Wraps the after bitmap in an engine input so the native codec can encode its
                // buffer. The input must be released on every exit; the error branch below does it
                // directly and the chain hands it on to failWithCode or completeExport.
                final EngineImageInput engineImage = new EngineImageInput();
                engineImage.setBitmap(after);

                try {
                    final NativeImageBuffer imageBuffer = engineImage.getImageBuffer();
                    final UIImageOrientation orientation = UIImageOrientation.ImageRotate0;
                    final ImageSaveOptions options = new ImageSaveOptions(100, orientation);

                    // A fresh final path is generated for each export. The encode goes to a
                    // same-named file in the scratch folder and only reaches this path through the
                    // copy in saveAndCopy.
                    final File file = new File(QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? Exporter.newQuickLaunchFilePath() : Exporter.newExportFilePath());

                    File saveFile = new File(savePhotoFolder, file.getName());

                    final ExifInterface exif;
                    final Exporter.ExportLocation exifLocation;
                    // exif and exifLocation are either both set or both null. They are set only
                    // when the preference is enabled and the cache holds a location, and the EXIF
                    // then starts from Exporter.exifDefaults with GPS tags added on top.
                    if (QuickLaunchPreferenceHelper.isLocationEnabled()) {
                        final Location location = LocationCache.getInstance().getLocation();
                        if (location != null) {
                            exifLocation = new Exporter.ExportLocation();
                            exifLocation.hasLocation = true;
                            exifLocation.latitude = location.getLatitude();
                            exifLocation.longitude = location.getLongitude();

                            exif = new ExifInterface();
                            exif.setTags(Exporter.exifDefaults);
                            exif.addGpsTags(location.getLatitude(), location.getLongitude());
                        } else {
                            exif = null;
                            exifLocation = null;
                        }
                    } else {
                        exif = null;
                        exifLocation = null;
                    }


                    // Encodes into the scratch file, not the final path, so a failed encode never
                    // leaves a partial file at the export location.
                    final UIImageCodecErrorCode errorCode = imageCodec.encodeToFile(saveFile.getPath(), imageBuffer, options, exif);

                    // The engine image is released here by hand because this exit skips
                    // failWithCode. The codec error code is wrapped unchanged into the export
                    // error.
                    if (errorCode != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                        engineImage.release();
                        future.setException(Exporter.wrapError(new Exporter.Error(errorCode)));
                        return null;
                    }

                    // The chain first looks up the look's filter guid. It then checks promotion
                    // unlock and packs both into a CloseableTask, writes metadata and copies
                    // scratch to final in saveAndCopy, and ends in finishExport. A failure at any
                    // step fails this future.
                    future.setFuture(
                            FluentFuture2.from(PanelDataCenter.queryFilterGuid(lookGuid)).transformAsync(s -> createFilterTask(dataEditCenter, s))
                                    .transform(filter -> saveAndCopy(orig, saveFile, imageBuffer, lookGuid, dataEditCenter, file, filter))
                                    .transformAsync(b -> finishExport(file, errorCode, engineImage, orientation, exifLocation, b))
                    );
                } catch (final Throwable e) {
                    // Any throwable during setup, such as reading the native buffer, is logged and
                    // reported as an OutOfMemory error.
                    Log.error("CloudAlbumExporter", "", e);
                    future.setException(Exporter.wrapError(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }

                return null;
            }

            // The parameter named lookGuid receives the filter guid returned by queryFilterGuid,
            // and that becomes CloseableTask.filterGuid. The unlock check uses the DataEditCenter
            // passed into exportBitmap.
            private ListenableFuture<CloseableTask> createFilterTask(final DataEditCenter dataEditCenter, final String lookGuid) throws Exception {
                return FluentFuture2.from(IapUtils.checkPromotionUnlocked(dataEditCenter))
                        .transform(s -> createCloseableTask(lookGuid, s));
            }

            private CloseableTask createCloseableTask(final String lookGuid, final IapUtils.UnlockResult unlockResult) {
                return new CloseableTask(lookGuid, unlockResult);
            }

            // saveCloudAlbumData logs and swallows its own errors, so a metadata failure does not
            // stop the copy. The Boolean from Exporter.copyFile decides what finishExport does.
            // Anything thrown here is rethrown unchecked and fails the chain.
            private Boolean saveAndCopy(final Bitmap anyBitmap, final File includedOrig, final NativeImageBuffer nativeBuffer, final String lookGuid,
                                        final DataEditCenter dataEditCenter, final File file, final CloseableTask closeableTask) {
                try {
                    // A null CloseableTask fails the chain here, before any metadata file is
                    // written.
                    Checks.checkNotNull(closeableTask);
                    saveCloudAlbumData(anyBitmap, includedOrig, nativeBuffer.getWidth(), nativeBuffer.getHeight(), lookGuid, dataEditCenter, closeableTask);

                    return Exporter.copyFile(includedOrig.getPath(), file.getPath(), "image/*");
                } catch (Throwable throwable) {
                    throw ThrowableUtils.propagate(throwable);
                }
            }

            // A null or false copy result counts as a full disk: failWithCode deletes both the
            // scratch and final files and releases the engine image. On success the export
            // completes with photo id -1 and the location captured before encoding.
            private ListenableFuture<Exporter.ExportResult> finishExport(File file, UIImageCodecErrorCode errorCode, EngineImageInput engineImage, UIImageOrientation orientation, Exporter.ExportLocation exifLocation, Boolean b) throws Exception {
                if (b == null || !b) {
                    return failWithCode(new File(savePhotoFolder, file.getName()), file, engineImage, UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL);
                }
                return Exporter.completeExport(-1L, file, errorCode, engineImage, orientation, exifLocation);
            }
        }.executeOnExecutor(executor);

        return future;
    }

    /**
     * Turns a photo id into its beautifier result buffer and then runs the album export. A null
     * task info or a failed lookup both become an OutOfMemory export error.
     */
    private ListenableFuture<Exporter.ExportResult> exportFromTask(final long photoId, final String lookGuid, final String currentTemplate) {
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

        FutureUtils.addCallback(Exporter.getTaskInfo(photoId, null), new FutureCallback<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(final BeautifierTaskInfo taskInfo) {
                if (taskInfo == null) {
                    future.setException(Exporter.wrapError(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                } else {
                    final EngineImageInput engineImage = taskInfo.getResultBuffer();
                    // setFuture links this future to the album export, so its result or failure
                    // passes straight through to exportPhoto's future.
                    future.setFuture(exportAlbumPhoto(photoId, lookGuid, engineImage, currentTemplate));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                future.setException(Exporter.wrapError(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
            }
        });

        return future;
    }

    /**
     * Encodes an in-memory engine buffer at the given orientation. It is called only from
     * exportPhoto, which has already run makeDirs and registered the counter decrement, so neither
     * step happens here.
     */
    @SuppressLint("StaticFieldLeak")
    private ListenableFuture<Exporter.ExportResult> exportBufferAsync(final long photoId, final UIImageOrientation orientation, final String lookGuid, final EngineImageInput engineImage, final boolean enableLocation, final String currentTemplate) {
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Same folder choice as in exportBitmap: quick-launch in consultation mode, the
                // export folder otherwise.
                final String path = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? Exporter.getQuickLaunchFolder() : Exporter.getExportFolder();
                final File scrap = new File(path);

                if (!Exporter.isFolderChecked()) {
                    final boolean ret = Exporter.checkFolder(future, scrap);
                    if (!ret) {
                        return null;
                    }
                }

                // A null engine image fails the future as an invalid buffer.
                if (engineImage == null) {
                    future.setException(Exporter.wrapError(new Exporter.Error(Exporter.Error.JavaError.InvalidBuffer)));
                    return null;
                }

                try {
                    final NativeImageBuffer in = engineImage.getImageBuffer();
                    final ImageSaveOptions options = new ImageSaveOptions(100, orientation);

                    final File file = new File(QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? Exporter.newQuickLaunchFilePath() : Exporter.newExportFilePath());

                    File saveFile = new File(savePhotoFolder, file.getName());

                    final ExifInterface exif;
                    final Exporter.ExportLocation exifLocation;
                    // Here the caller's enableLocation flag decides whether location is read,
                    // instead of the location preference; a null cached location still leaves both
                    // EXIF values null.
                    if (enableLocation) {
                        final Location location = LocationCache.getInstance().getLocation();
                        if (location != null) {
                            exifLocation = new Exporter.ExportLocation();
                            exifLocation.hasLocation = true;
                            exifLocation.latitude = location.getLatitude();
                            exifLocation.longitude = location.getLongitude();

                            exif = new ExifInterface();
                            exif.setTags(Exporter.exifDefaults);
                            exif.addGpsTags(location.getLatitude(), location.getLongitude());
                        } else {
                            exif = null;
                            exifLocation = null;
                        }
                    } else {
                        exif = null;
                        exifLocation = null;
                    }

                    // Encodes into the scratch file. The error code is captured and carried into
                    // the success branch of the chain as well.
                    final UIImageCodecErrorCode errorCode = imageCodec.encodeToFile(saveFile.getPath(), in, options, exif);

                    if (errorCode != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                        // On a codec error, failWithCode removes any scratch or final file and
                        // releases the engine image before failing the future.
                        future.setFuture(failWithCode(saveFile, file, engineImage, errorCode));
                    } else {
                        // Same stages as the bitmap chain, but the unlock check reads the current
                        // edit result, and the metadata original comes from saveOriginalImage for
                        // this photo id instead of from a bitmap.
                        final FluentFuture2<Exporter.ExportResult> saveTask =
                                FluentFuture2.from(PanelDataCenter.queryFilterGuid(lookGuid)).transformAsync(s -> createFilterTask(s))
                                        .transform(filter -> saveAlbumCopy(photoId, saveFile, in, lookGuid, currentTemplate, file, filter))
                                        .transformAsync(b -> finishBufferExport(file, errorCode, engineImage, orientation, exifLocation, saveFile, b));

                        future.setFuture(saveTask);
                    }
                } catch (final Throwable e) {
                    Log.error("CloudAlbumExporter", "", e);
                    future.setException(Exporter.wrapError(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }

                return null;
            }

            // Uses KernelAccess.currentEditResult at the moment the chain reaches this stage, not
            // a DataEditCenter captured when the export started.
            private ListenableFuture<CloseableTask> createFilterTask(final String lookGuid) throws Exception {
                final DataEditCenter currentResult = KernelAccess.currentEditResult();
                return FluentFuture2.from(IapUtils.checkPromotionUnlocked(currentResult))
                        .transform(s -> createCloseableTask(lookGuid, s));
            }

            private CloseableTask createCloseableTask(final String mkLookGuid, final IapUtils.UnlockResult unlockResult) {
                return new CloseableTask(mkLookGuid, unlockResult);
            }

            // Writes the metadata with the template passed in and then clears the shared
            // currentTemplate, so a template set for this export does not carry over to the next.
            // Returns the copy result, and anything thrown is rethrown unchecked.
            private Boolean saveAlbumCopy(final long photoId, final File includedOrig, final NativeImageBuffer nativeBuffer, final String lookGuid, final String currentTemplate,
                                          final File file, final CloseableTask closeableTask) {
                try {
                    Checks.checkNotNull(closeableTask);
                    saveCloudAlbumDataFromFile(photoId, includedOrig, nativeBuffer.getWidth(), nativeBuffer.getHeight(), lookGuid, closeableTask, currentTemplate);
                    clearCurrentTemplate();

                    return Exporter.copyFile(includedOrig.getPath(), file.getPath(), "image/*");
                } catch (Throwable throwable) {
                    throw ThrowableUtils.propagate(throwable);
                }
            }

            // When the copy result is null or false, the files are deleted and the image is
            // released through failWithCode using the errorCode handed in. Otherwise the export
            // completes with photo id -1 and the location captured before encoding.
            private ListenableFuture<Exporter.ExportResult> finishBufferExport(File file, UIImageCodecErrorCode errorCode, EngineImageInput engineImage, UIImageOrientation orientation, Exporter.ExportLocation exifLocation, File saveFile, Boolean b) throws Exception {
                if (b == null || !b) {
                    return failWithCode(saveFile, file, engineImage, errorCode);
                } else {
                    return Exporter.completeExport(-1L, file, errorCode, engineImage, orientation, exifLocation);
                }
            }
        }.executeOnExecutor(executor);

        return future;
    }

    @SuppressLint("StaticFieldLeak")
    private ListenableFuture<Exporter.ExportResult> exportAlbumPhoto(final long photoId, final String lookGuid, final EngineImageInput engineImage, final String currentTemplate) {
        final AlbumEntry album = legacyDao.getAlbum(photoId);
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

        if (engineImage == null) {
            future.setException(Exporter.wrapError(new Exporter.Error(Exporter.Error.JavaError.InvalidBuffer)));
            return future;
        }
        if (album == null) {
            future.setException(Exporter.wrapError(new Exporter.Error(Exporter.Error.JavaError.FileNotFound)));
            return future;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final String path = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? Exporter.getQuickLaunchFolder() : Exporter.getExportFolder();
                final File scrap = new File(path);

                // Unlike the other two paths, the folder check runs on every album export,
                // whatever Exporter.isFolderChecked would report.
                boolean ret = Exporter.checkFolder(future, scrap);
                if (!ret) {
                    return null;
                }

                final Photo photo = MediaHelper.getLegacyDao().getPhoto(photoId);
                final UIImageOrientation orientation;
                EngineImageInput hdImageInput;
                // Orientation comes first from the session's image state for this id, then from
                // the photo record, and falls back to no rotation when both are missing.
                final ImageStateInfo imageStateInfo = StatusManager.getInstance().getImageStateInfo(photoId);
                if (imageStateInfo != null) {
                    orientation = imageStateInfo.orientation;
                } else if (photo != null) {
                    orientation = photo.getOrientation();
                } else {
                    orientation = UIImageOrientation.ImageRotate0;
                }

                if (photo != null) {
                    // Compares long sides. Example: photo 4000x3000 gives logical 4000, buffer
                    // 3200x2400 gives real 3200; 3200 < 4000 and 3200 * 1.3 = 4160 > 4000, so
                    // under SMART_HD the buffer is scaled by 1.25. A 3000-wide buffer gives 3900,
                    // which is not above 4000, so it is kept as is.
                    int logicalWidth = Math.max(photo.getHeight(), photo.getWidth());
                    int realBufferWidth = Math.max((int) engineImage.getWidth(), (int) engineImage.getHeight());
                    PhotoQuality currentResolutionSetting = PreferenceHelper.getPhotoQuality();

                    // Upscale only a slightly smaller buffer when smart HD is selected
                    if ((realBufferWidth < logicalWidth) && (realBufferWidth * 1.3 > logicalWidth) && (PhotoQuality.SMART_HD == currentResolutionSetting)) {
                        hdImageInput = ViewEngine.getInstance().scaleImage(engineImage, (float) logicalWidth / (float) realBufferWidth);
                    } else {
                        hdImageInput = engineImage;
                    }
                } else {
                    hdImageInput = engineImage;
                }

                // The native buffer comes from the scaled input when upscaling happened, otherwise
                // from the original engine image. Its width and height go into the metadata as the
                // after size.
                final NativeImageBuffer in = hdImageInput.getImageBuffer();
                final ImageSaveOptions options = new ImageSaveOptions(100, orientation);
                String albumPath = album.getPath();

                ExifInterface exif = null;
                // EXIF is read from the album file on top of Exporter.exifDefaults and then passed
                // through Exporter.prepareExif. If reading fails, the error is logged and exif
                // stays null, so the export is encoded without EXIF.
                ExifInterface libraryExif = new ExifInterface();
                libraryExif.setTags(Exporter.exifDefaults);

                try {
                    libraryExif.readExif(albumPath);
                    exif = Exporter.prepareExif(libraryExif);
                } catch (Throwable e) {
                    Log.error("CloudAlbumExporter", "", e);
                }

                try {
                    final String outputPath = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? Exporter.newQuickLaunchFilePath() : Exporter.newExportFilePath();
                    // Only JPEG output is accepted. The format is read from the save options just
                    // built, and any other format fails the future with UnsupportExportFormat
                    // before anything is encoded.
                    UIImageFormat type = options.getFormat();
                    if (type != UIImageFormat.FORMAT_JPEG) {
                        future.setException(Exporter.wrapError(new Exporter.Error(Exporter.Error.JavaError.UnsupportExportFormat)));
                        return null;
                    }

                    File file = new File(outputPath);
                    // The scratch file shares the final file's name, which is what ties the
                    // metadata image id to the exported file.
                    final File saveFile = new File(savePhotoFolder, file.getName());

                    UIImageCodecErrorCode errorCode = imageCodec.encodeToFile(saveFile.getPath(), in, options, exif);

                    if (errorCode != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                        future.setFuture(failWithCode(saveFile, file, engineImage, errorCode));
                    } else {
                        // Copied into a final local because exif is reassigned above and so cannot
                        // be captured directly by the lambda.
                        final ExifInterface finalExif = exif;
                        final FluentFuture2<Exporter.ExportResult> saveTask =
                                FluentFuture2.from(PanelDataCenter.queryFilterGuid(lookGuid)).transformAsync(s -> createFilterTask(s))
                                        .transform(filter -> saveAlbumCopy(photoId, saveFile, in, lookGuid, currentTemplate, file, filter))
                                        .transformAsync(b -> finishAlbumExport(finalExif, photoId, file, errorCode, engineImage, orientation, saveFile, b));

                        future.setFuture(saveTask);
                    }
                } catch (final Throwable e) {
                    Log.error("CloudAlbumExporter", "", e);
                    future.setException(Exporter.wrapError(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }

                return null;
            }

            private ListenableFuture<CloseableTask> createFilterTask(final String lookGuid) throws Exception {
                final DataEditCenter currentResult = KernelAccess.currentEditResult();
                return FluentFuture2.from(IapUtils.checkPromotionUnlocked(currentResult))
                        .transform(s -> createCloseableTask(lookGuid, s));
            }

            private CloseableTask createCloseableTask(final String mkLookGuid, final IapUtils.UnlockResult unlockResult) {
                return new CloseableTask(mkLookGuid, unlockResult);
            }

            private Boolean saveAlbumCopy(long photoId, File includedOrig, NativeImageBuffer nativeBuffer, String lookGuid, String currentTemplate, File returnedFile, CloseableTask filter) {
                try {
                    Checks.checkNotNull(filter);
                    saveCloudAlbumDataFromFile(photoId, includedOrig, nativeBuffer.getWidth(), nativeBuffer.getHeight(), lookGuid, filter, currentTemplate);
                    clearCurrentTemplate();

                    return Exporter.copyFile(includedOrig.getPath(), returnedFile.getPath(), "image/*");
                } catch (Throwable e) {
                    throw ThrowableUtils.propagate(e);
                }
            }

            // A null copy result throws from checkNotNull and fails the chain. false becomes a
            // disk-full failure through failWithCode. On success the real photo id is passed on,
            // and the location is derived from the EXIF prepared earlier rather than from the
            // location cache.
            private ListenableFuture<Exporter.ExportResult> finishAlbumExport(ExifInterface finalExif, long photoId, File file, UIImageCodecErrorCode errorCode, EngineImageInput engineImage, UIImageOrientation orientation, File saveFile, Boolean b) throws Exception {
                Checks.checkNotNull(b);

                if (!b) {
                    return failWithCode(saveFile, file, engineImage, UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL);
                }

                return Exporter.completeExport(photoId, file, errorCode, engineImage, orientation, Exporter.getExportLocation(finalExif));
            }
        }.executeOnExecutor(executor);

        return future;
    }

    /**
     * Cleanup for a failed export: deletes the final and scratch files, ignoring whether they
     * existed, releases the engine image and returns an already failed future carrying the given
     * codec error code.
     */
    private ListenableFuture<Exporter.ExportResult> failWithCode(File saveFile, File file,
                                                                 EngineImageInput engineImage,
                                                                 UIImageCodecErrorCode errorCode) {
        final SettableFuture<Exporter.ExportResult> returnedFuture = SettableFuture.create();
        file.delete();
        saveFile.delete();
        engineImage.release();
        returnedFuture.setException(Exporter.wrapError(new Exporter.Error(errorCode)));

        return returnedFuture;
    }

    /**
     * Saves the unedited original to filePath. A database photo is copied synchronously from its
     * stored path and returned as an immediate future. An in-memory image is re-exported from the
     * current session buffer, and the input is released whether that export succeeds or fails.
     */
    private static ListenableFuture<File> saveOriginalImage(final long photoId,
                                                               final String filePath) throws IOException {
        final SettableFuture<File> future = SettableFuture.create();

        if (!ViewEngine.ViewEngineGuard.isInMemoryImage(photoId)) {
            final String oriPath = MediaHelper.getLegacyDao().getPath(photoId);

            File file = new File(filePath);
            // The copy runs on the calling thread, so an IOException escapes from this method
            // instead of failing the returned future.
            FileUtils2.copy(new File(oriPath), file);

            return Futures.immediateFuture(file);
        } else {
            // Reads the current image state from the status manager, not the state for photoId. A
            // missing state, input or buffer throws IllegalStateException to the caller.
            final SessionState state = KernelAccess.statusManager.getCurrentImageState().getSessionState();
            final ImageStateInfo imageState = state != null ? state.getImageStateInfo() : null;
            final EngineImageInput input = state != null ? state.getEngineInput() : null;

            if (imageState == null || input == null || input.getImageBuffer() == null) {
                throw new IllegalStateException("Buffer of CompareState is null");
            }

            final Exporter.ExportSource source = ViewEngine.getInstance().getExportSource(imageState.imageId);
            final ListenableFuture<Exporter.ExportResult> f = Exporter.exportImage(imageState.orientation, input, filePath, source);
            FutureUtils.addCallback(f, new FutureCallback<Exporter.ExportResult>() {
                @Override
                public void onSuccess(final Exporter.ExportResult result) {
                    input.release();
                    future.set(result.getFile());
                }

                @Override
                public void onFailure(final Throwable t) {
                    input.release();
                    // The error's message embeds the failure's text; the original throwable is not
                    // attached as a cause.
                    future.setException(new IOException("saveOriginalImageToSandbox get error, error: " + t));
                }
            });

            return future;
        }

    }

    /**
     * Encodes a bitmap to filePath on the shared pool with no rotation, adding GPS EXIF under the
     * same preference and cache rules as exportBitmap. The engine image is released on both
     * outcomes, and a codec error fails the future with an IOException.
     */
    private ListenableFuture<File> saveBitmap(final Bitmap bitmap,
                                               final String filePath) throws IOException {
        final SettableFuture<File> future = SettableFuture.create();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final EngineImageInput engineImage = new EngineImageInput();
                engineImage.setBitmap(bitmap);

                final File file = new File(filePath);
                NativeImageBuffer in = engineImage.getImageBuffer();
                Exporter.ExportLocation exportLocation = null;

                ImageSaveOptions options = new ImageSaveOptions(100, UIImageOrientation.ImageRotate0);
                ExifInterface exif = null;

                if (QuickLaunchPreferenceHelper.isLocationEnabled()) {
                    final Location location = LocationCache.getInstance().getLocation();
                    if (location != null) {
                        exportLocation = new Exporter.ExportLocation();
                        exportLocation.hasLocation = true;
                        exportLocation.latitude = location.getLatitude();
                        exportLocation.longitude = location.getLongitude();

                        exif = new ExifInterface();
                        exif.setTags(Exporter.exifDefaults);
                        exif.addGpsTags(location.getLatitude(), location.getLongitude());
                    }
                }

                final UIImageCodecErrorCode errorCode = imageCodec.encodeToFile(file.getPath(), in, options, exif);

                if (errorCode != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                    engineImage.release();
                    future.setException(new IOException("saveOriginalImageToSandbox get error, error: " + errorCode));
                } else {
                    engineImage.release();
                    future.set(file);
                }

                return null;
            }
        }.executeOnExecutor(executor);

        return future;
    }

    /**
     * Holder class loaded on the first getInstance call, which defers building the singleton until
     * then.
     */
    private static class InstanceHolder {
        private static final CloudAlbumExporter INSTANCE = new CloudAlbumExporter();
    }

    /**
     * Removes every file in the metadata folder whose name without extension equals the guid,
     * ignoring case. Example: guid "AB12" deletes ab12.jpg, ab12.mklk and ab12.json. When the
     * folder is missing or cannot be listed, listFiles returns null and nothing is deleted.
     */
    public static void deleteMetadataFiles(final String cloudAlbumGuid) {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File pFile, String pName) {
                return cloudAlbumGuid.equalsIgnoreCase(FileUtils2.getNameWithoutExtension(pName));
            }
        };

        File[] metadataFiles = new File(metadataFolder).listFiles(filter);
        if (metadataFiles == null) {
            return;
        }

        for (File f: metadataFiles) {
            FileUtils2.delete(f);
        }
    }

    /**
     * Carries what buildMetadata needs from the export chain: the filter guid found for the look
     * and the promotion unlock result.
     */
    static final class CloseableTask {
        final String filterGuid;
        final IapUtils.UnlockResult unlockResult;

        CloseableTask(String filterGuid, IapUtils.UnlockResult unlockResult) {
            this.filterGuid = filterGuid;
            this.unlockResult = unlockResult;
        }
    }

    /**
     * Writes the metadata set for a database or in-memory photo. The image id is the scratch file
     * name without extension, and the original is saved through saveOriginalImage. A look template
     * is made only for a non-empty lookGuid, and the JSON goes last. All throwables are logged and
     * swallowed, so the caller continues to the copy.
     */
    static void saveCloudAlbumDataFromFile(long photoId, File includedOrig, long afterWidth, long afterHeight, String lookGuid, CloseableTask closeableTask, String currentTemplate) throws Throwable {
        try {
            CloudAlbumService.ExtraUploadDesc desc = new CloudAlbumService.ExtraUploadDesc();

            String imageId = FileUtils2.getNameWithoutExtension(includedOrig.getPath());
            desc.origPath = metadataFolder + "/" + imageId + ".jpg";
            // Blocks for at most 10 seconds. A timeout or failed save throws here, is caught
            // below, and leaves no .mklk or .json for this image.
            saveOriginalImage(photoId, desc.origPath).get(10, TimeUnit.SECONDS);

            DataEditCenter dataEditCenter = KernelAccess.currentEditResult();

            if (!TextUtils.isEmpty(lookGuid)) {
                // createTemplate is given a null support mode and the template passed in. The
                // result of renameTo is not checked, and lookPath is set to the destination either
                // way.
                File originalLookFile = new File(TemplateUtils.createTemplate(dataEditCenter, null, currentTemplate));
                File destLookFile = new File(metadataFolder, imageId + ".mklk");
                originalLookFile.renameTo(destLookFile);
                desc.lookPath = destLookFile.getPath();
            }

            // Width and height are those of the encoded buffer, not of the original image saved
            // above.
            desc.metadata = buildMetadata(dataEditCenter, lookGuid, closeableTask, afterWidth, afterHeight);

            // Written as UTF-8, replacing any existing file of the same name. The content is the
            // description's toString with the original path, look path and metadata string.
            Files.asCharSink(new File(metadataFolder, imageId + ".json"), Charsets.UTF_8)
                    .write(desc.toString());
        } catch (Throwable throwable) {
            Log.error("CloudAlbumExporter", "saveCloudAlbumData", throwable);
        }
    }

    /**
     * Bitmap variant of the metadata writer. It saves the original bitmap through saveBitmap with
     * a 10-second wait. The template mode is ALL when no filter guid was found and LIVE otherwise,
     * it reads and clears the shared currentTemplate, and like the file variant it logs and
     * swallows every error.
     */
    final void saveCloudAlbumData(Bitmap originalBitmap, File includedOrig, long afterWidth, long afterHeight, String lookGuid, DataEditCenter dataEditCenter, CloseableTask closeableTask) throws Throwable {
        try {
            CloudAlbumService.ExtraUploadDesc desc = new CloudAlbumService.ExtraUploadDesc();

            String imageId = FileUtils2.getNameWithoutExtension(includedOrig.getPath());
            desc.origPath = metadataFolder + "/" + imageId + ".jpg";
            saveBitmap(originalBitmap, desc.origPath).get(10, TimeUnit.SECONDS);

            if (!TextUtils.isEmpty(lookGuid)) {
                PanelDataCenter.SupportMode mode = null;
                // Example: a look whose filter query gave an empty guid creates its template with
                // SupportMode.ALL, and one with a filter guid uses SupportMode.LIVE.
                if (TextUtils.isEmpty(closeableTask.filterGuid)) {
                    mode = PanelDataCenter.SupportMode.ALL;
                } else {
                    mode = PanelDataCenter.SupportMode.LIVE;
                }

                File originalLookFile = new File(TemplateUtils.createTemplate(dataEditCenter, mode, getCurrentTemplate()));
                // Cleared as soon as the template is created, so it does not leak into the next
                // export even when the later rename or JSON write fails.
                clearCurrentTemplate();
                File destLookFile = new File(metadataFolder, imageId + ".mklk");
                originalLookFile.renameTo(destLookFile);
                desc.lookPath = destLookFile.getPath();
            }

            desc.metadata = buildMetadata(dataEditCenter, lookGuid, closeableTask, afterWidth, afterHeight);

            Files.asCharSink(new File(metadataFolder, imageId + ".json"), Charsets.UTF_8)
                    .write(desc.toString());
        } catch (Throwable throwable) {
            Log.error("CloudAlbumExporter", "saveCloudAlbumData", throwable);
        }
    }

    /**
     * Builds the metadata JSON string: fixed makeup version, look and filter guids, the after size
     * narrowed from long to int, collection fields when the promotion is unlocked, and then each
     * applied feature through the serializers.
     */
    private static String buildMetadata(final DataEditCenter result, final String lookGuid, final CloseableTask filter, long afterWidth, long afterHeight) {
        CloudAlbumDetailMetadata metadata = new CloudAlbumDetailMetadata();
        metadata.makeupVer = "38" + ".0";
        metadata.lookGuid = lookGuid;
        metadata.filterGuid = filter.filterGuid;

        // These checks rely on CloudAlbumDetailMetadata creating photoInfo and its after entry
        // itself; if either is null, buildMetadata throws, and the metadata writer logs it.
        Checks.checkNotNull(metadata.photoInfo);
        Checks.checkNotNull(metadata.photoInfo.after);
        metadata.photoInfo.after.width = (int) afterWidth;
        metadata.photoInfo.after.height = (int) afterHeight;

        // Collection fields are written only for an unlocked promotion, and CoGuid only when the
        // collection guid is not empty; otherwise those fields keep their defaults.
        if (filter.unlockResult.unlocked) {
            metadata.CoVer = "4.0";
            metadata.actionType = "MkCollection";
            if (!TextUtils.isEmpty(filter.unlockResult.collectionGuid)) {
                metadata.CoGuid = filter.unlockResult.collectionGuid;
            }
        }

        // Serializers write straight into this metadata object, so they must run before it is
        // turned into a string.
        ApplyImageStateTask.applySerializers(result, metadata);

        return metadata.toString();
    }

    /**
     * Maps each beauty mode applied in the edit result to serializers that fill that feature's
     * section of the metadata.
     */
    private static class ApplyImageStateTask {
        static void applySerializers(final DataEditCenter result, final CloudAlbumDetailMetadata metadata) {
            // A new list is built on every call, each entry holding the same result and metadata.
            // Order inside the list only matters when several serializers report the same mode,
            // since they then run in list order on that mode's feature.
            ImmutableList<FeatureSerializer> serializers = ImmutableList.of(
                    new BlushSerializer(result, metadata),
                    new SkinTonerSerializer(result, metadata),
                    new EyeShadowSerializer(result, metadata),
                    new EyeContactSerializer(result, metadata),
                    new EyeBrowSerializer(result, metadata),
                    new EyeLinerSerializer(result, metadata),
                    new EyeLashSerializer(result, metadata),
                    new EyeLashSerializer(result, metadata),
                    new LipstickSerializer(result, metadata),
                    new WigSerializer(result, metadata),
                    new HairDyeSerializer(result, metadata),
                    new EyeWearSerializer(result, metadata),
                    new HairBandSerializer(result, metadata),
                    new NecklaceSerializer(result, metadata),
                    new EarringsSerializer(result, metadata),
                    new HatSerializer(result, metadata),
                    new FaceContourSerializer(result, metadata),
                    new FaceHighlightSerializer(result, metadata),
                    new FaceArtSerializer(result, metadata),
                    new DoubleEyelidSerializer(result, metadata)
            );

            // Walks the modes the edit result reports. Any throwable, including the exception for
            // a mode with no serializer, stops the remaining serializers for that mode only, and
            // the loop moves on to the next mode.
            for (BeautyMode mode : result.getBeautyModes()) {
                try {
                    for (FeatureSerializer serializer : selectSerializers(serializers, mode)) {
                        serializer.apply();
                    }
                } catch (Throwable ignore) {
                    continue;
                }
            }
        }

        /**
         * Returns, in list order, every serializer whose getMode equals the mode. An empty match
         * throws UnsupportedOperationException, which applySerializers catches and treats as skip
         * this mode.
         */
        static List<FeatureSerializer> selectSerializers(final Iterable<FeatureSerializer> serializers, final BeautyMode mode) {
            final List<FeatureSerializer> serialize = new ArrayList<>();
            for (FeatureSerializer serializer : serializers) {
                if (serializer.getMode() == mode) {
                    serialize.add(serializer);
                }
            }

            if (CollectionUtils.isEmpty(serialize)) {
                throw new UnsupportedOperationException("Can't find a FeatureSerializer");
            }

            return serialize;
        }

        /**
         * Template for one feature section. Subclasses supply the mode, the editor, the metadata
         * slot and the sku item id, and apply fills the common fields from them; some subclasses
         * extend or replace apply.
         */
        static abstract class FeatureSerializer {
            final DataEditCenter dataEditCenter;
            final CloudAlbumDetailMetadata metadata;

            FeatureSerializer(final DataEditCenter result, final CloudAlbumDetailMetadata metadata) {
                this.dataEditCenter = result;
                this.metadata = metadata;
            }

            /**
             * Sku ids are written only for sku guids that are not white-listed. patternGuids
             * becomes a one-element list or null. Colors are written only when the slot is a
             * ColorFeature and getColors is not empty, and any earlier colors list is replaced.
             */
            void apply() {
                final DataEditCenter.DataEditor editor = getEditor();
                final CloudAlbumDetailMetadata.Feature feature = getFeature();

                if (!isSkuWhiteListed()) {
                    feature.skuId = editor.getSkuMetadata().getSkuId();
                    feature.skuItemId = getSkuItemId();
                }
                feature.patternGuids = !TextUtils.isEmpty(editor.getPatternGuid()) ? Lists.newArrayList(editor.getPatternGuid()) : null;

                if (!CollectionUtils.isEmpty(getColors()) && feature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                    CloudAlbumDetailMetadata.ColorFeature colorFeature = (CloudAlbumDetailMetadata.ColorFeature) feature;
                    colorFeature.colors = new ArrayList<>();

                    for (YMKPrimitiveData.ColorPrimitive colorPrimitive : getColors()) {
                        CloudAlbumDetailMetadata.Color color = new CloudAlbumDetailMetadata.Color();
                        color.rgb = TemplateUtils.toRgbString(colorPrimitive.getColor());
                        // Editor intensity is cast to int, and -1 means no global value. Example:
                        // global 60 with a color at 40 gives 60, while global -1 with a color at
                        // 40 gives 40.
                        color.intensity = pickIntensity((int)editor.getIntensity(), colorPrimitive.getIntensity());
                        // Shimmer is stored as 1 or 0, not as a boolean.
                        color.shimmer = colorPrimitive.isShimmer() ? 1 : 0;

                        colorFeature.colors.add(color);
                    }
                }
            }

            abstract BeautyMode getMode();

            abstract DataEditCenter.DataEditor getEditor();

            abstract CloudAlbumDetailMetadata.Feature getFeature();

            /**
             * Checks the editor's sku guid against SkuUnit's white list. When it matches, the
             * feature is written without skuId and skuItemId.
             */
            boolean isSkuWhiteListed() {
                return SkuUnit.isWhiteListed(getEditor().getSkuMetadata().getGuid());
            }

            abstract String getSkuItemId();

            /**
             * Default: the editor's own colors. Blush, face highlight and face contour override
             * this to pick from a palette or by index.
             */
            Collection<YMKPrimitiveData.ColorPrimitive> getColors() {
                return getEditor().getColors();
            }

            /**
             * Chooses the editor's global intensity unless it is -1, in which case the color's own
             * intensity is used. Wig overrides this to invert the value.
             */
            int pickIntensity(int globalIntensity, int defaultIntensity) {
                return globalIntensity == -1 ? defaultIntensity : globalIntensity;
            }
        }

        /**
         * Earrings use a plain Feature slot, so the color block in apply is skipped. The sku item
         * id is the pattern guid.
         */
        static class EarringsSerializer extends FeatureSerializer {
            EarringsSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getEarrings();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                // The slot is created lazily and kept on metadata, so later getFeature calls
                // return the same object.
                if (metadata.earrings == null) {
                    metadata.earrings = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.earrings;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPatternGuid();
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EARRINGS;
            }
        }

        /**
         * Blush writes every color of the selected palette, each with the intensity of the first
         * color selected in the editor.
         */
        static class BlushSerializer extends FeatureSerializer {
            BlushSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getBlush();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.blush == null) {
                    metadata.blush = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.blush;
            }

            @Override
            Collection<YMKPrimitiveData.ColorPrimitive> getColors() {
                final DataEditCenter.DataEditor editor = getEditor();
                // No selected colors gives an empty list, and apply then writes no colors for
                // blush.
                if (CollectionUtils.isEmpty(editor.getColors())) {
                    return Collections.emptyList();
                }

                // Example: a palette of three colors with the first selected color at intensity 70
                // gives three colors, all set to 70. The list is new, but its elements are the
                // objects the palette returned, and setIntensity changes those objects.
                SkuUnit.Palette palette = new SkuUnit.Palette(editor.getSkuMetadata(), editor.getPaletteGuid());
                List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<YMKPrimitiveData.ColorPrimitive>(palette.getColors());
                YMKPrimitiveData.ColorPrimitive selected = editor.getColors().get(0);
                for (YMKPrimitiveData.ColorPrimitive p: colors) {
                    p.setIntensity(selected.getIntensity());
                }

                return colors;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.BLUSH;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPaletteGuid();
            }
        }

        /**
         * Default apply over a ColorFeature slot. The palette guid is the sku item id.
         */
        static class SkinTonerSerializer extends FeatureSerializer {
            SkinTonerSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getSkinToner();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.skin_toner == null) {
                    metadata.skin_toner = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.skin_toner;
            }


            @Override
            BeautyMode getMode() {
                return BeautyMode.SKIN_TONER;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPaletteGuid();
            }
        }

        /**
         * Runs the common apply and then adds the hidden intensity and, only when the editor has
         * shape parameters, the five brow shape values.
         */
        static class EyeBrowSerializer extends FeatureSerializer {
            EyeBrowSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            private CloudAlbumDetailMetadata.Eyebrow eyebrow() {
                // The cast holds because getFeature below always creates an Eyebrow for this slot.
                return (CloudAlbumDetailMetadata.Eyebrow)getFeature();
            }

            @Override
            void apply() {
                super.apply();
                eyebrow().hiddenIntensity = dataEditCenter.getEyebrow().getHiddenIntensity();

                // When there are no shape parameters, the brow shape fields are left unset.
                if (dataEditCenter.getEyebrow().hasShapeParameters()) {
                    eyebrow().browdefinition = dataEditCenter.getEyebrow().getDefinition();
                    eyebrow().browcurvature = dataEditCenter.getEyebrow().getCurvature();
                    eyebrow().browthickness = dataEditCenter.getEyebrow().getThickness();
                    eyebrow().browpositionx = dataEditCenter.getEyebrow().getPositionX();
                    eyebrow().browpositiony = dataEditCenter.getEyebrow().getPositionY();
                }
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getEyebrow();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_brow == null) {
                    metadata.eye_brow = new CloudAlbumDetailMetadata.Eyebrow();
                }
                return metadata.eye_brow;
            }


            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_BROW;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPaletteGuid();
            }
        }

        /**
         * Writes a single color, the one at the editor's color index, using that color's own
         * intensity and shimmer 0. The result goes into the face_highlight slot.
         */
        static class FaceHighlightSerializer extends FeatureSerializer {
            FaceHighlightSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getFaceHighlight();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.face_highlight == null) {
                    metadata.face_highlight = new CloudAlbumDetailMetadata.ColorFeature();
                }

                return metadata.face_highlight;
            }

            @Override
            Collection<YMKPrimitiveData.ColorPrimitive> getColors() {
                Collection<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
                // A negative index means nothing is selected and yields an empty list, so no
                // colors are written. Example: three colors with index 1 writes only the second
                // one.
                int currentLevelIdx = dataEditCenter.getFaceHighlight().getColorIndex();

                if (!CollectionUtils.isEmpty(dataEditCenter.getFaceHighlight().getColors()) && (currentLevelIdx >= 0)) {
                    colors.add(dataEditCenter.getFaceHighlight().getColors().get(currentLevelIdx));
                }
                return colors;
            }

            /**
             * Same steps as the base apply, except that intensity comes straight from the color
             * with no global override and shimmer is always 0.
             */
            @Override
            void apply() {
                final DataEditCenter.DataEditor editor = getEditor();
                final CloudAlbumDetailMetadata.Feature feature = getFeature();

                if (!isSkuWhiteListed()) {
                    feature.skuId = editor.getSkuMetadata().getSkuId();
                    feature.skuItemId = getSkuItemId();
                }
                feature.patternGuids = !TextUtils.isEmpty(editor.getPatternGuid()) ? Lists.newArrayList(editor.getPatternGuid()) : null;

                if (!CollectionUtils.isEmpty(getColors()) && feature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                    CloudAlbumDetailMetadata.ColorFeature colorFeature = (CloudAlbumDetailMetadata.ColorFeature) feature;
                    colorFeature.colors = new ArrayList<>();

                    for (YMKPrimitiveData.ColorPrimitive colorPrimitive : getColors()) {
                        CloudAlbumDetailMetadata.Color color = new CloudAlbumDetailMetadata.Color();
                        color.rgb = TemplateUtils.toRgbString(colorPrimitive.getColor());
                        color.intensity = colorPrimitive.getIntensity();
                        color.shimmer = 0;

                        colorFeature.colors.add(color);
                    }
                }
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.FACE_CONTOUR;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPaletteGuid();
            }
        }

        /**
         * Default apply over a ColorFeature slot stored as eye_line. The palette guid is the sku
         * item id.
         */
        static class EyeLinerSerializer extends FeatureSerializer {
            EyeLinerSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getEyeLiner();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_line == null) {
                    metadata.eye_line = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_line;
            }


            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_LINES;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPaletteGuid();
            }
        }

        /**
         * Runs the common apply and then writes the lens radius, truncated from the editor's value
         * to int.
         */
        static class EyeContactSerializer extends FeatureSerializer {
            EyeContactSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            private CloudAlbumDetailMetadata.EyeContact eyeContact() {
                // The cast holds because getFeature below always creates an EyeContact for this
                // slot.
                return (CloudAlbumDetailMetadata.EyeContact)getFeature();
            }

            @Override
            void apply() {
                super.apply();
                eyeContact().radius = (int) dataEditCenter.getEyeContact().getRadius();
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getEyeContact();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_contact == null) {
                    metadata.eye_contact = new CloudAlbumDetailMetadata.EyeContact();
                }

                return metadata.eye_contact;
            }


            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_CONTACT;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPatternGuid();
            }
        }

        /**
         * Wig uses the common apply with inverted intensity. Its sku item id is the pattern guid.
         */
        static class WigSerializer extends FeatureSerializer {
            WigSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            @Override
            void apply() {
                super.apply();

                final DataEditCenter.DataEditor editor = getEditor();
                // The results of these two calls are not used; the slot has already been filled by
                // the common apply above.
                getFeature();

                PanelDataCenter.getPattern(editor.getPatternGuid());
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getWig();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.wig == null) {
                    metadata.wig = new CloudAlbumDetailMetadata.ColorFeature();
                }

                return metadata.wig;
            }


            @Override
            BeautyMode getMode() {
                return BeautyMode.WIG;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPatternGuid();
            }

            /**
             * Wig intensity is stored inverted compared with the other features.
             */
            @Override
            int pickIntensity(int globalIntensity, int defaultIntensity) {
                // Example: global -1 with a color at 30 stores 70, and global 80 stores 20.
                return 100 - (globalIntensity == -1 ? defaultIntensity : globalIntensity);
            }
        }

        /**
         * Runs the common apply and then replaces the single-pattern list with all of the editor's
         * pattern guids, or null when there are none. The sku item id is the empty string.
         */
        static class FaceArtSerializer extends FeatureSerializer {
            FaceArtSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            @Override
            void apply() {
                super.apply();

                final DataEditCenter.FaceArtItem editor = dataEditCenter.getFaceArt();
                final CloudAlbumDetailMetadata.Feature feature = getFeature();

                // The editor's list object itself is stored on the feature, cast to ArrayList.
                feature.patternGuids = !CollectionUtils.isEmpty(editor.getPatternGuids()) ? (ArrayList<String>)editor.getPatternGuids() : null;
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getFaceArt();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.face_art == null) {
                    metadata.face_art = new CloudAlbumDetailMetadata.ColorFeature();
                }

                return metadata.face_art;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.FACE_ART;
            }

            @Override
            String getSkuItemId() {
                return "";
            }
        }

        /**
         * Default apply over a ColorFeature slot stored as eye_lid. The sku item id is the empty
         * string.
         */
        static class DoubleEyelidSerializer extends FeatureSerializer {
            DoubleEyelidSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getDoubleEyelid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_lid == null) {
                    metadata.eye_lid = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_lid;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.DOUBLE_EYELID;
            }

            @Override
            String getSkuItemId() {
                return "";
            }
        }

        /**
         * Default apply over a ColorFeature slot. The palette guid is the sku item id.
         */
        static class EyeShadowSerializer extends FeatureSerializer {
            EyeShadowSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getEyeShadow();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_shadow == null) {
                    metadata.eye_shadow = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_shadow;
            }


            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_SHADOW;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPaletteGuid();
            }
        }

        /**
         * Writes one color, the one at the editor's color index, with its own intensity and
         * shimmer 0, into the face_contour slot.
         */
        static class FaceContourSerializer extends FeatureSerializer {
            FaceContourSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getFaceContour();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.face_contour == null) {
                    metadata.face_contour = new CloudAlbumDetailMetadata.ColorFeature();
                }

                return metadata.face_contour;
            }


            @Override
            Collection<YMKPrimitiveData.ColorPrimitive> getColors() {
                Collection<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
                // A negative index gives an empty list and no colors written. Example: index 0
                // writes only the first contour color.
                int currentLevelIdx = dataEditCenter.getFaceContour().getColorIndex();

                if (!CollectionUtils.isEmpty(dataEditCenter.getFaceContour().getColors()) && (currentLevelIdx >= 0)) {
                    colors.add(dataEditCenter.getFaceContour().getColors().get(currentLevelIdx));
                }
                return colors;
            }

            /**
             * Same steps as FaceHighlightSerializer.apply: common sku and pattern fields, then the
             * indexed color with no global intensity override.
             */
            @Override
            void apply() {
                final DataEditCenter.DataEditor editor = getEditor();
                final CloudAlbumDetailMetadata.Feature feature = getFeature();

                if (!isSkuWhiteListed()) {
                    feature.skuId = editor.getSkuMetadata().getSkuId();
                    feature.skuItemId = getSkuItemId();
                }
                feature.patternGuids = !TextUtils.isEmpty(editor.getPatternGuid()) ? Lists.newArrayList(editor.getPatternGuid()) : null;

                if (!CollectionUtils.isEmpty(getColors()) && feature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                    CloudAlbumDetailMetadata.ColorFeature colorFeature = (CloudAlbumDetailMetadata.ColorFeature) feature;
                    colorFeature.colors = new ArrayList<>();

                    for (YMKPrimitiveData.ColorPrimitive colorPrimitive : getColors()) {
                        CloudAlbumDetailMetadata.Color color = new CloudAlbumDetailMetadata.Color();
                        color.rgb = TemplateUtils.toRgbString(colorPrimitive.getColor());
                        color.intensity = colorPrimitive.getIntensity();
                        color.shimmer = 0;

                        colorFeature.colors.add(color);
                    }
                }
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.FACE_CONTOUR;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPaletteGuid();
            }
        }

        /**
         * Runs the common apply and then adds a style guid: the editor's own if present, otherwise
         * the key of the style looked up by palette guid, or null when there is no such style.
         */
        static class LipstickSerializer extends FeatureSerializer {
            LipstickSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            private CloudAlbumDetailMetadata.Lipstick lipstick() {
                // The cast holds because getFeature below always creates a Lipstick for this slot.
                return (CloudAlbumDetailMetadata.Lipstick)getFeature();
            }

            @Override
            void apply() {
                super.apply();

                final DataEditCenter.DataEditor editor = getEditor();
                CloudAlbumDetailMetadata.Lipstick feature = lipstick();
                String styleGuid = editor.getStyleGuid();

                if (TextUtils.isEmpty(styleGuid)) {
                    YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(editor.getPaletteGuid());
                    styleGuid = style != null ? style.getKey() : null;
                }

                feature.styleGuid = styleGuid;
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getLipstick();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.lipstick == null) {
                    metadata.lipstick = new CloudAlbumDetailMetadata.Lipstick();
                }

                return metadata.lipstick;
            }


            @Override
            BeautyMode getMode() {
                return BeautyMode.LIP_STICK;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPaletteGuid();
            }
        }

        /**
         * Default apply over a ColorFeature slot stored as eye_lash. The palette guid is the sku
         * item id.
         */
        static class EyeLashSerializer extends FeatureSerializer {
            EyeLashSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getEyeLashes();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_lash == null) {
                    metadata.eye_lash = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_lash;
            }


            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_LASHES;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPaletteGuid();
            }
        }

        /**
         * Replaces the common apply entirely. A sku set is written as skuSetId plus one item per
         * item guid; otherwise single sku fields are written. Colors come from the editor,
         * optionally in reverse, with the editor's global intensity.
         */
        static class HairDyeSerializer extends FeatureSerializer {
            HairDyeSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            private CloudAlbumDetailMetadata.HairDye hairDye() {
                return (CloudAlbumDetailMetadata.HairDye)getFeature();
            }

            @Override
            void apply() {
                // Requires the hair-dye editor to be a ColorItem; any other type throws here, and
                // applySerializers skips the mode.
                final DataEditCenter.ColorItem editor = (DataEditCenter.ColorItem) getEditor();
                CloudAlbumDetailMetadata.HairDye feature = hairDye();

                if (!isSkuWhiteListed()) {
                    // An editor with a sku set guid lists every item's sku and item guid looked up
                    // through PanelDataCenter, in place of the single skuId and skuItemId pair.
                    if (!TextUtils.isEmpty(editor.getSkuSetGuid())) {
                        feature.skuSetId = editor.getSkuSetGuid();
                        feature.items = new ArrayList<>();
                        for (String guid: editor.getItemGuids()) {
                            YMKPrimitiveData.SkuItemInfo itemInfo = PanelDataCenter.getItemInfo(guid);
                            CloudAlbumDetailMetadata.Item item = new CloudAlbumDetailMetadata.Item();
                            item.skuId = itemInfo.getSkuGuid();
                            item.skuItemId = itemInfo.getGuid();
                            feature.items.add(item);
                        }
                    } else {
                        feature.skuId = editor.getSkuMetadata().getSkuId();
                        feature.skuItemId = getSkuItemId();
                    }
                }

                feature.patternGuids = !TextUtils.isEmpty(editor.getPatternGuid()) ? Lists.newArrayList(editor.getPatternGuid()) : null;

                if (!CollectionUtils.isEmpty(getColors())) {
                    feature.colors = new ArrayList<>();
                    // getColors is cast to List so the colors can be read by index for the
                    // reversed walk.
                    List<YMKPrimitiveData.ColorPrimitive> colors = (List<YMKPrimitiveData.ColorPrimitive>)getColors();
                    boolean reversed = editor.isReversed();

                    for (int i = 0; i < colors.size(); i++){
                        // Example: colors [A, B, C] with reversed set are written as C, B, A;
                        // otherwise they keep their order.
                        int index = reversed ? colors.size() - 1 - i : i;
                        YMKPrimitiveData.ColorPrimitive colorPrimitive = colors.get(index);

                        CloudAlbumDetailMetadata.Color color = new CloudAlbumDetailMetadata.Color();
                        color.rgb = TemplateUtils.toRgbString(colorPrimitive.getColor());
                        // Uses getGlobalIntensity, not getIntensity as the base apply does; -1
                        // still falls back to each color's own intensity.
                        color.intensity = pickIntensity((int)editor.getGlobalIntensity(), colorPrimitive.getIntensity());
                        color.shimmer = 0; //0 by default

                        feature.colors.add(color);
                    }

                }
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getHairDye();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.hair_dye == null) {
                    metadata.hair_dye = new CloudAlbumDetailMetadata.HairDye();
                }
                return metadata.hair_dye;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.HAIR_DYE;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPaletteGuid();
            }
        }

        /**
         * Plain Feature slot, so no colors are written. The pattern guid is the sku item id.
         */
        static class NecklaceSerializer extends FeatureSerializer {
            NecklaceSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getNecklace();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.necklace == null) {
                    metadata.necklace = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.necklace;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.NECKLACE;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPatternGuid();
            }
        }

        /**
         * Plain Feature slot stored as hair_band, with no colors. The pattern guid is the sku item
         * id.
         */
        static class HairBandSerializer extends FeatureSerializer {
            HairBandSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getHairBand();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.hair_band == null) {
                    metadata.hair_band = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.hair_band;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.HAIR_BAND;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPatternGuid();
            }
        }

        /**
         * Plain Feature slot stored as eye_wear, with no colors. The pattern guid is the sku item
         * id.
         */
        static class EyeWearSerializer extends FeatureSerializer {
            EyeWearSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getEyeWear();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_wear == null) {
                    metadata.eye_wear = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.eye_wear;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPatternGuid();
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_WEAR;
            }
        }

        /**
         * Plain Feature slot stored as hat, with no colors. The pattern guid is the sku item id.
         */
        static class HatSerializer extends FeatureSerializer {
            HatSerializer(DataEditCenter result, CloudAlbumDetailMetadata metadata) {
                super(result, metadata);
            }

            @Override
            DataEditCenter.DataEditor getEditor() {
                return dataEditCenter.getHat();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.hat == null) {
                    metadata.hat = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.hat;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.HAT;
            }

            @Override
            String getSkuItemId() {
                return getEditor().getPatternGuid();
            }
        }
    }

}
