/*
 * Wraps the look-share flow in landscape mode. On creation it locks the orientation to landscape
 * when the current brand requires it, clears the start page, and reads the page to show from the
 * intent. It then hands off to CameraRedirectPageUnit.redirect with a dismiss listener, which
 * reports the current image id to BeautifierManager and finishes this activity, so the wrapper
 * closes when the redirected page is dismissed.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CameraRedirectPageUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.makeupcam.camera.CameraSession;

/**
 * A wrapper activity for share look in landscape mode
 */
public class LandscapeCollageShareActivity extends BaseFragmentActivity implements FeedbackMarker {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ConsultationModeUnit.getCurrentBrand().isLandscapeRequired()) {
            // set default orientation to landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        Globals.getInstance().setStartPage(null);

        final CameraRedirectPageUnit.Page savePage = CameraRedirectPageUnit.Page.parseIntent(getIntent());

        final DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BeautifierManager.getInstance().onImageIdChanged(KernelAccess.statusManager.getImageId());
                LandscapeCollageShareActivity.this.finish();
            }
        };
        // Camera-redirected intents use the overload that takes CameraSession.REDIRECT_SOURCE and
        // false. Both paths pass the same dismiss listener.
        if (CameraCtrl.isRedirected(getIntent())) {
            CameraRedirectPageUnit.redirect(savePage, this, CameraSession.REDIRECT_SOURCE, false, mDismissListener);
        } else {
            CameraRedirectPageUnit.redirect(savePage, this, mDismissListener);
        }
    }
}
