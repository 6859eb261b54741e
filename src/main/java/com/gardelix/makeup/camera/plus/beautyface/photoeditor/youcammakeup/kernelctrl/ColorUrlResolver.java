/*
 * Maps a colour's texture reference to a file in the texture subfolder of the download folder.
 * When no texture file is there, it makes a one-pixel PNG swatch of the colour instead: either
 * written once as a file under a plain subfolder, or returned inline as a base64 data URL. Every
 * lookup through the two-argument resolve, including misses, writes its result to one shared
 * volatile field, so getCurrentTexturePath reports what the most recent lookup found, on any
 * thread.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Finds the downloaded texture file of a colour: the file is named by the texture key, or by the
 * last segment of the texture URL when there is no key. An empty string means not downloaded.
 */
public final class ColorUrlResolver {

    /**
     * Written by every call of resolve(String, String). A miss stores the empty string, so an
     * older path is never left behind after a failed lookup.
     */
    private static volatile String lastResolvedPath = "";

    private ColorUrlResolver() {
    }

    public static String getTextureFolder() {
        return DownloadFolderHelper.getDownloadFolder() + "/texture";
    }

    public static String resolve(String textureUrl, String textureKey) {
        String name = textureKey;
        // A non-empty key wins. The URL is parsed only as a fallback: with no key, a URL whose
        // path ends in /tex/a1.png gives the name a1.png.
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(textureUrl)) {
            name = Uri.parse(textureUrl).getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            lastResolvedPath = "";
            return "";
        }
        File file = new File(getTextureFolder(), name);
        // A directory of that name, or nothing at all, counts as not downloaded.
        if (!file.isFile()) {
            lastResolvedPath = "";
            return "";
        }
        lastResolvedPath = file.getPath();
        return lastResolvedPath;
    }

    /**
     * The texture file of a colour, or, when none is downloaded, a plain placeholder: a one-pixel PNG
     * of the colour (written once under the texture folder), so the colour's swatch can still be drawn.
     */
    public static String resolve(String textureUrl, String textureKey, int color) {
        String path = resolve(textureUrl, textureKey);
        // The swatch is named by the colour in unpadded hex, for example 0xFF00FF00 gives
        // ff00ff00.png. Each colour value therefore maps to one file, which later calls reuse
        // without writing it again.
        File plain = new File(getTextureFolder() + "/plain", Integer.toHexString(color) + ".png");
        if (path.isEmpty() && !plain.isFile()) {
            plain.getParentFile().mkdirs();
            Bitmap swatch = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            swatch.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(plain)) {
                swatch.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // When the swatch cannot be written, the empty string is returned, meaning neither
                // a texture nor a swatch is available.
                return "";
            }
        }
        return path.isEmpty() ? plain.getPath() : path;
    }

    public static String resolve(int color, String texture) {
        return resolve(texture, null);
    }

    /**
     * A colour with no texture file: a one-pixel PNG of the colour, its intensity (0-100) as the
     * alpha, given as a data URL an image loader can show.
     */
    public static String resolve(int color, int intensity) {
        // Intensity is clamped to 0..100 before scaling. For example, 40 gives round(255*40/100) =
        // 102, and 150 gives 255. This alpha replaces the colour's own alpha byte.
        int alpha = Math.round(255f * Math.max(0, Math.min(100, intensity)) / 100f);
        Bitmap swatch = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        swatch.eraseColor((color & 0x00FFFFFF) | (alpha << 24));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        swatch.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Recycled once the PNG bytes are in memory, since only the encoded string leaves this
        // method.
        swatch.recycle();
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** The texture file found last, which is the one of the colour being applied. */
    public static String getCurrentTexturePath() {
        return lastResolvedPath;
    }
}
