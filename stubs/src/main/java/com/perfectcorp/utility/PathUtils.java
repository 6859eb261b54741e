// Replaces the BeautyCircle path helper: joining paths and announcing new files to the media store.
package com.perfectcorp.utility;

import android.media.MediaScannerConnection;
import com.pf.common.AppContext;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PathUtils {
    private PathUtils() {
    }

    public static String join(String dir, String name) {
        return new File(dir, name).getPath();
    }

    /** Has the media store scan the file, or every file in the folder. */
    public static void refresh(String path) {
        File target = new File(path);
        List<String> paths = new ArrayList<>();
        if (target.isDirectory()) {
            File[] files = target.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        paths.add(file.getPath());
                    }
                }
            }
        } else {
            paths.add(target.getPath());
        }
        if (!paths.isEmpty()) {
            MediaScannerConnection.scanFile(AppContext.getContext(), paths.toArray(new String[0]), null, null);
        }
    }
}
