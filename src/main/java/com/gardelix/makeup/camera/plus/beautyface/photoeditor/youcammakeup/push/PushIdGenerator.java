/*
 * Hands out push ids from a counter saved in preferences, so numbering continues across restarts;
 * the first call returns 1.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.push;

import com.pf.common.utility.SharedPrefsWrapper;

public class PushIdGenerator {
    private static final SharedPrefsWrapper idStore = new SharedPrefsWrapper("PushIds");

    public static int nextId() {
        int id = idStore.getInt("KEY_LAST_ID", 0) + 1;
        // Adding one to Integer.MAX_VALUE wraps negative, so the ids restart at 1.
        if (id <= 0) {
            id = 1;
        }

        idStore.putInt("KEY_LAST_ID", id);
        return id;
    }
}
