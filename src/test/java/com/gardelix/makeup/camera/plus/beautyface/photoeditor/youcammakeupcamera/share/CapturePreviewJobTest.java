/*
 * Drives one capture from the hair camera through its preview dialog under Robolectric, with a
 * media-store provider registered in-process. A preview frame is fed to the shadow camera so the
 * shot has a picture. Share must then insert a row with API 29 columns and write the JPEG through
 * the returned URI, and edit must start the editor. The export's follow-up is found among the main
 * looper's pending messages and run by hand, because advancing the clock would also fire the
 * package check's timer. The test ends by letting that timer fire and checking that the process
 * was recorded as killed.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.HairCameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LiveCameraJobTest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SplashActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.BaseCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.ShareDialog2;
import com.google.common.util.concurrent.ListenableFutureTask;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.SaveAndShareJobTest.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** A shot of the hair camera opens the preview with its picture; share puts it in the media store and offers it by its URI, edit opens the editor. */
@RunWith(RobolectricTestRunner.class)
public class CapturePreviewJobTest {


    @Test
    public void shotOpensThePreviewWithItsPictureThenShareStoresItAndEditOpensTheEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs app start-up through the launch screen; clearing the application's started intents
        // afterwards keeps its hand-off out of later reads.
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        // Registers the provider under the media store's authority, so the app's inserts land in
        // its PHOTOS list. PHOTOS outlives a single test, so counts are measured from before.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        int before = MediaStoreStandIn.PHOTOS.size();
        LiveCameraJobTest.guardPackageCheckExit();

        ActivityController<HairCameraActivity> controller = Robolectric.buildActivity(HairCameraActivity.class,
                new Intent(app, HairCameraActivity.class)).setup();
        HairCameraActivity camera = controller.get();
        ShadowLooper.idleMainLooper();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        LiveCameraJobTest.startPreview(controller);
        // cameraCtrl is a private field declared on CameraActivity and read from the hair camera
        // instance through reflection.
        Field ctrl = CameraActivity.class.getDeclaredField("cameraCtrl");
        ctrl.setAccessible(true);
        Camera device = ((BaseCameraCtrl) ctrl.get(camera)).getCameraSession().getLiveMakeupCtrl().getCamera();
        assertNotNull("the camera is open", device);
        Camera.Size size = device.getParameters().getPreviewSize();
        // One NV21 frame is a full-size Y plane plus quarter-size U and V planes, width*height*3/2
        // bytes; for 640x480 that is 460800 bytes.
        shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        ShadowLooper.idleMainLooper();

        camera.findViewById(R.id.cameraShotButton).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the shot opens the capture preview", dialog instanceof SharePhotoDialog);
        Bitmap picture = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.previewEffect)).getDrawable()).getBitmap();
        assertEquals("the picture is the preview frame", size.width, picture.getWidth());
        assertEquals(size.height, picture.getHeight());

        // Files are named by row count, so the next insert reuses this name; deleting it first
        // keeps the decode below from reading old bytes.
        MediaStoreStandIn.file(before + 1).delete(); // a file left by an earlier run
        dialog.findViewById(R.id.shareButton).performClick();
        // The insert happens off the main thread; this polls up to 100 times 20 ms, about two
        // seconds.
        for (int i = 0; i < 100 && MediaStoreStandIn.PHOTOS.size() == before; i++) {
            Thread.sleep(20);
        }
        assertEquals("share saves the picture to the media store", before + 1, MediaStoreStandIn.PHOTOS.size());
        // Index before is the first new row, because the list is zero-based.
        ContentValues stored = MediaStoreStandIn.PHOTOS.get(before);
        assertFalse("API 29+ takes no file path", stored.containsKey(MediaStore.Images.Media.DATA));
        assertEquals("Pictures/MakeupCamera/", stored.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertTrue(stored.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".jpg"));
        // The export ends with the one-second "saved" note, and the share follows the note, past
        // the package check's window: the note's posted end runs at once.
        Message note = null;
        // The note's end is posted with a delay, so idling runs only what is due and leaves it
        // queued. Each round walks the queue's private mMessages linked list through its next
        // fields, looking for a ListenableFutureTask callback.
        for (int i = 0; i < 100 && note == null; i++) {
            ShadowLooper.idleMainLooper();
            for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null && note == null;
                 m = ReflectionHelpers.getField(m, "next")) {
                note = m.getCallback() instanceof ListenableFutureTask ? m : null;
            }
            Thread.sleep(20);
        }
        // Decodes the file behind the row; a null bitmap would mean nothing was written through
        // the URI.
        Bitmap written = BitmapFactory.decodeFile(MediaStoreStandIn.file(before + 1).getPath());
        assertNotNull("the picture is written through the store's URI", written);
        assertEquals(size.width, written.getWidth());
        // Runs the note's end directly instead of advancing the clock, so the share dialog opens
        // without the package check's timer firing.
        note.getCallback().run();
        ShadowLooper.idleMainLooper();
        Fragment share = camera.getSupportFragmentManager().findFragmentByTag("ShareDialog");
        assertTrue("share opens the share targets", share instanceof ShareDialog2);
        // The share dialog receives the stored file's URI in its arguments, under BUNDLE_KEY_URI.
        assertEquals(Uri.fromFile(MediaStoreStandIn.file(before + 1)), share.getArguments().getParcelable("BUNDLE_KEY_URI"));

        dialog.findViewById(R.id.makeupButton).performClick();
        Intent toEditor = shadowOf(camera).getNextStartedActivity();
        assertNotNull("edit opens the editor", toEditor);
        assertEquals(EditViewActivity.class.getName(), toEditor.getComponent().getClassName());
        // The preview ran the package check when it was made: 100 ms on, it ends the app (its dialog
        // context is no activity), before the share dialog follows the one-second "saved" note.
        assertThrows(ClassCastException.class, () -> ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS));
        // ShadowProcess records the kill for this pid rather than ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
