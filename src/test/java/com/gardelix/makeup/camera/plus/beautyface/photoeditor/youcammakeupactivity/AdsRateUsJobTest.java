/*
 * Starts the launcher with a request to show rate-us on the discovery tab, then idles the main
 * looper so the rate-us dialog comes up. It counts "Admob requested" log lines to check that the
 * dialog alone builds the ad class. It then finds the rate button by its localized text, clicks
 * it, and checks the store intent, the dialog closing, the logged rating event and the stored
 * click flag. Last, a back press with no ad loaded must finish the launcher without a leave-app ad
 * dialog.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyberlink.uma.UMA;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.RateUsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Ads never load, so the launcher goes on without one; the rate-us card that the camera
 * asks the launcher to show builds the app's ad class and opens the store page of the app. The ad
 * class's package check stays in force: the test runs inside its 100 ms window.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsRateUsJobTest {

    @Test
    public void rateUsOpensTheStoreAndNoAdIsShown() {
        // Set before the launcher is built, so the frames its launch schedules already use the 1
        // ms delay.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // Called before the activity exists, so it is in place for the whole launch.
        LiveCameraJobTest.guardPackageCheckExit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra("DISPLAY_RATE_US", true)
                .putExtra("TabPage", MainActivity.TabPage.DISCOVERY);
        // setup() runs create, start and resume; the idle that follows drains work posted during
        // the launch, including any posted task that shows the dialog.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("rate-us dialog shown", dialog instanceof RateUsDialog);
        int adClasses = 0;
        // Only an exact "Admob requested" message counts; other messages under the same tag add 0.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Admob")) {
            adClasses += "Admob requested".equals(item.msg) ? 1 : 0;
        }
        // The discovery tab holds no launcher tiles: only the dialog builds the ad class.
        assertEquals("the rate-us dialog builds the ad class", 1, adClasses);
        assertTrue(dialog.isShowing());
        String rateText = activity.getString(R.string.your_rating);
        // The search starts at the dialog window's decor view because the button belongs to the
        // dialog's window, not the activity's.
        Button rate = findButton(dialog.getWindow().getDecorView(), rateText);
        assertNotNull("rate button", rate);

        rate.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity removes the intent it returns, so a second call would give the
        // next one or null.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertNotNull("store opened", store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        Uri uri = store.getData();
        assertEquals("market", uri.getScheme());
        // The market URI's id query parameter must equal the running package name, so the store
        // opens on this app.
        assertEquals(activity.getPackageName(), uri.getQueryParameter("id"));
        assertFalse("dialog closed", dialog.isShowing());
        boolean rated = false;
        for (String event : UMA.getLoggedEvents()) {
            // All three conditions must hold on one event string; the |= keeps rated true once any
            // event has matched.
            rated |= event.startsWith("YMK_Rating_Card {") && event.contains("operation=rate") && event.contains("ver=2");
        }
        assertTrue("rating event recorded: " + UMA.getLoggedEvents(), rated);
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("YMK_Preference", 0);
        assertTrue("rate-us click stored", prefs.getBoolean("RATE_US_CLICKED", false));

        // Back on the launcher: no ad is loaded, so no leave-app ad shows and the app closes.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog stays the closed rate-us dialog unless another was shown after it, and
        // instanceof is false for null.
        assertFalse(ShadowDialog.getLatestDialog() instanceof w.dialogs.LeaveAdPresentDialog);
        assertTrue("launcher closed", activity.isFinishing());
    }

    /**
     * Depth-first search that returns the first Button whose text matches, in child order, or null
     * when none does; contentEquals compares the text as a CharSequence, so styled text still
     * matches.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button b = findButton(group.getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
