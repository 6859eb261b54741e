/*
 * Robolectric tests that drive the save-and-share path: an exported photo is sent through the
 * share list, a saved look's result page loads posts from a local HTTP server, and the collage
 * saves a combined picture. installApp fakes installed apps through the shadow package manager.
 * MediaStoreStandIn is registered under the media store authority so saves land in its static
 * list. Loopback HttpServers serve JSON, and their base URL is set as a system property. waitFor
 * idles the main looper repeatedly while background work finishes, and each test undoes its server
 * and property in finally.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.ParcelFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.cyberlink.beautycircle.model.network.BcServer;
import com.cyberlink.beautycircle.model.network.NetworkManager;
import com.perfectcorp.utility.JsonCache;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LandscapeCollageShareActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LiveCameraJobTest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.SharePageDialog;
import org.robolectric.shadows.ShadowChoreographer;
import java.time.Duration;
import com.sun.net.httpserver.HttpServer;
import org.robolectric.shadows.ShadowToast;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CameraRedirectPageUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.brandcampaign.ShareUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.unit.PhotoExportHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.SaveMyLookCollageShareDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.ShareDialog2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.facebook.FacebookActivity;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SaveAndShareJobTest {

    /**
     * Registers a fake package and a ResolveInfo for exactly the given intent, so a query for that
     * intent resolves to packageName plus ".Compose"; other intents stay unresolved.
     */
    private static void installApp(BaseFragmentActivity activity, String packageName, Intent handled) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(app);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = packageName;
        handler.activityInfo.name = packageName + ".Compose";
        handler.filter = new IntentFilter(handled.getAction());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(handled, handler);
    }

    /**
     * Linear search of the adapter's items, compared to the label with equals; -1 means the label
     * is not listed, which shareTo turns into a failed assertion.
     */
    private static int position(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the share list for the photo as the preview does and picks a target by its label. */
    private static void shareTo(BaseFragmentActivity activity, File photo, String label) {
        // The dialog reads these argument keys: the title and the file Uri of the photo.
        Bundle arguments = new Bundle();
        arguments.putString("BUNDLE_KEY_TITLE", ShareDialog2.Titles.SHARE_LOOK_TITLE);
        arguments.putParcelable("BUNDLE_KEY_URI", Uri.fromFile(photo));
        ShareDialog2 share = new ShareDialog2();
        share.setArguments(arguments);
        share.show(activity.getSupportFragmentManager(), "ShareDialog");
        // Drains the main looper so the fragment's AlertDialog is created and shown before it is
        // read.
        ShadowLooper.idleMainLooper();

        AlertDialog targets = (AlertDialog) share.getDialog();
        assertTrue(targets.isShowing());
        ListView list = targets.getListView();
        int position = position(list, label);
        assertTrue(label, position >= 0);
        // Clicks by adapter position as the list itself would; idling afterwards lets the started
        // activity reach the shadow's record.
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void capturedPhotoIsSavedToAFileAndMailedAsAnAttachment() throws Exception {
        BaseFragmentActivity camera = Robolectric.buildActivity(BaseFragmentActivity.class, new Intent()).setup().get();
        // Only a mailto SENDTO handler is installed, so the mail package is the one app able to
        // answer the email target.
        installApp(camera, "com.example.mail", new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")));
        Bitmap photo = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);

        // what the capture preview's save runs
        ListenableFuture<Exporter.ExportResult> save = PhotoExportHelper.exportPhoto(EditDataHolder.createDataEditCenter(), photo, photo);
        // Waits at most 5 s for the export future; a timeout or a failed export throws and fails
        // the test.
        Exporter.ExportResult saved = save.get(5, TimeUnit.SECONDS);
        File file = saved.getSavedFile();
        assertTrue(file.isFile() && file.length() > 0);

        shareTo(camera, file, "Email");

        Intent mail = shadowOf(camera).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Compose"), mail.getComponent());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(attachment);
        // Only the end of the path is compared, so the URI may be a file or a content URI as long
        // as it ends with the saved file's name.
        assertTrue(attachment.toString(), attachment.getPath().endsWith("/" + file.getName()));
        // The read grant lets the receiving app open the attachment URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // a target app that is not installed: its store listing opens instead
        shareTo(camera, file, "Weibo");
        Intent store = shadowOf(camera).getNextStartedActivity();
        assertNotNull(store);
        assertEquals("market://details?id=com.sina.weibo", store.getDataString());

        // Facebook: the SDK, started with the application, takes the share into its own dialog
        installApp(camera, "com.facebook.katana", new Intent(Intent.ACTION_SEND).setType("image/*"));
        // Shares straight through ShareUtils instead of the list; only the class of the next
        // started activity is checked.
        ShareUtils.share(camera, new ShareUtils.ShareContent.ShareContentBuilder().setImageUri(Uri.fromFile(file))
                .setTarget(ShareUtils.Target.FACEBOOK_ME).build());
        ShadowLooper.idleMainLooper();
        assertEquals(FacebookActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The device's media store: keeps the photos added to it, their ids counting from 1, takes each
     * picture through its URI (API 29+) and answers its file path.
     */
    public static final class MediaStoreStandIn extends ContentProvider {
        /**
         * Static and shared by every test in the JVM, so ids keep counting from earlier inserts;
         * the collage test therefore measures growth from the size it reads before saving.
         */
        public static final List<ContentValues> PHOTOS = new CopyOnWriteArrayList<>();

        /** Where the picture of photo {@code id} is written. */
        public static File file(long id) {
            // Example: id 3 maps to media-store-3.jpg in the JVM temp directory; openFile and the
            // DATA column both use this path.
            return new File(System.getProperty("java.io.tmpdir"), "media-store-" + id + ".jpg");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The id is the URI's last segment, and the provider's mode string is turned into
            // ParcelFileDescriptor open flags.
            return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int id = 1; id <= PHOTOS.size(); id++) {
                // && binds tighter than ||, which gives three cases: there is no selection; the
                // selection starts with _ID and args[0] equals the id; or it starts with
                // DISPLAY_NAME and args[0] equals that photo's stored name. Example: a selection
                // "_id=?" with args {"2"} returns only the second inserted photo.
                if (selection == null || selection.startsWith(MediaStore.Images.Media._ID) && String.valueOf(id).equals(args[0])
                        || selection.startsWith(MediaStore.Images.Media.DISPLAY_NAME) && args[0].equals(PHOTOS.get(id - 1).get(MediaStore.Images.Media.DISPLAY_NAME))) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // _ID and DATA come from the row position and file(id); every other column
                        // comes from the inserted ContentValues and is null when that value is
                        // absent.
                        row[i] = MediaStore.Images.Media._ID.equals(projection[i]) ? id
                                : MediaStore.Images.Media.DATA.equals(projection[i]) ? file(id).getPath() : PHOTOS.get(id - 1).get(projection[i]);
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new id is the list size after the add, so the first insert gets 1 and ids follow
            // insertion order.
            PHOTOS.add(values);
            return ContentUris.withAppendedId(uri, PHOTOS.size());
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** What a capture leaves: a red photo as the camera's image -7 and the live makeup result. */
    private static void capture() {
        Bitmap photo = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        // The red fill is what the collage test later reads back in the left, before-makeup half
        // of the saved picture.
        photo.eraseColor(Color.RED);
        // The same id is set as the current image in StatusManager and registered with ViewEngine,
        // pairing the two.
        StatusManager.getInstance().setImageId(-7L, null);
        ViewEngine.getInstance().putImage(-7L, new EngineImageInput(photo));
        LiveMakeupCtrl live = new LiveMakeupCtrl(null);
        LiveMakeupCtrl.PreviewFrame preview = new LiveMakeupCtrl.PreviewFrame();
        preview.width = 60;
        preview.height = 80;
        // A preview frame of the photo's 60 x 80 size is processed before the capture; the
        // capture's callback ignores its result.
        live.processFrame(preview);
        live.capture((LiveMakeupCtrl.CaptureCallback) result -> { });
    }

    /** The social server, on this machine, answering each action with that many posts; the app is pointed at it. */
    private static HttpServer postsServer(int count) throws IOException {
        // Port 0 lets the system choose a free loopback port, which getAddress then reports for
        // the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String act = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("actCode=", "");
            String posts = java.util.stream.IntStream.rangeClosed(1, count).mapToObj(i -> "{\"title\":\"" + act + " post " + i
                    + "\",\"url\":\"" + base + "/p.jpg\",\"deeplink\":\"ymk://post/" + i + "\"}").collect(java.util.stream.Collectors.joining(","));
            // A path ending in /init gets the start-up answer, which points the post list URL at
            // /posts on this same server; any other path gets the list of posts.
            byte[] body = (exchange.getRequestURI().getPath().endsWith("/init") ? "{\"post\":{\"listPostByLookAct\":\"" + base + "/posts\"}}"
                    : "{\"status\":\"OK\",\"resultList\":[{\"actionTip\":\"For " + act + "\",\"items\":[" + posts + "]}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Set only after the server has started, so requests reach a listening port; the tests
        // clear it again in finally.
        System.setProperty(BcServer.BASE_URL_PROPERTY, base);
        return server;
    }

    private static String firstPost(View card) {
        return ((TextView) card.findViewById(R.id.post1).findViewById(R.id.bcrPostTitle)).getText().toString();
    }

    /**
     * A capture worn with a red lipstick is saved on the result page: its cards show the social
     * server's posts for the red-lips action, and the launcher's result card then shows them too.
     */
    @Test
    public void resultPageShowsTheServersPostsForTheSavedLookAndTheLauncherKeepsThem() throws Exception {
        // Four posts per action leave later posts to show once the first has been tapped.
        HttpServer server = postsServer(4);
        // Saves through the media store now insert into MediaStoreStandIn.PHOTOS.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        try {
            // the live lipstick panel's red the user wore
            EffectManager.getInstance().setPatternGuid(BeautyMode.LIP_STICK, "pt-lip");
            // Pattern, palette and enabled mode together make up the worn lipstick; the assertions
            // below expect it to come back as the ARL action.
            EffectManager.getInstance().setPaletteGuid(BeautyMode.LIP_STICK, "lipstick_palette_01_03");
            EffectManager.getInstance().enableMode(BeautyMode.LIP_STICK);
            BaseFragmentActivity camera = saveCapture();
            // The result page is the AlertDialog of the fragment that saveCapture waited for.
            AlertDialog resultPage = (AlertDialog) ((SharePageDialog) camera.getSupportFragmentManager().findFragmentByTag("SharePageDialog")).getDialog();
            View card = resultPage.findViewById(R.id.bcCardTarget);
            // The card stays hidden until the posts have arrived, so the test polls instead of
            // asserting at once.
            waitFor(() -> card.getVisibility() == View.VISIBLE);
            assertEquals("For ARL", ((TextView) card.findViewById(R.id.sharePageBCRTitle)).getText().toString());
            assertEquals("ARL post 1", firstPost(card));
            waitFor(() -> resultPage.findViewById(R.id.bcCardTrending).getVisibility() == View.VISIBLE);
            assertEquals("TD post 1", firstPost(resultPage.findViewById(R.id.bcCardTrending)));
            // the user taps the first post: the card's history file keeps it
            card.findViewById(R.id.post1).performClick();
            // The tap is written to the JSON cache in the background, so the test polls the
            // history file until the tapped post's deeplink appears with the value checked here.
            waitFor(() -> String.valueOf(JsonCache.read(false, "TargetAction-result_age.history")).contains("\"ymk://post/1\":100"));

            // the next save's result page leaves that post out, and its share targets beside the cards share the photo
            BaseFragmentActivity again = saveCapture();
            SharePageDialog page = (SharePageDialog) again.getSupportFragmentManager().findFragmentByTag("SharePageDialog");
            View nextCard = page.getDialog().findViewById(R.id.bcCardTarget);
            waitFor(() -> nextCard.getVisibility() == View.VISIBLE);
            // With post 1 in the history, the second save's card begins at post 2.
            assertEquals("ARL post 2", firstPost(nextCard));
            installApp(again, "com.example.mail", new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")));
            ListView targets = ((AlertDialog) page.getDialog()).getListView();
            assertTrue(targets.isShown());
            int email = position(targets, "Email");
            targets.performItemClick(null, email, email);
            Intent mail = shadowOf(again).getNextStartedActivity();
            assertEquals(new ComponentName("com.example.mail", "com.example.mail.Compose"), mail.getComponent());
            // The attachment is a media-store URI whose id equals the count of inserted photos,
            // which is the photo this second save just added.
            assertEquals(MediaStoreStandIn.PHOTOS.size(), ContentUris.parseId(mail.getParcelableExtra(Intent.EXTRA_STREAM)));

            // The launcher's result card asks for the same action (within the package check's 100 ms).
            LiveCameraJobTest.guardPackageCheckExit();
            // Shortens the shadow choreographer's frame delay to 1 ms for the launcher built next.
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
            View launcherCard = Robolectric.buildActivity(LauncherActivity.class).setup().get().findViewById(R.id.bcCardTarget);
            waitFor(() -> launcherCard.getVisibility() == View.VISIBLE);
            assertEquals("ARL post 1", firstPost(launcherCard));
        } finally {
            // Undoes the global lipstick effect, the server URL property and the server, so other
            // tests see none of them.
            EffectManager.getInstance().reset(BeautyMode.LIP_STICK);
            System.clearProperty(BcServer.BASE_URL_PROPERTY);
            server.stop(0);
        }
    }

    /** With only two posts on the server for the action, the result page's card shows those two. */
    @Test
    public void resultCardWithFewerThanThreePostsShowsThem() throws Exception {
        // Only two posts come back, so the card's third slot has nothing to show.
        HttpServer server = postsServer(2);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ReflectionHelpers.setStaticField(NetworkManager.class, "pending", null); // this server's start-up answer
        try {
            EffectManager.getInstance().setPatternGuid(BeautyMode.LIP_STICK, "pt-lip");
            EffectManager.getInstance().setPaletteGuid(BeautyMode.LIP_STICK, "lipstick_palette_01_03");
            EffectManager.getInstance().enableMode(BeautyMode.LIP_STICK);
            BaseFragmentActivity camera = saveCapture();
            View card = ((SharePageDialog) camera.getSupportFragmentManager().findFragmentByTag("SharePageDialog")).getDialog()
                    .findViewById(R.id.bcCardTarget);
            waitFor(() -> card.getVisibility() == View.VISIBLE);
            assertEquals("ARL post 1", firstPost(card));
            // The unused third slot is hidden with GONE, not left empty.
            assertEquals(View.GONE, card.findViewById(R.id.post3).getVisibility());
        } finally {
            EffectManager.getInstance().reset(BeautyMode.LIP_STICK);
            System.clearProperty(BcServer.BASE_URL_PROPERTY);
            server.stop(0);
            // NetworkManager's static start-up state is cleared both before and after, so no
            // neighbouring test reuses this server's answer.
            ReflectionHelpers.setStaticField(NetworkManager.class, "pending", null);
            NetworkManager.initResponse = null;
        }
    }

    /** A capture saved on the page the camera redirects to, which opens the result page. */
    private static BaseFragmentActivity saveCapture() throws InterruptedException {
        // capture() runs first, so the current image and the live makeup result are already set
        // when the page is created.
        capture();
        // The EXTRA_REDIRECTED extra starts the page as reached from the camera; the test then
        // expects it to add the SharePageDialog fragment itself.
        BaseFragmentActivity camera = Robolectric.buildActivity(LandscapeCollageShareActivity.class,
                new Intent().putExtra(CameraCtrl.EXTRA_REDIRECTED, true)).setup().get();
        waitFor(() -> camera.getSupportFragmentManager().findFragmentByTag("SharePageDialog") != null);
        return camera;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 25 ms each, about 5 s of sleep, idling the main looper every
        // round so posted results are delivered; the final assertion fails if the condition never
        // held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * After a capture, the collage opens with the server's template, saves it holding the photo
     * before (left) and after (right) the makeup as one new photo, and back closes it.
     */
    @Test
    public void collageOfTheCaptureSavesBothPhotosInTheServersTemplate() throws Exception {
        // A 200 x 100 white PNG served as the template's frame image, so frame pixels can be told
        // apart from the photos by colour.
        Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // Only the templates path returns JSON; every other path, including /frame1.png,
            // returns the PNG bytes.
            byte[] body = exchange.getRequestURI().getPath().equals("/service/V2/getCollageTemplates")
                    ? ("{\"status\":\"OK\",\"templates\":[{\"guid\":\"frame1\",\"key\":\"white_frame\","
                    + "\"downloadurl\":\"" + base + "/frame1.png\"}]}").getBytes(StandardCharsets.UTF_8)
                    : png.toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // This test sets the ymk.server.url property instead of BcServer's, and clears it in
        // finally.
        System.setProperty("ymk.server.url", base);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        try {
            BaseFragmentActivity camera = Robolectric.buildActivity(BaseFragmentActivity.class, new Intent()).setup().get();
            capture();

            AtomicInteger closed = new AtomicInteger();
            // The close listener counts how often the collage reports being closed; exactly one
            // close is expected at the end.
            CameraRedirectPageUnit.showCollage(camera, dialog -> closed.incrementAndGet());
            ShadowLooper.idleMainLooper();
            SaveMyLookCollageShareDialog collage = (SaveMyLookCollageShareDialog) camera.getSupportFragmentManager()
                    .findFragmentByTag("SaveMyLookCollageShareDialog");
            assertTrue(collage.getDialog().isShowing());
            ViewPager pager = collage.getView().findViewById(R.id.collageViewPager);
            // Saving is only tried once the pager holds at least one template page.
            waitFor(() -> pager.getAdapter().getCount() > 0);

            TextView save = collage.getView().findViewById(R.id.collageDoneBtn);
            assertEquals(camera.getString(R.string.action_SAVE), save.getText().toString());
            // PHOTOS keeps growing across tests, so the collage's new photo gets id before + 1.
            int before = MediaStoreStandIn.PHOTOS.size();
            save.performClick();
            waitFor(() -> ShadowToast.shownToastCount() > 0);
            ShadowLooper.idleMainLooper();
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(camera.getString(R.string.common_saved_successfully), ShadowToast.getTextOfLatestToast());
            assertEquals(before + 1, MediaStoreStandIn.PHOTOS.size());

            // The picture is read from the file that MediaStoreStandIn maps to the new id.
            Bitmap saved = BitmapFactory.decodeFile(MediaStoreStandIn.file(before + 1).getPath());
            assertEquals(200, saved.getWidth());
            // x 2 falls in the white frame and is compared as a number within 0x0A0A0A. x 50 lies
            // in the left half and must be red, the photo before makeup. x 150 lies in the right
            // half and must have little red.
            assertEquals(Color.WHITE, saved.getPixel(2, 50), 0x0A0A0A);
            assertTrue(Integer.toHexString(saved.getPixel(50, 50)), Color.red(saved.getPixel(50, 50)) > 200 && Color.green(saved.getPixel(50, 50)) < 50);
            assertTrue(Integer.toHexString(saved.getPixel(150, 50)), Color.red(saved.getPixel(150, 50)) < 50);

            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the click debouncer's pause
            collage.getView().findViewById(R.id.collageBackBtn).performClick();
            ShadowLooper.idleMainLooper();
            // Back removes the collage fragment and fires the close listener exactly once.
            assertNull(camera.getSupportFragmentManager().findFragmentByTag("SaveMyLookCollageShareDialog"));
            assertEquals(1, closed.get());
        } finally {
            System.clearProperty("ymk.server.url");
            server.stop(0);
        }
    }
}
