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
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Arrays;

/** Job 19: the barcode camera looks up a scanned product code and follows a scanned link. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanJobTest {

    private static final String LINK = "https://shop.example.com/product/42";

    @Test
    public void retailCodeIsLookedUpAndAQrCodeOpensItsLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();

        BarcodeCamActivity activity = Robolectric.buildActivity(BarcodeCamActivity.class,
                new Intent(app, BarcodeCamActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.cameraLayout);
        assertTrue("the scanner shows once the camera is allowed", fragment instanceof CameraFragment);
        SurfaceView preview = (SurfaceView) fragment.getView();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        Camera camera = openedCamera((CameraFragment) fragment);
        assertNotNull("the back camera is opened for the preview", camera);
        assertTrue(shadowOf(camera).isPreviewing());

        Camera.Size size = camera.getParameters().getPreviewSize();
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String previous = System.getProperty("ymk.server.url");
        System.setProperty("ymk.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            BitMatrix ean = new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 400, 120);
            shadowOf(camera).invokePreviewCallback(frameWith(ean, size.width, size.height, false));
            for (int i = 0; i < 100 && requests.stream().noneMatch(r -> r.contains("4006381333931")); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue("the product code is looked up: " + requests, requests.stream().anyMatch(r -> r.contains("4006381333931")));
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
        } finally {
            if (previous == null) {
                System.clearProperty("ymk.server.url");
            } else {
                System.setProperty("ymk.server.url", previous);
            }
            server.stop(0);
        }
        assertFalse("an unknown product leaves the scanner scanning", activity.isFinishing());
        shadowOf(camera).invokePreviewCallback(frameWithQrCode(LINK, size.width, size.height));
        Intent next = waitForStartedActivity(activity, 100);
        assertNotNull("the decoded link is opened", next);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(LINK, next.getDataString());
        assertTrue(activity.isFinishing());
    }

    private static Camera openedCamera(CameraFragment fragment) throws Exception {
        Field field = CameraFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(fragment);
    }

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
        int side = Math.min(width, height) / 2;
        return frameWith(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side), width, height, false);
    }

    private static byte[] frameWith(BitMatrix matrix, int width, int height, boolean mirrored) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        int left = (width - matrix.getWidth()) / 2;
        int top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(mirrored ? matrix.getWidth() - 1 - x : x, y)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
