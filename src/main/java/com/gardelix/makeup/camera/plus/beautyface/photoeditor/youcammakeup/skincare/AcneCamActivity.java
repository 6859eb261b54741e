/*
 * Hosts the acne camera screen: once the app is initialized and launch-ready, it sets the layout,
 * asks for camera permissions and, only on grant, adds an AcneCamFragment into the camera
 * container. When setup is skipped, the overridden lifecycle and back handlers fall straight
 * through to the base class. Back presses and new intents go to the fragment once it exists, and a
 * denied permission finishes the activity.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare;

import android.content.Intent;
import android.os.Bundle;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKAcneCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.PermissionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SplashActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;

public class AcneCamActivity extends BaseFragmentActivity {

    private AcneCamFragment acneCamFragment;

    /**
     * True when the app is not yet initialized or not launch-ready. It is set once in onCreate,
     * and the later callbacks check it so they add nothing beyond the base behavior.
     */
    private boolean skipSetup;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        skipSetup =  !(SplashActivity.isAppInitialized(this) && SplashActivity.isLaunchReady(this));
        if (skipSetup) {
            // Null is passed in both branches, so the framework restores no saved fragments and
            // the only fragment is the one added after permission is granted.
            super.onCreate(null);
            return;
        }

        super.onCreate(null);
        Log.debug("AcneCamActivity", "Create");

        setContentView(R.layout.activity_acne_cam);

        requestCameraPermission(new Runnable() {
            @Override
            public void run() {
                acneCamFragment = new AcneCamFragment();
                // Allowing state loss matters because the grant can arrive after the activity has
                // saved its state, when a plain commit would throw.
                getSupportFragmentManager().beginTransaction() //
                        .add(R.id.cameraLayout, acneCamFragment) //
                        .commitAllowingStateLoss();
            }
        });
    }

    private void requestCameraPermission(final Runnable onGranted) {
        final PermissionRequest request = buildPermissionRequest().build();
        // On grant, CameraCtrl is given the request to turn on GPS and then the optional callback
        // runs. On denial the activity finishes. Stream errors go to the shared error consumer.
        request.requestPermissions().subscribe(new PermissionRequest.PermissionCallback(request) {

            @Override
            public void onPermissionGranted() {
                CameraCtrl.turnOnGpsWhenPermissionGranted(AcneCamActivity.this, request);
                if (onGranted != null) {
                    onGranted.run();
                }
            }

            @Override
            public void onPermissionDenied() {
                AcneCamActivity.this.finish();
            }
        }, RxSchedulers.ERROR_CONSUMER);
    }

    private PermissionRequest.PermissionRequestBuilder buildPermissionRequest() {
        return PermissionHelper //
                .buildPermissionDialog(AcneCamActivity.this, R.string.permission_camera_fail) //
                .setRequiredPermissions(CameraCtrl.getRequiredPermissions()) //
                .setOptionalPermissions(CameraCtrl.getOptionalPermissions()) //
                .setTargetActivity(LauncherActivity.class);
    }

    @Override
    public void handleBackPressed() {
        if (skipSetup) {
            super.handleBackPressed();
            return;
        }

        // Until permission is granted the fragment is null, so back does nothing here.
        if (acneCamFragment != null) {
            acneCamFragment.isCameraReady();
        }
    }

    @Override
    protected void onPause() {
        if (skipSetup) {
            super.onPause();
            return;
        }

        super.onPause();
        YMKAcneCamEvent.of("enter_background").send();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (acneCamFragment != null) {
            acneCamFragment.handleIntent(intent);
        }
    }
}
