/*
 * Drives the barcode scanner end to end under Robolectric with a fake camera: permissions are
 * granted, the scanner fragment's surface is brought up by hand, and synthetic NV21 preview frames
 * carrying zxing-drawn codes are pushed through the camera's preview callback. A local HTTP
 * server, reached through the API's server-URL system property, answers product lookups and
 * records every request, which the polling loops read. Because replies arrive on other threads and
 * post back to the main looper, each wait alternates short sleeps with idling that looper. The
 * finally block restores process-wide state before a second scanner decodes a QR link that needs
 * no server.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ExclusiveModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CleanHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The barcode camera looks up a scanned product code (a known product opens the camera on it
 * in barcode mode, whose panel's scan button opens the scanner again; an unknown one leaves it scanning) and
 * follows a scanned link.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanJobTest {

    /**
     * The QR code carries exactly this string, and the last assertions expect an ACTION_VIEW
     * intent whose data equals it.
     */
    private static final String LINK = "https://shop.example.com/product/42";
    /**
     * The only code the lookup handler answers with a product; any other code gets an empty
     * barcodes array.
     */
    private static final String KNOWN = "5901234123457";

    @Test
    public void aKnownRetailCodeOpensItsProductAndAQrCodeOpensItsLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front because startScanner asserts that the CameraFragment is shown only once
        // the camera is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Drops whatever the splash started so that later reads of the started-activity queue see
        // only the scanner's intents.
        shadowOf(app).clearNextStartedActivities();

        BarcodeCamActivity activity = Robolectric.buildActivity(BarcodeCamActivity.class,
                new Intent(app, BarcodeCamActivity.class)).setup().get();
        Camera camera = startScanner(activity);
        // Read once and reused for the second scanner's QR frame as well, so both frames match
        // this preview size.
        Camera.Size size = camera.getParameters().getPreviewSize();

        // The local SKU server knows one product code: its lipstick b-2.
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // Every path the servers see is appended to this synchronized list; the loops and
        // assertion messages below read it from the main thread.
        HttpServer server = LipstickSkuServer.start(requests, guid -> "");
        server.createContext("/service/V2/getBarcode", exchange -> {
            // Body and URI are joined so the code is found whether the client sends it in the form
            // body or in the query string.
            String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + exchange.getRequestURI();
            requests.add("/service/V2/getBarcode?" + sent);
            // A reply with one lipstick entry (skuGUID b-2, skuItemGUID pl-b-2) only when KNOWN
            // was sent; those values are expected back as the started intent's extras.
            byte[] body = ("{\"status\":\"OK\",\"barcodes\":[" + (sent.contains(KNOWN) ? "{\"barcode\":\"" + KNOWN
                    + "\",\"skuGUID\":\"b-2\",\"skuItemGUID\":\"pl-b-2\",\"type\":\"lipstick\"}" : "") + "]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Set before requestInit so that initialisation and every later call go to the local
        // server's port.
        System.setProperty(YMKNetworkAPI.PROPERTY_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            YMKNetworkAPI.requestInit().get(10, TimeUnit.SECONDS);
            // First frame: a valid EAN-13 that the handler does not know, so the lookup returns no
            // barcodes.
            shadowOf(camera).invokePreviewCallback(frameWith(ean("4006381333931"), size.width, size.height, false));
            // Up to 100 rounds of 50 ms, about 5 s, idling the main looper so posted callbacks run
            // while the lookup is in flight.
            for (int i = 0; i < 100 && requests.stream().noneMatch(r -> r.contains("4006381333931")); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue("the product code is looked up: " + requests, requests.stream().anyMatch(r -> r.contains("4006381333931")));
            // The extra 300 ms and idle let the empty reply be handled before checking that the
            // scanner did not finish.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            assertFalse("an unknown product leaves the scanner scanning", activity.isFinishing());

            // A known product's code opens the camera in barcode mode on that product, once it is loaded.
            shadowOf(camera).invokePreviewCallback(frameWith(ean(KNOWN), size.width, size.height, false));
            // 200 rounds, up to about 10 s, because the product's zip is fetched before the camera
            // is started.
            Intent product = waitForStartedActivity(activity, 200);
            assertNotNull("the known product leads on: " + requests, product);
            assertEquals(CameraActivity.class.getName(), product.getComponent().getClassName());
            assertEquals("lipstick", product.getStringExtra("SkuType"));
            assertEquals("b-2", product.getStringExtra("SkuGuid"));
            assertEquals("pl-b-2", product.getStringExtra("SkuItemGuid"));
            assertTrue(ExclusiveModeUnit.isBarcodeMode());
            assertEquals(KNOWN, ExclusiveModeUnit.getBarcode());
            assertTrue("the product was fetched: " + requests, requests.stream().anyMatch(r -> r.startsWith("/zip/b-2")));
            assertTrue(activity.isFinishing());

            // The camera opens its panel with the product's colour applied and barcode mode's action button,
            // whose "scan product" opens the app's barcode link: the scanner.
            CameraActivity live = Robolectric.buildActivity(CameraActivity.class, product).setup().get();
            // The palette is applied asynchronously after the camera activity is set up, so poll
            // until the lipstick palette GUID appears.
            for (int i = 0; i < 100 && EffectManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK) == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("the camera applies the product: " + requests, "pl-b-2", EffectManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK));
            assertEquals(0xFFC02040, EffectManager.getInstance().getColors(BeautyMode.LIP_STICK).get(0).getColor());
            // The brand panel's product list (the built-in SKU) tapped: none of its colours is marked, the lipstick comes off.
            layOut(live.findViewById(R.id.skuSeriesGridView)).findViewHolderForAdapterPosition(0).itemView.performClick();
            // Advances the main looper by one second of simulated time so delayed work from the
            // tap runs.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertFalse(EffectManager.getInstance().isApplied(BeautyMode.LIP_STICK));
            RecyclerView actions = live.findViewById(R.id.exclusive_mode_action_button_container);
            // The action button adapter is set later than setup; this polls in 10 ms rounds for
            // about 1 s.
            for (int i = 0; i < 100 && actions.getAdapter() == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            View scan = layOut(actions).getChildAt(0).findViewById(R.id.item_scan_new_product_button);
            assertEquals(View.VISIBLE, ((View) scan.getParent()).getVisibility());
            // Cleared so that the next started intent read is the one fired by the scan button.
            shadowOf(app).clearNextStartedActivities();
            scan.performClick();
            Intent link = shadowOf(app).getNextStartedActivity();
            assertEquals(ExclusiveModeUnit.getBarcodeUri(), link.getData());
            // Resolution goes through the package manager, so this checks that the manifest routes
            // the barcode URI to DeepLinkActivity.
            assertEquals(DeepLinkActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
            Robolectric.buildActivity(DeepLinkActivity.class, link).setup();
            ShadowLooper.idleMainLooper();
            assertEquals(BarcodeCamActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The app's country-change clean-up (off the main thread) drops the loaded product for later tests.
            Thread clean = new Thread(CleanHelper::cleanSkuAndAllCaches);
            clean.start();
            clean.join();
            // Barcode mode and its code are static, as the isBarcodeMode and getBarcode calls
            // show, so they are reset here for later tests.
            ExclusiveModeUnit.reset();
            System.clearProperty(YMKNetworkAPI.PROPERTY_SERVER_URL);
            server.stop(0);
            try {
                // Runs after the server has stopped, so the request can fail; that
                // ExecutionException is ignored below.
                YMKNetworkAPI.reinitialize().get(10, TimeUnit.SECONDS);
            } catch (ExecutionException nothingListens) {
            }
        }

        // A fresh scanner after the restore; decoding a QR link makes no server call.
        BarcodeCamActivity scanner = Robolectric.buildActivity(BarcodeCamActivity.class,
                new Intent(app, BarcodeCamActivity.class)).setup().get();
        camera = startScanner(scanner);
        shadowOf(camera).invokePreviewCallback(frameWithQrCode(LINK, size.width, size.height));
        // 100 rounds, up to about 5 s.
        Intent next = waitForStartedActivity(scanner, 100);
        assertNotNull("the decoded link is opened", next);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(LINK, next.getDataString());
        assertTrue(scanner.isFinishing());
    }

    /**
     * Fixed 1080x400 EXACTLY specs so the RecyclerView binds its children; the list is returned so
     * calls can be chained.
     */
    private static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        return list;
    }

    /** The scanner's preview surface comes up: the back camera opens and previews. */
    private static Camera startScanner(BarcodeCamActivity activity) throws Exception {
        // Idles first so pending fragment transactions are committed before the fragment is looked
        // up.
        ShadowLooper.idleMainLooper();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.cameraLayout);
        assertTrue("the scanner shows once the camera is allowed", fragment instanceof CameraFragment);
        // Robolectric creates no real surface, so surfaceCreated is called on every registered
        // callback by hand; the fragment opens and previews the camera from there.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) fragment.getView()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = openedCamera((CameraFragment) fragment);
        assertNotNull("the back camera is opened for the preview", camera);
        assertTrue(shadowOf(camera).isPreviewing());
        return camera;
    }

    private static BitMatrix ean(String code) throws Exception {
        return new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 400, 120);
    }

    /**
     * Reads the private field named camera by reflection, so renaming that field breaks the test;
     * it is null if no camera was opened.
     */
    private static Camera openedCamera(CameraFragment fragment) throws Exception {
        Field field = CameraFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(fragment);
    }

    /**
     * Returns the first started intent, or null after rounds times 50 ms without one.
     */
    private static Intent waitForStartedActivity(BarcodeCamActivity activity, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** An NV21 frame whose luminance plane holds a QR code drawn by zxing's writer in its centre. */
    private static byte[] frameWithQrCode(String text, int width, int height) throws Exception {
        // The QR square's side is half the smaller preview side; for example, a 640x480 preview
        // gives a 240x240 code.
        int side = Math.min(width, height) / 2;
        return frameWith(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side), width, height, false);
    }

    private static byte[] frameWith(BitMatrix matrix, int width, int height, boolean mirrored) {
        // NV21 layout: width*height luminance bytes followed by half as many interleaved chroma
        // bytes; for example, 640x480 gives 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // All luminance starts white, so only the code's set modules are dark.
        Arrays.fill(frame, (byte) 0xFF);
        // The chroma half is set to 0x80, the neutral value, leaving a grey-scale image.
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        // Centres the code; the matrix must fit inside the frame, since a larger one gives
        // negative offsets and indexes outside the drawn area.
        int left = (width - matrix.getWidth()) / 2;
        int top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // When mirrored, columns are read right to left, giving a horizontally flipped
                // code; every caller here passes false.
                if (matrix.get(mirrored ? matrix.getWidth() - 1 - x : x, y)) {
                    // A set module becomes a black luminance pixel at its offset in the centred
                    // square.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
