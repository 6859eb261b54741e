// Stand-in for the video consultation service (one-to-one calls with a beauty advisor over
// WebRTC): the call servers can't be had, so the service is never enabled and no call is ever in
// progress. Starting a consultation still opens the consultation page, which closes itself on
// the disabled service. Its dialogs and checks are real.
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.VideoConsultationActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;

/**
 * Entry points and shared dialogs of the video consultation.
 */
public final class VideoConsultationUtility {

    private VideoConsultationUtility() {
    }

    /** Logging of the video consultation pages, under their own tag. */
    public static final class VideoConsultationLogger {
        private static final String PREFIX = "VideoConsultation/";

        private VideoConsultationLogger() {
        }

        public static void debug(String tag, Object... args) {
            Log.debug(PREFIX + tag, args);
        }

        public static void info(String tag, Object... args) {
            Log.info(PREFIX + tag, args);
        }

        public static void warn(String tag, Object... args) {
            Log.warn(PREFIX + tag, args);
        }

        public static void error(String tag, Object... args) {
            Log.error(PREFIX + tag, args);
        }
    }

    /** Whether the consultation service is available; the stand-in never is. */
    public static boolean isEnabled() {
        return false;
    }

    /** Whether a consultation call is in progress now; never, as the service is not available. */
    public static boolean isVideoConsultation() {
        return false;
    }

    /** Detailed logging of the camera during calls, in debug builds only. */
    public static boolean isDebugLogEnabled() {
        return AppContext.isDebugBuild();
    }

    /** Opens the consultation page for the meeting; "preview" opens it in preview mode. */
    public static void startConsultation(Activity activity, MeetingInfo meetingInfo, boolean preview) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        activity.startActivity(new Intent(activity, VideoConsultationActivity.class)
                .putExtra("MEETING_INFO", meetingInfo)
                .putExtra("PREVIEW_MODE", preview));
    }

    /** True when the app's version is older than the minimum version given. */
    public static boolean isUpdateRequired(CharSequence minAppVersion) {
        if (minAppVersion == null) {
            return false;
        }
        return AppVersionHelper.needsUpdate(AppUtils.getAppVersion(), minAppVersion.toString());
    }

    // --- dialogs ---

    private static void show(Activity activity, String title, String message, DialogInterface.OnClickListener onOk) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_Ok, onOk);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    public static void showErrorDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        showErrorDialog(activity, activity.getString(R.string.more_error), onOk);
    }

    public static void showErrorDialog(Activity activity, String message, DialogInterface.OnClickListener onOk) {
        show(activity, null, message, onOk);
    }

    public static void showNoNetworkDialog(Activity activity) {
        showNoNetworkDialog(activity, null);
    }

    public static void showNoNetworkDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        show(activity, null, activity.getString(R.string.network_not_available), onOk);
    }

    public static void showServerErrorDialog(Activity activity) {
        show(activity, null, activity.getString(R.string.network_server_not_available), null);
    }

    public static void showMessageDialog(Activity activity, String message, DialogInterface.OnClickListener onOk) {
        show(activity, null, message, onOk);
    }

    /** Asks for an app update; the update button runs the listener. */
    public static void showUpdateDialog(Activity activity, DialogInterface.OnClickListener onUpdate) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_update_title)
                .setMessage(R.string.Message_Dialog_update_app_to_try)
                .setPositiveButton(R.string.dialog_update_btn, onUpdate)
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    /** The balance does not cover a call. */
    public static void showNotEnoughCreditDialog(Activity activity, DialogInterface.OnClickListener onCancel,
            DialogInterface.OnClickListener onOk) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.bc_live_coin_billing_not_support)
                .setPositiveButton(R.string.dialog_Ok, onOk)
                .setNegativeButton(R.string.dialog_Cancel, onCancel)
                .show();
    }

    /** The balance is low: shows the balance and the cost per minute, and lets the user go on. */
    public static void showLowCreditDialog(Activity activity, DialogInterface.OnClickListener onCancel,
            DialogInterface.OnClickListener onContinue, long credit, int costPerMinute) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(credit + "\n" + activity.getString(R.string.coin_per_min, String.valueOf(costPerMinute)))
                .setPositiveButton(R.string.dialog_Ok, onContinue)
                .setNegativeButton(R.string.dialog_Cancel, onCancel)
                .show();
    }
}
