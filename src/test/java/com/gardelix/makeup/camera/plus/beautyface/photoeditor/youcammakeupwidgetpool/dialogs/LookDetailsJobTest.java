/*
 * Exercises the look-details dialog and the post try-on camera's product bar under Robolectric.
 * The dialog tests put an edit state into StatusManager with a matching image id, and build the
 * dialog from KernelAccess.currentEditResult(). They then lay out its RecyclerView by hand and
 * read its rows and button actions. One test first serves lipstick SKUs from a local HttpServer,
 * points YMKNetworkAPI at it and waits for the launcher's sync to store them. Its finally block
 * undoes the process-wide state this leaves behind. The post-camera tests route through the launch
 * screen's SPLASH_NEXT_INTENT extra and feed products through restoreState.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CleanHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraPostActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LipstickSkuServer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LiveCameraJobTest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SplashActivity;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tests share StatusManager, SkuManager2 and YMKNetworkAPI singletons, so each sets its own image
 * id and state, and the sync test restores the network state in finally.
 */
@RunWith(RobolectricTestRunner.class)
public class LookDetailsJobTest {

    /** A photo's makeup after a lipstick and a blush were applied. */
    private static DataEditCenter lipstickAndBlush() {
        // Each setEditor adds one beauty mode, so the dialog lists one row per mode: here a
        // lipstick at intensity 60 and a blush at 40.
        DataEditCenter makeup = new DataEditCenter();
        makeup.setEditor(BeautyMode.LIP_STICK, new DataEditCenter.DataEditor(SkuManager2.PERFECT_METADATA, "", "lip_red", "Perfect",
                Collections.singletonList(new YMKPrimitiveData.ColorPrimitive(Color.RED, 60)), 60));
        makeup.setEditor(BeautyMode.BLUSH, new DataEditCenter.DataEditor(SkuManager2.PERFECT_METADATA, "blush_round", "blush_pink", "Perfect",
                Collections.singletonList(new YMKPrimitiveData.ColorPrimitive(Color.MAGENTA, 40)), 40));
        return makeup;
    }

    @Test
    public void lookDetailsAfterACaptureOfferTheMakeupCamAndOpenIt() throws Exception {
        BaseFragmentActivity camera = Robolectric.buildActivity(BaseFragmentActivity.class, new Intent()).setup().get();
        // The image id is set first and the state carries the same id, so currentEditResult reads
        // this look and this 90x160 bitmap.
        StatusManager.getInstance().setImageId(-7L, null);
        StatusManager.getInstance().setImageState(ImageStateInfo.builder().imageId(-7L).imageWidth(90).imageHeight(160)
                .orientation(UIImageOrientation.ImageRotate0).editDataHolder(new EditDataHolder(lipstickAndBlush())).build(),
                new EngineImageInput(Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888)));
        AtomicInteger dismissed = new AtomicInteger();
        // Makeup-cam shown, camera opening on and compare off; the visibility checks below read
        // the result of these flags.
        DetailDialog dialog = new DetailDialog.Builder(camera, KernelAccess.currentEditResult())
                .setDismissListener(d -> dismissed.incrementAndGet())
                .setShowMakeupCam(true)
                .setOpenCamera(true)
                .setShowCompare(false)
                .build();
        dialog.show();
        ShadowLooper.idleMainLooper();

        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.details_makeup_cam_btn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.details_purchase_all_btn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.details_home_btn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.before_after_image).getVisibility());
        RecyclerView rows = dialog.findViewById(R.id.look_details);
        // RecyclerView creates child views only during layout, so it is measured and laid out at
        // 1080x1920 by hand before its rows are counted.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        // Two editors give two rows, plus the section header at position 0.
        assertEquals("the look details header, then the lipstick and blush rows", 3, rows.getChildCount());
        assertEquals(camera.getString(R.string.look_details), ((TextView) rows.getChildAt(0).findViewById(R.id.details_section_title)).getText().toString());

        dialog.findViewById(R.id.details_makeup_cam_btn).performClick();
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        // With openCamera set, the tap starts the camera and finishes the host activity.
        assertTrue(camera.isFinishing());

        // Back dismisses the dialog; the counter checks that the dismiss listener ran exactly
        // once.
        dialog.findViewById(R.id.details_back_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, dismissed.get());
    }

    /**
     * The launcher's sync puts the served lipsticks in the app's SKU database; the details of a look
     * wearing one of them list its product row (brand and product name) with its button, whose tap
     * opens the product's shop page.
     */
    @Test
    public void lookDetailsListTheSyncedProductAndItsButtonOpensItsShop() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = LipstickSkuServer.start(requests, guid -> ",\"brandName\":\"Brand " + guid.charAt(0)
                + "\",\"longName\":\"Velvet " + guid + "\",\"buttonAction\":\"shopping\",\"palettes\":[{\"itemGUID\":\"pl-" + guid
                + "\",\"shoppingUrl\":\"https://shop.example/" + guid + "\"}],\"items\":[{\"itemGUID\":\"pl-" + guid
                + "\",\"storeUrl\":\"https://shop.example/" + guid + "\"}]");
        // Points the app at the local server's port; the property is cleared again in finally.
        System.setProperty(YMKNetworkAPI.PROPERTY_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        LiveCameraJobTest.guardPackageCheckExit();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        try {
            // Makes the app fetch its init answer from the new server, waiting up to ten seconds
            // before timing out.
            YMKNetworkAPI.reinitialize().get(10, TimeUnit.SECONDS);
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Robolectric.buildActivity(LauncherActivity.class, shadowOf(splash).getNextStartedActivity()).setup().windowFocusChanged(true);
            SkuMetadata lipstick = null;
            // Polls up to 500 times 20 ms, about ten seconds. Each round idles the main looper so
            // the sync's callbacks run, then looks for guid a-1 among the stored lipsticks.
            for (int i = 0; i < 500 && lipstick == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                lipstick = SkuManager2.getInstance().findSkusByFeature("lipstick", new ItemSubType[0]).stream()
                        .filter(sku -> sku.getGuid().equals("a-1")).findFirst().orElse(null);
            }
            // On failure the message lists every request the server saw.
            assertNotNull(requests.toString(), lipstick);

            DataEditCenter look = new DataEditCenter();
            // Wears the synced SKU with the palette id the server listed, so the details can match
            // the look to that product.
            look.setEditor(BeautyMode.LIP_STICK, new DataEditCenter.DataEditor(lipstick, "pt-a-1", "pl-a-1", "a-1",
                    Collections.singletonList(new YMKPrimitiveData.ColorPrimitive(0xFFC02040, 60)), 60));
            BaseFragmentActivity activity = Robolectric.buildActivity(BaseFragmentActivity.class, new Intent()).setup().get();
            StatusManager.getInstance().setImageId(-8L, null);
            StatusManager.getInstance().setImageState(ImageStateInfo.builder().imageId(-8L).imageWidth(90).imageHeight(160)
                    .orientation(UIImageOrientation.ImageRotate0).editDataHolder(new EditDataHolder(look)).build(),
                    new EngineImageInput(Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888)));
            // A builder with default flags, so the list opens with the product section rather than
            // the look-details header.
            DetailDialog dialog = new DetailDialog.Builder(activity, KernelAccess.currentEditResult()).build();
            dialog.show();
            ShadowLooper.idleMainLooper();

            RecyclerView rows = dialog.findViewById(R.id.look_details);
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 1080, 1920);
            assertEquals(activity.getString(R.string.details_product), ((TextView) rows.getChildAt(0).findViewById(R.id.details_section_title)).getText().toString());
            // Row 0 is the section header, so the first product is at position 1.
            View product = rows.getChildAt(1);
            assertEquals("Brand a", ((TextView) product.findViewById(R.id.details_brand_name)).getText().toString());
            assertEquals("Velvet a-1", ((TextView) product.findViewById(R.id.details_product_long_name)).getText().toString());
            assertEquals(View.VISIBLE, product.findViewById(R.id.details_more_info).getVisibility());
            // The row click opens the product's shop URL from the sync as a plain ACTION_VIEW
            // intent.
            product.performClick();
            Intent shop = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, shop.getAction());
            assertEquals("https://shop.example/a-1", shop.getDataString());
        } finally {
            // The app's country-change path (off the main thread) drops the synced products and caches for later tests.
            Thread clean = new Thread(CleanHelper::cleanSkuAndAllCaches);
            clean.start();
            clean.join();
            System.clearProperty(YMKNetworkAPI.PROPERTY_SERVER_URL);
            server.stop(0);
            // The init answer is process-wide: the app's server-change path forgets it for later tests.
            try {
                // With the server stopped and the property cleared, this reinitialization may
                // fail. An ExecutionException is ignored, so cleanup never hides the test's own
                // result.
                YMKNetworkAPI.reinitialize().get(10, TimeUnit.SECONDS);
            } catch (ExecutionException nothingListens) {
            }
        }
    }

    /** A post's try-on camera lists the post's products in the bottom bar when the live library hands them over. */
    @Test
    public void postCameraListsTheProductsItIsHanded() {
        Intent post = new Intent(RuntimeEnvironment.getApplication(), CameraPostActivity.class);
        // The launch screen forwards to the intent in SPLASH_NEXT_INTENT; the started intent it
        // produces is the one used to build the post camera.
        Intent splash = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("SPLASH_NEXT_INTENT", post);
        Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class, splash).setup().get()).getNextStartedActivity();
        CameraPostActivity camera = Robolectric.buildActivity(CameraPostActivity.class, next).setup().get();

        Bundle products = new Bundle();
        // KEY_LOOK_NAME becomes the header's suffix, and KEY_SKU_PRODUCT_INFO_LIST holds two
        // products. Only the first product sets isBuyable.
        products.putString("KEY_LOOK_NAME", "Rose");
        products.putString("KEY_SKU_PRODUCT_INFO_LIST", "[{\"productId\":\"p1\",\"imageUrl\":\"http://127.0.0.1:9/p1.png\",\"brandName\":\"Brand A\",\"productName\":\"Lip Red\","
                + "\"formattedSellingPrice\":\"$10\",\"isBuyable\":true},{\"productId\":\"p2\",\"imageUrl\":\"http://127.0.0.1:9/p2.png\",\"brandName\":\"Brand B\","
                + "\"productName\":\"Blush Pink\",\"formattedSellingPrice\":\"$12\"}]");
        // restoreState feeds the products directly, as the live library's hand-over would.
        camera.restoreState(products);
        ShadowLooper.idleMainLooper();

        View bar = camera.findViewById(R.id.product_purchase_container);
        assertEquals(View.VISIBLE, bar.getVisibility());
        RecyclerView list = bar.findViewById(R.id.recyclerView);
        // AT_MOST lets the list take only the height its rows need; the layout then uses that
        // measured height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // One header row followed by one row for each of the two products.
        assertEquals(3, list.getChildCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.header)).getText().toString().endsWith(": Rose"));
        assertEquals("Brand A", ((TextView) list.getChildAt(1).findViewById(R.id.shopping_title)).getText().toString());
        assertEquals("Blush Pink", ((TextView) list.getChildAt(2).findViewById(R.id.shopping_description)).getText().toString());
    }

    /** A post's try-on camera still lists its bar when the look it is handed has no products (empty look info). */
    @Test
    public void postCameraOpensItsBarForALookWithoutProducts() {
        Intent post = new Intent(RuntimeEnvironment.getApplication(), CameraPostActivity.class);
        Intent splash = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("SPLASH_NEXT_INTENT", post);
        Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class, splash).setup().get()).getNextStartedActivity();
        CameraPostActivity camera = Robolectric.buildActivity(CameraPostActivity.class, next).setup().get();

        Bundle products = new Bundle();
        // Only an empty look info is handed over, with no product list or look name.
        products.putString("KEY_LOOK_INFO", "");
        camera.restoreState(products);
        ShadowLooper.idleMainLooper();

        View bar = camera.findViewById(R.id.product_purchase_container);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar still opens with an adapter attached even though no products were given.
        assertNotNull(((RecyclerView) bar.findViewById(R.id.recyclerView)).getAdapter());
    }
}
