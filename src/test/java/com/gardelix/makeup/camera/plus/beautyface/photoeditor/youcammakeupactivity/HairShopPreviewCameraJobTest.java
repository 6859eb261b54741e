/*
 * Starts the hair camera, the shop try-on camera and the live preview activity under Robolectric
 * and checks which fragment the camera panel container holds. The first test points the
 * ymk.server.url system property at a local HttpServer on a free loopback port, records each
 * request's URI and body to see that the collection guid is sent, and restores the property in
 * finally. The second serves one zipped makeup template at every path, so the preview's download
 * link yields a look that goes on the camera, and then a synthetic fling reapplies it. Each test
 * grants camera and storage permissions, runs SplashActivity once, then clears the
 * started-activity queue so later getNextStartedActivity calls see only the activities under test.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.BaseCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraHairCategoryPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraLipstickPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.LivePreviewWebViewFragment;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.YMKPrimitiveData;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The hair colour camera, the shop try-on camera and the live preview of a premium collection. */
@RunWith(RobolectricTestRunner.class)
public class HairShopPreviewCameraJobTest {

    /**
     * The hair camera shows the hair colour panel and its back button starts the launcher; shop
     * mode extras give the lipstick panel; the preview requests collection-7; a RESULT_OK from the
     * store leaves the same preview instance.
     */
    @Test
    public void hairAndShopCamerasShowTheirPanelsAndThePreviewAsksForItsCollection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Clears what SplashActivity started, so the launcher intent read at the back click is the
        // hair camera's.
        shadowOf(app).clearNextStartedActivities();

        HairCameraActivity hair = Robolectric.buildActivity(HairCameraActivity.class,
                new Intent(app, HairCameraActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue("the hair colour panel shows",
                panel(hair) instanceof CameraHairCategoryPanel);
        assertEquals(View.VISIBLE, hair.findViewById(R.id.cameraPanelContainer).getVisibility());
        hair.findViewById(R.id.cameraBackButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LauncherActivity.class.getName(), shadowOf(hair).getNextStartedActivity().getComponent().getClassName());

        // ShopCameraMode with SkuType lipstick and SkuGuid sku-1 chooses the lipstick panel and
        // its category button.
        CameraActivity shop = Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)
                .putExtra("ShopCameraMode", true).putExtra("SkuType", "lipstick").putExtra("SkuGuid", "sku-1")).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue("the try-on camera shows its lipstick panel", panel(shop) instanceof CameraLipstickPanel);
        assertNotNull("with its category button", shop.findViewById(R.id.makeupCamLipstickCategory));

        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is logged as its URI, a space and its body; the list is synchronized
            // because the handler runs on server threads while the test thread reads it.
            requests.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A 404 with length -1 sends no body; the test needs the request, not an answer.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // Saved so the finally block can put the property back exactly, or clear it when it was
        // unset.
        String previous = System.getProperty("ymk.server.url");
        System.setProperty("ymk.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            ActivityController<LivePreviewActivity> controller = Robolectric.buildActivity(LivePreviewActivity.class,
                    new Intent(app, LivePreviewActivity.class).putExtra("LIVE_PREVIEW_MODE", true)
                            .putExtra("LIVE_PREVIEW_TYPE", "MakeupCollection")
                            .putExtra("TRY_MAKEUP_COLLECTION", "ymk://live_preview?guid=collection-7")).setup();
            LivePreviewActivity preview = controller.get();
            assertTrue("the collection page is the preview's panel", panel(preview) instanceof LivePreviewWebViewFragment);
            // Polls up to 100 rounds of 50 ms (about 5 s) for a request naming collection-7,
            // idling the main looper between rounds.
            for (int i = 0; i < 100 && requests.stream().noneMatch(r -> r.contains("collection-7")); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue("the preview asks the server for its collection: " + requests,
                    requests.stream().anyMatch(r -> r.contains("collection-7")));

            // The store result below is checked with nothing purchased.
            assertFalse(IAPInfo.getInstance().isPurchased());
            Intent store = new Intent(app, IAPWebViewActivity.class);
            // Request code 1205 with RESULT_OK and null data is delivered as the store's answer;
            // assertSame then checks the controller still holds the same activity object rather
            // than a recreated one.
            preview.startActivityForResult(store, 1205);
            shadowOf(preview).receiveResult(store, Activity.RESULT_OK, null);
            ShadowLooper.idleMainLooper();
            assertSame("the page is not reloaded for unpaid items", preview, controller.get());
        } finally {
            if (previous == null) {
                System.clearProperty("ymk.server.url");
            } else {
                System.setProperty("ymk.server.url", previous);
            }
            // Stops with no delay for exchanges in progress.
            server.stop(0);
        }
    }

    /**
     * The fragment currently in cameraPanelContainer, or null when none has been added.
     */
    private static Fragment panel(CameraActivity camera) {
        return camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
    }

    /**
     * The premium preview opened on a look's download link puts the downloaded look on the live camera and
     * shows its name; a horizontal fling across the camera reaches the page, which puts its (only) look on again.
     */
    @Test
    public void previewPutsTheDownloadedLookOnTheCameraAndAFlingReachesThePage() throws Exception {
        // The preview is opened on a download link; the downloaded look lk-p57 goes on the camera
        // with its name, and a fling reapplies it.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        // The preview builds parts that run the package check, whose exit would end the test JVM.
        LiveCameraJobTest.guardPackageCheckExit();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // A zip with one entry, makeup_template.xml, holding a lipstick pattern, a one-colour
        // palette, their pairing and look lk-p57 named Premium red.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("makeup_template.xml"));
            out.write(("<template><pattern GUID=\"pt-p57\" BeautyMode=\"LIP_STICK\" ItemGUID=\"pt-p57\"/>"
                    + "<palette GUID=\"pl-p57\" BeautyMode=\"LIP_STICK\" ItemGUID=\"pl-p57\" ColorCount=\"1\"><color color=\"#c02040\"/></palette>"
                    + "<patternPalette PatternGUID=\"pt-p57\" PaletteGUID=\"pl-p57\"/><look GUID=\"lk-p57\" Name=\"Premium red\" SupportMode=\"ALL\">"
                    + "<effect beautyMode=\"LIP_STICK\" pattern=\"pt-p57\" palette=\"pl-p57\"/></look></template>").getBytes(StandardCharsets.UTF_8));
        }
        // Every path is answered with the same zip, status 200 and its exact length, so any
        // download URL the preview builds gets it.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            // As IAPWebStoreHelper.openLivePreview opens the preview of a look's download link.
            LivePreviewActivity preview = Robolectric.buildActivity(LivePreviewActivity.class, new Intent(app, LivePreviewActivity.class)
                    .putExtra("LIVE_PREVIEW_MODE", true).putExtra("LIVE_PREVIEW_TYPE", "MakeupCollection").putExtra("TRY_MAKEUP_COLLECTION",
                            "ymk://live_preview?DlUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/lk-p57.zip&LkGuid=lk-p57")).setup().get();
            // cameraCtrl is private, so the controller is read by reflection to reach the list of
            // applied effect inputs.
            ApplyEffectCtrl camera = ((BaseCameraCtrl) ReflectionHelpers.getField(preview, "cameraCtrl")).getApplyEffectCtrl();
            waitForPreview(() -> !camera.getAppliedInputs().isEmpty());
            List<ApplyEffectCtrl.ApplyEffectInput> inputs = camera.getAppliedInputs();
            // The last applied input is the newest; an empty list leaves look null so the
            // assertion fails with a message instead of throwing.
            YMKPrimitiveData.LookPrimitive look = inputs.isEmpty() ? null : inputs.get(inputs.size() - 1).getLook();
            assertEquals("the downloaded look is on the camera", "lk-p57", look != null ? look.getGuid() : null);
            assertEquals("its name is shown", "Premium red", ((TextView) preview.findViewById(R.id.tryLookName)).getText().toString());

            // A right-to-left fling across the camera: the page's next look (wrapping round to its only one) goes on again.
            long down = SystemClock.uptimeMillis();
            // Three events on the decor view: i=0 is DOWN at x=300, i=1 MOVE at x=200 after 20 ms,
            // i=2 UP at x=100 after 40 ms, all at y=200, i.e. 200 px right to left in 40 ms.
            for (int i = 0; i < 3; i++) {
                preview.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i,
                        i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 300 - 100 * i, 200, 0));
            }
            // The fling must add a new applied input beyond those recorded before it.
            waitForPreview(() -> camera.getAppliedInputs().size() > inputs.size());
            List<ApplyEffectCtrl.ApplyEffectInput> after = camera.getAppliedInputs();
            assertEquals("the fling puts the look on again", "lk-p57", after.size() > inputs.size() ? after.get(after.size() - 1).getLook().getGuid() : null);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Up to 100 rounds of 50 ms (about 5 s); it returns without failing and leaves the verdict to
     * the following assertion.
     */
    private static void waitForPreview(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
