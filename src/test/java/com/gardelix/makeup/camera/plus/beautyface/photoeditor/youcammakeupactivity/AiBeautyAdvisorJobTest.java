/*
 * One Robolectric test walks the AI beauty advisor flow: sample picker, face scan, result page,
 * try-look camera and advisor camera, with a loopback HttpServer answering the app's web calls.
 * JPEG samples are written into the brand's promotion folder before the picker is rebuilt. The
 * server answers the scan's upload with two recommendations and each zip request with a one-look
 * template whose GUID is built from the digits in the request path. Each step feeds the next
 * through the intent its activity starts, with bounded sleep-and-idle loops waiting for background
 * work. An ImageView shadow lets those files decode into views.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AiBaUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.BaseCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.BaseAiBaTryLookFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The AI beauty advisor scans a sample photo (the face found in it goes to the advisor service) and
 * reaches its result page, which opens the try-look camera on the picked look; there the similar looks lie side
 * by side and a tapped one is downloaded and put on the camera; the advisor camera's shot goes to the scan.
 */
@RunWith(RobolectricTestRunner.class)
public class AiBeautyAdvisorJobTest {

    /** The host's ImageDecoder reads no image file into a view; BitmapFactory reads it, as a device's decoder does. */
    @Implements(ImageView.class)
    public static class ShadowImageFile extends ShadowView {
        /**
         * Replaces ImageView.getDrawableFromUri wherever this shadow is configured. Only the URI's
         * path is decoded, so only file URIs work; a file BitmapFactory can't decode gives a
         * BitmapDrawable over a null bitmap.
         */
        @Implementation
        protected Drawable getDrawableFromUri(Uri uri) {
            return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), BitmapFactory.decodeFile(uri.getPath()));
        }
    }

    @Test
    @Config(shadows = ShadowImageFile.class)
    public void samplePhotoIsScannedAndTheResultPageOpensThePickedLooksTryLook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();

        // Before the brand's promotion page is downloaded the picker opens with no samples.
        AiBaPhotoPickerActivity early = Robolectric.buildActivity(AiBaPhotoPickerActivity.class,
                new Intent(app, AiBaPhotoPickerActivity.class)).setup().get();
        // With no samples folder yet, the grid's adapter holds zero items.
        assertEquals(0, ((RecyclerView) early.findViewById(R.id.photosDisplayRecyclerView)).getAdapter().getItemCount());

        // The brand's sample photos, as its promotion page download leaves them.
        File folder = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page/"
                + ActionUrlHelper.getFolderName(ConsultationModeUnit.getCurrentBrand().getBrandId()) + "/assets/images/aiba/");
        assertTrue(folder.isDirectory() || folder.mkdirs());
        // A 60-pixel thumbnail and a 400-pixel full photo sit side by side; the asserts below show
        // the picker lists only the thumbnail, while its tap hands on the full photo's path.
        writeJpeg(new File(folder, "model1s.jpg"), 60);
        File fullPhoto = new File(folder, "model1.jpg");
        writeJpeg(fullPhoto, 400);

        AiBaPhotoPickerActivity picker = Robolectric.buildActivity(AiBaPhotoPickerActivity.class,
                new Intent(app, AiBaPhotoPickerActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView grid = picker.findViewById(R.id.photosDisplayRecyclerView);
        assertEquals("only the thumbnail is listed", 1, grid.getAdapter().getItemCount());
        // A RecyclerView binds view holders only during layout, so without this measure and layout
        // findViewHolderForAdapterPosition(0) would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent scan = shadowOf(picker).getNextStartedActivity();
        assertNotNull("a sample opens the face scan", scan);
        assertEquals(AiBaPhotoScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(fullPhoto.getAbsolutePath(), scan.getStringExtra("AI_BA_IMAGE_PATH"));
        assertTrue(scan.getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false));

        // The scan uploads the face it found to the advisor service, whose similar looks open the result page.
        List<String> uploads = Collections.synchronizedList(new ArrayList<>());
        // Port 0 takes a free port, which the base URL then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            uploads.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // Each similar look's zip is a template with that one look.
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("makeup_template.xml"));
                // The GUID is "lk" plus the digits of the request path, so /42.zip gives lk42 and
                // /41.zip gives lk41.
                out.write(("<template><look GUID=\"lk" + path.replaceAll("\\D", "") + "\" Name=\"Similar\" SupportMode=\"ALL\"/></template>")
                        .getBytes(StandardCharsets.UTF_8));
            }
            // Paths ending in .zip get the zip bytes, getServerTimestamp gets a timestamp, and any
            // other path gets the recommendations. There base_path is the server plus "/", so
            // zip_url 42.zip resolves to this server's /42.zip.
            byte[] body = path.endsWith(".zip") ? zip.toByteArray() : (path.endsWith("/getServerTimestamp") ? "{\"status\":\"OK\",\"timestamp\":1700000000000}"
                    : "{\"status\":\"OK\",\"base_path\":\"" + base + "/\",\"recommendations\":[{\"id\":41,\"postid\":\"post-41\","
                    + "\"similarity\":\"0.87\",\"zip_url\":\"41.zip\"},{\"id\":42,\"similarity\":\"0.8\",\"zip_url\":\"42.zip\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The server URL must be set before the scan activity is built; it is cleared in the
        // finally block once the result page is reached or the wait ends.
        System.setProperty(YMKNetworkAPI.PROPERTY_SERVER_URL, base);
        Intent resultPage = null;
        try {
            AiBaPhotoScanActivity scanner = Robolectric.buildActivity(AiBaPhotoScanActivity.class, scan).setup().get();
            // Up to 100 rounds, each sleeping 100 ms and idling the looper across 100 ms of
            // scheduled time, so delayed posts from the scan run too.
            for (int i = 0; i < 100 && resultPage == null; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                resultPage = shadowOf(scanner).getNextStartedActivity();
            }
        } finally {
            System.clearProperty(YMKNetworkAPI.PROPERTY_SERVER_URL);
        }
        assertTrue("the face is uploaded: " + uploads, uploads.stream().anyMatch(r ->
                r.startsWith("/service/V2/uploadForAiBa ") && r.contains("name=\"file\"")));
        assertNotNull("the scan reaches its result page", resultPage);
        assertEquals(AiBaResultPageActivity.class.getName(), resultPage.getComponent().getClassName());
        // The avatar path must name a real file, the face cut from the photo.
        assertTrue("with the face cut from the photo", new File(resultPage.getStringExtra("AI_BA_AVATAR_IMAGE_PATH")).isFile());
        AiBaResultPageActivity result = Robolectric.buildActivity(AiBaResultPageActivity.class, resultPage).setup().get();
        RecyclerView looks = result.findViewById(R.id.similarResultRecyclerView);
        // The adapter is set only once the similar looks arrive, so the loop waits up to 5 s for
        // it.
        for (int i = 0; i < 100 && looks.getAdapter() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        looks.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        looks.layout(0, 0, 1080, 1920);
        // Adapter position 1 is the row whose tap must carry id 41, the first recommendation in
        // the server's list.
        looks.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent tryLook = shadowOf(result).getNextStartedActivity();
        assertNotNull("the picked look opens its try-look", tryLook);
        assertEquals(AiBaTryLookCameraActivity.class.getName(), tryLook.getComponent().getClassName());
        assertEquals("41", tryLook.getStringExtra("AI_BA_TRY_LOOK_ID"));
        AiBaTryLookCameraActivity camera = Robolectric.buildActivity(AiBaTryLookCameraActivity.class, tryLook).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment similarLooks = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue("the try-look camera shows the similar looks", similarLooks instanceof BaseAiBaTryLookFragment);
        assertEquals("41", similarLooks.getArguments().getString("AI_BA_TRY_LOOK_ID"));
        // The similar looks lie side by side; a tap on the second downloads its zip and puts its look on the camera.
        RecyclerView tryLooks = similarLooks.getView().findViewById(R.id.aiBaTryLookRecyclerView);
        for (int i = 0; i < 100 && tryLooks.getAdapter() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // A 1080x300 box is wide enough for both rows in one strip, so the asserts can check that
        // there are two children and that the second starts at or after the first one's right
        // edge.
        tryLooks.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        tryLooks.layout(0, 0, 1080, 300);
        assertEquals("both looks are laid out", 2, tryLooks.getChildCount());
        assertTrue("side by side", tryLooks.getChildAt(1).getLeft() >= tryLooks.getChildAt(0).getRight());
        tryLooks.getChildAt(1).performClick();
        // The download and apply run in the background, so the cache's current look id is polled
        // for up to 5 s until it reads 42.
        for (int i = 0; i < 100 && !"42".equals(AiBaUtils.AiBaResourceCache.getCurrentLookId()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The server stops only after the look download; from here on no request is answered.
        server.stop(0);
        assertEquals("42", AiBaUtils.AiBaResourceCache.getCurrentLookId());
        // The applied inputs must include the look lk42, the GUID the zip for /42.zip carries.
        assertTrue("the camera gets the look", ((BaseCameraCtrl) ReflectionHelpers.getField(camera, "cameraCtrl"))
                .getApplyEffectCtrl().getAppliedInputs().stream()
                .anyMatch(input -> input.getLook() != null && "lk42".equals(input.getLook().getGuid())));

        // The advisor camera (the scan's way back) opens on the front camera; resumed after a pause,
        // its shot goes on to the scan.
        ActivityController<AiBaCameraActivity> advisorCamera = Robolectric.buildActivity(AiBaCameraActivity.class).setup();
        LiveCameraJobTest.startPreview(advisorCamera);
        ShadowLooper.idleMainLooper();
        // Pause and resume come before the shot, so the shot is checked on a resumed camera.
        advisorCamera.pause().resume();
        ShadowLooper.idleMainLooper();
        // Started activities are cleared on the application, and the shot's intent is then read
        // from the application as well.
        shadowOf(app).clearNextStartedActivities();
        advisorCamera.get().findViewById(R.id.cameraShotButton).performClick();
        ShadowLooper.idleMainLooper();
        Intent shotScan = shadowOf(app).getNextStartedActivity();
        assertNotNull("the shot opens the face scan", shotScan);
        assertEquals(AiBaPhotoScanActivity.class.getName(), shotScan.getComponent().getClassName());
        assertTrue("with the camera's picture", new File(shotScan.getStringExtra("AI_BA_IMAGE_PATH")).isFile());
        // The scan is told to return to the camera, and the advisor camera finishes itself after
        // the shot.
        assertTrue(shotScan.getBooleanExtra("AI_BA_BACK_TO_CAMERA", false));
        assertTrue(advisorCamera.get().isFinishing());
    }

    /**
     * Writes a side-by-side square filled with one opaque colour as a quality 90 JPEG; the side is
     * all that tells the thumbnail from the full photo.
     */
    private static void writeJpeg(File file, int side) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFE0C0A0);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
