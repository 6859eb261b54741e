/*
 * Overrides the library editor's preview step so that it opens Y4BPreviewFeedbackActivity, where
 * the report is sent. The config, description, email, preview resource and one-on-one flag are
 * passed as intent extras under fixed keys, and the preview is started for result.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.net.Uri;

import com.cyberlink.beautycircle.controller.activity.EditFeedbackActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.perfectcorp.model.Model;

import java.util.ArrayList;

public final class Y4BEditFeedbackActivity extends EditFeedbackActivity {
    @Override
    protected void openPreviewFeedback(int feedBackTypeIndex,
                     NetworkFeedback.FeedbackConfig feedbackConfig,
                     String feedbackDesc,
                     String feedbackEmail,
                     ArrayList<Uri> imagePath,
                     int feedbackPreviewRes,
                     boolean isOneOnOneFeedback) {
        Intent intent = new Intent();
        intent.setClass(this, Y4BPreviewFeedbackActivity.class)
                .putExtra("FeedbackConfig", feedbackConfig)
                .putExtra("FeedbackDesc", feedbackDesc)
                .putExtra("FeedbackEmail", feedbackEmail)
                .putExtra("feedbackPreviewRes", feedbackPreviewRes)
                .putExtra("IsOneOnOne", isOneOnOneFeedback);

        // Image URIs are passed as a JSON string built by Model.toJson. When imagePath is null the
        // FeedbackImage extra is left out entirely.
        if (imagePath != null)
            intent.putExtra("FeedbackImage", Model.toJson(imagePath).toString());


        startActivityForResult(intent, 48160);
    }
}
