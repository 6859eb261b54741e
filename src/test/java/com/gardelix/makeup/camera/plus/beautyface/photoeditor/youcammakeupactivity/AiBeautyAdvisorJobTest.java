package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendationList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AiBaUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.BaseAiBaTryLookFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

/** Job 17: the AI beauty advisor scans a sample photo; its result page opens the try-look camera on the picked look; the advisor camera's shot goes to the scan. */
@RunWith(RobolectricTestRunner.class)
public class AiBeautyAdvisorJobTest {

    @Test
    public void samplePhotoIsScannedAndTheResultPageOpensThePickedLooksTryLook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();

        // The brand's sample photos, as its promotion page download leaves them.
        File folder = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page/"
                + ActionUrlHelper.getFolderName(ConsultationModeUnit.getCurrentBrand().getBrandId()) + "/assets/images/aiba/");
        assertTrue(folder.isDirectory() || folder.mkdirs());
        writeJpeg(new File(folder, "model1s.jpg"), 60);
        File fullPhoto = new File(folder, "model1.jpg");
        writeJpeg(fullPhoto, 240);

        AiBaPhotoPickerActivity picker = Robolectric.buildActivity(AiBaPhotoPickerActivity.class,
                new Intent(app, AiBaPhotoPickerActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView grid = picker.findViewById(R.id.photosDisplayRecyclerView);
        assertEquals("only the thumbnail is listed", 1, grid.getAdapter().getItemCount());
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent scan = shadowOf(picker).getNextStartedActivity();
        assertNotNull("a sample opens the face scan", scan);
        assertEquals(AiBaPhotoScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(fullPhoto.getAbsolutePath(), scan.getStringExtra("AI_BA_IMAGE_PATH"));
        assertTrue(scan.getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false));

        AiBaPhotoScanActivity scanner = Robolectric.buildActivity(AiBaPhotoScanActivity.class, scan).setup().get();
        Dialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            ShadowLooper.idleMainLooper();
            dialog = ShadowDialog.getLatestDialog();
            if (dialog == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull("the scan ends with a message", dialog);
        assertTrue("no face was found in the photo",
                hasText(dialog.getWindow().getDecorView(), app.getString(R.string.ai_ba_face_incorrect_message)));
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.scanFaceAnimation).getVisibility());

        // The server's similar looks, as the scan stores them for a photo with a face (the engine
        // stand-in finds none); the result page's pick opens the try-look camera on that look.
        AiBaUtils.AiBaResourceCache.setCurrentResponse(new RecommendationList("http://127.0.0.1:9/", Collections.singletonList(
                new RecommendationList.Recommendation(41, "post-41", "l.jpg", "0.87", "s.jpg", "http://127.0.0.1:9/41.zip"))));
        AiBaResultPageActivity result = Robolectric.buildActivity(AiBaResultPageActivity.class,
                new Intent(app, AiBaResultPageActivity.class)).setup().get();
        RecyclerView looks = result.findViewById(R.id.similarResultRecyclerView);
        for (int i = 0; i < 100 && looks.getAdapter() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        looks.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        looks.layout(0, 0, 1080, 1920);
        looks.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent tryLook = shadowOf(result).getNextStartedActivity();
        assertNotNull("the picked look opens its try-look", tryLook);
        assertEquals(AiBaTryLookCameraActivity.class.getName(), tryLook.getComponent().getClassName());
        assertEquals("41", tryLook.getStringExtra("AI_BA_TRY_LOOK_ID"));
        AiBaTryLookCameraActivity camera = Robolectric.buildActivity(AiBaTryLookCameraActivity.class, tryLook).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment similarLooks = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue("the try-look camera shows the similar looks", similarLooks instanceof BaseAiBaTryLookFragment);
        assertEquals("41", similarLooks.getArguments().getString("AI_BA_TRY_LOOK_ID"));

        // The advisor camera (the scan's way back) opens on the front camera; resumed after a pause,
        // its shot goes on to the scan.
        ActivityController<AiBaCameraActivity> advisorCamera = Robolectric.buildActivity(AiBaCameraActivity.class).setup();
        LiveCameraJobTest.startPreview(advisorCamera);
        ShadowLooper.idleMainLooper();
        advisorCamera.pause().resume();
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearNextStartedActivities();
        advisorCamera.get().findViewById(R.id.cameraShotButton).performClick();
        ShadowLooper.idleMainLooper();
        Intent shotScan = shadowOf(app).getNextStartedActivity();
        assertNotNull("the shot opens the face scan", shotScan);
        assertEquals(AiBaPhotoScanActivity.class.getName(), shotScan.getComponent().getClassName());
        assertTrue("with the camera's picture", new File(shotScan.getStringExtra("AI_BA_IMAGE_PATH")).isFile());
        assertTrue(shotScan.getBooleanExtra("AI_BA_BACK_TO_CAMERA", false));
        assertTrue(advisorCamera.get().isFinishing());
    }

    private static void writeJpeg(File file, int side) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFE0C0A0);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
