/*
 * Robolectric tests that drive the shopping screens end to end: the post and live-audience try-on
 * cameras, a live room whose product list and checkout call a local HTTP server, and the brand
 * wall's web page and deep links. Most screens are opened through openThroughSplash. It starts the
 * splash screen with the real intent attached, takes the intent the splash starts next, and builds
 * the target screen from that. Server addresses are passed in through system properties, which are
 * cleared afterwards so later tests see the defaults. findWebView walks the view tree to reach the
 * brand wall's page.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.LiveNavigator;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Live-stream and post shopping with a try-on camera, brand wall. */
@RunWith(RobolectricTestRunner.class)
public class LiveShoppingJobTest {

    /**
     * Opens the screen as after a cold start: it sends the user through the splash screen, which
     * runs the start-up and opens it again.
     */
    static <T extends android.app.Activity> T openThroughSplash(Class<T> screen, Intent intent) {
        // The target intent travels as the SPLASH_NEXT_INTENT extra, and setup() runs the splash's
        // start-up, which should start that intent.
        Intent splash = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("SPLASH_NEXT_INTENT", intent);
        SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // If the splash started nothing, next is null and the next line fails with a
        // NullPointerException rather than an assertion message.
        Intent next = shadowOf(splashActivity).getNextStartedActivity();
        // This checks that the splash forwarded to the requested screen and not to some other one.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        // A screen that finishes itself during setup, for example after a failed start-up, fails
        // the test here.
        assertFalse(activity.isFinishing());
        return activity;
    }

    @Test
    public void postTryOnHidesThePanelsAndLeavingCartModeBringsThemBack() {
        // The intent carries no extras, so the post opens in its default state.
        CameraPostActivity activity = openThroughSplash(CameraPostActivity.class, new Intent(RuntimeEnvironment.getApplication(), CameraPostActivity.class));
        View panels = activity.findViewById(R.id.cameraPanelContainer);
        View checkout = activity.findViewById(R.id.live_cam_checkout_btn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backButton).getVisibility());

        // The live library calls this when the viewer taps "try on".
        activity.enterCameraMode(new Intent());
        // The visibility changes are checked only after the main looper has run the work that
        // enterCameraMode posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panels.getVisibility());
        // A plain try-on intent, with no sponsored or cart extras, hides the checkout button along
        // with the panels.
        assertEquals(View.GONE, checkout.getVisibility());

        // No idle is needed here: the panels are visible again as soon as exitCartMode returns.
        activity.exitCartMode();
        assertEquals(View.VISIBLE, panels.getVisibility());

        // Both SponsoredMode and extra_contain_shopping_cart are set, which is the case in which
        // checkout is shown.
        activity.enterCameraMode(new Intent().putExtra("SponsoredMode", true).putExtra("extra_contain_shopping_cart", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a sponsored post with a cart shows checkout", View.VISIBLE, checkout.getVisibility());

        activity.findViewById(R.id.backButton).performClick();
        assertTrue("back closes the post", activity.isFinishing());
    }

    @Test
    public void liveAudienceTryOnShowsTheCartOfASponsoredLive() {
        CameraLiveAudienceActivity activity = openThroughSplash(CameraLiveAudienceActivity.class, new Intent(RuntimeEnvironment.getApplication(), CameraLiveAudienceActivity.class));
        View panels = activity.findViewById(R.id.cameraPanelContainer);
        View checkout = activity.findViewById(R.id.live_cam_checkout_btn);

        // The same sponsored-with-cart intent as in the post test shows checkout in the
        // live-audience camera too.
        activity.enterCameraMode(new Intent().putExtra("SponsoredMode", true).putExtra("extra_contain_shopping_cart", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, checkout.getVisibility());

        activity.exitCartMode();
        // Leaving cart mode hides checkout again and brings the panels back, without any looper
        // idle.
        assertEquals(View.GONE, checkout.getVisibility());
        assertEquals(View.VISIBLE, panels.getVisibility());
        activity.findViewById(R.id.backButton).performClick();
        assertTrue("back closes the live", activity.isFinishing());
    }

    /**
     * A live room asks the live server what the live sells; its shopping bag lists that in the
     * products bar, an added product shows as 1 on the cart, and checkout opens the store's page.
     */
    @Test
    public void liveRoomListsTheLiveProductsAndTheCartCountsTheOneAdded() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress() below;
        // a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live/list-product", exchange -> {
            // Only the query liveId=7 gets the two products, and any other query gets an empty
            // array, so a filled list proves the live id reached the request. Only p1 is marked
            // buyable and able to go in the cart.
            byte[] body = ("liveId=7".equals(exchange.getRequestURI().getQuery())
                    ? "[{\"productId\":\"p1\",\"imageUrl\":\"http://127.0.0.1:9/p1.png\",\"brandName\":\"Brand A\",\"productName\":\"Lip Red\",\"formattedSellingPrice\":\"$10\","
                    + "\"isBuyable\":true,\"isAbleToAddToCart\":true},{\"productId\":\"p2\",\"imageUrl\":\"http://127.0.0.1:9/p2.png\",\"brandName\":\"Brand B\",\"productName\":\"Blush Pink\"}]"
                    : "[]").getBytes(StandardCharsets.UTF_8);
            // The declared length equals the body length, so this is a fixed-length reply, and
            // close() ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The handler runs on the server's thread while the test thread reads the list, so a
        // thread-safe list is used.
        List<String> checkouts = new CopyOnWriteArrayList<>();
        server.createContext("/store/cart/checkout", exchange -> {
            checkouts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"targetUrl\":\"https://shop.example/pay\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The live client is pointed at the local server before the live room starts asking;
        // finally clears this property.
        System.setProperty("beautycircle.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // As the launcher's live banner opens a live room.
            SplashActivity caller = Robolectric.buildActivity(SplashActivity.class).get();
            // setAutoFinish(false) keeps the caller alive, and start() records the live-room
            // intent on the caller's shadow for the next line.
            LiveNavigator.liveRoom(caller).setAutoFinish(false).setLiveId(7L).start();
            CameraLiveAudienceActivity activity = openThroughSplash(CameraLiveAudienceActivity.class, shadowOf(caller).getNextStartedActivity());
            // The shopping bag shows once the live server answered; the viewer taps it.
            for (int i = 0; i < 500 && !activity.hasShoppingBag(); i++) {
                // This polls for up to 500 × 10 ms = 5 s while the answer arrives on another
                // thread; a timeout does not fail here, only the checks that follow.
                Thread.sleep(10);
            }
            activity.openShoppingBag();
            shadowOf(Looper.getMainLooper()).idle();

            RecyclerView list = activity.findViewById(R.id.product_purchase_container).findViewById(R.id.recyclerView);
            // Robolectric does not lay views out on its own, so the list is measured at 1080 wide
            // and up to 1920 tall, which makes the RecyclerView create its rows for getChildAt.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            // There are three rows: the two products sit at indexes 1 and 2, after one row at
            // index 0.
            assertEquals(3, list.getChildCount());
            assertEquals("Lip Red", ((TextView) list.getChildAt(1).findViewById(R.id.shopping_description)).getText().toString());
            assertEquals("Blush Pink", ((TextView) list.getChildAt(2).findViewById(R.id.shopping_description)).getText().toString());
            TextView count = activity.findViewById(R.id.live_cam_checkout_cart_indicator);
            // With an empty cart the counter is hidden, not shown as 0.
            assertEquals(View.GONE, count.getVisibility());

            // Tapping Lip Red's cart control adds p1, which brings up the counter at 1.
            list.getChildAt(1).findViewById(R.id.shopping_cart_container).performClick();
            assertEquals(View.VISIBLE, count.getVisibility());
            assertEquals("1", count.getText().toString());

            // Earlier started intents are dropped so that the next one can only come from
            // checkout.
            shadowOf(activity).clearNextStartedActivities();
            activity.findViewById(R.id.live_cam_checkout_btn).performClick();
            // Checkout calls the server off the main thread, so each round sleeps and then idles
            // the looper until the store page's start is posted, for up to 5 s.
            for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Exactly one request was made, and its form body names p1 with an empty sourceType
            // and sourceId.
            assertEquals(Collections.singletonList("productIds=p1&sourceType=&sourceId="), checkouts);
            // The started intent's data is the targetUrl taken from the checkout reply.
            assertEquals("https://shop.example/pay", shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            // Cleanup runs even after a failure, so later tests never reach the stopped server.
            System.clearProperty("beautycircle.server.url");
            server.stop(0);
        }
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree has
     * none.
     */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void brandWallOpensTheRedirectedShopPage() {
        // As the launcher opens the brand list of several brands.
        System.setProperty("ymk.server.url", "http://127.0.0.1:9");
        SplashActivity caller = Robolectric.buildActivity(SplashActivity.class).get();
        com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper.openBrandList(caller, false);
        // The property is cleared before the activity is built, yet the page still loads from this
        // host, so the address is already fixed when openBrandList runs.
        System.clearProperty("ymk.server.url");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(BrandWallActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BrandWallActivity> controller = Robolectric.buildActivity(BrandWallActivity.class, intent).setup();
        BrandWallActivity activity = controller.get();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        // The shadow's getLastLoadedUrl reports the most recent loadUrl call: here the brandwall
        // path on the configured host.
        assertEquals("http://127.0.0.1:9/brandwall", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // newIntent hands a RedirectUrl to the running screen, and the new page is checked only
        // after a pause and resume, as on a return to the screen.
        controller.newIntent(new Intent().putExtra("RedirectUrl", "http://127.0.0.1:9/brand/2"));
        controller.pause().resume();
        assertEquals("http://127.0.0.1:9/brand/2", shadowOf(webView).getLastLoadedUrl());

        // The brand's page links to a live: its live room opens on that live.
        assertTrue(activity.handleDeepLink(android.net.Uri.parse("bc://live/7")));
        CameraLiveAudienceActivity room = openThroughSplash(CameraLiveAudienceActivity.class, shadowOf(activity).getNextStartedActivity());
        // The default of 0 would show that no LiveId was passed on; 7 is the id taken from the
        // link.
        assertEquals(7L, room.getIntent().getLongExtra("LiveId", 0L));
        // A post link opens the post page on that post.
        assertTrue(activity.handleDeepLink(android.net.Uri.parse("ybc://post/5")));
        CameraPostActivity post = openThroughSplash(CameraPostActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals(5L, post.getIntent().getLongExtra("PostId", 0L));

        // The back action counts as handled, while an https link to another page is not taken as a
        // deep link.
        assertTrue(activity.handleDeepLink(android.net.Uri.parse("ycsbc://action_back")));
        assertFalse(activity.handleDeepLink(android.net.Uri.parse("https://127.0.0.1:9/other")));
    }

    @Test
    public void brandWallWithoutNetworkShowsTheNetworkErrorInsteadOfThePage() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline for the brand wall's connectivity
        // check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrandWallActivity.class)
                .putExtra("RedirectUrl", "http://127.0.0.1:9/brandwall");
        BrandWallActivity activity = Robolectric.buildActivity(BrandWallActivity.class, intent).setup().get();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        assertEquals(View.GONE, webView.getVisibility());
        // A null last URL means loadUrl was never called, not merely that the page was hidden
        // after loading.
        assertTrue(shadowOf(webView).getLastLoadedUrl() == null);
    }
}
