package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.albumpage.AlbumItemView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.albumpage.AlbumView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photopage.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GalleryPickJobTest {

    /** The device's media store: three photos in two folders. */
    public static final class FakeMediaStore extends ContentProvider {
        static final List<String> COLUMNS = Arrays.asList(
                MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATA);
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
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.getPath().contains("/images/media")) {
                return cursor;
            }
            for (Object[] row : ROWS) {
                if (selection != null) {
                    int column = COLUMNS.indexOf(selection.replace("=?", "").trim());
                    if (column < 0 || !String.valueOf(row[column]).equals(args[0])) {
                        continue;
                    }
                }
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

    private static <T extends View> T find(View view, Class<T> type) {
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

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void outsideCallerPicksAPhotoFromAnAlbumAndItOpensInTheEditorForIntent() throws Exception {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        List<ResolveInfo> pickers = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(pick, 0);
        assertEquals(1, pickers.size());
        assertEquals(LibraryPickerActivityForIntent.class.getName(), pickers.get(0).activityInfo.name);

        LibraryPickerActivityForIntent picker = Robolectric.buildActivity(LibraryPickerActivityForIntent.class, pick).setup().get();
        View content = picker.findViewById(android.R.id.content);
        AlbumView albums = find(content, AlbumView.class);
        PhotoView photos = find(content, PhotoView.class);
        assertNotNull(albums);
        waitFor(() -> albums.getAdapter().getItemCount() >= 2);
        assertTrue(albums.getAdapter().getItemCount() >= 2);
        assertEquals(View.VISIBLE, albums.getVisibility());
        assertEquals(View.GONE, photos.getVisibility());

        layout(albums);
        RecyclerView.ViewHolder camera = albums.findViewHolderForAdapterPosition(0);
        assertEquals(7L, camera.getItemId());
        find(camera.itemView, AlbumItemView.class).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, photos.getVisibility());
        waitFor(() -> photos.getAdapter().getItemCount() == 2);
        assertEquals(2, photos.getAdapter().getItemCount());

        layout(photos);
        photos.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();

        Intent toEditor = shadowOf(picker).getNextStartedActivity();
        assertNotNull(toEditor);
        assertEquals(EditViewActivityForIntent.class.getName(), toEditor.getComponent().getClassName());
        assertEquals("editViewForIntent", toEditor.getStringExtra(LibraryPickerActivity.EXTRA_PICKER_STATE));
        assertFalse(toEditor.getBooleanExtra("EXTRA_FINISH_ALL_ACTIVITIES", true));
        assertEquals(32L, StatusManager.getInstance().getImageId());
        assertTrue(picker.isFinishing());
    }

    /** In the app's own picker the top bar's back leads from an album's photos to the album list; a pick opens the editor. */
    @Test
    public void backFromAnAlbumShowsTheAlbumsAgainAndAPickOpensTheEditor() throws Exception {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();
        View content = picker.findViewById(android.R.id.content);
        AlbumView albums = find(content, AlbumView.class);
        PhotoView photos = find(content, PhotoView.class);
        waitFor(() -> albums.getAdapter().getItemCount() >= 2);
        layout(albums);
        RecyclerView.ViewHolder screenshots = albums.findViewHolderForAdapterPosition(1);
        assertEquals(9L, screenshots.getItemId());
        find(screenshots.itemView, AlbumItemView.class).performClick();
        waitFor(() -> photos.getAdapter().getItemCount() == 1);
        assertEquals(1, photos.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, photos.getVisibility());

        picker.findViewById(R.id.topToolBarBackBtnContainer).performClick();
        assertEquals(View.VISIBLE, albums.getVisibility());
        assertEquals(View.GONE, photos.getVisibility());
        assertFalse(picker.isFinishing());

        layout(albums);
        find(albums.findViewHolderForAdapterPosition(0).itemView, AlbumItemView.class).performClick();
        waitFor(() -> photos.getAdapter().getItemCount() == 2);
        layout(photos);
        photos.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();

        Intent toEditor = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), toEditor.getComponent().getClassName());
        assertEquals("editView", toEditor.getStringExtra(LibraryPickerActivity.EXTRA_PICKER_STATE));
        assertTrue(toEditor.getBooleanExtra("EXTRA_FINISH_ALL_ACTIVITIES", false));
        assertEquals(31L, StatusManager.getInstance().getImageId());
        assertTrue(picker.isFinishing());
    }
}
