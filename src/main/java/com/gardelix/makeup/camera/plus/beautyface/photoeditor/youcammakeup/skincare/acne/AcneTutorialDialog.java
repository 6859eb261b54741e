/*
 * Shows the acne camera tutorial: two image views play animations from the left and right popup
 * folders under the downloaded acne animation folder, and the start button dismisses the dialog.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.AcneCameraCtrl;

import w.dialogs.BaseDialog;

public class AcneTutorialDialog extends BaseDialog {
    /**
     * Both paths are built once, when the class loads, from the folder DownloadFolderHelper
     * returns at that moment.
     */
    private final static String leftPopupPath = DownloadFolderHelper.getAcneAnimationFolder() + "/popup/left";
    private final static String rightPopupPath = DownloadFolderHelper.getAcneAnimationFolder() + "/popup/right";
    private View getStartButton;
    private ImageView leftAnimationView, rightAnimationView;
    public AcneTutorialDialog(Activity activity) { super(activity, R.layout.dialog_acne_cam_tutorial); }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound first because playAnimation is given the image views.
        bindViews();

        // Both sides start with the same arguments; only the view and the folder differ.
        AcneCameraCtrl.playAnimation(leftAnimationView, leftPopupPath, false, 250);
        AcneCameraCtrl.playAnimation(rightAnimationView, rightPopupPath, false, 250);
    }

    private void bindViews() {
        getStartButton = findViewById(R.id.acneGetStartBtn);
        getStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) { dismiss(); }
        });
        leftAnimationView = (ImageView) findViewById(R.id.leftAnimation);
        rightAnimationView = (ImageView) findViewById(R.id.rightAnimation);
    }
}
