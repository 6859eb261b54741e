package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LookDetailsJobTest {

    @Test
    public void lookDetailsAfterACaptureOfferTheMakeupCamAndOpenIt() throws Exception {
        BaseFragmentActivity camera = Robolectric.buildActivity(BaseFragmentActivity.class, new Intent()).setup().get();
        AtomicInteger dismissed = new AtomicInteger();
        DetailDialog dialog = new DetailDialog.Builder(camera, KernelAccess.currentEditResult())
                .setDismissListener(d -> dismissed.incrementAndGet())
                .setShowMakeupCam(true)
                .setOpenCamera(true)
                .setShowCompare(false)
                .build();
        dialog.show();
        ShadowLooper.idleMainLooper();

        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.details_makeup_cam_btn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.details_purchase_all_btn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.details_home_btn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.before_after_image).getVisibility());

        dialog.findViewById(R.id.details_makeup_cam_btn).performClick();
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(camera.isFinishing());

        dialog.findViewById(R.id.details_back_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, dismissed.get());
    }
}
