/*
 * Decodes a bitmap from a stored path according to its form. A path with no scheme, or a file URI,
 * goes straight to BitmapFactory; any other scheme is opened through the content resolver; every
 * failure comes back as null.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap decoding from paths the app stores: plain file paths and content or file URIs.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** The decoded image, or null when the path is empty or cannot be read. */
    public static Bitmap decodeFile(Context context, String path, BitmapFactory.Options options) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return BitmapFactory.decodeFile(uri.getScheme() == null ? path : uri.getPath(), options);
        }
        // Content URIs and other schemes: a missing file or a denied permission surfaces as
        // IOException or SecurityException and reads as null, and the stream is closed either way.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null ? BitmapFactory.decodeStream(in, null, options) : null;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
