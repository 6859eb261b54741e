/*
 * Holds the multi-select strip of PhotoSelection items on top of ItemListAdapter, with a single
 * holder type built by createViewHolder. addPhoto appends a selection unless one with the same
 * album key is already present, and installs a copied list. Each holder's delete button calls
 * onDeleteRequested, which adjusts the current position and removes the item. Glide loads
 * thumbnails from the album key.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.photopicker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory.OnTriggerListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory.TriggerEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter;
import com.pf.common.checks.Checks;
import com.pf.common.glide.module.GlideApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SelectedPhotoAdapter extends ItemListAdapter<PhotoPickerDialog.PhotoSelection, SelectedPhotoAdapter.SelectedPhotoViewHolder> {

    /**
     * One listener, created once and shared by every holder.
     */
    private final OnTriggerListener deleteListener;

    SelectedPhotoAdapter(Activity activity) {
        super(activity, Collections.singletonList(SelectedPhotoAdapter::createViewHolder));
        deleteListener = this::onDeleteRequested;
    }

    /**
     * Keeps the current position on the same item after a removal. With position 3 selected,
     * deleting 1 moves it to 2, while deleting 4 leaves it at 3. With 0 selected and 0 deleted,
     * the result of -1 is clamped to 0. With nothing selected (-1), the selection is cleared.
     */
    private boolean onDeleteRequested(TriggerEvent event) {
        int triggerPosition = event.getPosition();
        int pos = getSelectedPosition();
        if (pos == -1) {
            clearSelection();
        } else {
            // Shift the current position so it still points at the same item after removal
            if (triggerPosition >= 0 && pos >= triggerPosition) {
                --pos;
            }
            setCurrentPosition(pos < 0 ? 0 : pos);
        }
        // Removes the item only after the position has been adjusted against the old indices.
        removeItem(triggerPosition);
        return true;
    }

    @Override
    public void onBindViewHolder(SelectedPhotoViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        PhotoPickerDialog.PhotoSelection item = getItem2(position);
        holder.bind(getActivity(), item);
        // Set on every bind because holders are recycled across positions.
        holder.setDeleteCallback(deleteListener);
    }

    void addPhoto(PhotoPickerDialog.PhotoSelection selection) {
        // Ignores a selection whose album key matches one already in the strip, so tapping the
        // same photo twice adds it once.
        for (PhotoPickerDialog.PhotoSelection photo : items) {
            if (Checks.isEqual(photo.album.getKey(), selection.album.getKey())) {
                return;
            }
        }

        // Installs a copy with the new item instead of changing the current list in place.
        List<PhotoPickerDialog.PhotoSelection> newList = new ArrayList<>(items);
        newList.add(selection);
        items = newList;

        notifyDataSetChanged();
    }

    private static SelectedPhotoViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_color_picker_photo_view, parent, false);
        return new SelectedPhotoViewHolder(itemView);
    }

    static final class SelectedPhotoViewHolder extends TriggerEvent {
        private final ImageView thumbnail;
        private final View deletionButton;

        /**
         * Holds OnTriggerListener.NONE until the adapter's bind calls setDeleteCallback.
         */
        private OnTriggerListener deleteCallback = OnTriggerListener.NONE;

        SelectedPhotoViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            deletionButton = findView(R.id.deletionButton);
            // The delete click is debounced; it passes this holder to the callback, which reads
            // its position.
            deletionButton.setOnClickListener(debounce(this::onDeleteButtonClicked));
        }

        private void onDeleteButtonClicked(View view) {
            deleteCallback.onTrigger(this);
        }

        void bind(Activity activity, PhotoPickerDialog.PhotoSelection item) {
            GlideApp.with(activity)
                       .load(item.album.getKey())
                       .into(thumbnail);
        }

        void setDeleteCallback(OnTriggerListener callback) {
            this.deleteCallback = HolderTypeFactory.wrap(callback);
        }
    }
}
