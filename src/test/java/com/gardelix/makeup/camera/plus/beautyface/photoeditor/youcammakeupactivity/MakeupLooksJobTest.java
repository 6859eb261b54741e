/*
 * Robolectric tests of the photo editor's looks bar. They save the current edit as a look with the
 * top toolbar's favourite button, make a look a favourite by long press, cancel a press, and
 * re-apply saved looks' oil-removal and blush values. openEditor prepares the shared state (no
 * feature selected, the package-check guard, short frames, animations off) and returns once the
 * first panel is open. backToLooks, tapLook and waitFor then drive the UI by pumping the main
 * looper. Results are read from shared singletons: Stylist's DataEditCenter, KernelAccess,
 * PanelDataCenter and StatusManager. Each test compares uptime against the 100 ms window from its
 * start.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.albumpage.AlbumView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photopage.PhotoView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.MakeupLooksBottomToolbar;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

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
 * Looks on a photo. The editor's feature menu builds the package check (first commit), which ends the
 * app 100 ms later under this build's package: the test does its work inside that window.
 */
@RunWith(RobolectricTestRunner.class)
public class MakeupLooksJobTest {

    @Test
    public void favouriteSavesMyLookTheLooksEntryShowsItAndALongPressMakesItAFavourite() throws Exception {
        // The window is measured on Robolectric's clock, which the real sleeps inside waitFor do
        // not advance.
        long start = SystemClock.uptimeMillis();
        EditViewActivity activity = openEditor();
        View looksBar = looksBar(activity);
        RecyclerView list = (RecyclerView) ((ViewGroup) looksBar).getChildAt(1);
        // The favourite button saves the edit as my look; the looks bar lists it last.
        View favorite = ((ViewGroup) activity.findViewById(R.id.topToolBar)).getChildAt(3);
        int looks = list.getAdapter().getItemCount();
        assertTrue(favorite.performClick());
        // waitFor returns quietly on timeout, so the assertions that follow are what fail a slow
        // save.
        waitFor(() -> list.getAdapter().getItemCount() == looks + 1);
        assertTrue(favorite.isSelected());
        assertEquals(looks + 1, list.getAdapter().getItemCount());

        // The feature menu's Looks entry brings the looks back.
        backToLooks(activity);
        assertTrue(looksBar.isShown());

        // A long press on my look opens its menu, whose OK makes it a favourite. The press posts the
        // first commit's long press for 250 ms later, past the package check's window: it runs at once.
        LooksImageAdapter adapter = (LooksImageAdapter) list.getAdapter();
        // The count taken before the save is the new look's index, because it is listed last: with
        // 5 looks before, the new one sits at index 5.
        list.scrollToPosition(looks);
        while (list.findViewHolderForAdapterPosition(looks) == null) { // the shown bar lays out its looks
            // Main tasks run one at a time until the bar has laid out a holder for that position;
            // the loop has no bound of its own.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        long now = SystemClock.uptimeMillis();
        // A down event at (1,1) starts the press, which posts the adapter's long press.
        list.findViewHolderForAdapterPosition(looks).itemView.dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ((Runnable) ReflectionHelpers.getField(ReflectionHelpers.getField(adapter, "touchListener"), "longPressRunnable")).run();
        // The latest dialog is the look menu that the long press opened.
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The menu is recognised by its create_my_look text, and only while it is showing.
        assertTrue(menu.isShown() && findText(menu, activity.getString(R.string.create_my_look)) != null);
        assertTrue(findText(menu, activity.getString(R.string.dialog_Ok)).performClick());
        // blockingGet waits on the saved flag in the look store, which is updated before the looks
        // bar hears of it.
        assertTrue(PanelDataCenter.isFavoriteLook(adapter.getLookData(looks).getGuid()).blockingGet());
        // The store already holds the favourite; this loop only waits for the bar's own state to
        // follow on the main thread.
        while (!adapter.isFavorite(looks)) { // the looks bar hears of it on the main thread (or the check ends the run)
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue("inside the package check's window", SystemClock.uptimeMillis() - start < 100);
    }

    /**
     * A press on my look that the looks bar takes over for a scroll (the item gets a cancel, still inside its bounds)
     * leaves no long press behind: the look menu does not open after the scroll.
     */
    @Test
    public void aPressCancelledByAScrollOpensNoLookMenu() throws Exception {
        long start = SystemClock.uptimeMillis();
        EditViewActivity activity = openEditor();
        RecyclerView list = (RecyclerView) ((ViewGroup) looksBar(activity)).getChildAt(1);
        View favorite = ((ViewGroup) activity.findViewById(R.id.topToolBar)).getChildAt(3);
        int looks = list.getAdapter().getItemCount();
        assertTrue(favorite.performClick());
        waitFor(() -> list.getAdapter().getItemCount() == looks + 1);
        backToLooks(activity);
        list.scrollToPosition(looks);
        while (list.findViewHolderForAdapterPosition(looks) == null) { // the shown bar lays out its looks
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // This test builds the same saved look as the one above, then checks that a cancelled
        // press clears the long press.
        View look = list.findViewHolderForAdapterPosition(looks).itemView;
        Runnable longPress = ReflectionHelpers.getField(ReflectionHelpers.getField(list.getAdapter(), "touchListener"), "longPressRunnable");
        long now = SystemClock.uptimeMillis();
        look.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // After the down event the long press is queued on the item's handler, waiting for its
        // delay.
        assertTrue("the press waits for its long press", look.getHandler().hasCallbacks(longPress));
        // The cancel comes at the same point, inside the item, so it is the cancel itself, not
        // leaving the item, that must remove the queued long press.
        look.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertFalse("the cancelled press opens no look menu later", look.getHandler().hasCallbacks(longPress));
        assertTrue("inside the package check's window", SystemClock.uptimeMillis() - start < 100);
    }

    /**
     * After an edit (oil removal 63) the save button is enabled in the panel and saves the look there; two looks saved
     * with different values (63, then 20) each put their own back when the user taps them.
     */
    @Test
    public void aLookSavedAfterAnEditAppliesItsOwnValues() throws Exception {
        long start = SystemClock.uptimeMillis();
        EditViewActivity activity = openEditor();
        RecyclerView list = (RecyclerView) ((ViewGroup) looksBar(activity)).getChildAt(1);
        View favorite = ((ViewGroup) activity.findViewById(R.id.topToolBar)).getChildAt(3);
        // This opens the oil-removal panel from the feature menu; the same panel instance is
        // reused for both values.
        Fragment panel = EditViewJobTest.openPanel(activity, activity.findViewById(R.id.makeupMenu), R.string.beautifier_oil_removal, BeautyMode.SHINE_REMOVAL);
        for (int value : new int[]{63, 20}) {
            SeekBar slider = panel.getView().findViewById(R.id.unitSeekBar);
            SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
            // The listener is called as a real drag would call it: start, a user progress change,
            // then stop.
            listener.onStartTrackingTouch(slider);
            slider.setProgress(value);
            listener.onProgressChanged(slider, value, true);
            listener.onStopTrackingTouch(slider);
            // The edit reaches the stylist and the photo's history (what a look is saved from).
            waitFor(() -> shineRemoval() == value && KernelAccess.currentEditResult().getShineRemovalIntensity() == value);
            waitFor(favorite::isEnabled);
            assertTrue("the save button is enabled after an edit", favorite.isEnabled());
            // The count before saving is again the index of the look about to be saved.
            int saved = list.getAdapter().getItemCount();
            assertTrue(favorite.performClick());
            waitFor(() -> list.getAdapter().getItemCount() == saved + 1);
            // The panel is still showing after the save, so saving did not leave the panel.
            assertTrue("saved in the panel", panel.getView().isShown() && list.getAdapter().getItemCount() == saved + 1);
        }
        backToLooks(activity);
        // The user taps each of the two looks (the last ones listed): each applies its own oil removal.
        int first = list.getAdapter().getItemCount() - 2;
        // Tapping the first look again after the second shows that each tap applies that look's
        // own value rather than the last one applied.
        for (int position : new int[]{first, first + 1, first}) {
            tapLook(list, position);
            int own = position == first ? 63 : 20;
            waitFor(() -> shineRemoval() == own);
            assertEquals("a look applies its own value", own, shineRemoval());
        }
        assertTrue("inside the package check's window", SystemClock.uptimeMillis() - start < 100);
    }

    /** A look saved in a panel after an edit (oil removal 63): once it is listed, the busy indicator is down. */
    @Test
    public void savingALookInAPanelTakesTheBusyIndicatorDown() throws Exception {
        long start = SystemClock.uptimeMillis();
        EditViewActivity activity = openEditor();
        RecyclerView list = (RecyclerView) ((ViewGroup) looksBar(activity)).getChildAt(1);
        View favorite = ((ViewGroup) activity.findViewById(R.id.topToolBar)).getChildAt(3);
        Fragment panel = EditViewJobTest.openPanel(activity, activity.findViewById(R.id.makeupMenu), R.string.beautifier_oil_removal, BeautyMode.SHINE_REMOVAL);
        SeekBar slider = panel.getView().findViewById(R.id.unitSeekBar);
        // Only onProgressChanged is called, with no start or stop of tracking, and that is enough
        // to enable the save button.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 63, true);
        waitFor(favorite::isEnabled);
        int saved = list.getAdapter().getItemCount();
        assertTrue(favorite.performClick());
        // blockingFirst reads the busy state's current value, where false means no busy session is
        // open.
        waitFor(() -> list.getAdapter().getItemCount() == saved + 1 && !activity.getBusySessionObservable().blockingFirst());
        assertEquals("the look is saved", saved + 1, list.getAdapter().getItemCount());
        assertFalse("the busy indicator is down", activity.getBusySessionObservable().blockingFirst());
        assertTrue("inside the package check's window", SystemClock.uptimeMillis() - start < 100);
    }

    /**
     * From a photo picked in the library picker: a built-in look puts its blush on, and two looks saved with different
     * blush colours (and oil removal) each put their own colour and value on the photo when the user taps them.
     */
    @Test
    public void looksPutTheirOwnColoursOnThePhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The device's template: a blush pattern on two palettes, and a built-in look with the second.
        File defaults = new File(context.getCacheDir(), "defaults");
        // The template file is written into the app's cache folder, so the test needs no device
        // files.
        defaults.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(defaults, "makeup_template.xml"))) {
            // One blush pattern is paired with two single-colour palettes, and the built-in look
            // lk-rosy uses the second.
            out.write(("<template><pattern GUID=\"pt-blush\" BeautyMode=\"BLUSH\" ItemGUID=\"pt-blush\"/>"
                    + "<palette GUID=\"pl-blush1\" BeautyMode=\"BLUSH\" ItemGUID=\"pl-blush1\" ColorCount=\"1\"><color color=\"#e08080\"/></palette><patternPalette PatternGUID=\"pt-blush\" PaletteGUID=\"pl-blush1\"/>"
                    + "<palette GUID=\"pl-blush2\" BeautyMode=\"BLUSH\" ItemGUID=\"pl-blush2\" ColorCount=\"1\"><color color=\"#c06060\"/></palette><patternPalette PatternGUID=\"pt-blush\" PaletteGUID=\"pl-blush2\"/>"
                    + "<look GUID=\"lk-rosy\" Name=\"Rosy\" SupportMode=\"ALL\"><effect beautyMode=\"BLUSH\" pattern=\"pt-blush\" palette=\"pl-blush2\"/></look></template>").getBytes("UTF-8"));
        }
        // A null error means the template was read; the folder path must end in a separator
        // because the file name is added to it.
        assertNull(PanelDataCenter.loadTemplate(defaults.getPath() + File.separator, "makeup_template.xml", YMKPrimitiveData.SourceType.DEFAULT, null).getError());
        // The user picks a photo in the library picker.
        File photo = new File(context.getCacheDir(), "picked.png");
        // A small blank PNG serves as the picked photo.
        Bitmap bitmap = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The fake media store's first row takes this file's path in its fifth column, so the
        // picker's first photo points at it.
        GalleryPickJobTest.FakeMediaStore.ROWS[0][4] = photo.getPath();
        // Registering under MediaStore's authority makes the picker's media queries read the fake
        // store.
        Robolectric.setupContentProvider(GalleryPickJobTest.FakeMediaStore.class, MediaStore.AUTHORITY);
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();
        AlbumView albums = GalleryPickJobTest.find(picker.findViewById(android.R.id.content), AlbumView.class);
        PhotoView photos = GalleryPickJobTest.find(picker.findViewById(android.R.id.content), PhotoView.class);
        waitFor(() -> albums.getAdapter().getItemCount() > 0);
        GalleryPickJobTest.open(albums, 0);
        waitFor(() -> photos.getAdapter().getItemCount() > 0);
        GalleryPickJobTest.layout(photos);
        photos.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Timing starts after the picker, so only the editor's work counts toward the 100 ms
        // window.
        long start = SystemClock.uptimeMillis();
        EditViewActivity activity = openEditor(shadowOf(picker).getNextStartedActivity());
        RecyclerView list = (RecyclerView) ((ViewGroup) looksBar(activity)).getChildAt(1);
        View favorite = ((ViewGroup) activity.findViewById(R.id.topToolBar)).getChildAt(3);
        RecyclerView menu = activity.findViewById(R.id.makeupMenu);
        backToLooks(activity);
        // The built-in look is found by GUID, because its position depends on what else is listed.
        tapLook(list, ((LooksImageAdapter) list.getAdapter()).indexOf("lk-rosy"));
        waitFor(() -> "pl-blush2".equals(blush()));
        assertEquals("the built-in look puts its blush on", "pl-blush2", blush());
        // Look 1: oil removal 63 and the first colour; look 2: 20 and the second (colour items follow none).
        for (int value : new int[]{63, 20}) {
            Fragment panel = EditViewJobTest.openPanel(activity, menu, R.string.beautifier_oil_removal, BeautyMode.SHINE_REMOVAL);
            SeekBar slider = panel.getView().findViewById(R.id.unitSeekBar);
            shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, value, true);
            waitFor(() -> KernelAccess.currentEditResult().getShineRemovalIntensity() == value);
            RecyclerView colors = EditViewJobTest.openPanel(activity, menu, R.string.beautifier_complexion, BeautyMode.BLUSH).getView().findViewById(R.id.colorGridView);
            // There are three colour items: the "none" item first, then the two palettes, as the
            // comment above says.
            waitFor(() -> colors.getAdapter() != null && colors.getAdapter().getItemCount() == 3);
            String colour = value == 63 ? "pl-blush1" : "pl-blush2";
            // For 63 the tap goes to index 1 (pl-blush1), and for 20 to index 2 (pl-blush2).
            EditViewJobTest.tap(colors, value == 63 ? 1 : 2);
            // The save button is waited on together with the colour, so the save uses the new
            // colour.
            waitFor(() -> colour.equals(blush()) && favorite.isEnabled());
            int saved = list.getAdapter().getItemCount();
            assertTrue(favorite.performClick());
            waitFor(() -> list.getAdapter().getItemCount() == saved + 1);
            assertEquals(saved + 1, list.getAdapter().getItemCount());
        }
        backToLooks(activity);
        int first = list.getAdapter().getItemCount() - 2;
        for (int position : new int[]{first, first + 1, first}) {
            tapLook(list, position);
            // The expected text joins value and palette, for example "63 pl-blush1" for the first
            // look.
            String own = (position == first ? 63 : 20) + " " + (position == first ? "pl-blush1" : "pl-blush2");
            waitFor(() -> own.equals(shineRemoval() + " " + blush()));
            assertEquals("a look puts its own colour and value on", own, shineRemoval() + " " + blush());
        }
        assertTrue("inside the package check's window", SystemClock.uptimeMillis() - start < 100);
    }

    /** Opens the editor on a photo, as a share hands it over. */
    private static EditViewActivity openEditor() throws Exception {
        // The status manager's image is set before the photo intent is built.
        StatusManager.getInstance().setImageId(-9L, null);
        return openEditor(EditViewJobTest.photoIntent("looks.png"));
    }

    /** Opens the editor with the intent; returns once the first panel (lipstick) is open. */
    private static EditViewActivity openEditor(Intent intent) throws Exception {
        // As on a fresh start: no feature is open (an earlier editor in this JVM may have left one selected).
        StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
        LiveCameraJobTest.guardPackageCheckExit();
        // Frames are spaced 1 ms apart, so frame callbacks use little of the 100 ms window.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // As on a device with animations off: the shown looks bar's animations would outlast the check's window.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
        // The editor is built from the caller's intent; for the picker test that is the intent the
        // picker started.
        EditViewActivity activity = Robolectric.buildActivity(EditViewActivity.class, intent).setup().get();
        // After the face scan the first panel (lipstick) opens and the looks bar hides.
        int firstSlot = activity.getPanels().firstPanel.container.getId();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(firstSlot) != null && !looksBar(activity).isShown());
        assertFalse(looksBar(activity).isShown());
        return activity;
    }

    /**
     * The view of the last MakeupLooksBottomToolbar fragment found, or null when none is attached,
     * in which case callers fail on their first use of it.
     */
    private static View looksBar(EditViewActivity activity) {
        View looks = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            looks = fragment instanceof MakeupLooksBottomToolbar ? fragment.getView() : looks;
        }
        return looks;
    }

    /** The user taps the feature menu's Looks entry. */
    private static void backToLooks(EditViewActivity activity) throws Exception {
        // findText returns the label; the loop climbs to the nearest ancestor that takes clicks,
        // because the label itself has no click listener.
        View entry = findText(activity.findViewById(R.id.makeupMenu), activity.getString(R.string.makeup_mode_looks));
        while (!entry.hasOnClickListeners()) {
            entry = (View) entry.getParent();
        }
        assertTrue(entry.performClick());
        waitFor(() -> looksBar(activity).isShown());
    }

    /**
     * The user taps the look at the position of the looks bar.
     * Taps the look; a tap while the last look is still going on is dropped, and the user taps again.
     */
    private static void tapLook(RecyclerView list, int position) throws InterruptedException {
        // Up to 100 attempts, stopping once the adapter's selected position is the target, because
        // a tap made while the last look is still applying is dropped.
        for (int i = 0; i < 100 && ((LooksImageAdapter) list.getAdapter()).getSelectedPosition() != position; i++) {
            list.scrollToPosition(position);
            // The list is re-measured at 1080 × 180 and laid out so the target row has a holder
            // after scrolling.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 180);
            View look = list.findViewHolderForAdapterPosition(position).itemView;
            long now = SystemClock.uptimeMillis();
            // A down and an up with the same time and point make a tap.
            look.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            look.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            // The sleep and the idle let the look's apply run before the selection is checked
            // again.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The palette of the photo's blush ("" without one). */
    private static String blush() {
        DataEditCenter photo = Stylist.getDataEditCenter();
        // Gives "" when there is no edit data or no blush editor, so a comparison with a palette
        // GUID is false.
        return photo == null || photo.getEditor(BeautyMode.BLUSH) == null ? "" : photo.getEditor(BeautyMode.BLUSH).getPaletteGuid();
    }

    private static int shineRemoval() {
        // Gives -1 when there is no edit data, a value no test expects.
        return Stylist.getDataEditCenter() == null ? -1 : Stylist.getDataEditCenter().getShineRemovalIntensity();
    }

    private static View findText(View view, String text) {
        // contentEquals compares the text as a CharSequence, so styled text with the same
        // characters also matches; the search is depth-first and the first match wins.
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
        // Up to 100 rounds of a real 100 ms sleep and a looper idle (about 10 s), then it returns
        // quietly whether or not the condition holds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }
}
