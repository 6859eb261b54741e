/*
 * Keeps the editor's sample photos in a folder under the app's root path and checks files.
 * initSamples lists that folder once on a single-thread executor and caches the resulting future,
 * which sets sampleAvailable when it finishes. downloadSamples runs on the same executor: it
 * fetches the zip, unpacks it flat into the folder, clears the cached scan and starts a new one,
 * and calls onComplete when that scan ends. loadSampleImage and findFace read a photo by path or
 * by sample name, while createTempPath and getMd5 work on their own.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.DetectedFace;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers of the photo editor: the sample photos offered in the photo picker (downloaded once
 * from the server as a zip into the app's storage), temporary files and MD5 checks.
 */
public final class EditUtils {

    private static final String TAG = "EditUtils";
    private static final String SAMPLE_FOLDER = "sample_photos";
    private static final String DEFAULT_SAMPLE_NAME = "sample_default";
    /**
     * One thread runs every scan and download task, one at a time in the order they were
     * submitted.
     */
    private static final ListeningExecutorService EXECUTOR =
            MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(r -> new Thread(r, "EDIT_UTILS")));

    /**
     * Volatile because other threads read these fields without the lock; sampleAvailable stays
     * false until a scan has finished.
     */
    private static volatile ListenableFuture<Void> sampleInitFuture;
    private static volatile boolean sampleAvailable;

    private EditUtils() {
    }

    /** Callbacks of {@link #downloadSamples}; they run on the download thread. */
    public interface SampleDownloadCallback {
        void onComplete();

        void onFailure(String message);

        void onCancel();

        void onProgress(int percent);

        void onError(int errorCode);
    }

    static File getSampleFolder() {
        return new File(Globals.getRootPath(), SAMPLE_FOLDER);
    }

    /** Part of the file name of the sample shown first. */
    public static String getDefaultSampleName() {
        return DEFAULT_SAMPLE_NAME;
    }

    /** Looks for downloaded samples, once; later calls return the same future. */
    public static synchronized ListenableFuture<Void> initSamples() {
        // The method is synchronized, so this check and the assignment happen together and two
        // callers cannot submit two scans.
        if (sampleInitFuture == null) {
            sampleInitFuture = EXECUTOR.submit(() -> {
                File[] files = getSampleFolder().listFiles();
                // listFiles returns null when the folder is missing or unreadable; an empty folder
                // also counts as no samples.
                sampleAvailable = files != null && files.length > 0;
                return null;
            });
        }
        return sampleInitFuture;
    }

    public static ListenableFuture<Void> getSampleInitFuture() {
        return initSamples();
    }

    /** Forgets what initSamples found, so the next call looks again. */
    public static synchronized void resetSamples() {
        sampleInitFuture = null;
        sampleAvailable = false;
    }

    /** The image of a photo (a path, or a sample's name in the sample folder); null when it can't be read. */
    public static com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput loadSampleImage(String key) {
        // The key is first tried as a file path; a bare name that is not a file there is then
        // looked up in the sample folder.
        File file = new File(key);
        if (!file.isFile()) {
            file = new File(getSampleFolder(), key);
        }
        // decodeFile returns null for data it cannot decode, so a missing file and an unreadable
        // file both give null.
        android.graphics.Bitmap bitmap = file.isFile() ? android.graphics.BitmapFactory.decodeFile(file.getPath()) : null;
        return bitmap == null ? null : new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput(bitmap);
    }

    /**
     * The face found on a photo (a path or a sample's name), its rectangle scaled by scale; null when
     * the photo can't be read or has no face.
     */
    public static DetectedFace findFace(String key, float scale, boolean mainFaceOnly) {
        com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput image = loadSampleImage(key);
        List<DetectedFace> faces = image == null ? Collections.<DetectedFace>emptyList()
                : VenusHelper.getFaceEngine().detectFaces(image, UIImageOrientation.ImageRotate0);
        if (faces.isEmpty()) {
            return null;
        }
        // Only the first detected face is used. Each edge is scaled and rounded, e.g. left 101 at
        // scale 0.5 gives round(50.5) = 51.
        FaceRect rect = faces.get(0).getFaceRect();
        return new DetectedFace(0, new FaceRect(Math.round(rect.getLeft() * scale), Math.round(rect.getTop() * scale),
                Math.round(rect.getRight() * scale), Math.round(rect.getBottom() * scale)));
    }

    public static boolean isSampleAvailable() {
        return sampleAvailable;
    }

    public static boolean isSampleDownloadNeeded() {
        // This lists the folder on the calling thread at every call, unlike isSampleAvailable,
        // which reports the last finished scan.
        File[] files = getSampleFolder().listFiles();
        return files == null || files.length == 0;
    }

    /** Downloads the sample zip from the server and unpacks it into the sample folder. */
    public static void downloadSamples(final SampleDownloadCallback callback) {
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(YMKNetworkAPI.getServerUrl() + "/sample/" + SAMPLE_FOLDER + ".zip");
                connection = (HttpURLConnection) url.openConnection();
                int code = connection.getResponseCode();
                // On a non-200 answer only onError is called and onComplete is not; the finally
                // block still disconnects.
                if (code != HttpURLConnection.HTTP_OK) {
                    callback.onError(code);
                    return;
                }
                File folder = getSampleFolder();
                // isDirectory is checked first because mkdirs returns false for a folder that
                // already exists.
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    callback.onFailure("cannot create " + folder);
                    return;
                }
                // getContentLength is -1 when the server does not send a length, and unzip then
                // reports no progress.
                unzip(new BufferedInputStream(connection.getInputStream()), folder, connection.getContentLength(), callback);
                resetSamples();
                // The new scan is queued on this same single-thread executor, so it runs only
                // after this task returns. onComplete then runs on that thread, after
                // sampleAvailable has been updated. Any exception thrown earlier goes to onFailure
                // and skips this step.
                initSamples().addListener(callback::onComplete, MoreExecutors.directExecutor());
            } catch (Exception e) {
                Log.error(TAG, "downloadSamples", e);
                callback.onFailure(String.valueOf(e.getMessage()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private static void unzip(InputStream in, File folder, int totalBytes, SampleDownloadCallback callback) throws IOException {
        long read = 0;
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Only the last part of the entry's name is kept, so every file lands directly in
                // the folder, and two entries with the same base name overwrite each other.
                File target = new File(folder, new File(entry.getName()).getName());
                if (entry.isDirectory()) {
                    continue;
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    // zip.read returns bytes of the current entry only and -1 when that entry
                    // ends.
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        read += n;
                        if (totalBytes > 0) {
                            // read counts unpacked bytes while totalBytes is the download's
                            // length, so the ratio can pass 100. For example, 1,500,000 of
                            // 1,000,000 gives 150, which is clamped to 100.
                            callback.onProgress((int) Math.min(100, read * 100 / totalBytes));
                        }
                    }
                }
            }
        }
    }

    /** Deletes the downloaded samples. */
    public static void clearData() {
        // Only direct children are deleted; a folder that still has content cannot be deleted and
        // is only logged.
        File[] files = getSampleFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    Log.warn(TAG, "cannot delete " + file);
                }
            }
        }
        // Clears the cached scan so the next initSamples lists the now-empty folder again.
        resetSamples();
    }

    /** A new, not yet existing file path in the temp folder. */
    public static String createTempPath() {
        File folder = new File(Globals.getTempFolderPath());
        // A failure here is only logged; the path is returned anyway.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.warn(TAG, "cannot create " + folder);
        }
        // The random UUID name makes a clash with an existing file unlikely; no file is created
        // here.
        return new File(folder, UUID.randomUUID().toString()).getPath();
    }

    /** The file's MD5 as lower-case hex, or null when it cannot be read. */
    public static String getMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // The formatter turns a negative byte into its unsigned value, e.g. -1 becomes
                // "ff", so the 16 digest bytes give 32 hex characters.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // A missing file, a read error or a missing MD5 algorithm all end up here as null.
            return null;
        }
    }
}
