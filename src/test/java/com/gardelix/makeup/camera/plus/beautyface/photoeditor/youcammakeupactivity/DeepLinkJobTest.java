/*
 * Robolectric tests that drive the app's link entry point and check where each link leads. A
 * notification tap or a VIEW intent reaches DeepLinkActivity, and the helper open idles the main
 * looper before reading the next activity it started, so the test can check the target class and
 * the extras passed on. The tests cover the photo-or-camera chooser and where its popup is placed,
 * links built from the app's string resources, redirect unwrapping, and refusals for unknown
 * links, links that need a newer app and empty intents. The camera test points YMKNetworkAPI at a
 * local SKU server through a system property. Its finally block clears the caches, the property
 * and the server so that later tests start clean.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.deeplink.NotificationReceiver;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CleanHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.VideoConsultationActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.ShopCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.RateAppDialog;
import com.cyberlink.beautycircle.Intents;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobTest {

    /**
     * Idles the main looper first so that work DeepLinkActivity posted during setup runs before
     * the read. Returns null when nothing was started, which the refusal test relies on. Each read
     * consumes one started intent, so a second call returns the next one.
     */
    private static Intent open(DeepLinkActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void notificationTapOpensTheLinkedCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // A tap on a push notification: the link plus the push extras that must survive every hop.
        Intent tap = new Intent()
                .setData(Uri.parse("ymk://action/makeupcam?Guid=thumb_live_1"))
                .putExtra("PushProvider", "FCM")
                .putExtra("PushNId", "n-7");

        // The receiver is called directly with the application context, so the activity it starts
        // is recorded on the application's shadow and not on an activity's.
        new NotificationReceiver().onReceive(app, tap);

        Intent deepLink = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), deepLink.getComponent().getClassName());
        assertEquals(tap.getData(), deepLink.getData());
        assertEquals("n-7", deepLink.getStringExtra("PushNId"));

        // setup() runs create, start and resume, so the link is handled the way a real launch
        // would handle it.
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, deepLink).setup().get();
        Intent camera = open(activity);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The link's Guid query parameter arrives at the camera as an extra of the same name, and
        // the push provider extra is carried through.
        assertEquals("thumb_live_1", camera.getStringExtra("Guid"));
        assertEquals("FCM", camera.getStringExtra("PushProvider"));

        // The link page closes itself a few seconds after opening the page.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void collectionLinkWithoutModeAsksPhotoOrCamera() {
        // A collection link with a guid but no mode, so the link page cannot pick photo or camera
        // itself.
        String url = "ymk://action/trymakeupcollection?guid=col_1";
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        Intent chooser = open(activity);
        assertEquals(ActionSelectActivity.class.getName(), chooser.getComponent().getClassName());
        // The whole link goes to the chooser as RedirectUrl so that the chooser can rebuild the
        // target once the user picks.
        assertEquals(url, chooser.getStringExtra("RedirectUrl"));

        // The chooser is built from the exact intent the link page started, as the system would
        // build it.
        ActionSelectActivity select = Robolectric.buildActivity(ActionSelectActivity.class, chooser).setup().get();
        assertEquals(select.getString(R.string.action_select_photo), ((TextView) select.findViewById(R.id.itemPhotoLibrary)).getText().toString());
        assertEquals(select.getString(R.string.action_select_camera), ((TextView) select.findViewById(R.id.itemTakePhoto)).getText().toString());
        select.findViewById(R.id.itemTakePhoto).performClick();
        Intent live = shadowOf(select).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), live.getComponent().getClassName());
        // The camera gets the collection's guid under the link's own lower-case key.
        assertEquals("col_1", live.getStringExtra("guid"));
        assertTrue(select.isFinishing());

        // A second chooser is built from the same intent because the first has finished after its
        // choice.
        ActionSelectActivity select2 = Robolectric.buildActivity(ActionSelectActivity.class, chooser).setup().get();
        select2.findViewById(R.id.itemPhotoLibrary).performClick();
        Intent photo = shadowOf(select2).getNextStartedActivity();
        assertEquals(LibraryPickerActivity.class.getName(), photo.getComponent().getClassName());
        assertTrue(select2.isFinishing());
    }

    /** Links built from the app's link strings the way their users build them open their pages. */
    @Test
    public void linksTheAppBuildsOpenTheirPages() {
        Application app = RuntimeEnvironment.getApplication();
        // Setting up the sharing page starts a system chooser at once; the text of its wrapped
        // EXTRA_INTENT is the link that users share.
        LookSharingActivity sharing = Robolectric.buildActivity(LookSharingActivity.class, new Intent().putExtra("Guid", "look_1")).setup().get();
        Intent chooser = shadowOf(sharing).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Bases are built from resources so the table follows the resources: ymk is scheme plus
        // "://", and action adds the action host and a slash.
        String ymk = app.getString(R.string.appscheme) + "://";
        String action = ymk + app.getString(R.string.action) + "/";
        // Each row is a link and the activity it must open; the trailing comments name where that
        // link form is built. The redirect row encodes its inner link so that its "://" stays
        // inside the RedirectUrl value.
        Object[][] links = {
                {shared, CameraActivity.class}, // LookSharingActivity
                {ymk + app.getString(R.string.host_launcher), LauncherActivity.class}, // ExclusiveModeUnit, LauncherFragment
                {ymk + app.getString(R.string.host_makeupcam) + "/lipstick?SkuGuid=s1", CameraActivity.class}, // ExclusiveModeUnit, IAPWebStoreHelper
                {action + app.getString(R.string.a_pickphoto) + "/lipstick?SkuGuid=s1", LibraryPickerActivity.class}, // IAPWebStoreHelper, CameraRedirectPageUnit
                {ymk + app.getString(R.string.host_pickphoto) + "?Guid=l1", LibraryPickerActivity.class}, // CameraRedirectPageUnit
                {ymk + app.getString(R.string.host_consultation) + "?BrandId=b1", VideoConsultationActivity.class}, // ConsultationModeUnit
                {ymk + app.getString(R.string.host_trylooks) + "?Guid=l1", LibraryPickerActivity.class}, // CameraRedirectPageUnit, ConsultationModeUnit
                {action + app.getString(R.string.a_trylooks) + "?Guid=l1", LibraryPickerActivity.class}, // CameraRedirectPageUnit, ConsultationModeUnit
                {ymk + app.getString(R.string.host_trymakeupcamlooks) + "?Guid=l1", CameraActivity.class}, // BrandWallActivity
                {action + app.getString(R.string.a_trymakeupcamlooks) + "?Guid=l1", CameraActivity.class}, // BrandWallActivity
                {action + app.getString(R.string.a_trysku) + "?SkuGuid=s1", CameraActivity.class}, // BrandWallActivity
                {ymk + app.getString(R.string.host_redirect) + "?RedirectUrl=" + Uri.encode(ymk + "launcher"), LauncherActivity.class}, // BrandWallActivity
        };
        for (Object[] link : links) {
            DeepLinkActivity page = Robolectric.buildActivity(DeepLinkActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse((String) link[0]))).setup().get();
            // The link string is the assertion message, so a failure names the row that broke.
            Intent opened = open(page);
            assertNotNull((String) link[0], opened);
            assertEquals((String) link[0], ((Class<?>) link[1]).getName(), opened.getComponent().getClassName());
        }
    }

    /** A redirect link opens the web address it wraps as it was, escapes and all. */
    @Test
    public void redirectLinkOpensItsWebAddressUnchanged() {
        Application app = RuntimeEnvironment.getApplication();
        // The address already holds escapes (%20, %26). Uri.encode escapes them again, so the page
        // must decode exactly once to get this string back; decoding twice would turn %26 into a
        // bare ampersand and split the query.
        String web = "https://www.example.com/shop?name=Rose%20%26%20Gold&size=2";
        String link = app.getString(R.string.appscheme) + "://" + app.getString(R.string.host_redirect) + "?RedirectUrl=" + Uri.encode(web);
        DeepLinkActivity page = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Intent opened = open(page);
        assertNotNull(opened);
        // The data string is compared whole, escapes included.
        assertEquals(web, opened.getDataString());
    }

    @Test
    public void unknownOrTooNewLinksAreRefused() {
        // A page the app does not know: the unsupported-link message, OK closes the link page.
        DeepLinkActivity unknown = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://action/nosuchpage"))).setup().get();
        // open returns null here: the refused link starts no page.
        assertNull(open(unknown));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertEquals(unknown.getString(R.string.Message_Dialog_unsupported_deeplink),
                shadowOf(error).getMessage().toString());
        // The positive button is clicked, then the looper is idled so that the dismissal's posted
        // work runs before the finishing check.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unknown.isFinishing());

        // A link that needs a newer app: the rate/update prompt instead of any page.
        DeepLinkActivity tooNew = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://action/launcher?minAppVer=999.0"))).setup().get();
        assertNull(open(tooNew));
        Dialog rate = ShadowDialog.getLatestDialog();
        // The prompt is a RateAppDialog rather than an AlertDialog, so it is read from
        // ShadowDialog and not ShadowAlertDialog.
        assertTrue(rate instanceof RateAppDialog);
        assertTrue(rate.isShowing());
        // Cancelling, without pressing any button, is enough to close the link page.
        rate.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tooNew.isFinishing());

        // Activity without a link closes at once.
        ActivityController<DeepLinkActivity> none = Robolectric.buildActivity(DeepLinkActivity.class, new Intent()).setup();
        // With no data the page finishes during setup and starts nothing.
        assertTrue(none.get().isFinishing());
        assertNull(shadowOf(none.get()).getNextStartedActivity());
    }

    /**
     * A camera link's feature (its last path segment) reaches the camera, which applies the linked product;
     * the video consultation history's "try it" link opens the shop camera on its product, and its look link with the look applied. Against a local SKU server
     * that answers only the guids it is sent.
     */
    @Test
    public void cameraLinksApplyTheirProductAndTheHistoryLinkOpensTheShopCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The camera and storage permissions are granted up front so that the camera activity can
        // set up without prompting.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        LiveCameraJobTest.guardPackageCheckExit();
        // A 1 ms frame delay makes choreographer frames come quickly within the polling loops in
        // cameraOfLink.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // The list is synchronized because the server's threads add requests while the test reads
        // the list for its failure message.
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = LipstickSkuServer.start(requests, guid -> "");
        // The network API is pointed at the local server's ephemeral port through its server URL
        // property.
        System.setProperty(YMKNetworkAPI.PROPERTY_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // Waits at most 10 seconds; a timeout or a failure throws and fails the test.
            YMKNetworkAPI.requestInit().get(10, TimeUnit.SECONDS);
            // The live camera's link to a product (IAPWebStoreHelper's form).
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://action_makeupcam/lipstick?SkuGuid=b-2&SkuItemGuid=pl-b-2"));
            // The palette expected is the link's SkuItemGuid.
            CameraActivity camera = cameraOfLink(link, "pl-b-2", requests);
            assertFalse(CameraCtrl.isShopCamera(camera.getIntent()));

            // The history's "try it" (CallingHistoryFragment.HistoryProductItem's link, through Intents.handleDeepLink).
            Activity history = Robolectric.buildActivity(Activity.class).setup().get();
            Intents.handleDeepLink(history, Uri.parse("ymk://action/shopmakeupcam/lipstick?SkuGuid=a-1&SkuItemGuid=pl-a-1"
                    + "&SourceType=one_to_one_history&FROM_ONE_ON_ONE_HISTORY=true"));
            CameraActivity shop = cameraOfLink(shadowOf(history).getNextStartedActivity(), "pl-a-1", requests);
            // The camera controller is read by reflection to tell the shop camera from the plain
            // one.
            assertTrue("the shop camera", ReflectionHelpers.getField(shop, "cameraCtrl") instanceof ShopCameraCtrl);

            // The history's look "try it" opens the shop camera with the look (one on the device) applied.
            File looks = new File(app.getCacheDir(), "looks");
            looks.mkdirs();
            // A one-look template: the look Rose puts pattern pt-lip with palette j9-lip2 on the
            // lips.
            Files.write(new File(looks, "makeup_template.xml").toPath(), ("<template><pattern GUID=\"pt-lip\" BeautyMode=\"LIP_STICK\" ItemGUID=\"pt-lip\"/>"
                    + "<palette GUID=\"j9-lip2\" BeautyMode=\"LIP_STICK\" ItemGUID=\"j9-lip2\" ColorCount=\"1\"><color color=\"#c02040\"/></palette><patternPalette PatternGUID=\"pt-lip\" PaletteGUID=\"j9-lip2\"/>"
                    + "<look GUID=\"Rose\" Name=\"Rose\" SupportMode=\"ALL\"><effect beautyMode=\"LIP_STICK\" pattern=\"pt-lip\" palette=\"j9-lip2\"/></look></template>").getBytes("UTF-8"));
            // Loads it as a DEFAULT-source template; a null error means it parsed.
            assertNull(PanelDataCenter.loadTemplate(looks.getPath() + File.separator, "makeup_template.xml", YMKPrimitiveData.SourceType.DEFAULT, null).getError());
            Intents.handleDeepLink(history, Uri.parse("ymk://action/shopmakeupcam/look?Guid=Rose&SourceType=one_to_one_history&FROM_ONE_ON_ONE_HISTORY=true"));
            // The history's intent passes through DeepLinkActivity, and the camera is then built
            // from the intent the link page opened.
            CameraActivity lookShop = Robolectric.buildActivity(CameraActivity.class,
                    open(Robolectric.buildActivity(DeepLinkActivity.class, shadowOf(history).getNextStartedActivity()).setup().get())).setup().get();
            ShadowLooper.idleMainLooper();
            List<ApplyEffectCtrl.ApplyEffectInput> inputs = ((ShopCameraCtrl) ReflectionHelpers.getField(lookShop, "cameraCtrl")).getApplyEffectCtrl().getAppliedInputs();
            // Reads the look of the last applied input, or null when nothing was applied or that
            // input has no look, so the assertion then shows null.
            assertEquals("the look is applied", "Rose", inputs.isEmpty() || inputs.get(inputs.size() - 1).getLook() == null ? null
                    : inputs.get(inputs.size() - 1).getLook().getGuid());
        } finally {
            // The app's country-change clean-up (off the main thread) drops the loaded products for later tests.
            Thread clean = new Thread(CleanHelper::cleanSkuAndAllCaches);
            // join() makes the clean-up finish before the next test starts.
            clean.start();
            clean.join();
            System.clearProperty(YMKNetworkAPI.PROPERTY_SERVER_URL);
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
            // Re-initialises with the property cleared. A failure there is expected because
            // nothing listens, so an ExecutionException is ignored; a timeout still fails the
            // test.
            try {
                YMKNetworkAPI.reinitialize().get(10, TimeUnit.SECONDS);
            } catch (ExecutionException nothingListens) {
            }
        }
    }

    /** Follows the link through DeepLinkActivity into the camera, which applies the product's lipstick colour. */
    private static CameraActivity cameraOfLink(Intent link, String palette, List<String> requests) throws Exception {
        // The link must resolve through the manifest's intent filters to DeepLinkActivity, as a
        // link from outside the app would.
        assertEquals(DeepLinkActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Intent opened = open(Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get());
        assertEquals(CameraActivity.class.getName(), opened.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, opened).setup().get();
        // Polls up to 100 times, 50 ms apart (about 5 seconds), idling the main looper each time,
        // until the lipstick palette matches.
        for (int i = 0; i < 100 && !palette.equals(EffectManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The server's request log is in the message so that a failure shows which guids were
        // asked for.
        assertEquals("the camera applies the product: " + requests, palette, EffectManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK));
        // The first lipstick colour is compared as packed ARGB with full alpha.
        assertEquals(0xFFC02040, EffectManager.getInstance().getColors(BeautyMode.LIP_STICK).get(0).getColor());
        return camera;
    }

    /**
     * Builds a chooser from the given RedirectUrl alone. visible() attaches its window so that its
     * views are laid out, and the idle runs the posted placement before the popup is read.
     */
    private static View placedPopup(String url) {
        ActionSelectActivity select = Robolectric.buildActivity(ActionSelectActivity.class,
                new Intent().putExtra("RedirectUrl", url)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return select.findViewById(R.id.item_wrap_photo);
    }

    @Test
    public void chooserPopupSitsAboveTheTryItButtonBelowItWhenNoRoomOrCentred() {
        // The button sits at x 100 with width 200 and height 40; each case adds its own y.
        String base = "ymk://action/trymakeupcollection?_tryItPositionX=100&_tryItWidth=200&_tryItHeight=40";
        // The gap between popup and button, in pixels.
        float gap = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.t2dp);

        View above = placedPopup(base + "&_tryItPositionY=500");
        // Centred on the button: 100 + 200 / 2 = 200, minus half the popup's width.
        assertEquals(200 - above.getWidth() / 2, above.getX(), 0.5f);
        // At y 500 there is room above, so the popup's bottom sits one gap above the button's top:
        // 500 - height - gap.
        assertEquals(500 - above.getHeight() - gap, above.getY(), 0.5f);

        // At y 10 there is no room above, so the popup goes below the button at 10 + 40 + gap and
        // uses the rotated background.
        View below = placedPopup(base + "&_tryItPositionY=10");
        assertEquals(200 - below.getWidth() / 2, below.getX(), 0.5f);
        assertEquals(10 + 40 + gap, below.getY(), 0.5f);
        assertEquals(R.drawable.bg_actionselect_rotate, shadowOf(below.getBackground()).getCreatedFromResId());

        // Without the button's place: centred on the screen.
        View centred = placedPopup("ymk://action/trymakeupcollection?guid=x");
        android.util.DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // Centred vertically, with a 1 px tolerance for integer rounding.
        assertEquals((metrics.heightPixels - centred.getHeight()) / 2, centred.getY(), 1f);
        assertEquals(R.drawable.bg_actionselect, shadowOf(centred.getBackground()).getCreatedFromResId());
    }
}
