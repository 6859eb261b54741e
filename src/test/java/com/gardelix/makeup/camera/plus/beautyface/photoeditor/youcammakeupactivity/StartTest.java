/*
 * Walks a cold start through the real screens under Robolectric. The launch activity is set up,
 * the main looper is drained, and each started intent is taken from the activity's shadow to build
 * the next screen. The tutorial's skip is confirmed through its dialog, and the launcher's visible
 * view tree is printed. The camera tile's click must then start the camera activity. The helpers
 * walk view trees depth-first: one clicks the first text view whose text matches, and one prints
 * every shown view with its resource name and text.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Starts the program the way Android does: the application, then the manifest's launcher
 * activity (created, started, resumed, visible), then the opening tutorial it opens at a first
 * start, then the launcher the tutorial leads to, and prints what the screen shows. The network goes to this machine (ymk.server.url, set in the pom).
 * The launcher's result card, which follows a photo saved on the result page, is in SaveAndShareJobTest.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startOpensTheLauncherAndItsCameraTile() throws Exception {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // Called before the first activity is built, so the guard is in place for everything the
        // start runs.
        LiveCameraJobTest.guardPackageCheckExit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Drains the main looper so anything the launch screen posted, including its hand-off to
        // the next screen, runs before the started intent is read.
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns, so each screen's hand-off can be
        // read only once.
        Intent first = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the launch screen opens the next screen", first);
        assertEquals("a first start opens the tutorial", OpeningTutorialActivity.class.getName(), first.getComponent().getClassName());

        // A new user (signed out) skips the tutorial; confirming the skip opens the launcher.
        Activity tutorial = Robolectric.buildActivity(OpeningTutorialActivity.class, first).setup().get();
        // The skip button only opens a confirmation dialog; the dialog's own skip text is what
        // starts the launcher.
        tutorial.findViewById(R.id.tutorialSkipBtn).performClick();
        // True only if a view with that exact text was found and had a click listener to run.
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), tutorial.getString(R.string.tutorial_skip)));
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());

        // Built from the tutorial's intent, so any extras the tutorial put on it reach the
        // launcher.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        View root = launcher.getWindow().getDecorView();
        System.out.println("Screen: " + launcher.getClass().getSimpleName());
        print(root, "  ");
        View camera = root.findViewById(R.id.launcherMakeupCamBtn);
        assertTrue("the camera tile shows", isShown(camera));
        // Granted on the application's shadow before the click, so permission checks on the camera
        // path report them as held.
        shadowOf(launcher.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO);
        camera.performClick();
        ShadowLooper.idleMainLooper();
        Intent cam = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the camera tile opens the camera", cam);
        assertEquals(CameraActivity.class.getName(), cam.getComponent().getClassName());
    }

    /**
     * Searches depth-first for a TextView whose text equals text, and returns performClick's
     * result. That result is true only when the view had a listener; the method returns false when
     * nothing matches. A match whose click returns false does not end the search, because the
     * parent loop goes on to its later children. The loop condition also skips views that are not
     * groups.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isShown(View view) {
        // Null-safe, so a missing id fails the assertion with its message instead of a
        // NullPointerException.
        return view != null && view.isShown();
    }

    /**
     * Prints view and its shown descendants, two spaces deeper per level. A hidden view is skipped
     * together with its whole subtree, which matches isShown being false under a hidden ancestor.
     */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        // Resource ids carry their package in the top byte. A zero top byte marks a generated id
        // with no resource entry, and getResourceEntryName would throw on it.
        String id = view.getId() == View.NO_ID || view.getId() >>> 24 == 0 ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
