// Replaces the BeautyCircle navigation helper: opens links and pages as plain Android intents, posts and lives in the app's post and live room pages (sign-in pages are not available).
package com.cyberlink.beautycircle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import com.cyberlink.beautycircle.controller.activity.EditFeedbackActivity;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.activity.PostActivity;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.model.MeTabItem;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.beautycircle.utility.LiveNavigator;
import java.util.ArrayList;
import ycl.livecore.pages.live.LiveCameraHost;

public final class Intents {
    private Intents() {
    }

    /** Starts the activity the URI names; false when nothing can open it. */
    public static boolean tryStartActivity(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void openUri(Activity activity, Uri uri, String source, String sourceType) {
        tryStartActivity(activity, uri);
    }

    public static void openDeepLink(Activity activity, Uri uri, String source, String sourceType) {
        tryStartActivity(activity, uri);
    }

    public static void handleDeepLink(Activity activity, Uri uri) {
        tryStartActivity(activity, uri);
    }

    public static void handleUri(Activity activity, Uri uri, String source, String sourceType, boolean inApp, boolean showTopBar) {
        tryStartActivity(activity, uri);
    }

    public static void openUrl(Activity activity, Uri uri, String source, String sourceType, boolean inApp, boolean showTopBar,
                               String title, Long postId, boolean showShare) {
        tryStartActivity(activity, uri);
    }

    public static void openWebPage(Activity activity, String url, String sourceType) {
        if (url != null) {
            tryStartActivity(activity, Uri.parse(url));
        }
    }

    /** Opens a web page with its title (shown by the browser here). */
    public static void openWebPage(Activity activity, String url, int requestCode, long postId, String title, boolean showShare) {
        openWebPage(activity, url, null);
    }

    public static void openProductPage(Activity activity, String url, String sourceType) {
        openWebPage(activity, url, sourceType);
    }

    public static void openBeautyCircle(Activity activity, Uri uri, String skuItemGuid, boolean fromYmk) {
        tryStartActivity(activity, uri);
    }

    /** Opens the post page: the app's try-on page built on the library's one (declared in its manifest). */
    public static void openPost(Activity activity, long postId, boolean fromYmk, int commentIndex, String source,
                                String sourceType, String sourceName) {
        activity.startActivity(new Intent(activity, appPage(activity, PostActivity.class)).putExtra("PostId", postId));
    }

    /** Opens the live room, as the live navigator does. */
    public static void openLive(Activity activity, long liveId, String sourceType) {
        LiveNavigator.liveRoom(activity).setLiveId(liveId).start();
    }

    /**
     * The app's page built on the library's page that hosts the try-on camera (declared in its
     * manifest), else the library's.
     */
    public static Class<?> appPage(Context context, Class<?> libraryPage) {
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo activity : activities) {
                try {
                    Class<?> page = Class.forName(activity.name, false, context.getClassLoader());
                    if (libraryPage.isAssignableFrom(page) && LiveCameraHost.class.isAssignableFrom(page)) {
                        return page;
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return libraryPage;
    }

    public static void showUserProfile(Activity activity, long userId, MeTabItem.MeListMode mode) {
        openMainActivity(activity, MainActivity.TabPage.ME);
    }

    public static void openMainActivity(Activity activity, MainActivity.TabPage page) {
        activity.startActivity(new Intent(activity, MainActivity.class).putExtra("TabPage", page.getIndex()));
    }

    public static void startMainActivity(Activity activity, MainActivity.TabPage page) {
        openMainActivity(activity, page);
    }

    /** Sign-in pages are not available in this build: nothing is started. */
    public static void startRegisterActivity(Activity activity, int page, int provider, int flags, boolean oneToOne) {
    }

    /** Sign-in pages are not available in this build: nothing is started. */
    public static void startAccountActivity(Activity activity, int page, int provider, int flags) {
    }

    public static void startShareIn(Activity activity, Uri uri, ShareInActivity.ShareInParam param) {
        activity.startActivity(new Intent(activity, ShareInActivity.class).setData(uri).putExtra("ShareInParam", param));
    }

    /** Opens the BeautyCircle post page with the image. */
    public static void startPostWithImage(Activity activity, String imageUri) {
        ShareInActivity.ShareInParam param = new ShareInActivity.ShareInParam();
        param.imageUri = imageUri;
        param.postType = "NORMAL";
        startShareIn(activity, null, param);
    }

    public static void startEditFeedbackActivity(Activity activity, int requestCode, NetworkFeedback.FeedbackConfig config) {
        activity.startActivityForResult(new Intent(activity, EditFeedbackActivity.class).putExtra("FeedbackConfig", config), requestCode);
    }

    public static void shareToWeibo(Activity activity, String mimeType, String uri) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(mimeType).setPackage("com.sina.weibo")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(Intent.createChooser(intent.setPackage(null), null));
        }
    }

    /** Debug page: the key/value pairs in text, one per line. */
    public static void showKeyValueList(Context context, String title, String text, String pairSeparator, String keyValueSeparator) {
        StringBuilder message = new StringBuilder();
        if (text != null) {
            for (String pair : text.split(java.util.regex.Pattern.quote(pairSeparator))) {
                String[] kv = pair.split(java.util.regex.Pattern.quote(keyValueSeparator), 2);
                message.append(kv[0]).append(kv.length > 1 ? ": " + kv[1] : "").append('\n');
            }
        }
        showText(context, title, message.toString());
    }

    /** Debug page: the contents of the named preference files. */
    public static void openPreferenceReader(Context context, java.util.List<String> prefNames) {
        StringBuilder message = new StringBuilder();
        for (String name : prefNames) {
            message.append('[').append(name).append("]\n");
            for (java.util.Map.Entry<String, ?> entry : context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().entrySet()) {
                message.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
            }
        }
        showText(context, "Preferences", message.toString());
    }

    /** Debug page: the recorded network calls. */
    public static void openNetworkHistory(Context context, java.util.List<?> records) {
        StringBuilder message = new StringBuilder();
        for (Object record : records) {
            message.append(record).append('\n');
        }
        showText(context, "Network history", message.toString());
    }

    /** Debug page: the device description and its year class. */
    public static void openDeviceInfo(Context context, String deviceInfo, Integer yearClass) {
        showText(context, "Device info", deviceInfo + "\nYear class: " + yearClass);
    }

    /** Debug page of the BeautyCircle expert mode: not available in this build. */
    public static void openBcExpert(Context context) {
        showText(context, "BeautyCircle", "Expert mode is not available.");
    }

    private static void showText(Context context, String title, String text) {
        new android.app.AlertDialog.Builder(context).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Whether the intent is a BeautyCircle link; there is no BeautyCircle page here to hand it to. */
    public static boolean processIntent(Intent intent) {
        return intent != null && intent.getData() != null && "BeautyCircle".equals(intent.getStringExtra("Source"));
    }
}
