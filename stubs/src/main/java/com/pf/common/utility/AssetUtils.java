// Replaces the maker's common library (com.pf.common.utility.AssetUtils): "assets://" paths of the app's assets.
package com.pf.common.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pf.common.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetUtils {

    public static final String ASSET_PREFIX = "assets://";
    private static final String ANDROID_ASSET = "file:///android_asset/";

    private AssetUtils() {
    }

    public static boolean isAssetPath(String path) {
        return path != null && path.startsWith(ASSET_PREFIX);
    }

    /** "assets://a/b.png" as "file:///android_asset/a/b.png"; other paths unchanged. */
    public static String toAssetUri(String path) {
        return isAssetPath(path) ? ANDROID_ASSET + path.substring(ASSET_PREFIX.length()) : path;
    }

    /** Opens an "assets://" path from the assets, any other path as a file. */
    public static InputStream openStream(String path) throws IOException {
        if (isAssetPath(path)) {
            return AppContext.getContext().getAssets().open(path.substring(ASSET_PREFIX.length()));
        }
        return new FileInputStream(path);
    }

    /** The image at an "assets://" or file path; null when it can't be read. */
    public static Bitmap loadBitmap(String path) {
        if (path == null) {
            return null;
        }
        try (InputStream in = openStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.warn("AssetUtils", "loadBitmap " + path, e);
            return null;
        }
    }

    public static void copyToFile(Context context, String assetName, File target) throws IOException {
        String name = isAssetPath(assetName) ? assetName.substring(ASSET_PREFIX.length()) : assetName;
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(target)) {
            FileUtils2.copy(in, out);
        }
    }
}
