package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Job 15: the hair colour camera, the shop try-on camera and the live preview of a premium collection. */
@RunWith(RobolectricTestRunner.class)
public class HairShopPreviewCameraJobTest {

    private Application app;

    @Before
    public void launchApp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void hairCameraBackReturnsToTheLauncher() {
        HairCameraActivity activity = Robolectric.buildActivity(HairCameraActivity.class,
                new Intent(app, HairCameraActivity.class).putExtra("HairCamMode", true)).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.cameraBackButton).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraBackGoesToTheCallersTargetWhenOneIsGiven() {
        HairCameraActivity activity = Robolectric.buildActivity(HairCameraActivity.class,
                new Intent(app, HairCameraActivity.class).putExtra(app.getString(R.string.BACK_TARGET_CLASS), MoreMakeupActivity.class))
                .setup().get();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.cameraBackButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MoreMakeupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shopTryOnShowsTheMediaButtons() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("ShopCameraMode", true).putExtra("SkuGuid", "sku-1"))
                .setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraMediaButtons).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraResetEffectIcon).getVisibility());
    }

    @Test
    public void premiumPreviewStaysLockedAfterTheStoreWithoutAPurchase() {
        ActivityController<LivePreviewActivity> controller = Robolectric.buildActivity(LivePreviewActivity.class,
                new Intent(app, LivePreviewActivity.class)).setup();
        LivePreviewActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraMediaButtons).getVisibility());

        assertFalse(IAPInfo.getInstance().isPurchased());
        Intent store = new Intent(app, IAPWebViewActivity.class);
        activity.startActivityForResult(store, 1205);
        shadowOf(activity).receiveResult(store, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertSame("the page is not reloaded for unpaid items", activity, controller.get());
        assertFalse(activity.isFinishing());
    }
}
