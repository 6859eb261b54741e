// Replaces the maker's common library (com.pf.common.downloader.UnzipHelper): unpacks zip archives.
package com.pf.common.downloader;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class UnzipHelper {

    private UnzipHelper() {
    }

    /** Unpacks the archive into the folder (made when missing); returns the folder. */
    public static File unzip(File zip, File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't create " + directory);
        }
        String root = directory.getCanonicalPath() + File.separator;
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(directory, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("Can't create " + target);
                    }
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Can't create " + parent);
                }
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        return directory;
    }

    /** Unpacks the archive the future gives, on the executor. */
    public static ListenableFuture<File> unzip(ListenableFuture<File> zip, final File directory, Executor executor) {
        return Futures.transformAsync(zip, new AsyncFunction<File, File>() {
            @Override
            public ListenableFuture<File> apply(File file) throws Exception {
                return Futures.immediateFuture(unzip(file, directory));
            }
        }, executor);
    }
}
