package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Meri_Add_Wali_Class;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.MakeupLooksBottomToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;

/**
 * Jobs 9 and 10: the photo editor opens on a photo with its feature menu and its looks bar. Building the menu
 * builds the ad helper, whose package check (first commit) ends the app 100 ms later under this build's
 * package: the editor's panels and looks stay behind that check.
 */
@RunWith(RobolectricTestRunner.class)
public class EditViewJobTest {

    @Test
    public void editorOpensOnThePhotoThenThePackageCheckEndsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = new File(context.getCacheDir(), "captured.png");
        Bitmap bitmap = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 160, 140));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // As the launcher does for a photo just taken with the system camera.
        StatusManager.getInstance().setImageId(-9L, null);
        Intent intent = new Intent(context, EditViewActivity.class)
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // The check's System.exit becomes an exception this test can see; the guard stays for the rest of
        // the run (a check still pending when a test ends must not end the test JVM) and lets other exits pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    if (frame.getClassName().startsWith(Meri_Add_Wali_Class.class.getName())) {
                        throw new SecurityException("exit " + status);
                    }
                }
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        ActivityController<EditViewActivity> controller = Robolectric.buildActivity(EditViewActivity.class, intent);
        EditViewActivity activity = controller.get();
        try {
            controller.setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            fail("the package check ends the app");
        } catch (RuntimeException ended) {
            Throwable cause = ended;
            while (!(cause instanceof SecurityException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(String.valueOf(ended), cause instanceof SecurityException);
        }
        assertTrue("the editor is closed", activity.isFinishing());
        assertNotNull("the photo viewer", activity.getPanZoomViewer());
        assertNotNull("the feature menu", activity.findViewById(R.id.makeupMenu));
        boolean looksBar = false;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            looksBar |= fragment instanceof MakeupLooksBottomToolbar;
        }
        assertTrue("the looks bar is hosted", looksBar);
    }
}
