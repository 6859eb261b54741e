package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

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
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.pf.ymk.model.BeautyMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 9: the photo makeup editor opens on a photo and its feature menu opens the makeup panels. */
@RunWith(RobolectricTestRunner.class)
public class EditViewJobTest {

    @Test
    public void featureMenuOpensPanelsOnThePhoto() throws Exception {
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
        EditViewActivity activity = Robolectric.buildActivity(EditViewActivity.class, intent).setup().get();

        ImageView viewer = (ImageView) activity.getPanZoomViewer();
        waitFor(() -> viewer.getDrawable() instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) viewer.getDrawable()).getBitmap().getWidth());

        // The face scan ends (the engine finds no face) and the editor opens the lipstick panel.
        View menu = activity.findViewById(R.id.makeupMenu);
        assertTrue("the feature menu shows", menu.isShown());
        waitFor(() -> StatusManager.getInstance().getBeautyMode() == BeautyMode.LIP_STICK && panelShown(activity));
        // The menu is flattened: every group shows its features.
        openPanel(activity, menu, R.string.beautifier_eye_lines, BeautyMode.EYE_LINES);
        openPanel(activity, menu, R.string.beautifier_complexion, BeautyMode.BLUSH);
        Fragment smoother = openPanel(activity, menu, R.string.beautifier_skin_smoothen, BeautyMode.SKIN_SMOOTHER);

        // The user drags the smoothing slider: the edit reaches the engine stand-in (the stylist).
        SeekBar slider = (SeekBar) smoother.getView().findViewById(R.id.unitSeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        slider.setProgress(60);
        listener.onProgressChanged(slider, 60, true);
        listener.onStopTrackingTouch(slider);
        waitFor(() -> Stylist.getDataEditCenter() != null && Stylist.getDataEditCenter().getSkinSmoothIntensity() == 60F);
    }

    private static boolean panelShown(EditViewActivity activity) {
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(activity.getPanels().firstPanel.container.getId());
        return panel != null && panel.getView() != null && panel.getView().isShown();
    }

    private static Fragment openPanel(EditViewActivity activity, View menu, int title, BeautyMode mode) throws InterruptedException {
        int firstSlot = activity.getPanels().firstPanel.container.getId();
        Fragment before = activity.getSupportFragmentManager().findFragmentById(firstSlot);
        clickItem(menu, activity.getString(title));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(firstSlot) != before);
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(firstSlot);
        assertTrue(panel.getView().isShown());
        assertEquals(mode, StatusManager.getInstance().getBeautyMode());
        return panel;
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

    private static void clickItem(View menu, String text) {
        RecyclerView list = (RecyclerView) menu;
        List<View> found = new ArrayList<>();
        findText(menu, text, found);
        for (int i = 0; found.isEmpty() && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            findText(menu, text, found);
        }
        assertTrue("menu item " + text, !found.isEmpty());
        // A tap lands on the innermost view that takes clicks.
        View item = found.get(0);
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        assertTrue(item.performClick());
    }

    private static void findText(View view, String text, List<View> found) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findText(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }
}
