package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import android.net.Uri;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

import java.io.File;

/**
 * Finds the downloaded texture file of a colour: the file is named by the texture key, or by the
 * last segment of the texture URL when there is no key. An empty string means not downloaded.
 */
public final class ColorUrlResolver {

    private static volatile String lastResolvedPath = "";

    private ColorUrlResolver() {
    }

    public static String getTextureFolder() {
        return DownloadFolderHelper.getDownloadFolder() + "/texture";
    }

    public static String resolve(String textureUrl, String textureKey) {
        String name = textureKey;
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(textureUrl)) {
            name = Uri.parse(textureUrl).getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        File file = new File(getTextureFolder(), name);
        if (!file.isFile()) {
            return "";
        }
        lastResolvedPath = file.getPath();
        return lastResolvedPath;
    }

    public static String resolve(int color, String texture) {
        return resolve(texture, null);
    }

    /** The texture file found last, which is the one of the colour being applied. */
    public static String getCurrentTexturePath() {
        return lastResolvedPath;
    }
}
