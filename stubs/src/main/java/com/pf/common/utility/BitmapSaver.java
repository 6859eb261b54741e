// Replaces the maker's common library (com.pf.common.utility.BitmapSaver): writes a bitmap into a folder under a time-stamped name.
package com.pf.common.utility;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class BitmapSaver {

    private BitmapSaver() {
    }

    /** @return the written file, or null when it failed */
    public static File save(Bitmap bitmap, Bitmap.CompressFormat format, String folder) {
        File dir = new File(folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        String extension = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        File file = new File(dir, System.currentTimeMillis() + extension);
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 95, out) ? file : null;
        } catch (IOException e) {
            Log.warn("BitmapSaver", "save failed: " + file, e);
            return null;
        }
    }
}
