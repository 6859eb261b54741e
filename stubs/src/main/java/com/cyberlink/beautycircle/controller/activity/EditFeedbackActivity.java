// Replaces the BeautyCircle feedback editor: the base whose preview step the app's editor overrides.
package com.cyberlink.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;

import java.util.ArrayList;

public class EditFeedbackActivity extends BaseActivity {
    /** Opens the preview of the feedback being written. */
    protected void openPreviewFeedback(int feedBackTypeIndex,
                                       NetworkFeedback.FeedbackConfig feedbackConfig,
                                       String feedbackDesc,
                                       String feedbackEmail,
                                       ArrayList<Uri> imagePath,
                                       int feedbackPreviewRes,
                                       boolean isOneOnOneFeedback) {
        Intent intent = new Intent(this, PreviewFeedbackActivity.class)
                .putExtra("FeedbackConfig", feedbackConfig)
                .putExtra("FeedbackDesc", feedbackDesc)
                .putExtra("FeedbackEmail", feedbackEmail)
                .putExtra("feedbackPreviewRes", feedbackPreviewRes)
                .putExtra("IsOneOnOne", isOneOnOneFeedback);
        startActivity(intent);
    }
}
