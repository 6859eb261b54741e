package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.WigHatSkuUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The shared SKU tool of a live camera makeup panel has its brand button wired and its brand
 * and product lists set up; the launcher's sync asks the local server for the lipstick SKU tree and
 * then for the four products it lists (two brands). The launcher builds the ad helper, whose package
 * check (first commit) ends the app 100 ms later: the run stays inside that window. The server also serves each
 * product's content zip (its makeup_template.xml), so the four products become ready in the app's SKU cache.
 * The photo editor, opened next, shows them in its lipstick panel's brand menu, which its brand button shows; a
 * brand's tap lists that brand's products once each. A second run downloads a
 * wig style in place from the editor's wig panel; a third, one whose row is bound again while its download runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedToolsJobTest {

    private static final int MAKEUP_TAB = 4;

    @Test
    public void makeupPanelSetsUpTheSkuToolAndTheLauncherSyncAsksForTheProducts() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = LipstickSkuServer.start(requests, guid -> "");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(YMKNetworkAPI.PROPERTY_SERVER_URL, base);
        // Only the package check's System.exit becomes an exception; the guard stays for the run.
        LiveCameraJobTest.guardPackageCheckExit();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        try {
            YMKNetworkAPI.reinitialize().get(10, TimeUnit.SECONDS);
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            LiveCameraActivity activity = Robolectric.buildActivity(LiveCameraActivity.class,
                    new Intent(app, LiveCameraActivity.class)).setup().get();
            ShadowLooper.idleMainLooper();
            click(activity.findViewById(R.id.categoryRecyclerView), MAKEUP_TAB);
            assertFalse(activity.isFinishing());
            // MAKEUP shows the makeup menu; its Eyeliner (the fourth feature) opens the eyeliner panel.
            click(activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer).getView()
                    .findViewById(R.id.live_makeup_menu_recycler_view), 3);

            Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
            assertNotNull("the makeup tab opens a makeup panel", panel);
            assertEquals("a camera makeup panel with the shared SKU tool", true, panel instanceof CameraBasePanel);
            View view = panel.getView();
            assertTrue("the brand button opens the brand list", view.findViewById(R.id.toolView).hasOnClickListeners());
            assertNotNull("the brand list", ((RecyclerView) view.findViewById(R.id.skuVendorMenu)).getAdapter());
            assertNotNull("the product list", ((RecyclerView) view.findViewById(R.id.skuSeriesGridView)).getAdapter());

            // The launcher's sync (bindActivityStreams -> afterPurchaseChecked -> SkuRequester.requestSkuData).
            Intent launcher = shadowOf(splash).getNextStartedActivity();
            Robolectric.buildActivity(LauncherActivity.class, launcher).setup().windowFocusChanged(true);
            List<SkuMetadata> lipsticks = Collections.emptyList();
            for (int i = 0; i < 500 && lipsticks.size() < 4; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                lipsticks = SkuManager2.getInstance().findSkusByFeature("lipstick", new ItemSubType[0]);
            }
            assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("/service/V2/getSkusByGuids")
                    && r.contains("guids=a-1%2Ca-2%2Cb-1%2Cb-2")));
            // Their content zips are downloaded and unpacked: the four products are ready for the lipstick panels.
            assertEquals(new HashSet<>(Arrays.asList("a-1", "a-2", "b-1", "b-2")),
                    lipsticks.stream().map(SkuMetadata::getGuid).collect(Collectors.toSet()));

            // The editor opens on a photo at its lipstick panel (the menu's first feature); the panel's
            // product list holds the served products and its colour list the first product's colour.
            File photo = new File(app.getCacheDir(), "captured.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StatusManager.getInstance().setImageId(-9L, null);
            EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, new Intent(app, EditViewActivity.class)
                    .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))).setup().get();
            Fragment lipstick = null;
            RecyclerView colors = null;
            for (int i = 0; i < 200 && (colors == null || colors.getAdapter() == null); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
                lipstick = editor.getSupportFragmentManager().findFragmentById(editor.getPanels().firstPanel.container.getId());
                colors = lipstick == null || lipstick.getView() == null ? null : lipstick.getView().findViewById(R.id.colorGridView);
            }
            assertEquals(BeautyMode.LIP_STICK, StatusManager.getInstance().getBeautyMode());
            RecyclerView products = lipstick.getView().findViewById(R.id.skuVendorMenu);
            List<String> names = texts(products, R.id.skuItemVendorName, 100000);
            assertTrue(names.toString(), names.containsAll(Arrays.asList("Lip a-1", "Lip a-2", "Lip b-1", "Lip b-2")));
            assertEquals("none and the product's colour", 2, colors.getAdapter().getItemCount());
            // The user opens the brand menu with the brand button and taps a brand, a few times: the menu lists each
            // entry once and the series list that brand's products once each; the colour's tap (the panel applied the
            // first product's colour on opening) keeps the lipstick edit in the stylist.
            RecyclerView series = lipstick.getView().findViewById(R.id.skuSeriesGridView);
            List<String> titles = null;
            for (String brand : new String[]{"b", "a", "b", "a"}) {
                lipstick.getView().findViewById(R.id.toolView).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue("the brand menu shows", products.isShown());
                products.getChildAt(texts(products, R.id.skuItemVendorName, 100000).indexOf("Lip " + brand + "-1")).performClick();
                assertEquals(names, texts(products, R.id.skuItemVendorName, 100000));
                titles = texts(series, R.id.sku_series_text, 180);
                assertEquals("brand " + brand + "'s products", Arrays.asList("Lip " + brand + "-1", "Lip " + brand + "-2"),
                        titles.stream().sorted().collect(Collectors.toList()));
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The panel opened on one of the products; the user picks the other of brand A's two.
            String picked = "a-2".equals(lipstickSku()) ? "a-1" : "a-2";
            series.getChildAt(titles.indexOf("Lip " + picked)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            click(colors, 1);
            for (int i = 0; i < 100 && !picked.equals(lipstickSku()); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("the lipstick edit reaches the stylist with the picked product", picked, lipstickSku());
        } finally {
            System.clearProperty(YMKNetworkAPI.PROPERTY_SERVER_URL);
            server.stop(0);
            // The init answer is process-wide: the app's server-change path forgets it for later tests.
            try {
                YMKNetworkAPI.reinitialize().get(10, TimeUnit.SECONDS);
            } catch (ExecutionException nothingListens) {
            }
        }
    }

    /**
     * In-place download: the editor's wig panel lists the app's built-in wig styles (WigHatSkuUtils), whose
     * templates are not on the device; the user taps a style's download button, the panel asks the server for
     * the item by its guid (getMakeupItemByGuids: downloadurl, fileSize), downloads and unpacks its zip
     * (makeup_template.xml) and applies the style.
     */
    @Test
    public void wigPanelDownloadsATappedStyleInPlaceAndAppliesIt() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        String style = WigHatSkuUtils.WigHatProduct.wigs.keySet().iterator().next();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("makeup_template.xml"));
            out.write(("<template><pattern GUID=\"" + style + "\" BeautyMode=\"WIG\"/></template>").getBytes(StandardCharsets.UTF_8));
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + "?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + "&" + exchange.getRequestURI().getQuery());
            byte[] bytes = path.equals("/zip/" + style) ? zip.toByteArray() : (path.equals("/service/V2/init")
                    ? "{\"status\":\"OK\",\"result\":{\"apiDomain\":\"" + base + "\"}}"
                    : path.endsWith("/getMakeupItemByGuids") ? "{\"status\":\"OK\",\"items\":[{\"id\":7,\"guid\":\"" + style + "\","
                    + "\"fileSize\":" + zip.size() + ",\"downloadurl\":\"" + base + "/zip/" + style + "\"}]}" : "{\"status\":\"ERROR\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(YMKNetworkAPI.PROPERTY_SERVER_URL, base);
        LiveCameraJobTest.guardPackageCheckExit();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        try {
            YMKNetworkAPI.reinitialize().get(10, TimeUnit.SECONDS);
            Application app = RuntimeEnvironment.getApplication();
            File photo = new File(app.getCacheDir(), "captured.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StatusManager.getInstance().setImageId(-9L, null);
            EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, new Intent(app, EditViewActivity.class)
                    .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))).setup().get();
            Fragment panel = EditViewJobTest.openPanel(editor, editor.findViewById(R.id.makeupMenu),
                    R.string.beautifier_hair_style, BeautyMode.WIG);
            RecyclerView styles = panel.getView().findViewById(R.id.patternGridView);
            for (int i = 0; i < 200 && styles.getAdapter() == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("none and the built-in styles", 1 + WigHatSkuUtils.WigHatProduct.wigs.size(), styles.getAdapter().getItemCount());
            // The user scrolls to the first style (the list's layout gives it its manager).
            styles.scrollToPosition(1);
            styles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            styles.layout(0, 0, 1080, 300);
            File template = new File(DownloadFolderHelper.getStorageFolder() + "/download/makeup/" + style + "/makeup_template.xml");
            assertFalse("the style's template is not on the device", template.exists());
            styles.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_inplace_download_button).performClick();
            for (int i = 0; i < 400 && !style.equals(Stylist.getInstance().getWigState().getPatternGuid()); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("/service/V2/getMakeupItemByGuids?")
                    && r.contains("guids=" + style)));
            assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("/zip/" + style + "?")));
            assertTrue("the item's template is on the device", template.isFile());
            assertTrue("and in the app's pattern data", PanelDataCenter.hasPattern(style));
            assertEquals("the downloaded style is applied", style, Stylist.getInstance().getWigState().getPatternGuid());
        } finally {
            System.clearProperty(YMKNetworkAPI.PROPERTY_SERVER_URL);
            server.stop(0);
            try {
                YMKNetworkAPI.reinitialize().get(10, TimeUnit.SECONDS);
            } catch (ExecutionException nothingListens) {
            }
        }
    }

    /** The SKU of the stylist's lipstick edit; empty without one. */
    private static String lipstickSku() {
        return Stylist.getDataEditCenter() == null || Stylist.getDataEditCenter().getLipstick() == null
                ? "" : Stylist.getDataEditCenter().getLipstick().getSkuGuid();
    }

    /** The texts (by view id) of a list's rows, laid out 1080 wide and as high as given. */
    private static List<String> texts(RecyclerView list, int textId, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static void click(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 180);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("the item is laid out", holder);
        holder.itemView.performClick();
        ShadowLooper.idleMainLooper();
    }
    /**
     * In-place download of a wig style whose row is bound again (scrolled away and back) while its zip downloads;
     * the server then refuses the zip: the failure is reported once (a report on the download's thread fails and
     * escapes to RxJava's error handler).
     */
    @Test
    public void wigStyleBoundAgainWhileDownloadingReportsItsFailure() throws Exception {
        // The second style: the other run of this class downloads the first.
        String style = new ArrayList<>(WigHatSkuUtils.WigHatProduct.wigs.keySet()).get(1);
        CountDownLatch asked = new CountDownLatch(1), scrolled = new CountDownLatch(1);
        List<Throwable> escaped = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            boolean zip = exchange.getRequestURI().getPath().startsWith("/zip");
            try {
                if (zip) {
                    asked.countDown();
                    scrolled.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            byte[] bytes = ("{\"status\":\"OK\",\"result\":{\"apiDomain\":\"" + base + "\"},\"items\":[{\"id\":7,\"guid\":\"" + style
                    + "\",\"fileSize\":9,\"downloadurl\":\"" + base + "/zip\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(zip ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(YMKNetworkAPI.PROPERTY_SERVER_URL, base);
        LiveCameraJobTest.guardPackageCheckExit();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        RxJavaPlugins.setErrorHandler(escaped::add);
        try {
            YMKNetworkAPI.reinitialize().get(10, TimeUnit.SECONDS);
            StatusManager.getInstance().setImageId(-9L, null);
            EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, EditViewJobTest.photoIntent("captured.png")).setup().get();
            RecyclerView styles = EditViewJobTest.openPanel(editor, editor.findViewById(R.id.makeupMenu), R.string.beautifier_hair_style, BeautyMode.WIG)
                    .getView().findViewById(R.id.patternGridView);
            for (int i = 0; i < 20 && styles.getAdapter() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            styles.scrollToPosition(2);
            for (int i = 0; i < 4; i++) {
                styles.getAdapter().notifyItemChanged(2);
                styles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
                styles.layout(0, 0, 1080, 300);
                if (i == 0) {
                    styles.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_inplace_download_button).performClick();
                    assertTrue("the style's zip is asked for", asked.await(10, TimeUnit.SECONDS));
                }
            }
            scrolled.countDown();
            for (int i = 0; i < 100 && DownloadHelper.isDownloading(style); i++) {
                Thread.sleep(25);
            }
            Thread.sleep(200);
            // Only the download the tap started reports the failure; the row's binds added no report of their own.
            assertEquals("no second report", Collections.emptyList(), escaped);
        } finally {
            RxJavaPlugins.setErrorHandler(null);
            System.clearProperty(YMKNetworkAPI.PROPERTY_SERVER_URL);
            server.stop(0);
        }
    }
}
