/*
 * Shows one photo as a square grid cell, with an optional zoom button and a selection icon
 * inflated into the cell itself. Tapping zoom looks up the album for the item's id in the settings
 * store and asks the library fragment to open that photo. bindItem swaps in another item when the
 * cell is reused. The cell shows selection only through the icon's selected flag and opacity.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photopage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.ItemView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.LibraryViewFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.PhotoItemLoadTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LibraryPickerActivity;

@SuppressLint("ViewConstructor")
public class PhotoItemView extends ItemView {

    protected PhotoItem item;
    protected final View rootView;

    protected View zoomButton;   // zoom button inside item
    protected View selectIcon;

    public PhotoItemLoadTask callback;
    private final Context context;

    View.OnClickListener zoomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Assumes the view was built with a LibraryPickerActivity as its context; any other
            // context type makes this cast throw a ClassCastException.
            final LibraryPickerActivity activity = (LibraryPickerActivity) context;
            final Long albumId = MediaHelper.getSettingsDao().getAlbumId(item.getId());
            // No album is recorded for this item id, so there is nothing to open and the tap is
            // dropped.
            if (albumId == null) {
                return;
            }
            final LibraryViewFragment libraryView =
                    (LibraryViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
            libraryView.openPhoto(albumId, item.getImageId(), true);
        }
    };


    public PhotoItemView(final @NonNull Context context, final PhotoItem item) {
        super(context);

        this.item = item;
        this.context = context;
        // Inflating with this view as the root attaches the layout as a child of this view, so the
        // findViewById lookups below search inside it.
        rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_item_photo, this);
        imageView = (ImageView)rootView.findViewById(R.id.photoItemImage);
        zoomButton = rootView.findViewById(R.id.photoItemZoomBtn);
        // A layout without a zoom button leaves the field null; the visibility setter below also
        // checks for null.
        if (zoomButton != null) {
            zoomButton.setOnClickListener(zoomClickListener);
        }
        selectIcon = rootView.findViewById(R.id.photoItemSelectIcon);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // Passing the width spec for both dimensions makes each cell a square as wide as its
        // column; for example, a 360 px width gives a 360 x 360 cell, whatever height the parent
        // offers.
        super.onMeasure(widthSpec, widthSpec);
    }

    @Override
    public PhotoItem getItem() {
        return item;
    }

    public void bindItem(final PhotoItem item) {
        // The image is reset before the item is replaced, so a recycled cell drops the previous
        // item's picture; nothing here loads the new one.
        resetImage();
        this.item = item;
    }

    public void setSelectIconVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (selectIcon != null)
            selectIcon.setVisibility(visibility);
    }

    public void setZoomButtonVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (zoomButton != null)
            zoomButton.setVisibility(visibility);
    }

    @Override
    public void setSelected(boolean toBeSelected) {
        // Only the icon reflects selection, because this override does not call the superclass.
        // Unselected cells keep the icon visible at half opacity instead of hiding it.
        if (selectIcon != null) {
            selectIcon.setSelected(toBeSelected);
            selectIcon.setAlpha(toBeSelected ? 1f : 0.5f);
        }
    }
}
