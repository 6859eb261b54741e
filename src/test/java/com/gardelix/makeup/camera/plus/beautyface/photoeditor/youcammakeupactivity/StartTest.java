package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.BcServer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.sun.net.httpserver.HttpServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

/**
 * Starts the program the way Android does: the application, then the manifest's launcher
 * activity (created, started, resumed, visible), then the opening tutorial it opens at a first
 * start, then the launcher the tutorial leads to, and prints what the screen shows. The network goes to this machine (ymk.server.url, set in the pom).
 * The last photo saved on the result page left its action there: the launcher's result card shows the local server's
 * posts for it, within the 100 ms the ad class's package check leaves the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startOpensTheLauncherWithItsResultCardAndCameraTile() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // BeautyCircle's start-up names the post list by look action; that list answers the stored action.
            String asked = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String post = "{\"title\":\"Red lips\",\"url\":\"" + base + "/p.jpg\",\"deeplink\":\"ymk://post/1\"}";
            String body = exchange.getRequestURI().getPath().endsWith("/init")
                    ? "{\"post\":{\"listPostByLookAct\":\"" + base + "/posts\"}}"
                    : asked.equals("actCode=lip_red") ? "{\"status\":\"OK\",\"resultList\":[{\"actionTip\":\"Lips for you\",\"items\":["
                    + String.join(",", Collections.nCopies(3, post)) + "]}]}" : "{}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(BcServer.BASE_URL_PROPERTY, base);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        LiveCameraJobTest.guardPackageCheckExit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent first = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the launch screen opens the next screen", first);
        assertEquals("a first start opens the tutorial", OpeningTutorialActivity.class.getName(), first.getComponent().getClassName());

        // A new user (signed out) skips the tutorial; confirming the skip opens the launcher.
        Activity tutorial = Robolectric.buildActivity(OpeningTutorialActivity.class, first).setup().get();
        tutorial.findViewById(R.id.tutorialSkipBtn).performClick();
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), tutorial.getString(R.string.tutorial_skip)));
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());

        // What the result page stored for the photo the user saved there; the user touches the screen.
        PreferenceHelper.setResultPageTargetAction("lip_red");
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        View root = launcher.getWindow().getDecorView();
        System.out.println("Screen: " + launcher.getClass().getSimpleName());
        print(root, "  ");
        View camera = root.findViewById(R.id.launcherMakeupCamBtn);
        assertTrue("the camera tile shows", isShown(camera));
        // Below the tiles, the result card fills with the server's posts; the user scrolls down to it and back.
        View card = root.findViewById(R.id.bcCardTarget);
        for (int i = 0; i < 100 && card.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        server.stop(0);
        System.clearProperty(BcServer.BASE_URL_PROPERTY);
        View list = camera;
        while (!(list instanceof ListView)) {
            list = (View) list.getParent();
        }
        ((ListView) list).setSelection(((ListView) list).getHeaderViewsCount() - 1);
        ShadowLooper.idleMainLooper();
        assertTrue("the result card shows", isShown(card));
        assertEquals("Lips for you", ((TextView) card.findViewById(R.id.sharePageBCRTitle)).getText().toString());
        assertEquals("Red lips", ((TextView) card.findViewById(R.id.post1).findViewById(R.id.bcrPostTitle)).getText().toString());
        ((ListView) list).setSelection(0);
        ShadowLooper.idleMainLooper();

        shadowOf(launcher.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO);
        camera.performClick();
        ShadowLooper.idleMainLooper();
        Intent cam = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the camera tile opens the camera", cam);
        assertEquals(CameraActivity.class.getName(), cam.getComponent().getClassName());
    }

    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isShown(View view) {
        return view != null && view.isShown();
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() == View.NO_ID || view.getId() >>> 24 == 0 ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
