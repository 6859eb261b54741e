// Replaces the BeautyCircle web viewer: an AppCompat activity and its web cache folder.
package com.cyberlink.beautycircle.controller.activity;

import android.content.Context;
import com.cyberlink.beautycircle.BaseActivity;
import java.io.File;

public class WebViewerActivity extends BaseActivity {
    /** Folder for the web views' application cache. */
    public static File getAppCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "webviewCache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
