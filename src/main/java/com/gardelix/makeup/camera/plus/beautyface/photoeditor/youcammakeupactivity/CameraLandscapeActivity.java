/*
 * The camera screen, with landscape orientation requested after CameraActivity's own onCreate has
 * run.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * The makeup camera held in landscape, which the live demo starts by itself from the launcher.
 */
public class CameraLandscapeActivity extends CameraActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
}
