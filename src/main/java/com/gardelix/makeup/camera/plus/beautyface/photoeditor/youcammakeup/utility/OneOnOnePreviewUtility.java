/*
 * Enters the video consultation preview for a signed-in user. With no account, or with an empty
 * reply from the BA check, it shows an error dialog whose button returns to the launcher and
 * finishes the activity. With a BA id, it starts a preview consultation for that BA and finishes
 * the activity. A busy session covers the network check and is closed on success, on an empty
 * reply, and on errors while the activity still passes the permission check.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.content.DialogInterface;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;

public class OneOnOnePreviewUtility {

    public static void enterPreviewIfBA(BaseFragmentActivity baseFragmentActivity) {
        UserInfo userInfo = AccountManager.getAccountInfo();
        if (userInfo == null) {
            showPreviewError(baseFragmentActivity);
            return;
        }

        final BusySession busySession = baseFragmentActivity.acquireDefaultSession();
        DoNetworkBA.isBA(userInfo.id, true).done(new PromisedTask.Callback() {
            @Override
            protected void onDone(Object result) {
                onResult((DoNetworkBA.Result) result);
            }

            // The busy session is closed in finally, so it closes whether the reply is empty, the
            // preview starts, or startMeetingDraft throws.
            protected void onResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                try {
                    if (result == null || result.getResult() == null) {
                        OneOnOnePreviewUtility.showPreviewError(baseFragmentActivity);
                        return;
                    }
                    OneOnOnePreviewUtility.startMeetingDraft(baseFragmentActivity, String.valueOf(result.getResult().getBaId()));
                    // The activity finishes only after the consultation has been started.
                    baseFragmentActivity.finish();
                } finally {
                    busySession.close();
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError taskError) {
                try {
                    // The error is logged first. The finally block then posts the cleanup to the
                    // UI thread, but only while the activity passes the permission check.
                    DoNetworkManager.logger().error("OneOnOnePreviewUtility", "[onError]isBA:" + taskError);
                } finally {
                    if (PermissionChecker.forActivity(baseFragmentActivity).pass()) {
                        baseFragmentActivity.runOnUiThread(() -> finishPreview(baseFragmentActivity, busySession));
                    }
                }
            }

            // Checks the activity again because its state can change between the post and the run;
            // only then is the busy session closed and the user sent back to the launcher.
            private void finishPreview(BaseFragmentActivity baseFragmentActivity, BusySession busySession) {
                if (PermissionChecker.forActivity(baseFragmentActivity).pass()) {
                    busySession.close();
                    ActivityHelper.backToLauncher(baseFragmentActivity);
                    baseFragmentActivity.finish();
                }
            }
        });
    }

    private static void showPreviewError(BaseFragmentActivity baseFragmentActivity) {
        VideoConsultationUtility.showErrorDialog(baseFragmentActivity, AppContext.getContext().getString(R.string.enter_preview_mode_error_message), (DialogInterface dialogInterface, int which) -> finishAfterPreviewError(baseFragmentActivity, dialogInterface, which));

    }

    /**
     * Runs for the error dialog whichever button is pressed, returning to the launcher before
     * finishing the activity.
     */
    private static void finishAfterPreviewError(BaseFragmentActivity baseFragmentActivity, DialogInterface dialogInterface, int which) {
        ActivityHelper.backToLauncher(baseFragmentActivity);
        baseFragmentActivity.finish();
    }

    /**
     * Both entry points build a preview meeting with call type 2; this one identifies it by BA id,
     * and startMeeting by meeting id.
     */
    private static void startMeetingDraft(Activity activity, String baId) {
        VideoConsultationUtility.startConsultation(activity, new MeetingInfo.Builder().setPreview(true).callType(2).setBaId(baId).build(), true);
    }

    public static void startMeeting(Activity activity, String meetingId) {
        VideoConsultationUtility.startConsultation(activity, new MeetingInfo.Builder().setPreview(true).callType(2).setMeetingId(meetingId).build(), true);
    }
}
