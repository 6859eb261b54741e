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

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.BCRegistrationUtils;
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
        for (int i = 0; i < 4; i++) {
            BCRegistrationUtils.runAfterLogin(store, download, BCRegistrationUtils.Condition.DOWNLOAD_LOOK);
        }
        assertEquals(4, downloads.get());
        assertEquals(null, shadowOf(store).getNextStartedActivity());

        BCRegistrationUtils.runAfterLogin(store, download, BCRegistrationUtils.Condition.DOWNLOAD_LOOK);
        assertEquals(4, downloads.get());
        Intent toRegister = shadowOf(store).getNextStartedActivity();
        assertEquals(BCRegisterActivity.class.getName(), toRegister.getComponent().getClassName());

        BCRegisterActivity register = Robolectric.buildActivity(BCRegisterActivity.class, toRegister).setup().get();
        assertEquals(View.VISIBLE, register.findViewById(R.id.bc_fb_login_panel).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.bc_wechat_login_panel).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.bc_weibo_login_panel).getVisibility());

        register.findViewById(R.id.bc_fb_more).performClick();
        Dialog others = ShadowDialog.getLatestDialog();
        assertTrue(others.isShowing());
        others.dismiss();

        register.onActivityResult(48144, 48256, new Intent());
        ShadowLooper.idleMainLooper();
        assertEquals(5, downloads.get());
        assertTrue(register.isFinishing());
    }

    @Test
    public void backOnSignUpClosesItWithoutRunningTheAction() {
        BCRegisterActivity register = Robolectric.buildActivity(BCRegisterActivity.class).setup().get();
        register.findViewById(R.id.bcRegisterBackBtn).performClick();
        assertTrue(register.isFinishing());
    }

    @Test
    public void tutorialShowsThreePagesAndSkipConfirmedOpensTheLauncher() {
        OpeningTutorialActivity tutorial = Robolectric.buildActivity(OpeningTutorialActivity.class).setup().get();
        LinearLayout dots = tutorial.findViewById(R.id.bc_view_indicator);
        assertEquals(3, dots.getChildCount());
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorialSkipBtn).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.bc_have_an_account).getVisibility());
        assertEquals(View.GONE, tutorial.findViewById(R.id.bc_wechat_login_panel).getVisibility());

        tutorial.findViewById(R.id.tutorialSkipBtn).performClick();
        Dialog skip = ShadowDialog.getLatestDialog();
        assertNotNull(skip);
        View content = skip.getWindow().getDecorView();
        assertNotNull(findText(content, tutorial.getString(R.string.tutorial_dialog_skip_login)));
        assertFalse(tutorial.isFinishing());

        findText(content, tutorial.getString(R.string.tutorial_skip)).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
        assertTrue(AppContext.getContext().getSharedPreferences("QuickLaunchPreference", Context.MODE_PRIVATE)
                .getBoolean("TUTORIAL_SHOWN", false));
    }
}
