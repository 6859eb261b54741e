/*
 * Adds feedbackButtonListener, which opens this app's Y4BEditFeedbackActivity for result instead
 * of the library editor. It passes the global feedback config under the FeedbackConfig extra, with
 * its attachments set to an empty list. When no config is available it shows a toast and opens
 * nothing.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.view.View;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.pf.common.utility.Toaster;

import java.util.Collections;

abstract class BaseFeedbackEntryActivity extends BaseFeedbackActivity {
    final View.OnClickListener feedbackButtonListener = this::startEditFeedback;

    private void startEditFeedback(final View v) {
        NetworkFeedback.FeedbackConfig config = Globals.getFeedbackConfig();
        if (config == null) {
            Toaster.show("Can't not get application context, failed to enter feedback page");
            return;
        }
        config.attachmentPath = Collections.emptyList();


        Intent intent = new Intent().setClass(BaseFeedbackEntryActivity.this, Y4BEditFeedbackActivity.class)
                .putExtra("FeedbackConfig", config);
        BaseFeedbackEntryActivity.this.startActivityForResult(intent, 48159);
    }
}
