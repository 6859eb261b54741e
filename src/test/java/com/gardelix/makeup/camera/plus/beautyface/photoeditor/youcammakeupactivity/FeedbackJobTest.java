package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {

    private static ViewGroup form(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(0);
    }

    @Test
    public void feedbackGoesFromSettingsThroughEditorAndPreviewToASendThatFailsWithoutServer() throws Exception {
        ConsultationSettingActivity settings = Robolectric.buildActivity(ConsultationSettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_send_feedback).performClick();

        ShadowActivity.IntentForResult toEditor = shadowOf(settings).getNextStartedActivityForResult();
        assertNotNull(toEditor);
        assertEquals(Y4BEditFeedbackActivity.class.getName(), toEditor.intent.getComponent().getClassName());
        assertEquals(48159, toEditor.requestCode);
        NetworkFeedback.FeedbackConfig config = (NetworkFeedback.FeedbackConfig) toEditor.intent.getSerializableExtra("FeedbackConfig");
        assertEquals(settings.getPackageName(), config.product);
        assertTrue(config.attachmentPath.isEmpty());

        Y4BEditFeedbackActivity editor = Robolectric.buildActivity(Y4BEditFeedbackActivity.class, toEditor.intent).setup().get();
        ViewGroup editForm = form(editor);
        ((EditText) editForm.getChildAt(0)).setText("The lipstick colour <looks> wrong");
        ((EditText) editForm.getChildAt(1)).setText("user@example.org");
        editForm.getChildAt(2).performClick();

        ShadowActivity.IntentForResult toPreview = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Y4BPreviewFeedbackActivity.class.getName(), toPreview.intent.getComponent().getClassName());
        assertEquals(48160, toPreview.requestCode);
        assertEquals("The lipstick colour <looks> wrong", toPreview.intent.getStringExtra("FeedbackDesc"));
        assertEquals("user@example.org", toPreview.intent.getStringExtra("FeedbackEmail"));
        assertFalse(toPreview.intent.hasExtra("FeedbackImage"));

        Y4BPreviewFeedbackActivity preview = Robolectric.buildActivity(Y4BPreviewFeedbackActivity.class, toPreview.intent).setup().get();
        ((Button) form(preview).getChildAt(1)).performClick();

        String expected = preview.getString(R.string.bc_feedback_message_send_fail);
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        assertFalse(preview.isFinishing());
    }

    /** Attachments are uploaded first; the mail then links each uploaded file under its name. */
    @Test
    public void feedbackWithAnAttachmentUploadsItAndMailsItsLink() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.contains("urlencoded")) {
                body = URLDecoder.decode(body, "UTF-8");
            }
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + URLDecoder.decode(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery(), "UTF-8") + " " + body);
            String answer = path.endsWith("/uploadFile") ? "{\"status\":\"OK\",\"url\":\"http://files.example/shot.png\"}"
                    : path.endsWith("/sendMessage") ? "{\"status\":\"OK\"}" : null;
            byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        String previous = System.getProperty("ymk.server.url");
        System.setProperty("ymk.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            File shot = File.createTempFile("shot", ".png");
            Files.write(shot.toPath(), new byte[]{1, 2, 3, 4});
            Intent intent = new Intent()
                    .putExtra("FeedbackConfig", Globals.getFeedbackConfig())
                    .putExtra("FeedbackDesc", "Blush & liner look <odd>")
                    .putExtra("FeedbackEmail", "user@example.org")
                    .putExtra("FeedbackImage", "[\"" + shot.getAbsolutePath() + "\"]");
            Y4BPreviewFeedbackActivity preview = Robolectric.buildActivity(Y4BPreviewFeedbackActivity.class, intent).setup().get();
            ((Button) form(preview).getChildAt(1)).performClick();

            for (int i = 0; i < 150 && !(ShadowDialog.getLatestDialog() instanceof w.dialogs.AlertDialog) && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertNull(ShadowToast.getTextOfLatestToast());
            Dialog done = ShadowDialog.getLatestDialog();
            assertTrue(done instanceof w.dialogs.AlertDialog);
            assertTrue(done.isShowing());
            assertFalse(preview.isFinishing());

            String upload = requests.stream().filter(r -> r.contains("/uploadFile")).findFirst().orElse("");
            assertTrue(upload, upload.contains("UserFeedback"));
            String mail = requests.stream().filter(r -> r.contains("/sendMessage")).findFirst().orElse("");
            assertTrue(mail, mail.contains("user@example.org"));
            assertTrue(mail, mail.contains("Blush &amp; liner look &lt;odd&gt;"));
            assertTrue(mail, mail.contains("Attach File : <a href=\"http://files.example/shot.png\" target=\"_blank\">" + shot.getName() + "</a>"));
        } finally {
            if (previous == null) {
                System.clearProperty("ymk.server.url");
            } else {
                System.setProperty("ymk.server.url", previous);
            }
            server.stop(0);
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
