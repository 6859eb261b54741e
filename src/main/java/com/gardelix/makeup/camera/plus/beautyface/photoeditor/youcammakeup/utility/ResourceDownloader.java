/*
 * Downloads files in two ways. A plain address is fetched with HttpURLConnection on the io
 * scheduler into a "resources" subfolder of the download folder, through a temporary file that is
 * renamed into place. A makeup item GUID is resolved by a metadata request into a download task
 * registered under its GUID key, so later callers join the running task. The STARTING set covers
 * the gap before that task exists, and isDownloading checks it together with the task registry.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadTasks;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.report.NetworkProgress;
import com.pf.common.network.result.NetworkResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Downloads a resource (a brand watermark, a co-branding logo) from its address into the
 * download folder and gives the saved file's path; also downloads makeup items (patterns) by their
 * GUID, keyed so that a running download can be found again.
 */
public final class ResourceDownloader {

    private static final String FOLDER = "resources";

    /** GUIDs whose metadata is being fetched, before their download task is registered. */
    private static final Set<String> STARTING = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /** Progress and end of a keyed download, delivered on the main thread. */
    public interface ProgressCallback {
        void onProgress(double progress);

        void onComplete();

        void onError(Throwable error);
    }

    private ResourceDownloader() {
    }

    /**
     * Downloads on the io scheduler. The file is named after the address's hash and last path
     * part, so a second download of the same address replaces the first.
     */
    public static Single<String> download(final String url) {
        // fromCallable defers the blocking HTTP call until subscription, and subscribeOn moves it
        // off the caller's thread; an IOException reaches the subscriber as an error.
        return Single.fromCallable(() -> downloadFile(url)).subscribeOn(Schedulers.io());
    }

    /** Whether the item with this GUID is being downloaded. */
    public static boolean isDownloading(String guid) {
        return STARTING.contains(guid) || DownloadTasks.find(DownloadKey.GuidKey.of(guid)) != null;
    }

    /**
     * Downloads the makeup item with this GUID (its metadata gives the address), or joins the
     * download already running for it. Progress goes to the listener.
     */
    public static Single<NetworkResult> fetch(final String guid, final Consumer<NetworkProgress> progressListener) {
        final DownloadKey key = DownloadKey.GuidKey.of(guid);
        NetworkTask running = DownloadTasks.find(key);
        if (running != null) {
            // A running task is reused: the new subscriber gets its result and its progress, and
            // no metadata request is made.
            return running.toSingle(progressListener);
        }
        // defer puts the GUID into STARTING only when someone subscribes; doFinally takes it out
        // on success, error or disposal, so isDownloading stays true across the gap until the
        // registered task can be found.
        return Single.defer(() -> {
            STARTING.add(guid);
            return new NetworkRequests.MakeupItemMetadataRequest(Collections.singletonList(guid)).fetch()
                    .map(metadata -> findMetadata(metadata, guid))
                    .flatMap(metadata -> startTask(metadata, key).toSingle(progressListener))
                    .doFinally(() -> STARTING.remove(guid));
        });
    }

    /** Starts (or joins) the keyed download and reports to the callback on the main thread. */
    public static void download(String guid, final ProgressCallback callback) {
        // The progress listener may be called off the main thread, so each update is posted there;
        // onComplete is called without the result value.
        fetch(guid, progress -> AndroidSchedulers.mainThread().scheduleDirect(() -> callback.onProgress(progress.getProgress())))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> callback.onComplete(), callback::onError);
    }

    /**
     * An item missing from the answer, e.g. an empty list, fails the Single with
     * TemplateNotFoundException instead of starting a download.
     */
    private static MakeupItemMetadata findMetadata(List<MakeupItemMetadata> metadata, String guid) {
        for (MakeupItemMetadata m : metadata) {
            if (guid.equals(m.getItemGuid())) {
                return m;
            }
        }
        throw new YMKNetworkAPI.TemplateNotFoundException("no metadata for " + guid);
    }

    /**
     * Synchronized with a second look-up: two fetches that both found no task before asking for
     * metadata end up with one registered task, the later caller joining it.
     */
    private static synchronized NetworkTask startTask(MakeupItemMetadata metadata, DownloadKey key) {
        NetworkTask task = DownloadTasks.find(key);
        if (task == null) {
            task = DownloadMakeupHelper.MakeupDownloadBuilder.fromMetadata(metadata)
                    .setDownloadKey(key)
                    .register()
                    .build();
        }
        return task;
    }

    private static String downloadFile(String url) throws IOException {
        File folder = new File(DownloadFolderHelper.getDownloadFolder(), FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        // Last path part with anything outside letters, digits, '.', '_' and '-' replaced: ".../a
        // b.png?v=1" gives "a_b.png_v_1". An address without '/' keeps its whole text, since
        // lastIndexOf gives -1 and substring starts at 0.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash prefix keeps same-named files from different addresses apart, while the
        // same address maps to the same file name.
        File target = new File(folder, Integer.toHexString(url.hashCode()) + "_" + name);
        // Writing to ".part" first means the target name only ever holds a finished download.
        File temp = new File(folder, target.getName() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // Any status other than 200, e.g. 204 or 404, fails before a byte is written.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
        // An old file is deleted first because File.renameTo onto an existing file can fail on
        // some platforms; a failed delete or rename ends in IOException.
        if (target.exists() && !target.delete() || !temp.renameTo(target)) {
            throw new IOException("cannot save " + target);
        }
        return target.getPath();
    }
}
