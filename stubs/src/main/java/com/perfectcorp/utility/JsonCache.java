// Replaces the BeautyCircle JSON cache: JSON strings kept in files, per account or shared.
package com.perfectcorp.utility;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.AppContext;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class JsonCache {
    private JsonCache() {
    }

    private static File file(boolean perAccount, String key) {
        File dir = new File(AppContext.getContext().getCacheDir(), "json_cache");
        dir.mkdirs();
        String name = perAccount ? AccountManager.getUserScopedKey(key) : key;
        return new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** The stored JSON, or null. */
    public static synchronized String read(boolean perAccount, String key) {
        File file = file(perAccount, key);
        if (!file.exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static synchronized boolean write(boolean perAccount, String json, String key) {
        try {
            Files.write(file(perAccount, key).toPath(), json.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
