/*
 * A PhotoQRCodeActivity variant for landscape-only use. After the parent's setup it locks
 * landscape when the brand requires it and wires the collage close button to open the consultation
 * deep link.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;

/**
 * Activity for landscape only app
 */
public class LandscapePhotoQRCodeActivity extends PhotoQRCodeActivity implements FeedbackMarker {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ConsultationModeUnit.getCurrentBrand().isLandscapeRequired()) {
            // set default orientation to landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // findViewById returns null when the current layout has no such view, and then nothing is
        // wired.
        View collageCloseButton = findViewById(R.id.collageCloseButton);
        if (collageCloseButton != null) {
            collageCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConsultationModeUnit.openConsultationDeepLink(LandscapePhotoQRCodeActivity.this);
                }
            });
            // The button is hidden right after wiring, so the deep-link handler only responds once
            // the button is made visible.
            collageCloseButton.setVisibility(View.GONE);
        }
    }
}
