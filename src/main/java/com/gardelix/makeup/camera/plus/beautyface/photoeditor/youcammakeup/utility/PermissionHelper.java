package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.permission.PermissionRequest;

/**
 * Basic helper to config permission dialog
 */
public enum PermissionHelper {
    /**
     * No constants, so this enum only holds static helpers and can never be instantiated.
     */
    ;

    /**
     * Build the permission dialog.
     *
     * @param msgResId Description message of why need to ask the permission
     * @return builder with permission dialog
     */
    public static PermissionRequest.PermissionRequestBuilder buildPermissionDialog(
            final Activity context,
            final int msgResId) {
        // The caller still has to finish and run the returned builder; only the message and the
        // two button labels are set here.
        return PermissionRequest.builder(context)
                .setMessage(context.getString(msgResId))
                .setPositiveButtonText(context.getString(R.string.bc_button_go_to_app_setting))
                .setNegativeButtonText(context.getString(R.string.bc_button_go_to_leave));
    }

}
