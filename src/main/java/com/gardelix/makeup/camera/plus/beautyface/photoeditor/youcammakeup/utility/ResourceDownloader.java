package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Downloads a resource (a brand watermark, a co-branding logo) from its address into the
 * download folder and gives the saved file's path.
 */
public final class ResourceDownloader {

    private static final String FOLDER = "resources";

    private ResourceDownloader() {
    }

    /**
     * Downloads on the io scheduler. The file is named after the address's hash and last path
     * part, so a second download of the same address replaces the first.
     */
    public static Single<String> download(final String url) {
        return Single.fromCallable(() -> fetch(url)).subscribeOn(Schedulers.io());
    }

    private static String fetch(String url) throws IOException {
        File folder = new File(DownloadFolderHelper.getDownloadFolder(), FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        File target = new File(folder, Integer.toHexString(url.hashCode()) + "_" + name);
        File temp = new File(folder, target.getName() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
        if (target.exists() && !target.delete() || !temp.renameTo(target)) {
            throw new IOException("cannot save " + target);
        }
        return target.getPath();
    }
}
