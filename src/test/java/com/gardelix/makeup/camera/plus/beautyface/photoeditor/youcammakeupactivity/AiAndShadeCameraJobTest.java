package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.AiCamFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Job 18: the AI recommend camera, the poster scan camera and the shade finder camera. */
@RunWith(RobolectricTestRunner.class)
public class AiAndShadeCameraJobTest {

    private Application app;

    @Before
    public void launchApp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void shadeFinderRunsTheGpuBenchmarkFirstAndClosesWhenItFails() {
        ShadeFinderCameraActivity activity = Robolectric.buildActivity(ShadeFinderCameraActivity.class,
                new Intent(app, ShadeFinderCameraActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();

        assertFalse("no shot before the camera runs", activity.findViewById(R.id.cameraShotButton).isEnabled());
        ShadowActivity.IntentForResult benchmark = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("first run measures the GPU", benchmark);
        assertEquals(GpuBenchmarkActivity.class.getName(), benchmark.intent.getComponent().getClassName());
        assertEquals(999, benchmark.requestCode);

        shadowOf(activity).receiveResult(benchmark.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue("a failed benchmark closes the shade finder", activity.isFinishing());
    }

    @Test
    public void aiRecommendCameraBackButtonLeaves() {
        AiRecommendCameraActivity activity = Robolectric.buildActivity(AiRecommendCameraActivity.class,
                new Intent(app, AiRecommendCameraActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.cameraBackButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("back leaves the AI recommend camera", activity.isFinishing());
    }

    @Test
    public void posterScanCameraShowsItsCameraOnceAllowed() {
        AiCamActivity activity = Robolectric.buildActivity(AiCamActivity.class,
                new Intent(app, AiCamActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.cameraLayout) instanceof AiCamFragment);
        assertNotNull("the poster shot button shows", activity.findViewById(R.id.ai_cam_shot_button));
    }
}
