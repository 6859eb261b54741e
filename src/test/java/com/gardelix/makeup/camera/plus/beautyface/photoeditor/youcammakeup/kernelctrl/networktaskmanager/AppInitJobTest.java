/*
 * Runs a loopback HTTP server that records every request and answers init requests with a JSON
 * settings block (API domain pointing back at itself, country, store address), and answers
 * anything else with an error status. Its address is published through a system property before
 * each test. The test waits for the app's init, checks the recorded init request and the settings
 * the app took from the answer. It then advances the main looper by the heartbeat interval and
 * counts heartbeat posts. Teardown clears the property, stops the server and calls reinitialize so
 * the process-wide init answer does not carry into later tests.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.heartbeat.HeartbeatWorkers;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * At start the app sends its init request to the configured server and takes its settings
 * (API domain, country, store page address) from the answer; its heartbeat workers post to that server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInitJobTest {

    private HttpServer server;
    /**
     * Written from the server's handler thread and read from the test thread, hence a
     * copy-on-write list; each entry is the request URI, followed by "?" and the UTF-8 body when a
     * body was sent.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back below; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            byte[] sentBody = readAll(exchange.getRequestBody());
            // For example, a POST to /service/V2/heartbeat with body a=1 is recorded as
            // "/service/V2/heartbeat?a=1", so body fields can later be read as query parameters.
            requests.add(sentBody.length > 0 ? uri + "?" + new String(sentBody, StandardCharsets.UTF_8) : uri);
            String body = uri.startsWith("/service/V2/init")
                    ? "{\"status\":\"OK\",\"result\":{\"apiDomain\":\"" + base + "\",\"countryCode\":\"FR\"},"
                    + "\"info\":{\"storeUrl\":\"https://store.test/shop\"}}"
                    : "{\"status\":\"ERROR\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is known up front; closing the body stream in the try block completes the
            // exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // base is assigned before the property is set, so the init answer can already embed it as
        // the API domain.
        System.setProperty(YMKNetworkAPI.PROPERTY_SERVER_URL, base);
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty(YMKNetworkAPI.PROPERTY_SERVER_URL);
        server.stop(0);
        // The init answer is process-wide: the app's server-change path forgets it for later tests.
        try {
            // The server is already stopped, so this future can fail with ExecutionException,
            // which is ignored; a timeout still fails the teardown.
            YMKNetworkAPI.reinitialize().get(10, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException nothingListens) {
        }
    }

    @Test
    public void initAnswerConfiguresTheApp() throws Exception {
        String domain = awaitInit();
        if (!base.equals(domain)) {
            // An earlier run in this process already answered from another server: the app's
            // server-change path asks again.
            domain = YMKNetworkAPI.requestInit().get(10, TimeUnit.SECONDS);
        }
        assertEquals(base, domain);

        String init = null;
        // Keeps the last matching request, so a repeated init from the branch above is the one
        // inspected.
        for (String r : requests) {
            if (r.startsWith("/service/V2/init")) {
                init = r;
            }
        }
        assertNotNull("init request sent: " + requests, init);
        Uri sent = Uri.parse(init);
        assertNotNull(init, sent.getQueryParameter("lang"));
        assertNotNull(init, sent.getQueryParameter("status"));

        // The answered apiDomain equals base, so this shows the app adopted the server's value.
        assertEquals(base, YMKNetworkAPI.getApiDomain());
        assertEquals("FR", YMKNetworkAPI.getCountryCode().get(5, TimeUnit.SECONDS));
        String storeUrl = IAPWebStoreHelper.buildStoreUrl("setting_photo_quality");
        // The store address from the answer is expected to gain "/hd" and a utm_source equal to
        // the given argument.
        assertTrue(storeUrl, storeUrl.startsWith("https://store.test/shop/hd?utm_source=setting_photo_quality"));

        // The heartbeat workers the application started: at the first check the enabled ones (flush, live,
        // notification) post to the server; at the next one none of them is due again yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HeartbeatWorkers.CHECK_INTERVAL_MS));
        // Heartbeats are posted off the main thread, so this polls up to 200 × 25 ms, about 5
        // seconds, until three arrive.
        for (int i = 0; i < 200 && heartbeats().size() < 3; i++) {
            Thread.sleep(25);
        }
        assertEquals(String.valueOf(heartbeats()), 3, heartbeats().size());
        // Exactly one of the three heartbeats carries a UMAId field.
        assertEquals(1, heartbeats().stream().filter(h -> h.contains("UMAId=")).count());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HeartbeatWorkers.CHECK_INTERVAL_MS));
        // A fixed wait, because the expected outcome is that the count stays unchanged and there
        // is nothing to poll for.
        Thread.sleep(500);
        assertEquals(String.valueOf(heartbeats()), 3, heartbeats().size());
    }

    private List<String> heartbeats() {
        List<String> heartbeats = new ArrayList<>();
        for (String r : requests) {
            if (r.startsWith("/service/V2/heartbeat")) {
                heartbeats.add(r);
            }
        }
        return heartbeats;
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The app's own init (started when the application was created), retried if it ran before the server was set. */
    private static String awaitInit() throws Exception {
        // Retries up to three times with 10 seconds each; only ExecutionException is retried,
        // while a timeout propagates at once, and the last failure is rethrown.
        ExecutionException last = null;
        for (int i = 0; i < 3; i++) {
            try {
                return YMKNetworkAPI.initDomain().get(10, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                last = e;
            }
        }
        throw last;
    }
}
