/*
 * Downloads the three zip archives of one sku (content, images and DFP) and reports when all of
 * them are in place. It also has static helpers that compute their folders, check what is already
 * on disk and move old flat folders into per-key subfolders. Each SkuDownloader owns one
 * BaseDownloader per DownloadType, and download() merges their Singles so the metadata is emitted
 * once all parts have succeeded. Each BaseDownloader validates its url, builds a network task,
 * checks the MD5 of the file and retries on failure. The finished map records which parts
 * succeeded, so the two cancel methods touch only unfinished parts.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.RetryPolicy;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.download.LookDownloadInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.download.LookDownloadListeners;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.EditUtils;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.result.NetworkResult;
import com.pf.common.network.DownloadTasks;
import com.pf.common.checks.Checks;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class SkuDownloader {

    private final SkuMetadata metadata;
    private final NetworkTaskManager.TaskPriority priority;
    private final SkuDownloadConfig skuParams;
    /**
     * One downloader per DownloadType, filled once in the constructor. ConcurrentHashMap does not
     * fix its iteration order, so the order in which parts start is not defined.
     */
    private final Map<DownloadType, BaseDownloader> downloaders = new ConcurrentHashMap<>();
    /**
     * Starts false for each type and flips to true in download()'s doOnSuccess. The cancel methods
     * skip types already marked true, so a finished file is not disturbed.
     */
    private final Map<DownloadType, Boolean> finished = new ConcurrentHashMap<>();
    /**
     * Set only by cancelAll(). It is checked after the cached result, so even a download that
     * already succeeded reports CancellationException to its subscribers.
     */
    private volatile boolean cancelled;
    /**
     * Holds the flow built by the latest download() call. Each call builds new per-part Singles,
     * so two calls that are both subscribed start separate network tasks.
     */
    private Single<SkuMetadata> downloadFlow;

    /**
     * The priority in skuParams is the starting priority of every part. consultationKey goes into
     * the image and DFP folder paths.
     */
    SkuDownloader(SkuMetadata metadata, String consultationKey, SkuDownloadConfig skuParams) {
        this.metadata = Checks.checkNotNull(metadata);
        this.priority = Checks.checkNotNull(skuParams.priority);
        this.skuParams = Checks.checkNotNull(skuParams);

        // The constructor always uses the consultation-key subfolder requests for image and DFP.
        // createRequest() picks the flat variant only when the key is empty.
        downloaders.put(DownloadType.IMAGE_ZIP, new ImageDownloader(new ImageSubfolderZipRequest(metadata, consultationKey), metadata.getImageZipMd5()));
        downloaders.put(DownloadType.CONTENT_ZIP, new ContentDownloader(new ContentZipRequest(metadata), metadata.getContentZipMd5()));
        downloaders.put(DownloadType.DFP_ZIP, new DfpDownloader(new DfpSubfolderZipRequest(metadata, consultationKey), metadata.getDfpZipMd5()));

        // All three types must be seeded with false, because the cancel methods treat a missing
        // entry as nothing to cancel.
        finished.put(DownloadType.IMAGE_ZIP, false);
        finished.put(DownloadType.CONTENT_ZIP, false);
        finished.put(DownloadType.DFP_ZIP, false);
    }

    /**
     * One shared thread serialises fetch setup, result handling and MD5 checks for every
     * SkuDownloader.
     */
    private static final Scheduler SCHEDULER = Schedulers.from(Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setName("SkuDownloaderThread").setPriority(Thread.MAX_PRIORITY).build()));

    /**
     * Returns an error at once, starting nothing, when SkuManager2.shouldCancel reports this
     * download key as cancelled. Otherwise each part's Single is wrapped in a DownloadResult and
     * merged. toList waits for every part, so the metadata is emitted only when all three succeed,
     * and one part failing after its own retries fails the whole flow.
     */
    Single<SkuMetadata> download() {
        if (SkuManager2.shouldCancel((CharSequence) skuParams.downloadKey)) {
            return Single.error(new CancellationException());
        }

        final Collection skuDownloads = new ArrayList<>();

        for (final DownloadType type : downloaders.keySet()) {
            final BaseDownloader downloader = downloaders.get(type);

            if (downloader != null) {
                skuDownloads.add(
                        downloader.download()
                                .doOnSuccess(new Consumer<File>() {
                                    @Override
                                    public void accept(File file) throws Exception {
                                        // A part counts as finished as soon as its file passes the
                                        // MD5 check, even while other parts are still running.
                                        finished.put(type, true);
                                    }
                                })
                                .map(new Function<File, DownloadResult>() {
                                    @Override
                                    public DownloadResult apply(File result) throws Exception {
                                        return new DownloadResult(type, result);
                                    }
                                })
                                .toObservable()
                );
            }
        }

        // cache() shares one merged download among all subscribers of the returned Single. The map
        // after it runs for each subscriber, so a cancelAll() issued after completion still
        // surfaces as CancellationException.
        downloadFlow = io.reactivex.Observable.merge(skuDownloads).toList().map(new Function<List<DownloadResult>, SkuMetadata>() {
            @Override
            public SkuMetadata apply(List<DownloadResult> results) throws Exception {
                return metadata;
            }
        }).cache().map(new Function<SkuMetadata, SkuMetadata>() {
            @Override
            public SkuMetadata apply(SkuMetadata skuMetadata) throws Exception {
                if (cancelled) {
                    throw new CancellationException();
                }

                return skuMetadata;
            }
        });

        return downloadFlow;
    }

    /**
     * Uses cancel(), which sets the downloader's own flag. The retry predicate in
     * BaseDownloader.download() then resubscribes a part that failed with CancellationException at
     * HIGH priority, so this restarts unfinished parts rather than abandoning them.
     */
    void cancelUnfinished() {
        for (final DownloadType type : downloaders.keySet()) {
            final Boolean done = finished.get(type);
            if (done != null && !done) {
                final BaseDownloader downloader = downloaders.get(type);
                if (downloader != null) {
                    downloader.cancel();
                }
            }
        }
    }

    /**
     * Unlike cancelUnfinished(), this calls cancelTask() without setting the downloader's flag. A
     * CancellationException from the task is therefore not retried and the flow fails.
     */
    void cancelAll() {
        cancelled = true;

        for (final DownloadType type : downloaders.keySet()) {
            final Boolean done = finished.get(type);
            if (done != null && !done) {
                final BaseDownloader downloader = downloaders.get(type);
                if (downloader != null) {
                    downloader.cancelTask();
                }
            }
        }
    }

    /**
     * An empty or null key gives the flat request (sku id and type), and any other key adds "/key"
     * below it. CONTENT_ZIP never uses a key. The default branch is reached only by a DownloadType
     * constant not handled here.
     */
    static SkuDownloadRequest createRequest(SkuMetadata metadata, DownloadType type, String consultationKey) {
        switch (type) {
            case CONTENT_ZIP:
                return new SkuDownloader.ContentZipRequest(metadata);
            case IMAGE_ZIP:
                return TextUtils.isEmpty(consultationKey) ? new SkuDownloader.ImageZipRequest(metadata) : new SkuDownloader.ImageSubfolderZipRequest(metadata, consultationKey);
            case DFP_ZIP:
                return TextUtils.isEmpty(consultationKey) ? new SkuDownloader.DfpZipRequest(metadata) : new SkuDownloader.DfpSubfolderZipRequest(metadata, consultationKey);
            default:
                throw new UnsupportedOperationException("DownloadType doesn't match");
        }
    }

    /**
     * Gives the folder of one part without starting a download; moveFolders() uses it with and
     * without a key.
     */
    static String getTypeFolderPath(SkuMetadata metadata, DownloadType type, String consultationKey) {
        return DownloadFolderHelper.getSimpleThumbnailPath(createRequest(metadata, type, consultationKey));
    }

    static String getFolderPath(LookDownloadInfo request) {
        return DownloadFolderHelper.getSimpleThumbnailPath(request);
    }

    /**
     * Path of the raw downloaded file, which prepareFile() clears before each fetch.
     */
    static String getCachePath(LookDownloadInfo request) {
        return DownloadFolderHelper.getTaskDownloadFilePath(request);
    }

    /**
     * True when every handler that has a url is downloaded. Handlers without a url are ignored, so
     * metadata with no urls at all counts as ready.
     */
    static boolean isAllReady(SkuMetadata metadata, String consultationKey) {
        for (final SkuDownloadFileHandlers.DownloadHandler h : ImmutableList.of(
                new SkuDownloadFileHandlers.ImageZipHandler(metadata, consultationKey),
                new SkuDownloadFileHandlers.TemplateHandler(metadata),
                new SkuDownloadFileHandlers.DfpZipHandler(metadata, consultationKey))) {
            if (h.hasUrl() && !h.isDownloaded()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as one handler with a url reports needsDownload(). It returns false
     * when none does, including when no handler has a url.
     */
    static boolean hasAnyReady(SkuMetadata metadata, String consultationKey) {
        for (final SkuDownloadFileHandlers.DownloadHandler h : ImmutableList.of(
                new SkuDownloadFileHandlers.ImageZipHandler(metadata, consultationKey),
                new SkuDownloadFileHandlers.TemplateHandler(metadata),
                new SkuDownloadFileHandlers.DfpZipHandler(metadata, consultationKey))) {
            if (h.hasUrl() && h.needsDownload()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the download of every handler that has a url but is not fully downloaded, so a later
     * download starts from nothing. Handlers without a url are left alone.
     */
    static void deleteInvalid(SkuMetadata metadata, String consultationKey) {
        for (final SkuDownloadFileHandlers.DownloadHandler h : ImmutableList.of(
                new SkuDownloadFileHandlers.ImageZipHandler(metadata, consultationKey),
                new SkuDownloadFileHandlers.TemplateHandler(metadata),
                new SkuDownloadFileHandlers.DfpZipHandler(metadata, consultationKey))) {
            if (h.hasUrl() && !h.isDownloaded()) {
                h.deleteDownload();
            }
        }
    }

    /**
     * Never returns false: a mismatch throws, and the fetch pipeline turns that into an error that
     * deletes the file and may be retried. TextUtils.equals treats two nulls as equal.
     */
    static boolean verifyMd5(String expectedMd5, File localFile) {
        final String actualMd5 = EditUtils.getMd5(localFile.getPath());

        if (!TextUtils.equals(expectedMd5, actualMd5)) {
            throw new RuntimeException("MD5 check failed");
        }

        return true;
    }

    private static final class DownloadResult {
        private final DownloadType type;
        private final File file;

        private DownloadResult(DownloadType type, File file) {
            this.type = type;
            this.file = file;
        }
    }

    /**
     * Constant names become part of folder names through string concatenation in the request
     * classes, for example "123_IMAGE_ZIP", so renaming a constant changes where files are looked
     * for.
     */
    public enum DownloadType {
        CONTENT_ZIP,
        IMAGE_ZIP,
        DFP_ZIP
    }

    /**
     * As an inner class it reads the outer priority as its starting value. Only the
     * cancel-and-restart path raises that priority to HIGH.
     */
    private class BaseDownloader {

        private final String md5;
        protected final LookDownloadInfo request;
        /**
         * Latest network task, replaced on every fetch so that cancelTask() reaches the current
         * attempt; it is null before the first fetch.
         */
        private volatile NetworkTask task;
        /**
         * Set by cancel() and read by the retry predicate, which clears it after one restart.
         */
        private volatile boolean cancelled;
        private volatile NetworkTaskManager.TaskPriority priority = SkuDownloader.this.priority;
        /**
         * Incremented by every failure the retry predicate sees, unless the cancel-restart branch
         * applies. It is never reset, so it allows two retries over the downloader's whole
         * lifetime.
         */
        private int retryCount;

        private BaseDownloader(LookDownloadInfo request, String md5) {
            this.request = Checks.checkNotNull(request);
            this.md5 = Checks.checkNotNull(md5);
        }

        /**
         * filter keeps the request only when checkUrl() passes, flatMap runs fetch(), and retry
         * resubscribes the whole chain, so the url check runs again on each attempt. For example,
         * two MD5 failures followed by a success take three fetches. A third failure ends the
         * Single with that error.
         */
        private Single<File> download() {
            return Single.just(request).filter(new Predicate<LookDownloadInfo>() {
                @Override
                public boolean test(LookDownloadInfo info) throws Exception {
                    return checkUrl();
                }
            }).compose(new MaybeTransformer<LookDownloadInfo, File>() {
                @Override
                public MaybeSource<File> apply(Maybe<LookDownloadInfo> upstream) {
                    return upstream.flatMap(new Function<LookDownloadInfo, MaybeSource<File>>() {
                        @Override
                        public MaybeSource<File> apply(LookDownloadInfo info) throws Exception {
                            return fetch();
                        }
                    });
                }
            }).observeOn(SkuDownloader.SCHEDULER).retry(new Predicate<Throwable>() {
                @Override
                public boolean test(Throwable throwable) throws Exception {
                    // A task cancelled through cancel() is restarted once at high priority
                    if (cancelled && throwable instanceof CancellationException) {
                        cancelled = false;
                        priority = NetworkTaskManager.TaskPriority.HIGH;
                        return true;
                    }

                    // The first failure sees 0 and retries, the second sees 1 and retries, and the
                    // third sees 2 and gives up. A CancellationException not caused by cancel()
                    // still bumps the counter but is never retried.
                    return retryCount++ < 2 && !(throwable instanceof CancellationException);
                }
            }).toSingle();
        }

        /**
         * The flag is set first so it is already visible when the task's cancellation error
         * reaches the retry predicate.
         */
        private void cancel() {
            this.cancelled = true;
            cancelTask();
        }

        /**
         * Throws rather than returning false, so a bad url becomes an error that the retry
         * predicate handles.
         */
        protected boolean checkUrl() {
            if (request.getUri() == null || request.getUri().getHost() == null) {
                throw new IllegalArgumentException("metadata url is not valid, please check");
            }

            return true;
        }

        /**
         * Deletes any leftover file at the cache path, creates its parent folders and returns the
         * target for the next download. On error it is called again only to clear the path.
         */
        private File prepareFile() {
            final File file = new File(SkuDownloader.getCachePath(request));
            FileUtils2.delete(file);
            file.getParentFile().mkdirs();
            return file;
        }

        /**
         * The task is built when fetch() runs, at the priority current at that moment. Results
         * move to SCHEDULER before the MD5 check.
         */
        protected MaybeSource<File> fetch() {
            final DownloadTasks.Builder b = new DownloadTasks.Builder()
                    .setUri(request.getUri())
                    .setDownloadFile(prepareFile())
                    .setPriority(priority)
                    .setListener(LookDownloadListeners.noOpListener);

            // HIGH-priority restarts skip this and keep the builder's own retry setting.
            if (priority != NetworkTaskManager.TaskPriority.HIGH) {
                b.setRetryLimit(RetryPolicy.getDefaultRetryCount());
            }

            task = b.build(NetworkTaskManagerProvider.getInstance());
            return task.toSingle().observeOn(SkuDownloader.SCHEDULER).map(new Function<NetworkResult, File>() {
                @Override
                public File apply(NetworkResult result) throws Exception {
                    return result.getFile();
                }
            }).filter(new Predicate<File>() {
                @Override
                public boolean test(File file) throws Exception {
                    return verifyMd5(md5, file);
                }
            }).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // Any failure, including an MD5 mismatch, removes the partial or wrong file,
                    // so the next attempt starts with an empty path.
                    FileUtils2.delete(prepareFile());
                }
            });
        }

        /**
         * Cancels only the current task and leaves the restart flag untouched. It returns false
         * when no fetch has started yet.
         */
        boolean cancelTask() {
            return task != null && task.cancel();
        }
    }

    /**
     * Keeps the base behaviour, so an invalid content url is an error.
     */
    private final class ContentDownloader extends BaseDownloader {
        private ContentDownloader(LookDownloadInfo request, String md5) {
            super(request, md5);
        }
    }

    /**
     * Treats the DFP zip as optional instead of failing on a missing url.
     */
    private final class DfpDownloader extends BaseDownloader {
        private DfpDownloader(LookDownloadInfo request, String md5) {
            super(request, md5);
        }

        @Override
        protected MaybeSource<File> fetch() {
            // Without a usable url the DFP zip is skipped instead of downloaded
            if (request.getUri() == null || request.getUri().getHost() == null) {
                return Maybe.just(SkuInfo.EMPTY_FILE);
            }

            return super.fetch();
        }

        /**
         * Always passes, so an invalid url reaches fetch() and is skipped there instead of
         * throwing.
         */
        @Override
        protected boolean checkUrl() {
            return true;
        }
    }

    /**
     * Keeps the base behaviour, so an invalid image url is an error.
     */
    private final class ImageDownloader extends BaseDownloader {
        private ImageDownloader(LookDownloadInfo request, String md5) {
            super(request, md5);
        }
    }

    /**
     * Returns true even when no flat folder existed. Any exception is logged and reported as
     * false, possibly after the image folder was already moved.
     */
    public static boolean moveFolders(SkuMetadata metadata, String consultationKey) {
        try {
            // CONTENT_ZIP has no per-key folder, so only image and DFP folders are moved.
            for (final DownloadType dl : DownloadType.values()) {
                if (DownloadType.CONTENT_ZIP == dl) {
                    continue;
                }
                // A null key gives the flat folder path. For example, ".../123_IMAGE_ZIP" is
                // renamed to ".../123_IMAGE_ZIP_". The original is then recreated, and the renamed
                // folder moves to ".../123_IMAGE_ZIP/g" for key "g".
                final File flatFolder = new File(getTypeFolderPath(metadata, dl, null));
                if (flatFolder.exists()) {
                    final File movedFolder = new File(flatFolder.getAbsolutePath() + "_");
                    flatFolder.renameTo(movedFolder);
                    // Recreating the flat folder first gives the per-key path its parent, which
                    // the next rename needs.
                    flatFolder.mkdirs();
                    movedFolder.renameTo(new File(getTypeFolderPath(metadata, dl, consultationKey)));
                }
            }
            return true;
        } catch (Throwable t) {
            Log.error("SkuDownloader", "moveFolderToNewPath " + metadata.getSkuId() + " failed", t);
            return false;
        }
    }

    /**
     * The content folder is "<sku id>_CONTENT_ZIP" for every key.
     */
    static class ContentZipRequest extends SkuDownloadRequest {
        ContentZipRequest(SkuMetadata metadata) {
            super(
                    metadata.getTimeoutMillis(),
                    metadata.getSkuId() + "_" + DownloadType.CONTENT_ZIP,
                    "sku",
                    metadata.getContentZipUri(),
                    metadata
            );
        }
    }

    /**
     * Flat image layout, used when the key is empty and as the source folder in moveFolders().
     */
    static class ImageZipRequest extends SkuDownloadRequest {
        ImageZipRequest(SkuMetadata metadata) {
            super(
                    metadata.getTimeoutMillis(),
                    metadata.getSkuId() + "_" + DownloadType.IMAGE_ZIP,
                    "sku",
                    metadata.getImageZipUri(),
                    metadata
            );
        }
    }

    /**
     * Same address as ImageZipRequest, one folder deeper, for example "123_IMAGE_ZIP/g".
     */
    static class ImageSubfolderZipRequest extends SkuDownloadRequest {
        ImageSubfolderZipRequest(SkuMetadata metadata, String consultationKey) {
            super(
                    metadata.getTimeoutMillis(),
                    metadata.getSkuId() + "_" + DownloadType.IMAGE_ZIP + "/" + consultationKey,
                    "sku",
                    metadata.getImageZipUri(),
                    metadata
            );
        }
    }

    /**
     * Flat DFP layout, used when the key is empty and as the source folder in moveFolders().
     */
    static class DfpZipRequest extends SkuDownloadRequest {
        DfpZipRequest(SkuMetadata metadata) {
            super(
                    metadata.getTimeoutMillis(),
                    metadata.getSkuId() + "_" + DownloadType.DFP_ZIP,
                    "sku",
                    metadata.getDfpZipUri(),
                    metadata
            );
        }
    }

    static class DfpSubfolderZipRequest extends SkuDownloadRequest {
        DfpSubfolderZipRequest(SkuMetadata metadata, String consultationKey) {
            // For example, sku id "123" and key "g" give "123_DFP_ZIP/g", matching the layout
            // moveFolders() produces.
            super(
                    metadata.getTimeoutMillis(),
                    metadata.getSkuId() + "_" + DownloadType.DFP_ZIP + "/" + consultationKey,
                    "sku",
                    metadata.getDfpZipUri(),
                    metadata
            );
        }
    }

    /**
     * Value passed to the network and folder helpers. getUrl returns the folder key that the
     * subclasses build (sku id, type and an optional "/key"), while getUri holds the address that
     * is actually fetched.
     */
    public static class SkuDownloadRequest implements LookDownloadInfo {
        private final long timeoutMillis;
        private final String url;
        private final String fileName;
        private final URI uri;
        private final SkuMetadata metadata;

        SkuDownloadRequest(long timeout, String url, String name, URI uri, SkuMetadata metadata) {
            this.timeoutMillis = timeout;
            this.url = url;
            this.fileName = name;
            this.uri = uri;
            this.metadata = metadata;
        }

        @Override
        public long getTimeoutMillis() {
            return timeoutMillis;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public URI getUri() {
            return uri;
        }

        public SkuMetadata getMetadata() {
            return metadata;
        }
    }
}
