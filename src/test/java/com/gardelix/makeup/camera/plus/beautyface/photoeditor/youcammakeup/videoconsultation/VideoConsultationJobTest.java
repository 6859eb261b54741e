/*
 * Robolectric tests drive the video consultation screens from end to end: the advisor page, the
 * call screen reached through the splash, an advisor's call history, and try-on and cart inside a
 * call. Each networked test starts a local HTTP server on a free loopback port. It points the app
 * at that server through system properties: beautycircle.server.url, ymk.server.url for SKU
 * lookups, and doserver.socket.url, which AdvisorSide sets for the call socket. The server answers
 * by path suffix. Because the app loads in the background, tests alternate idling the main looper
 * with 50 ms sleeps in bounded loops. Each finally block undoes the shared state (properties,
 * DoNetworkManager's config, sign-in, servers) so later tests start clean.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LiveCameraJobTest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Video call with a beauty advisor, call history. */
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationJobTest {

    /**
     * The device's answer to its CPU clock, which the test machine doesn't give: a 2 GHz phone. The app
     * class is the application, so this stays its application shadow.
     */
    @Implements(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals.class)
    public static class ShadowCpuClock extends org.robolectric.shadows.ShadowApplication {
        @Implementation
        protected static Integer getCpuMaxFrequency() {
            return 2000000;
        }
    }

    /**
     * Collects the text of every TextView under the view, depth first in child order, each
     * followed by a newline; views that are neither TextView nor ViewGroup add nothing. A row
     * holding one TextView "Lip b-2" yields "Lip b-2\n", which is the exact form compared later.
     */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Button and other TextView subclasses pass this check, so their labels are collected too.
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        // The two checks are separate ifs, so a view that is both a TextView and a ViewGroup
        // contributes its own text and then its children's.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The dialog showing the text, once it shows (null after 5 s). */
    private static Dialog dialogSaying(String text) throws InterruptedException {
        // 100 rounds with a 50 ms sleep bound the wait at about 5 s; idling first lets callbacks
        // posted by background loads, such as showing the dialog, run before the check.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the most recent dialog is examined, so a matching dialog that a newer one has
            // replaced is not found.
            Dialog latest = ShadowDialog.getLatestDialog();
            // A dismissed dialog is skipped through isShowing, and the text is matched as a
            // substring of all the dialog's text.
            if (latest != null && latest.isShowing() && texts(latest.getWindow().getDecorView()).contains(text)) {
                return latest;
            }
            Thread.sleep(50);
        }
        // Returning null rather than throwing leaves the failure message to the caller's
        // assertNotNull.
        return null;
    }

    /**
     * No server property is set in this test, so the advisor page's brand request cannot succeed;
     * the page must still hide the signed-out balance, report the error and let back close it.
     */
    @Test
    public void advisorPageOfASignedOutUserReportsTheUnreachableBrandServer() throws Exception {
        VideoConsultationUserActivity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().get();
        // Checked right after setup, before any background result arrives, so the hidden balance
        // comes from the signed-out state alone.
        assertEquals("signed out: no balance or rating bar", View.GONE, activity.findViewById(R.id.balanceArea).getVisibility());

        // The error appears only after the failed request returns, hence the polling helper
        // instead of a direct getLatestDialog.
        assertNotNull("the brand list can't load: an error dialog shows", dialogSaying(activity.getString(R.string.more_error)));
        activity.findViewById(R.id.btnChatMenuBack).performClick();
        assertTrue("back leaves the advisor page", activity.isFinishing());
    }

    /**
     * Mirrors a cold start: the call intent rides inside the splash intent under
     * SPLASH_NEXT_INTENT, and the splash is expected to start it unchanged.
     */
    @Test
    public void callScreenOpenedColdGoesThroughTheSplashAndClosesWithoutAMeeting() {
        Intent call = new Intent(RuntimeEnvironment.getApplication(), VideoConsultationActivity.class);
        Intent splash = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("SPLASH_NEXT_INTENT", call);
        SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // getNextStartedActivity removes the recorded intent, so the splash must have started the
        // call screen during its own setup.
        Intent next = shadowOf(splashActivity).getNextStartedActivity();
        assertEquals(VideoConsultationActivity.class.getName(), next.getComponent().getClassName());

        // An activity that finishes in onCreate is not started or resumed.
        VideoConsultationActivity activity = Robolectric.buildActivity(VideoConsultationActivity.class, next).create().get();
        // No test server enabled calls here, so the flag is already true after create() alone.
        assertTrue("calls not enabled: the call screen closes", activity.isFinishing());
    }

    /**
     * A tall screen qualifier keeps every history row laid out at once, so text lookups find rows
     * that would otherwise sit off screen.
     */
    @Test
    @Config(qualifiers = "h1200dp") // tall enough for every row
    public void signedInUserOpensTheCallHistoryOfAnAdvisorTheServerLists() throws Exception {
        // A fixed start time makes the expected date header reproducible; the second call starts
        // 86400000 ms (one day) earlier, so the two calls carry different dates.
        long callStart = 1700000000000L;
        // Port 0 lets the system choose a free port, read back below through getAddress; a backlog
        // of 0 means the system default.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Handlers run on the server's threads while the test thread reads the list, so a
        // copy-on-write list avoids concurrent modification.
        java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            // Records "path?query", or "path?body" when there is no query, so GET and POST calls
            // both appear in one form; the history request is expected as
            // "/doserver/call/list-history?userId=3&role=USER&targetId=11".
            asked.add(path + "?" + (query != null ? query : new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
            // One brand object is shared by the brand list and the advisor, so the advisor's brand
            // id 5 matches the listed brand.
            String brand = "{\"brandId\":5,\"creditType\":0,\"onlineBaCount\":1}";
            String advisor = "{\"user\":{\"id\":11,\"displayName\":\"Advisor Amy\"},\"brand\":" + brand + ",\"online\":false}";
            // Routes by path suffix, and any other path gets "{}". Only call-9 carries productInfo
            // (key sku-r), so its row should show the product and call-8's row the placeholder.
            byte[] body = (path.endsWith("/brand/list") ? "{\"defaultBrand\":" + brand + ",\"brands\":[" + brand + "]}"
                    : path.endsWith("/user/called-ba") ? "{\"result\":[" + advisor + "]}"
                    : path.endsWith("/user/info") ? "{\"id\":3,\"displayName\":\"Customer Cat\"}"
                    : path.endsWith("/ba/is-ba") ? "{\"result\":{\"status\":\"Active\",\"brandId\":5,\"baId\":11}}"
                    : path.endsWith("/call/list-history") ? "{\"histories\":[{\"callId\":\"call-9\",\"startTime\":" + callStart
                            + ",\"productInfo\":{\"keys\":[\"sku-r\"]}},{\"callId\":\"call-8\",\"startTime\":" + (callStart - 86400000L) + "}]}"
                    : path.endsWith("/cart/checkout") ? "{\"targetUrl\":\"http://127.0.0.1/cart-page\"}"
                    : path.endsWith("/product/query-by-look") ? "[{\"skuGuid\":\"sku-r\",\"skuItemGuid\":\"pl-r\",\"skuType\":\"lipstick\",\"productName\":\"Rose Lip\"}]"
                    : "{}").getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is given up front so the client reads exactly the body; close() completes
            // the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set before any activity is built, so the app's first request already goes to this
        // server.
        System.setProperty("beautycircle.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        com.perfectcorp.model.network.account.UserInfo user = new com.perfectcorp.model.network.account.UserInfo();
        // User id 3 is the userId the history request must carry, as asserted further down.
        user.id = 3;
        com.cyberlink.beautycircle.utility.AccountManager.setAccountInfo("token", user, null, false).execute();
        // Everything after sign-in runs inside try, so sign-out and server shutdown happen even
        // when an assertion fails.
        try {
            // A signed-in user who has called an advisor gets the calls and recents tabs; the recents tab lists the
            // advisors the server names.
            VideoConsultationUserActivity page = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().get();
            android.support.v4.view.ViewPager pager = page.findViewById(R.id.userPageViewPager);
            // The pager gets its adapter only after the background loads finish; the loop waits up
            // to about 5 s.
            for (int i = 0; i < 100 && pager.getAdapter() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // The recorded requests serve as the failure message, so a wrong tab count shows what
            // the app asked.
            assertEquals(asked.toString(), 2, pager.getAdapter().getCount());
            // Page 1 is the recents tab; its rows are built only once it is selected.
            pager.setCurrentItem(1);
            View advisorRow = null;
            for (int i = 0; i < 100 && advisorRow == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                java.util.ArrayList<View> found = new java.util.ArrayList<>();
                // Searches the whole window rather than the pager page, and the first match is
                // taken as the row to tap.
                page.getWindow().getDecorView().findViewsWithText(found, "Advisor Amy", View.FIND_VIEWS_WITH_TEXT);
                advisorRow = found.isEmpty() ? null : found.get(0);
                Thread.sleep(50);
            }
            assertNotNull(asked.toString(), advisorRow);

            // Its tap opens that advisor's call history, which lists the calls the server answers with their products.
            advisorRow.performClick();
            // The tap must have started CallingHistoryActivity at once; its intent carries the
            // advisor, whose id 11 becomes targetId.
            Intent history = shadowOf(page).getNextStartedActivity();
            assertEquals(CallingHistoryActivity.class.getName(), history.getComponent().getClassName());
            CallingHistoryActivity activity = Robolectric.buildActivity(CallingHistoryActivity.class, history).setup().get();
            // Formats callStart with the same pattern, Locale.US and the JVM's default time zone,
            // so the string matches the header only if the screen formats it the same way.
            String when = new java.text.SimpleDateFormat("dd MMM yyyy, hh:mm a", java.util.Locale.US).format(new java.util.Date(callStart));
            String noProducts = activity.getString(R.string.no_product_try_on);
            // Waits until both the first call's product and the second call's placeholder are
            // drawn, which means both calls' rows are present.
            for (int i = 0; i < 100 && !(texts(activity.getWindow().getDecorView()).contains("Rose Lip")
                    && texts(activity.getWindow().getDecorView()).contains(noProducts)); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            String shown = texts(activity.getWindow().getDecorView());
            assertTrue(asked + "\n" + shown, shown.contains(when));
            // indexOf equals lastIndexOf only when the name occurs at most once, so a repeated
            // advisor header fails here.
            assertEquals("the advisor's row, once:\n" + shown, shown.indexOf("Advisor Amy"), shown.lastIndexOf("Advisor Amy"));
            // The exact query ties together the signed-in id (3), the role and the advisor's id
            // (11) taken from called-ba.
            assertTrue(asked.toString(), asked.contains("/doserver/call/list-history?userId=3&role=USER&targetId=11"));
            assertTrue("the first call's product, the other call's placeholder:\n" + shown, shown.contains("Rose Lip") && shown.contains(noProducts));
            // Prefixing a newline lets a line consisting only of "No" match even when it is the
            // first line of the text.
            assertFalse("no stray \"No\" in the date headers:\n" + shown, ("\n" + shown).contains("\nNo\n"));

            // The product's Try It opens the shop camera on that lipstick.
            activity.findViewById(R.id.shopping_try_look).performClick();
            // Try It starts an intent that DeepLinkActivity handles; the test then runs that
            // activity and expects it to open the camera.
            Intent link = shadowOf(activity).getNextStartedActivity();
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.DeepLinkActivity deepLink =
                    Robolectric.buildActivity(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.DeepLinkActivity.class, link).setup().get();
            // Idling lets the deep-link activity's posted work run, so it has started the camera
            // before the next intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent camera = shadowOf(deepLink).getNextStartedActivity();
            assertEquals(link.toString(), com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity.class.getName(),
                    camera.getComponent().getClassName());
            assertTrue(camera.getBooleanExtra("ShopCameraMode", false));
            // SkuGuid and SkuType come from the query-by-look answer for sku-r.
            assertEquals("sku-r", camera.getStringExtra("SkuGuid"));
            assertEquals("lipstick", camera.getStringExtra("SkuType"));

            // Its Add to cart counts 1 in the history's cart; the cart checks that product out and opens the cart page.
            activity.findViewById(R.id.add_to_cart_btn).performClick();
            // The count is read right after the click, so the cart indicator must update on the
            // same thread without any background load.
            assertEquals("1", ((TextView) activity.findViewById(R.id.checkoutCartIndicatorText)).getText().toString());
            activity.findViewById(R.id.checkoutCart).performClick();
            Intent cartPage = null;
            // Checkout waits for the server's answer, so the cart-page intent is polled for up to
            // about 5 s.
            for (int i = 0; i < 100 && cartPage == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                cartPage = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(50);
            }
            // The trailing "&" makes productIds exactly sku-r, followed by more parameters.
            assertTrue(asked.toString(), asked.stream().anyMatch(a -> a.contains("/cart/checkout?productIds=sku-r&")));
            // The intent's data is the targetUrl the checkout answer named.
            assertEquals("http://127.0.0.1/cart-page", cartPage.getDataString());
            activity.onBackPressed();
            assertTrue("back leaves the history", activity.isFinishing());
        } finally {
            // Signing out with nulls leaves the account empty for the tests that follow.
            com.cyberlink.beautycircle.utility.AccountManager.setAccountInfo(null, null, null, false).execute();
            // Dropping the cached config makes the next test load settings from its own server.
            DoNetworkManager.getInstance().config = null;
            System.clearProperty("beautycircle.server.url");
            server.stop(0);
        }
    }

    /**
     * Runs with ShadowCpuClock, then follows the signed-out path from the launcher tile, through
     * the advisor page and the age dialog, to an unconnected call screen.
     */
    @Test
    @Config(shadows = ShadowCpuClock.class)
    public void advisorPageShowsTheBrandWallTheServerLists() throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Only paths under /doserver have a handler; any other path gets a 404 from the HTTP
        // server.
        server.createContext("/doserver", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the path is recorded, so assertions below compare bare paths such as
            // "/doserver/brand/list".
            asked.add(path);
            // Service hours from minute 0 to 1440 (24 × 60) cover the whole day, so the brand
            // counts as open at any time of day.
            String brand = "{\"brandId\":5,\"creditType\":0,\"onlineBaCount\":2,"
                    + "\"serviceHours\":{\"startMinute\":0,\"endMinute\":1440,\"text\":\"Mon-Sun, 0-24\"}}";
            // The config enables calls, server-time returns the current clock so the hours check
            // uses now, and call-id yields call-1, which the meeting is expected to carry.
            byte[] body = (path.endsWith("/config") ? "{\"enableConsult\":true,\"misc\":{\"appVer\":{\"minimum\":\"1.0\"}}}"
                    : path.endsWith("/service-hours") ? "{\"result\":{\"startMinute\":0,\"endMinute\":1440}}"
                    : path.endsWith("/server-time") ? "{\"time\":" + System.currentTimeMillis() + "}"
                    : path.endsWith("/brand/list") ? "{\"defaultBrand\":" + brand + ",\"brands\":[" + brand + "]}"
                    : path.endsWith("/call/call-id") ? "{\"callId\":\"call-1\",\"guestId\":7,\"guestToken\":\"guest-token\"}"
                    : "{}").getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("beautycircle.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // The launcher shows the advisor tile of a server enabling calls; a signed-out user's tap asks for the
            // brands and, the server listing one, opens its advisor page.
            org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(1));
            LiveCameraJobTest.guardPackageCheckExit();
            // Window focus is given after setup, as a shown launcher would have.
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().windowFocusChanged(true).get();
            View tile = launcher.findViewById(R.id.one_on_one);
            // The tile appears and becomes clickable only after the server's config arrives, so
            // both conditions are polled.
            for (int i = 0; i < 100 && !(tile.isShown() && tile.hasOnClickListeners()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue("the advisor tile shows", tile.isShown() && tile.hasOnClickListeners());
            tile.performClick();
            Intent page = null;
            // Each poll removes one started intent; intents for other activities are skipped until
            // the advisor page's intent appears.
            for (int i = 0; i < 100 && (page == null || !page.getComponent().getClassName().equals(VideoConsultationUserActivity.class.getName())); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                page = shadowOf(launcher).getNextStartedActivity();
                Thread.sleep(50);
            }
            assertEquals(asked.toString(), VideoConsultationUserActivity.class.getName(), page.getComponent().getClassName());
            // Clearing makes the advisor page's own first request land at index 0.
            asked.clear();

            VideoConsultationUserActivity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class, page).setup().get();
            android.support.v4.view.ViewPager pager = activity.findViewById(R.id.userPageViewPager);
            for (int i = 0; i < 100 && pager.getAdapter() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals("/doserver/brand/list", asked.get(0));
            assertNotNull("the brand wall tab is built", pager.getAdapter());
            // A signed-out user gets a single page, the brand wall, instead of the two tabs a user
            // with call history sees.
            assertEquals(1, pager.getAdapter().getCount());
            TextView title = activity.findViewById(R.id.title);
            assertEquals(View.VISIBLE, title.getVisibility());
            assertEquals(activity.getString(R.string.beauty_advisor_one_on_one), title.getText().toString());
            assertEquals("a brand without credits hides the balance", View.GONE, activity.findViewById(R.id.balanceArea).getVisibility());

            // The brand wall (no longer behind its under-age page) loads the server's settings, time and brand.
            for (int i = 0; i < 100 && !asked.contains("/doserver/misc/server-time"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // The server-time request shows the brand wall went on to load; the loop above waits
            // for it.
            assertTrue(asked.toString(), asked.contains("/doserver/misc/server-time"));
            // The test expects VideoConsultationUtility to report calls as enabled once the config
            // with enableConsult has loaded.
            assertTrue("calls are enabled by the server", VideoConsultationUtility.isEnabled());

            // The brand's call button: a signed-out user confirms the age, grants camera and microphone, and the
            // server's call id opens the call screen for the brand.
            View callButton = activity.findViewById(R.id.btnCall);
            // The call button gets its listener only after the brand wall's loads, so it is polled
            // before clicking.
            for (int i = 0; i < 100 && !callButton.hasOnClickListeners(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue("the call button is live", callButton.hasOnClickListeners() && callButton.isEnabled());
            // Granting camera and microphone first means the click goes straight on without a
            // permission request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
            callButton.performClick();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            // Starting the call waits for the call-id answer, so the call intent is polled.
            Intent call = null;
            for (int i = 0; i < 100 && call == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                call = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(50);
            }
            assertEquals(VideoConsultationActivity.class.getName(), call.getComponent().getClassName());
            // The brand id arrives as the string "5" from the numeric brandId 5; the call id is
            // the one call-id returned.
            MeetingInfo meeting = call.getParcelableExtra("MEETING_INFO");
            assertEquals("5", meeting.getBrandId());
            assertEquals("call-1", meeting.getCallId());
            assertTrue("the advisor page closes once the call starts", activity.isFinishing());
            // Replays the splash with the call as its next intent, as a cold start would; the
            // splash's own result is not used.
            Robolectric.buildActivity(SplashActivity.class, new Intent(activity, SplashActivity.class).putExtra("SPLASH_NEXT_INTENT", call)).setup();
            org.robolectric.android.controller.ActivityController<VideoConsultationActivity> screen =
                    Robolectric.buildActivity(VideoConsultationActivity.class, call).setup();
            // Idles once so work posted during the call screen's setup runs before its state is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("the call screen stays open", !screen.get().isFinishing());
            assertTrue("a call is in progress", VideoConsultationUtility.isVideoConsultation());
            assertEquals("the call never connects: the preview waits for the advisor", View.VISIBLE,
                    screen.get().findViewById(R.id.main_preview_off_mask).getVisibility());
            assertTrue(texts(screen.get().getWindow().getDecorView()).contains("Waiting for the beauty advisor to join"));
            screen.get().onBackPressed();
            assertTrue("back leaves the unconnected call", screen.get().isFinishing());
            // Driving the controller through pause, stop and destroy runs the screen's teardown,
            // after which no call may be in progress.
            screen.pause().stop().destroy();
            assertTrue("the call is over", !VideoConsultationUtility.isVideoConsultation());
        } finally {
            // Only the config and the property are reset here; this test never signed in.
            DoNetworkManager.getInstance().config = null;
            System.clearProperty("beautycircle.server.url");
            server.stop(0);
        }
    }

    /** Opens the call screen for the meeting as the app does (startConsultation, through the splash), calls enabled. */
    static VideoConsultationActivity openCall(MeetingInfo meeting) throws Exception {
        // The frame delay is shortened so frame callbacks run within a looper idle. Storage
        // permission is granted too, and a plain Activity hosts startConsultation so that the
        // intent it starts can be captured. Precondition: beautycircle.server.url must answer
        // /config with enableConsult true.
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(1));
        LiveCameraJobTest.guardPackageCheckExit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        VideoConsultationUtility.startConsultation(host, meeting, false);
        // The intent startConsultation started, which is then replayed through the splash as the
        // app's own path does.
        Intent call = shadowOf(host).getNextStartedActivity();
        Robolectric.buildActivity(SplashActivity.class, new Intent(host, SplashActivity.class).putExtra("SPLASH_NEXT_INTENT", call)).setup();
        // Blocks the test thread until the config has loaded, so the call screen's onCreate sees
        // calls enabled instead of finishing.
        DoNetworkManager.load().toSingle().blockingGet(); // the brand wall loads the server's settings before a call
        return Robolectric.buildActivity(VideoConsultationActivity.class, call).setup().get();
    }

    /** The advisor's end of the call's socket (doserver.socket.url points at it): sends lines, reads the app's. */
    private static final class AdvisorSide implements AutoCloseable {
        /**
         * Backlog 1 on an ephemeral loopback port: one pending connection, the app's call socket,
         * waits there until accept.
         */
        final java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        /**
         * Filled by the reader thread with raw lines from the app and drained by await; FIFO order
         * keeps the app's message order.
         */
        final java.util.concurrent.BlockingQueue<String> sent = new java.util.concurrent.LinkedBlockingQueue<>();
        /**
         * Null until accept; close checks for that.
         */
        java.net.Socket socket;

        AdvisorSide() throws java.io.IOException {
            // accept gives up after 10 s with a SocketTimeoutException instead of hanging when the
            // app never connects.
            server.setSoTimeout(10000);
            // Set in the constructor, so the AdvisorSide must exist before openCall for the app to
            // connect here.
            System.setProperty("doserver.socket.url", "tcp://127.0.0.1:" + server.getLocalPort());
        }

        /** Takes the call's connection. */
        void accept() throws java.io.IOException {
            socket = server.accept();
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), "UTF-8"));
            // One line per message: the reader thread queues every line until the stream closes,
            // which happens when close() shuts the socket.
            new Thread(() -> in.lines().forEach(sent::add)).start();
        }

        /**
         * Wraps the payload in a WireEnvelope whose data has the type and the JSON text as data,
         * and writes it as one newline-terminated line, the same framing the reader uses.
         */
        void send(String type, String data) throws java.io.IOException {
            ycl.socket.msg.model.Envelope.WireEnvelope envelope = new ycl.socket.msg.model.Envelope.WireEnvelope();
            envelope.data = new ycl.socket.msg.model.WireMessage();
            envelope.data.type = type;
            envelope.data.data = data;
            socket.getOutputStream().write((ycl.socket.msg.JsonCodec.GSON.toJson(envelope) + "\n").getBytes("UTF-8"));
        }

        /** The next message the app sent with that action; the main looper runs meanwhile. */
        com.google.gson.JsonObject await(String action) throws Exception {
            // 200 rounds with a 50 ms poll give about 10 s; idling each round lets the app's
            // main-thread handlers process earlier messages and send replies.
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                String line = sent.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                // Each line is unwrapped twice: the envelope, then data.data parsed as its own
                // JSON object that holds action, errorCode and info.
                com.google.gson.JsonObject message = line == null ? null : com.google.gson.JsonParser.parseString(
                        ycl.socket.msg.JsonCodec.GSON.fromJson(line, ycl.socket.msg.model.Envelope.WireEnvelope.class).data.data).getAsJsonObject();
                // Messages with a different action are consumed and dropped, so an await for a
                // later action discards everything before it.
                if (message != null && action.equals(message.get("action").getAsString())) {
                    return message;
                }
            }
            throw new AssertionError("nothing sent with action " + action);
        }

        /** The advisor enters teach mode and sends lipstick b-2 of the SKU server; the app's answer to it. */
        com.google.gson.JsonObject enterAndSendLipstick() throws Exception {
            // Order matters: the app's connection is taken, teach mode is entered, and the
            // lipstick is sent only after enter_ack.
            accept();
            send("teach_mode", "{\"action\":\"enter\"}");
            await("enter_ack");
            return sendLipstick("b-2");
        }

        /** The advisor sends a lipstick of the SKU server to try on; the app's answer to it. */
        com.google.gson.JsonObject sendLipstick(String guid) throws Exception {
            // The colour guid is "pl-" plus the SKU guid, so "b-2" sends skuItemGuid "pl-b-2", the
            // palette the tests then read back.
            send("try_sku", "{\"action\":\"control\",\"info\":{\"currentType\":\"lipstick\",\"makeups\":"
                    + "[{\"type\":\"lipstick\",\"skuGuid\":\"" + guid + "\",\"skuItemGuid\":\"pl-" + guid + "\"}]}}");
            return await("control_ack");
        }

        @Override
        public void close() throws java.io.IOException {
            // Clears the property first, so a later test cannot connect to this closed port by
            // mistake.
            System.clearProperty("doserver.socket.url");
            server.close();
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Checks the customer side of teach mode: each lipstick the advisor sends is applied on the
     * camera and acknowledged with errorCode 0, including one sent after a skin-care try-on.
     */
    @Test
    public void customerInACallGetsTheAdvisorsTeachModeAndAppliesTheLipstickSent() throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doserver", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Enables calls and offers one skin-care look, sc-5, which the try_skin_care message
            // below names.
            byte[] body = (path.endsWith("/config") ? "{\"enableConsult\":true}" : path.endsWith("/meeting/products")
                    ? "{\"looks\":[{\"productId\":\"sc-5\",\"skuType\":\"skin_care\",\"productName\":\"Dew Serum\"}]}" : "{}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        com.sun.net.httpserver.HttpServer skus = com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LipstickSkuServer
                .start(new java.util.concurrent.CopyOnWriteArrayList<>(), guid -> "");
        System.setProperty("beautycircle.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        // Points SKU lookups at the local SKU server so the lipstick guids sent over the socket
        // can be resolved.
        System.setProperty("ymk.server.url", "http://127.0.0.1:" + skus.getAddress().getPort());
        // try-with-resources creates the AdvisorSide, and with it the socket property, before the
        // call opens, and closes it before the finally block runs.
        try (AdvisorSide advisor = new AdvisorSide()) {
            openCall(new MeetingInfo.Builder().callId("call-1").brandId("5").userId(3L).build());
            // The advisor enters teach mode (acknowledged), then sends a lipstick of the SKU server: its colour is
            // applied on the camera and acknowledged.
            assertEquals(0, advisor.enterAndSendLipstick().get("errorCode").getAsInt());
            // The applied palette for LIP_STICK must be the sent skuItemGuid, pl-b-2.
            assertEquals("pl-b-2", com.pf.makeupcam.camera.EffectManager.getInstance().getPaletteGuid(com.pf.ymk.model.BeautyMode.LIP_STICK));
            // Another lipstick while the lipstick panel is open: it is applied and acknowledged too.
            assertEquals(0, advisor.sendLipstick("a-1").get("errorCode").getAsInt());
            // A second lipstick while the panel is open replaces the palette with pl-a-1.
            assertEquals("pl-a-1", com.pf.makeupcam.camera.EffectManager.getInstance().getPaletteGuid(com.pf.ymk.model.BeautyMode.LIP_STICK));
            // The call's skin-care product is tried on and acknowledged; the lipstick sent after it is applied.
            advisor.send("try_skin_care", "{\"action\":\"control\",\"prodId\":\"sc-5\"}");
            // The skin-care try-on is acknowledged with errorCode 0 like a lipstick.
            assertEquals(0, advisor.await("control_ack").get("errorCode").getAsInt());
            assertEquals(0, advisor.sendLipstick("b-2").get("errorCode").getAsInt());
            // After the skin-care try-on, a lipstick still replaces the palette, here back to
            // pl-b-2.
            assertEquals("pl-b-2", com.pf.makeupcam.camera.EffectManager.getInstance().getPaletteGuid(com.pf.ymk.model.BeautyMode.LIP_STICK));
        } finally {
            DoNetworkManager.getInstance().config = null;
            System.clearProperty("beautycircle.server.url");
            System.clearProperty("ymk.server.url");
            server.stop(0);
            skus.stop(0);
        }
    }

    /** The consultation server (beautycircle.server.url): the meeting offers lipsticks (product id, SKU guid pairs); it records what it is asked. */
    static com.sun.net.httpserver.HttpServer meetingServer(java.util.List<String> asked, String... lipsticks) throws java.io.IOException {
        // Arguments come in (product id, SKU guid) pairs; an odd count would index past the end.
        // ("prod-1", "b-2") becomes a look with productId prod-1, skuGuid b-2, skuItemGuid pl-b-2;
        // %2$s reuses the guid.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        java.util.List<String> looks = new java.util.ArrayList<>();
        for (int i = 0; i < lipsticks.length; i += 2) {
            looks.add(String.format("{\"productId\":\"%s\",\"skuGuid\":\"%s\",\"skuItemGuid\":\"pl-%2$s\",\"skuType\":\"lipstick\"}", lipsticks[i], lipsticks[i + 1]));
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Records path, "?", the raw query and the body. The raw query keeps percent-encoding,
            // so a comma between product ids shows as %2C in later assertions.
            asked.add(path + "?" + exchange.getRequestURI().getRawQuery() + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] body = (path.endsWith("/config") ? "{\"enableConsult\":true}"
                    : path.endsWith("/meeting/products") ? "{\"looks\":[" + String.join(",", looks) + "]}"
                    : path.endsWith("/cart/checkout") ? "{\"targetUrl\":\"http://127.0.0.1/cart-page\"}" : "{}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The property is set here and cleared by the calling test's finally block.
        System.setProperty("beautycircle.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Once the call's products are on the device (its busy indicator goes), Try on -> the call's categories -> Lip: the lipstick panel. */
    static View openLipstickPanel(VideoConsultationActivity call, Dialog busy) throws Exception {
        // Waits up to about 5 s for the busy dialog shown while the call's products load.
        for (int i = 0; i < 100 && busy.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse("the call's products are on the device: the busy indicator goes", busy.isShowing());
        call.findViewById(R.id.try_on_makeup).performClick();
        android.support.v7.widget.RecyclerView strip = call.findViewById(R.id.categoryRecyclerView);
        // Scrolls each position into view so it is laid out, then clicks every item whose text
        // contains the uppercase Lip label; the loop does not stop at the first match.
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            strip.scrollToPosition(i);
            View item = LiveCameraJobTest.laidOut(strip, i);
            if (texts(item).contains(call.getString(R.string.beautifier_lip_stick).toUpperCase())) {
                item.performClick();
            }
        }
        LiveCameraJobTest.settle();
        // The returned view is the root of whichever fragment now fills cameraPanelContainer,
        // meaning the lipstick panel.
        return call.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer).getView();
    }

    /**
     * The customer picks the call's lipstick in the brand panel of Try on (Lip) and adds it with the panel's Add to cart:
     * the call's cart shows the count; the cart checks out the product for the meeting and the cart page shows.
     */
    @Test
    public void customerInACallPutsTheCallsLipstickInTheCartAndChecksOut() throws Exception {
        java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Two lipsticks: product prod-1 with SKU b-2, and prod-2 with a-1.
        com.sun.net.httpserver.HttpServer server = meetingServer(asked, "prod-1", "b-2", "prod-2", "a-1");
        com.sun.net.httpserver.HttpServer skus = com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LipstickSkuServer
                .start(new java.util.concurrent.CopyOnWriteArrayList<>(), guid -> "");
        System.setProperty("ymk.server.url", "http://127.0.0.1:" + skus.getAddress().getPort());
        try (AdvisorSide advisor = new AdvisorSide()) {
            VideoConsultationActivity call = openCall(new MeetingInfo.Builder().callId("call-1").brandId("5").userId(3L).build());
            // Taken right after openCall, before any idling, as the dialog that is showing while
            // the products load.
            Dialog busy = ShadowDialog.getLatestDialog(); // while the call's products load
            View cart = call.findViewById(R.id.checkout_cart_button);
            cart.performClick();
            // Checked right after the click on an empty cart: no checkout request has been
            // recorded.
            assertTrue("the empty cart sends nothing", asked.stream().noneMatch(r -> r.contains("/cart/checkout")));

            // Try on -> the call's categories -> Lip opens the lipstick panel; its brand panel lists the call's lipsticks:
            // b-2 -> its product -> its colour -> Add to cart.
            View panel = openLipstickPanel(call, busy);
            android.support.v7.widget.RecyclerView brands = panel.findViewById(R.id.skuVendorMenu);
            java.util.List<String> listed = new java.util.ArrayList<>();
            for (int i = 0; i < brands.getAdapter().getItemCount(); i++) {
                listed.add(texts(LiveCameraJobTest.laidOut(brands, i)));
            }
            // Sorted because the adapter's order is not part of the check; each brand row yields a
            // single text line.
            assertEquals(java.util.Arrays.asList("Lip a-1\n", "Lip b-2\n"), listed.stream().sorted().collect(java.util.stream.Collectors.toList()));
            // The index in the unsorted list is the adapter position of b-2's row.
            LiveCameraJobTest.laidOut(brands, listed.indexOf("Lip b-2\n")).performClick();
            LiveCameraJobTest.settle();
            LiveCameraJobTest.laidOut(panel.findViewById(R.id.skuSeriesGridView), 0).performClick();
            LiveCameraJobTest.settle();
            android.support.v7.widget.RecyclerView colours = panel.findViewById(R.id.liveColorGridView);
            // Position 1 is the first colour; position 0 is None, as the built-in grid in the
            // advisor test shows.
            LiveCameraJobTest.laidOut(colours, 1).performClick();
            LiveCameraJobTest.settle();
            // The Add to cart under the consultation panel button is the one tapped below.
            View addToCart = panel.findViewById(R.id.unit_video_consultation_panel_button).findViewById(R.id.add_to_cart_button);
            assertTrue(addToCart.isShown());
            // Walks only the panel's direct children: none of them may be a shown
            // add_to_cart_button, so exactly one Add to cart is visible.
            for (int i = 0; i < ((ViewGroup) panel).getChildCount(); i++) {
                View own = ((ViewGroup) panel).getChildAt(i); // the panel's own (shop mode's) Add to cart
                assertFalse("one Add to cart", own.getId() == R.id.add_to_cart_button && own.isShown());
            }
            addToCart.performClick();
            TextView count = call.findViewById(R.id.checkout_cart_indicator_text);
            assertTrue(cart.isShown());
            assertEquals("1", count.getText().toString());
            // The advisor (in teach mode) shares the call's other lipstick: the panel shows it, and its Add to cart makes 2.
            advisor.accept();
            advisor.send("teach_mode", "{\"action\":\"enter\"}");
            advisor.await("enter_ack");
            // Its control_ack is awaited inside sendLipstick; the settle below lets the panel show
            // a-1.
            advisor.sendLipstick("a-1");
            LiveCameraJobTest.settle();
            // The same button now adds a-1's product, so the count goes from 1 to 2.
            addToCart.performClick();
            assertEquals("2", count.getText().toString());

            // The cart checks out the product for the meeting; the call ends and the cart page shows.
            cart.performClick();
            View page = call.findViewById(R.id.web_view_component);
            // The cart page shows only after the checkout answer, so its visibility is polled.
            for (int i = 0; i < 100 && page.getVisibility() != View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // Only the first recorded checkout request is checked; get() throws when there is
            // none.
            String checkout = asked.stream().filter(r -> r.contains("/cart/checkout")).findFirst().get();
            // Checkout sends product ids, not SKU guids, joined by a comma (%2C in the raw query)
            // in the order they were added, with the call id as sourceId.
            assertTrue(checkout, checkout.contains("productIds=prod-1%2Cprod-2&") && checkout.contains("sourceId=call-1"));
            assertEquals(View.VISIBLE, page.getVisibility());
            // The page's WebView is the container's first child; its last loaded URL must start
            // with the checkout's targetUrl.
            android.webkit.WebView web = (android.webkit.WebView) ((ViewGroup) call.findViewById(R.id.web_view_container)).getChildAt(0);
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("http://127.0.0.1/cart-page"));
            assertFalse("the call ended", VideoConsultationUtility.isVideoConsultation());
        } finally {
            DoNetworkManager.getInstance().config = null;
            System.clearProperty("beautycircle.server.url");
            System.clearProperty("ymk.server.url");
            server.stop(0);
            skus.stop(0);
        }
    }

    /**
     * The advisor, in teaching mode, picks the call's lipstick t-4 in the lipstick panel's brand panel and taps its
     * colour: the try_sku sent to the customer names t-4 and its colour.
     */
    @Test
    public void advisorInACallSendsTheColourOfTheCallsLipstickPickedInTheBrandPanel() throws Exception {
        // Two call lipsticks, t-3 and t-4; the request list is not checked here.
        com.sun.net.httpserver.HttpServer server = meetingServer(new java.util.ArrayList<>(), "prod-3", "t-3", "prod-4", "t-4");
        com.sun.net.httpserver.HttpServer skus = com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LipstickSkuServer
                .start(new java.util.concurrent.CopyOnWriteArrayList<>(), guid -> "");
        System.setProperty("ymk.server.url", "http://127.0.0.1:" + skus.getAddress().getPort());
        // The same helper serves the customer's end, because the socket carries both roles.
        try (AdvisorSide customer = new AdvisorSide()) { // on the advisor's device the socket plays the customer
            // baSide(true) opens the call as the advisor, which is what makes the teaching mode
            // switch available.
            VideoConsultationActivity call = openCall(new MeetingInfo.Builder().callId("call-1").brandId("5").userId(3L).baSide(true).build());
            Dialog busy = ShadowDialog.getLatestDialog(); // while the call's products load
            // The connection is taken before the panel opens, since entering teach mode needs the
            // socket.
            customer.accept();
            // Try on -> LIPSTICK: the built-in colours hold none of the call's; teaching mode on (the switch, its
            // dialog's enter; the customer acknowledges).
            View panel = openLipstickPanel(call, busy);
            // With one item, the grid shows only None until a call lipstick is picked.
            assertEquals("the built-in grid: None alone, none of the call's colours", 1, ((android.support.v7.widget.RecyclerView) panel.findViewById(R.id.liveColorGridView)).getAdapter().getItemCount());
            panel.findViewById(R.id.teaching_mode_switch_button).performClick();
            java.util.ArrayList<View> enter = new java.util.ArrayList<>();
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(enter, call.getString(R.string.teaching_mode_enter),
                    View.FIND_VIEWS_WITH_TEXT);
            enter.get(enter.size() - 1).performClick(); // the button (the message names it too)
            // Roles reverse: the app sends enter and the test answers with enter_ack.
            customer.await("enter");
            customer.send("teach_mode", "{\"action\":\"enter_ack\"}");
            LiveCameraJobTest.settle();

            // The brand panel -> the brand -> t-4 -> its colour: the try_sku names t-4 and t-4's colour.
            panel.findViewById(R.id.toolView).performClick();
            LiveCameraJobTest.settle();
            // Counts clicks across two lists, first the brand menu, then the series grid, clicking
            // the first row mentioning "Lip t-4" in each; settle after each list lets the next
            // list fill. A count of 2 proves both steps found t-4.
            int picked = 0;
            for (int list : new int[]{R.id.skuVendorMenu, R.id.skuSeriesGridView}) {
                android.support.v7.widget.RecyclerView items = panel.findViewById(list);
                for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
                    View item = LiveCameraJobTest.laidOut(items, i);
                    if (texts(item).contains("Lip t-4")) {
                        item.performClick();
                        picked++;
                        break;
                    }
                }
                LiveCameraJobTest.settle();
            }
            assertEquals("the brand panel lists t-4 (its brand, then the product)", 2, picked);
            // Position 1 is t-4's first colour; tapping it in teach mode sends try_sku to the
            // customer.
            LiveCameraJobTest.laidOut(panel.findViewById(R.id.liveColorGridView), 1).performClick();
            // The first makeup in the control message's info must name t-4 and its colour guid
            // pl-t-4.
            com.google.gson.JsonObject makeup = customer.await("control").getAsJsonObject("info").getAsJsonArray("makeups").get(0).getAsJsonObject();
            assertEquals(makeup.toString(), "t-4", makeup.get("skuGuid").getAsString());
            assertEquals(makeup.toString(), "pl-t-4", makeup.get("skuItemGuid").getAsString());
        } finally {
            DoNetworkManager.getInstance().config = null;
            System.clearProperty("beautycircle.server.url");
            System.clearProperty("ymk.server.url");
            server.stop(0);
            skus.stop(0);
        }
    }

    /** The brand wall's first load fails (the server time can't be had): it offers no call and says the server is down. */
    @Test
    @Config(shadows = ShadowCpuClock.class)
    public void brandWallWhoseFirstLoadFailsSaysTheServerIsDown() throws Exception {
        // Here the server-time call fails while config and brand list succeed, so the brand wall's
        // first load fails.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doserver", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String brand = "{\"brandId\":5,\"creditType\":0,\"onlineBaCount\":2,"
                    + "\"serviceHours\":{\"startMinute\":0,\"endMinute\":1440,\"text\":\"Mon-Sun, 0-24\"}}";
            byte[] body = (path.endsWith("/config") ? "{\"enableConsult\":true,\"misc\":{\"appVer\":{\"minimum\":\"1.0\"}}}"
                    : path.endsWith("/brand/list") ? "{\"defaultBrand\":" + brand + ",\"brands\":[" + brand + "]}"
                    : "{}").getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Only server-time gets 500; every other path gets 200.
            exchange.sendResponseHeaders(path.endsWith("/server-time") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("beautycircle.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            VideoConsultationUserActivity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().get();
            // The error reaches the screen only after the failed request, hence the polling
            // helper.
            assertNotNull("the brand wall can't load: the server error shows",
                    dialogSaying(activity.getString(R.string.network_server_not_available)));
            View callButton = activity.findViewById(R.id.btnCall);
            assertEquals(View.VISIBLE, callButton.getVisibility());
            // The button stays visible but disabled, so no call can start without the brand.
            assertFalse("no call without the brand", callButton.isEnabled());
        } finally {
            DoNetworkManager.getInstance().config = null;
            System.clearProperty("beautycircle.server.url");
            server.stop(0);
        }
    }

    @Test
    public void advisorPageWithoutNetworkSaysSoAtOnce() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        VideoConsultationUserActivity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().get();
        // Read right after setup with no idling or polling, because the dialog must already show
        // without any request.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.network_not_available)));
    }
}
