/*
 * Decides when to prompt for an app upgrade and shows the prompt dialog. setUpgradeInfo stores
 * static upgrade info that both the check and the dialog read, so it must be set before either
 * runs. checkForUpgrade waits for the network init future. It shows the dialog only if permissions
 * pass and the store, prompt count and time-since-last-prompt rules allow it. The dialog logs
 * show, upgrade and cancel events with the prompt count, and a forced upgrade has no cancel button
 * and cannot be cancelled.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKUpgradeNoticeEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.StoreProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ActivityUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

public final class UpgradeNoticeDialog {
    private static InitResponse.UpgradeInfo upgradeInfo;

    public static void checkForUpgrade(final Activity activity) {
        // A weak reference keeps the pending future from holding the activity alive.
        final Reference<Activity> activityRef = new WeakReference<>(activity);
        FutureUtils.addCallback(YMKNetworkAPI.getInitFuture(), new FutureCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // get() returns null once the activity has been collected.
                final Activity activity = activityRef.get();
                final ActivityUtils.PermissionResult permissionChecker = PermissionChecker.forActivity(activity);
                // Permissions are checked before the upgrade rules.
                if (permissionChecker.pass() && shouldShowUpgrade()) {
                    showUpgradeDialog(activity, null, null);
                }
            }

            // A failed init request shows no prompt.
            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    public static AlertDialog showUpgradeDialog(final Activity activity, final Runnable dismissCallback, final Runnable negativeCallback) {
        InitResponse.UpgradeInfo info = upgradeInfo;

        // The count is updated before it is read, so all three events carry the value for this
        // showing.
        PreferenceHelper.updateUpgradePromptCount();
        final String count = Long.toString(PreferenceHelper.getUpgradePromptCount());
        final YMKUpgradeNoticeEvent.Page page = activity instanceof LauncherActivity ? YMKUpgradeNoticeEvent.Page.home : YMKUpgradeNoticeEvent.Page.others;

        // Blank server texts fall back to the app's own strings.
        String title = TextUtils.isEmpty(info.title) ? activity.getString(R.string.dialog_update_title) : info.title;
        String buildHint = TextUtils.isEmpty(info.buildHint) ? activity.getString(R.string.dialog_update_build_hint) : info.buildHint;
        String buttonText = TextUtils.isEmpty(info.buttonText) ? activity.getString(R.string.dialog_update_btn) : info.buttonText;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setLayout(R.layout.upgrade_promotion_dialog)
                .setTitle(title)
                .setMessage(buildHint)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new YMKUpgradeNoticeEvent(page, YMKUpgradeNoticeEvent.Operation.upgrade, count).send();
                        DownloadHelper.openAppStore(activity);
                    }
                });

        // Only optional upgrades get a cancel button; a forced one is made non-cancelable here and
        // again on the dialog.
        if (!info.forceUpgrade) {
            builder = builder.setNegativeButton(R.string.star_dialog_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new YMKUpgradeNoticeEvent(page, YMKUpgradeNoticeEvent.Operation.cancel, count).send();
                    if (negativeCallback != null) {
                        negativeCallback.run();
                    }
                }
            });
        } else {
            builder.setCancelable(false);
        }

        AlertDialog dialog = builder.create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                // Every dismissal, by any button, records the time from which shouldShowUpgrade
                // measures its one-day gap.
                PreferenceHelper.setLastUpgradePromptTime(System.currentTimeMillis());
                if (dismissCallback != null) {
                    dismissCallback.run();
                }
            }
        });

        dialog.setCancelable(!info.forceUpgrade);

        dialog.show();

        new YMKUpgradeNoticeEvent(page, YMKUpgradeNoticeEvent.Operation.show, count).send();

        return dialog;
    }

    public static void setUpgradeInfo(final InitResponse.UpgradeInfo info) {
        upgradeInfo = info;
    }

    private static boolean shouldShowUpgrade() {
        // Only Google store builds with valid upgrade info are prompted.
        if (StoreProvider.CURRENT != StoreProvider.Google || upgradeInfo == null || !upgradeInfo.isValid()) {
            return false;
        }

        // A forced upgrade skips the count and time limits.
        if (upgradeInfo.forceUpgrade) {
            return true;
        }

        // Once the prompt count reaches 2, optional upgrades are no longer offered.
        if (PreferenceHelper.getUpgradePromptCount() >= 2) {
            return false;
        }

        long lastPromptTime = PreferenceHelper.getLastUpgradePromptTime();
        // Example: a prompt dismissed 20 hours ago blocks another one; after 25 hours the prompt
        // may show again.
        return System.currentTimeMillis() - lastPromptTime >= TimeUnit.DAYS.toMillis(1);
    }
}
