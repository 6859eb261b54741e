/*
 * Exercises the skin care screens under Robolectric: synthetic NV21 preview frames are fed to the
 * shadow camera, and the tests check the scores, screen changes, diary and acne results that
 * follow. The first test points the network API at a loopback brand server through a system
 * property. The property is cleared and the server stopped in a finally block before the test goes
 * on to the acne camera. Both tests share the camera executor, which holdCameraExecutor blocks so
 * that the moment back is pressed can be checked before the camera reopens. The helpers poll with
 * waitFor because results arrive off the main thread.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne.SkinCareBrandListingDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.ProductMenuAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareBrandCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinDiaryBrandListingAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LiveCameraJobTest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SplashActivity;
import com.pf.makeupcam.camera.CameraSession;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The skin care camera's live analysis of the face in the frame and its shot, its diary with the
 * record and the brands of a local brand server, and its acne camera's three shots and their spots.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinCareJobTest {

    /**
     * Runs one long flow: live analysis, then the diary and its brand list, then back to the
     * camera and the diary again, and then, with no server, the acne camera's three shots ending
     * with back from the results.
     */
    @Test
    public void skinCareShotGoesToTheDiaryWithItsBrandsAndTheAcneButtonOpensTheAcneCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants through the application shadow, so the activities find camera and storage access
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Drops the splash's started intents so later checks of started activities see only
        // intents from the screens under test.
        shadowOf(app).clearNextStartedActivities();
        HttpServer server = startBrandServer();
        // Set before the activity is built so every brand request goes to the loopback server,
        // whose port is chosen at bind time.
        System.setProperty(YMKNetworkAPI.PROPERTY_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            ActivityController<SkinCareActivity> controller = Robolectric.buildActivity(SkinCareActivity.class,
                    new Intent(app, SkinCareActivity.class)).setup();
            SkinCareActivity camera = controller.get();
            // A 1 ms frame delay lets choreographer callbacks run inside the short main looper
            // idles used below.
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
            LiveCameraJobTest.startPreview(controller);
            shadowOf(camera).clearNextStartedActivities(); // the first start's benchmark
            // Reads private fields by name; renaming skinCareCtrl or session in the fragment or
            // its controller makes getField throw here.
            CameraSession session = ReflectionHelpers.getField(ReflectionHelpers.getField(
                    camera.getSupportFragmentManager().findFragmentById(R.id.cameraLayout), "skinCareCtrl"), "session");
            Camera device = session.getLiveMakeupCtrl().getCamera();
            // The first frame starts the one-second wait; the second, sent after the idle, is the
            // one analysed.
            LiveCameraJobTest.showFace(device);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the analysis starts a second after the first frame
            LiveCameraJobTest.showFace(device);
            ShadowLooper.idleMainLooper();
            assertEquals("the live analysis shows the face's scores", View.VISIBLE, camera.findViewById(R.id.skinScoreRegion).getVisibility());
            String skinAge = ((TextView) camera.findViewById(R.id.skinAge)).getText().toString();
            // parseInt also fails the test if the shown age is not a whole number.
            assertTrue(skinAge, Integer.parseInt(skinAge) > 0);
            int[] scoreViews = {R.id.spotScore, R.id.wrinkleScore, R.id.textureScore, R.id.darkCircleScore};
            String[] scores = {"88", "100", "94", "76"}; // the face's spots, wrinkles, texture and dark circles
            for (int i = 0; i < scoreViews.length; i++) {
                assertEquals(scores[i], ((TextView) camera.findViewById(scoreViews[i])).getText().toString());
            }
            View analysis = camera.findViewById(R.id.detail_image);
            waitFor(() -> analysis.getVisibility() == View.VISIBLE); // the countdown's shot shows its analysis
            // Waits for the brand centre before opening the diary, so the diary's brand checks
            // find loaded brands.
            waitForBrands(camera);

            camera.findViewById(R.id.skinDiaryBtn).performClick();
            Intent diaryIntent = nextStarted(camera);
            assertEquals("skin diary saves the shot and opens the diary", SkinCareDailyActivity.class.getName(),
                    diaryIntent.getComponent().getClassName());
            assertEquals("back from the diary goes to the camera", SkinCareActivity.class,
                    diaryIntent.getSerializableExtra(app.getString(R.string.BACK_TARGET_CLASS)));
            // Opening the diary also finishes the camera activity.
            assertTrue(camera.isFinishing());
            // Passes the camera's skin age so openDiary can check the record the diary reads back.
            SkinCareDailyActivity diary = openDiary(diaryIntent, skinAge);
            int[] periodTabs = {R.id.daily_1D, R.id.daily_1W, R.id.daily_1M, R.id.daily_3M};
            String[] periods = {"1D", "1W", "1M", "3M"};
            for (int i = 0; i < periodTabs.length; i++) {
                assertEquals(periods[i], ((TextView) diary.findViewById(periodTabs[i])).getText().toString());
            }
            assertTrue("today's record shows in the 1D period", diary.findViewById(R.id.daily_1D).isSelected());
            diary.findViewById(R.id.brandIcon).performClick();
            ShadowLooper.idleMainLooper();
            Dialog brandList = ShadowDialog.getLatestDialog();
            assertTrue("the brand icon lists the diary's brands", brandList instanceof SkinCareBrandListingDialog);
            // getItem3 at positions 1 and 2 must follow the server's order, b1 then b2.
            SkinDiaryBrandListingAdapter rows = (SkinDiaryBrandListingAdapter) ((RecyclerView) brandList.findViewById(R.id.brandsRecyclerView)).getAdapter();
            assertEquals("Brand 1", rows.getItem3(1).getBrand().getName());
            assertEquals("Brand 2", rows.getItem3(2).getBrand().getName());
            brandList.dismiss();
            // One second of idling after the dismiss lets delayed work from the dialog finish
            // before back is pressed.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            diary.findViewById(R.id.back_button).performClick();
            Intent back = shadowOf(diary).getNextStartedActivity();
            assertEquals(SkinCareActivity.class.getName(), back.getComponent().getClassName());

            // The camera again: its brand centre gets the cached answers; see diary shows the brands too.
            SkinCareActivity again = Robolectric.buildActivity(SkinCareActivity.class, back).setup().get();
            // The second camera instance is built from the diary's back intent and must reach
            // LOADED again.
            waitForBrands(again);
            again.findViewById(R.id.cameraDailyButton).performClick();
            openDiary(nextStarted(again), skinAge);
        } finally {
            // Runs even when an assertion fails, so no later code or test reaches the stopped
            // server through the property.
            System.clearProperty(YMKNetworkAPI.PROPERTY_SERVER_URL);
            server.stop(0);
        }

        // From here on no server URL is set; the acne part does not depend on the brand service.
        SkinCareActivity skinCare = Robolectric.buildActivity(SkinCareActivity.class,
                new Intent(app, SkinCareActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment fragment = skinCare.getSupportFragmentManager().findFragmentById(R.id.cameraLayout);
        assertTrue("the skin analysis camera shows", fragment instanceof SkinCareFragment);

        View acneButton = skinCare.findViewById(R.id.dectecAcneBtn);
        assertNotNull(acneButton);
        acneButton.performClick();
        ShadowLooper.idleMainLooper();
        Intent acneIntent = shadowOf(skinCare).getNextStartedActivity();
        assertNotNull("the acne button opens the acne camera", acneIntent);
        assertEquals(AcneCamActivity.class.getName(), acneIntent.getComponent().getClassName());
        assertEquals(SkinCareActivity.class,
                acneIntent.getSerializableExtra(app.getString(R.string.BACK_TARGET_CLASS)));
        assertTrue(skinCare.isFinishing());

        AcneCamActivity acne = Robolectric.buildActivity(AcneCamActivity.class, acneIntent).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment acneCamera = acne.getSupportFragmentManager().findFragmentById(R.id.cameraLayout);
        assertTrue("the acne camera shows", acneCamera instanceof AcneCamFragment);
        LiveCameraJobTest.openPreview(acne);
        Object acneCtrl = ReflectionHelpers.getField(acneCamera, "cameraCtrl");
        waitFor(() -> ReflectionHelpers.<Boolean>getField(acneCtrl, "outputSizeValid")); // the preview has its size
        Camera acneDevice = ReflectionHelpers.getField(acneCtrl, "camera");
        showSpottedFace(acneDevice, 0, 3, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the face check starts a second after the first frame
        showSpottedFace(acneDevice, 0, 3, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("the face in the circle starts the countdown", "3",
                ((TextView) acne.findViewById(R.id.countdownTextView)).getText().toString());
        // The list is fetched once, so each size check below watches this one list object as
        // captures are added.
        List<?> captures = ReflectionHelpers.getField(acneCtrl, "captures");
        waitFor(() -> captures.size() == 1);
        assertEquals("the countdown captures the face", 1, captures.size());
        waitFor(() -> clickDialogButton(app.getString(R.string.dialog_Ok))); // the first shot's sound notice
        // The side shots: the face turned one way, then the other (the side turned to the light is brighter).
        showSpottedFace(acneDevice, -50, 1, 0);
        waitFor(() -> captures.size() == 2);
        showSpottedFace(acneDevice, 50, 1, 0);
        waitFor(() -> captures.size() == 3);
        assertEquals("each turn is captured", 3, captures.size());
        waitFor(() -> clickDialogButton(app.getString(R.string.btn_no))); // the survey
        waitFor(() -> ReflectionHelpers.<Boolean>getField(acneCtrl, "inDetailPage"));
        assertEquals("the front face's red spots are its pimples", "3",
                ((TextView) acne.findViewById(R.id.skin_care_pimple)).getText().toString());
        assertEquals("and its dark spot a blackhead", "1", ((TextView) acne.findViewById(R.id.skin_care_blackHead)).getText().toString());
        assertEquals("graded from the spots", "1", ((TextView) acne.findViewById(R.id.skin_care_gea)).getText().toString());

        // Blocks the executor before back is pressed, so reading camera next is sure to come
        // before any queued reopening.
        CountDownLatch busy = holdCameraExecutor();
        acne.onBackPressed(); // back from the spots opens the camera again
        Camera afterBack = ReflectionHelpers.getField(acneCtrl, "camera");
        // Released only after the read, letting the reopening run so the wait below can see the
        // new camera.
        busy.countDown();
        assertNull("back leaves opening the camera to the camera executor", afterBack);
        waitFor(() -> ReflectionHelpers.getField(acneCtrl, "camera") != null);
        assertNotNull("which opens it for the preview", ReflectionHelpers.getField(acneCtrl, "camera"));
    }

    /**
     * Same back-press check as the end of the first test, but on the main skin care camera after
     * its countdown shot, with no brand server.
     */
    @Test
    public void backFromTheShotsAnalysisReopensTheCameraOnTheCameraExecutor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<SkinCareActivity> controller = Robolectric.buildActivity(SkinCareActivity.class,
                new Intent(app, SkinCareActivity.class)).setup();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        LiveCameraJobTest.startPreview(controller);
        Object ctrl = ReflectionHelpers.getField(controller.get().getSupportFragmentManager().findFragmentById(R.id.cameraLayout), "skinCareCtrl");
        // Here the camera is read from the controller's own camera field, not through the session
        // as in the first test.
        Camera device = ReflectionHelpers.getField(ctrl, "camera");
        LiveCameraJobTest.showFace(device);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        LiveCameraJobTest.showFace(device);
        View analysis = controller.get().findViewById(R.id.detail_image);
        waitFor(() -> analysis.getVisibility() == View.VISIBLE);

        CountDownLatch busy = holdCameraExecutor();
        // Back must not open the camera on the main thread; the blocked executor keeps the field
        // null until the latch is released.
        controller.get().onBackPressed(); // the shot has closed the camera; back opens it again
        Camera afterBack = ReflectionHelpers.getField(ctrl, "camera");
        busy.countDown();
        assertNull("back leaves opening the camera to the camera executor", afterBack);
        waitFor(() -> ReflectionHelpers.getField(ctrl, "camera") != null);
        assertNotNull("which opens it for the preview", ReflectionHelpers.getField(ctrl, "camera"));
    }

    /** The camera executor is still at earlier work until the latch is counted down. */
    private static CountDownLatch holdCameraExecutor() {
        // A count of one means a single countDown releases the task.
        CountDownLatch busy = new CountDownLatch(1);
        // The task holds one executor thread, so work queued behind it cannot run on that thread
        // until the latch opens.
        CameraSession.EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor thread can still see the
                // interruption after the task returns.
                Thread.currentThread().interrupt();
            }
        });
        return busy;
    }

    /**
     * A face in front of the camera (NV21 frame), its halves lit apart by twice the turn, with 8-pixel red spots
     * (pimples) and dark spots (blackheads) in a row across its middle.
     */
    private static void showSpottedFace(Camera device, int turn, int pimples, int blackheads) {
        // The frame follows the camera's current preview size, so it matches whatever size the
        // preview settled on.
        Camera.Size size = device.getParameters().getPreviewSize();
        int width = size.width;
        // NV21 holds a full-size luma plane and a half-size interleaved chroma plane; at 640 by
        // 480 that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            // Each row's left half gets luma 170 - turn and its right half 170 + turn, so the
            // halves differ by twice the turn.
            Arrays.fill(frame, y * width, y * width + width / 2, (byte) (170 - turn));
            Arrays.fill(frame, y * width + width / 2, y * width + width, (byte) (170 + turn));
        }
        // Chroma pairs start right after the luma plane; in NV21 each pair is V then U, set to 150
        // and 110 for the whole frame.
        for (int i = width * size.height; i < frame.length; i += 2) {
            frame[i] = (byte) 150;
            frame[i + 1] = (byte) 110;
        }
        for (int spot = 0; spot < pimples + blackheads; spot++) {
            // Spots are 8 pixels wide with a 24-pixel pitch; at width 640 they start at x = 176,
            // 200, 224 and 248.
            int left = width / 4 + 16 + 24 * spot;
            // Each spot covers 8 rows starting at mid-height.
            for (int y = size.height / 2; y < size.height / 2 + 8; y++) {
                for (int x = left; x < left + 8; x++) {
                    if (spot < pimples) {
                        // A pimple raises V to 230 in the chroma pair covering (x, y); one pair
                        // serves a 2 by 2 pixel block, so an 8 by 8 spot rewrites 4 by 4 pairs.
                        frame[width * size.height + y / 2 * width + x / 2 * 2] = (byte) 230;
                    } else {
                        // A blackhead instead darkens the luma to 40 and leaves the chroma as it
                        // is.
                        frame[y * width + x] = 40;
                    }
                }
            }
        }
        // Hands the bytes to the preview callback the app registered on the shadow camera.
        shadowOf(device).invokePreviewCallback(frame);
    }

    /** Taps the button with the text in the dialog shown last; false while there is none. */
    private static boolean clickDialogButton(String text) {
        // Only a dialog that is still showing is searched, so a dismissed earlier dialog does not
        // count.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog == null || !dialog.isShowing() ? null : findButton(dialog.getWindow().getDecorView(), text);
        // performClick returns true only when the button has a click listener, which is what ends
        // the caller's waitFor.
        return button != null && button.performClick();
    }

    private static View findButton(View view, String text) {
        // contentEquals compares the button's CharSequence text with the resource string character
        // by character.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        // Searches depth first in child order and returns the first match, so with duplicate
        // labels the earliest button wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findButton(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The camera's brand centre has its brands (a brand whose image download fails is dropped). */
    private static void waitForBrands(SkinCareActivity camera) throws Exception {
        // The brand centre is a private field of the fragment's controller, reached the same way
        // as the session in the first test.
        Object centre = ReflectionHelpers.getField(ReflectionHelpers.getField(
                camera.getSupportFragmentManager().findFragmentById(R.id.cameraLayout), "skinCareCtrl"), "brandCenter");
        // The enum constant is compared by identity, which is exact for enums.
        waitFor(() -> ReflectionHelpers.getField(centre, "state") == SkinCareBrandCenter.State.LOADED);
    }

    /** The diary shows the saved record and, for its scores, the product of the default brand (Brand 1). */
    private static SkinCareDailyActivity openDiary(Intent intent, String skinAge) throws Exception {
        SkinCareDailyActivity diary = Robolectric.buildActivity(SkinCareDailyActivity.class, intent).setup().get();
        TextView recordAge = diary.findViewById(R.id.record_skin_age);
        // Polls until the record's age text matches; the assertion after it reports the mismatch
        // if the wait ran out.
        waitFor(() -> skinAge.contentEquals(recordAge.getText()));
        assertEquals("the saved record shows the camera's skin age", skinAge, recordAge.getText().toString());
        RecyclerView products = diary.findViewById(R.id.productGridView);
        assertEquals("the diary shows its brands' products", View.VISIBLE, diary.findViewById(R.id.productPanel).getVisibility());
        // Serum 1 is the product name the server returns for p1, the product of default brand b1.
        assertEquals("Serum 1", ((ProductMenuAdapter) products.getAdapter()).getItem(0).getProduct().getProductName());
        return diary;
    }

    private static Intent nextStarted(Activity activity) throws Exception {
        // peek leaves the intent queued; the get below then takes it off so the next call sees the
        // following one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Gives up silently after 500 rounds; each sleeps 20 ms and idles the main looper 100 ms of
     * scheduled time, so a condition never met leaves the failure to the next assertion.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The maker's skin care brand service: two brands of one product each, with their images. */
    private static HttpServer startBrandServer() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is an 8 by 8 RGB PNG of all-zero pixels, served for every path ending in .png.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The request body decides which brand or product is described: a body containing
            // Ids=b2 or Ids=p2 gets id 2, and any other body, such as one naming b1, gets id 1.
            String id = sent.contains("Ids=b2") || sent.contains("Ids=p2") ? "2" : "1";
            // Routes by path suffix: the list's last-modified time, the two brand ids with b1
            // marked def, per-id brand info pointing at this server's PNG, and per-id product info
            // with a SPOT score range of 0 to 100.
            byte[] bytes = path.endsWith(".png") ? png.toByteArray() : (path.endsWith("skincare/getListLastModified")
                    ? "{\"status\":\"OK\",\"skincareListLastModified\":1}"
                    : path.endsWith("skincare/getBrands")
                    ? "{\"status\":\"OK\",\"brandIds\":[{\"brandId\":\"b1\",\"lastModified\":1,\"def\":true,\"products\":[{\"productId\":\"p1\",\"lastModified\":1}]},"
                    + "{\"brandId\":\"b2\",\"lastModified\":1,\"products\":[{\"productId\":\"p2\",\"lastModified\":1}]}]}"
                    : path.endsWith("skincare/getBrandInfo")
                    ? "{\"status\":\"OK\",\"brandIds\":[{\"brandId\":\"b" + id + "\",\"lastModified\":1,\"payload\":{\"brandId\":\"b" + id
                    + "\",\"brandName\":\"Brand " + id + "\",\"brandImage\":\"" + base + "/brand" + id + ".png\"}}]}"
                    : path.endsWith("skincare/getProductInfo")
                    ? "{\"status\":\"OK\",\"productIds\":[{\"productId\":\"p" + id + "\",\"lastModified\":1,\"payload\":{\"productName\":\"Serum "
                    + id + "\",\"skinCareScore\":{\"SPOT\":{\"minScore\":0,\"maxScore\":100}}}}]}"
                    : "").getBytes(StandardCharsets.UTF_8);
            // Any other path gets an empty body, answered 404 with length -1, which tells
            // HttpExchange there is no body.
            exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            // Closing the response body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // The server runs on its own thread, so requests made during the main looper idles are
        // answered.
        server.start();
        return server;
    }
}
