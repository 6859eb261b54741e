/*
 * Supplies the face model directory, downloading and unpacking the model when its marker file is
 * absent. loadModel checks for signature.txt inside the directory. If it is missing, the directory
 * is wiped and download metadata is fetched for a fixed model name. Only the first item's URL is
 * then downloaded, retried as a whole up to three times, unzipped into the directory, and the
 * archive is deleted. The single enum constant serves as the shared entry point.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.faceme;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.RetryPolicy;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.DownloadTasks;
import com.pf.common.network.result.NetworkResult;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;

public enum FaceMeInitHelper {
    Instance;

    private boolean isInitSharedObjects;

    /**
     * Trailing slash lets file names be appended directly, as loadModel does.
     */
    private static final String modelDir = DownloadFolderHelper.getStorageFolder() + "/faceme_model/";

    /**
     * Emits the model directory rather than the file; signature.txt only serves as the marker that
     * the model is already unpacked.
     */
    public Single<File> getSignatureFile() {
        return loadModel("signature.txt");
    }

    private Single<File> loadModel(String fileName) {
        File file = new File(modelDir + fileName);

        // If not found, download it, then it will be retrieved from the cache next time
        if (!file.exists()) {
            // Removing leftovers means the unzip starts from an empty directory, so a partial
            // earlier download cannot mix with the new files.
            FileUtils2.delete(new File(modelDir));
            return downloadModel("FACEME_ANDROID_MODEL_3_4_0");
        }

        return Single.just(new File(modelDir));
    }

    private static Single<File> downloadModel(String name) {
        return new NetworkRequests.MakeupTemplateBaseRequest(Collections.singletonList(name)).fetch()
                .map(FaceMeInitHelper::extractDownloadItem)
                .flatMap(FaceMeInitHelper::startDownload);
    }

    /**
     * An empty item list throws, which turns the whole Single into an error; only the first item
     * is used.
     */
    private static DownloadResponse.DownloadItem extractDownloadItem(DownloadResponse response) throws Exception {
        if (CollectionUtils.isEmpty(response.getItems())) {
            throw new IllegalArgumentException("download item is empty");
        }
        // Only one item is in response.
        return (DownloadResponse.DownloadItem) response.getItems().get(0);
    }

    private static SingleSource startDownload(DownloadResponse.DownloadItem item) throws Exception {
        return new ModelDownloader(item.url, new File(modelDir)).downloadWithRetry();
    }

    private static final class ModelDownloader {
        private final URI uri;
        private final File targetDir;

        private ModelDownloader(URI uri, File targetDir) {
            this.uri = uri;
            this.targetDir = targetDir;
        }

        private SingleSource startFetch() throws Exception {
            return fetchArchive(uri);
        }

        Single<File> downloadWithRetry() {
            // defer builds a new download task on each subscription, so retry(3) really
            // re-downloads; that gives at most four attempts, each with its own RetryPolicy retry
            // limit inside DownloadTasks.
            return Single.defer((Callable<SingleSource<File>>) this::startFetch).retry(3L);
        }

        private Single<File> fetchArchive(URI uri) throws IOException {
            return new DownloadTasks.Builder()
                    .setUri(uri)
                    .setDownloadFile(DownloadFolderHelper.createTempDownloadFile(uri))
                    .setRetryLimit(RetryPolicy.getRetryLimit())
                    .build(NetworkTaskManagerProvider.getInstance())
                    .toSingle()
                    .map(this::unzipArchive);
        }

        /**
         * Unpacks the temp archive into the model directory, then deletes the archive; the emitted
         * value is the directory, not the archive.
         */
        private File unzipArchive(NetworkResult result) throws Exception {
            UnzipHelper.unzip(result.getFile(), targetDir);
            FileUtils2.delete(result.getFile());
            return targetDir;
        }
    }
}
