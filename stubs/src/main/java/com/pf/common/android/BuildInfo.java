// Replaces the maker's common library (com.pf.common.android.BuildInfo): version of the installed app.
package com.pf.common.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pf.common.AppContext;

public final class BuildInfo {

    private BuildInfo() {
    }

    private static PackageInfo packageInfo() {
        try {
            return AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    @SuppressWarnings("deprecation")
    public static int getBuildNumber() {
        PackageInfo info = packageInfo();
        return info != null ? info.versionCode : 0;
    }
}
