/*
 * Robolectric job tests that drive the consultation screens from start to finish. A local
 * HttpServer on a free port answers each network API call by its path. The system property
 * YMKNetworkAPI.PROPERTY_SERVER_URL points the app at that server while a test runs. Static
 * helpers walk a dialog's or a row's view tree depth-first to read its text or to click a view by
 * its text, and changeBrand and awaitDialogWith pump the main looper so server replies reach the
 * UI. Tests write consultation state through QuickLaunchSettings2 before building an activity.
 * Every test that sets the property clears it, stops the server and reinitializes the API in
 * finally.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.DownloadProgressDialog;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.observers.TestObserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** In-store consultation mode (secret page, brand activation, expiry). */
@RunWith(RobolectricTestRunner.class)
public class ConsultationModeJobTest {

    /**
     * Joins the text of every TextView under the dialog's decor view, each followed by a newline,
     * in depth-first order. For example, two TextViews reading "A" and then "B" give "A\nB\n", so
     * callers test with contains rather than equality. ConsultationQrCodeJobTest also uses it, so
     * it is package-private.
     */
    static String dialogText(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Walks the tree in pre-order: a view's own text is appended before its children's, so the
     * output follows layout order. Views that are not text and have no children add nothing.
     */
    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Clicks the dialog's view that shows the given text (its button). */
    static void clickText(Dialog dialog, String text) {
        // Starts at the decor view, so the search covers the title, the content and the buttons
        // alike.
        View view = find(dialog.getWindow().getDecorView(), text);
        // Fails with the missing text named instead of a NullPointerException on the click.
        assertNotNull("no " + text + " in the dialog", view);
        view.performClick();
    }

    private static View find(View view, String text) {
        // contentEquals compares characters with the displayed CharSequence, so styled text still
        // matches. The match is exact, not a substring: "OK" does not match "OK!".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                // The first match in depth-first order wins, and siblings after it are not
                // searched.
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means nothing in this subtree matched, and clickText turns that into a failed
        // assertion.
        return null;
    }

    /** Types a brand id into the secret page's brand dialog and confirms it; returns the text it offered. */
    private static String changeBrand(ConsultationSecretPageActivity activity, String brandId) {
        // performClick returns true only when a click listener ran, so this also checks that the
        // button is wired.
        assertTrue(activity.findViewById(R.id.changeBrandIdButton).performClick());
        // Runs the pending fragment transaction so that the input dialog exists before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment input = activity.getSupportFragmentManager().findFragmentByTag("HintInputTextDialog");
        assertNotNull("the brand id input opens", input);
        EditText inputText = input.getView().findViewById(R.id.inputEditText);
        // Reads the prefilled text before overwriting it, and the tests compare this with the
        // brand currently stored.
        String offered = inputText.getText().toString();
        inputText.setText(brandId);
        // Confirms the dialog. The server check this starts ends asynchronously, so callers wait
        // with awaitDialogWith before asserting on its result.
        input.getView().findViewById(R.id.dialogButtonText1).performClick();
        return offered;
    }

    /** Idles the main looper until a dialog showing the text is up. */
    private static Dialog awaitDialogWith(String text) throws InterruptedException {
        // Polls up to 200 times with a 50 ms sleep, so about ten seconds plus the time spent
        // idling.
        for (int i = 0; i < 200; i++) {
            // Idles first, so results posted to the main thread from the server calls run before
            // the dialog is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only the most recent dialog is checked, so an older dialog that still shows the text
            // is not found.
            if (latest != null && latest.isShowing() && dialogText(latest).contains(text)) {
                return latest;
            }
            Thread.sleep(50);
        }
        // Returns null on timeout, and callers that need the dialog assert it is non-null.
        return null;
    }

    @Test
    public void aBrandActivatedFromTheSecretPageRestartsInConsultationModeWithTheServersExpiry() throws Exception {
        // Ten days ahead; activateBrand returns this value, and it is later expected on the
        // restarted page, formatted to the second.
        long expiry = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10);
        // The server's handler thread appends while the test thread reads, so the list must allow
        // concurrent access.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, and backlog 0 leaves the queue length at the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String params = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // Records the last path segment plus the form body, e.g.
            // "getProductInfo?query=BRANDA&category=brandx".
            asked.add(path.substring(path.lastIndexOf('/') + 1) + "?" + params);
            // getProductInfo answers valid only when the body carries category=BRANDB. The typed "
            // brand x " arrives as "brandx" and is refused, while "BRAND B" arrives as "BRANDB"
            // and is accepted.
            String body = path.endsWith("/getProductInfo")
                    ? "{\"status\":\"OK\",\"valid\":" + params.contains("category=BRANDB") + "}"
                    : path.endsWith("/activateBrand") ? "{\"status\":\"OK\",\"expiredDate\":" + expiry + "}"
                    : path.endsWith("/getBrandSetting") ? "{\"status\":\"OK\",\"brandList\":[{\"brandId\":\"BRANDB\"}]}"
                    : "{\"status\":\"OK\"}";
            byte[] bytes = body.getBytes("UTF-8");
            // The declared length must equal the bytes written, or the client would wait for more
            // body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Set after start so that the real bound port goes into the URL.
        System.setProperty(YMKNetworkAPI.PROPERTY_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // BRANDA becomes the stored brand, which the input dialog is expected to offer as its
            // prefill.
            QuickLaunchSettings2.setConsultationModeEnabled(true);
            QuickLaunchSettings2.setBrandId("BRANDA");
            ConsultationSecretPageActivity activity = Robolectric.buildActivity(ConsultationSecretPageActivity.class).setup().get();

            // A brand the server does not confirm is refused and changes nothing.
            assertEquals("BRANDA", changeBrand(activity, " brand x "));
            // The refusal is recognised by this string alone, whatever the dialog's title.
            assertNotNull("the unconfirmed brand is refused with a dialog",
                    awaitDialogWith(activity.getString(R.string.business_error_already_enabled)));
            // The request sends the current brand as query and the typed id, trimmed and with its
            // spaces removed, as category.
            assertTrue(asked.toString(), asked.toString().contains("query=BRANDA&category=brandx"));

            // A confirmed brand is activated and the app restarts with it.
            changeBrand(activity, "BRAND B");
            // The restart prompt is expected only after the id is confirmed, the brand is
            // activated and its settings are fetched.
            Dialog restart = awaitDialogWith(activity.getString(R.string.brand_id_close_app));
            assertNotNull("activation asks to restart the app: " + asked, restart);
            clickText(restart, activity.getString(R.string.dialog_Ok));
            // Clicking OK starts the relaunch on the application, so the intent is read from the
            // application's shadow.
            Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("the app restarts", relaunch);
            // Both calls must have been made during the second change.
            assertTrue(asked.toString(), asked.toString().contains("activateBrand?") && asked.toString().contains("getBrandSetting?"));

            // After the restart: consultation mode with the brand and the server's expiry.
            assertTrue(ConsultationModeUnit.isConsultationMode());
            // A fresh instance reads the persisted brand and expiry instead of the first
            // activity's state.
            ConsultationSecretPageActivity restarted = Robolectric.buildActivity(ConsultationSecretPageActivity.class).setup().get();
            assertEquals("BRANDB", ((TextView) restarted.findViewById(R.id.consultationBrandID)).getText().toString());
            // Formatted in the default locale to the second, the same pattern the screen is
            // expected to use.
            String expected = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(expiry);
            assertEquals(expected, ((TextView) restarted.findViewById(R.id.consultationExpiredDate)).getText().toString());
            // Cleared so the next check sees only the requests of the third change.
            asked.clear();
            assertEquals("BRANDB", changeBrand(restarted, "BRANDC"));
            // The result is ignored, and waiting only lets the refused request finish before asked
            // is read.
            awaitDialogWith(activity.getString(R.string.business_error_already_enabled));
            // query is now BRANDB, which shows that the activated brand was stored as the current
            // one.
            assertTrue(asked.toString(), asked.toString().contains("query=BRANDB&category=BRANDC"));
        } finally {
            // Cleared before reinitializing, so the API does not keep the test server's address.
            System.clearProperty(YMKNetworkAPI.PROPERTY_SERVER_URL);
            server.stop(0);
            try {
                // With the server stopped, reinitializing can fail. The test waits at most ten
                // seconds and ignores an ExecutionException.
                YMKNetworkAPI.reinitialize().get(10, TimeUnit.SECONDS);
            } catch (java.util.concurrent.ExecutionException nothingListens) {
            }
        }
    }

    @Test
    public void anExpiredActivationIsStoppedOnTheNextScreen() throws Exception {
        // One day in the past, with consultation mode on: an activation that has run out.
        long expiry = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        QuickLaunchSettings2.setConsultationModeEnabled(true);
        QuickLaunchSettings2.setExpirationTime(expiry);

        ConsultationSettingActivity activity = Robolectric.buildActivity(ConsultationSettingActivity.class).setup().get();
        // Lets the expiry check that setup starts show its dialog.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog expired = ShadowDialog.getLatestDialog();
        assertNotNull("the expiry dialog shows", expired);
        assertTrue(expired.isShowing());
        // The dialog is expected to carry the expiry date at day precision in the default locale.
        String date = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(expiry);
        assertTrue(dialogText(expired), dialogText(expired).contains(date));
        // Not cancellable, yet the activity stays open beneath it.
        assertFalse("it can't be cancelled", shadowOf(expired).isCancelable());
        assertFalse(activity.isFinishing());

        // With the brand's expiry page downloaded, the next screen is replaced by that page.
        File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "EXPIRED_BRAND_PAGE");
        // A minimal page in the files directory stands for the brand's downloaded expiry page.
        try (FileOutputStream out = new FileOutputStream(page)) {
            out.write("<html>expired</html>".getBytes("UTF-8"));
        }
        QuickLaunchSettings2.setExpiredBrandUrl(page.getPath());
        ConsultationSecretPageActivity next = Robolectric.buildActivity(ConsultationSecretPageActivity.class).setup().get();
        // Under the expired state the secret page finishes at once and starts the expiry screen in
        // its place.
        assertTrue(next.isFinishing());
        Intent expiredPage = shadowOf(next).getNextStartedActivity();
        assertNotNull(expiredPage);
        assertEquals(ExpiredWebViewActivity.class.getName(), expiredPage.getComponent().getClassName());
        String pageUrl = expiredPage.getStringExtra("RedirectUrl");
        // startsWith allows the URL to carry a suffix after the file path.
        assertTrue(pageUrl, pageUrl.startsWith("file://" + page.getPath()));

        // Built with the intent the secret page started, so it receives the same RedirectUrl.
        ExpiredWebViewActivity expiredActivity = Robolectric.buildActivity(ExpiredWebViewActivity.class, expiredPage).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = expiredActivity.webView;
        // The page is loaded unchanged from the redirect URL.
        assertEquals(pageUrl, shadowOf(webView).getLastLoadedUrl());
        // Returning true from shouldOverrideUrlLoading means the WebView does not navigate to the
        // link.
        assertTrue("links on the expiry page lead nowhere",
                shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:9/store"));
    }

    @Test
    public void settingsPageOpensTheConsultationCountryPicker() {
        QuickLaunchSettings2.setConsultationModeEnabled(true);
        ConsultationSettingActivity activity = Robolectric.buildActivity(ConsultationSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The click must start ConsultationCountryActivity next.
        assertTrue(activity.findViewById(R.id.btn_change_country).performClick());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ConsultationCountryActivity.class.getName(), next.getComponent().getClassName());
        // The feedback button is expected to be visible in consultation mode.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_send_feedback).getVisibility());
    }

    @Test
    public void expiryIsCheckedOnlyForAnActivationThatHasRunOut() {
        long past = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        // Captured once, so the identity checks below prove that no new dialog was shown.
        Dialog before = ShadowDialog.getLatestDialog();

        // Outside consultation mode a past date stops nothing.
        QuickLaunchSettings2.setExpirationTime(past);
        Robolectric.buildActivity(ConsultationSettingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The date counts as expired, but with consultation mode off no dialog follows, so both
        // conditions are needed to stop a screen.
        assertTrue(ConsultationModeUnit.isQuickLaunchExpired());
        assertTrue(ShadowDialog.getLatestDialog() == before);

        // An expiry time of 0 is an activation that never runs out.
        QuickLaunchSettings2.setConsultationModeEnabled(true);
        QuickLaunchSettings2.setExpirationTime(0L);
        // Consultation mode stays on from here for both remaining cases.
        ConsultationSettingActivity noExpiry = Robolectric.buildActivity(ConsultationSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ConsultationModeUnit.isQuickLaunchExpired());
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertFalse(noExpiry.isFinishing());

        // A date still ahead lets the screen run.
        QuickLaunchSettings2.setExpirationTime(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1));
        ConsultationSettingActivity running = Robolectric.buildActivity(ConsultationSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ConsultationModeUnit.isQuickLaunchExpired());
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertFalse(running.isFinishing());
    }

    /**
     * A brand without the AI recommendation, activated from the secret page; the app's consultation download puts its
     * two lipsticks (one series) on the device. The camera the launcher opens lists the brand's categories, its
     * lipstick panel lists both products, and the second product's colour tapped is applied.
     */
    @Test
    public void anActivatedBrandsCameraListsItsLipsticksAndAppliesTheOneTapped() throws Exception {
        // Permissions the camera screen needs, granted in advance so no permission request
        // interrupts the flow.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Created before start so that its port can go into the URLs embedded in the SKU JSON
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, byte[]> zips = new HashMap<>();
        List<String> skus = new ArrayList<>();
        // Two lipsticks, each as a GUID and its single colour.
        for (String[] lip : new String[][]{{"l-1", "#C02040"}, {"l-2", "#902030"}}) {
            String guid = lip[0];
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                // Each content zip holds one template with a pattern, a one-colour palette and the
                // pairing of the two, all tied to the SKU GUID.
                out.putNextEntry(new ZipEntry("makeup_template.xml"));
                out.write(("<template><pattern GUID=\"pt-" + guid + "\" BeautyMode=\"LIP_STICK\" SkuGUID=\"" + guid + "\" ItemGUID=\"pt-"
                        + guid + "\"/><palette GUID=\"pl-" + guid + "\" BeautyMode=\"LIP_STICK\" SkuGUID=\"" + guid + "\" ItemGUID=\"pl-" + guid
                        + "\" ColorCount=\"1\"><color color=\"" + lip[1] + "\"/></palette><patternPalette PatternGUID=\"pt-" + guid
                        + "\" PaletteGUID=\"pl-" + guid + "\"/></template>").getBytes(StandardCharsets.UTF_8));
            }
            // Served raw at /zip/<guid>, which is both the content URL and the image URL of the
            // SKU.
            zips.put("/zip/" + guid, zip.toByteArray());
            // %032x on a non-negative BigInteger keeps leading zeros, so the hex MD5 is always 32
            // digits; the content and image share it because both URLs serve the same bytes.
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip.toByteArray())));
            // Both SKUs share seriesId BRANDL-lips, so they form one series, and each entry names
            // its palette pl-<guid>.
            skus.add("{\"skuGUID\":\"" + guid + "\",\"skuId\":\"" + guid + "\",\"type\":\"lipstick\",\"name\":\"BRANDL\",\"title\":\"Lip "
                    + guid + "\",\"vendor\":\"BRANDL\",\"code\":\"BRANDL\",\"seriesId\":\"BRANDL-lips\",\"contentZipUrl\":\"" + base + "/zip/"
                    + guid + "\",\"contentZipMd5\":\"" + md5 + "\",\"imageZipUrl\":\"" + base + "/zip/" + guid + "\",\"imageZipMd5\":\"" + md5
                    + "\",\"entries\":[{\"guid\":\"pl-" + guid + "\"}]}");
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String params = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // init returns base as apiDomain, so later calls return here. getSkuTree lists the two
            // GUIDs only for a body containing "&type=lipstick&". Any other path gets an empty
            // template list.
            String body = path.endsWith("/getProductInfo") ? "{\"status\":\"OK\",\"valid\":true}"
                    : path.endsWith("/activateBrand") ? "{\"status\":\"OK\",\"expiredDate\":0}"
                    : path.endsWith("/getBrandSetting") ? "{\"status\":\"OK\",\"brandList\":[{\"brandId\":\"BRANDL\"}]}"
                    : path.endsWith("/init") ? "{\"status\":\"OK\",\"result\":{\"apiDomain\":\"" + base + "\"}}"
                    : path.endsWith("/getSkuTree") && params.contains("&type=lipstick&")
                    ? "{\"status\":\"OK\",\"skus\":[{\"skuGUID\":\"l-1\"},{\"skuGUID\":\"l-2\"}]}"
                    : path.endsWith("/getSkusByGuids") ? "{\"status\":\"OK\",\"skus\":[" + String.join(",", skus) + "]}"
                    : "{\"status\":\"OK\",\"templates\":[]}";
            // Zip paths get their bytes, and every other path gets the JSON body chosen above.
            byte[] bytes = zips.containsKey(path) ? zips.get(path) : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty(YMKNetworkAPI.PROPERTY_SERVER_URL, base);
        try {
            QuickLaunchSettings2.setConsultationModeEnabled(true);
            ConsultationSecretPageActivity secret = Robolectric.buildActivity(ConsultationSecretPageActivity.class).setup().get();
            // Every brand is valid here, and activation returns expiry 0, which the expiry test
            // treats as never running out.
            changeBrand(secret, "BRANDL");
            clickText(awaitDialogWith(secret.getString(R.string.brand_id_close_app)), secret.getString(R.string.dialog_Ok));
            // The relaunch intent from the restart prompt is used to build SplashActivity.
            Activity restarted = Robolectric.buildActivity(SplashActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            // The consultation download the launcher runs for the brand.
            TestObserver<Void> download = ConsultationModeUnit.createConsultationCompletable(restarted,
                    new DownloadProgressDialog(restarted, true, R.layout.business_download_progress_dialog), false).test();
            // Waits until the download completes or fails, at most 200 rounds of 50 ms, while
            // idling so its main-thread steps run.
            for (int i = 0; i < 200 && download.completions() + download.errorCount() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Also reports an error, if that is what ended the wait.
            download.assertComplete();

            LiveCameraJobTest.guardPackageCheckExit();
            // Sets Robolectric's choreographer frame delay to one millisecond.
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
            // Cleared so that the next started activity is the camera's and not an earlier one.
            shadowOf(app).clearNextStartedActivities();
            ActivityHelper.startCameraActivity(restarted);
            CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            LiveCameraJobTest.settle();
            RecyclerView strip = camera.findViewById(R.id.categoryRecyclerView);
            View lipstick = null;
            // Scans every row and keeps the last one whose whole text is exactly "LIPSTICK\n".
            for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
                lipstick = "LIPSTICK\n".equals(textOf(LiveCameraJobTest.laidOut(strip, i))) ? LiveCameraJobTest.laidOut(strip, i) : lipstick;
            }
            assertNotNull("the strip lists the lipstick category", lipstick);
            lipstick.performClick();
            LiveCameraJobTest.settle();
            // The lipstick panel is the fragment that now sits in the camera's panel container.
            View panel = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer).getView();
            RecyclerView products = panel.findViewById(R.id.skuSeriesGridView);
            assertEquals(2, products.getAdapter().getItemCount());
            // The listing order is not fixed, so the rows' texts are read first and sorted only to
            // compare them.
            List<String> listed = new ArrayList<>(Arrays.asList(textOf(LiveCameraJobTest.laidOut(products, 0)), textOf(LiveCameraJobTest.laidOut(products, 1))));
            // Looked up before the sort, since indexOf must refer to the adapter's positions.
            View second = LiveCameraJobTest.laidOut(products, listed.indexOf("Lip l-2\n"));
            // A null comparator sorts by natural String order.
            listed.sort(null);
            assertEquals("the brand's two lipsticks are listed", Arrays.asList("Lip l-1\n", "Lip l-2\n"), listed);
            second.performClick();
            LiveCameraJobTest.settle();
            // The product's colour list: none and its one colour, which a tap applies.
            LiveCameraJobTest.laidOut(panel.findViewById(R.id.livePanelMainMenuRecyclerView), 1).performClick();
            LiveCameraJobTest.settle();
            // The applied palette is the one named in the l-2 template.
            assertEquals("pl-l-2", EffectManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK));
            // 0xFF902030 is the template colour #902030 with full alpha.
            assertEquals(0xFF902030, EffectManager.getInstance().getColors(BeautyMode.LIP_STICK).get(0).getColor());
        } finally {
            System.clearProperty(YMKNetworkAPI.PROPERTY_SERVER_URL);
            server.stop(0);
            try {
                // Same teardown as the first test: ignore a failed reinitialization once nothing
                // listens.
                YMKNetworkAPI.reinitialize().get(10, TimeUnit.SECONDS);
            } catch (java.util.concurrent.ExecutionException nothingListens) {
            }
        }
    }

    /**
     * Reuses collect on a single row, giving e.g. "Lip l-2\n" for a product cell.
     */
    private static String textOf(View row) {
        StringBuilder sb = new StringBuilder();
        collect(row, sb);
        return sb.toString();
    }
}
