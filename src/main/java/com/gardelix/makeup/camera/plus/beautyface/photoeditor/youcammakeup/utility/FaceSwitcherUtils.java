/*
 * Builds a face-switcher dialog for the current photo and shows it once the pan-zoom viewer's
 * future completes. openSwitcher returns null when the viewer or its source is missing; otherwise
 * it returns the dialog at once, before it is shown. The success callback runs on the main thread
 * through a permission-checker wrapper. It uses the given bitmap if that is still live, or else
 * takes a full-scale buffer of the current image from the view engine.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.graphics.Bitmap;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer.PanZoomViewer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.FaceSwitcherDialog;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

public final class FaceSwitcherUtils {
    public static FaceSwitcherDialog openSwitcher(Activity activity, final Bitmap image, final FaceSwitcherDialog.Listener listener) {
        PanZoomViewer viewer = (PanZoomViewer)activity.findViewById(R.id.panZoomViewer);
        // In the null case no callback is attached and no dialog is created.
        if (viewer != null && viewer.getSource() != null) {
            final FaceSwitcherDialog dialog = new FaceSwitcherDialog(activity);
            FutureUtils.addCallback(viewer.getFuture(), PermissionChecker.wrap(PermissionChecker.forActivity(activity), new FutureCallback2<Boolean>() {
                @Override
                public void onSuccess(final Boolean result) {
                    // A recycled bitmap can't be drawn, so it is treated like a missing one and
                    // replaced with the engine buffer's bitmap.
                    if(image != null && !image.isRecycled()) {
                        dialog.setImage(image);
                    } else {
                        long imageId = StatusManager.getInstance().getImageId();
                        EngineImageInput buffer = ViewEngine.getInstance().getBuffer(imageId, 1.0D, null);
                        if(buffer != null && buffer.getBitmap() != null) {
                            dialog.setImage(buffer.getBitmap());
                            buffer.release();
                        } else {
                            // On this path the dialog is never shown and gets no listener, even
                            // though the caller already holds it from the return value.
                            Log.error("FaceSwitcherUtils", "openSwitcher", new Throwable("get ViewEngine Buffer null"));
                            StatusManager.getInstance().notifyNullImagePath();
                            return;
                        }
                    }

                    dialog.setListener(listener);
                    dialog.show();
                }
            }), CallingThread.MAIN);
            return dialog;
        } else {
            return null;
        }
    }
}
