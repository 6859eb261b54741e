// Replaces the BeautyCircle feedback editor: the base whose preview step the app's editor overrides.
package com.cyberlink.beautycircle.controller.activity;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class EditFeedbackActivity extends BaseActivity {
    private static final int REQUEST_PICK_IMAGES = 48161;

    private EditText descriptionView;
    private EditText emailView;
    private TextView attachmentsView;
    private final ArrayList<Uri> images = new ArrayList<>();

    /**
     * A form for the feedback text and e-mail, a button to preview it, and a button that adds
     * pictures from the system's image picker.
     */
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
                descriptionView.getText().toString(), emailView.getText().toString(),
                images.isEmpty() ? null : new ArrayList<>(images), 0, false));
        Button addPictures = new Button(this);
        addPictures.setText("Add pictures");
        addPictures.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQUEST_PICK_IMAGES));
        attachmentsView = new TextView(this);
        form.addView(descriptionView);
        form.addView(emailView);
        form.addView(preview);
        form.addView(addPictures);
        form.addView(attachmentsView);
        setContentView(form);
    }

    /** Takes the pictures the picker returned: each is copied to a file the upload can read. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGES || resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<Uri> picked = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                picked.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        for (Uri uri : picked) {
            Uri file = toFile(uri);
            if (file != null) {
                images.add(file);
            }
        }
        StringBuilder names = new StringBuilder();
        for (Uri image : images) {
            names.append(image.getLastPathSegment()).append('\n');
        }
        attachmentsView.setText(names.toString().trim());
    }

    /** A file Uri as it is; other content copied under its name into the cache. Null if unreadable. */
    private Uri toFile(Uri uri) {
        if (uri == null || "file".equals(uri.getScheme())) {
            return uri;
        }
        File dir = new File(getCacheDir(), "feedback/" + images.size());
        String name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "image";
        File copy = new File(dir, name);
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null || !(dir.isDirectory() || dir.mkdirs())) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return Uri.fromFile(copy);
        } catch (IOException | SecurityException e) {
            return null;
        }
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
