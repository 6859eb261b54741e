/*
 * Runs an action at once or defers it until the user signs in. runAfterLogin lets the action
 * through when its Condition passes or an account exists. Otherwise it opens the registration
 * screen and parks the runnable in one static weak reference. runPendingAction must then be called
 * to run that runnable on the UI thread and clear it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.content.Context;
import android.content.Intent;

import com.cyberlink.beautycircle.controller.clflurry.ClFlurryTracker;
import com.cyberlink.beautycircle.controller.fragment.HoroscopeFragment;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.BCRegisterActivity;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.References;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Be used to launch @BCRegisterActivity and perform some operation after logged in
 *
 */
public class BCRegistrationUtils {

    /**
     * Conditions checked before executing an action. If the condition is satisfied the action runs
     * right away; otherwise a logged-in user runs it directly and a logged-out user is sent to the
     * BC registration activity first.
     */
    public enum Condition {

        DOWNLOAD_LOOK {
            @Override
            boolean isSatisfied() {
                // The counter is raised on every check, even when no login follows, so each call
                // to isSatisfied counts once more.
                PreferenceHelper.increaseInt("DOWNLOAD_TEMPLATE_COUNT_5.5.0", 0);
                // Passes unless consultation mode is off and the count is a multiple of 5; for
                // example a count of 10 requires login and 11 does not.
                return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()
                        || PreferenceHelper.getInt("DOWNLOAD_TEMPLATE_COUNT_5.5.0", 0) % 5 != 0;
            }
        },
        DAILY_HOROSCOPE {
            @Override
            boolean isSatisfied() {
                // Passes when the horoscope is unlocked or was last opened on another day, so only
                // a second opening within the same day needs login.
                return HoroscopeFragment.isHoroscopeUnlocked() || !DateUtils.isToday(new Date(HoroscopeFragment.getLastOpenTime()));
            }
        };

        abstract boolean isSatisfied();
    }

    private static Reference<Runnable> pendingRunnable = References.empty();

    public static void runAfterLogin(Context context, Runnable runnable, Condition condition) {
        if (!condition.isSatisfied()) {
            if (AccountManager.getAccountInfo() != null) {
                // user is logged in
                runnable.run();
            } else if (context != null) {
                ClFlurryTracker.sourceType = "look_store_popup";
                context.startActivity(new Intent(context, BCRegisterActivity.class));
                // Replaces any runnable parked earlier; with a null context nothing is parked and
                // nothing runs.
                pendingRunnable = new WeakReference<>(runnable);
            }
        } else {
            runnable.run();
        }
    }

    public static void runPendingAction() {
        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Runnable runnable = pendingRunnable.get();
                if (runnable != null) {
                    runnable.run();
                    pendingRunnable = References.empty();
                }
            }
        });
    }
}
