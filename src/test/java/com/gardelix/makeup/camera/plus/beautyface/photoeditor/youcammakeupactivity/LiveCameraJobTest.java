package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 14: the live makeup camera, its tab strip and the looks panel. */
@RunWith(RobolectricTestRunner.class)
public class LiveCameraJobTest {

    /** Tabs of the live camera strip, in the order the camera lays them out. */
    private static final int EFFECTS_TAB = 0;
    private static final int LOOKS_TAB = 3;

    @Test
    public void liveCameraShowsItsTabsAndTheLooksTabOpensTheLooksPanel() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();

        LiveCameraActivity activity = Robolectric.buildActivity(LiveCameraActivity.class,
                new Intent(app, LiveCameraActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        RecyclerView tabs = activity.findViewById(R.id.categoryRecyclerView);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("effects, hair, favourites, looks, makeup and premium", 6, tabs.getAdapter().getItemCount());

        layout(tabs);
        clickTab(tabs, EFFECTS_TAB);
        assertFalse(activity.isLooksCategory());
        Fragment effects = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertNotNull("the effects panel shows in the panel area", effects);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraPanelContainer).getVisibility());

        clickTab(tabs, LOOKS_TAB);
        assertTrue("the looks category is the current one", activity.isLooksCategory());
        Fragment looks = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertNotNull(looks);
        assertNotSame("the looks panel replaces the effects panel", effects, looks);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraPanelContainer).getVisibility());
    }

    @Test
    public void liveModeWinsOverShopModeWhenAnIntentAsksForBoth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();

        CameraActivity both = Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)
                .putExtra("LiveCameraMode", true).putExtra("ShopCameraMode", true)).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView tabs = both.findViewById(R.id.categoryRecyclerView);
        assertNotNull("the live camera's tab strip is built", tabs.getAdapter());

        CameraActivity shop = Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)
                .putExtra("ShopCameraMode", true)).setup().get();
        ShadowLooper.idleMainLooper();
        assertNull("the shop camera has no tab strip", ((RecyclerView) shop.findViewById(R.id.categoryRecyclerView)).getAdapter());
    }

    private static void clickTab(RecyclerView tabs, int position) {
        layout(tabs);
        RecyclerView.ViewHolder tab = tabs.findViewHolderForAdapterPosition(position);
        assertNotNull("the tab is laid out", tab);
        tab.itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 180);
    }
}
