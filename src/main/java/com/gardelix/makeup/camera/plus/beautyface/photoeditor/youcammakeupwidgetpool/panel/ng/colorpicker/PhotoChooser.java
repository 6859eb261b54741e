/*
 * Holds a process-wide list of sample photos behind synchronized static methods and uses it to
 * decide whether the colour picker's photo button is shown. setSamplePhotos replaces the list,
 * reset empties it, and getSamplePhotos hands out a read-only copy taken under the lock. attach
 * reads the list once, so the button's visibility reflects the list at attach time only.
 * PhotoChoice pairs a Photo with its AlbumEntry, and ItemSpacingDecoration spaces them out in a
 * horizontal RecyclerView.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.AlbumEntry;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.Photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The sample photos a colour can be tried on (found by the library picker), and the colour picker's
 * photo button, shown only while there are sample photos.
 */
public final class PhotoChooser {
    /**
     * Shared by all callers and guarded by the class lock in every method that touches it.
     */
    private static final List<PhotoChoice> SAMPLE_PHOTOS = new ArrayList<>();

    private PhotoChooser() {
    }

    /** One photo that can be chosen, with its album entry. */
    public static final class PhotoChoice {
        private final Photo photo;
        private final AlbumEntry album;
        private final boolean sample;

        public PhotoChoice(Photo photo, AlbumEntry album, boolean sample) {
            this.photo = photo;
            this.album = album;
            this.sample = sample;
        }

        public long getId() {
            return photo.getId();
        }

        public Photo getPhoto() {
            return photo;
        }

        public String getPath() {
            return album.getPath();
        }

        public boolean isSample() {
            return sample;
        }
    }

    /** Space between the photos of a horizontal photo list. */
    public static final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private static final int SPACING_DP = 4;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int spacing = (int) (SPACING_DP * view.getResources().getDisplayMetrics().density);
            // Only a left gap is added, and none before the item at adapter position 0, so the row
            // starts flush; e.g. the gap is 8px at density 2.
            outRect.set(parent.getChildAdapterPosition(view) == 0 ? 0 : spacing, 0, 0, 0);
        }
    }

    public static synchronized void setSamplePhotos(List<PhotoChoice> photos) {
        SAMPLE_PHOTOS.clear();
        SAMPLE_PHOTOS.addAll(photos);
    }

    public static synchronized List<PhotoChoice> getSamplePhotos() {
        // Because this is a copy, a list already returned is not changed by later setSamplePhotos
        // or reset calls, and callers cannot modify it.
        return Collections.unmodifiableList(new ArrayList<>(SAMPLE_PHOTOS));
    }

    public static synchronized void reset() {
        SAMPLE_PHOTOS.clear();
    }

    /** Shows the picker's photo button only when there is a sample photo to choose. */
    public static void attach(Activity activity, View pickerRoot) {
        // The activity is only checked for null; if either argument is null, the button is left as
        // it is.
        if (activity == null || pickerRoot == null) {
            return;
        }
        View photoButton = pickerRoot.findViewById(R.id.picker_photo_btn);
        if (photoButton != null) {
            photoButton.setVisibility(getSamplePhotos().isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
