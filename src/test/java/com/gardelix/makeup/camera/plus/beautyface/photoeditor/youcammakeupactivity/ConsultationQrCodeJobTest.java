/*
 * Robolectric tests of the consultation web pages and the photo QR screens. Each test builds an
 * activity from an intent carrying the extras it reads and pumps the main looper while its work
 * completes. It then checks what was sent back to the page, which dialog shows or which screen
 * starts next. pageCalls makes the page-to-app calls by invoking the "control" JavaScript
 * interface reflectively, and replies to the page are read back as the last javascript: URL loaded
 * into the shadow WebView. Dialog text and clicks reuse ConsultationModeJobTest's helpers. The
 * upload case runs a local HttpServer and points the social library at it through the
 * beautycircle.server.url property.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Consultation web pages and QR codes. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationQrCodeJobTest {

    /** Calls the page's "control" bridge as the page's script would. */
    private static void pageCalls(WebView webView, String command, String params) throws Exception {
        // Returns whatever object the activity registered under the name "control".
        Object bridge = shadowOf(webView).getJavascriptInterface("control");
        assertNotNull("the page bridge is registered", bridge);
        // getDeclaredMethod finds action only if it is declared on the bridge's own class.
        // setAccessible lets the call proceed even when the method is not public.
        Method action = bridge.getClass().getDeclaredMethod("action", String.class, String.class);
        action.setAccessible(true);
        // Runs on the test thread, so callers idle the main looper before checking what the call
        // caused.
        action.invoke(bridge, command, params);
    }

    /**
     * Idles and sleeps 50 ms per round for at most 100 rounds and stops as soon as done holds. On
     * timeout it returns silently, leaving the following assertion to fail.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void qrCodePageAnswersThePageAndGoesBack() throws Exception {
        // The page address, the QR image address and the consultant name are the extras this
        // screen reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCodeWebViewActivity.class)
                .putExtra("RedirectUrl", "http://127.0.0.1:9/qrcode.html")
                .putExtra("QR_CODE_URL", "http://127.0.0.1:9/photo-qr.png")
                .putExtra("CONSULTANT_NAME", "Ann");
        QRCodeWebViewActivity activity = Robolectric.buildActivity(QRCodeWebViewActivity.class, intent).setup().get();
        WebView webView = activity.webView;
        assertEquals("http://127.0.0.1:9/qrcode.html", shadowOf(webView).getLastLoadedUrl());

        // The page names the element to fill through targetid.
        pageCalls(webView, "showQRCode", "{\"targetid\":\"qr1\",\"photonumber\":1}");
        // The reply arrives asynchronously, as a javascript: URL loaded into the WebView.
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:showQRCode("));
        // The reply carries both the QR image URL from the extra and the requested target id.
        assertTrue(script, script.contains("photo-qr.png") && script.contains("qr1"));

        pageCalls(webView, "setConsultant", "{\"targetid\":\"name1\"}");
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl().contains("setConsultant"));
        // The name comes from the CONSULTANT_NAME extra.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("Ann"));

        pageCalls(webView, "backToPreviousPage", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // backToPreviousPage closes this screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qrCodePageWithoutAnAddressShowsAnErrorAndCloses() {
        // Built with no extras, so there is no page address to load.
        QRCodeWebViewActivity activity = Robolectric.buildActivity(QRCodeWebViewActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(ConsultationModeJobTest.dialogText(dialog).contains(activity.getString(R.string.bc_dialog_title_error)));
        // OK dismisses the error, and the activity then finishes.
        ConsultationModeJobTest.clickText(dialog, activity.getString(R.string.dialog_Ok));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoQrCodeShowsARetryWhenTheUploadFailsAndAGivenCodeAtOnce() throws Exception {
        // The test expects the upload of this photo to fail, so the error layout appears.
        Uri photo = Uri.parse("http://127.0.0.1:9/look.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoQRCodeActivity.class)
                .putExtra("KEY_IMAGE_URI", photo);
        PhotoQRCodeActivity activity = Robolectric.buildActivity(PhotoQRCodeActivity.class, intent).setup().get();
        View error = activity.findViewById(R.id.photoQRCodeErrorLayout);
        View content = activity.findViewById(R.id.photoQRCodeContentLayout);
        // idleFor moves the looper clock one second per round, so delayed work runs within at most
        // 100 rounds.
        for (int i = 0; i < 100 && error.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Thread.sleep(50);
        }
        assertEquals("the upload server is unreachable: retry shows", View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, content.getVisibility());
        // Tapping the error layout retries: the content and the loading view return, and the error
        // hides.
        error.performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photoQRCodeLoadingLayout).getVisibility());

        // With the social library's server: the photo is uploaded, the library fetches its settings on first need
        // and the QR code of the uploaded photo shows at once.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "look.jpg");
        // Three bytes are enough content for the upload request.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // Records the full request URI including its query, which the final order check
            // compares.
            asked.add(exchange.getRequestURI().toString());
            exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            // /config gives the QR service address base + "/qr", and /file/upload returns the
            // stored photo's URL. Any other path, the QR image request among them, gets the
            // placeholder body.
            byte[] body = (path.equals("/config") ? "{\"miscInfo\":{\"qrCode\":\"" + base + "/qr\"}}"
                    : path.equals("/file/upload") ? "{\"fileId\":1,\"originalUrl\":\"" + base + "/files/look.jpg\"}"
                    : "qr-image").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("beautycircle.server.url", base);
        try {
            Intent upload = new Intent(RuntimeEnvironment.getApplication(), PhotoQRCodeActivity.class)
                    .putExtra("KEY_IMAGE_URI", Uri.parse(file.getPath()));
            PhotoQRCodeActivity uploaded = Robolectric.buildActivity(PhotoQRCodeActivity.class, upload).setup().get();
            View loading = uploaded.findViewById(R.id.photoQRCodeLoadingLayout);
            // The loading view hides once the QR image is in place.
            idleUntil(() -> loading.getVisibility() == View.GONE);
            assertEquals("the QR code shows: " + asked, View.GONE, loading.getVisibility());
            assertEquals(View.GONE, uploaded.findViewById(R.id.photoQRCodeErrorLayout).getVisibility());
            // The order shows that the settings are fetched first, then the photo is uploaded,
            // then the QR code is requested with url set to the uploaded photo's address.
            assertEquals(Arrays.asList("/config", "/file/upload", "/qr?url=" + base + "/files/look.jpg"), asked);
        } finally {
            System.clearProperty("beautycircle.server.url");
            server.stop(0);
        }

        // With KEY_QR_CODE_URI given, no upload is made and the loading view never shows.
        Intent given = new Intent(RuntimeEnvironment.getApplication(), LandscapePhotoQRCodeActivity.class)
                .putExtra("KEY_IMAGE_URI", photo)
                .putExtra("KEY_QR_CODE_URI", photo);
        LandscapePhotoQRCodeActivity shown = Robolectric.buildActivity(LandscapePhotoQRCodeActivity.class, given).setup().get();
        assertEquals(View.GONE, shown.findViewById(R.id.photoQRCodeLoadingLayout).getVisibility());
        shown.findViewById(R.id.photoQRCodeBackBtn).performClick();
        assertTrue(shown.isFinishing());
        Intent next = shadowOf(shown).getNextStartedActivity();
        // This screen is the only one in the task, so going back opens the launcher instead of
        // just closing.
        assertNotNull("back from the only screen opens the launcher", next);
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void sharePageBackToLauncherRestartsTheLauncher() throws Exception {
        // INTENT_FROM_CAMERA marks the share page as opened from the camera.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharePageWebViewActivity.class)
                .putExtra("RedirectUrl", "http://127.0.0.1:9/share.html")
                .putExtra("INTENT_FROM_CAMERA", true);
        // resolveActivity returns non-null only if the manifest declares this activity.
        assertNotNull("the share page is a declared screen",
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        SharePageWebViewActivity activity = Robolectric.buildActivity(SharePageWebViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        pageCalls(activity.webView, "backToLauncher", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // Masks the two flags, so other flags may also be set but both of these must be present.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ibonPageWithoutCollagesSaysSoAndReturnsToTheLauncher() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IbonWebViewActivity.class)
                .putExtra("RedirectUrl", "http://127.0.0.1:9/ibon.html");
        IbonWebViewActivity activity = Robolectric.buildActivity(IbonWebViewActivity.class, intent).setup().get();
        // The dialog is recognised by this string, and the loop below polls for it for at most 100
        // rounds of 50 ms.
        String noCollage = activity.getString(R.string.consultation_no_collage);
        Dialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && ConsultationModeJobTest.dialogText(latest).contains(noCollage)) {
                dialog = latest;
            }
            Thread.sleep(50);
        }
        assertNotNull("no photos to make collages of: the page says so", dialog);

        // The page's backToLauncher call starts the launcher and finishes this screen.
        pageCalls(activity.webView, "backToLauncher", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
