/*
 * Robolectric tests of the feedback flow, from the settings page through the editor and the
 * preview to the send. Each test starts a local HttpServer, points the system property
 * ymk.server.url at it and restores the property in finally. Clicks and picker results are then
 * fed in through the shadows. The server handlers record every request and pick each answer from
 * the request path; reply and readAll do the HTTP plumbing. After send, each test polls by
 * sleeping and idling the main looper until a dialog or toast appears, and then checks the
 * recorded requests.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {

    /**
     * Returns the first child of the content frame; the tests then reach fields and buttons by
     * child index, so a change in layout order breaks them.
     */
    private static ViewGroup form(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(0);
    }

    /**
     * From the settings page through the editor, where two pictures are picked, and the preview:
     * the pictures are uploaded (the first one answers last) and the mail links each under its
     * own name, in the order they were picked.
     */
    @Test
    public void feedbackFromSettingsSendsTwoPickedPicturesLinkedToTheirFiles() throws Exception {
        // Synchronized because server pool threads append while the test thread streams over the
        // list.
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system choose a free port, which is read back from getAddress() to build
        // the server URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool runs each request on its own thread, so the one-second sleep for the first
        // picture does not hold up the second upload.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            // String.valueOf turns a missing header into the text "null" rather than throwing, and
            // only form-encoded bodies are URL-decoded so their text can be matched.
            if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).contains("urlencoded")) {
                body = URLDecoder.decode(body, "UTF-8");
            }
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + body);
            String answer = null;
            if (path.endsWith("/uploadFile")) {
                // The first picture's upload is held 1000 ms so its answer comes after the second;
                // the mail must still list the links in pick order.
                boolean first = body.contains("FIRST-PICTURE");
                if (first) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                answer = "{\"status\":\"OK\",\"url\":\"http://files.example/" + (first ? "first" : "second") + "\"}";
            } else if (path.endsWith("/sendMessage")) {
                answer = "{\"status\":\"OK\"}";
            }
            // Paths with no answer get a 404 with no body.
            reply(exchange, answer, 404);
        });
        server.start();
        // Kept so the finally block can put the property back exactly as it was, or clear it when
        // it was unset.
        String previous = System.getProperty("ymk.server.url");
        System.setProperty("ymk.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            ConsultationSettingActivity settings = Robolectric.buildActivity(ConsultationSettingActivity.class).setup().get();
            settings.findViewById(R.id.btn_send_feedback).performClick();
            ShadowActivity.IntentForResult toEditor = shadowOf(settings).getNextStartedActivityForResult();
            assertEquals(Y4BEditFeedbackActivity.class.getName(), toEditor.intent.getComponent().getClassName());
            NetworkFeedback.FeedbackConfig config = (NetworkFeedback.FeedbackConfig) toEditor.intent.getSerializableExtra("FeedbackConfig");
            assertTrue(config.attachmentPath.isEmpty());

            Y4BEditFeedbackActivity editor = Robolectric.buildActivity(Y4BEditFeedbackActivity.class, toEditor.intent).setup().get();
            ViewGroup editForm = form(editor);
            ((EditText) editForm.getChildAt(0)).setText("Blush & liner look <odd>");
            ((EditText) editForm.getChildAt(1)).setText("user@example.org");

            // The system's picker hands back two pictures.
            editForm.getChildAt(3).performClick();
            ShadowActivity.IntentForResult toPicker = shadowOf(editor).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, toPicker.intent.getAction());
            Uri lips = Uri.parse("content://media/external/images/media/lips.png");
            Uri eyes = Uri.parse("content://media/external/images/media/eyes.png");
            // The registered streams supply the bytes that each upload sends, and their distinct
            // markers let the server tell the two pictures apart.
            shadowOf(editor.getContentResolver()).registerInputStream(lips, new ByteArrayInputStream("FIRST-PICTURE".getBytes(StandardCharsets.UTF_8)));
            shadowOf(editor.getContentResolver()).registerInputStream(eyes, new ByteArrayInputStream("SECOND-PICTURE".getBytes(StandardCharsets.UTF_8)));
            // A two-item ClipData is how a multi-select picker returns its picks; the item order
            // sets the expected order of the links.
            ClipData picked = ClipData.newRawUri("", lips);
            picked.addItem(new ClipData.Item(eyes));
            Intent result = new Intent();
            result.setClipData(picked);
            shadowOf(editor).receiveResult(toPicker.intent, Activity.RESULT_OK, result);

            editForm.getChildAt(2).performClick();
            ShadowActivity.IntentForResult toPreview = shadowOf(editor).getNextStartedActivityForResult();
            assertEquals(Y4BPreviewFeedbackActivity.class.getName(), toPreview.intent.getComponent().getClassName());
            assertTrue(toPreview.intent.getStringExtra("FeedbackImage").contains("lips.png"));

            Y4BPreviewFeedbackActivity preview = Robolectric.buildActivity(Y4BPreviewFeedbackActivity.class, toPreview.intent).setup().get();
            ((Button) form(preview).getChildAt(1)).performClick();
            // Polls up to 200 × 50 ms, about 10 seconds, and stops on the expected dialog type or
            // on any toast, since a toast means the send failed.
            for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof w.dialogs.AlertDialog) && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            // No toast at all means no step of the send reported failure.
            assertNull(ShadowToast.getTextOfLatestToast());
            Dialog done = ShadowDialog.getLatestDialog();
            assertTrue(done instanceof w.dialogs.AlertDialog);
            assertTrue(done.isShowing());
            assertFalse(preview.isFinishing());

            // Both uploads must carry the UserFeedback marker in their bodies.
            assertEquals(2, requests.stream().filter(r -> r.contains("/uploadFile") && r.contains("UserFeedback")).count());
            String mail = requests.stream().filter(r -> r.contains("/sendMessage")).findFirst().orElse("");
            assertTrue(mail, mail.contains("user@example.org"));
            // The expected text shows &, < and > HTML-escaped, each link labelled with its file's
            // last path segment and ordered by pick, even though "first" answered last.
            assertTrue(mail, mail.contains("Blush &amp; liner look &lt;odd&gt;"
                    + "<br>Attach File : <a href=\"http://files.example/first\" target=\"_blank\">lips.png</a>"
                    + "<br>Attach File : <a href=\"http://files.example/second\" target=\"_blank\">eyes.png</a>"));
        } finally {
            // Restoring here keeps a changed server URL from leaking into other tests in the same
            // JVM.
            if (previous == null) {
                System.clearProperty("ymk.server.url");
            } else {
                System.setProperty("ymk.server.url", previous);
            }
            // stop(0) closes at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * The picture's first upload fails, so the send fails with a toast; tapping send again uploads
     * the picture anew and sends the mail (a failed upload used to be replayed on every resend).
     */
    @Test
    public void resendAfterAFailedUploadUploadsAgainAndSends() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            readAll(exchange.getRequestBody());
            requests.add(path);
            // The path is added before counting, so the count is 1 only for the first upload; that
            // request alone gets no answer and so a 500.
            boolean firstUpload = path.endsWith("/uploadFile") && requests.stream().filter(r -> r.endsWith("/uploadFile")).count() == 1;
            // Later uploads get a file URL; every other path gets a plain OK.
            String answer = firstUpload ? null : path.endsWith("/uploadFile")
                    ? "{\"status\":\"OK\",\"url\":\"http://files.example/lips\"}" : "{\"status\":\"OK\"}";
            reply(exchange, answer, 500);
        });
        server.start();
        String previous = System.getProperty("ymk.server.url");
        System.setProperty("ymk.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            ConsultationSettingActivity settings = Robolectric.buildActivity(ConsultationSettingActivity.class).setup().get();
            settings.findViewById(R.id.btn_send_feedback).performClick();
            Intent toEditor = shadowOf(settings).getNextStartedActivityForResult().intent;
            Y4BEditFeedbackActivity editor = Robolectric.buildActivity(Y4BEditFeedbackActivity.class, toEditor).setup().get();
            ViewGroup editForm = form(editor);
            ((EditText) editForm.getChildAt(0)).setText("Lip colour looks patchy");
            ((EditText) editForm.getChildAt(1)).setText("user@example.org");
            editForm.getChildAt(3).performClick();
            ShadowActivity.IntentForResult toPicker = shadowOf(editor).getNextStartedActivityForResult();
            Uri lips = Uri.parse("content://media/external/images/media/lips.png");
            shadowOf(editor.getContentResolver()).registerInputStream(lips, new ByteArrayInputStream("PICTURE".getBytes(StandardCharsets.UTF_8)));
            shadowOf(editor).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().setData(lips));
            editForm.getChildAt(2).performClick();
            Intent toPreview = shadowOf(editor).getNextStartedActivityForResult().intent;
            Y4BPreviewFeedbackActivity preview = Robolectric.buildActivity(Y4BPreviewFeedbackActivity.class, toPreview).setup().get();

            ((Button) form(preview).getChildAt(1)).performClick();
            // Waits for the toast that reports the failed first send.
            for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            // The toast text must be the feedback send-failure string.
            assertEquals(preview.getString(R.string.bc_feedback_message_send_fail), ShadowToast.getTextOfLatestToast());

            ((Button) form(preview).getChildAt(1)).performClick();
            // The second send polls until the done dialog appears.
            for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof w.dialogs.AlertDialog); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(ShadowDialog.getLatestDialog() instanceof w.dialogs.AlertDialog);
            // Two uploads in total means the resend uploaded the picture again, and the single
            // sendMessage means the mail went only once, after the upload succeeded.
            assertEquals(2, requests.stream().filter(r -> r.endsWith("/uploadFile")).count());
            assertEquals(1, requests.stream().filter(r -> r.endsWith("/sendMessage")).count());
        } finally {
            if (previous == null) {
                System.clearProperty("ymk.server.url");
            } else {
                System.setProperty("ymk.server.url", previous);
            }
            server.stop(0);
        }
    }

    /** Sends the JSON answer, or the failure code with no body when there is none. */
    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String answer, int failure) throws java.io.IOException {
        // A null answer becomes an empty body, which is sent with the failure code.
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // A length of -1 tells HttpServer that there is no body; 0 would instead mean a chunked
        // body of unknown length.
        exchange.sendResponseHeaders(answer == null ? failure : 200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        // Closing the exchange ends the response, which the client is waiting on.
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4 KB chunks until read returns -1 at the end of the stream; the whole request
        // must be read before replying.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
