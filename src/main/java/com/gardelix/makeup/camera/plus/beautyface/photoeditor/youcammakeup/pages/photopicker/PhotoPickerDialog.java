/*
 * Shows a two-step photo picker. The first screen is an album list; tapping an album opens a
 * three-column grid of that album's photos, and the back button goes from photos to albums and
 * then closes the dialog. In single-select mode, tapping a photo passes it to the listener and
 * closes the dialog. In multi-select mode, taps collect photos into a selected strip with a
 * counter, and the accept button passes on that list. setViewType switches between the two
 * screens: it sets visibility, reloads the adapters, and starts or cancels the photo-load future,
 * which loadPhotoListFuture ties to a busy session when the activity provides one.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.photopicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.Album;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.AlbumEntry;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.Photo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.albumpage.AlbumViewAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySessionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ViewOptions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.PhotoChooser;
import com.pf.common.AppContext;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import w.dialogs.BaseDialog;

public final class PhotoPickerDialog extends BaseDialog {

    /**
     * Tracks which screen is showing; setViewType compares against it to decide whether a switch
     * does anything.
     */
    private enum ViewType {
        ALBUM,
        PHOTO,
    }

    /**
     * Fixed at construction. When false, onCreate hides the accept button and the selected strip,
     * and a photo tap completes the pick at once.
     */
    private final boolean multiSelect;

    private View backButton;
    private TextView titleTextView;
    private View acceptButton;
    private RecyclerView albumRecyclerView;
    private RecyclerView photoRecyclerView;
    private TextView selectedTextView;
    private RecyclerView selectedPhotoRecyclerView;

    private AlbumViewAdapter albumAdapter;
    private PhotoViewAdapter photoAdapter;
    private SelectedPhotoAdapter selectedPhotoAdapter;

    /**
     * Set by onAlbumClicked just before switching to PHOTO; the PHOTO branch of setViewType reads
     * its id and title.
     */
    private Album album;
    /**
     * Starts null, so the first setViewType(ALBUM) call in onCreate is never treated as a no-op.
     */
    private ViewType viewType;

    /**
     * Never null: setListener replaces null with EMPTY, so completion calls need no check.
     */
    private SelectionListener listener = SelectionListener.EMPTY;

    /**
     * Starts as an already-completed empty future, so the cancel in the ALBUM branch has a
     * harmless target before any photo load exists.
     */
    private ListenableFuture<List<PhotoPickerItem>> photoListFuture =
        Futures.immediateFuture(Collections.emptyList());

    public PhotoPickerDialog(Activity activity, boolean photoMultiSelect) {
        super(activity, R.layout.dialog_photo_picker);
        multiSelect = photoMultiSelect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backButton = findViewById(R.id.backButton);
        titleTextView = findViewById(R.id.titleTextView);
        acceptButton = findViewById(R.id.acceptButton);
        albumRecyclerView = findViewById(R.id.albumRecyclerView);
        photoRecyclerView = findViewById(R.id.photoRecyclerView);
        selectedTextView = findViewById(R.id.selectedTextView);
        selectedPhotoRecyclerView = findViewById(R.id.selectedPhotoRecyclerView);

        if (!multiSelect) {
            acceptButton.setVisibility(View.GONE);
            selectedTextView.setVisibility(View.GONE);
            selectedPhotoRecyclerView.setVisibility(View.GONE);
        }

        // All four setup calls must run before setViewType, because the ALBUM branch uses
        // albumAdapter and photoAdapter.
        setupClickListeners();
        setupAlbumList();
        setupPhotoList();
        setupSelectedList();

        setViewType(ViewType.ALBUM);
    }

    @Override
    public void onBackPressed() {
        // callOnClick returns true whenever a click listener is set, which setupClickListeners
        // does. The hardware back key therefore follows the same path as the on-screen button, and
        // super runs only if no listener is attached.
        if (!backButton.callOnClick()) {
            super.onBackPressed();
        }
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(view -> onBackButtonClicked(view));
        acceptButton.setOnClickListener(view -> onAcceptClicked(view));
    }

    /**
     * setViewType returns false when the album screen is already showing. So back from the photo
     * grid returns to albums, and back from albums dismisses.
     */
    private void onBackButtonClicked(View view) {
        if (setViewType(ViewType.ALBUM)) {
            return;
        }
        dismiss();
    }

    private void onAcceptClicked(View view) {
        // Copies the strip in display order; an empty strip passes an empty list to the listener.
        List<PhotoSelection> selected = new ArrayList<>();
        for (int i = 0, count = selectedPhotoAdapter.getItemCount(); i < count; ++i) {
            selected.add(selectedPhotoAdapter.getItem2(i));
        }
        listener.onComplete(selected);
        dismiss();
    }

    private void setupAlbumList() {
        albumRecyclerView.addItemDecoration(new AlbumViewAdapter.ItemSpacingDecoration(R.dimen.t1dp));

        albumAdapter = new AlbumViewAdapter(getActivity(), false);
        albumAdapter.setHasStableIds(true);
        albumRecyclerView.setAdapter(albumAdapter);

        albumAdapter.setOnItemClickListener(position -> onAlbumClicked(position));
    }

    private void onAlbumClicked(int position) {
        album = albumAdapter.getAlbum(position).getAlbum();
        setViewType(ViewType.PHOTO);
    }

    private void setupPhotoList() {
        ((GridLayoutManager) photoRecyclerView.getLayoutManager()).setSpanCount(3);
        photoRecyclerView.addItemDecoration(new PhotoViewAdapter.SpacingItemDecoration(R.dimen.t4dp));

        photoAdapter = new PhotoViewAdapter(getActivity());
        photoAdapter.setHasStableIds(true);
        photoRecyclerView.setAdapter(photoAdapter);

        photoAdapter.setOnItemClickListener(position -> onPhotoClicked(position));
    }

    private void onPhotoClicked(int position) {
        // In multi-select mode the tap only adds to the strip, and addPhoto ignores a photo whose
        // album key is already there. The dialog stays open until accept or back.
        if (multiSelect) {
            PhotoPickerItem item = photoAdapter.getPhoto(position);
            selectedPhotoAdapter.addPhoto(new PhotoSelection(item.photo, item.album));
        } else {
            PhotoPickerItem item = photoAdapter.getPhoto(position);
            listener.onComplete(Collections.singletonList(new PhotoSelection(item.photo, item.album)));
            dismiss();
        }
    }

    private void setupSelectedList() {
        selectedPhotoRecyclerView.addItemDecoration(new PhotoChooser.ItemSpacingDecoration());

        selectedPhotoAdapter = new SelectedPhotoAdapter(getActivity());
        selectedPhotoRecyclerView.setAdapter(selectedPhotoAdapter);

        // Only onChanged is overridden, so the counter text follows whole-list notifications such
        // as the one addPhoto sends.
        selectedPhotoAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onChanged() {
                selectedTextView.setText("Selected (" + selectedPhotoAdapter.getItemCount() + ")");
            }
        });
    }

    /**
     * Returns false and changes nothing if the requested screen is already showing; otherwise it
     * switches and returns true. onBackButtonClicked relies on that result.
     */
    private boolean setViewType(ViewType type) {
        if (viewType == type) {
            return false;
        }

        viewType = type;
        switch (type) {
        case ALBUM:
            backButton.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.VISIBLE);
            albumRecyclerView.setVisibility(View.VISIBLE);
            photoRecyclerView.setVisibility(View.INVISIBLE);
            updateTitle(null);
            // Clearing the grid and cancelling the transformed future stops its main-thread apply
            // step. This keeps a load that is still running from refilling the hidden grid after
            // returning to albums.
            albumAdapter.loadAlbums();
            photoAdapter.clearPhotos();
            photoListFuture.cancel(true);
            break;
        case PHOTO:
            backButton.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.VISIBLE);
            photoRecyclerView.setVisibility(View.VISIBLE);
            albumRecyclerView.setVisibility(View.INVISIBLE);
            updateTitle(album);
            photoAdapter.clearPhotos();
            // Clears before loading, so photos from the previous album never show while the new
            // query runs. The new future replaces the old one, which the ALBUM branch has already
            // cancelled.
            photoListFuture = photoAdapter.loadPhotoList(album.getId());
            loadPhotoListFuture();
            break;
        default:
        }

        return true;
    }

    private void loadPhotoListFuture() {
        Activity activity = getActivity();
        // Runs only when the hosting activity provides busy sessions. Otherwise the load still
        // proceeds, but no busy UI is shown and no failure is logged here.
        if (activity instanceof BusySessionProvider) {
            final BusySession session = ((BusySessionProvider)activity).acquireDefaultSession();
            if (session instanceof ViewOptions) {
                ViewOptions viewOption = (ViewOptions)session;
                viewOption.setViews(Collections.singleton(backButton));
                viewOption.setWindowCallback(this);
                viewOption.setVisible(true);
                // The session's dialog hook routes back through handleBack, so back still works
                // while the session is open.
                viewOption.setDialog(() -> handleBack());
            }
            FutureUtils.addCallback(photoListFuture, new FutureCallback2<List<PhotoPickerItem>>() {
                @Override
                public void onFailure(Throwable t) {
                    // A cancel from the ALBUM branch also arrives here as a failure, so only real
                    // errors are logged.
                    if (!photoListFuture.isCancelled()) {
                        Log.error("PhotoPickerDialog", "loadPhotoListFuture failed", t);
                    }
                }

                @Override
                public void onComplete() {
                    // Closes the busy session acquired above once the load has finished.
                    session.close();
                }
            });
        }
    }

    /**
     * Routes to the dialog's own back handling and always reports the event as handled.
     */
    private boolean handleBack() {
        onBackPressed();
        return true;
    }

    private void updateTitle(Album album) {
        // A null album or an album id of -1 gets the default title; so does an album whose title
        // is empty.
        if ((album == null) || (album.getId() == -1L)) {
            titleTextView.setText(AppContext.getContext().getString(R.string.LibraryView_Makeup_title));
        } else {
            String title = album.getTitle();
            if (!TextUtils.isEmpty(title)) {
                titleTextView.setText(title);
            } else {
                titleTextView.setText(AppContext.getContext().getString(R.string.LibraryView_Makeup_title));
            }
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = (listener != null) ? listener : SelectionListener.EMPTY;
    }

    @FunctionalInterface
    public interface SelectionListener {
        /**
         * A no-op listener, used before setListener is called or when it is given null.
         */
        SelectionListener EMPTY = SelectionListener::discard;
        static void discard(List<PhotoSelection> photoSelections) {}
        void onComplete(List<PhotoSelection> photoSelections);
    }

    /**
     * Pairs a picked photo with its album entry. SelectedPhotoAdapter removes duplicates and loads
     * thumbnails using album.getKey().
     */
    public static final class PhotoSelection implements ItemListAdapter.ListItem {
        public final Photo photo;
        public final AlbumEntry album;

        public PhotoSelection(Photo photo, AlbumEntry album) {
            this.photo = photo;
            this.album = album;
        }
    }
}
