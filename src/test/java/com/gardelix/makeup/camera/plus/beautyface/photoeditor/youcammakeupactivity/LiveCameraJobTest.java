/*
 * Robolectric tests that start the makeup camera activities and check what each live panel lists
 * and what a tap applies, read back through the EffectManager singleton or through the camera
 * controller's ApplyEffectCtrl. Most tests first write a makeup template XML into the cache and
 * load it with PanelDataCenter.loadTemplate, so the panels list those patterns and palettes. Each
 * test runs SplashActivity and guardPackageCheckExit before building a camera. startPreview
 * finishes the GpuBenchmarkActivity round trip and opens the preview surface. settle, colours and
 * the polling loops wait for background work and delayed transitions. Two tests answer the app's
 * network calls from a local HTTP server named by the "ymk.server.url" system property, and they
 * restore that property afterwards.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Meri_Add_Wali_Class;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.BaseCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveMakeupMenuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraHairCategoryPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.HighlightPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.LookAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.AIPatternAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.AiBlushPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.share.SharePhotoDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.a.BeautyToolPanelItemAdapter;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.FaceContourEffect;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The live makeup camera, its tab strip and panels, and a shot that opens the capture preview. */
@RunWith(RobolectricTestRunner.class)
public class LiveCameraJobTest {

    /**
     * Tabs of the live camera strip with a panel: effects, hair, looks, premium (2, favourites, only
     * tells there are no favourite looks yet; 4 is the makeup menu).
     */
    private static final int[] PANEL_TABS = {0, 1, 3, 5};

    /**
     * Checks that the live camera's tab strip has six tabs and that each tab in PANEL_TABS puts a
     * fragment of its own into the panel container. A shot after the preview opens must then show
     * SharePhotoDialog holding the camera's result bitmap.
     */
    @Test
    public void liveCameraTabsOpenTheirPanelsAndTheShotOpensThePreview() throws Exception {
        // Camera and storage permissions are granted before any activity starts. SplashActivity
        // runs once, and the activities it started are cleared so they are not mistaken for the
        // camera's.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        guardPackageCheckExit();

        ActivityController<LiveCameraActivity> controller = Robolectric.buildActivity(LiveCameraActivity.class,
                new Intent(app, LiveCameraActivity.class)).setup();
        LiveCameraActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        RecyclerView tabs = activity.findViewById(R.id.categoryRecyclerView);
        assertEquals("effects, hair, favourites, looks, makeup and premium", 6, tabs.getAdapter().getItemCount());
        Set<Fragment> panels = new HashSet<>();
        // HashSet.add returns false for an instance already seen, so two tabs that showed the same
        // fragment object would fail the "of its own" assertion.
        for (int tab : PANEL_TABS) {
            clickTab(tabs, tab);
            Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
            assertNotNull("tab " + tab + " shows its panel", panel);
            assertTrue("tab " + tab + " has a panel of its own", panels.add(panel));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraPanelContainer).getVisibility());
        }

        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        startPreview(controller);
        activity.findViewById(R.id.cameraShotButton).performClick();
        Dialog dialog = null;
        // The capture result arrives over several main-looper turns, so up to 50 idles are tried
        // until the latest dialog is a SharePhotoDialog.
        for (int i = 0; i < 50 && !(dialog instanceof SharePhotoDialog); i++) {
            ShadowLooper.idleMainLooper();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue("the shot opens the capture preview", dialog instanceof SharePhotoDialog);
        assertTrue(dialog.isShowing());
        ImageView picture = dialog.findViewById(R.id.previewEffect);
        assertNotNull("the camera gave a picture", LiveMakeupCtrl.getResultBitmap());
        // assertSame requires the dialog to show the very Bitmap object that LiveMakeupCtrl holds,
        // not a copy.
        assertSame(LiveMakeupCtrl.getResultBitmap(), ((BitmapDrawable) picture.getDrawable()).getBitmap());
    }

    /**
     * With the device's template (two lipstick, two blush and two eye colours): the camera opened from the editor's
     * blush panel shows the blush colours with the chosen one selected and applied, also after the first start's
     * resume; in the live camera MAKEUP shows the makeup menu, its Lipstick opens the lipstick colours, a tapped
     * colour is applied live, close brings the menu back, and a tapped eye colour is applied live too. None removes the
     * blush, the lipstick and the eye colour, a colour tapped next is applied with the unit's pattern; the eyebrows apply their marked colour.
     */
    @Test
    public void makeupMenuOpensLipstickWhoseColourAppliesAndCloseBringsTheMenuBack() throws Exception {
        // Each test writes its own template to cache/defaults/makeup_template.xml and loads it, so
        // the panels list exactly these patterns and palettes.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        guardPackageCheckExit();
        File defaults = new File(app.getCacheDir(), "defaults");
        defaults.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(defaults, "makeup_template.xml"))) {
            // Lipstick has two patterns, but both palettes link only to "gloss". Eyebrows use
            // pattern 3D_Eyebrow_12 with a mask, and the contour pattern has CONTOUR and HIGHLIGHT
            // masks over one two-colour palette picked by ColorIndices 0 and 1.
            out.write(("<template><pattern GUID=\"matte\" BeautyMode=\"LIP_STICK\" ItemGUID=\"matte\"/><pattern GUID=\"gloss\" BeautyMode=\"LIP_STICK\" ItemGUID=\"gloss\"/>"
                    + "<pattern GUID=\"j9-blushpt\" BeautyMode=\"BLUSH\" ItemGUID=\"j9-blushpt\"/>"
                    + palette("LIP_STICK", "gloss", "j9-lip1", "#c02040") + palette("LIP_STICK", "gloss", "j9-lip2", "#902030")
                    + palette("BLUSH", "j9-blushpt", "j9-blush1", "#e08080") + palette("BLUSH", "j9-blushpt", "j9-blush2", "#c06060")
                    + "<pattern GUID=\"j9-lenspt\" BeautyMode=\"EYE_CONTACT\" ItemGUID=\"j9-lenspt\"/>" + palette("EYE_CONTACT", "j9-lenspt", "j9-lens1", "#305070")
                    + palette("EYE_CONTACT", "j9-lenspt", "j9-lens2", "#507030")
                    + "<pattern GUID=\"j9-lashpt\" BeautyMode=\"EYE_LASHES\" ItemGUID=\"j9-lashpt\"/>" + palette("EYE_LASHES", "j9-lashpt", "j9-lash1", "#202020")
                    + "<pattern GUID=\"3D_Eyebrow_12\" BeautyMode=\"EYE_BROW\" ItemGUID=\"3D_Eyebrow_12\"><mask/></pattern>"
                    + palette("EYE_BROW", "3D_Eyebrow_12", "j9-brow1", "#403020") + palette("EYE_BROW", "3D_Eyebrow_12", "j9-brow2", "#201810")
                    + "<pattern GUID=\"j9-contourpt\" BeautyMode=\"FACE_CONTOUR\" ItemGUID=\"j9-contourpt\"><mask position=\"CONTOUR\"/><mask position=\"HIGHLIGHT\"/></pattern>"
                    + "<palette GUID=\"j9-contour1\" BeautyMode=\"FACE_CONTOUR\" ItemGUID=\"j9-contour1\" ColorCount=\"2\"><color color=\"#f0e0d0\"/><color color=\"#604030\"/></palette>"
                    + "<patternPalette PatternGUID=\"j9-contourpt\" PaletteGUID=\"j9-contour1\" ColorIndices=\"0,1\"/>" + "</template>").getBytes("UTF-8"));
        }
        // A null error means the template parsed and was stored; without it every later lookup
        // would find nothing.
        assertNull(PanelDataCenter.loadTemplate(defaults.getPath() + File.separator, "makeup_template.xml", YMKPrimitiveData.SourceType.DEFAULT, null).getError());

        // The intent BlushPanel.onOpenCamera builds for the device's own blush, on its second colour.
        ActivityController<CameraActivity> fromEditor = Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)
                .putExtra("SkuType", "blush").putExtra("SkuGuid", "Perfect").putExtra("SkuItemGuid", "j9-blush2")
                .putExtra("PatternGuid", "j9-blushpt").putExtra("PaletteGuid", "j9-blush2")).setup();
        settle();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        startPreview(fromEditor);
        // The colour grid starts with a none row, so j9-blush1 is at position 1 and j9-blush2 at
        // position 2.
        RecyclerView blushes = panel(fromEditor.get()).getView().findViewById(R.id.liveColorGridView);
        assertTrue("j9-blush2 is selected", laidOut(blushes, 2).isSelected());
        // Colours read back as ARGB with full alpha: "#c06060" from the template is 0xFFC06060.
        assertEquals(0xFFC06060, EffectManager.getInstance().getColors(BeautyMode.BLUSH).get(0).getColor());
        // None removes the blush; a colour tapped next is applied with the blush pattern and its own colour.
        laidOut(blushes, 0).performClick();
        settle();
        assertFalse("none removes the blush", EffectManager.getInstance().isApplied(BeautyMode.BLUSH));
        laidOut(blushes, 1).performClick();
        settle();
        assertEquals("j9-blushpt", EffectManager.getInstance().getPatternGuid(BeautyMode.BLUSH));
        assertEquals(0xFFE08080, EffectManager.getInstance().getColors(BeautyMode.BLUSH).get(0).getColor());

        // The live camera, as WeekStarActivity opens it: MAKEUP shows the menu's features side by side.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("LiveCameraMode", true)).setup().get();
        settle();
        // Tab 4 of the strip is MAKEUP, whose panel is the makeup feature menu.
        clickTab(activity.findViewById(R.id.categoryRecyclerView), 4);
        RecyclerView menu = panel(activity).getView().findViewById(R.id.live_makeup_menu_recycler_view);
        View lipstick = laidOut(menu, 2);
        assertEquals("Lipstick", ((TextView) lipstick.findViewById(R.id.liveMakeupName)).getText().toString());
        // A left edge at or past the previous row's right edge shows the menu rows run
        // horizontally.
        assertTrue("side by side", lipstick.getLeft() >= laidOut(menu, 1).getRight());
        lipstick.performClick();
        settle();
        // The lipstick panel lists none and the two colours; the second is tapped and applied live.
        RecyclerView colours = panel(activity).getView().findViewById(R.id.liveColorGridView);
        // Three rows: none plus the two lipstick palettes.
        assertEquals(3, colours.getAdapter().getItemCount());
        laidOut(colours, 2).performClick();
        settle();
        assertEquals("j9-lip2", EffectManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK));
        assertEquals(0xFF902030, EffectManager.getInstance().getColors(BeautyMode.LIP_STICK).get(0).getColor());
        // None removes the lipstick; a colour tapped next is applied with the unit's pattern and its own colour.
        laidOut(colours, 0).performClick();
        settle();
        assertFalse("none removes the lipstick", EffectManager.getInstance().isApplied(BeautyMode.LIP_STICK));
        laidOut(colours, 1).performClick();
        settle();
        assertEquals("j9-lip1", EffectManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK));
        // The pattern reported is "gloss" because that is the only lipstick pattern any palette is
        // linked to in the template.
        assertEquals("gloss", EffectManager.getInstance().getPatternGuid(BeautyMode.LIP_STICK));
        assertEquals(0xFFC02040, EffectManager.getInstance().getColors(BeautyMode.LIP_STICK).get(0).getColor());
        panel(activity).getView().findViewById(R.id.livePanelCloseBtnContainer).performClick();
        settle();
        assertTrue("the menu is back", panel(activity) instanceof LiveMakeupMenuPanel);
        // The menu's Eye color: the second colour tapped is applied live.
        laidOut(panel(activity).getView().findViewById(R.id.live_makeup_menu_recycler_view), 7).performClick();
        settle();
        laidOut(panel(activity).getView().findViewById(R.id.liveColorGridView), 1).performClick();
        settle();
        assertEquals("j9-lens2", EffectManager.getInstance().getPaletteGuid(BeautyMode.EYE_CONTACT));
        assertEquals(0xFF507030, EffectManager.getInstance().getColors(BeautyMode.EYE_CONTACT).get(0).getColor());
        // None, the first row of the eye colour's pattern list, removes it.
        laidOut(panel(activity).getView().findViewById(R.id.livePanelSubMenuRecyclerView), 0).performClick();
        settle();
        assertFalse("none removes the eye colour", EffectManager.getInstance().isApplied(BeautyMode.EYE_CONTACT));
        // The menu's Eyelashes: its styles list, the none row too, lays out side by side.
        panel(activity).getView().findViewById(R.id.livePanelCloseBtnContainer).performClick();
        settle();
        // Menu position 4 is Eyelashes; its grid holds the none row and the one lash palette.
        laidOut(panel(activity).getView().findViewById(R.id.live_makeup_menu_recycler_view), 4).performClick();
        settle();
        RecyclerView lashes = panel(activity).getView().findViewById(R.id.liveColorGridView);
        assertTrue("none and the style", laidOut(lashes, 1).getLeft() >= laidOut(lashes, 0).getRight());
        laidOut(lashes, 1).performClick();
        settle();
        assertEquals("j9-lash1", EffectManager.getInstance().getPaletteGuid(BeautyMode.EYE_LASHES));
        // The menu's Eyebrows: the first tap on the colour the panel opened with (marked selected) applies it.
        panel(activity).getView().findViewById(R.id.livePanelCloseBtnContainer).performClick();
        settle();
        // Menu position 6 is Eyebrows; position 1 of its grid is j9-brow1, the palette the panel
        // marks selected when it opens.
        laidOut(panel(activity).getView().findViewById(R.id.live_makeup_menu_recycler_view), 6).performClick();
        settle();
        View brow = laidOut(panel(activity).getView().findViewById(R.id.liveColorGridView), 1);
        assertTrue("the colour the panel opened with", brow.isSelected());
        brow.performClick();
        settle();
        assertEquals("j9-brow1", EffectManager.getInstance().getPaletteGuid(BeautyMode.EYE_BROW));
        // The menu's Contour lists its pattern and colour; the colour tapped is applied live.
        panel(activity).getView().findViewById(R.id.livePanelCloseBtnContainer).performClick();
        settle();
        // Menu position 8 is Contour; its pattern list holds the one contour pattern, and grid
        // position 1 is its palette.
        laidOut(panel(activity).getView().findViewById(R.id.live_makeup_menu_recycler_view), 8).performClick();
        settle();
        assertEquals(1, ((RecyclerView) panel(activity).getView().findViewById(R.id.livePanelSubMenuRecyclerView)).getAdapter().getItemCount());
        laidOut(panel(activity).getView().findViewById(R.id.liveColorGridView), 1).performClick();
        settle();
        assertEquals("j9-contour1", ((FaceContourEffect) EffectManager.getInstance().getEffect(BeautyMode.FACE_CONTOUR)).getContour().getPaletteGuid());
        // The editor's highlight "open camera" (its sub-type put as a number) opens the highlight panel.
        CameraActivity highlight = Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)
                .putExtra("SkuType", "face_contour_pattern").putExtra("subType", ItemSubType.HIGHLIGHT.getValue())).setup().get();
        settle();
        assertTrue(panel(highlight) instanceof HighlightPanel);
    }

    /** The consultation camera's AI blush panel, its pattern selected: the blush's original colour is applied on that pattern. */
    @Test
    public void aiBlushPanelAppliesTheColourOnTheSelectedPattern() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        guardPackageCheckExit();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)).setup().get();
        settle();
        // The panel is built by hand and given the activity's private cameraCtrl by reflection
        // instead of being opened through the UI.
        BaseCameraCtrl cameraCtrl = ReflectionHelpers.getField(camera, "cameraCtrl");
        AiBlushPanel blush = new AiBlushPanel();
        ReflectionHelpers.setField(blush, "makeupCamera", cameraCtrl);
        // A single AI pattern, "ai-blushpt", is selected at position 0, so updateColorIconState
        // has one pattern to apply the colour on.
        AIPatternAdapter patterns = new AIPatternAdapter(camera, Collections.singletonList(new AIPatternAdapter.AiPattern(new YMKPrimitiveData.PatternPrimitive("ai-blushpt"))));
        patterns.setSelectedPosition(0);
        ReflectionHelpers.setField(blush, "patternAdapter", patterns);
        // The recommended blush colour is put into the shared consultation settings. The finally
        // block resets it to an empty list so later tests do not see it.
        Object misc = ConsultationModeUnit.AiRecommendHelper.getSettings().getMisc();
        ReflectionHelpers.setField(misc, "blushColors", Collections.singletonList("e08080"));
        try {
            blush.updateColorIconState(false);
        } finally {
            ReflectionHelpers.setField(misc, "blushColors", Collections.emptyList());
        }
        // The last input ApplyEffectCtrl recorded is the one updateColorIconState sent.
        List<ApplyEffectCtrl.ApplyEffectInput> applied = cameraCtrl.getApplyEffectCtrl().getAppliedInputs();
        ApplyEffectCtrl.ApplyEffectInput input = applied.get(applied.size() - 1);
        assertEquals(BeautyMode.BLUSH, input.getBeautyMode());
        assertEquals("ai-blushpt", input.getPatternGuid());
        // The pattern guid must not be reused as the palette guid; the colour comes from
        // blushColors, "e08080" giving 0xFFE08080.
        assertFalse("the pattern is no palette", "ai-blushpt".equals(input.getPaletteGuid()));
        assertEquals(0xFFE08080, input.getColors().get(0).getColor());
    }

    /**
     * Builds a one-colour palette and a patternPalette linking it to the pattern. For example,
     * palette("BLUSH", "j9-blushpt", "j9-blush1", "#e08080") yields a palette j9-blush1 with the
     * colour #e08080, listed under j9-blushpt.
     */
    private static String palette(String mode, String pattern, String guid, String color) {
        return "<palette GUID=\"" + guid + "\" BeautyMode=\"" + mode + "\" ItemGUID=\"" + guid + "\" ColorCount=\"1\"><color color=\"" + color
                + "\"/></palette><patternPalette PatternGUID=\"" + pattern + "\" PaletteGUID=\"" + guid + "\"/>";
    }

    /**
     * The fragment currently in cameraPanelContainer; tests read it again after each tap because
     * panels replace one another there.
     */
    private static Fragment panel(Activity camera) {
        return ((CameraActivity) camera).getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
    }

    /** The list laid out as on a phone; the row at the position. */
    public static View laidOut(RecyclerView list, int position) {
        // At 1080×240 only the rows that fit get holders; findViewHolderForAdapterPosition returns
        // null for any other position, and reading itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 240);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The panels' background work and their 250 ms transitions finish. */
    public static void settle() throws Exception {
        // Twenty 10 ms sleeps, each followed by an idle, let background threads post their results
        // to the main looper. Advancing the main looper clock by one second then runs delayed work
        // such as the 250 ms transitions, and the last idle runs anything those posted.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** The package check's System.exit becomes an exception (see EditViewJobTest). */
    public static void guardPackageCheckExit() {
        // Installs a JVM-wide SecurityManager. Its checkExit throws only when a
        // Meri_Add_Wali_Class frame is on the calling stack, so that exit fails with a
        // SecurityException and exits from anywhere else proceed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // The stack is searched by class-name prefix, so nested and anonymous classes of
                // Meri_Add_Wali_Class match as well.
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
    }

    /**
     * The first camera start measures the device (GpuBenchmarkActivity); back from it the camera
     * resumes and opens on its preview surface.
     */
    public static void startPreview(ActivityController<? extends Activity> controller) throws Exception {
        Activity camera = controller.get();
        // ShadowCamera has no cameras until one is added; id 0 is registered as front-facing so
        // the camera code finds a device to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // The camera's first start asks for a GpuBenchmarkActivity result; this takes that request
        // from the activity's queue and checks where it goes.
        ShadowActivity.IntentForResult benchmark = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(GpuBenchmarkActivity.class.getName(), benchmark.intent.getComponent().getClassName());
        GpuBenchmarkActivity measure = Robolectric.buildActivity(GpuBenchmarkActivity.class, benchmark.intent).setup().get();
        // Waits up to 200 × 50 ms, about 10 s, for the benchmark to finish on its own.
        for (int i = 0; i < 200 && !measure.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The pause, the result and the resume follow the order of a real return from a child
        // activity, so the camera sees the benchmark result before it resumes.
        controller.pause();
        shadowOf(camera).receiveResult(benchmark.intent, shadowOf(measure).getResultCode(), null);
        controller.resume();
        // Without the surfaceCreated calls the camera never opens, and shots and preview frames
        // would have nowhere to go.
        openPreview(camera);
    }

    /**
     * With the device's eye shadow (two five-colour palettes) and its contour-only and highlight-only patterns (a colour
     * under index 0 each), as the editor's Contour and Highlight use them: the live camera's menu opens Eye shadow, whose
     * first tap on its marked palette and a tapped palette are applied; Highlight applies the highlight pattern and Contour the contour pattern, each as its spec.
     */
    @Test
    public void makeupMenuEyeShadowContourAndHighlightApplyTheirOwn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        guardPackageCheckExit();
        File defaults = new File(app.getCacheDir(), "defaults");
        defaults.mkdirs();
        // new String(new char[5]) is five NUL characters, each replaced by the same colour
        // element, so "five" closes a palette with five colours.
        String five = "ColorCount=\"5\">" + new String(new char[5]).replace("\0", "<color color=\"#603040\"/>") + "</palette>";
        try (FileOutputStream out = new FileOutputStream(new File(defaults, "makeup_template.xml"))) {
            out.write(("<template><pattern GUID=\"j9-shadowpt\" BeautyMode=\"EYE_SHADOW\" ItemGUID=\"j9-shadowpt\"/>"
                    + "<palette GUID=\"j9-shadow1\" BeautyMode=\"EYE_SHADOW\" ItemGUID=\"j9-shadow1\" " + five + "<patternPalette PatternGUID=\"j9-shadowpt\" PaletteGUID=\"j9-shadow1\"/>"
                    + "<palette GUID=\"j9-shadow2\" BeautyMode=\"EYE_SHADOW\" ItemGUID=\"j9-shadow2\" " + five + "<patternPalette PatternGUID=\"j9-shadowpt\" PaletteGUID=\"j9-shadow2\"/>"
                    + "<pattern GUID=\"j9-contouronly\" BeautyMode=\"FACE_CONTOUR\" ItemGUID=\"j9-contouronly\"><mask position=\"CONTOUR\"/></pattern>"
                    + "<palette GUID=\"j9-contourcol\" BeautyMode=\"FACE_CONTOUR\" ItemGUID=\"j9-contourcol\" ColorCount=\"1\"><color color=\"#a07050\"/></palette>"
                    + "<patternPalette PatternGUID=\"j9-contouronly\" PaletteGUID=\"j9-contourcol\" ColorIndices=\"0\"/>"
                    + "<pattern GUID=\"j9-highlightonly\" BeautyMode=\"FACE_CONTOUR\" ItemGUID=\"j9-highlightonly\"><mask position=\"HIGHLIGHT\"/></pattern>"
                    + "<palette GUID=\"j9-highlightcol\" BeautyMode=\"FACE_CONTOUR\" ItemGUID=\"j9-highlightcol\" ColorCount=\"1\"><color color=\"#f0d8c8\"/></palette>"
                    + "<patternPalette PatternGUID=\"j9-highlightonly\" PaletteGUID=\"j9-highlightcol\" ColorIndices=\"0\"/></template>").getBytes("UTF-8"));
        }
        assertNull(PanelDataCenter.loadTemplate(defaults.getPath() + File.separator, "makeup_template.xml", YMKPrimitiveData.SourceType.DEFAULT, null).getError());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("LiveCameraMode", true)).setup();
        CameraActivity activity = controller.get();
        settle();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        startPreview(controller);
        clickTab(activity.findViewById(R.id.categoryRecyclerView), 4);
        // Eye shadow lists none and the two palettes; the first tap on the one it opened with (marked) applies it,
        // then the second is tapped and applied live.
        laidOut(panel(activity).getView().findViewById(R.id.live_makeup_menu_recycler_view), 5).performClick();
        settle();
        View marked = laidOut(colours(activity, 3), 1);
        assertTrue("the palette the panel opened with", marked.isSelected());
        marked.performClick();
        settle();
        assertEquals("j9-shadow1", EffectManager.getInstance().getPaletteGuid(BeautyMode.EYE_SHADOW));
        laidOut(colours(activity, 3), 2).performClick();
        settle();
        EffectManager effects = EffectManager.getInstance();
        assertEquals("j9-shadow2", effects.getPaletteGuid(BeautyMode.EYE_SHADOW));
        // Highlight and then Contour: each tapped colour puts its pattern and palette on the spec its mask names.
        for (int feature : new int[]{9, 8}) {
            panel(activity).getView().findViewById(R.id.livePanelCloseBtnContainer).performClick();
            settle();
            laidOut(panel(activity).getView().findViewById(R.id.live_makeup_menu_recycler_view), feature).performClick();
            settle();
            laidOut(colours(activity, 2), 1).performClick();
            settle();
        }
        FaceContourEffect face = (FaceContourEffect) effects.getEffect(BeautyMode.FACE_CONTOUR);
        // Each half of FaceContourEffect gets the pattern, palette and sub-type its mask position
        // names, so applying Contour after Highlight leaves the highlight in place.
        assertEquals("j9-highlightonly/j9-highlightcol/HIGHLIGHT", face.getHighlight().getPatternGuid() + "/" + face.getHighlight().getPaletteGuid() + "/" + face.getHighlight().getItemSubType());
        assertEquals("j9-contouronly/j9-contourcol/CONTOUR", face.getContour().getPatternGuid() + "/" + face.getContour().getPaletteGuid() + "/" + face.getContour().getItemSubType());
    }

    /**
     * The live eyebrows (a 3D unit, which asks for the unlocked patterns only) list the device's eyebrow pattern; the
     * live hair colours (one-colour palettes) list the brand's colour applied live, which is not one of the device's.
     */
    @Test
    public void liveListsShowTheUnlockedPatternsAndTheAppliedBrandColour() throws Exception {
        // No permissions are granted, and no activity is opened beyond the splash; only adapters
        // are built.
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class).setup();
        guardPackageCheckExit();
        File defaults = new File(app.getCacheDir(), "defaults");
        defaults.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(defaults, "makeup_template.xml"))) {
            out.write(("<template><pattern GUID=\"j9-browpt\" BeautyMode=\"EYE_BROW\" ItemGUID=\"j9-browpt\"><mask/></pattern>"
                    + palette("EYE_BROW", "j9-browpt", "j9-brow1", "#403020") + "</template>").getBytes("UTF-8"));
        }
        assertNull(PanelDataCenter.loadTemplate(defaults.getPath() + File.separator, "makeup_template.xml", YMKPrimitiveData.SourceType.DEFAULT, null).getError());
        // Building an eyebrow adapter for the device's j9-brow1 palette must list j9-browpt among
        // the visible pattern guids when only unlocked ones are asked for.
        assertTrue(BeautyToolPanelItemAdapter.create(BeautyMode.EYE_BROW, new SkuUnit.Palette(SkuManager2.PERFECT_METADATA, "j9-brow1"),
                SkuManager2.PERFECT_METADATA, Collections.<Integer>emptyList()).getVisibleGuids(true).contains("j9-browpt"));
        // A SKU-source template adds j9-brandhair, a palette no device pattern links to.
        try (FileOutputStream out = new FileOutputStream(new File(defaults, "sku_template.xml"))) {
            out.write("<template><palette GUID=\"j9-brandhair\" BeautyMode=\"HAIR_DYE\" ItemGUID=\"j9-brandhair\" ColorCount=\"1\"><color color=\"#502010\"/></palette></template>".getBytes("UTF-8"));
        }
        assertNull(PanelDataCenter.loadTemplate(defaults.getPath() + File.separator, "sku_template.xml", YMKPrimitiveData.SourceType.SKU, null).getError());
        // The brand palette is made the applied HAIR_DYE palette before the adapter is built, and
        // reset right after, so the list reflects what was applied when it was built.
        EffectManager.getInstance().setPaletteGuid(BeautyMode.HAIR_DYE, "j9-brandhair");
        // The adapter class is not public, so it is found by name and its (Context, BeautyMode,
        // int) constructor is opened with setAccessible.
        java.lang.reflect.Constructor<?> hairColours = Class.forName("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.HairDyeColorPanelAdapter")
                .getDeclaredConstructor(android.content.Context.class, BeautyMode.class, int.class);
        hairColours.setAccessible(true);
        android.widget.Adapter hair = (android.widget.Adapter) hairColours.newInstance(app, BeautyMode.HAIR_DYE, 1);
        EffectManager.getInstance().reset(BeautyMode.HAIR_DYE);
        // The applied brand colour is expected last; #502010 reads as 0xFF502010.
        Object last = hair.getItem(hair.getCount() - 1);
        assertTrue("the brand's colour, listed last", last != null && ((YMKPrimitiveData.ColorPrimitive) last).getColor() == 0xFF502010);
    }

    /** The open panel's colour list once it holds the rows (its background work takes longer on a busy machine). */
    private static RecyclerView colours(Activity camera, int rows) throws Exception {
        // Up to 50 rounds, each a settle of at least about 0.2 s. A null view or adapter counts as
        // not ready yet, not as a failure, and only running out of rounds throws.
        for (int i = 0; i < 50; i++) {
            View view = panel(camera).getView();
            RecyclerView list = view != null ? view.findViewById(R.id.liveColorGridView) : null;
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= rows) {
                return list;
            }
            settle();
        }
        throw new AssertionError("the panel lists " + rows + " rows or more");
    }

    /**
     * Checks the camera opened from the editor's hair colour panel. It lists none plus the two
     * device colours with j9-hair2 selected and applied, a tap on j9-hair1 applies it, and none
     * removes the hair colour.
     */
    @Test
    public void hairColourPanelsCameraListsTheColoursAndATapAppliesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        guardPackageCheckExit();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // The device's own hair colours: two one-colour palettes.
        File defaults = new File(app.getCacheDir(), "defaults");
        defaults.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(defaults, "makeup_template.xml"))) {
            out.write(("<template><pattern GUID=\"j9-hairpt\" BeautyMode=\"HAIR_DYE\" ItemGUID=\"j9-hairpt\"/>"
                    + "<palette GUID=\"j9-hair1\" BeautyMode=\"HAIR_DYE\" ItemGUID=\"j9-hair1\" ColorCount=\"1\"><color color=\"#603020\"/></palette><patternPalette PatternGUID=\"j9-hairpt\" PaletteGUID=\"j9-hair1\"/>"
                    + "<palette GUID=\"j9-hair2\" BeautyMode=\"HAIR_DYE\" ItemGUID=\"j9-hair2\" ColorCount=\"1\"><color color=\"#302010\"/></palette><patternPalette PatternGUID=\"j9-hairpt\" PaletteGUID=\"j9-hair2\"/></template>").getBytes("UTF-8"));
        }
        assertNull(PanelDataCenter.loadTemplate(defaults.getPath() + File.separator, "makeup_template.xml", YMKPrimitiveData.SourceType.DEFAULT, null).getError());
        // The intent HairDyePanel.onOpenCamera builds outside hair-cam mode, with j9-hair2 chosen.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)
                .putExtra(app.getString(R.string.BACK_TARGET_FINISH), true).putExtra("SkuType", "hair_dye").putExtra("SkuGuid", "Perfect")
                .putExtra("SkuItemGuid", "j9-hair2").putExtra("PaletteGuid", "j9-hair2").putExtra("HairCamTab", true)
                .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true)).setup();
        EffectManager effects = EffectManager.getInstance();
        // Waits up to 100 × 20 ms for the intent's palette to be applied, which is when HAIR_DYE
        // first has colours.
        for (int i = 0; i < 100 && effects.getColors(BeautyMode.HAIR_DYE) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        startPreview(controller);
        // A preview frame is sent through the activity's private camera so the hair panel has a
        // frame to work on.
        showFace(ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "cameraCtrl"), "camera"));
        Fragment panel = controller.get().getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(panel instanceof CameraHairCategoryPanel);
        RecyclerView colours = panel.getView().findViewById(R.id.liveColorGridView);
        // At 200 px high all three rows fit, so getChildCount counts them directly.
        colours.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        colours.layout(0, 0, 1080, 200);
        assertEquals("none and the two colours", 3, colours.getChildCount());
        assertTrue("side by side", colours.getChildAt(2).getLeft() > colours.getChildAt(1).getLeft());
        // Selection in this grid is shown with the activated state; position 2 is j9-hair2 because
        // position 0 is none.
        assertTrue("j9-hair2 is selected", colours.getChildAt(2).isActivated() && !colours.getChildAt(1).isActivated());
        assertEquals("and applied", "j9-hair2", effects.getPaletteGuid(BeautyMode.HAIR_DYE));
        assertEquals(0xFF302010, effects.getColors(BeautyMode.HAIR_DYE).get(0).getColor());
        colours.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The tap applies in the background, so this polls until the first colour is #603020 from
        // j9-hair1.
        for (int i = 0; i < 100 && effects.getColors(BeautyMode.HAIR_DYE).get(0).getColor() != 0xFF603020; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("the tapped colour is applied", "j9-hair1", effects.getPaletteGuid(BeautyMode.HAIR_DYE));
        assertEquals(0xFF603020, effects.getColors(BeautyMode.HAIR_DYE).get(0).getColor());
        laidOut(colours, 0).performClick();
        settle();
        assertFalse("none takes the hair colour off", effects.isApplied(BeautyMode.HAIR_DYE));
    }

    /** The camera's preview surface is there: the camera opens on it. */
    public static void openPreview(Activity camera) throws Exception {
        SurfaceView preview = camera.findViewById(R.id.cameraGLSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Every callback registered on the surface holder is told the surface exists, as the
        // platform would do when the view is attached.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The camera opens on another thread; the sleep gives it time, and the idle runs what it
        // posted back.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A face in front of the camera, lit from above: a skin-toned preview frame (NV21) reaches the app's
     * preview callback.
     */
    public static void showFace(Camera device) {
        // NV21 puts width×height luma bytes first, then width×height/2 bytes of interleaved V and
        // U. For a 640×480 preview the frame is 460800 bytes.
        Camera.Size size = device.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The top half of the luma plane is brighter (180) than the bottom half (160).
        Arrays.fill(frame, 0, size.width * size.height / 2, (byte) 180);
        Arrays.fill(frame, size.width * size.height / 2, size.width * size.height, (byte) 160);
        // Each chroma pair is written V first (150), then U (110), as NV21 orders them.
        for (int i = size.width * size.height; i < frame.length; i += 2) {
            frame[i] = (byte) 150;
            frame[i + 1] = (byte) 110;
        }
        shadowOf(device).invokePreviewCallback(frame);
    }

    /**
     * Also used on the looks grid: any horizontal list whose target row fits in 1080×180 can be
     * clicked this way. The assertion turns an off-screen row into a clear failure instead of a
     * NullPointerException.
     */
    private static void clickTab(RecyclerView tabs, int position) {
        tabs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        tabs.layout(0, 0, 1080, 180);
        RecyclerView.ViewHolder tab = tabs.findViewHolderForAdapterPosition(position);
        assertNotNull("the tab is laid out", tab);
        tab.itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Two looks of the user's: a tap on one in the LOOKS grid applies it to the camera, a tap on the other replaces it. */
    @Test
    public void tappingALookInTheLooksGridAppliesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        guardPackageCheckExit();
        // The looks template goes to a separate "looks" folder. It holds lipstick and blush
        // palettes and two looks: Rose uses lip palette j9-lip2 and j9-blush1, and Nude uses only
        // j9-lip1.
        File looks = new File(app.getCacheDir(), "looks");
        looks.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(looks, "makeup_template.xml"))) {
            out.write(("<template><pattern GUID=\"pt-lip\" BeautyMode=\"LIP_STICK\" ItemGUID=\"pt-lip\"/><pattern GUID=\"pt-blush\" BeautyMode=\"BLUSH\" ItemGUID=\"pt-blush\"/>"
                    + "<palette GUID=\"j9-lip1\" BeautyMode=\"LIP_STICK\" ItemGUID=\"j9-lip1\" ColorCount=\"1\"><color color=\"#d09080\"/></palette><patternPalette PatternGUID=\"pt-lip\" PaletteGUID=\"j9-lip1\"/>"
                    + "<palette GUID=\"j9-lip2\" BeautyMode=\"LIP_STICK\" ItemGUID=\"j9-lip2\" ColorCount=\"1\"><color color=\"#c02040\"/></palette><patternPalette PatternGUID=\"pt-lip\" PaletteGUID=\"j9-lip2\"/>"
                    + "<palette GUID=\"j9-blush1\" BeautyMode=\"BLUSH\" ItemGUID=\"j9-blush1\" ColorCount=\"1\"><color color=\"#e08080\"/></palette><patternPalette PatternGUID=\"pt-blush\" PaletteGUID=\"j9-blush1\"/>"
                    + "<look GUID=\"Rose\" Name=\"Rose\" SupportMode=\"ALL\"><effect beautyMode=\"LIP_STICK\" pattern=\"pt-lip\" palette=\"j9-lip2\"/><effect beautyMode=\"BLUSH\" pattern=\"pt-blush\" palette=\"j9-blush1\"/></look>"
                    + "<look GUID=\"Nude\" Name=\"Nude\" SupportMode=\"ALL\"><effect beautyMode=\"LIP_STICK\" pattern=\"pt-lip\" palette=\"j9-lip1\"/></look></template>").getBytes("UTF-8"));
        }
        assertEquals(null, PanelDataCenter.loadTemplate(looks.getPath() + File.separator, "makeup_template.xml", YMKPrimitiveData.SourceType.DEFAULT, null).getError());
        ActivityController<LiveCameraActivity> controller = Robolectric.buildActivity(LiveCameraActivity.class,
                new Intent(app, LiveCameraActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        startPreview(controller);
        // cameraCtrl is private and declared on CameraActivity, so it is read by reflection to
        // reach the ApplyEffectCtrl that records applied inputs.
        Field cameraCtrl = CameraActivity.class.getDeclaredField("cameraCtrl");
        cameraCtrl.setAccessible(true);
        ApplyEffectCtrl camera = ((BaseCameraCtrl) cameraCtrl.get(controller.get())).getApplyEffectCtrl();
        // Tab 3 is LOOKS; its fragment's root view is the RecyclerView grid itself.
        clickTab(controller.get().findViewById(R.id.categoryRecyclerView), 3);
        RecyclerView grid = (RecyclerView) controller.get().getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer).getView();
        for (String look : new String[]{"Rose", "Nude"}) {
            // Each look is found by guid rather than by a fixed position and scrolled into range
            // so clickTab can lay it out and click it.
            int position = ((LookAdapter) grid.getAdapter()).indexOfGuid(look);
            grid.scrollToPosition(position);
            clickTab(grid, position);
            List<ApplyEffectCtrl.ApplyEffectInput> inputs = camera.getAppliedInputs();
            // The newest recorded input must carry the tapped look; tapping Nude after Rose checks
            // that the second tap replaces the first.
            YMKPrimitiveData.LookPrimitive applied = inputs.get(inputs.size() - 1).getLook();
            assertEquals("the tapped look is applied", look, applied != null ? applied.getGuid() : null);
        }
    }

    /**
     * The looks tabs' shop items: a fresh cache that holds no item answers empty and asks the server again in the
     * background, and the items the server then lists are the ones the same collection holds.
     */
    @Test
    public void shopItemsFromAFreshEmptyCacheAreFetchedAgain() throws Exception {
        // Port 0 lets the OS pick a free loopback port.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /init answers with an apiDomain of this same server, so the app's later API calls
            // come back here. /getTemplates lists one item, shop-look-1, and any other path gets
            // an ERROR status.
            byte[] bytes = (path.endsWith("/init") ? "{\"status\":\"OK\",\"result\":{\"apiDomain\":\"" + base + "\"}}" : path.endsWith("/getTemplates")
                    ? "{\"status\":\"OK\",\"itemList\":[{\"guid\":\"shop-look-1\"}]}" : "{\"status\":\"ERROR\"}").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (java.io.OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The earlier property value is kept so the finally block can put it back rather than
        // clear it.
        String previous = System.getProperty("ymk.server.url");
        System.setProperty("ymk.server.url", base);
        com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CacheKeys shopCache = com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CacheKeys.SHOP_ITEMS;
        try {
            // The network API is initialised again so it reads the new base URL; the wait fails
            // after 10 s.
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI.reinitialize().get(10, java.util.concurrent.TimeUnit.SECONDS);
            // An empty JSON array makes the cache fresh yet empty, which is the case under test.
            shopCache.save("[]");
            java.util.Collection<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.ShopItem> items =
                    com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.CloudLookManager.loadShopItemsRx().blockingGet();
            // The collection is returned empty and filled later by the background fetch, so the
            // same object is polled for up to 250 × 20 ms.
            for (int i = 0; i < 250 && items.isEmpty(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("the server's items", "shop-look-1", items.isEmpty() ? null : items.iterator().next().getGuid());
        } finally {
            // The cache is cleared so later tests do not start with this test's items.
            shopCache.clear();
            if (previous == null) {
                System.clearProperty("ymk.server.url");
            } else {
                System.setProperty("ymk.server.url", previous);
            }
            server.stop(0);
        }
    }

    /**
     * The hair camera opened on two SKU sets (HairDyePanel's intent in hair-cam mode), against a local SKU server:
     * it lists both sets (their swatches drawn in their two shades), the first is selected and applied, and a tap on the
     * second applies HAIR_DYE with the second set's colour and lists its products; None takes HAIR_DYE off and the set
     * tapped again applies its colours. (It runs last in the class: its SKUs'
     * hair colours stay in the app's database, where the device's own hair colour list would show them too.)
     */
    @Test
    public void hairCameraOnTwoSkuSetsListsBothAndATapAppliesTheSecond() throws Exception {
        // The server adds each request to this list from its own threads while the test reads it.
        // Its contents become the message of the adapter assertion, so a failure shows what was
        // asked.
        List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
        com.sun.net.httpserver.HttpServer server = hairSkuSetServer(requests);
        String previous = System.getProperty("ymk.server.url");
        System.setProperty("ymk.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The API is initialised against the local server before SplashActivity, so the hair
            // camera's SKU calls reach it.
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI.reinitialize().get(10, java.util.concurrent.TimeUnit.SECONDS);
            Robolectric.buildActivity(SplashActivity.class).setup();
            guardPackageCheckExit();
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
            ActivityController<HairCameraActivity> controller = Robolectric.buildActivity(HairCameraActivity.class, new Intent(app, HairCameraActivity.class)
                    .putExtra(app.getString(R.string.BACK_TARGET_FINISH), true).putExtra("SkuType", "hair_dye")
                    .putStringArrayListExtra("SkuSetGuids", new java.util.ArrayList<>(Arrays.asList("set-1", "set-2")))
                    .putExtra("HairCamTab", true).putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true)).setup();
            // Reads 0 when HAIR_DYE has no colours, so the polling loops can compare without a
            // null check.
            java.util.function.IntSupplier colour = () -> EffectManager.getInstance().getColors(BeautyMode.HAIR_DYE) == null ? 0
                    : EffectManager.getInstance().getColors(BeautyMode.HAIR_DYE).get(0).getColor();
            startPreview(controller);
            Fragment panel = panel(controller.get());
            RecyclerView sets = panel.getView().findViewById(R.id.multiColorGridView);
            // Up to 500 × 20 ms for the set list and for set-1's upper shade #802010 to be
            // applied.
            for (int i = 0; i < 500 && (sets.getAdapter() == null || colour.getAsInt() != 0xFF802010); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            settle();
            assertNotNull(requests.toString(), sets.getAdapter());
            assertEquals("none and the two sets", 3, sets.getAdapter().getItemCount());
            RecyclerView products = panel.getView().findViewById(R.id.skuSetItemsInfo);
            assertNotNull("the set's products", products.getAdapter());
            // Position 0 is none, so positions 1 and 2 are set-1 and set-2.
            assertTrue("the first set is selected", laidOut(sets, 1).isActivated() && !laidOut(sets, 2).isActivated());
            assertNotNull("with its colours", laidOut(sets, 1).findViewById(R.id.twoColorView).getBackground());
            assertEquals("and applied", 0xFF802010, colour.getAsInt());
            laidOut(sets, 2).performClick();
            // The tap on set-2 is applied in the background; this polls for its upper shade
            // #205080.
            for (int i = 0; i < 250 && colour.getAsInt() != 0xFF205080; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("the tapped set is applied", 0xFF205080, colour.getAsInt());
            assertEquals("its products are listed", "Hair 2", ((TextView) laidOut(products, 0).findViewById(R.id.productName)).getText().toString());
            laidOut(sets, 0).performClick();
            settle();
            assertFalse("none takes the hair colour off", EffectManager.getInstance().isApplied(BeautyMode.HAIR_DYE));
            laidOut(sets, 2).performClick();
            for (int i = 0; i < 250 && colour.getAsInt() != 0xFF205080; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("a set tapped next applies its colours", 0xFF205080, colour.getAsInt());
            // Colour index 1 is the set's lower shade: set-2's "-low" palette is #90C0E0.
            assertEquals(0xFF90C0E0, EffectManager.getInstance().getColors(BeautyMode.HAIR_DYE).get(1).getColor());
        } finally {
            if (previous == null) {
                System.clearProperty("ymk.server.url");
            } else {
                System.setProperty("ymk.server.url", previous);
            }
            server.stop(0);
        }
    }

    /**
     * A local stand-in of the SKU server: getSkuSetList answers the hair sets set-1 and set-2 of one brand (each one SKU,
     * hair-1 / hair-2, whose upper and lower shades, two palettes with their colour numbers, are the set's items and the
     * colour references of its pattern), getSkusByGuids the SKUs its guids name with their items and content zips.
     */
    private static com.sun.net.httpserver.HttpServer hairSkuSetServer(List<String> requests) throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        java.util.Map<String, byte[]> zips = new java.util.HashMap<>();
        java.util.Map<String, String> skus = new java.util.HashMap<>();
        java.util.Map<String, String> skuSets = new java.util.HashMap<>();
        // Row n-1 gives the shades of set n: index 0 is the upper shade and index 1 the lower.
        String[][] colours = {{"#802010", "#D09060"}, {"#205080", "#90C0E0"}};
        for (int n = 1; n <= 2; n++) {
            String sku = "hair-" + n;
            String template = "<template><pattern GUID=\"hpt-" + n + "\" BeautyMode=\"HAIR_DYE\" SkuGUID=\"" + sku + "\" ItemGUID=\"hpt-" + n + "\"/>";
            List<String> items = new java.util.ArrayList<>(), setItems = new java.util.ArrayList<>(), references = new java.util.ArrayList<>();
            for (int k = 0; k < 2; k++) {
                // The upper palette is hpl-n and the lower hpl-n-low, with ColorNumber "n.k". For
                // n = 2 and k = 1 this gives hpl-2-low, number "2.1", colour #90C0E0.
                String palette = "hpl-" + n + (k == 0 ? "" : "-low");
                template += "<palette GUID=\"" + palette + "\" BeautyMode=\"HAIR_DYE\" SkuGUID=\"" + sku + "\" ItemGUID=\"" + palette + "\" ColorNumber=\"" + n + "." + k + "\" ColorCount=\"1\"><color color=\""
                        + colours[n - 1][k] + "\"/></palette><patternPalette PatternGUID=\"hpt-" + n + "\" PaletteGUID=\"" + palette + "\"/>";
                items.add("{\"itemGUID\":\"" + palette + "\"}");
                setItems.add("{\"sku_guid\":\"" + sku + "\",\"item_guid\":\"" + palette + "\"}");
                // Each palette is referenced at colour index 0 with colour intensity 60 and shine
                // intensity 40.
                references.add("{\"palette_guid\":\"" + palette + "\",\"palette_color_index\":0,\"color_intensity\":60,\"shine_intensity\":40}");
            }
            java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
                out.putNextEntry(new java.util.zip.ZipEntry("makeup_template.xml"));
                out.write((template + "</template>").getBytes("UTF-8"));
            }
            // The same zip is served for a SKU's content and image URLs, keyed by its request
            // path.
            zips.put("/zip/" + sku, zip.toByteArray());
            // BigInteger(1, …) reads the digest as a positive number, and %032x pads it to 32 hex
            // digits so leading zeros are kept.
            String md5 = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(zip.toByteArray())));
            skus.put(sku, "{\"skuGUID\":\"" + sku + "\",\"skuId\":\"" + sku + "\",\"type\":\"hair_dye\",\"name\":\"Hair " + n + "\",\"vendor\":\"Brand H\",\"contentZipUrl\":\""
                    + base + "/zip/" + sku + "\",\"contentZipMd5\":\"" + md5 + "\",\"imageZipUrl\":\"" + base + "/zip/" + sku + "\",\"imageZipMd5\":\"" + md5 + "\",\"entries\":"
                    + items.toString().replace("itemGUID", "guid") + ",\"items\":" + items + "}");
            skuSets.put("set-" + n, "{\"guid\":\"set-" + n + "\",\"type\":\"SkuSet\",\"payload\":{\"skuset_id\":\"set-" + n + "\",\"type\":\"hair_dye\",\"name\":\"Set "
                    + n + "\",\"customer_id\":\"brand-h\",\"vendor\":\"Brand H\",\"items\":" + setItems + ",\"supported_patterns\":[{\"pattern_guid\":\"hpt-" + n
                    + "\",\"ombre_range\":0.4,\"ombre_line_offset\":0,\"color_references\":" + references + "}]}}");
        }
        server.createContext("/", exchange -> {
            // Guids can come in the body or the query string, so both are joined with "&" and
            // searched as one string.
            String sent = new String(exchange.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8) + "&" + exchange.getRequestURI().getRawQuery();
            String path = exchange.getRequestURI().getPath();
            requests.add(path + "?" + sent);
            // The path suffix picks which map answers: sets for getSkuSetList and SKUs for
            // getSkusByGuids. Any other path has no map and gets an empty list.
            java.util.Map<String, String> named = path.endsWith("/getSkuSetList") ? skuSets : path.endsWith("/getSkusByGuids") ? skus : null;
            StringBuilder answer = new StringBuilder();
            // Takes the first guids parameter at the start or after an "&", URL-decodes it and
            // splits it on commas. Guids the map lacks are skipped, so "set-2,x" answers set-2
            // alone.
            java.util.regex.Matcher guids = java.util.regex.Pattern.compile("(?:^|&)guids=([^&]*)").matcher(sent);
            for (String guid : named != null && guids.find() ? java.net.URLDecoder.decode(guids.group(1), "UTF-8").split(",") : new String[0]) {
                if (named.containsKey(guid)) {
                    answer.append(answer.length() == 0 ? "" : ",").append(named.get(guid));
                }
            }
            // Answers are chosen in this order: zip bytes for a zip path, the apiDomain for /init,
            // the set list, the SKU list, and otherwise an ERROR status, always with HTTP 200.
            byte[] bytes = zips.containsKey(path) ? zips.get(path) : (path.endsWith("/init") ? "{\"status\":\"OK\",\"result\":{\"apiDomain\":\"" + base + "\"}}"
                    : named == skuSets ? "{\"status\":\"OK\",\"result\":[" + answer + "]}" : named == skus ? "{\"status\":\"OK\",\"skus\":[" + answer + "]}"
                    : "{\"status\":\"ERROR\"}").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (java.io.OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
