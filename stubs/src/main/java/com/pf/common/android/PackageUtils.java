// Replaces the maker's common library (com.pf.common.android.PackageUtils): installed packages, store links and the app flavour.
package com.pf.common.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.AppContext;

import java.util.List;

public final class PackageUtils {

    private PackageUtils() {
    }

    public static boolean isInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static ActivityInfo findActivity(PackageManager pm, String packageName, String action, String category) {
        return findActivity(pm, packageName, action, category, null);
    }

    /** The activity of the package that handles the action (category, MIME type); null when none does. */
    public static ActivityInfo findActivity(PackageManager pm, String packageName, String action, String category, String mimeType) {
        Intent intent = new Intent(action).setPackage(packageName);
        if (category != null) {
            intent.addCategory(category);
        }
        if (mimeType != null) {
            intent.setType(mimeType);
        }
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        return infos == null || infos.isEmpty() ? null : infos.get(0).activityInfo;
    }

    /** Opens the store page of the package (the store app, else the web page). */
    public static void openStore(Activity activity, String packageName, String referrer, String campaign) {
        String query = "id=" + packageName + (TextUtils.isEmpty(referrer) ? "" : "&referrer=" + Uri.encode(referrer))
                + (TextUtils.isEmpty(campaign) ? "" : "&utm_campaign=" + Uri.encode(campaign));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + query)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?" + query)));
        }
    }

    private static String packageName() {
        return AppContext.getContext().getPackageName();
    }

    /** The business (in-store) edition of the app. */
    public static boolean isForBusiness() {
        return packageName().contains("business");
    }

    public static boolean isShopApp() {
        return packageName().contains("shop");
    }

    public static boolean isConsumerApp() {
        return !isForBusiness() && !isShopApp();
    }

    public static boolean isMakeupCameraPlus() {
        return packageName().contains("makeup.camera.plus");
    }

    /** No migration target app is configured for this edition, so none counts as installed. */
    public static boolean isMigrationTargetInstalled() {
        return false;
    }
}
