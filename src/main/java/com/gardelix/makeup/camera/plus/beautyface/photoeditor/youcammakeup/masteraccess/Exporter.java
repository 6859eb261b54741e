/*
 * Saves edited photos as JPEG files under the shared Pictures folder and registers them with the
 * Android media store, returning each outcome as an already-completed Guava future. Exports of
 * engine images, plain bitmaps and photos held by ViewEngine follow the same order: make the
 * parent folder, write the file, then addToMediaStore, whose returned uri also yields the photo
 * id. A failure deletes the partly written file and fails the future with an ExportException
 * carrying an Error. The folderChecked flag is shared across threads and records only the latest
 * folder check. EXIF helpers build the exported photo's tags from a source photo's and read its
 * location.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Where exported photos go and how they get there: the export, quick-launch and debug folders,
 * new file names, copying into place and telling the media store about added or deleted files.
 */
public final class Exporter {
    private static final String TAG = "Exporter";
    private static final String FOLDER_NAME = "MakeupCamera";

    /**
     * Volatile, so a result written by init or checkFolder on one thread is seen by
     * isFolderChecked on others. Each call overwrites it, so a later failed check clears an
     * earlier success.
     */
    private static volatile boolean folderChecked;

    private Exporter() {
    }

    /** How a photo is exported (no options are set yet: DEFAULT keeps the image as it is). */
    public static final class ExportOption {
        public static final ExportOption DEFAULT = new ExportOption();
    }

    /** The engine's parameters of an export of an image. */
    public static final class ExportParams {
        public static final ExportParams DEFAULT = new ExportParams();
    }

    /** The engine's source image of an export. */
    public static final class ExportSource {
    }

    /** Where a photo was taken, written into its EXIF. */
    public static final class ExportLocation {
        /**
         * latitude and longitude mean something only when hasLocation is true; otherwise they stay
         * 0.
         */
        public boolean hasLocation;
        public double latitude;
        public double longitude;
    }

    /** A saved photo: its id, file and media-store uri. */
    public static final class ExportResult {
        private final long photoId;
        private final File file;
        private final Uri uri;
        private final ExportLocation location;

        public ExportResult(long photoId, File file, Uri uri, ExportLocation location) {
            this.photoId = photoId;
            this.file = file;
            this.uri = uri;
            this.location = location;
        }

        public long getPhotoId() {
            return photoId;
        }

        public File getFile() {
            return file;
        }

        public File getSavedFile() {
            // Returns the same file as getFile.
            return file;
        }

        public Uri getUri() {
            return uri;
        }

        public ExportLocation getLocation() {
            return location;
        }
    }

    /** Why an export failed: a Java-side problem or an image codec error. */
    public static final class Error {
        public enum JavaError {
            MakeDirs, OutOfMemory, NoStorage, InvalidBuffer, FileNotFound, UnsupportExportFormat, Unknown
        }

        /**
         * Exactly one of javaError and codecError is set, depending on the constructor used, and
         * toString reports that one.
         */
        private final JavaError javaError;
        private final UIImageCodecErrorCode codecError;

        public Error(JavaError javaError) {
            this.javaError = javaError;
            this.codecError = null;
        }

        public Error(UIImageCodecErrorCode codecError) {
            this.javaError = null;
            this.codecError = codecError;
        }

        public JavaError getJavaError() {
            return javaError;
        }

        public UIImageCodecErrorCode getCodecError() {
            return codecError;
        }

        @Override
        public String toString() {
            // String.valueOf lets a null codec code print as "null" instead of throwing.
            return javaError != null ? javaError.name() : String.valueOf(codecError);
        }
    }

    /** The exception a failed export future carries. */
    public static final class ExportException extends Exception {
        private final Error error;

        /**
         * Package-private, so code in other packages builds the exception through wrapError.
         * Handlers read the cause back with getError.
         */
        ExportException(Error error) {
            super("export failed: " + error);
            this.error = error;
        }

        public Error getError() {
            return error;
        }
    }

    public static Exception wrapError(Error error) {
        // The declared return type is plain Exception, so callers can pass it straight to
        // setException or immediateFailedFuture.
        return new ExportException(error);
    }

    private static Context context() {
        return Globals.getInstance();
    }

    public static void init() {
        // Creates the export folder at start and records whether it exists now. No future is
        // passed, so a failure shows only through isFolderChecked.
        folderChecked = createFolder(null, new File(getExportFolder()));
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String getExportFolder() {
        // The export folder is MakeupCamera inside the shared Pictures directory; quick-launch
        // photos go one level below it.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME).getPath();
    }

    public static String getQuickLaunchFolder() {
        return new File(getExportFolder(), "QuickLaunch").getPath();
    }

    public static String getDebugFolder() {
        File folder = new File(context().getExternalFilesDir(null), "debug");
        // The mkdirs result is ignored; it is false for a folder that already exists.
        folder.mkdirs();
        return folder.getPath();
    }

    public static boolean outputFolderExists() {
        return new File(getExportFolder()).isDirectory();
    }

    public static boolean isFolderChecked() {
        // Reflects only the last init or checkFolder call; nothing here checks the disk again.
        return folderChecked;
    }

    /** Makes the folder; on failure the future (when given) fails with MakeDirs. */
    public static boolean createFolder(SettableFuture<?> future, File folder) {
        // An existing directory counts as success without calling mkdirs, because mkdirs returns
        // false when the folder is already there.
        boolean ok = folder.isDirectory() || folder.mkdirs();
        // With a future, the failure is also delivered as an ExportException with MakeDirs. The
        // caller must still check the return value and stop.
        if (!ok && future != null) {
            future.setException(wrapError(new Error(Error.JavaError.MakeDirs)));
        }
        return ok;
    }

    /** {@link #createFolder} that remembers success, so the folder is checked once. */
    public static boolean checkFolder(SettableFuture<?> future, File folder) {
        // Unlike createFolder, this overwrites the shared flag with the outcome, including a
        // failure.
        folderChecked = createFolder(future, folder);
        return folderChecked;
    }

    private static String newFileName() {
        // Names come from the current time down to milliseconds. The fixed US locale keeps the
        // digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()) + ".jpg";
    }

    public static String newExportFilePath() {
        return new File(getExportFolder(), newFileName()).getPath();
    }

    public static String newQuickLaunchFilePath() {
        return new File(getQuickLaunchFolder(), newFileName()).getPath();
    }

    public static OutputStream openOutputStream(String fileName) throws FileNotFoundException {
        File file = new File(fileName);
        // A relative name is resolved against the export folder. A parent that can't be made
        // surfaces as FileNotFoundException when the stream opens.
        if (!file.isAbsolute()) {
            file = new File(getExportFolder(), fileName);
        }
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return new FileOutputStream(file);
    }

    /** Copies a file to its export path and adds it to the media store; false when the copy fails. */
    public static Boolean copyFile(String source, String target, String mimeType) {
        // Both streams are closed by try-with-resources before the media store reads the target.
        try (InputStream in = new FileInputStream(source); OutputStream out = openOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            // read returns -1 at end of stream, and 0 only for an empty buffer, so > 0 stops
            // exactly at the end.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.error(TAG, "copyFile " + source + " -> " + target, e);
            // A partly written target is removed so no truncated photo is left behind.
            new File(target).delete();
            return false;
        }
        // The media-store result is ignored: the copy counts as done even if registration fails.
        addToMediaStore(new File(target), mimeType);
        return true;
    }

    /**
     * Adds the file to the media store. API 29+ refuses the file path (_data): the store gets the
     * file's name, folder and type, and the picture is written through the URI it answers.
     */
    private static Uri addToMediaStore(File file, String mimeType) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            // Before Android 10, the store is given the file path directly and indexes the file
            // where it is.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.DATA, file.getPath());
                return context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            // root is the parent of Pictures plus a separator. For example, with Pictures at
            // <root>/Pictures, a file in <root>/Pictures/MakeupCamera gets the relative path
            // Pictures/MakeupCamera/. Any file outside root falls back to Pictures.
            String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParent() + File.separator;
            String folder = file.getParent().startsWith(root) ? file.getParent().substring(root.length()) : Environment.DIRECTORY_PICTURES;
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.RELATIVE_PATH, folder + File.separator);
            // insert returns null when the store refuses the entry. Then nothing is copied and
            // null is returned.
            Uri uri = context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // The bytes of the already written file are streamed into the new store entry
                // through the resolver.
                try (InputStream in = new FileInputStream(file); OutputStream out = context().getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return uri;
        } catch (Throwable e) {
            Log.error(TAG, "addToMediaStore " + file, e);
            return null;
        }
    }

    /** The photo id of a file the media store added (its media-store id), or -1 when it added none. */
    private static long photoId(Uri uri) {
        // parseId reads the uri's last path segment as the id; for example, a uri ending in /42
        // gives 42.
        return uri != null ? ContentUris.parseId(uri) : -1L;
    }

    /** Removes a deleted file from the media store. */
    public static void notifyFileDeleted(String path) {
        removeFromMediaStore(context(), path);
    }

    public static void removeFromMediaStore(Context context, String path) {
        try {
            // Rows are matched on the stored file path column, so only entries recorded with
            // exactly this path are removed. Errors are logged, not thrown.
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{path});
        } catch (Throwable e) {
            Log.error(TAG, "removeFromMediaStore " + path, e);
        }
    }

    /** Saves the engine image as a new photo of the export folder, or of the in-store folder with quickLaunch. */
    public static ListenableFuture<ExportResult> export(UIImageOrientation orientation, EngineImageInput input,
                                                        boolean quickLaunch, ExportParams params) {
        // quickLaunch only chooses the folder. The engine image is written with the given
        // orientation, and no export source is passed.
        return exportImage(orientation, input, quickLaunch ? newQuickLaunchFilePath() : newExportFilePath(), null);
    }

    /** Saves the photo, developed with setting (null: as edited), as a new photo of the export folder. */
    public static ListenableFuture<ExportResult> exportPhoto(long photoId,
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DevelopSetting setting,
            ExportParams params) {
        // Scale 1.0 keeps the stored size. The buffer is a new input made for this export.
        EngineImageInput buffer = com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine
                .getInstance().getBuffer(photoId, 1.0, setting);
        if (buffer == null) {
            // With no image under photoId, the export fails with InvalidBuffer before touching the
            // disk.
            return Futures.immediateFailedFuture(wrapError(new Error(Error.JavaError.InvalidBuffer)));
        }
        try {
            return exportImage(UIImageOrientation.ImageRotate0, buffer, newExportFilePath(), null);
        } finally {
            // exportImage finishes writing and registering before it returns its completed future.
            // Releasing here, in finally, therefore happens after the write, and also when
            // exportImage throws.
            buffer.release();
        }
    }

    /** Saves the bitmap as a JPEG photo of the export folder and adds it to the media store. */
    public static ListenableFuture<ExportResult> export(android.graphics.Bitmap bitmap, ExportParams params) {
        File file = new File(newExportFilePath());
        if (!createFolder(null, file.getParentFile())) {
            // A folder failure fails the export with MakeDirs before anything is written.
            return Futures.immediateFailedFuture(wrapError(new Error(Error.JavaError.MakeDirs)));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // A false from compress is turned into an IOException, so encode failures and write
            // failures share one cleanup path.
            if (!bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new IOException("can't encode " + file);
            }
        } catch (IOException e) {
            Log.error(TAG, "export", e);
            file.delete();
            // Every encode or write failure is reported as NoStorage.
            return Futures.immediateFailedFuture(wrapError(new Error(Error.JavaError.NoStorage)));
        }
        Uri uri = addToMediaStore(file, "image/jpeg");
        return Futures.immediateFuture(new ExportResult(photoId(uri), file, uri, null));
    }

    /**
     * Writes the engine image to filePath as a JPEG and adds it to the media store; the caller
     * keeps its reference to the image. The source names the image the engine developed.
     */
    public static ListenableFuture<ExportResult> exportImage(UIImageOrientation orientation, EngineImageInput input,
                                                             String filePath, ExportSource source) {
        File file = new File(filePath);
        if (!createFolder(null, file.getParentFile())) {
            return Futures.immediateFailedFuture(wrapError(new Error(Error.JavaError.MakeDirs)));
        }
        // A null input and a failed saveToFile both fail with InvalidBuffer, after removing
        // whatever was written.
        if (input == null || !input.saveToFile(filePath, orientation)) {
            file.delete();
            return Futures.immediateFailedFuture(wrapError(new Error(Error.JavaError.InvalidBuffer)));
        }
        Uri uri = addToMediaStore(file, "image/jpeg");
        // The id is the media-store id, or -1 when the store refused the entry. No location is
        // recorded on this path.
        return Futures.immediateFuture(new ExportResult(photoId(uri), file, uri, null));
    }

    /**
     * Ends an export whose file is written: releases the engine image and, when the codec reported
     * no error, adds the file to the media store.
     */
    public static ListenableFuture<ExportResult> completeExport(long photoId, File file, UIImageCodecErrorCode errorCode,
                                                                EngineImageInput engineImage, UIImageOrientation orientation,
                                                                ExportLocation location) {
        if (engineImage != null) {
            // The engine image is released first, whatever the outcome, so calling this hands over
            // the caller's reference.
            engineImage.release();
        }
        // Any code other than NOERROR deletes the file and fails the future with a codec Error.
        if (errorCode != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
            file.delete();
            return Futures.immediateFailedFuture(wrapError(new Error(errorCode)));
        }
        Uri uri = addToMediaStore(file, "image/jpeg");
        // Unlike the other exports, the photo id is the one passed in, not one read from the
        // media-store uri.
        return Futures.immediateFuture(new ExportResult(photoId, file, uri, location));
    }
    /** The tags every exported photo carries: the maker and model of the device. */
    public static final Collection<com.android.camera.exif.ExifTag> exifDefaults = Collections.unmodifiableList(Arrays.asList(
            new com.android.camera.exif.ExifTag(android.media.ExifInterface.TAG_MAKE, android.os.Build.MANUFACTURER),
            new com.android.camera.exif.ExifTag(android.media.ExifInterface.TAG_MODEL, android.os.Build.MODEL)));

    /** Tags of a source photo that no longer hold for the exported one (it is written upright, in its own size). */
    private static final Collection<String> DROPPED_TAGS = Arrays.asList(android.media.ExifInterface.TAG_ORIENTATION,
            android.media.ExifInterface.TAG_IMAGE_WIDTH, android.media.ExifInterface.TAG_IMAGE_LENGTH);

    /**
     * The rendered image of a photo held by the view engine (an in-memory image), as a finished
     * task; fails when the engine holds no image under the id.
     */
    public static ListenableFuture<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo> getTaskInfo(
            final long photoId, final com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DevelopSetting setting) {
        // This is the same scaled copy exportPhoto makes. Here it is not released: it becomes the
        // task's result buffer.
        EngineImageInput buffer = com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine
                .getInstance().getBuffer(photoId, 1.0, setting);
        if (buffer == null) {
            return Futures.immediateFailedFuture(new IllegalStateException("no image " + photoId));
        }
        com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo info =
                com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo.builder().withRender().build();
        info.setResultBuffer(buffer);
        // The task is completed at once: its only result is the engine copy, and it is marked
        // successful.
        info.setSuccess(true);
        return Futures.immediateFuture(info);
    }

    /** The EXIF for the exported photo: the source photo's tags but those that no longer hold, and the defaults. */
    public static com.android.camera.exif.ExifInterface prepareExif(com.android.camera.exif.ExifInterface source) {
        com.android.camera.exif.ExifInterface exif = new com.android.camera.exif.ExifInterface();
        // The defaults are set before the source tags are copied in over them.
        exif.setTags(exifDefaults);
        for (com.android.camera.exif.ExifTag tag : source.getAllTags()) {
            if (!DROPPED_TAGS.contains(tag.getName())) {
                exif.setTag(tag);
            }
        }
        return exif;
    }

    /** Where the photo was taken, as its EXIF tells (hasLocation false when it doesn't). */
    public static ExportLocation getExportLocation(com.android.camera.exif.ExifInterface exif) {
        ExportLocation location = new ExportLocation();
        // A null exif, or one without GPS coordinates, leaves hasLocation false and both
        // coordinates at 0. Index 0 is the latitude, index 1 the longitude.
        double[] latLong = exif == null ? null : exif.getLatLongAsDoubles();
        if (latLong != null) {
            location.hasLocation = true;
            location.latitude = latLong[0];
            location.longitude = latLong[1];
        }
        return location;
    }
}
