package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraPostActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SplashActivity;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LookDetailsJobTest {

    /** A photo's makeup after a lipstick and a blush were applied. */
    private static DataEditCenter lipstickAndBlush() {
        DataEditCenter makeup = new DataEditCenter();
        makeup.setEditor(BeautyMode.LIP_STICK, new DataEditCenter.DataEditor(SkuManager2.PERFECT_METADATA, "", "lip_red", "Perfect",
                Collections.singletonList(new YMKPrimitiveData.ColorPrimitive(Color.RED, 60)), 60));
        makeup.setEditor(BeautyMode.BLUSH, new DataEditCenter.DataEditor(SkuManager2.PERFECT_METADATA, "blush_round", "blush_pink", "Perfect",
                Collections.singletonList(new YMKPrimitiveData.ColorPrimitive(Color.MAGENTA, 40)), 40));
        return makeup;
    }

    @Test
    public void lookDetailsAfterACaptureOfferTheMakeupCamAndOpenIt() throws Exception {
        BaseFragmentActivity camera = Robolectric.buildActivity(BaseFragmentActivity.class, new Intent()).setup().get();
        StatusManager.getInstance().setImageId(-7L, null);
        StatusManager.getInstance().setImageState(ImageStateInfo.builder().imageId(-7L).imageWidth(90).imageHeight(160)
                .orientation(UIImageOrientation.ImageRotate0).editDataHolder(new EditDataHolder(lipstickAndBlush())).build(),
                new EngineImageInput(Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888)));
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
        RecyclerView rows = dialog.findViewById(R.id.look_details);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        assertEquals("the look details header, then the lipstick and blush rows", 3, rows.getChildCount());
        assertEquals(camera.getString(R.string.look_details), ((TextView) rows.getChildAt(0).findViewById(R.id.details_section_title)).getText().toString());

        dialog.findViewById(R.id.details_makeup_cam_btn).performClick();
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(camera.isFinishing());

        dialog.findViewById(R.id.details_back_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, dismissed.get());
    }

    /** A post's try-on camera lists the post's products in the bottom bar when the live library hands them over. */
    @Test
    public void postCameraListsTheProductsItIsHanded() {
        Intent post = new Intent(RuntimeEnvironment.getApplication(), CameraPostActivity.class);
        Intent splash = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("SPLASH_NEXT_INTENT", post);
        Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class, splash).setup().get()).getNextStartedActivity();
        CameraPostActivity camera = Robolectric.buildActivity(CameraPostActivity.class, next).setup().get();

        Bundle products = new Bundle();
        products.putString("KEY_LOOK_NAME", "Rose");
        products.putString("KEY_SKU_PRODUCT_INFO_LIST", "[{\"productId\":\"p1\",\"imageUrl\":\"http://127.0.0.1:9/p1.png\",\"brandName\":\"Brand A\",\"productName\":\"Lip Red\","
                + "\"formattedSellingPrice\":\"$10\",\"isBuyable\":true},{\"productId\":\"p2\",\"imageUrl\":\"http://127.0.0.1:9/p2.png\",\"brandName\":\"Brand B\","
                + "\"productName\":\"Blush Pink\",\"formattedSellingPrice\":\"$12\"}]");
        camera.restoreState(products);
        ShadowLooper.idleMainLooper();

        View bar = camera.findViewById(R.id.product_purchase_container);
        assertEquals(View.VISIBLE, bar.getVisibility());
        RecyclerView list = bar.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        assertEquals(3, list.getChildCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.header)).getText().toString().endsWith(": Rose"));
        assertEquals("Brand A", ((TextView) list.getChildAt(1).findViewById(R.id.shopping_title)).getText().toString());
        assertEquals("Blush Pink", ((TextView) list.getChildAt(2).findViewById(R.id.shopping_description)).getText().toString());
    }
}
