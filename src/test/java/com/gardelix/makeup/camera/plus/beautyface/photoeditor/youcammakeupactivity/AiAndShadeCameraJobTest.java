/*
 * Four Robolectric tests drive the shade finder, poster scan and AI recommend cameras, plus a
 * shade report listener, end to end. Each activity test grants camera and storage permissions,
 * runs the splash activity, builds the activity under test, then pumps the main looper in bounded
 * sleep-and-idle loops until the awaited state shows. It then checks the started intent, the
 * result or the latest dialog. Network cases go through startServer, which starts a loopback
 * HttpServer, records each request into a shared synchronized list and points the app's network
 * API at it. The matching stopServer runs in a finally block, so the server URL property is
 * cleared and the API re-initialised even when an assertion fails.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.AiCamFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.AiRecommendCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.AnalysisListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.AiRecommendPreviewDialog;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.ShadeAnalysisData;
import com.pf.makeupcam.camera.ShadeReport;
import com.pf.makeupcam.camera.SkinCare;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The shade finder camera after its first-run benchmark (its set-up ends, a shot with the
 * skin read from the face in the frame opens the live camera in shade finder mode), the poster scan
 * camera (its shot is recognised by the server and a found look opens the live camera with that
 * look), the AI recommend camera (its shot's preview, OK sends the face for the server's products; an upright
 * front frame reaches the engine whole), and a shade report handed on keeps its own values.
 */
@RunWith(RobolectricTestRunner.class)
public class AiAndShadeCameraJobTest {

    /**
     * The shade finder must keep its shot disabled until the camera set-up ends and, once a face
     * is in the frame, start the live camera with a skin-coloured shade. The poster camera's shot
     * must then reach the look-transfer endpoint and open the live camera on the look the server
     * names.
     */
    @Test
    public void shadeFinderEnablesItsShotOnceSetUpAndThePosterCameraShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Clearing the activities the splash started means the started-activity reads below see
        // only what the activity under test starts.
        shadowOf(app).clearNextStartedActivities();

        ActivityController<ShadeFinderCameraActivity> controller = Robolectric.buildActivity(ShadeFinderCameraActivity.class,
                new Intent(app, ShadeFinderCameraActivity.class)).setup();
        ShadeFinderCameraActivity shadeFinder = controller.get();
        ShadowLooper.idleMainLooper();
        View shot = shadeFinder.findViewById(R.id.cameraShotButton);
        assertFalse("no shot before the camera runs", shot.isEnabled());
        LiveCameraJobTest.startPreview(controller);
        // No activity started for a result means the stored benchmark outcome is reused rather
        // than measured again.
        assertNull("the benchmark's OK is kept: the camera starts instead of measuring again",
                shadowOf(shadeFinder).getNextStartedActivityForResult());
        // Up to 50 rounds of 20 ms, about 1 s in all; each round idles the main looper so work
        // posted by the background set-up runs, and the loop stops as soon as the button turns
        // enabled.
        for (int i = 0; i < 50 && !shot.isEnabled(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(shadeFinder.isFinishing());
        assertTrue("the shot is ready once the set-up ends", shot.isEnabled());
        assertFalse("the set-up's busy indicator is gone", ShadowDialog.getLatestDialog().isShowing());

        // Two reflective reads reach the private cameraCtrl field and then its camera field; if
        // either field is renamed, ReflectionHelpers throws and the test fails here.
        LiveCameraJobTest.showFace(ReflectionHelpers.getField(ReflectionHelpers.getField(shadeFinder, "cameraCtrl"), "camera"));
        ShadowLooper.idleMainLooper();
        shot.performClick();
        Intent live = shadowOf(shadeFinder).getNextStartedActivity();
        assertEquals("the shot opens the live camera", CameraActivity.class.getName(), live.getComponent().getClassName());
        // A missing extra gives the default 0, which fails the check below because its blue part
        // is 0, not above 100.
        int shade = live.getIntExtra("SHADE_FINDER_PANTONE_COLOR", 0);
        // The tone must have red > green > blue > 100; for example 0xC08070 passes, since 192 >
        // 128 > 112 > 100.
        assertTrue("the shade read from the face is a skin tone: " + Integer.toHexString(shade),
                Color.red(shade) > Color.green(shade) && Color.green(shade) > Color.blue(shade) && Color.blue(shade) > 100);
        assertTrue(ConsultationModeUnit.isShadeFinderMode());
        // The camera mode is set through a static call, so it is put back to DEFAULT before the
        // poster camera starts, or shade finder mode would carry over.
        ConsultationModeUnit.setCameraMode(ConsultationModeUnit.CameraMode.DEFAULT);

        AiCamActivity poster = Robolectric.buildActivity(AiCamActivity.class, new Intent(app, AiCamActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment posterCamera = poster.getSupportFragmentManager().findFragmentById(R.id.cameraLayout);
        assertTrue(posterCamera instanceof AiCamFragment);
        View posterShot = posterCamera.getView().findViewById(R.id.ai_cam_shot_button);
        assertNotNull("the poster shot button shows", posterShot);

        // The poster shot goes to the server's recognition; a found look opens the live camera with it.
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // Only /api/look-transfer gets this body; any other path except the init call gets the
        // server's ERROR answer.
        HttpServer server = startServer(requests, "/api/look-transfer", "{\"class_id\":3,\"conf\":0.9,\"look_guid\":\"poster-look-1\"}");
        try {
            posterShot.performClick();
            Intent look = null;
            // Up to 100 rounds of 50 ms, about 5 s, for the recognition round trip and the
            // activity start that follows it.
            for (int i = 0; i < 100 && look == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                look = shadowOf(poster).getNextStartedActivity();
            }
            // Each record is the path, a space, then the body, so the trailing space matches the
            // exact path, and name="image" is looked for as the multipart field name in the body.
            assertTrue("the poster picture is sent: " + requests, requests.stream().anyMatch(r ->
                    r.startsWith("/api/look-transfer ") && r.contains("name=\"image\"")));
            assertNotNull("a found look leads on", look);
            assertEquals(LiveCameraActivity.class.getName(), look.getComponent().getClassName());
            assertEquals("poster-look-1", look.getStringExtra("extra_look_guid"));
            assertTrue("the live camera applies the look it names", CameraCtrl.isLaunchedFromIntent(look));
        } finally {
            stopServer(server);
        }
    }

    /**
     * The AI recommend shot must show its preview dialog, and OK must upload the face and finish
     * the camera with the products the server returned as its result.
     */
    @Test
    public void aiRecommendShotShowsItsPreviewAndOkSendsTheFaceForProducts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // The answers are given as path and body pairs: one for the upload, one for the product
        // list.
        HttpServer server = startServer(requests, "/service/V2/uploadForAi", "{\"status\":\"OK\",\"url\":\"http://127.0.0.1:9/face.jpg\"}",
                "/service/V2/getAiRecommendProducts", "{\"status\":\"OK\",\"sessionId\":\"s-7\",\"products\":[{\"productName\":\"Rose\"}]}");
        try {
            ActivityController<AiRecommendCameraActivity> controller = Robolectric.buildActivity(AiRecommendCameraActivity.class,
                    new Intent(app, AiRecommendCameraActivity.class)).setup();
            AiRecommendCameraActivity camera = controller.get();
            LiveCameraJobTest.startPreview(controller);
            LiveCameraJobTest.showFace(ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "cameraCtrl"), "camera"));
            camera.findViewById(R.id.aiRecommendShotButton).performClick();
            Dialog preview = null;
            // The loop waits for the latest dialog to be the preview itself, since another dialog
            // may be the latest one first; it runs up to 100 rounds of 20 ms.
            for (int i = 0; i < 100 && !(preview instanceof AiRecommendPreviewDialog); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
                preview = ShadowDialog.getLatestDialog();
            }
            assertTrue("the shot shows its preview", preview instanceof AiRecommendPreviewDialog && preview.isShowing());
            assertNotNull(((ImageView) preview.findViewById(R.id.previewOriginal)).getDrawable());
            preview.findViewById(R.id.okButton).performClick();
            // Up to 5 s for the upload, the product request and the finish that follows them.
            for (int i = 0; i < 100 && !camera.isFinishing(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue("the face is uploaded: " + requests, requests.stream().anyMatch(r ->
                    r.startsWith("/service/V2/uploadForAi ") && r.contains("name=\"file\"")));
            assertTrue("the camera ends with the recommended products", camera.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
            // The result extra must carry the product name from the server's JSON, which shows the
            // server's answer reached the result.
            assertTrue(shadowOf(camera).getResultIntent().getStringExtra("AI_RECOMMEND_CAM_RESULT").contains("Rose"));
        } finally {
            stopServer(server);
        }
    }

    /**
     * The front camera upright (sensor at 270): a landscape preview frame, which the upright view shows turned,
     * has the view's shape and reaches the engine whole, not cropped.
     */
    @Test
    public void aiRecommendKeepsAnUprightFrontFrameWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<AiRecommendCameraActivity> controller = Robolectric.buildActivity(AiRecommendCameraActivity.class,
                new Intent(app, AiRecommendCameraActivity.class)).setup();
        LiveCameraJobTest.startPreview(controller);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        AiRecommendCameraCtrl ctrl = ReflectionHelpers.getField(controller.get(), "cameraCtrl");
        Camera device = ReflectionHelpers.getField(ctrl, "camera");
        Camera.Size size = device.getParameters().getPreviewSize();
        // The filter's output size is given with height and width swapped, the portrait shape of
        // the upright view; a 640x480 preview, for example, gives a 480x640 output.
        ctrl.getCameraGLSurfaceView().getFilter().onOutputSizeChanged(size.height, size.width);
        LiveCameraJobTest.showFace(device);
        LiveMakeupCtrl.PreviewFrame frame = ctrl.getMakeupCamKernel().getLiveMakeupCtrl().getLatestFrame();
        // The frame must keep the preview's own width and height; a cropped frame would differ in
        // at least one of them.
        assertEquals(size.width + "x" + size.height, frame.width + "x" + frame.height);
    }

    /** A shade report handed on is the frame's own: the engine's next report, written before the main thread runs, leaves it. */
    @Test
    public void shadeReportHandedOnIsTheFramesOwn() {
        List<ShadeAnalysisData> reports = new ArrayList<>();
        ShadeReport report = new ShadeReport();
        report.skin_color = 0xC08070;
        SkinCare.SkinCareCheckResult check = new SkinCare.SkinCareCheckResult();
        check.m_is_face_detected = true;
        // The lambda collects each delivered ShadeAnalysisData; onReport gets the report, the
        // check and a fresh frame.
        new AnalysisListener((data, quality, frame) -> reports.add(data)).onReport(report, check, new LiveMakeupCtrl.PreviewFrame());
        // Both originals are changed after onReport returns but before the looper runs. If the
        // listener kept references instead of the frame's values, the delivered data would read
        // 0x102030 and no face.
        report.skin_color = 0x102030;
        check.m_is_face_detected = false;
        // Idling runs the delivery posted to the main thread; if nothing was delivered,
        // reports.get(0) below throws.
        ShadowLooper.idleMainLooper();
        assertEquals(0xC08070, reports.get(0).getReport().skin_color);
        assertTrue(reports.get(0).getQualityCheck().getResult().m_is_face_detected);
    }

    /** The app's web service on this machine: init points the API at it; each path answers its body. */
    private static HttpServer startServer(List<String> requests, String... answers) throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // ISO-8859-1 maps every byte to one char, so binary multipart image data decodes
            // without error and text markers such as the field names stay searchable.
            requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // The init reply points both apiDomain and lookTransferDomain back at this server; any
            // path not named in answers gets an ERROR body.
            String answer = path.equals("/service/V2/init") ? "{\"status\":\"OK\",\"result\":{\"apiDomain\":\"" + base
                    + "\",\"lookTransferDomain\":\"" + base + "\"}}" : "{\"status\":\"ERROR\"}";
            // answers is read as path and body pairs; a later pair for the same path wins. An odd
            // count makes answers[i + 1] run past the end on every request.
            for (int i = 0; i < answers.length; i += 2) {
                answer = path.equals(answers[i]) ? answers[i + 1] : answer;
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // Every reply is status 200 with a fixed length, even the ERROR body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The property must be set before requestInit; the init call is waited on for up to 10 s,
        // and a slower reply throws TimeoutException. The init request is also recorded in
        // requests.
        System.setProperty(YMKNetworkAPI.PROPERTY_SERVER_URL, base);
        YMKNetworkAPI.requestInit().get(10, TimeUnit.SECONDS);
        return server;
    }

    private static void stopServer(HttpServer server) throws Exception {
        // The property is cleared first so reinitialize no longer points at this server; stop(0)
        // closes it without waiting for open exchanges.
        System.clearProperty(YMKNetworkAPI.PROPERTY_SERVER_URL);
        server.stop(0);
        try {
            // With nothing listening, reinitialize is expected to fail, and that
            // ExecutionException is swallowed so cleanup does not fail the test.
            YMKNetworkAPI.reinitialize().get(10, TimeUnit.SECONDS);
        } catch (ExecutionException nothingListens) {
        }
    }
}
