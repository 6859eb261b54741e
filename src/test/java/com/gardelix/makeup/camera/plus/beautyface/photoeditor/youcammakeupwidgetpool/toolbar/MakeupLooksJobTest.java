package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Job 10: looks on a photo: the looks bar, saving the edit as my look, applying it. */
@RunWith(RobolectricTestRunner.class)
public class MakeupLooksJobTest {

    @Test
    public void saveAsMyLookThenApplyIt() throws Exception {
        EditViewActivity activity = openEditor();
        MakeupLooksBottomToolbar looks = null;
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MakeupLooksBottomToolbar) {
                looks = (MakeupLooksBottomToolbar) f;
            }
        }
        assertNotNull(looks);
        // The editor opens on the lipstick panel; the Looks entry of the feature menu shows the looks.
        MakeupLooksBottomToolbar opened = looks;
        waitFor(() -> !opened.getView().isShown());
        View looksEntry = findText(activity.findViewById(R.id.makeupMenu), activity.getString(R.string.makeup_mode_looks));
        while (!looksEntry.hasOnClickListeners()) {
            looksEntry = (View) looksEntry.getParent();
        }
        assertTrue(looksEntry.performClick());
        waitFor(() -> opened.getView().isShown());
        MakeupLooksBottomToolbar bar = looks;
        waitFor(() -> bar.getAdapter().getItemCount() >= 1);
        assertEquals(LooksImageAdapter.ORIGINAL_LOOK_GUID, bar.getAdapter().getLooks().get(0).getGuid());

        // The favourite (save as my look) button of the top bar.
        ViewGroup topBar = (ViewGroup) activity.findViewById(R.id.topToolBar);
        View favorite = topBar.getChildAt(3);
        assertTrue(favorite.performClick());
        waitFor(favorite::isSelected);

        // My looks: the original photo and the look just saved.
        bar.setMode(LooksImageAdapter.Mode.USER);
        waitFor(() -> bar.getAdapter().getItemCount() == 2);
        RecyclerView list = findRecycler(bar.getView());
        idle();

        // A tap applies the look.
        View item = list.findViewHolderForAdapterPosition(1).itemView;
        touch(item, MotionEvent.ACTION_DOWN);
        touch(item, MotionEvent.ACTION_UP);
        assertEquals(1, bar.getAdapter().getSelectedPosition());
        waitFor(() -> bar.appliedEditState != null);
        assertTrue(StatusManager.getInstance().getDataEditorState() == bar.appliedEditState);

        // A long press asks to make it a favourite; OK adds it.
        assertTrue(!bar.getAdapter().isFavorite(1));
        View again = list.findViewHolderForAdapterPosition(1).itemView;
        touch(again, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the look menu shows", dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), activity.getString(R.string.create_my_look)));
        findText(dialog.getWindow().getDecorView(), activity.getString(R.string.dialog_Ok)).performClick();
        waitFor(() -> bar.getAdapter().isFavorite(1));
    }

    private static void touch(View view, int action) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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

    private static EditViewActivity openEditor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = new File(context.getCacheDir(), "captured.png");
        Bitmap bitmap = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 160, 140));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StatusManager.getInstance().setImageId(-9L, null);
        Intent intent = new Intent(context, EditViewActivity.class)
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        EditViewActivity activity = Robolectric.buildActivity(EditViewActivity.class, intent).setup().get();
        ImageView viewer = (ImageView) activity.getPanZoomViewer();
        waitFor(() -> viewer.getDrawable() instanceof BitmapDrawable);
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
