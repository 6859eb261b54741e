/*
 * Camera screen that records "hairDyeCameraView" in the shared Globals instance as the paused
 * activity after the normal pause.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;

public class HairCameraActivity extends CameraActivity
{
    @Override
    protected void onPause() {
        super.onPause();
        Globals.getInstance().setPausedActivityName("hairDyeCameraView");
    }
}
