package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {

    private static ViewGroup form(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(0);
    }

    @Test
    public void feedbackGoesFromSettingsThroughEditorAndPreviewToASendThatFailsWithoutServer() throws Exception {
        ConsultationSettingActivity settings = Robolectric.buildActivity(ConsultationSettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_send_feedback).performClick();

        ShadowActivity.IntentForResult toEditor = shadowOf(settings).getNextStartedActivityForResult();
        assertNotNull(toEditor);
        assertEquals(Y4BEditFeedbackActivity.class.getName(), toEditor.intent.getComponent().getClassName());
        assertEquals(48159, toEditor.requestCode);
        NetworkFeedback.FeedbackConfig config = (NetworkFeedback.FeedbackConfig) toEditor.intent.getSerializableExtra("FeedbackConfig");
        assertEquals(settings.getPackageName(), config.product);
        assertTrue(config.attachmentPath.isEmpty());

        Y4BEditFeedbackActivity editor = Robolectric.buildActivity(Y4BEditFeedbackActivity.class, toEditor.intent).setup().get();
        ViewGroup editForm = form(editor);
        ((EditText) editForm.getChildAt(0)).setText("The lipstick colour <looks> wrong");
        ((EditText) editForm.getChildAt(1)).setText("user@example.org");
        editForm.getChildAt(2).performClick();

        ShadowActivity.IntentForResult toPreview = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Y4BPreviewFeedbackActivity.class.getName(), toPreview.intent.getComponent().getClassName());
        assertEquals(48160, toPreview.requestCode);
        assertEquals("The lipstick colour <looks> wrong", toPreview.intent.getStringExtra("FeedbackDesc"));
        assertEquals("user@example.org", toPreview.intent.getStringExtra("FeedbackEmail"));
        assertFalse(toPreview.intent.hasExtra("FeedbackImage"));

        Y4BPreviewFeedbackActivity preview = Robolectric.buildActivity(Y4BPreviewFeedbackActivity.class, toPreview.intent).setup().get();
        ((Button) form(preview).getChildAt(1)).performClick();

        String expected = preview.getString(R.string.bc_feedback_message_send_fail);
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        assertFalse(preview.isFinishing());
    }
}
