package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.libraryviewfragment.Status;

/**
 * The body of the library picker: the album list or the photos of one album. Picking a photo
 * ends the picker with the photo's album and image id ("albumId", "imageId") as its result.
 */
public class LibraryViewFragment extends Fragment {
    public static final long SAMPLE_ALBUM_ID = -1L;

    private Status status = new Status();

    public enum ViewType {
        ALBUM_VIEW, PHOTO_VIEW
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getSerializable("status") instanceof Status) {
            status = (Status) savedInstanceState.getSerializable("status");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("status", status);
    }

    public Status getStatus() {
        return status;
    }

    /** Shows the photos of the album. */
    public void openAlbum(long albumId, boolean animate) {
        status.setAlbumId(albumId);
        status.setViewType(ViewType.PHOTO_VIEW);
    }

    public void openSampleAlbum() {
        openAlbum(SAMPLE_ALBUM_ID, true);
    }

    /** Ends the picker with the picked photo. */
    public void openPhoto(long albumId, long imageId, boolean animate) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("albumId", albumId).putExtra("imageId", imageId));
        activity.finish();
    }

    /** From the photos of an album, back to the album list; false when already there. */
    public boolean handleBackPressed() {
        if (status.getViewType() == ViewType.PHOTO_VIEW) {
            status.setViewType(ViewType.ALBUM_VIEW);
            status.setAlbumId(null);
            return true;
        }
        return false;
    }
}
