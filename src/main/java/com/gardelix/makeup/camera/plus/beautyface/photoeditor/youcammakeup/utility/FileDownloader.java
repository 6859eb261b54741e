/*
 * Unzips downloaded archives on one dedicated named thread, so extractions run one after another;
 * the enum has no constants and only holds static members.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.downloader.UnzipHelper;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public enum FileDownloader {
    ;

    /**
     * Created once with the class and never shut down.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor(ThreadFactories.named("FileDownloader"));

    public static ListenableFuture<File> unzipAsync(final ListenableFuture<File> zipFile, final File destinationDir) {
        return UnzipHelper.unzip(zipFile, destinationDir, executor);
    }
}
