/*
 * Copies the launching intent's extras onto an intent for the consultation user screen and
 * finishes right away, so this activity doesn't stay on the back stack.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The beauty advisor's entry to consultations: it opens the consultation screen on the call tab
 * and finishes.
 */
public class BAChatMenuActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, VideoConsultationUserActivity.class).putExtras(getIntent()));
        finish();
    }
}
