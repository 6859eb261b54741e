/*
 * A Robolectric test that walks four screens in one run. It opens DataProcessingActivity with an
 * exclusive-mode id and no reachable server, then again with no id. It then drives AboutActivity's
 * rate prompt and LookHowToWebViewActivity's page load. The private helpers idle the main looper,
 * sleep briefly and search a window's view tree by text or by view class, so each step can find
 * and click views that the activities build.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.RateAppDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExclusiveModeJobTest {

    /**
     * Runs every task queued on Robolectric's paused main looper, so callbacks posted by clicks or
     * by background work are delivered before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A short real wait for work on background threads. */
    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so later code can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text matches;
     * comparing toString() forms means styled text still matches plain text, and null comes back
     * when nothing matches.
     */
    private static View findByText(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first walk as findByText but matches by class; the root itself counts, and
     * subclasses of the type match too.
     */
    private static <T extends View> T findByType(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findByType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Exclusive mode without the server tells so and returns to the launcher; the rate prompt
     * shows once and opens the store; the how-to page loads its address.
     */
    @Test
    public void exclusiveModeRatePromptAndHowToPages() {
        DataProcessingActivity activity = Robolectric.buildActivity(DataProcessingActivity.class,
                new Intent().putExtra("EXCLUSIVE_MODE_ID", "brand-42")).setup().get();

        // The brand's items are asked of the server, which does not answer: the error shows.
        Dialog error = null;
        // Polls up to 250 rounds, each sleeping 20 ms when nothing is shown, so about 5 seconds
        // before giving up; the loop stops at the first dialog that is actually showing.
        for (int i = 0; i < 250 && error == null; i++) {
            idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing()) {
                error = latest;
            } else {
                pause();
            }
        }
        assertNotNull(error);
        View root = error.getWindow().getDecorView();
        // The decor view holds the dialog's whole layout, so the message and the button are both
        // reachable from it.
        assertNotNull(findByText(root, activity.getString(R.string.Message_Dialog_unsupported_deeplink)));
        findByText(root, activity.getString(R.string.dialog_Ok)).performClick();
        idle();
        // getNextStartedActivity also removes the intent from Robolectric's queue, so each started
        // activity is checked once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Without an id there is nothing to enter: the page closes at once.
        DataProcessingActivity empty = Robolectric.buildActivity(DataProcessingActivity.class,
                new Intent().putExtra("OTHER", "x")).setup().get();
        assertTrue(empty.isFinishing());
        assertNull(shadowOf(empty).getNextStartedActivity());

        AboutActivity page = Robolectric.buildActivity(AboutActivity.class, new Intent()).setup().get();
        page.showRatingDialog();
        // getLatestDialog returns the dialog created last, whether or not it is showing, hence the
        // separate isShowing check.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof RateAppDialog);
        assertTrue(prompt.isShowing());
        View promptRoot = prompt.getWindow().getDecorView();
        assertNotNull(findByText(promptRoot, page.getString(R.string.rating_prompt)));

        // Asked again on the same page: no second prompt.
        page.showRatingDialog();
        // assertSame proves that the second call created no new dialog, because a new one would
        // replace the latest.
        assertSame(prompt, ShadowDialog.getLatestDialog());

        View rate = findByText(promptRoot, page.getString(R.string.your_rating));
        assertNotNull(rate);
        rate.performClick();
        idle();
        Intent store = shadowOf(page).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The data string is passed as the failure message so a wrong store link shows up in the
        // test report.
        assertTrue(store.getDataString(), store.getDataString().contains(page.getPackageName()));

        LookHowToWebViewActivity howTo = Robolectric.buildActivity(LookHowToWebViewActivity.class,
                new Intent().putExtra("RedirectUrl", "example.com/howto?look=1").putExtra("Title", "How to")).setup().get();
        idle();
        WebView web = findByType(howTo.getWindow().getDecorView(), WebView.class);
        assertNotNull(web);
        assertEquals("http://example.com/howto?look=1", shadowOf(web).getLastLoadedUrl());
        assertNotNull(findByText(howTo.getWindow().getDecorView(), "How to"));
        // The same URL must also be recorded as the last web URL, which DeepLinkActivity keeps in
        // static state.
        assertEquals("http://example.com/howto?look=1",
                com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.getLastWebUrl());
    }
}
