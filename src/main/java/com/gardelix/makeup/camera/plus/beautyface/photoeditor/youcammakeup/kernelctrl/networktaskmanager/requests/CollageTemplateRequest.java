/*
 * Fetches collage (photo frame) template lists from the server and downloads each template's file
 * into a folder per key under the download folder. Every public path ends in download: request and
 * downloadTemplates list by sku style, event and share target, requestCollagePage lists a brand's
 * first page, and the files land in getFolder for that key. A SharedPreferences file holds, for
 * the same key, the time of the last successful download. needsDownload reads both the folder and
 * that time, and deleteDownloadContent clears both. Listing runs through the shared network task
 * manager and file downloads run on the io scheduler.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event.MakeupTemplate;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.TemplateListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.google.common.base.Joiner;
import com.pf.common.network.Downloader;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.RequestTask;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.ThrowableUtils;
import com.pf.common.utility.UrlBuilder;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collage (photo frame) templates from the server: the template lists of a sku style, event,
 * share target or brand, and the download of their files into the collage folder, one sub folder
 * per request key.
 */
public final class CollageTemplateRequest {
    private static final String TAG = "CollageTemplateRequest";
    /**
     * Name of the SharedPreferences file that holds the last download times; deleteDownloadContent
     * clears the whole file.
     */
    private static final String PREFERENCES = "CollageTemplateRequest";

    private CollageTemplateRequest() {
    }

    public enum Result {
        SUCCESS, FAILED
    }

    /** Told on the main thread when the templates of a sku style and event were requested. */
    public interface Callback {
        void onResult(long skuId, String eventId, Result result);
    }

    public interface DownloadCallback {
        void onCollageDownloaded(long styleId, String packageId, CollageResult result);
    }

    /**
     * Outcome given to a DownloadCallback. A null error means success, and on failure the file
     * list is empty rather than null.
     */
    public static final class CollageResult {
        private final List<File> files;
        private final Throwable error;

        CollageResult(List<File> files, Throwable error) {
            this.files = files;
            this.error = error;
        }

        public boolean isSuccess() {
            return error == null;
        }

        public List<File> getFiles() {
            return files;
        }

        public Throwable getError() {
            return error;
        }
    }

    /** When the templates of a key were last downloaded (0 when never). */
    public static final class CollageLastModifiedDateHelper {
        private CollageLastModifiedDateHelper() {
        }

        private static SharedPreferences preferences() {
            return Globals.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        }

        /**
         * Returns 0 when the key has never been stored, which needsDownload treats as not
         * downloaded.
         */
        public static long getLastModified(long styleId, String eventId, String target) {
            return preferences().getLong(key(styleId, eventId, target), 0L);
        }

        public static void setLastModified(long styleId, String eventId, String target, long time) {
            preferences().edit().putLong(key(styleId, eventId, target), time).apply();
        }

        static void clear() {
            preferences().edit().clear().apply();
        }
    }

    /**
     * Shared key for the preference entry and the folder name, with a null event or target counted
     * as empty. For example, styleId 12, eventId null and target "fb" give "12__fb", the same key
     * as eventId "".
     */
    private static String key(long styleId, String eventId, String target) {
        return styleId + "_" + nonNull(eventId) + "_" + nonNull(target);
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }

    private static File getRootFolder() {
        return new File(DownloadFolderHelper.getDownloadFolder(), "collage");
    }

    public static File getFolder(long styleId, String eventId, String target) {
        return new File(getRootFolder(), key(styleId, eventId, target));
    }

    /** True while nothing was downloaded for the key. */
    public static boolean needsDownload(long skuId, String eventId, String shareTarget) {
        // listFiles gives null when the folder doesn't exist, so a missing folder, an empty folder
        // or a missing time all call for a download.
        File[] files = getFolder(skuId, eventId, shareTarget).listFiles();
        return files == null || files.length == 0
                || CollageLastModifiedDateHelper.getLastModified(skuId, eventId, shareTarget) == 0L;
    }

    public static void deleteDownloadContent() {
        // Removes every key's folder and then every stored time, so needsDownload is true for all
        // keys afterwards.
        FileUtils2.delete(getRootFolder());
        CollageLastModifiedDateHelper.clear();
    }

    /**
     * Downloads the templates of the sku style, event and share target; the callback (when not
     * null) hears the outcome on the main thread.
     */
    public static void request(final long skuId, final String eventId, final String shareTarget,
                               final Callback callback, ConsultationModeUnit.ConsultationCallback consultationCallback) {
        // An empty content version leaves the contentVersion parameter off the URL. Only the
        // outcome reaches the callback, on the main thread. The downloaded files are dropped here,
        // and failures are logged with the key.
        downloadTemplates(skuId, eventId, shareTarget, consultationCallback, "")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(files -> {
                    if (callback != null) {
                        callback.onResult(skuId, eventId, Result.SUCCESS);
                    }
                }, t -> {
                    Log.error(TAG, "request " + key(skuId, eventId, shareTarget), t);
                    if (callback != null) {
                        callback.onResult(skuId, eventId, Result.FAILED);
                    }
                });
    }

    /** Downloads the collages of a brand for the style and package. */
    public static void requestCollagePage(final long styleId, final String packageId, final String brandId,
                                          final DownloadCallback callback,
                                          final ConsultationModeUnit.ConsultationCallback consultationCallback) {
        // Lists only the first page (offset 0) of the brand's collages for the style and package.
        // packageId takes the event place and brandId the target place in the folder and time key.
        // No observeOn is applied, so the callback is not moved to the main thread. The time is
        // stored before the callback hears of success.
        new BrandCollagesRequest(0, styleId, packageId, brandId).execute()
                .flatMap(templates -> download(templates, getFolder(styleId, packageId, brandId), consultationCallback))
                .subscribe(files -> {
                    CollageLastModifiedDateHelper.setLastModified(styleId, packageId, brandId, System.currentTimeMillis());
                    callback.onCollageDownloaded(styleId, packageId, new CollageResult(files, null));
                }, t -> callback.onCollageDownloaded(styleId, packageId, new CollageResult(new ArrayList<File>(), t)));
    }

    /**
     * Lists the templates of the key (for the given content version) and downloads their files;
     * the single gives the downloaded files.
     */
    public static Single<List<File>> downloadTemplates(final long styleId, final String eventId, final String shareTarget,
                                                       final ConsultationModeUnit.ConsultationCallback consultationCallback,
                                                       String contentVersion) {
        // The brand is sent empty here. The share target goes in its own parameter, while the
        // folder key uses it as the target part.
        UrlBuilder url = listUrl(0, styleId, eventId, "");
        url.addParameter("shareTarget", nonNull(shareTarget));
        if (!TextUtils.isEmpty(contentVersion)) {
            url.addParameter("contentVersion", contentVersion);
        }
        // The time is stored only after every file has downloaded, so a failed download leaves any
        // earlier time as it was.
        return list(url)
                .flatMap(templates -> download(templates, getFolder(styleId, eventId, shareTarget), consultationCallback))
                .doOnSuccess(files -> CollageLastModifiedDateHelper.setLastModified(styleId, eventId, shareTarget,
                        System.currentTimeMillis()));
    }

    /**
     * Downloads the templates one after another into folder, each under its guid as the file name,
     * and returns the files in template order on the io scheduler. A failed download ends the
     * single with that error. Files already written stay in the folder, and onDownloadComplete is
     * not called.
     */
    private static Single<List<File>> download(final Collection<MakeupTemplate> templates, final File folder,
                                               final ConsultationModeUnit.ConsultationCallback consultationCallback) {
        return Single.fromCallable(() -> {
            List<File> files = new ArrayList<>();
            // mkdirs can fail; the IOException then fails the single before any download starts.
            if (!folder.exists() && !folder.mkdirs()) {
                throw new java.io.IOException("Can't create " + folder);
            }
            for (MakeupTemplate template : templates) {
                URI uri = template.getDownloadUri();
                // Templates without a download URI are skipped; they are neither returned nor
                // counted by onItemDownloaded.
                if (uri.toString().isEmpty()) {
                    continue;
                }
                File file = new File(folder, template.getGuid());
                // The template's file size is handed to the Downloader, and the File that call
                // returns is what gets collected.
                files.add(new Downloader.Builder(uri, file)
                        .setFileSize(template.getFileSize())
                        .build()
                        .call());
                if (consultationCallback != null) {
                    consultationCallback.onItemDownloaded();
                }
            }
            // Called once after the loop, even when no template had a URI.
            if (consultationCallback != null) {
                consultationCallback.onDownloadComplete();
            }
            return files;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Base URL for every template list: the common parameters plus styleId, eventId, brandId and
     * offset, with null text sent as empty.
     */
    private static UrlBuilder listUrl(int offset, long styleId, String eventId, String brandId) {
        UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getCollageTemplatesUrl());
        YMKNetworkAPI.addCommonParameters(url);
        url.addParameter("styleId", styleId);
        url.addParameter("eventId", nonNull(eventId));
        url.addParameter("brandId", nonNull(brandId));
        url.addParameter("offset", offset);
        return url;
    }

    private static Single<Collection<MakeupTemplate>> list(final UrlBuilder url) {
        // The provider always returns the same prebuilt builder. The task runs at NORMAL priority
        // on the shared NetworkTaskManager with the io scheduler.
        return new RequestTask.Builder<Collection<MakeupTemplate>>(() -> url, CollageTemplateRequest::parse)
                .setPriority(NetworkTaskManager.TaskPriority.NORMAL)
                .build(NetworkTaskManagerProvider.getInstance(), Schedulers.io());
    }

    /**
     * Turns the body into templates. A status other than OK becomes a TemplateNotFoundException,
     * which, like a parse error, is passed through ThrowableUtils.propagate and fails the list
     * single.
     */
    private static Collection<MakeupTemplate> parse(String response) {
        try {
            TemplateListResponse list = new TemplateListResponse(response);
            if (list.getStatus() != YMKNetworkAPI.ResponseStatus.OK) {
                throw new YMKNetworkAPI.TemplateNotFoundException("collage templates: " + list.getStatus());
            }
            return list.getTemplates();
        } catch (Throwable t) {
            throw ThrowableUtils.propagate(t);
        }
    }

    /** The collage templates with the given guids. */
    public static final class CollageGuidsRequest {
        private final List<String> guids;
        private final String brandId;

        public CollageGuidsRequest(List<String> guids, String brandId) {
            // A null guid list becomes empty, so the guids parameter is then an empty string.
            this.guids = guids != null ? guids : new ArrayList<String>();
            this.brandId = brandId;
        }

        public Single<Collection<MakeupTemplate>> execute() {
            UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getTemplatesByGuidsUrl());
            YMKNetworkAPI.addCommonParameters(url);
            url.addParameter("guids", Joiner.on(',').join(guids));
            url.addParameter("brandId", nonNull(brandId));
            // Unlike the list URL, this asks by guid and marks the type as collage; no styleId or
            // offset is sent.
            url.addParameter("type", "collage");
            return list(url);
        }
    }

    /** The collage templates of a brand for a sku style and event, from an offset. */
    public static final class BrandCollagesRequest {
        /**
         * Paging start, sent as offset; requestCollagePage always uses 0.
         */
        private final int offset;
        private final long styleId;
        private final String eventId;
        private final String brandId;

        public BrandCollagesRequest(int offset, long styleId, String eventId, String brandId) {
            this.offset = offset;
            this.styleId = styleId;
            this.eventId = eventId;
            this.brandId = brandId;
        }

        public Single<Collection<MakeupTemplate>> execute() {
            return list(listUrl(offset, styleId, eventId, brandId));
        }
    }
}
