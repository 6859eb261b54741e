// Replaces the BeautyCircle library entry: its tab fragments, settings and server name.
package com.cyberlink.beautycircle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import com.cyberlink.beautycircle.controller.fragment.DiscoverFragment;
import com.cyberlink.beautycircle.controller.fragment.TabFragment;
import com.pf.common.AppContext;

public final class BcLib {
    private static final String PREFS = "BeautyCircle";

    private BcLib() {
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static Class<? extends Fragment> getDiscoverFragmentClass() {
        return DiscoverFragment.class;
    }

    public static Class<? extends Fragment> getSearchFragmentClass() {
        return SearchFragment.class;
    }

    public static Class<? extends Fragment> getShopFragmentClass() {
        return ShopFragment.class;
    }

    public static Class<? extends Fragment> getNotificationFragmentClass() {
        return NotificationFragment.class;
    }

    public static Class<? extends Fragment> getMeFragmentClass() {
        return MeFragment.class;
    }

    public static class SearchFragment extends TabFragment {
    }

    public static class ShopFragment extends TabFragment {
    }

    public static class NotificationFragment extends TabFragment {
    }

    public static class MeFragment extends TabFragment {
    }

    /** Nothing to prepare: sign-in is not available in this build. */
    public static void prepareSignIn() {
    }

    public static String getServerName() {
        return prefs().getString("server_name", "production");
    }

    /** Shows nothing and runs the callback: only one server exists here. */
    public static void showServerDialog(Activity activity, Runnable onChanged) {
        if (onChanged != null) {
            onChanged.run();
        }
    }

    public static boolean shouldShowLongPressTutorial() {
        return prefs().getBoolean("show_long_press_tutorial", true);
    }

    public static void setShowLongPressTutorial(boolean show) {
        prefs().edit().putBoolean("show_long_press_tutorial", show).apply();
    }

    public static boolean isMessageEnabled() {
        return prefs().getBoolean("message_enabled", false);
    }

    public static boolean isDebugMode() {
        return AppContext.isDebugBuild();
    }

    public static String getVersionName() {
        Context context = AppContext.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
