// Replaces the BeautyCircle feedback preview: builds the feedback report and hands it to sendFeedback.
package com.cyberlink.beautycircle.controller.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.perfectcorp.model.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PreviewFeedbackActivity extends BaseActivity {
    private ProgressDialog progressDialog;

    public static final class ExportOptions {
        final boolean forExport;

        ExportOptions(Builder builder) {
            forExport = builder.forExport;
        }

        public static final class Builder {
            private boolean forExport;

            public Builder setForExport(boolean forExport) {
                this.forExport = forExport;
                return this;
            }

            public ExportOptions build() {
                return new ExportOptions(this);
            }
        }
    }

    /** The report for the given config: device facts plus the config's attachments (paths or file Uris). */
    public static NetworkFeedback.FeedbackReport buildFeedback(ExportOptions options, NetworkFeedback.FeedbackConfig config) {
        if (config == null) {
            return null;
        }
        NetworkFeedback.FeedbackReport report = new NetworkFeedback.FeedbackReport();
        report.product = config.product;
        report.version = config.version;
        report.umaId = config.umaId;
        report.sr = config.sr;
        report.codeName = config.codeName;
        report.language = Locale.getDefault().toString();
        report.timeZone = TimeZone.getDefault().getID();
        report.vendor = Build.MANUFACTURER;
        report.model = Build.MODEL;
        report.rooted = false;
        if (config.attachmentPath != null) {
            for (Object path : config.attachmentPath) {
                if (path != null) {
                    NetworkFile.AttachmentInfo info = new NetworkFile.AttachmentInfo();
                    Uri uri = Uri.parse(path.toString());
                    info.path = "file".equals(uri.getScheme()) ? uri.getPath() : path.toString();
                    info.name = uri.getLastPathSegment();
                    report.attachments.add(info);
                }
            }
        }
        return report;
    }

    /** Shows the feedback text and a button that sends it. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView description = new TextView(this);
        description.setText(getIntent().getStringExtra("FeedbackDesc"));
        Button sendButton = new Button(this);
        sendButton.setText(android.R.string.ok);
        sendButton.setOnClickListener(v -> send());
        page.addView(description);
        page.addView(sendButton);
        setContentView(page);
    }

    /** Called with the finished report when the user sends the feedback. */
    protected void sendFeedback(String senderEmailAddress, NetworkFeedback.FeedbackReport feedback) {
    }

    /** Builds the report from this activity's intent and sends it. */
    protected void send() {
        Intent intent = getIntent();
        NetworkFeedback.FeedbackConfig config = (NetworkFeedback.FeedbackConfig) intent.getSerializableExtra("FeedbackConfig");
        if (config == null) {
            return;
        }
        List<String> images = Model.parseList(String.class, intent.getStringExtra("FeedbackImage"));
        config.attachmentPath = images != null ? new ArrayList<>(images) : new ArrayList<>();
        NetworkFeedback.FeedbackReport report = buildFeedback(new ExportOptions.Builder().build(), config);
        report.description = intent.getStringExtra("FeedbackDesc");
        report.email = intent.getStringExtra("FeedbackEmail");
        showProgressDialog();
        sendFeedback(report.email, report);
    }

    protected void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
