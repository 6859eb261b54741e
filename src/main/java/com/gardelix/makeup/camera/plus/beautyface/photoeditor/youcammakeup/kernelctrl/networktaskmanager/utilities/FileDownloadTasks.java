/*
 * Fetches a thumbnail file as an RxJava Single, reusing the copy already on disk and downloading
 * only when that copy is missing. Each concrete task supplies a destination path from
 * DownloadFolderHelper and a source URI. BaseDownloadTask.fetchFile checks the destination on the
 * io scheduler; on any error it downloads into a sibling ".tmp" file through the shared
 * NetworkTaskManager and renames it onto the destination. Nothing reads the disk or network until
 * the returned Single is subscribed.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FileHelper;
import com.pf.common.checks.Checks;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.result.NetworkResult;

import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.concurrent.Callable;

public final class FileDownloadTasks {

    /**
     * Keys the cached file through getThumbnailPath, so a request's alternate id, when set, picks
     * the folder.
     */
    public static final class WrappedApiDownloadTask extends BaseDownloadTask {
        private final YMKNetworkAPI.ThumbnailRequest request;

        public WrappedApiDownloadTask(YMKNetworkAPI.ThumbnailRequest request) {
            this.request = Checks.checkNotNull(request);
        }

        @Override
        String getDestinationPath() {
            return DownloadFolderHelper.getThumbnailPath(request);
        }

        @Override
        URI getSourceUri() {
            return request.getUri();
        }
    }

    /**
     * Uses getSimpleThumbnailPath, so the folder always comes from the request id.
     */
    public static class ApiDownloadTask extends BaseDownloadTask {
        private NetworkTaskManager.TaskPriority defaultPriority = NetworkTaskManager.TaskPriority.LOW;
        private final YMKNetworkAPI.SimpleThumbnailRequest request;

        public ApiDownloadTask(YMKNetworkAPI.SimpleThumbnailRequest request) {
            super();
            this.request = request;
        }

        @Override
        String getDestinationPath() {
            return DownloadFolderHelper.getSimpleThumbnailPath(request);
        }

        @Override
        URI getSourceUri() {
            return request.getUri();
        }
    }

    private static abstract class BaseDownloadTask {
        /**
         * Priority passed to the download builder when the file is missing; LOW unless a subclass
         * assigns another value.
         */
        protected NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.LOW;

        public Single<File> fetchFile() {

            // Resolved once, when fetchFile is called, and reused as the rename target after a
            // download.
            final File destination = new File(getDestinationPath());

            return Single.fromCallable(new Callable<File>() {
                @Override
                public File call() throws Exception {
                    // A missing file is signalled as FileNotFoundException so that control passes
                    // to onErrorResumeNext below.
                    if (!destination.exists()) {
                        throw new FileNotFoundException();
                    }

                    return destination;
                }
            })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    // Not stored locally yet: download into a ".tmp" file, then move it into place.
                    .onErrorResumeNext(new Function<Throwable, SingleSource<? extends File>>() {
                        @Override
                        public SingleSource<? extends File> apply(Throwable throwable) throws Exception {
                            // Every upstream error, not only the missing-file case, reaches this
                            // download path. Writing to a ".tmp" name keeps a partial download
                            // from passing the exists check of a later call.
                            File tmpFile = new File(getDestinationPath() + ".tmp");
                            File parent = tmpFile.getParentFile();

                            // The folder chain must exist before FileHelper.prepareFolder works on
                            // it and before the empty .tmp file is created.
                            parent.mkdirs();

                            FileHelper.prepareFolder(parent);

                            tmpFile.createNewFile();

                            // The download is given a new File for the same .tmp path, so the file
                            // created above is the one being filled.
                            return new com.pf.common.network.DownloadTasks.Builder()
                                    .setUri(getSourceUri())
                                    .setDownloadFile(new File(getDestinationPath() + ".tmp"))
                                    .setPriority(priority)
                                    .build(NetworkTaskManagerProvider.getInstance())
                                    .toSingle()
                                    .map(new Function<NetworkResult, File>() {
                                        @Override
                                        public File apply(NetworkResult networkResult) throws Exception {
                                            // Moves the downloaded file onto the destination
                                            // checked at the start, so the next fetchFile finds it
                                            // and skips the network.
                                            networkResult.getFile().renameTo(destination);
                                            return destination;
                                        }
                                    });
                        }
                    });
        }

        /**
         * Called three times per fetchFile that downloads, once for the destination and twice for
         * the .tmp name, so it must return the same path on each call or the rename target and the
         * temp file diverge.
         */
        abstract java.lang.String getDestinationPath();

        abstract URI getSourceUri();
    }
}
