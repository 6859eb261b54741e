package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.AiCamFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.makeupcam.camera.CameraSession;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.ShadeReport;
import com.pf.makeupcam.camera.SkinCare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 18: the shade finder camera after its first-run benchmark (its set-up ends, a shot with the
 * skin read opens the live camera in shade finder mode), the poster scan camera.
 */
@RunWith(RobolectricTestRunner.class)
public class AiAndShadeCameraJobTest {

    @Test
    public void shadeFinderEnablesItsShotOnceSetUpAndThePosterCameraShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();

        ActivityController<ShadeFinderCameraActivity> controller = Robolectric.buildActivity(ShadeFinderCameraActivity.class,
                new Intent(app, ShadeFinderCameraActivity.class)).setup();
        ShadeFinderCameraActivity shadeFinder = controller.get();
        ShadowLooper.idleMainLooper();
        View shot = shadeFinder.findViewById(R.id.cameraShotButton);
        assertFalse("no shot before the camera runs", shot.isEnabled());
        LiveCameraJobTest.startPreview(controller);
        assertNull("the benchmark's OK is kept: the camera starts instead of measuring again",
                shadowOf(shadeFinder).getNextStartedActivityForResult());
        for (int i = 0; i < 50 && !shot.isEnabled(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(shadeFinder.isFinishing());
        assertTrue("the shot is ready once the set-up ends", shot.isEnabled());
        assertFalse("the set-up's busy indicator is gone", ShadowDialog.getLatestDialog().isShowing());

        CameraSession session = ReflectionHelpers.getField(ReflectionHelpers.getField(shadeFinder, "cameraCtrl"), "cameraSession");
        ShadeReport report = new ShadeReport();
        report.pantone_color = 0xFFC68E6B;
        SkinCare.SkinCareCheckResult check = new SkinCare.SkinCareCheckResult();
        check.m_is_face_detected = true;
        check.m_face_area_quality = check.m_face_frontal_quality = check.m_lighting_quality = 1;
        session.getLiveMakeupCtrl().getShadeReportCallback().onReport(report, check, new LiveMakeupCtrl.PreviewFrame());
        ShadowLooper.idleMainLooper();
        shot.performClick();
        Intent live = shadowOf(shadeFinder).getNextStartedActivity();
        assertEquals("the shot opens the live camera", CameraActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(0xFFC68E6B, live.getIntExtra("SHADE_FINDER_PANTONE_COLOR", -1));
        assertTrue(ConsultationModeUnit.isShadeFinderMode());
        ConsultationModeUnit.setCameraMode(ConsultationModeUnit.CameraMode.DEFAULT);

        AiCamActivity poster = Robolectric.buildActivity(AiCamActivity.class, new Intent(app, AiCamActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(poster.getSupportFragmentManager().findFragmentById(R.id.cameraLayout) instanceof AiCamFragment);
        assertNotNull("the poster shot button shows", poster.findViewById(R.id.ai_cam_shot_button));
    }
}
