/*
 * Robolectric tests of two flows: the sign-up gate that BCRegistrationUtils.runAfterLogin puts in
 * front of a look download, and the first-start tutorial that the splash screen opens. The first
 * test passes one counting Runnable to runAfterLogin five times, then builds the register page
 * from the intent it started and delivers an activity result to it, checking that the held action
 * runs only then. The tutorial test depends on its order: it marks the tutorial shown through a
 * preference so that a later start() leads to the launcher, then brings the tutorial back through
 * TestConfigHelper and a stored account, and undoes both in finally. The helpers findText and
 * start are shared by the tests.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.BCRegistrationUtils;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RegisterAndTutorialJobTest {

    /**
     * Depth-first search that returns the first TextView whose text has the same characters as
     * text, so styled text still matches. Children are tried in index order, the first hit ends
     * the walk, and null means no view matched.
     */
    private static TextView findText(View view, CharSequence text) {
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void fifthLookDownloadAsksSignedOutUserToSignUpAndRunsTheActionAfterSignIn() {
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger downloads = new AtomicInteger();
        Runnable download = downloads::incrementAndGet;
        // The test expects the first four calls to run the action at once and start no page; only
        // the fifth call, below, is held back.
        for (int i = 0; i < 4; i++) {
            BCRegistrationUtils.runAfterLogin(store, download, BCRegistrationUtils.Condition.DOWNLOAD_LOOK);
        }
        assertEquals(4, downloads.get());
        assertEquals(null, shadowOf(store).getNextStartedActivity());

        // On the fifth call the counter stays at 4, so the action is not run, and the page started
        // is BCRegisterActivity.
        BCRegistrationUtils.runAfterLogin(store, download, BCRegistrationUtils.Condition.DOWNLOAD_LOOK);
        assertEquals(4, downloads.get());
        Intent toRegister = shadowOf(store).getNextStartedActivity();
        assertEquals(BCRegisterActivity.class.getName(), toRegister.getComponent().getClassName());

        // The page is built from the intent that runAfterLogin started, so it gets whatever extras
        // were put on that intent.
        BCRegisterActivity register = Robolectric.buildActivity(BCRegisterActivity.class, toRegister).setup().get();
        // Only the bc_fb provider panel is visible; the bc_wechat and bc_weibo panels are GONE, so
        // their buttons are not shown either.
        assertEquals(View.VISIBLE, register.findViewById(R.id.bc_fb_login_panel).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.bc_wechat_login_panel).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.bc_weibo_login_panel).getVisibility());
        // Hiding a provider's panel hides its buttons; the shown ones carry their words.
        assertTrue(register.findViewById(R.id.bc_fb_login).isShown());
        assertFalse(register.findViewById(R.id.bc_wechat_login).isShown());
        assertFalse(register.findViewById(R.id.bc_weibo_more).isShown());
        // The cast requires each of these ids to be a TextView, and each must have non-empty text.
        for (int id : new int[]{R.id.bc_email_login, R.id.bc_fb_login, R.id.bc_fb_more, R.id.bc_have_an_account, R.id.bcRegisterBackBtn}) {
            assertFalse(((TextView) register.findViewById(id)).getText().toString().isEmpty());
        }

        // bc_fb_more opens a dialog. It is dismissed so that it does not stay showing while the
        // rest of the test runs.
        register.findViewById(R.id.bc_fb_more).performClick();
        Dialog others = ShadowDialog.getLatestDialog();
        assertTrue(others.isShowing());
        others.dismiss();

        // Delivering this request and result pair makes the page run the held action once and
        // finish, taking the count from 4 to 5. Idling the main looper first lets posted work run
        // before the asserts.
        register.onActivityResult(48144, 48256, new Intent());
        ShadowLooper.idleMainLooper();
        assertEquals(5, downloads.get());
        assertTrue(register.isFinishing());
    }

    @Test
    public void backOnSignUpClosesItWithoutRunningTheAction() {
        // Built without an intent, so no action is waiting; back only finishes the page.
        BCRegisterActivity register = Robolectric.buildActivity(BCRegisterActivity.class).setup().get();
        register.findViewById(R.id.bcRegisterBackBtn).performClick();
        assertTrue(register.isFinishing());
    }

    /**
     * Builds a new SplashActivity, drains the main looper so that its posted navigation runs, and
     * returns the intent it started. Each call uses a fresh splash, so the result reflects the
     * stored tutorial flag at the time of the call.
     */
    private static Intent start() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsTheTutorialUntilItEndsAtTheLauncher() {
        Intent first = start();
        assertEquals(OpeningTutorialActivity.class.getName(), first.getComponent().getClassName());
        OpeningTutorialActivity tutorial = Robolectric.buildActivity(OpeningTutorialActivity.class, first).setup().get();
        LinearLayout dots = tutorial.findViewById(R.id.bc_view_indicator);
        // The indicator holds three child views and is visible on a first start.
        assertEquals(3, dots.getChildCount());
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorialSkipBtn).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.bc_have_an_account).getVisibility());
        assertEquals(View.GONE, tutorial.findViewById(R.id.bc_wechat_login_panel).getVisibility());
        // Finds the cloud album title by its string and checks the sibling at index 1 of its
        // parent, which must show empty text. This throws if the title is missing.
        TextView cloudTitle = findText(tutorial.getWindow().getDecorView(), tutorial.getString(R.string.tutorial_title_cloud_album));
        assertEquals("", ((TextView) ((ViewGroup) cloudTitle.getParent()).getChildAt(1)).getText().toString());

        // Skip asks first; signing in from the tutorial ends it at the launcher and marks it shown.
        tutorial.findViewById(R.id.tutorialSkipBtn).performClick();
        // Skip shows a dialog with the tutorial_dialog_skip_login text instead of closing the
        // tutorial, so after the dialog is dismissed the tutorial is still open.
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), tutorial.getString(R.string.tutorial_dialog_skip_login)));
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(tutorial.isFinishing());
        tutorial.onActivityResult(48144, 48256, new Intent());
        ShadowLooper.idleMainLooper();
        assertEquals(LauncherActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
        // The flag is TUTORIAL_SHOWN in the QuickLaunchPreference file. Once it is true, start()
        // leads to the launcher, as the next line checks.
        assertTrue(AppContext.getContext().getSharedPreferences("QuickLaunchPreference", Context.MODE_PRIVATE)
                .getBoolean("TUTORIAL_SHOWN", false));
        assertEquals(LauncherActivity.class.getName(), start().getComponent().getClassName());

        // The test setting brings it back; a signed-in user gets started straight to the launcher.
        TestConfigHelper.getInstance().setForceEnableOpeningTutorial(true);
        // Both the test setting and the account are process-wide, so finally clears the account
        // and the flag again and later tests see a signed-out user and the normal tutorial rule.
        AccountManager.setAccountInfo("token", new UserInfo(), null, false).execute();
        try {
            // Because the setting is forced, start() gives the tutorial intent again even though
            // TUTORIAL_SHOWN is true.
            OpeningTutorialActivity forced = Robolectric.buildActivity(OpeningTutorialActivity.class, start()).setup().get();
            View getStarted = forced.findViewById(R.id.getStartBtn);
            assertEquals(View.VISIBLE, getStarted.getVisibility());
            getStarted.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(LauncherActivity.class.getName(), shadowOf(forced).getNextStartedActivity().getComponent().getClassName());
            assertTrue(forced.isFinishing());
        } finally {
            AccountManager.setAccountInfo(null, null, null, false).execute();
            TestConfigHelper.getInstance().setForceEnableOpeningTutorial(false);
        }
    }
}
