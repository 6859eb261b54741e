// Replaces the maker's common library (com.pf.common.network.Downloader): downloads one URI to a file over HTTP (HttpURLConnection), with retries.
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

public final class Downloader implements Callable<File> {

    private static final String TAG = "Downloader";
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    private final URI uri;
    private final File file;
    private final long expectedSize;
    private final NetworkTaskManager.TaskPriority priority;
    private final int retryLimit;
    private final DownloadKey key;
    private final DownloadListener listener;
    private final SettableFuture<File> fileFuture = SettableFuture.create();
    private volatile ProgressListener progressListener;
    private volatile double progress;

    private Downloader(Builder builder) {
        uri = builder.uri;
        file = builder.file;
        expectedSize = builder.fileSize;
        priority = builder.priority;
        retryLimit = Math.max(0, builder.retryLimit);
        key = builder.key;
        listener = builder.listener;
    }

    public NetworkTaskManager.TaskPriority getPriority() {
        return priority;
    }

    public DownloadKey getKey() {
        return key;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public double getProgress() {
        return progress;
    }

    /** Completes with the file once {@link #call()} has downloaded it. */
    public ListenableFuture<File> getFileFuture() {
        return fileFuture;
    }

    @Override
    public File call() throws Exception {
        MultiPartTaskManager.TaskPart part = new MultiPartTaskManager.TaskPart(uri.toString());
        if (listener != null) {
            listener.onStartDownload();
        }
        IOException last = null;
        for (int attempt = 0; attempt <= retryLimit; attempt++) {
            try {
                download(part);
                setProgress(1);
                if (listener != null) {
                    listener.onCompleteDownload();
                }
                fileFuture.set(file);
                return file;
            } catch (InterruptedIOException e) {
                if (Thread.currentThread().isInterrupted() && !(e instanceof SocketTimeoutException)) {
                    fail(new CancellationException("download cancelled"));
                    throw e;
                }
                last = e;
            } catch (IOException e) {
                last = e;
            }
            Log.warn(TAG, "attempt " + (attempt + 1) + " failed: " + uri, last);
        }
        if (listener != null && last instanceof SocketTimeoutException) {
            listener.onDownloadTimeout(new MultiPartTaskManager.TimeoutInfo(new MultiPartTaskManager.DownloadTask(Collections.singletonList(part))));
        }
        fail(last);
        throw last;
    }

    private void fail(Exception e) {
        if (listener != null) {
            listener.onFailDownload(e);
        }
        fileFuture.setException(e);
    }

    private void download(MultiPartTaskManager.TaskPart part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        boolean connected = false;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            try {
                connection.connect();
                connected = true;
            } catch (SocketTimeoutException e) {
                part.connectionTimeouts.add(CONNECT_TIMEOUT_MILLIS);
                throw e;
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + uri);
            }
            long total = connection.getContentLength() > 0 ? connection.getContentLength() : expectedSize;
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Can't create " + parent);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("download cancelled");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        setProgress(Math.min(1.0, (double) done / total));
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            if (connected) {
                part.readTimeouts.add(READ_TIMEOUT_MILLIS);
            }
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    private void setProgress(double value) {
        progress = value;
        ProgressListener l = progressListener;
        if (l != null) {
            l.onProgress(value);
        }
    }

    public static final class Builder {
        private final URI uri;
        private final File file;
        private long fileSize;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private int retryLimit;
        private DownloadKey key = DownloadKey.EMPTY;
        private DownloadListener listener;

        public Builder(URI uri, File file) {
            this.uri = uri;
            this.file = file;
        }

        /** The expected size in bytes, for progress when the server gives none. */
        public Builder setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public Builder setRetryLimit(int retryLimit) {
            this.retryLimit = retryLimit;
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

        public Downloader build() {
            return new Downloader(this);
        }
    }
}
