/*
 * Fetches a brand's ID system data and writes it to disk. fetchIdSystemData builds a request task
 * whose address is made only when the task asks for it, and turns the body into a string. It then
 * maps that string through save, which writes it to the path getDataFile gives for the brand. The
 * resulting Single emits that File, or fails with the request's error or with the IOException
 * thrown by save.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * The brand's ID system data (the product ids its capture patterns refer to): fetched from the
 * server and kept as a file in the ID system folder, one file per brand.
 */
public final class IdSystemDataHelper {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private IdSystemDataHelper() {
    }

    public static File getDataFile(String brandId) {
        // The name is the brand id plus ".json", so a brand always maps to the same file and a new
        // fetch replaces the old one.
        return new File(DownloadFolderHelper.getIdSystemDataFolder(), brandId + ".json");
    }

    /** Requests the brand's data and stores it; the single gives the stored file. */
    public static Single<File> fetchIdSystemData(final String brandId, NetworkTaskManager.TaskPriority priority) {
        // This lambda runs only when the task asks for its address, so the API domain and the
        // common parameters are read then, not at this call.
        return new RequestTask.Builder<>(() -> {
            UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getIdSystemDataUrl());
            YMKNetworkAPI.addCommonParameters(url);
            url.addParameter("brandId", brandId);
            return url;
        }, new ResponseConverter.StringConverter())
                .setPriority(priority)
                .build(NetworkTaskManagerProvider.getInstance(), Schedulers.io())
                .map(data -> save(brandId, data));
    }

    private static File save(String brandId, String data) throws IOException {
        File file = getDataFile(brandId);
        File folder = file.getParentFile();
        // The folder is created on demand; if mkdirs fails while it still doesn't exist, the
        // Single fails with an IOException.
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            throw new IOException("Can't create " + folder);
        }
        // FileOutputStream truncates any existing file, and try-with-resources closes the stream
        // even when the write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data.getBytes(UTF8));
        }
        return file;
    }
}
