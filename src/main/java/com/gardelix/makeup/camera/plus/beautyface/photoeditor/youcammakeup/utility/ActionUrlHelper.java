/*
 * Classifies and opens the app's own links. getLaunchType and startActivityByActionUrl both reduce
 * a link to a lowercase page name through page() and then switch on it; web links are checked
 * before that step and never reach it. Opening a page builds the activity's intent through
 * pageIntent, which merges the caller's extras with every query parameter of the link, and camera
 * pages also get a SkuType taken from the path. A redirect link is followed by calling
 * startActivityByActionUrl again on its target, so all checks run again for that target. Failures
 * are reported by exceptions, not by return values.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.VideoConsultationActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.ActionSelectActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.BarcodeCamActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.ExtraDownloadActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LibraryPickerActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.pf.common.utility.ActivityUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

/**
 * The app's own links ("ymk://action/&lt;page&gt;?&lt;parameters&gt;", the scheme the manifest
 * registers): what page a link opens, and opening it. Web links open in the browser.
 */
public final class ActionUrlHelper {

    public static final String SCHEME = "ymk";
    /** Wraps a web address so it opens through the app: append the encoded address. */
    public static final String ACTION_URL_PREFIX = SCHEME + "://action/redirect?RedirectUrl=";

    /**
     * Page names are matched after page() lowercases them, so these constants must stay lowercase.
     * getLaunchType and startActivityByActionUrl switch on them separately, so a new page needs a
     * case in both.
     */
    static final String PAGE_LAUNCHER = "launcher";
    static final String PAGE_CAMERA = "makeupcam";
    static final String PAGE_SHOP_CAMERA = "shopmakeupcam";
    static final String PAGE_TRY_CAMERA_LOOKS = "trymakeupcamlooks";
    static final String PAGE_TRY_SKU = "trysku";
    static final String PAGE_PICK_PHOTO = "pickphoto";
    static final String PAGE_TRY_LOOKS = "trylooks";
    static final String PAGE_COLLECTION = "trymakeupcollection";
    static final String PAGE_REDIRECT = "redirect";
    static final String PAGE_CONSULTATION = "consultation";
    static final String PAGE_EXTRA = "extra";
    static final String PAGE_BARCODE = "barcode_v2";
    /**
     * pageIntent also copies these into the page's intent as extras, like every other query
     * parameter.
     */
    static final String PARAM_MIN_APP_VERSION = "minAppVer";
    static final String PARAM_REDIRECT_URL = "RedirectUrl";
    static final String PARAM_MODE = "Mode";

    /** What kind of page a link opens. */
    public enum LaunchType {
        /**
         * PARSE_FAILED covers empty links and links that are not app links. OTHER covers app pages
         * without a type of their own, such as redirect, extra, barcode and collection, as well as
         * unknown page names.
         */
        LAUNCHER, CAMERA, PHOTO, VIDEO, WEB, OTHER, PARSE_FAILED
    }

    /** The link needs a newer app version than this one. */
    public static class IllegalVersionException extends RuntimeException {
        public IllegalVersionException(String minVersion) {
            super("requires app version " + minVersion);
        }
    }

    private ActionUrlHelper() {
    }

    public static boolean isActionScheme(String scheme) {
        // A null scheme gives false, since equalsIgnoreCase on the constant accepts null; case is
        // ignored, so "YMK" counts.
        return SCHEME.equalsIgnoreCase(scheme);
    }

    public static boolean isActionUrl(String url) {
        return !TextUtils.isEmpty(url) && isActionScheme(Uri.parse(url).getScheme());
    }

    public static boolean isWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        // Only http and https count; "market:" links are not web links here, and
        // startActivityByActionUrl checks for them separately.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The app link of the address: app links as they are, others wrapped in a redirect link. */
    public static Uri toActionUri(Uri uri) {
        // A null address is returned as null, and app links are not wrapped a second time.
        if (uri == null || isActionScheme(uri.getScheme())) {
            return uri;
        }
        return Uri.parse(ACTION_URL_PREFIX + Uri.encode(uri.toString()));
    }

    /** Adds a "key=value" query to the address. */
    public static String appendQuery(String url, String query) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(query)) {
            return url;
        }
        // Example: "x" with "a=1" gives "x?a=1", and "x?b=2" gives "x?b=2&a=1".
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    public static String decodeRedirectUrl(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            // URLDecoder also turns '+' into a space; a broken escape such as "%zz" throws
            // IllegalArgumentException, and the text comes back undecoded.
            return URLDecoder.decode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return encoded;
        }
    }

    /** The promotion page a link names: its "PageKey" parameter, else its last path segment. */
    public static String extractPageKey(String url) {
        Uri uri = Uri.parse(url);
        String key = uri.getQueryParameter("PageKey");
        return !TextUtils.isEmpty(key) ? key : uri.getLastPathSegment();
    }

    /** A folder name made of the id: anything but letters, digits, '-' and '_' becomes '_'. */
    public static String getFolderName(String id) {
        // Example: "a.b/c" gives "a_b_c"; null gives "_", so the result is never null.
        return id == null ? "_" : id.replaceAll("[^A-Za-z0-9_\\-]", "_");
    }

    private static String page(Uri uri) {
        // Only app links have a page; any other link gives null, which both callers treat as a
        // parse failure.
        if (uri == null || !isActionScheme(uri.getScheme())) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        if ("action".equalsIgnoreCase(uri.getHost()) && !segments.isEmpty()) {
            return segments.get(0).toLowerCase(Locale.US);
        }
        String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.US) : null;
        // "ymk://action_<page>/..." is the older form of "ymk://action/<page>/...".
        return host != null && host.startsWith("action_") ? host.substring("action_".length()) : host;
    }

    public static LaunchType getLaunchType(String url) {
        // Web links are checked first because page() gives null for them, which would report them
        // as PARSE_FAILED.
        if (isWebUrl(url)) {
            return LaunchType.WEB;
        }
        String page = TextUtils.isEmpty(url) ? null : page(Uri.parse(url));
        if (page == null) {
            return LaunchType.PARSE_FAILED;
        }
        switch (page) {
            case PAGE_LAUNCHER:
                return LaunchType.LAUNCHER;
            case PAGE_CAMERA:
            case PAGE_SHOP_CAMERA:
            case PAGE_TRY_CAMERA_LOOKS:
            case PAGE_TRY_SKU:
                return LaunchType.CAMERA;
            case PAGE_PICK_PHOTO:
            case PAGE_TRY_LOOKS:
                return LaunchType.PHOTO;
            case PAGE_CONSULTATION:
                return LaunchType.VIDEO;
            default:
                return LaunchType.OTHER;
        }
    }

    /**
     * Opens the page of the link, with the extras of the given intent. Web and store (market:)
     * links go to the app that views them. Throws {@link IllegalVersionException} when the link
     * needs a newer app, and IllegalArgumentException for links the app does not know.
     */
    public static void startActivityByActionUrl(String url, Activity activity, Intent extras) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("empty link");
        }
        Uri uri = Uri.parse(url);
        // Web and store links return before the version check, so a minAppVer parameter on them is
        // ignored.
        if (isWebUrl(url) || "market".equalsIgnoreCase(uri.getScheme())) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return;
        }
        String minVersion = uri.getQueryParameter(PARAM_MIN_APP_VERSION);
        // Example: on app version "5.10.0", a link with minAppVer=5.12 throws, since 5.10.0 is
        // older than 5.12.0. An unreadable version on either side never blocks the link, because
        // needsUpdate is false then.
        if (!TextUtils.isEmpty(minVersion) && AppVersionHelper.needsUpdate(AppUtils.getAppVersion(), minVersion)) {
            throw new IllegalVersionException(minVersion);
        }
        String page = page(uri);
        if (page == null) {
            throw new IllegalArgumentException("not an app link: " + url);
        }
        switch (page) {
            case PAGE_LAUNCHER:
                start(activity, LauncherActivity.class, uri, extras);
                break;
            case PAGE_CAMERA:
            case PAGE_TRY_CAMERA_LOOKS:
            case PAGE_TRY_SKU:
                openCamera(activity, uri, extras);
                break;
            case PAGE_SHOP_CAMERA:
                // The same intent the camera pages get, including the path feature as SkuType,
                // plus the shop-camera flag.
                activity.startActivity(cameraIntent(activity, uri, extras).putExtra(CameraCtrl.EXTRA_SHOP_CAMERA_MODE, true));
                break;
            case PAGE_PICK_PHOTO:
            case PAGE_TRY_LOOKS:
                openPhotoPicker(activity, uri, extras);
                break;
            case PAGE_COLLECTION:
                String mode = uri.getQueryParameter(PARAM_MODE);
                // Without Mode, ActionSelectActivity gets the whole link as RedirectUrl and the
                // caller's intent as "OldIntent"; with a Mode, that mode picks the page directly.
                if (TextUtils.isEmpty(mode)) {
                    activity.startActivity(new Intent(activity, ActionSelectActivity.class)
                            .putExtra(PARAM_REDIRECT_URL, url)
                            .putExtra("OldIntent", extras));
                } else {
                    openTryMakeupCollection(activity, uri, mode, extras);
                }
                break;
            case PAGE_REDIRECT:
                String target = uri.getQueryParameter(PARAM_REDIRECT_URL);
                if (TextUtils.isEmpty(target)) {
                    throw new IllegalArgumentException("redirect without address: " + url);
                }
                // Uri.getQueryParameter has already decoded the target, and the recursive call
                // runs every check again: a web target opens in the browser, a target with its own
                // minAppVer is checked, and a redirect to another redirect recurses once more.
                startActivityByActionUrl(target, activity, extras);
                break;
            case PAGE_CONSULTATION:
                start(activity, VideoConsultationActivity.class, uri, extras);
                break;
            case PAGE_EXTRA:
                openExtraDownload(activity, uri, extras);
                break;
            case PAGE_BARCODE:
                start(activity, BarcodeCamActivity.class, uri, extras);
                break;
            default:
                throw new IllegalArgumentException("unsupported link: " + url);
        }
    }

    public static void openCamera(Activity activity, Uri uri, Intent extras) {
        activity.startActivity(cameraIntent(activity, uri, extras));
    }

    /** The camera's intent: the link's feature (its last path segment after the page) as "SkuType", unless the link's parameters name one. */
    private static Intent cameraIntent(Activity activity, Uri uri, Intent extras) {
        Intent intent = pageIntent(activity, CameraActivity.class, uri, extras);
        List<String> segments = uri.getPathSegments();
        int first = "action".equalsIgnoreCase(uri.getHost()) ? 1 : 0;
        // A SkuType given in the query has already been copied by pageIntent, and it is kept.
        if (segments.size() > first && uri.getQueryParameter("SkuType") == null) {
            intent.putExtra("SkuType", segments.get(segments.size() - 1));
        }
        return intent;
    }

    public static void openPhotoPicker(Activity activity, Uri uri, Intent extras) {
        start(activity, LibraryPickerActivity.class, uri, extras);
    }

    /** Opens the link's page in the live camera. */
    public static void openLiveByUri(Activity activity, Uri uri, Intent extras) {
        openCamera(activity, uri, extras);
    }

    /** Opens the link's page in the photo editor. */
    public static void openEditByUri(Activity activity, Uri uri, Intent extras) {
        start(activity, EditViewActivity.class, uri, extras);
    }

    /** Opens a makeup collection in the camera ("Live") or, for any other mode, the editor. */
    public static void openTryMakeupCollection(Activity activity, Uri uri, String mode, Intent extras) {
        // "live" in any letter case opens the camera; every other mode, unknown ones included,
        // goes to LibraryPickerActivity through openPhotoPicker.
        if ("Live".equalsIgnoreCase(mode)) {
            openLiveByUri(activity, uri, extras);
        } else {
            openPhotoPicker(activity, uri, extras);
        }
    }

    /**
     * "ymk://extra/&lt;category type&gt;?categoryId=&lt;id&gt;": the download page of that category;
     * an unknown type or a non-numeric id is refused.
     */
    private static void openExtraDownload(Activity activity, Uri uri, Intent extras) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("extra link without category: " + uri);
        }
        // CategoryType.valueOf throws IllegalArgumentException for an unknown type, and
        // Long.parseLong throws NumberFormatException, itself an IllegalArgumentException, for a
        // non-numeric id, so both failures fit the method's contract.
        CategoryType type = CategoryType.valueOf(segments.get(0).toUpperCase(Locale.US));
        String id = uri.getQueryParameter("categoryId");
        // A missing categoryId is sent as -1.
        activity.startActivity(pageIntent(activity, ExtraDownloadActivity.class, uri, extras)
                .putExtra(ExtraDownloadActivity.KEY_CATEGORY_TYPE, type)
                .putExtra(ExtraDownloadActivity.KEY_CATEGORY_ID, TextUtils.isEmpty(id) ? -1L : Long.parseLong(id)));
    }

    /** The page's intent: the caller's extras, the link as data, and each link parameter as an extra. */
    private static void start(Activity activity, Class<?> target, Uri uri, Intent extras) {
        activity.startActivity(pageIntent(activity, target, uri, extras));
    }

    private static Intent pageIntent(Activity activity, Class<?> target, Uri uri, Intent extras) {
        Intent intent = new Intent(activity, target).setData(uri);
        // The caller's extras are copied into a new Bundle before the link's parameters are added,
        // so a parameter with the same name as an extra replaces it.
        if (extras != null && extras.getExtras() != null) {
            intent.putExtras(new Bundle(extras.getExtras()));
        }
        for (String name : uri.getQueryParameterNames()) {
            // Every value is put as a String, and for a repeated name getQueryParameter gives only
            // the first value.
            intent.putExtra(name, uri.getQueryParameter(name));
        }
        return intent;
    }

    /** Tells that the link cannot be opened; OK runs the listener. */
    public static void showErrorDialog(Activity activity, int messageResId, DialogInterface.OnClickListener onOk) {
        // No dialog is shown when ActivityUtils reports the activity as not alive, so onOk does
        // not run then either.
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        // The dialog cannot be cancelled, so the back key and outside touches cannot close it; OK
        // is the only way out.
        new AlertDialog.Builder(activity)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_Ok, onOk)
                .show();
    }
}
