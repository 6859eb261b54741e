package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ShareActionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CameraRedirectPageUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.EventUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.pf.common.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CapturePreviewJobTest {

    private final AtomicInteger saves = new AtomicInteger();
    private final AtomicInteger errors = new AtomicInteger();
    private final AtomicInteger collages = new AtomicInteger();

    private SharePhotoDialog showPreview(BaseFragmentActivity camera, Bitmap effect) {
        Bitmap original = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        SharePhotoDialog dialog = new SharePhotoDialog.Builder(camera, effect, original)
                .setShareSource(ShareActionProvider.ShareLookInfo.ShareSource.MAKEUP_CAM)
                .setCollageAction(true, collages::incrementAndGet)
                .setCallback(new SharePhotoDialog.SaveStateListener() {
                    @Override
                    public void onSave() {
                        saves.incrementAndGet();
                    }

                    @Override
                    public void onError() {
                        errors.incrementAndGet();
                    }
                })
                .build();
        dialog.show();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void capturedPhotoPreviewShowsTheEffectAndEditOpensTheEditor() {
        BaseFragmentActivity camera = Robolectric.buildActivity(BaseFragmentActivity.class, new Intent()).setup().get();
        Bitmap effect = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        SharePhotoDialog dialog = showPreview(camera, effect);

        assertTrue(dialog.isShowing());
        ImageView effectView = dialog.findViewById(R.id.previewEffect);
        assertEquals(View.VISIBLE, effectView.getVisibility());
        assertSame(effect, ((BitmapDrawable) effectView.getDrawable()).getBitmap());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.previewOriginal).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.frameButton).getVisibility());

        dialog.findViewById(R.id.makeupButton).performClick();
        Intent toEditor = shadowOf(camera).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), toEditor.getComponent().getClassName());
        assertTrue(toEditor.getBooleanExtra("EXTRA_FINISH_ALL_ACTIVITIES", false));
        assertFalse(toEditor.getBooleanExtra("IS_EFFECT_FLATTENED", false));
    }

    /**
     * The preview's ad helper runs the app's package check when it is made; in this build the check
     * ends the app 100 ms later, before the save (which shows its "saved" overlay for a second) is done.
     */
    @Test
    public void saveFromThePreviewIsCutShortByThePackageCheck() throws Exception {
        BaseFragmentActivity camera = Robolectric.buildActivity(BaseFragmentActivity.class, new Intent()).setup().get();
        SharePhotoDialog dialog = showPreview(camera, Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888));
        dialog.findViewById(R.id.saveButton).performClick();

        assertThrows(ClassCastException.class, () -> ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, saves.get());
    }

    /** Which page follows a capture: the result page by default, the collage for an event, the ibon page once its pack is set. */
    @Test
    public void pageAfterACaptureFollowsTheIntentAndSettings() {
        Intent plain = new Intent();
        assertEquals(CameraRedirectPageUnit.Page.RESULT, CameraRedirectPageUnit.Page.fromIntent(plain));

        Intent contest = new Intent().putExtra("EVENT_INFO",
                new EventUnit.Event("e1", "BCContest", "", "", "", true));
        assertEquals(CameraRedirectPageUnit.Page.COLLAGE, CameraRedirectPageUnit.Page.fromIntent(contest));
        Intent unknown = new Intent().putExtra("EVENT_INFO",
                new EventUnit.Event("e2", "Lottery", "", "", "", true));
        assertEquals(CameraRedirectPageUnit.Page.RESULT, CameraRedirectPageUnit.Page.fromIntent(unknown));

        AppContext.getContext().getSharedPreferences("YMK_Preference", Context.MODE_PRIVATE)
                .edit().putString("IBON_URL", "http://127.0.0.1:9/ibon.zip").commit();
        assertEquals(CameraRedirectPageUnit.Page.IBON_SHARE_PAGE, CameraRedirectPageUnit.Page.fromIntent(plain));
        assertEquals(CameraRedirectPageUnit.Page.COLLAGE, CameraRedirectPageUnit.Page.fromIntent(contest));
        PreferenceHelper.removeIbonHtmlPackUrl();
        assertEquals(CameraRedirectPageUnit.Page.RESULT, CameraRedirectPageUnit.Page.fromIntent(plain));
    }
}
