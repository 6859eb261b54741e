/*
 * On leaving, answers the calling app with a content uri built from the image id that
 * StatusManager currently holds, then runs the editor's normal back handling.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.ContentUris;
import android.content.Intent;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;

/**
 * The photo editor opened for an outside app's pick (the picker forwards the caller's result
 * here). Leaving it hands the picked photo's media-store uri back to the caller.
 */
public class EditViewActivityForIntent extends EditViewActivity {

    @Override
    protected void performBack() {
        // The uri is the images collection uri with the current image id appended; the read flag
        // lets the receiving app open it.
        setResult(RESULT_OK, new Intent()
                .setData(ContentUris.withAppendedId(MediaHelper.imagesUri, StatusManager.getInstance().getImageId()))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        super.performBack();
    }
}
