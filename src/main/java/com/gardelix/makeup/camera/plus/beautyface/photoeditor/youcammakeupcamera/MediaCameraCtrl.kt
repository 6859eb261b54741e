/*
 * Camera controller for the media screen, built on CameraCtrl. It renders the preview with the YUV
 * fit-XY scale type and shows the media buttons along with the reset-effect icon. Refreshing also
 * resets WarningTypeSwitchMap, and visibility requests are forwarded to that map. Its overrides
 * clear view padding and accept every range.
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

class MediaCameraCtrl(
        activity: FragmentActivity,
        baseSupport: ActivityCameraHost,
        accountHoldSupport: BaseFragmentActivity.ActivityCallbacks,
        rootView: View, cameraGLSurfaceView: GPUImageCameraView, cameraCtrlListener: CameraCtrl.BackActionListener
) : CameraCtrl(activity, baseSupport, accountHoldSupport, rootView, cameraGLSurfaceView, cameraCtrlListener) {

    override fun initViews() {
        super.initViews()
        // use FIT_XY_CAMERA_YUV_BUFFER for render preview.
        cameraGLSurfaceView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER)
        // Both the media button group and the reset-effect icon are shown together.
        CameraButtonsHelper.of(
                activity,
                R.id.cameraMediaButtons,
                R.id.cameraResetEffectIcon
        ).show()
    }

    override fun refresh() {
        super.refresh()
        WarningTypeSwitchMap.reset()
    }

    /**
     * The rect is ignored; a non-null view loses all padding, and a null view is left alone.
     */
    override fun applyInsets(view: View?, rect: Rect?) {
        if (view != null)
            view.setPadding(0, 0, 0, 0)
    }

    /**
     * Always passes false as the first updateControls argument, whatever tryIt is.
     */
    override fun refreshControls(tryIt: Boolean) {
        updateControls(false, tryIt)
    }

    fun setCameraMediaVisible(
            visibility: Boolean,
            isShowOrHideAnimEnabled: Boolean
    ) {
        WarningTypeSwitchMap.setVisible(visibility, isShowOrHideAnimEnabled)
    }

    /**
     * Accepts every range, scale and index, including a null range.
     */
    override fun acceptsRange(range: Range<Float>?, scale: Int, index: Int): Boolean {
        return true
    }

}
