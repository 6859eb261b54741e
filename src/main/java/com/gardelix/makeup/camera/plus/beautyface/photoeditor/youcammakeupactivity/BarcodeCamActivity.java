/*
 * Hosts a CameraFragment in the cameraLayout container, but only after camera permission is
 * granted. onCreate asks for permission with fragment creation as the grant action. onNewIntent
 * asks again with no action, so the fragment already present is kept. In both cases a denial
 * finishes the activity, and a grant first asks CameraCtrl to turn on GPS for the same request.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.PermissionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraFragment;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.permission.PermissionRequest.PermissionCallback;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;

public class BarcodeCamActivity extends BaseFragmentActivity {

    /**
     * Stays null until permission has been granted once in the onCreate path, which is why
     * releaseCamera checks for null.
     */
    private CameraFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debug("BarcodeCamActivity", "onCreate");
        setContentView(R.layout.activity_barcode);
        requestCameraPermission(this::createCameraFragment);

    }

    private void createCameraFragment() {
        this.cameraFragment = new CameraFragment();
        // commitAllowingStateLoss lets the replace go through even if the permission callback
        // arrives after the activity state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.cameraLayout, cameraFragment).commitAllowingStateLoss();
    }

    public void releaseCamera() {
        if (cameraFragment != null)
            cameraFragment.releaseCamera();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.debug("BarcodeCamActivity", "onNewIntent");
        super.onNewIntent(intent);

        // Passing null checks permission again without building a second fragment. setIntent then
        // makes later getIntent() calls return this new intent instead of the launching one.
        requestCameraPermission(null);
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.verbose("BarcodeCamActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestCameraPermission(final Runnable onGranted) {
        final PermissionRequest cameraPermissionRequest = buildPermissionRequest().build();
        // The callback is bound to the same request object that is passed to CameraCtrl on grant.
        // A denial always finishes the activity, whichever path made the request.
        PermissionCallback callback = new PermissionCallback(cameraPermissionRequest) {
            @Override
            public void onPermissionGranted() {
                CameraCtrl.turnOnGpsWhenPermissionGranted(BarcodeCamActivity.this, cameraPermissionRequest);
                if (onGranted != null)
                    onGranted.run();
            }

            @Override
            public void onPermissionDenied() {
                finish();
            }
        };
        // Errors on the permission stream go to the shared RxSchedulers.ERROR_CONSUMER, so neither
        // the grant branch nor the deny branch runs for them.
        cameraPermissionRequest.requestPermissions().subscribe(callback, RxSchedulers.ERROR_CONSUMER);
    }

    private PermissionRequest.PermissionRequestBuilder buildPermissionRequest() {
        // Required and optional permissions both come from CameraCtrl. permission_camera_fail is
        // the dialog message, and the builder's target activity is set to
        // PromotionWebViewerActivity.
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail).setRequiredPermissions(CameraCtrl.getRequiredPermissions()).setOptionalPermissions(CameraCtrl.getOptionalPermissions()).setTargetActivity(PromotionWebViewerActivity.class);
    }

}
