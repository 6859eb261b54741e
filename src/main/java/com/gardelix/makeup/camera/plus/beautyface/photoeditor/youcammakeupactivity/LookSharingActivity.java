/*
 * Does all its work in onCreate and shows no screen of its own: it either finishes at once or
 * starts the chooser and then finishes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

/**
 * Shares a look (extra "Guid") from its detail page: hands a link that opens the look in the
 * app to the system share sheet, then closes.
 */
public class LookSharingActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String lookGuid = getIntent().getStringExtra("Guid");
        // A missing or empty Guid closes the screen without sharing anything.
        if (TextUtils.isEmpty(lookGuid)) {
            finish();
            return;
        }
        // Uri.Builder encodes the query values. For Guid abc the link reads
        // <appscheme>://<host_makeupcam>?Type=Look&Guid=abc, where the parts in angle brackets
        // come from string resources.
        Uri link = new Uri.Builder()
                .scheme(getString(R.string.appscheme))
                .authority(getString(R.string.host_makeupcam))
                .appendQueryParameter("Type", "Look")
                .appendQueryParameter("Guid", lookGuid)
                .build();
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link.toString());
        // A null title makes the chooser use the system's default title, and the chooser stays
        // open after this activity finishes.
        startActivity(Intent.createChooser(share, null));
        finish();
    }
}
