// Replaces the BeautyCircle feedback editor: the base whose preview step the app's editor overrides.
package com.cyberlink.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;

import java.util.ArrayList;

public class EditFeedbackActivity extends BaseActivity {
    private EditText descriptionView;
    private EditText emailView;

    /** A form for the feedback text and e-mail, and a button to preview it. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        descriptionView = new EditText(this);
        emailView = new EditText(this);
        Button preview = new Button(this);
        preview.setText(android.R.string.ok);
        preview.setOnClickListener(v -> openPreviewFeedback(0,
                (NetworkFeedback.FeedbackConfig) getIntent().getSerializableExtra("FeedbackConfig"),
                descriptionView.getText().toString(), emailView.getText().toString(), null, 0, false));
        form.addView(descriptionView);
        form.addView(emailView);
        form.addView(preview);
        setContentView(form);
    }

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
