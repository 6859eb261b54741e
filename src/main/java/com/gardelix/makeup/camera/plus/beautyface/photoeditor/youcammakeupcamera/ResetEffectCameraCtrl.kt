/*
 * Camera controller variant that shows only the reset-effect icon and renders the preview with the
 * YUV fit-XY scale type. Its overrides clear view padding and accept every range. Capture is
 * allowed only while the session holder has a session. It installs a ShotAndCountdownTimer as its
 * shot timer.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import android.graphics.Rect
import android.support.v4.app.FragmentActivity
import android.view.View
import com.cyberlink.clgpuimage.GPUImage
import com.google.common.collect.Range
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.pf.common.utility.CameraButtonsHelper
import com.pf.makeupcam.camera.GPUImageCameraView

class ResetEffectCameraCtrl(
        activity: FragmentActivity,
        baseSupport: ActivityCameraHost,
        accountHoldSupport: BaseFragmentActivity.ActivityCallbacks,
        rootView: View, cameraGLSurfaceView: GPUImageCameraView, cameraCtrlListener: CameraCtrl.BackActionListener
) : CameraCtrl(activity, baseSupport, accountHoldSupport, rootView, cameraGLSurfaceView, cameraCtrlListener) {

    override fun initViews() {
        super.initViews()
        // use FIT_XY_CAMERA_YUV_BUFFER for render preview.
        cameraGLSurfaceView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER)
        CameraButtonsHelper.of(activity, R.id.cameraResetEffectIcon).show()
    }

    /**
     * The Rect parameter is not read; a non-null view loses all padding.
     */
    override fun applyInsets(view: View?, selectedSkuItemColor: Rect?) {
        if (view != null)
            view.setPadding(0, 0, 0, 0)
    }

    /**
     * Always passes false as the first updateControls argument.
     */
    override fun refreshControls(tryIt: Boolean) {
        updateControls(false, tryIt)
    }

    /**
     * Returns false while the session holder has no session, which blocks capture.
     */
    override fun canCapture(): Boolean {
        return sessionHolder.hasSession()
    }

    override fun createShotTimer() {
        shotTimer = ShotAndCountdownTimer()
    }

    /**
     * Accepts every range, scale and index, including a null range.
     */
    override fun acceptsRange(range: Range<Float>?, scale: Int, index: Int): Boolean {
        return true
    }
}
