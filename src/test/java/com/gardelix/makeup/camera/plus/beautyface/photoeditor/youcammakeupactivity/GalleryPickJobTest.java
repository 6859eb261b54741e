/*
 * Robolectric tests that drive the app's photo picker against FakeMediaStore, a content provider
 * registered under the MediaStore authority that serves three image rows. The first test walks the
 * whole path. It lists the albums, opens one and goes back. It opens the camera from the top bar.
 * It then answers an outside ACTION_PICK: the picked row id goes to StatusManager, the editor
 * started with FLAG_ACTIVITY_FORWARD_RESULT returns the image URI, and back in the editor delivers
 * it. The second test serves a one-entry zip over a local HTTP server and waits until EditUtils
 * reports the sample photos as available. The helpers find, layout, open and waitFor let the tests
 * reach RecyclerView rows and wait on background loads.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.albumpage.AlbumItemView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.albumpage.AlbumView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photopage.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GalleryPickJobTest {

    /** The device's media store: three photos in two folders. */
    public static final class FakeMediaStore extends ContentProvider {
        /**
         * Column names in the same order as each ROWS entry, so indexOf on a name gives the index
         * into a row; a name not listed gives -1.
         */
        static final List<String> COLUMNS = Arrays.asList(
                MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATA);
        /**
         * The two rows with BUCKET_ID 7 form a "Camera" album of two photos (ids 31 and 32), and
         * the row with BUCKET_ID 9 forms a "Screenshots" album of one (id 41).
         */
        static final Object[][] ROWS = {
                {31L, 7L, "Camera", 300L, "/sdcard/DCIM/Camera/a.jpg"},
                {32L, 7L, "Camera", 200L, "/sdcard/DCIM/Camera/b.jpg"},
                {41L, 9L, "Screenshots", 100L, "/sdcard/Pictures/Screenshots/c.png"},
        };

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes its column order from the caller's projection. Any URI whose path
            // lacks "/images/media" gets this empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.getPath().contains("/images/media")) {
                return cursor;
            }
            for (Object[] row : ROWS) {
                if (selection != null) {
                    // Only a single "column=?" selection is understood. For example, "bucket_id=?"
                    // with args {"9"} maps to column 1 and keeps only row 41. An unknown column
                    // gives -1, so every row is skipped. A non-null selection needs at least one
                    // arg.
                    int column = COLUMNS.indexOf(selection.replace("=?", "").trim());
                    if (column < 0 || !String.valueOf(row[column]).equals(args[0])) {
                        continue;
                    }
                }
                // Projection columns not in COLUMNS come back as null in each row, so a query for
                // extra columns still succeeds.
                Object[] out = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    int column = COLUMNS.indexOf(projection[i]);
                    out[i] = column < 0 ? null : row[column];
                }
                cursor.addRow(out);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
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

    /**
     * Depth-first and pre-order: the view itself is tested first, then each child in index order,
     * and the first match wins. Returns null when nothing in the tree is of the type.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls up to 100 times with 30 ms between polls, about 3 s in all. Each poll idles the main
     * looper so results posted from background loaders reach the adapters. A timeout returns
     * quietly, so the caller's next assertion is what reports the failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * A RecyclerView creates no view holders until it is measured and laid out. Without this,
     * findViewHolderForAdapterPosition returns null and the callers fail on itemView.
     */
    static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * The click goes to the AlbumItemView inside the row rather than to the row itself, and the
     * looper is idled so the photo page opens before the method returns.
     */
    static void open(AlbumView albums, int position) {
        layout(albums);
        find(albums.findViewHolderForAdapterPosition(position).itemView, AlbumItemView.class).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The app's own picker: an album's photos and back (system and top bar), the title, the camera button.
     * An outside ACTION_PICK caller: the pick opens the editor for intents, which hands the photo back.
     */
    @Test
    public void pickerListsPagesGoesBackAndHandsThePickBack() throws Exception {
        // Registering under MediaStore.AUTHORITY routes the picker's image queries to
        // FakeMediaStore for this test.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();
        View content = picker.findViewById(android.R.id.content);
        AlbumView albums = find(content, AlbumView.class);
        PhotoView photos = find(content, PhotoView.class);
        TextView title = picker.findViewById(R.id.moduleTitle);
        // Two buckets in ROWS give at least two albums once the background load has finished.
        waitFor(() -> albums.getAdapter().getItemCount() >= 2);
        assertEquals(picker.getString(R.string.LibraryView_Makeup_title), title.getText().toString());
        // The album at position 1 is expected to be Screenshots; its one row (id 41) gives the
        // single photo and the title checked below.
        open(albums, 1);
        waitFor(() -> photos.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals("Screenshots", title.getText().toString());

        // Back from the photo page only returns to the album page. The activity keeps running,
        // which the isFinishing check confirms.
        picker.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, albums.getVisibility());
        assertEquals(View.GONE, photos.getVisibility());
        assertEquals(picker.getString(R.string.LibraryView_Makeup_title), title.getText().toString());
        assertFalse(picker.isFinishing());
        // Lets the main looper's delayed work from the back step run before the top-bar back
        // button is clicked; that click finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        picker.findViewById(R.id.topToolBarBackBtnContainer).performClick();
        assertTrue(picker.isFinishing());

        // A fresh picker is used because the first one is finishing. Its camera button starts
        // CameraActivity with LauncherActivity as the BACK_TARGET_CLASS extra.
        LibraryPickerActivity again = Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();
        View camera = again.findViewById(R.id.topToolBarCameraBtn);
        assertEquals(View.VISIBLE, camera.getVisibility());
        camera.performClick();
        Intent toCamera = shadowOf(again).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), toCamera.getComponent().getClassName());
        assertEquals(LauncherActivity.class, toCamera.getSerializableExtra(again.getString(R.string.BACK_TARGET_CLASS)));

        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        List<ResolveInfo> pickers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(pick, 0);
        assertEquals(LibraryPickerActivityForIntent.class.getName(), pickers.get(0).activityInfo.name);
        LibraryPickerActivityForIntent forIntent = Robolectric.buildActivity(LibraryPickerActivityForIntent.class, pick).setup().get();
        AlbumView outsideAlbums = find(forIntent.findViewById(android.R.id.content), AlbumView.class);
        PhotoView outsidePhotos = find(forIntent.findViewById(android.R.id.content), PhotoView.class);
        // When opened for an outside caller, the picker hides the camera button.
        assertEquals(View.GONE, forIntent.findViewById(R.id.topToolBarCameraBtn).getVisibility());
        waitFor(() -> outsideAlbums.getAdapter().getItemCount() >= 2);
        // Album 0 holds the Camera rows. The provider ignores sortOrder, so they come back in ROWS
        // order, 31 then 32, and position 1 below is id 32.
        open(outsideAlbums, 0);
        waitFor(() -> outsidePhotos.getAdapter().getItemCount() == 2);
        layout(outsidePhotos);
        outsidePhotos.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        Intent toEditor = shadowOf(forIntent).getNextStartedActivity();
        assertEquals(EditViewActivityForIntent.class.getName(), toEditor.getComponent().getClassName());
        // FLAG_ACTIVITY_FORWARD_RESULT makes the editor's result go to the ACTION_PICK caller,
        // which is why the picker can finish right away.
        assertTrue((toEditor.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertEquals(32L, StatusManager.getInstance().getImageId());
        assertTrue(forIntent.isFinishing());

        // The editor builds the feature menu, whose package check ends the app 100 ms later: back comes first.
        LiveCameraJobTest.guardPackageCheckExit();
        // A 1 ms choreographer frame delay keeps frame callbacks from holding up the editor's
        // setup.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        EditViewActivityForIntent editor = Robolectric.buildActivity(EditViewActivityForIntent.class, toEditor).setup().get();
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        // Back in the editor sets RESULT_OK with EXTERNAL_CONTENT_URI plus the picked id: 32 gives
        // the images URI ending in "/32".
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 32L),
                shadowOf(editor).getResultIntent().getData());
    }

    /** At a first start the picker downloads the sample photos from the server; the download ends and finds them. */
    @Test
    public void pickerDownloadsTheSamplePhotosAndFindsThem() throws Exception {
        // A zip with one entry, sample_default.jpg, holding three bytes; it is enough for the
        // download to unpack something and report the samples as present.
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("sample_default.jpg"));
            out.write(new byte[] {1, 2, 3});
        }
        // Port 0 lets the OS choose a free port on the loopback address, which
        // getAddress().getPort() reads back for the URL.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sample/sample_photos.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        server.start();
        // The app takes its server base URL from the "ymk.server.url" system property. The finally
        // block clears it and stops the server so later tests do not reach this server.
        System.setProperty("ymk.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
            Robolectric.buildActivity(LibraryPickerActivity.class).setup();
            // waitFor does not fail on timeout, so the assertion after it repeats the check.
            waitFor(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.EditUtils::isSampleAvailable);
            assertTrue(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.EditUtils.isSampleAvailable());
        } finally {
            server.stop(0);
            System.clearProperty("ymk.server.url");
        }
    }
}
