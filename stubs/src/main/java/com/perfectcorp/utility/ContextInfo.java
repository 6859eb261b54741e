// Replaces the BeautyCircle context description: app package and version, for reports.
package com.perfectcorp.utility;

import android.content.Context;

public final class ContextInfo {
    public final String packageName;
    public final String versionName;

    private ContextInfo(String packageName, String versionName) {
        this.packageName = packageName;
        this.versionName = versionName;
    }

    public static ContextInfo of(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        return new ContextInfo(context.getPackageName(), version);
    }
}
