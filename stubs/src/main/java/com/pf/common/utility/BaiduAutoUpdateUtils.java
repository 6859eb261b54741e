// Stand-in for the Baidu app-store update check (com.pf.common.utility.BaiduAutoUpdateUtils): that store's SDK is not available, so no update is ever offered.
package com.pf.common.utility;

import android.app.Activity;

public enum BaiduAutoUpdateUtils {
    INSTANCE;

    private int checks;

    public void checkUpdate(Activity activity) {
        checks++;
        Log.debug("BaiduAutoUpdateUtils", "no update service; check #" + checks + " for " + activity);
    }

    public int getCheckCount() {
        return checks;
    }
}
