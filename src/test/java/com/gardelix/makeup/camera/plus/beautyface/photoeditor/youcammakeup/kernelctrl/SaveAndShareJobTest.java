package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CameraRedirectPageUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.unit.PhotoExportHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.SaveMyLookCollageShareDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.ShareDialog2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SaveAndShareJobTest {

    private static void installMailApp(BaseFragmentActivity activity) {
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        shadowOf(activity.getPackageManager()).installPackage(mail);
        ResolveInfo compose = new ResolveInfo();
        compose.activityInfo = new ActivityInfo();
        compose.activityInfo.packageName = "com.example.mail";
        compose.activityInfo.name = "com.example.mail.Compose";
        compose.filter = new IntentFilter(Intent.ACTION_SENDTO);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")), compose);
    }

    private static int position(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the share list for the photo as the preview does and picks a target by its label. */
    private static void shareTo(BaseFragmentActivity activity, File photo, String label) {
        Bundle arguments = new Bundle();
        arguments.putString("BUNDLE_KEY_TITLE", ShareDialog2.Titles.SHARE_LOOK_TITLE);
        arguments.putParcelable("BUNDLE_KEY_URI", Uri.fromFile(photo));
        ShareDialog2 share = new ShareDialog2();
        share.setArguments(arguments);
        share.show(activity.getSupportFragmentManager(), "ShareDialog");
        ShadowLooper.idleMainLooper();

        AlertDialog targets = (AlertDialog) share.getDialog();
        assertTrue(targets.isShowing());
        ListView list = targets.getListView();
        int position = position(list, label);
        assertTrue(label, position >= 0);
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void capturedPhotoIsSavedToAFileAndMailedAsAnAttachment() throws Exception {
        BaseFragmentActivity camera = Robolectric.buildActivity(BaseFragmentActivity.class, new Intent()).setup().get();
        installMailApp(camera);
        Bitmap photo = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);

        // what the capture preview's save runs
        ListenableFuture<Exporter.ExportResult> save = PhotoExportHelper.exportPhoto(EditDataHolder.createDataEditCenter(), photo, photo);
        Exporter.ExportResult saved = save.get(5, TimeUnit.SECONDS);
        File file = saved.getSavedFile();
        assertTrue(file.isFile() && file.length() > 0);

        shareTo(camera, file, "Email");

        Intent mail = shadowOf(camera).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Compose"), mail.getComponent());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(attachment);
        assertTrue(attachment.toString(), attachment.getPath().endsWith("/" + file.getName()));
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // a target app that is not installed: its store listing opens instead
        shareTo(camera, file, "Weibo");
        Intent store = shadowOf(camera).getNextStartedActivity();
        assertNotNull(store);
        assertEquals("market://details?id=com.sina.weibo", store.getDataString());
    }

    /** After a capture that routes to the result page, the collage opens with a save button; back closes it. */
    @Test
    public void collageOfTheCaptureOffersSaveAndBackClosesIt() {
        BaseFragmentActivity camera = Robolectric.buildActivity(BaseFragmentActivity.class, new Intent()).setup().get();
        AtomicInteger closed = new AtomicInteger();
        CameraRedirectPageUnit.showCollage(camera, dialog -> closed.incrementAndGet());
        ShadowLooper.idleMainLooper();

        SaveMyLookCollageShareDialog collage = (SaveMyLookCollageShareDialog) camera.getSupportFragmentManager()
                .findFragmentByTag("SaveMyLookCollageShareDialog");
        assertNotNull(collage);
        assertTrue(collage.getDialog().isShowing());
        TextView save = collage.getView().findViewById(R.id.collageDoneBtn);
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals(camera.getString(R.string.action_SAVE), save.getText().toString());
        assertEquals(View.VISIBLE, collage.getView().findViewById(R.id.collageBackBtn).getVisibility());

        collage.getView().findViewById(R.id.collageBackBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(camera.getSupportFragmentManager().findFragmentByTag("SaveMyLookCollageShareDialog"));
        assertEquals(1, closed.get());
    }
}
