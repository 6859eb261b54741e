package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 20: the skin care camera, its acne camera and the skin diary. */
@RunWith(RobolectricTestRunner.class)
public class SkinCareJobTest {

    @Test
    public void skinCareCameraOpensItsDiaryAndTheAcneCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();

        SkinCareActivity camera = Robolectric.buildActivity(SkinCareActivity.class,
                new Intent(app, SkinCareActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        camera.findViewById(R.id.cameraDailyButton).performClick();
        ShadowLooper.idleMainLooper();
        Intent diaryIntent = shadowOf(camera).getNextStartedActivity();
        assertNotNull("see diary opens the skin diary", diaryIntent);
        assertEquals(SkinCareDailyActivity.class.getName(), diaryIntent.getComponent().getClassName());
        assertEquals("back from the diary goes to the camera", SkinCareActivity.class,
                diaryIntent.getSerializableExtra(app.getString(R.string.BACK_TARGET_CLASS)));
        assertTrue(camera.isFinishing());

        SkinCareDailyActivity diary = Robolectric.buildActivity(SkinCareDailyActivity.class, diaryIntent).setup().get();
        ShadowLooper.idleMainLooper();
        int[] periodTabs = {R.id.daily_1D, R.id.daily_1W, R.id.daily_1M, R.id.daily_3M};
        String[] periods = {"1D", "1W", "1M", "3M"};
        int[] noDataTexts = {R.string.skin_care_no_data_for_this_period_D1, R.string.skin_care_no_data_for_this_period_D7,
                R.string.skin_care_no_data_for_this_period_D30, R.string.skin_care_no_data_for_this_period_D90};
        int selected = -1;
        for (int i = 0; i < periodTabs.length; i++) {
            assertEquals(periods[i], ((TextView) diary.findViewById(periodTabs[i])).getText().toString());
            if (diary.findViewById(periodTabs[i]).isSelected()) {
                selected = i;
            }
        }
        assertTrue("a period tab of the diary is selected", selected >= 0);
        assertEquals("an empty diary says it has no data for the period", app.getString(noDataTexts[selected]),
                ((TextView) diary.findViewById(R.id.no_data_text)).getText().toString());
        shadowOf(diary).clearNextStartedActivities();
        diary.findViewById(R.id.back_button).performClick();
        assertEquals(SkinCareActivity.class.getName(), shadowOf(diary).getNextStartedActivity().getComponent().getClassName());

        SkinCareActivity skinCare = Robolectric.buildActivity(SkinCareActivity.class,
                new Intent(app, SkinCareActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment fragment = skinCare.getSupportFragmentManager().findFragmentById(R.id.cameraLayout);
        assertTrue("the skin analysis camera shows", fragment instanceof SkinCareFragment);

        View acneButton = skinCare.findViewById(R.id.dectecAcneBtn);
        assertNotNull(acneButton);
        acneButton.performClick();
        ShadowLooper.idleMainLooper();
        Intent acneIntent = shadowOf(skinCare).getNextStartedActivity();
        assertNotNull("the acne button opens the acne camera", acneIntent);
        assertEquals(AcneCamActivity.class.getName(), acneIntent.getComponent().getClassName());
        assertEquals(SkinCareActivity.class,
                acneIntent.getSerializableExtra(app.getString(R.string.BACK_TARGET_CLASS)));
        assertTrue(skinCare.isFinishing());

        AcneCamActivity acne = Robolectric.buildActivity(AcneCamActivity.class, acneIntent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue("the acne camera shows",
                acne.getSupportFragmentManager().findFragmentById(R.id.cameraLayout) instanceof AcneCamFragment);

    }
}
