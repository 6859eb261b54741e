/*
 * Makes sure a named model exists under the venus_model_2 directory of the download folder, and
 * fetches it when it is absent. ensureModel checks for the file, wipes the old venus_model
 * directory and every entry of the current directory, then queries a download item for the name
 * and hands its URL to ModelDownloader. ModelDownloader downloads the archive to a temp file,
 * unzips it into the model directory and deletes the archive. Everything after the check runs
 * through RxJava subscriptions, so ensureCurrentModel returns before the download finishes and
 * reports failures only through logs.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.RetryPolicy;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.result.NetworkResult;
import com.pf.common.network.DownloadTasks;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;

public final class VenusModelHelper {

    private static final String oldModelDir = DownloadFolderHelper.getDownloadFolder() + "/venus_model/";

    private static final String modelDir = DownloadFolderHelper.getDownloadFolder() + "/venus_model_2/";

    private final String modelPath;

    private final String modelName;

    public VenusModelHelper(final String modelName) {
        this.modelName = modelName;
        // Resolved once at construction: the full path if the file already exists, otherwise an
        // empty string. A later ensureCurrentModel does not refresh it, so a new helper is needed
        // to see a freshly downloaded model.
        modelPath = isModelDownloaded(this.modelName) ? (modelDir + this.modelName) : "";
    }

    public String getModelPath() {
        return modelPath;
    }

    private static boolean isModelDownloaded(final String modelName) {
        return new File(modelDir + modelName).exists();
    }

    public void ensureCurrentModel() {
        ensureModel(modelName);
    }

    private static void ensureModel(final String modelName) {
        if (!isModelDownloaded(modelName)) {
            // Cleanup and download run only when the model is missing. Other entries in the
            // directory are removed before the new archive is unpacked.
            clearOldModels();
            downloadModel(modelName);
        }
    }

    private static void clearOldModels() {
        FileUtils2.delete(new File(oldModelDir));
        final File modelFile = new File(modelDir);
        final File[] files = modelFile.listFiles();
        if (files != null) {
            deleteFiles(files);
        }
    }

    private static void deleteFiles(final File... files) {
        for (final File file : files) {
            Log.info("VenusModelHelper", "deleteFile=" + file.getAbsolutePath());
            // File.delete returns false for a non-empty directory or a missing file. The exists
            // check keeps an already-gone file from being logged as a failure, and no failure
            // stops the loop.
            if (!file.delete() && file.exists()) {
                Log.debug("VenusModelHelper", "Delete file failed. file=" + file.getAbsolutePath());
            }
        }
    }

    private static void downloadModel(final String modelName) {
        new NetworkRequests.MakeupTemplateBaseRequest(Collections.singletonList(modelName)).fetch()
                .map(new io.reactivex.functions.Function<DownloadResponse, DownloadResponse.DownloadItem>() {
                    @Override
                    public DownloadResponse.DownloadItem apply(final DownloadResponse response) throws Exception {
                        // The request names one model, so only the first item is used. An empty
                        // item list becomes an error that reaches the logging consumer below
                        // instead of starting a download.
                        if (CollectionUtils.isEmpty(response.getItems())) {
                            throw new IllegalArgumentException("download item is empty");
                        }
                        return response.getItems().get(0);
                    }
                })
                .subscribe(new io.reactivex.functions.Consumer<DownloadResponse.DownloadItem>() {
                    @Override
                    public void accept(final DownloadResponse.DownloadItem item) throws Exception {
                        startDownload(item);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Exception {
                        Log.error("VenusModelHelper", "Query file failed!!! fileName=" + modelName);
                    }
                });
    }

    private static void startDownload(final DownloadResponse.DownloadItem item) {
        new ModelDownloader(item.url, new File(modelDir)).download();
    }

    private static final class ModelDownloader {

        private final URI uri;
        private final File destDir;
        /**
         * Passed to Single.retry, so a failing fetch is subscribed at most four times: the first
         * attempt plus three retries.
         */
        private final int retryCount = 3;

        private ModelDownloader(final URI uri, final File destDir) {
            this.uri = uri;
            this.destDir = destDir;
        }

        public void download() {
            // defer calls fetchModel again on each subscription. Every retry therefore builds a
            // new download task with a fresh temp file instead of replaying the first failure.
            Single.defer(new Callable<SingleSource<File>>() {
                @Override
                public SingleSource<File> call() throws Exception {
                    return fetchModel(uri);
                }
            }).retry(retryCount).subscribe(new io.reactivex.functions.Consumer<File>() {
                @Override
                public void accept(final File file) throws Exception {
                    Log.info("VenusModelHelper", "download file success! uri=" + uri);
                }
            }, new io.reactivex.functions.Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) throws Exception {
                    Log.error("VenusModelHelper", "Download failed. uri=" + uri, throwable);
                }
            });
        }

        private SingleSource<File> fetchModel(final URI uri) throws IOException {
            // Each attempt also has its own retry limit from RetryPolicy inside the download task,
            // on top of the outer retry count.
            return new DownloadTasks.Builder().setUri(uri)
                    .setDownloadFile(DownloadFolderHelper.createTempDownloadFile(uri))
                    .setRetryLimit(RetryPolicy.getRetryLimit())
                    .build(NetworkTaskManagerProvider.getInstance())
                    .toSingle().map(new io.reactivex.functions.Function<NetworkResult, File>() {
                        @Override
                        public File apply(final NetworkResult result) throws Exception {
                            // The archive is unpacked before the temp file is deleted. If unzip
                            // throws, the delete is skipped and the error fails this attempt,
                            // which triggers the outer retry.
                            UnzipHelper.unzip(result.getFile(), destDir);
                            FileUtils2.delete(result.getFile());
                            return destDir;
                        }
                    });
        }
    }
}
