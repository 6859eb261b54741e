package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 11: the shared SKU tool (brand button, series and vendor lists) as a makeup panel of the live
 * camera builds it. The SKU database is empty and the product server is unreachable, so SkuUnit finds
 * no product of the panel's type and hides the brand button (SkuUnit: brand list visible only when
 * the filtered SKU list is not empty).
 */
@RunWith(RobolectricTestRunner.class)
public class SharedToolsJobTest {

    private static final int MAKEUP_TAB = 4;

    @Test
    public void makeupPanelBuildsTheSkuToolAndHidesTheBrandButtonWithNoProducts() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();

        LiveCameraActivity activity = Robolectric.buildActivity(LiveCameraActivity.class,
                new Intent(app, LiveCameraActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        click(activity.findViewById(R.id.categoryRecyclerView), MAKEUP_TAB);
        assertFalse(activity.isFinishing());

        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertNotNull("the makeup tab opens a makeup panel", panel);
        assertEquals("a camera makeup panel with the shared SKU tool", true, panel instanceof CameraBasePanel);
        View view = panel.getView();
        assertNotNull("the brand button is part of the panel", view.findViewById(R.id.toolView));
        assertNotEquals("no product in the SKU database: the brand button does not show",
                View.VISIBLE, view.findViewById(R.id.toolView).getVisibility());
        assertNull("no brand to list", ((RecyclerView) view.findViewById(R.id.skuVendorMenu)).getAdapter());
        assertNull("no series to list", ((RecyclerView) view.findViewById(R.id.skuSeriesGridView)).getAdapter());
    }

    private static void click(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 180);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("the item is laid out", holder);
        holder.itemView.performClick();
        ShadowLooper.idleMainLooper();
    }
}
