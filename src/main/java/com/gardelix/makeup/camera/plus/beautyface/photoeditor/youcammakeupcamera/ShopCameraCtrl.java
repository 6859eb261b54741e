/*
 * Adjusts the base camera controller for the shop camera. After the base views are set up, it
 * stretches the GPU image with the YUV-buffer fit mode, shows the media buttons and the reset
 * icon, and in debug mode shows the SKU or look GUID passed in the intent extras. It also drops
 * the inset padding, always refreshes controls with false as the first flag, and accepts any range
 * for any frame size.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.clgpuimage.GPUImage;
import com.google.common.collect.Range;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.makeupcam.camera.GPUImageCameraView;

public class ShopCameraCtrl extends CameraCtrl {
    public ShopCameraCtrl(FragmentActivity activity, ActivityCameraHost host, BaseFragmentActivity.ActivityCallbacks callbacks, View layout, GPUImageCameraView cameraView, CameraCtrl.BackActionListener backActionListener) {
        super(activity, host, callbacks, layout, cameraView, backActionListener);
    }

    @Override
    public void initViews() {
        super.initViews();
        this.cameraGLSurfaceView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        CameraButtonsHelper.of(this.activity, Integer.valueOf(R.id.cameraMediaButtons), Integer.valueOf(R.id.cameraResetEffectIcon)).show();
        // Empty defaults keep the isEmpty test below valid when the intent has no extras.
        String skuGuid = "";
        String lookGuid = "";
        Bundle bundle = this.activity.getIntent().getExtras();
        if (bundle != null) {
            // getString falls back to the empty string when a key is missing.
            skuGuid = bundle.getString("SkuGuid", "");
            lookGuid = bundle.getString("Guid", "");
        }
        if (BcLib.isDebugMode()) {
            View shopDebugInfoContainer = findView(R.id.shopDebugInfoContainer);
            TextView cameraSkuTextView = (TextView) findView(R.id.cameraSkuTextView);
            // Shown only if both views exist in this layout; otherwise the debug info is skipped
            // without notice.
            if (!(shopDebugInfoContainer == null || cameraSkuTextView == null)) {
                String debugInfoStr;
                // A SKU GUID wins, and the look GUID is shown only when no SKU GUID came in. For
                // example, extras carrying only Guid show "Look GUID : " followed by that value.
                if (skuGuid.isEmpty()) {
                    debugInfoStr = "Look GUID : " + lookGuid;
                } else {
                    debugInfoStr = "Sku GUID : " + skuGuid;
                }
                cameraSkuTextView.setText(debugInfoStr);
                shopDebugInfoContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void applyInsets(View view, Rect rect) {
        // The given insets are ignored and any earlier padding is cleared.
        view.setPadding(0, 0, 0, 0);
    }

    @Override
    public void refreshControls(boolean tryIt) {
        updateControls(false, tryIt);
    }

    /**
     * Every frame size counts as in range, so no frame is ever rejected here.
     */
    @Override
    protected boolean acceptsRange(Range<Float> range, int width, int height) {
        return true;
    }
}
