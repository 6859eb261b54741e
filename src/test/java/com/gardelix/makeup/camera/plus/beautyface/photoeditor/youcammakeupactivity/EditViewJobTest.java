package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.MakeupLooksBottomToolbar;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * The photo editor opens on a photo with its feature menu and its looks bar; a slider edit reaches
 * the stylist and is kept when the user comes back from the other features; the menu opens the makeup panels
 * that crashed on opening, and the eyeliner panel sets up without a server (its colours apply). Building the
 * menu builds the ad helper, whose package check (first commit) ends the app 100 ms later under this build's
 * package: the run sets the frame delay to 1 ms and does its work inside that window.
 */
@RunWith(RobolectricTestRunner.class)
public class EditViewJobTest {

    /**
     * The panels that crashed on opening, each a feature of the menu (title) and its beauty mode; where a user's tap
     * applies offline, the view tapped (a list by id, 0 for the panel's last list, or the switch), the item, and what
     * the stylist's edit then holds. The blush last.
     */
    private static final Object[][] PANELS = {
            {R.string.beautifier_skin_whiten, BeautyMode.SKIN_TONER, 0, 1, (Function<DataEditCenter, Object>) c -> c.getEditor(BeautyMode.SKIN_TONER) == null ? null : c.getEditor(BeautyMode.SKIN_TONER).getPaletteGuid(), "pl-skin"},
            {R.string.beautifier_face_contour, BeautyMode.FACE_CONTOUR, R.id.patternRecyclerView, 2, (Function<DataEditCenter, Object>) c -> c.getContourItem() == null ? null : c.getContourItem().getPatternGuid() + " " + c.getContourItem().getPaletteGuid(), "pt-contour2 pl-contour"}, {R.string.beautifier_face_highlight, BeautyMode.FACE_CONTOUR, R.id.patternRecyclerView, 1, (Function<DataEditCenter, Object>) c -> c.getHighlightItem() == null ? null : c.getHighlightItem().getPatternGuid() + " " + c.getHighlightItem().getPaletteGuid(), "pt-highlight pl-highlight"},
            {R.string.beautifier_face_art, BeautyMode.FACE_ART, R.id.patternRecyclerView, 1, (Function<DataEditCenter, Object>) c -> c.getFaceArtItem() == null ? null : c.getFaceArtItem().getPatternIds(), Collections.singletonList("pt-art")},
            {R.string.beautifier_hair_color, BeautyMode.HAIR_DYE, R.id.colorGridView, 2, (Function<DataEditCenter, Object>) c -> c.getEditor(BeautyMode.HAIR_DYE) == null ? null : c.getEditor(BeautyMode.HAIR_DYE).getPaletteGuid(), "pl-hair2"}, {R.string.beautifier_hair_style, BeautyMode.WIG},
            {R.string.beautifier_pimple, BeautyMode.BLEMISH_REMOVAL, R.id.switchBtn, 0, (Function<DataEditCenter, Object>) DataEditCenter::getBlemishRemovalEnabled, true},
            {R.string.beautifier_red_eye, BeautyMode.RED_EYE_REMOVAL, R.id.switchBtn, 0, (Function<DataEditCenter, Object>) DataEditCenter::getRedEyeRemovalEnabled, true},
            {R.string.beautifier_complexion, BeautyMode.BLUSH, R.id.colorGridView, 2, (Function<DataEditCenter, Object>) c -> c.getEditor(BeautyMode.BLUSH) == null ? null : c.getEditor(BeautyMode.BLUSH).getPaletteGuid(), "pl-blush2"}};

    /** The eye panels and eyewear, as above, in an editor of their own; the eyeliner last. */
    private static final Object[][] EYE_PANELS = {
            {R.string.beautifier_eye_shadow, BeautyMode.EYE_SHADOW, R.id.paletteRecyclerView, 0, (Function<DataEditCenter, Object>) c -> c.getEyeShadow() == null ? 0 : c.getEyeShadow().getEntries().size(), 5},
            {R.string.beautifier_eye_brow, BeautyMode.EYE_BROW, R.id.colorGridView, 2, (Function<DataEditCenter, Object>) c -> c.getEditor(BeautyMode.EYE_BROW) == null ? null : c.getEditor(BeautyMode.EYE_BROW).getPaletteGuid(), "pl-brow2"},
            {R.string.beautifier_eye_lashes, BeautyMode.EYE_LASHES, R.id.itemGridView, 2, (Function<DataEditCenter, Object>) c -> c.getEditor(BeautyMode.EYE_LASHES) == null ? null : c.getEditor(BeautyMode.EYE_LASHES).getPatternGuid() + " " + c.getEditor(BeautyMode.EYE_LASHES).getPaletteGuid(), "pt-lash2 pl-lash"},
            {R.string.beautifier_eye_lashes, BeautyMode.EYE_LASHES, 0, 2, (Function<DataEditCenter, Object>) c -> c.getEditor(BeautyMode.EYE_LASHES) == null ? null : c.getEditor(BeautyMode.EYE_LASHES).getPaletteGuid(), "pl-mascara"},
            {R.string.beautifier_eye_contact, BeautyMode.EYE_CONTACT, 0, 0, (Function<DataEditCenter, Object>) c -> c.getEditor(BeautyMode.EYE_CONTACT) == null ? null : c.getEditor(BeautyMode.EYE_CONTACT).getPaletteGuid(), "pl-lens"},
            {R.string.accessories_eyewear, BeautyMode.EYE_WEAR, R.id.patternRecyclerView, 2, (Function<DataEditCenter, Object>) c -> c.getEyeWearSetting() == null ? null : c.getEyeWearSetting().getPatternGuid(), "pt-glasses2"},
            {R.string.beautifier_eye_lines, BeautyMode.EYE_LINES}};

    /** The other accessories, as above, in an editor of their own: each applies the second of its patterns (as the double eyelid); the hat last. */
    private static final Object[][] ACCESSORY_PANELS = {
            {R.string.beautifier_eyelid, BeautyMode.DOUBLE_EYELID, R.id.theGridView, 2, (Function<DataEditCenter, Object>) c -> c.getEditor(BeautyMode.DOUBLE_EYELID) == null ? null : c.getEditor(BeautyMode.DOUBLE_EYELID).getPatternGuid(), "pt-lid2"},
            {R.string.accessories_earrings, BeautyMode.EARRINGS, R.id.patternRecyclerView, 2, (Function<DataEditCenter, Object>) c -> c.getEarringsSetting() == null ? null : c.getEarringsSetting().getPatternGuid(), "pt-ear2"},
            {R.string.accessories_necklace, BeautyMode.NECKLACE, R.id.patternRecyclerView, 2, (Function<DataEditCenter, Object>) c -> c.getNecklaceState() == null ? null : c.getNecklaceState().getPatternGuid(), "pt-neck2"},
            {R.string.accessories_hair_band, BeautyMode.HAIR_BAND, R.id.patternRecyclerView, 2, (Function<DataEditCenter, Object>) c -> c.getHairBandState() == null ? null : c.getHairBandState().getPatternGuid(), "pt-band2"},
            {R.string.accessories_hat, BeautyMode.HAT, R.id.patternRecyclerView, 2, (Function<DataEditCenter, Object>) c -> c.getHatSetting() == null ? null : c.getHatSetting().getPatternGuid(), "pt-hat2"}};

    @Test
    public void editorAppliesASliderAndOpensThePanelsThenThePackageCheckEndsIt() throws Exception {
        runEditor((activity, menu) -> {
            Fragment smoother = openPanel(activity, menu, R.string.beautifier_skin_smoothen, BeautyMode.SKIN_SMOOTHER);
            // The user drags the smoothing slider: the edit reaches the stylist.
            SeekBar slider = smoother.getView().findViewById(R.id.unitSeekBar);
            SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
            listener.onStartTrackingTouch(slider);
            slider.setProgress(60);
            listener.onProgressChanged(slider, 60, true);
            listener.onStopTrackingTouch(slider);
            for (int i = 0; i < 100 && (Stylist.getDataEditCenter() == null || Stylist.getDataEditCenter().getSkinSmoothIntensity() != 60F); i++) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("the slider edit reaches the stylist", 60F, Stylist.getDataEditCenter().getSkinSmoothIntensity(), 0F);
            assertFalse("no Ad label under the menu's items", findText(menu, "Ad").isShown());
            // In the blush panel the colour tap is in the photo's history: undo is on and takes it off.
            Fragment blush = openPanels(activity, menu, PANELS);
            // Its colours show (opaque), and its none item shows its mark, not a download spinner.
            RecyclerView blushes = blush.getView().findViewById(R.id.colorGridView);
            assertEquals("an opaque colour", 255, Color.alpha(((w.MultiColorView) blushes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.colorItemColor)).getColors()[0]));
            View none = blushes.findViewHolderForAdapterPosition(0).itemView;
            assertFalse("no spinner on none", none.findViewById(R.id.inplace_download_progress).isShown());
            assertTrue("the none mark shows", none.findViewById(R.id.btn_livecam_none).getHeight() > 0);
            ViewGroup bar = activity.findViewById(R.id.topToolBar);
            View undo = bar.getChildAt(1);
            assertEquals("undo is on after the colour tap", true, afterWork(c -> undo.isEnabled(), true));
            assertTrue("the top bar's favourite shows in the panel", bar.getChildAt(3).isShown());
            View screen = activity.getWindow().getDecorView();
            screen.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 360, 640);
            assertTrue("the photo shows beside the panel", activity.getPanZoomViewer().getHeight() > 0);
            undo.performClick();
            assertNull("undo takes the colour off", KernelAccess.currentEditResult().getEditor(BeautyMode.BLUSH));
            // The photo shows the step back, and the panel has none picked (no strength slider): it puts no colour back.
            assertNull("the photo loses the colour", Stylist.getDataEditCenter().getEditor(BeautyMode.BLUSH));
            assertEquals("none picked", false, afterWork(c -> blush.getView().findViewById(R.id.seek_bar_unit_1).isShown(), false));
            // Back on smoothing after the other features, the slider still holds the edit.
            smoother = openPanel(activity, menu, R.string.beautifier_skin_smoothen, BeautyMode.SKIN_SMOOTHER);
            assertEquals("the edit is kept", 60, ((SeekBar) smoother.getView().findViewById(R.id.unitSeekBar)).getProgress());
            // And the foundation put on among them opens again.
            openPanel(activity, menu, R.string.beautifier_skin_whiten, BeautyMode.SKIN_TONER);
        });
    }

    @Test
    public void eyePanelsApplyAndTheEyelinerSetsUpWithoutAServer() throws Exception {
        runEditor((activity, menu) -> {
            Fragment panel = openPanels(activity, menu, EYE_PANELS);
            // With no server (the purchase check's refresh is refused) the eyeliner panel (last) sets up with the
            // device's colours, none and its default colour, and applies that colour; the user taps none, then the colour.
            RecyclerView colors = panel.getView().findViewById(R.id.colorGridView);
            assertEquals("the device's colour is applied", "pl-liner", eyelinerPaletteAfterWork("pl-liner"));
            assertEquals("none and the default colour", 2, colors.getAdapter().getItemCount());
            tap(colors, 0);
            assertEquals("none takes the colour off", "", eyelinerPaletteAfterWork(""));
            tap(colors, 1);
            assertEquals("the colour's tap applies it", "pl-liner", eyelinerPaletteAfterWork("pl-liner"));
            // The eye shadow panel's brand label names the device's own (built-in) brand by its feature, not its icon's path.
            Fragment shadow = openPanel(activity, menu, R.string.beautifier_eye_shadow, BeautyMode.EYE_SHADOW);
            TextView brand = shadow.getView().findViewById(R.id.toolViewText);
            for (int i = 0; i < 200 && brand.getText().length() == 0; i++) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("eye_shadow", brand.getText().toString());
        });
    }

    @Test
    public void accessoriesAndDoubleEyelidsApplyThePatternTheUserPicks() throws Exception {
        runEditor((activity, menu) -> {
            // The hat list, as on a phone: its hats side by side, each with its name and its thumbnail, and no spinner.
            RecyclerView hats = openPanels(activity, menu, ACCESSORY_PANELS).getView().findViewById(R.id.patternRecyclerView);
            hats.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
            hats.layout(0, 0, 360, 240);
            View straw = hats.findViewHolderForAdapterPosition(1).itemView;
            assertTrue("the hats side by side", hats.findViewHolderForAdapterPosition(2).itemView.getLeft() >= straw.getRight());
            assertEquals("Straw hat", ((TextView) straw.findViewById(R.id.panel_beautify_template_name)).getText().toString());
            android.widget.ImageView thumbnail = straw.findViewById(R.id.panel_beautify_template_button_image);
            for (int i = 0; i < 200 && !(thumbnail.getDrawable() instanceof android.graphics.drawable.BitmapDrawable); i++) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("its thumbnail, not the placeholder", thumbnail.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
            for (int i = 0; i < hats.getChildCount(); i++) {
                assertFalse("no spinner", hats.getChildAt(i).findViewById(R.id.inplace_download_progress).isShown());
                // None and the device's hats show no Download button; the app's built-in hats after them are not on the device.
                assertEquals("Download only for a hat not on the device", hats.getChildAdapterPosition(hats.getChildAt(i)) > 2,
                        hats.getChildAt(i).findViewById(R.id.item_inplace_download_button).isShown());
            }
        });
    }

    /** The contour panel's palettes, one of them a palette the device has no colours for: the pick falls back to the first slot. */
    @Test
    public void contourPaletteWithoutColoursFallsBackToTheFirstSlot() throws Exception {
        runEditor((activity, menu) -> {
            Object unit = ReflectionHelpers.getField(openPanel(activity, menu, R.string.beautifier_face_contour, BeautyMode.FACE_CONTOUR), "perfectStyleUnit");
            ReflectionHelpers.callInstanceMethod(unit, "setPalettes", ReflectionHelpers.ClassParameter.from(List.class, Arrays.asList(
                    new SkuUnit.Palette(SkuManager2.PERFECT_METADATA, "pl-contour"), new SkuUnit.Palette(SkuManager2.PERFECT_METADATA, "pl-gone"))));
            ReflectionHelpers.callInstanceMethod(unit, "reselectActive");
            assertTrue("the first slot", (Boolean) ReflectionHelpers.callInstanceMethod(unit, "isFirstSelected"));
        });
    }

    /** The foundation panel, once its cushion bubble has let go (its colours are listed again): a colour tapped is applied. */
    @Test
    public void foundationColourTapAppliesAfterTheBubbleLetsGo() throws Exception {
        runEditor((activity, menu) -> {
            // On the photo without the foundation an earlier test in this run put on it.
            KernelAccess.currentEditResult().setEditor(BeautyMode.SKIN_TONER, null);
            Fragment foundation = openPanel(activity, menu, R.string.beautifier_skin_whiten, BeautyMode.SKIN_TONER);
            RecyclerView colours = foundation.getView().findViewById(R.id.colorGridView);
            for (int i = 0; i < 200 && (colours.getAdapter() == null || colours.getAdapter().getItemCount() < 2); i++) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Object shown = colours.getAdapter();
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(foundation, "helper"), "release");
            for (int i = 0; i < 100 && colours.getAdapter() == shown; i++) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            tap(colours, 1);
            assertEquals("pl-skin", afterWork(c -> c.getEditor(BeautyMode.SKIN_TONER) == null ? null : c.getEditor(BeautyMode.SKIN_TONER).getPaletteGuid(), "pl-skin"));
        });
    }

    /** The user's work in the editor, with its feature menu. */
    private interface Work {
        void run(EditViewActivity activity, RecyclerView menu) throws Exception;
    }

    /** Opens the editor on a photo with the device's template, does the work, then the package check ends it. */
    private static void runEditor(Work work) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = photoIntent("captured.png");
        // The device's own eyeliner (a default template: a pattern and a one-colour palette).
        File defaults = new File(context.getCacheDir(), "defaults");
        defaults.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(defaults, "makeup_template.xml"))) {
            out.write(("<template><pattern GUID=\"pt-liner\" BeautyMode=\"EYE_LINES\" ItemGUID=\"pt-liner\"/>"
                    + "<palette GUID=\"pl-liner\" BeautyMode=\"EYE_LINES\" ItemGUID=\"pl-liner\" ColorCount=\"1\"><color color=\"#202020\"/></palette>"
                    + "<patternPalette PatternGUID=\"pt-liner\" PaletteGUID=\"pl-liner\"/>"
                    // and its own eye shadow (a five-colour palette), lens colour and face art.
                    + "<pattern GUID=\"pt-shadow\" BeautyMode=\"EYE_SHADOW\" ItemGUID=\"pt-shadow\"/><palette GUID=\"pl-shadow\" BeautyMode=\"EYE_SHADOW\" ItemGUID=\"pl-shadow\" ColorCount=\"5\">"
                    + new String(new char[5]).replace("\0", "<color color=\"#603040\"/>") + "</palette><patternPalette PatternGUID=\"pt-shadow\" PaletteGUID=\"pl-shadow\"/>"
                    + "<pattern GUID=\"pt-lens\" BeautyMode=\"EYE_CONTACT\" ItemGUID=\"pt-lens\"/><palette GUID=\"pl-lens\" BeautyMode=\"EYE_CONTACT\" ItemGUID=\"pl-lens\" ColorCount=\"1\"><color color=\"#305070\"/></palette>"
                    + "<patternPalette PatternGUID=\"pt-lens\" PaletteGUID=\"pl-lens\"/><pattern GUID=\"pt-brow\" BeautyMode=\"EYE_BROW\" ItemGUID=\"pt-brow\"><mask/></pattern><palette GUID=\"pl-brow\" BeautyMode=\"EYE_BROW\" ItemGUID=\"pl-brow\" ColorCount=\"1\"><color color=\"#403020\"/></palette>"
                    + "<patternPalette PatternGUID=\"pt-brow\" PaletteGUID=\"pl-brow\"/>"
                    + "<palette GUID=\"pl-brow2\" BeautyMode=\"EYE_BROW\" ItemGUID=\"pl-brow2\" ColorCount=\"1\"><color color=\"#201810\"/></palette><patternPalette PatternGUID=\"pt-brow\" PaletteGUID=\"pl-brow2\"/>"
                    + "<pattern GUID=\"pt-art\" BeautyMode=\"FACE_ART\" ItemGUID=\"pt-art\"/>"
                    // and its own contour and highlight (a pattern of each area's mask, a colour under index 0; a second contour pattern).
                    + "<pattern GUID=\"pt-contour\" BeautyMode=\"FACE_CONTOUR\" ItemGUID=\"pt-contour\"><mask position=\"CONTOUR\"/></pattern><palette GUID=\"pl-contour\" BeautyMode=\"FACE_CONTOUR\" ItemGUID=\"pl-contour\" ColorCount=\"1\"><color color=\"#a07050\"/></palette>"
                    + "<patternPalette PatternGUID=\"pt-contour\" PaletteGUID=\"pl-contour\" ColorIndices=\"0\" V0=\"60\"/><pattern GUID=\"pt-contour2\" BeautyMode=\"FACE_CONTOUR\" ItemGUID=\"pt-contour2\"><mask position=\"CONTOUR\"/></pattern>"
                    + "<patternPalette PatternGUID=\"pt-contour2\" PaletteGUID=\"pl-contour\" ColorIndices=\"0\" V0=\"40\"/><pattern GUID=\"pt-highlight\" BeautyMode=\"FACE_CONTOUR\" ItemGUID=\"pt-highlight\"><mask position=\"HIGHLIGHT\"/></pattern>"
                    + "<palette GUID=\"pl-highlight\" BeautyMode=\"FACE_CONTOUR\" ItemGUID=\"pl-highlight\" ColorCount=\"1\"><color color=\"#f0d8c8\"/></palette><patternPalette PatternGUID=\"pt-highlight\" PaletteGUID=\"pl-highlight\" ColorIndices=\"0\" V0=\"60\"/>"
                    // and its own lashes (two patterns of a one-colour palette).
                    + "<pattern GUID=\"pt-lash\" BeautyMode=\"EYE_LASHES\" ItemGUID=\"pt-lash\"/><palette GUID=\"pl-lash\" BeautyMode=\"EYE_LASHES\" ItemGUID=\"pl-lash\" ColorCount=\"1\"><color color=\"#101010\"/></palette><patternPalette PatternGUID=\"pt-lash\" PaletteGUID=\"pl-lash\"/>"
                    + "<pattern GUID=\"pt-lash2\" BeautyMode=\"EYE_LASHES\" ItemGUID=\"pt-lash2\"/><patternPalette PatternGUID=\"pt-lash2\" PaletteGUID=\"pl-lash\"/>"
                    + "<palette GUID=\"pl-mascara\" BeautyMode=\"EYE_LASHES\" ItemGUID=\"pl-mascara\" ColorCount=\"1\"><color color=\"#000000\"/></palette>"
                    + "<pattern GUID=\"pt-hair\" BeautyMode=\"HAIR_DYE\" ItemGUID=\"pt-hair\"/><palette GUID=\"pl-hair\" BeautyMode=\"HAIR_DYE\" ItemGUID=\"pl-hair\" ColorCount=\"1\"><color color=\"#603020\"/></palette><patternPalette PatternGUID=\"pt-hair\" PaletteGUID=\"pl-hair\"/>"
                    + "<palette GUID=\"pl-hair2\" BeautyMode=\"HAIR_DYE\" ItemGUID=\"pl-hair2\" ColorCount=\"1\"><color color=\"#302010\"/></palette><patternPalette PatternGUID=\"pt-hair\" PaletteGUID=\"pl-hair2\"/>"
                    // and two patterns of each accessory.
                    + "<pattern GUID=\"pt-glasses\" BeautyMode=\"EYE_WEAR\" ItemGUID=\"pt-glasses\"/><pattern GUID=\"pt-glasses2\" BeautyMode=\"EYE_WEAR\" ItemGUID=\"pt-glasses2\"/>"
                    + "<pattern GUID=\"pt-hat\" BeautyMode=\"HAT\" ItemGUID=\"pt-hat\" Name=\"Straw hat\"/><pattern GUID=\"pt-hat2\" BeautyMode=\"HAT\" ItemGUID=\"pt-hat2\" Name=\"Beret\"/>"
                    + "<pattern GUID=\"pt-ear\" BeautyMode=\"EARRINGS\" ItemGUID=\"pt-ear\"/><pattern GUID=\"pt-ear2\" BeautyMode=\"EARRINGS\" ItemGUID=\"pt-ear2\"/>"
                    + "<pattern GUID=\"pt-neck\" BeautyMode=\"NECKLACE\" ItemGUID=\"pt-neck\"/><pattern GUID=\"pt-neck2\" BeautyMode=\"NECKLACE\" ItemGUID=\"pt-neck2\"/>"
                    + "<pattern GUID=\"pt-band\" BeautyMode=\"HAIR_BAND\" ItemGUID=\"pt-band\"/><pattern GUID=\"pt-band2\" BeautyMode=\"HAIR_BAND\" ItemGUID=\"pt-band2\"/>"
                    // and its own blush (a pattern of two colours) and double eyelids.
                    + "<pattern GUID=\"pt-blush\" BeautyMode=\"BLUSH\" ItemGUID=\"pt-blush\"/><palette GUID=\"pl-blush\" BeautyMode=\"BLUSH\" ItemGUID=\"pl-blush\" ColorCount=\"1\"><color color=\"#e08080\"/></palette><patternPalette PatternGUID=\"pt-blush\" PaletteGUID=\"pl-blush\"/>"
                    + "<palette GUID=\"pl-blush2\" BeautyMode=\"BLUSH\" ItemGUID=\"pl-blush2\" ColorCount=\"1\"><color color=\"#c06060\"/></palette><patternPalette PatternGUID=\"pt-blush\" PaletteGUID=\"pl-blush2\"/>"
                    + "<pattern GUID=\"pt-lid\" BeautyMode=\"DOUBLE_EYELID\" ItemGUID=\"pt-lid\"/><pattern GUID=\"pt-lid2\" BeautyMode=\"DOUBLE_EYELID\" ItemGUID=\"pt-lid2\"/>"
                    // and its own foundation colour.
                    + "<palette GUID=\"pl-skin\" BeautyMode=\"SKIN_TONER\" ItemGUID=\"pl-skin\" ColorCount=\"1\"><color color=\"#c09070\"/></palette></template>").getBytes("UTF-8"));
        }
        // The hats' thumbnails beside the template.
        for (String hat : new String[]{"pt-hat", "pt-hat2"}) {
            try (FileOutputStream out = new FileOutputStream(new File(defaults, hat + "_thumb.png"))) {
                Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        assertNull(PanelDataCenter.loadTemplate(defaults.getPath() + File.separator, "makeup_template.xml",
                YMKPrimitiveData.SourceType.DEFAULT, null).getError());
        // As the launcher does for a photo just taken with the system camera.
        StatusManager.getInstance().setImageId(-9L, null);
        // The check's System.exit becomes an exception this test can see; the guard stays for the rest of
        // the run (a check still pending when a test ends must not end the test JVM) and lets other exits pass.
        LiveCameraJobTest.guardPackageCheckExit();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // As on a device with animations off: a panel's 250 ms transition would outlast the check's window.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
        // View animations run as the framework's, with drawing (contour's face-detect fade and hair dye's fine-tune hint
        // would outlast the window).
        ShadowView.setUseRealViewAnimations(true);
        ActivityController<EditViewActivity> controller = Robolectric.buildActivity(EditViewActivity.class, intent);
        EditViewActivity activity = controller.get();
        boolean done = false;
        try {
            controller.setup();
            work.run(activity, activity.findViewById(R.id.makeupMenu));
            done = true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            fail("the package check ends the app");
        } catch (RuntimeException ended) {
            Throwable cause = ended;
            while (!(cause instanceof SecurityException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(String.valueOf(ended), cause instanceof SecurityException);
            assertTrue("every panel is shown at work before the check ends the editor", done);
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

    /** The editor's intent for a photo (written to the cache under the name) handed over as a share. */
    static Intent photoIntent(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = new File(context.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 160, 140));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent(context, EditViewActivity.class).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
    }

    /** Opens each row's panel and, where the row says, taps its item and waits for the stylist; returns the last panel. */
    private static Fragment openPanels(EditViewActivity activity, RecyclerView menu, Object[][] rows) throws Exception {
        Fragment panel = null;
        Object shown = null;
        for (Object[] row : rows) {
            // A row of the feature already shown (mascara after lashes) works in its open panel.
            panel = panel != null && row[0].equals(shown) ? panel : openPanel(activity, menu, (Integer) row[0], (BeautyMode) row[1]);
            shown = row[0];
            if (row.length > 2) {
                // The user's tap on the row's item (or its switch) reaches the stylist.
                View view = null;
                for (int i = 0; i < 200 && view == null; i++) {
                    view = (Integer) row[2] == 0 ? lastList(panel.getView()) : panel.getView().findViewById((Integer) row[2]);
                    view = view instanceof RecyclerView && lastList(view) == null ? null : view;
                    Thread.sleep(view == null ? 5 : 0);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertNotNull(activity.getString((Integer) row[0]) + " lists its items", view);
                @SuppressWarnings("unchecked") Function<DataEditCenter, Object> applied = (Function<DataEditCenter, Object>) row[4];
                // As a user sees it: the panel's own first choice (where it makes one) is shown before the tap.
                for (int i = 0; i < 10 && (Stylist.getDataEditCenter() == null || applied.apply(Stylist.getDataEditCenter()) == null); i++) {
                    Thread.sleep(5);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                if (view instanceof RecyclerView) {
                    tap((RecyclerView) view, (Integer) row[3]);
                } else {
                    view.performClick();
                }
                assertEquals(activity.getString((Integer) row[0]) + " applies", row[5], afterWork(applied, row[5]));
            }
        }
        return panel;
    }

    /** The palette of the stylist's eyeliner edit (empty without one), once it is the one expected or after a wait. */
    private static String eyelinerPaletteAfterWork(String expected) throws Exception {
        return (String) afterWork(c -> c.getEyeLiner() == null ? "" : c.getEyeLiner().getPaletteGuid(), expected);
    }

    /** What the stylist's edit holds (null without one), once it is what is expected or after a wait. */
    private static Object afterWork(Function<DataEditCenter, Object> applied, Object expected) throws Exception {
        for (int i = 0; ; i++) {
            Object value = Stylist.getDataEditCenter() == null ? null : applied.apply(Stylist.getDataEditCenter());
            if (java.util.Objects.equals(expected, value) || i == 20) {
                return value;
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The last shown list of a panel that has items. */
    private static RecyclerView lastList(View view) {
        RecyclerView found = view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getAdapter() != null
                && ((RecyclerView) view).getAdapter().getItemCount() > 0 ? (RecyclerView) view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = lastList(((ViewGroup) view).getChildAt(i));
            found = list != null ? list : found;
        }
        return found;
    }

    /** Taps the item of a list whose cells fill its width (scrolled into view, once the list holds it). */
    static void tap(RecyclerView list, int position) throws Exception {
        for (int i = 0; i < 200 && (i == 0 || list.findViewHolderForAdapterPosition(position) == null); i++) {
            Thread.sleep(i == 0 ? 0 : 5);
            shadowOf(Looper.getMainLooper()).idle();
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 180);
        }
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps the feature in the menu (laid out wide enough to hold every item) and waits for its panel. */
    static Fragment openPanel(EditViewActivity activity, RecyclerView menu, int title, BeautyMode mode) throws Exception {
        int slot = activity.getPanels().firstPanel.container.getId();
        Fragment before = activity.getSupportFragmentManager().findFragmentById(slot);
        menu.measure(View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 100000, 300);
        View item = findText(menu, activity.getString(title));
        assertNotNull("menu item " + activity.getString(title), item);
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        Fragment panel = before;
        for (int i = 0; i < 100 && (panel == before || !StatusManager.getInstance().isDataEditorIdle()); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            panel = activity.getSupportFragmentManager().findFragmentById(slot);
        }
        assertTrue(activity.getString(title), panel != before && panel.getView().isShown());
        assertEquals(mode, StatusManager.getInstance().getBeautyMode());
        return panel;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The hair dye panel's colour list draws its colours with the picked look while a colour is picked, and plain with none picked. */
    @Test
    public void hairDyeColoursShowWhetherAColourIsPicked() throws Exception {
        runEditor((activity, menu) -> {
            Object unit = ReflectionHelpers.getField(openPanel(activity, menu, R.string.beautifier_hair_color, BeautyMode.HAIR_DYE), "perfectStyleUnit");
            RecyclerView colours = ReflectionHelpers.getField(unit, "colorRecycler");
            Object adapter = colours.getAdapter();
            for (boolean none : new boolean[]{false, true}) {
                // As a swatch pick of the palette's colour (or of its empty slot) sets it.
                ReflectionHelpers.callInstanceMethod(adapter, "setNoneSelected", ReflectionHelpers.ClassParameter.from(boolean.class, none));
                for (int i = 0; i < 100 && colours.getAdapter().getItemCount() == 0; i++) {
                    Thread.sleep(5);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                colours.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
                colours.layout(0, 0, 360, 120);
                android.graphics.drawable.Drawable look = colours.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.colorItemColorTexture).getBackground();
                assertTrue(none ? "plain" : "the picked look", look instanceof android.graphics.drawable.BitmapDrawable
                        && ((android.graphics.drawable.BitmapDrawable) look).getBitmap() == ReflectionHelpers.getField(adapter, none ? "normalBitmap" : "selectedBitmap"));
            }
        });
    }
}
