package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import android.support.v7.app.AppCompatActivity;

/**
 * The support-library activity the app's activities are built on.
 */
public class BaseCompatActivity extends AppCompatActivity {
}
