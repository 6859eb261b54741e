package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.MakeupLooksBottomToolbar;
import com.pf.ymk.model.BeautyMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Job 10: looks on a photo. The editor's feature menu builds the package check (first commit), which ends the
 * app 100 ms later under this build's package: the test does its work inside that window.
 */
@RunWith(RobolectricTestRunner.class)
public class MakeupLooksJobTest {

    @Test
    public void favouriteSavesMyLookTheLooksEntryShowsItAndALongPressMakesItAFavourite() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = new File(context.getCacheDir(), "looks.png");
        Bitmap bitmap = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 160, 140));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StatusManager.getInstance().setImageId(-9L, null);
        // As on a fresh start: no feature is open (an earlier editor in this JVM may have left one selected).
        StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
        Intent intent = new Intent(context, EditViewActivity.class)
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        LiveCameraJobTest.guardPackageCheckExit();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        long start = SystemClock.uptimeMillis();
        EditViewActivity activity = Robolectric.buildActivity(EditViewActivity.class, intent).setup().get();
        View looks = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            looks = fragment instanceof MakeupLooksBottomToolbar ? fragment.getView() : looks;
        }
        View looksBar = looks;
        RecyclerView list = (RecyclerView) ((ViewGroup) looksBar).getChildAt(1);

        // After the face scan the first panel (lipstick) opens and the looks bar hides.
        int firstSlot = activity.getPanels().firstPanel.container.getId();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(firstSlot) != null && !looksBar.isShown());
        assertFalse(looksBar.isShown());
        // The favourite button saves the edit as my look; the looks bar lists it after
        // the original photo.
        View favorite = ((ViewGroup) activity.findViewById(R.id.topToolBar)).getChildAt(3);
        assertTrue(favorite.performClick());
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(favorite.isSelected());
        assertEquals(2, list.getAdapter().getItemCount());

        // The feature menu's Looks entry brings the looks back.
        View entry = findText(activity.findViewById(R.id.makeupMenu), activity.getString(R.string.makeup_mode_looks));
        while (!entry.hasOnClickListeners()) {
            entry = (View) entry.getParent();
        }
        assertTrue(entry.performClick());
        assertTrue(looksBar.isShown());

        // A long press on my look opens its menu, whose OK makes it a favourite. The press posts the
        // first commit's long press for 250 ms later, past the package check's window: it runs at once.
        LooksImageAdapter adapter = (LooksImageAdapter) list.getAdapter();
        while (list.findViewHolderForAdapterPosition(1) == null) { // the shown bar lays out its looks
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        long now = SystemClock.uptimeMillis();
        list.findViewHolderForAdapterPosition(1).itemView.dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ((Runnable) ReflectionHelpers.getField(ReflectionHelpers.getField(adapter, "touchListener"), "longPressRunnable")).run();
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(menu.isShown() && findText(menu, activity.getString(R.string.create_my_look)) != null);
        assertTrue(findText(menu, activity.getString(R.string.dialog_Ok)).performClick());
        assertTrue(PanelDataCenter.isFavoriteLook(adapter.getLookData(1).getGuid()).blockingGet());
        while (!adapter.isFavorite(1)) { // the looks bar hears of it on the main thread (or the check ends the run)
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue("inside the package check's window", SystemClock.uptimeMillis() - start < 100);
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
