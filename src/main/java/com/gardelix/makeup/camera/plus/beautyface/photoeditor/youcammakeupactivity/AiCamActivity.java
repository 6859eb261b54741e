/*
 * Hosts an AiCamFragment in cameraLayout only after the camera permissions are granted. Denying
 * them finishes the activity. A new intent re-runs the permission check without adding another
 * fragment. The back key and activity results are forwarded to the fragment once it exists, and
 * are otherwise ignored.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.PermissionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.AiCamFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;

public final class AiCamActivity extends BaseFragmentActivity {
    private AiCamFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state keeps earlier fragments from being restored, so
        // the camera fragment is only ever added by the permission callback.
        super.onCreate(null);
        Log.debug("AiCamActivity", "Create");
        setContentView(R.layout.activity_skin_care);
        requestPermissionThen(this::addCameraFragment);
    }

    private void addCameraFragment() {
        cameraFragment = new AiCamFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.cameraLayout, cameraFragment)
                .commitAllowingStateLoss();
    }

    private PermissionRequest.PermissionRequestBuilder createPermissionRequest() {
        // Combines CameraCtrl's required and optional permissions with a failure message about the
        // camera permission.
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
                .setRequiredPermissions(CameraCtrl.getRequiredPermissions())
                .setOptionalPermissions(CameraCtrl.getOptionalPermissions())
                .setTargetActivity(LauncherActivity.class);
    }

    @Override
    public void handleBackPressed() {
        // Until permission has added the fragment, back presses do nothing.
        if (cameraFragment != null) {
            cameraFragment.goBack();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.debug("AiCamActivity", "NewIntent");
        super.onNewIntent(intent);
        // A null action re-checks the permissions and the GPS step only, so no second fragment is
        // added.
        requestPermissionThen(null);
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.verbose("AiCamActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded by hand so the fragment sees every request code.
        if (cameraFragment != null) {
            cameraFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void requestPermissionThen(Runnable onGranted) {
        final PermissionRequest permissionRequest = createPermissionRequest().build();
        permissionRequest.requestPermissions().subscribe(new PermissionRequest.PermissionCallback(permissionRequest) {
            @Override
            public void onPermissionGranted() {
                // The GPS step runs before the follow-up action, on every grant.
                CameraCtrl.turnOnGpsWhenPermissionGranted(AiCamActivity.this, permissionRequest);
                if (onGranted != null) {
                    onGranted.run();
                }
            }

            @Override
            public void onPermissionDenied() {
                AiCamActivity.this.finish();
            }
        }, RxSchedulers.ERROR_CONSUMER);
    }
}
