/*
 * Stacks the picker's two pages, the album list and one album's photos, in a single frame and
 * switches between them by hiding one. A Status object records which page is up and which album is
 * open. It is saved under "status" in the instance state and read back in onCreate, so the same
 * page returns after recreation. openAlbum, handleBackPressed and onViewCreated change or read
 * that status and then call showCurrentPage. showCurrentPage sets visibility, the StatusManager
 * session id and the top bar's view type.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.albumpage.AlbumView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.libraryviewfragment.Status;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photopage.PhotoView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LibraryPickerActivity;

/**
 * The body of the library picker: the album list or the photos of one album. Picking a photo
 * hands it to the picker screen (which opens the editor); in any other host it ends that screen
 * with the photo's album and image id ("albumId", "imageId") as its result.
 */
public class LibraryViewFragment extends Fragment {
    /**
     * The album id that openSampleAlbum opens; it goes through the same openAlbum path as any
     * other album id.
     */
    public static final long SAMPLE_ALBUM_ID = -1L;

    private Status status = new Status();
    private AlbumView albumView;
    private PhotoView photoView;

    public enum ViewType {
        ALBUM_VIEW, PHOTO_VIEW
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instanceof test also rejects a missing key (null) or a value of another type, which
        // leaves the fresh default Status in place.
        if (savedInstanceState != null && savedInstanceState.getSerializable("status") instanceof Status) {
            status = (Status) savedInstanceState.getSerializable("status");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both pages fill the same FrameLayout, and photoView is added last so it draws on top;
        // showCurrentPage chooses between them by setting the other one to GONE.
        FrameLayout root = new FrameLayout(inflater.getContext());
        albumView = new AlbumView(getActivity(), null);
        albumView.setLibraryViewFragment(this);
        photoView = new PhotoView(getActivity(), null);
        root.addView(albumView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(photoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    /** The albums are read each time the page is built; an open album shows its photos again. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, including after recreation, so the list reflects the albums
        // as they are now.
        albumView.reloadAlbums();
        // A PHOTO_VIEW status without an album id loads nothing but still shows the photo page,
        // and the session id becomes -1.
        if (status.getViewType() == ViewType.PHOTO_VIEW && status.getAlbumId() != null) {
            photoView.loadAlbum(status.getAlbumId(), 0);
        }
        showCurrentPage();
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
        // The status changes first, even before onCreateView when photoView is still null;
        // onViewCreated later loads the album from this status.
        status.setAlbumId(albumId);
        status.setViewType(ViewType.PHOTO_VIEW);
        if (photoView != null) {
            photoView.loadAlbum(albumId, 0);
            showCurrentPage();
        }
    }

    public void openSampleAlbum() {
        // The sample album is opened like any other, with SAMPLE_ALBUM_ID (-1) as its id.
        openAlbum(SAMPLE_ALBUM_ID, true);
    }

    /** Hands the picked photo to the picker, or ends the host screen with it. */
    public void openPhoto(long albumId, long imageId, boolean animate) {
        Activity activity = getActivity();
        // A detached fragment has no activity, so the pick is dropped.
        if (activity == null) {
            return;
        }
        // Inside the picker only the image id is passed on, not the album id.
        if (activity instanceof LibraryPickerActivity) {
            ((LibraryPickerActivity) activity).onPhotoPicked(imageId);
            return;
        }
        // setResult has to come before finish so the caller receives the two long extras.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("albumId", albumId).putExtra("imageId", imageId));
        activity.finish();
    }

    /** From the photos of an album, back to the album list; false when already there. */
    public boolean handleBackPressed() {
        // Clearing the album id together with the view type keeps the saved status from reopening
        // the album after recreation.
        if (status.getViewType() == ViewType.PHOTO_VIEW) {
            status.setViewType(ViewType.ALBUM_VIEW);
            status.setAlbumId(null);
            showCurrentPage();
            return true;
        }
        // false leaves the back press to the caller.
        return false;
    }

    /** Shows the page of the status; the top bar follows it (its title is the open album's name). */
    private void showCurrentPage() {
        // Before onCreateView there are no views yet; the status change is kept and shown later by
        // onViewCreated.
        if (albumView == null) {
            return;
        }
        boolean photos = status.getViewType() == ViewType.PHOTO_VIEW;
        albumView.setVisibility(photos ? View.GONE : View.VISIBLE);
        photoView.setVisibility(photos ? View.VISIBLE : View.GONE);
        // The session id is the open album's id on the photo page and -1 otherwise. For example,
        // opening album 42 sets 42, and going back sets -1.
        StatusManager.getInstance().setSessionId(photos && status.getAlbumId() != null ? status.getAlbumId() : -1L);
        // requireFragmentManager throws if this fragment is not attached. Top bars that have no
        // view yet are skipped.
        for (Fragment fragment : requireFragmentManager().getFragments()) {
            if (fragment instanceof TopBarFragment && fragment.getView() != null) {
                ((TopBarFragment) fragment).setViewType(photos ? TopBarFragment.ViewType.PHOTO_VIEW : TopBarFragment.ViewType.ALBUM_VIEW);
            }
        }
    }
}
