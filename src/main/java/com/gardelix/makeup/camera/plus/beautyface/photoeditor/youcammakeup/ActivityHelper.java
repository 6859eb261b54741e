/*
 * Builds intents for the app's pages and the system viewer and starts them, logging instead of
 * crashing when no activity can handle one. Back navigation uses two extras keyed by string
 * resources. One is a back class that the skin-care starters put and hasBackTargetClass reads. The
 * other is a back intent that startVideoCall stores in the caller's own intent and
 * handleBackRedirect later starts and finishes from. Helpers that take a plain Context add
 * FLAG_ACTIVITY_NEW_TASK when it is not an activity, since a start from outside an activity needs
 * a task to go into.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.SkinCareDailyActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.SkinCareActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneCallingEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareDaily;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.BrandWallActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.pf.common.utility.Log;

/**
 * Starts the app's pages and follows the back targets that callers put into intents.
 */
public final class ActivityHelper {

    private static final String TAG = "ActivityHelper";
    /**
     * Boolean extra key written by markFromConsultation and read by isFromConsultation;
     * package-visible so classes in this package can use the same key.
     */
    static final String EXTRA_FROM_CONSULTATION = "FROM_CONSULTATION";
    /**
     * Extra key naming the screen a store or web page was opened from; openWebStore and
     * openWebPage fill it only when a value is given.
     */
    static final String EXTRA_SOURCE = "SourceType";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ActivityHelper() {
    }

    /** Puts the value under the key; a null value leaves the intent unchanged. */
    public static Intent putExtra(Intent intent, String key, String value) {
        if (value != null) {
            intent.putExtra(key, value);
        }
        return intent;
    }

    /**
     * Every Activity-based starter here goes through this method, so a missing handler is logged
     * and the caller continues; any other exception from startActivity still propagates.
     */
    public static void startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.error(TAG, "startActivity", e);
        }
    }

    // --- back targets ---

    public static boolean hasBackTargetClass(Activity activity) {
        Intent intent = activity != null ? activity.getIntent() : null;
        return intent != null && intent.getSerializableExtra(activity.getString(R.string.BACK_TARGET_CLASS)) != null;
    }

    /** Marks the intent as started from consultation mode (see isFromConsultation). */
    public static Intent markFromConsultation(Intent intent) {
        intent.putExtra(EXTRA_FROM_CONSULTATION, true);
        return intent;
    }

    public static boolean isFromConsultation(Activity activity) {
        Intent intent = activity != null ? activity.getIntent() : null;
        return intent != null && intent.getBooleanExtra(EXTRA_FROM_CONSULTATION, false);
    }

    /**
     * Starts the back intent the caller left in this activity's intent and finishes the activity.
     * Returns false, doing nothing, when there is none.
     */
    public static boolean handleBackRedirect(Activity activity) {
        Intent intent = activity != null ? activity.getIntent() : null;
        if (intent == null) {
            return false;
        }
        // The back intent is read from the activity's own intent, which is where startVideoCall
        // stores it.
        Intent back = intent.getParcelableExtra(activity.getString(R.string.BACK_TARGET_INTENT));
        if (back == null) {
            return false;
        }
        // The back target is started before finish so the activity is replaced rather than leaving
        // a gap; if no handler exists, startActivity only logs and the activity still finishes.
        startActivity(activity, back);
        activity.finish();
        return true;
    }

    // --- launcher, camera, editor ---

    public static void backToLauncher(Context context) {
        // CLEAR_TOP brings an existing launcher forward and closes the pages above it instead of
        // stacking a second launcher.
        Intent intent = new Intent(context, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A non-activity context has no task to start into, so without NEW_TASK the start would
        // throw.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Closes every page and starts the launcher in a new task. */
    public static void restart(Context context) {
        // Runs the finish runnables and clears the global page and edit state first, so the new
        // launcher does not see the old session.
        Globals.beforeRelaunch();
        // The application context with NEW_TASK and CLEAR_TASK empties the old task before the
        // launcher starts, so this works from any context.
        context.startActivity(new Intent(context.getApplicationContext(), LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public static void startCameraActivity(Context context) {
        Intent intent = new Intent(context, CameraActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens the makeup camera with the extras of the given intent. */
    public static void launchCamera(Activity activity, Intent extras) {
        // Only the extras of the given intent are copied; its component and action are not used.
        startActivity(activity, new Intent(activity, CameraActivity.class).putExtras(extras));
    }

    public static Intent createEditIntent(Context context) {
        return new Intent(context, EditViewActivity.class);
    }

    public static void openBrandList(Activity activity, boolean finishCaller) {
        // The brand wall reads its page URL from "RedirectUrl"; finishing the caller afterwards
        // removes it from the back stack.
        startActivity(activity, new Intent(activity, BrandWallActivity.class)
                .putExtra("RedirectUrl", com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.LauncherUtility.getBrandWallUrl()));
        if (finishCaller) {
            activity.finish();
        }
    }

    // --- skin care ---

    public static void startSkinCare(Activity activity) {
        // The score is passed by ordinal, so reordering SkinCareDaily.Score changes which score
        // the page receives; ALL opens the page with every score.
        startActivity(activity, new Intent(activity, SkinCareActivity.class).putExtra("SELECTED_SCORE", SkinCareDaily.Score.ALL.ordinal()));
    }

    /** Opens the skin diary; back from it goes to backTarget (the skin care or acne camera). */
    public static void startSkinCareActivity(Activity activity, Class<?> backTarget, boolean animate, SkinCareDaily.Score score,
            boolean facingBack, String brandCenterKey, boolean diaryInitAcne) {
        // A Class is Serializable, so the back target travels as a serializable extra;
        // hasBackTargetClass then sees it in the diary.
        Intent intent = new Intent(activity, SkinCareDailyActivity.class)
                .putExtra(activity.getString(R.string.BACK_TARGET_CLASS), backTarget)
                .putExtra("SELECTED_SCORE", score.ordinal())
                .putExtra("CAMERA_FACING_BACK", facingBack)
                .putExtra("BRAND_CENTER_KEY", brandCenterKey)
                .putExtra("DIARY_INIT_ACNE", diaryInitAcne);
        startActivity(activity, intent);
        // Overriding with 0 and 0 right after the start suppresses the opening animation.
        if (!animate) {
            activity.overridePendingTransition(0, 0);
        }
    }

    /** Opens the skin diary; "edit" keeps the camera as the back target. */
    public static void startSkinCareDaily(Activity activity, boolean edit, SkinCareDaily.Score score, boolean facingBack,
            String brandCenterKey, boolean diaryInitAcne) {
        Intent intent = new Intent(activity, SkinCareDailyActivity.class)
                .putExtra("SELECTED_SCORE", score.ordinal())
                .putExtra("CAMERA_FACING_BACK", facingBack)
                .putExtra("BRAND_CENTER_KEY", brandCenterKey)
                .putExtra("DIARY_INIT_ACNE", diaryInitAcne);
        // With edit, the calling activity's own class becomes the back target; without it, the
        // diary's hasBackTargetClass gives false.
        if (edit) {
            intent.putExtra(activity.getString(R.string.BACK_TARGET_CLASS), activity.getClass());
        }
        startActivity(activity, intent);
    }

    // --- video consultation ---

    /**
     * Calls the beauty advisor: records the page the call is placed from and opens the
     * consultation for the advisor's brand. The back intent is where the call page returns to.
     */
    public static void startVideoCall(Activity activity, String baId, String baName, String brandId, String avatarUrl,
            String online, String feePerMinute, String previousPage, Intent backIntent) {
        // A static field, so the most recent call decides the page recorded for the calling event.
        YMKOneToOneCallingEvent.previousPage = previousPage;
        MeetingInfo meetingInfo = new MeetingInfo.Builder()
                .setBaId(baId)
                .displayName(baName)
                .brandId(brandId)
                .free("0".equals(feePerMinute))
                .build();
        // Stored in the caller's intent so that handleBackRedirect on this same activity finds it
        // later; a null back intent leaves any earlier one in place.
        if (backIntent != null) {
            activity.getIntent().putExtra(activity.getString(R.string.BACK_TARGET_INTENT), backIntent);
        }
        VideoConsultationUtility.startConsultation(activity, meetingInfo, false);
    }

    /** Forgets the edit session the consultation page was opened with. */
    public static void clearSession(Context context) {
        // Clears only the edit-session fields kept in Globals: image id, faces, face index and the
        // selected and saved paths.
        Globals.resetEditState();
    }

    // --- web ---

    public static void openUrl(Activity activity, String url, boolean newTask) {
        // A null or empty URL is ignored without any feedback to the user.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // ACTION_VIEW lets the system pick a handler by the URI scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(activity, intent);
    }

    public static Intent createWebStoreIntent(Activity activity, String url) {
        // Only builds the intent; the store web view reads its page from "RedirectUrl".
        return new Intent(activity, com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.IAPWebViewActivity.class).putExtra("RedirectUrl", url);
    }

    /** Opens the store page; the source names the screen it was opened from. */
    public static void openWebStore(Activity activity, String url, String source) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = createWebStoreIntent(activity, url);
        // A null source leaves the extra out, because putExtra skips null values.
        putExtra(intent, EXTRA_SOURCE, source);
        startActivity(activity, intent);
    }

    public static void openWebPage(Context context, String url, String title, String source) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Empty title and source are turned into null so that putExtra leaves the extra out rather
        // than writing "".
        putExtra(intent, Intent.EXTRA_TITLE, TextUtils.isEmpty(title) ? null : title);
        putExtra(intent, EXTRA_SOURCE, TextUtils.isEmpty(source) ? null : source);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // This method takes a Context, not an Activity, so it catches here instead of going
        // through startActivity.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.error(TAG, "openWebPage", e);
        }
    }

    public static void openTutorial(Activity activity, String url) {
        // Tags the page with the source "tutorial" and no title.
        openWebPage(activity, url, null, "tutorial");
    }

    public static void openRatingPage(Context context) {
        // Tries DownloadHelper first when an activity is available; a false result or a
        // non-activity context falls through to a market URI, and openWebPage only logs if no
        // store app handles it.
        if (context instanceof android.app.Activity
                && com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadHelper.openAppStore((android.app.Activity) context)) {
            return;
        }
        openWebPage(context, "market://details?id=" + context.getPackageName(), null, null);
    }
}
