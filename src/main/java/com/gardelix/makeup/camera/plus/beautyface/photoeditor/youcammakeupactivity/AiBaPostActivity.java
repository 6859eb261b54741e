/*
 * Reuses the inherited post screen but hides the general bottom bar once the parent's onCreate has
 * run. If the layout has no such view, the screen is left unchanged.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.os.Bundle;
import android.view.View;

import com.cyberlink.beautycircle.controller.activity.PostActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

public final class AiBaPostActivity extends PostActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View bottomBar = findViewById(R.id.general_bottom_bar);
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
    }
}
