package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.IAPWebViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LiveShoppingJobTest;
import com.perfectcorp.billing.BillingManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's store page asks for the subscription state, the product info, a purchase and a
 * restore through its ymk:// links, and each answer reaches the page. Billing answers unpaid, so the
 * purchase fails and the page is told; a product the test itself marks owned is restored and
 * reaches IAPInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobTest {

    /**
     * Each entry is {message, action, model}; the list is locked on both add and read because
     * waitFor polls it while replies are added.
     */
    private final List<Object[]> replies = new ArrayList<>();
    private final IAPWebStoreHelper.WebActionListener page = (message, action, model) -> {
        synchronized (replies) {
            replies.add(new Object[]{message, action, model});
        }
    };

    @After
    public void tearDown() {
        // The listener is removed before billing and license state are reset.
        IAPWebStoreHelper.removeListener(page);
        BillingManager.setOwnedProducts(null);
        IAPInfo.getInstance().updateLicense(null, null);
    }

    @Test
    public void storePageGetsBillingResults() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A one-element array lets the handler lambda read the base URL, which is only known after
        // the server is bound.
        final String[] base = new String[1];
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /init names this server as the API domain and base/store as the store URL;
            // /getSubscriptionIds lists ymk_pro_version; every other path gets an ERROR status.
            String body = path.endsWith("/init") ? "{\"status\":\"OK\",\"result\":{\"apiDomain\":\"" + base[0] + "\"},"
                    + "\"info\":{\"storeUrl\":\"" + base[0] + "/store\"}}"
                    : path.endsWith("/getSubscriptionIds") ? "{\"status\":\"OK\",\"result\":[\"ymk_pro_version\"]}"
                    : "{\"status\":\"ERROR\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Every answer is sent with status 200, including the ERROR body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // base is set after start but before any request, so the handler never sees it unset.
        base[0] = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(YMKNetworkAPI.PROPERTY_SERVER_URL, base[0]);
        try {
            // requestInit resolves to the API domain from the init answer, which has to be this
            // server.
            assertEquals(base[0], YMKNetworkAPI.requestInit().get(10, TimeUnit.SECONDS));
            // The premium looks panel opens the store page the local server names; the page, once
            // loaded, asks for the subscription state and hears it is unpaid.
            Activity from = Robolectric.setupActivity(Activity.class);
            // The store URL is built from the init answer and started from a plain Activity with
            // the source "Live".
            ActivityHelper.openWebStore(from, IAPWebStoreHelper.buildStoreUrl(null), "Live");
            Intent intent = shadowOf(from).getNextStartedActivity();
            ActivityController<IAPWebViewActivity> controller = Robolectric.buildActivity(IAPWebViewActivity.class, intent).setup();
            Activity activity = controller.get();
            WebView store = LiveShoppingJobTest.findWebView(activity.getWindow().getDecorView());
            assertTrue(shadowOf(store).getLastLoadedUrl(), shadowOf(store).getLastLoadedUrl().startsWith(base[0] + "/store?lang="));
            // onPageFinished is called by hand, since the shadow WebView loads nothing.
            shadowOf(store).getWebViewClient().onPageFinished(store, shadowOf(store).getLastLoadedUrl());
            IAPWebStoreHelper.addListener(page);

            IAPStruct.PayloadIapState state = (IAPStruct.PayloadIapState) ((IAPStruct.BCEventAppRequest) pageSends(store, "state1", "ymk://iap_state?eid=state1")).payload;
            // Neither subscribed nor pro may be set for the unpaid state.
            assertFalse(state.subscribed || state.pro);

            IAPStruct.IapInfoRequest info = (IAPStruct.IapInfoRequest) pageSends(store, "info1",
                    "ymk://iap_info?eid=info1&ids=" + Uri.encode("[{\"guid\":\"g1\",\"pid\":\"ymk_pro_version\"}]"));
            assertEquals("ymk_pro_version", info.payload.get(0).pid);
            // The product info reports ymk_pro_version as not purchased.
            assertFalse(info.payload.get(0).purchase);

            // The unpaid stand-in refuses the purchase: the page hears it failed.
            IAPStruct.BCEventAppRequest purchase = (IAPStruct.BCEventAppRequest) pageSends(store, "buy1",
                    "ymk://iap_purchase?eid=buy1&SourceType=launcher&target=" + Uri.encode("{\"pid\":\"ymk_pro_version\",\"trialDay\":7}"));
            assertEquals(null, ((IAPStruct.PayloadIapPurchase) purchase.payload).purchase);
            // The store activity's result is RESULT_CANCELED after the failed purchase.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            boolean logged = false;
            for (String event : com.cyberlink.uma.UMA.getLoggedEvents()) {
                // logged turns true if any logged event is a YMK_Popup_Subscribe with
                // purchase_success=no and source=launcher.
                logged |= event.startsWith("YMK_Popup_Subscribe {") && event.contains("purchase_success=no") && event.contains("source=launcher");
            }
            assertTrue("failed purchase recorded: " + com.cyberlink.uma.UMA.getLoggedEvents(), logged);
            assertTrue(IAPInfo.getInstance().isFreeUser());

            // A product the test marks owned is restored: the license reaches IAPInfo.
            BillingManager.setOwnedProducts(Collections.singletonList("ymk_pro_version"));
            IAPStruct.PayloadIapRestore restored = (IAPStruct.PayloadIapRestore) ((IAPStruct.BCEventAppRequest) pageSends(store, "restore1", "ymk://iap_restore?eid=restore1")).payload;
            assertEquals("ymk_pro_version", restored.pids.get(0).pid);
            assertTrue(IAPInfo.getInstance().isPurchased());
            // A successful restore sets the store activity's result to RESULT_OK.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            controller.pause().stop().destroy();
        } finally {
            System.clearProperty(YMKNetworkAPI.PROPERTY_SERVER_URL);
            server.stop(0);
            try {
                // Reinitialize runs once the override is cleared; an ExecutionException from it is
                // dropped, while other failures, including a TimeoutException after 10 s, still
                // propagate.
                YMKNetworkAPI.reinitialize().get(10, TimeUnit.SECONDS);
            } catch (java.util.concurrent.ExecutionException nothingListens) {
            }
        }
    }

    /** The store page sends a command; returns the reply the page got for its event id. */
    private Object pageSends(WebView store, String eid, String command) throws InterruptedException {
        assertTrue(shadowOf(store).getWebViewClient().shouldOverrideUrlLoading(store, command));
        Object reply = waitFor(Uri.parse(command).getHost())[2];
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper is idled, the last evaluated JavaScript has to contain the event id,
        // showing the reply reached the page.
        assertTrue(shadowOf(store).getLastEvaluatedJavascript(), shadowOf(store).getLastEvaluatedJavascript().contains(eid));
        return reply;
    }

    private Object[] waitFor(String action) throws InterruptedException {
        // Up to 100 rounds of idling the main looper, scanning the replies and sleeping 50 ms,
        // about 5 s in all; the first reply with a matching action is returned.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (replies) {
                for (Object[] r : replies) {
                    if (action.equals(r[1])) {
                        return r;
                    }
                }
            }
            Thread.sleep(50);
        }
        // The error names the action and how many replies did arrive.
        throw new AssertionError("no " + action + " reply; got " + replies.size());
    }
}
