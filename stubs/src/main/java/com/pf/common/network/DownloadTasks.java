// Replaces the maker's common library (com.pf.common.network.DownloadTasks): builds file downloads and finds running ones by key.
package com.pf.common.network;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.utility.FileUtils2;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class DownloadTasks {

    private static final Map<DownloadKey, NetworkTask> RUNNING = new ConcurrentHashMap<>();
    private static final Executor UNZIP_EXECUTOR = Executors.newSingleThreadExecutor();

    private DownloadTasks() {
    }

    /** The running download registered under the key, or null. */
    public static NetworkTask find(DownloadKey key) {
        return key == null ? null : RUNNING.get(key);
    }

    /** Makes the task findable by {@link #find} until it ends. */
    public static void register(DownloadKey key, NetworkTask task) {
        if (key != null && key != DownloadKey.EMPTY && !task.isDone()) {
            RUNNING.put(key, task);
        }
    }

    static void unregister(DownloadKey key, NetworkTask task) {
        if (key != null) {
            RUNNING.remove(key, task);
        }
    }

    static void cancelAll() {
        for (NetworkTask task : RUNNING.values()) {
            task.cancel();
        }
    }

    public static final class Builder {
        private URI uri;
        private File downloadFile;
        private File unzipDirectory;
        private long fileSize;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private DownloadKey key = DownloadKey.EMPTY;
        private DownloadListener listener;
        private int retryLimit;
        private boolean register;

        public Builder setUri(URI uri) {
            this.uri = uri;
            return this;
        }

        /** Where the downloaded bytes are written. */
        public Builder setDownloadFile(File file) {
            downloadFile = file;
            return this;
        }

        /** When set, the download is a zip archive unpacked into this folder (the archive is then deleted). */
        public Builder setUnzipDirectory(File directory) {
            unzipDirectory = directory;
            return this;
        }

        public Builder setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public Builder setKey(DownloadKey key) {
            this.key = key;
            return this;
        }

        public Builder setListener(DownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setRetryLimit(int retryLimit) {
            this.retryLimit = retryLimit;
            return this;
        }

        /** Lets {@link DownloadTasks#find} see the task while it runs. */
        public Builder register() {
            register = true;
            return this;
        }

        /** Starts the download on the manager. */
        public NetworkTask build(NetworkTaskManager manager) {
            if (uri == null || downloadFile == null) {
                throw new IllegalStateException("uri and download file are needed");
            }
            Task task = new Task(this);
            if (register) {
                DownloadTasks.register(key, task);
            }
            task.execute(manager);
            return task;
        }
    }

    private static final class Task extends BaseNetworkTask {
        private final Downloader downloader;
        private final File unzipDirectory;

        Task(Builder builder) {
            super(builder.key, builder.unzipDirectory != null ? builder.unzipDirectory : builder.downloadFile);
            unzipDirectory = builder.unzipDirectory;
            downloader = new Downloader.Builder(builder.uri, builder.downloadFile)
                    .setFileSize(builder.fileSize)
                    .setPriority(builder.priority)
                    .setRetryLimit(builder.retryLimit)
                    .setKey(builder.key)
                    .setListener(builder.listener)
                    .build();
            downloader.setProgressListener(new ProgressListener() {
                @Override
                public void onProgress(double progress) {
                    setProgress(unzipDirectory != null ? progress * 0.9 : progress);
                }
            });
        }

        @Override
        public void execute(NetworkTaskManager manager) {
            ListenableFuture<File> file = manager.submit(downloader.getPriority(), downloader);
            if (unzipDirectory != null) {
                file = Futures.transform(UnzipHelper.unzip(file, unzipDirectory, UNZIP_EXECUTOR), new Function<File, File>() {
                    @Override
                    public File apply(File directory) {
                        FileUtils2.delete(getDownloadFile());
                        return directory;
                    }
                }, MoreExecutors.directExecutor());
            }
            getFuture().setFuture(file);
        }

        private File getDownloadFile() {
            try {
                return downloader.getFileFuture().get();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
