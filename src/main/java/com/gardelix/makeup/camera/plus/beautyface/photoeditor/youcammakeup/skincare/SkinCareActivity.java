/*
 * Hosts the skin care live camera: once the app is initialized and launch-ready, it sets the
 * layout, requests camera permissions and, on grant, adds a SkinCareFragment. Key events, back
 * presses and activity results go to that fragment, and new intents re-run the permission request.
 * When setup is skipped, every overridden callback goes to the base class. A denied permission
 * finishes the activity, and moving to the background sends an enter_background event.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSkincareLivecam;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.PermissionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SplashActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;

public final class SkinCareActivity extends BaseFragmentActivity {
    private SkinCareFragment skinCareFragment;

    /**
     * Computed once in onCreate. When true, the activity skipped its own setup and never creates
     * the fragment.
     */
    private boolean skipSetup;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        skipSetup = !(SplashActivity.isAppInitialized(this) && SplashActivity.isLaunchReady(this));
        if (skipSetup) {
            // Passing null means no saved fragments come back, so the fragment added after the
            // grant is the only one.
            super.onCreate(null);
            return;
        }

        super.onCreate(null);
        Log.debug("SkinCareActivity", "Create");

        setContentView(R.layout.activity_skin_care);

        requestCameraPermission(new Runnable() {
            @Override
            public void run() {
                skinCareFragment = new SkinCareFragment();
                // commitAllowingStateLoss avoids an exception when the grant comes back after
                // state has been saved.
                getSupportFragmentManager().beginTransaction() //
                        .add(R.id.cameraLayout, skinCareFragment) //
                        .commitAllowingStateLoss();
            }
        });
    }

    @Override
    protected void onPause() {
        if (skipSetup) {
            super.onPause();
            return;
        }

        super.onPause();
        new YMKSkincareLivecam.SkincareLivecamBuilder("enter_background") //
                .send();
    }

    private PermissionRequest.PermissionRequestBuilder buildPermissionRequest() {
        return PermissionHelper //
                .buildPermissionDialog(SkinCareActivity.this, R.string.permission_camera_fail) //
                .setRequiredPermissions(CameraCtrl.getRequiredPermissions()) //
                .setOptionalPermissions(CameraCtrl.getOptionalPermissions()) //
                .setTargetActivity(LauncherActivity.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (skipSetup) {
            return super.onKeyDown(keyCode, event);
        }

        // The fragment is asked first. A true result consumes the key, while a false result or a
        // missing fragment falls back to default handling.
        boolean result = skinCareFragment != null
                && skinCareFragment.handleKeyCode(keyCode);
        return result || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (skipSetup) {
            return super.onKeyUp(keyCode, event);
        }

        // Key-up is routed to the fragment's handleTouchEvent with the same consume-or-fall-back
        // rule.
        boolean result = skinCareFragment != null
                && skinCareFragment.handleTouchEvent(keyCode);
        return result || super.onKeyUp(keyCode, event);
    }

    @Override
    public void handleBackPressed() {
        if (skipSetup) {
            super.handleBackPressed();
            return;
        }

        if (skinCareFragment != null) {
            skinCareFragment.isSkinCareActive();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (skipSetup) {
            super.onNewIntent(intent);
            return;
        }

        Log.debug("SkinCareActivity", "NewIntent");
        super.onNewIntent(intent);

        // An IGNORE_NEW_INTENT extra of true leaves both the permissions and the current intent
        // untouched.
        if (intent.getBooleanExtra("IGNORE_NEW_INTENT", false)) {
            return;
        }

        // Passing null re-checks permissions without adding another fragment. setIntent then makes
        // getIntent return the new intent.
        requestCameraPermission(null);
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (skipSetup) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Log.verbose("SkinCareActivity", "onActivityResult requestCode:"
                + requestCode + " resultCode:" + resultCode + " data:" + data);

        super.onActivityResult(requestCode, resultCode, data);

        // Results reach the fragment only once it exists, that is, after permission was granted.
        if (skinCareFragment != null) {
            skinCareFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void requestCameraPermission(final Runnable onGranted) {
        final PermissionRequest request = buildPermissionRequest().build();
        // On grant, CameraCtrl is given the chance to turn on GPS, then the callback runs if one
        // was given. On denial, the activity finishes.
        request.requestPermissions().subscribe(new PermissionRequest.PermissionCallback(request) {

            @Override
            public void onPermissionGranted() {
                CameraCtrl.turnOnGpsWhenPermissionGranted(SkinCareActivity.this, request);
                if (onGranted != null) {
                    onGranted.run();
                }
            }

            @Override
            public void onPermissionDenied() {
                SkinCareActivity.this.finish();
            }
        }, RxSchedulers.ERROR_CONSUMER);
    }
}
