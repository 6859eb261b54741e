package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 23: video call with a beauty advisor, call history. */
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationJobTest {

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void advisorPageOfASignedOutUserReportsTheUnreachableBrandServer() throws Exception {
        VideoConsultationUserActivity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().get();
        assertEquals("signed out: no balance or rating bar", View.GONE, activity.findViewById(R.id.balanceArea).getVisibility());

        String error = activity.getString(R.string.more_error);
        Dialog shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && texts(latest.getWindow().getDecorView()).contains(error)) {
                shown = latest;
            }
            Thread.sleep(50);
        }
        assertNotNull("the brand list can't load: an error dialog shows", shown);
    }

    @Test
    public void callScreenOpenedColdGoesThroughTheSplashAndClosesWithoutAMeeting() {
        Intent call = new Intent(RuntimeEnvironment.getApplication(), VideoConsultationActivity.class);
        Intent splash = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("SPLASH_NEXT_INTENT", call);
        SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        Intent next = shadowOf(splashActivity).getNextStartedActivity();
        assertEquals(VideoConsultationActivity.class.getName(), next.getComponent().getClassName());

        // An activity that finishes in onCreate is not started or resumed.
        VideoConsultationActivity activity = Robolectric.buildActivity(VideoConsultationActivity.class, next).create().get();
        assertTrue("no meeting to join: the call screen closes", activity.isFinishing());
    }

    @Test
    public void callHistoryShowsTheListOfCalls() {
        CallingHistoryActivity activity = Robolectric.buildActivity(CallingHistoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View list = activity.findViewById(R.id.bc_flexible_recyclerview);
        assertNotNull(list);
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
