// Replaces the BeautyCircle video upload: sends a video to the file server and gives its web address.
package com.cyberlink.beautycircle.service;

import android.app.Activity;
import android.net.Uri;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import io.reactivex.Single;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VideoUploader {
    private VideoUploader() {
    }

    /** The uploaded video's address, or "" when the server gave none. */
    public static Single<String> upload(Uri videoUri, Activity activity) {
        return Single.fromCallable(() -> localCopy(videoUri, activity))
                .flatMap(path -> {
                    NetworkFile.UploadFile file = NetworkFile.prepareUpload(path, null);
                    if (file == null) {
                        throw new IOException("Can't read " + videoUri);
                    }
                    return Single.fromFuture(NetworkFile.uploadFile(AccountManager.getAccountToken(), NetworkFile.FileType.Share, file).toFuture());
                })
                .map(result -> result.originalUrl != null ? result.originalUrl.toString() : "");
    }

    private static String localCopy(Uri uri, Activity activity) throws IOException {
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        File copy = new File(activity.getCacheDir(), "upload_" + System.currentTimeMillis() + ".mp4");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                throw new IOException("Can't open " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return copy.getPath();
    }
}
