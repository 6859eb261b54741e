/*
 * Lists a customer's saved looks in call history and lets them be deleted while in edit mode. The
 * constructor fills the list once, from given look IDs or from the customer's stored saved looks,
 * in reverse order and limited to custom looks that PanelDataCenter still reports for all modes. A
 * delete runs on an io thread: it hides the look and removes it from the customer's store, then
 * drops it from the list on the UI thread. The listener then gets the new size and the adapter
 * refreshes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.history;

import android.app.Activity;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.SavedLookPreference;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.LookEffectItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.unit.LookThumbProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CallingHistorySavedLooksAdapter extends HolderTypeFactory<CallingHistorySavedLooksAdapter.LookViewHolder> {
    /**
     * All three views are required; the thumbnail starts with the provider's default image until
     * the item loads its own.
     */
    static class LookViewHolder extends HolderTypeFactory.TriggerEvent {
        @NonNull
        private final ImageView thumbnailView;
        @NonNull
        private final TextView nameView;
        @NonNull
        private final View deleteButton;

        public LookViewHolder(@NonNull final View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.saved_look_item_thumbnail);
            nameView = (TextView) itemView.findViewById(R.id.saved_look_item_name);
            deleteButton = itemView.findViewById(R.id.saved_look_item_delete_btn);

            thumbnailView.setImageResource(LookThumbProvider.getLookThumbResId());
        }
    }

    /**
     * Single view type; every value is handed to the base factory in the constructor.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<LookViewHolder> {
        LOOK {
            @Override
            public LookViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
                return createLookViewHolder(inflater, parent);
            }

            public LookViewHolder createLookViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
                // Inflates from the parent's context and ignores the passed inflater; attachToRoot
                // is false so the parent only supplies layout params.
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_look_item, parent, false);
                return new LookViewHolder(view);
            }
        };
    }

    /**
     * Displayed looks in reverse stored order; deletion removes from it only on the UI thread.
     */
    private final List<LookEffectItem> lookItems = new ArrayList<>();
    /**
     * Scopes the saved-look store for both reads and removals.
     */
    private final long customerId;
    /**
     * Read on bind to show or hide delete buttons; setEditMode alone does not rebind rows.
     */
    private boolean editMode;

    @Nullable
    private SavedLookHeaderItem.OnSizeChangedListener sizeChangedListener;

    /**
     * An empty ID list falls back to the customer's stored looks.
     */
    CallingHistorySavedLooksAdapter(@NonNull final Activity activity,
                                    final long customerId,
                                    @NonNull final List<String> lookIds) {
        super(activity, Arrays.asList(ViewType.values()));
        this.customerId = customerId;

        if (CollectionUtils.isEmpty(lookIds)) {
            loadLooksForCustomer(customerId);
        } else {
            setLooksFromList(lookIds);
        }
    }

    /**
     * Reverses the given order and keeps each ID that is in the supported list and whose
     * FilePathItem resolves to the same GUID, so [A, B, C] with all valid gives [C, B, A]. Unlike
     * loadLooksForCustomer, a GUID mismatch is dropped silently and the store is left unchanged.
     */
    private void setLooksFromList(@NonNull final List<String> looks) {
        lookItems.clear();

        final List<String> supportedAllLooks = PanelDataCenter.getLookGuids(
                ImmutableList.of(YMKPrimitiveData.SourceType.CUSTOM),
                ImmutableList.of(PanelDataCenter.SupportMode.ALL));

        for (final String lookId : Lists.reverse(looks)) {
            final LookEffectItem lookEffectItem = new LookEffectItem.FilePathItem(lookId);

            if (supportedAllLooks.contains(lookId)) {
                if (lookId.equals(lookEffectItem.getGuid())) {
                    lookItems.add(lookEffectItem);
                }
            } else {
                Log.error("CallingHistorySavedLooksAdapter", "look is marked as deleted, ID=" + lookId);
            }
        }
    }

    /**
     * Same filter over the stored list, but a supported ID whose item resolves to a different GUID
     * is also removed from the customer's store, so later loads skip it. Unsupported IDs are only
     * logged and stay stored.
     */
    private void loadLooksForCustomer(final long customerId) {
        lookItems.clear();

        final List<String> savedLooks = SavedLookPreference.SavedLookStore.getSavedLooks(customerId);

        final List<String> supportedAllLooks = PanelDataCenter.getLookGuids(
                ImmutableList.of(YMKPrimitiveData.SourceType.CUSTOM),
                ImmutableList.of(PanelDataCenter.SupportMode.ALL));

        // Reverse the stored order
        for (final String lookId : Lists.reverse(savedLooks)) {
            final LookEffectItem lookEffectItem = new LookEffectItem.FilePathItem(lookId);

            if (supportedAllLooks.contains(lookId)) {
                if (lookId.equals(lookEffectItem.getGuid())) {
                    lookItems.add(lookEffectItem);
                } else {
                    Log.error("CallingHistorySavedLooksAdapter", "look doesn't exist ID=" + lookId);
                    SavedLookPreference.SavedLookStore.removeSavedLook(customerId, lookId);
                }
            } else {
                Log.error("CallingHistorySavedLooksAdapter", "look is marked as deleted, ID=" + lookId);
            }
        }
    }

    /**
     * deleteLook runs on the io scheduler, the size notice fires whether it succeeds or fails, and
     * the subscriber callbacks run on the main thread.
     */
    @NonNull
    private io.reactivex.Completable createDeleteCompletable(final LookEffectItem item) {
        return io.reactivex.Completable.fromAction(() -> deleteLook(item))
         .doFinally(this::notifySizeChangedAsync)
         .subscribeOn(io.reactivex.schedulers.Schedulers.io())
         .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Hides the look, forgets it for this customer, then drops it from the list. The list is
     * changed on the UI thread.
     */
    private void deleteLook(@NonNull final LookEffectItem lookEffectItem) throws Exception {
        PanelDataCenter.setLookVisible(lookEffectItem.getGuid(), false);
        SavedLookPreference.SavedLookStore.removeSavedLook(customerId, lookEffectItem.getGuid());
        // Posted to the UI thread because this runs on the io thread and lookItems backs the
        // adapter.
        AppContext.runOnUiThread(() -> lookItems.remove(lookEffectItem));
    }

    /**
     * doFinally runs on the io thread, so the refresh is posted to the UI thread.
     */
    private void notifySizeChangedAsync() throws Exception {
        AppContext.runOnUiThread(this::notifySizeChanged);
    }

    @UiThread
    private void notifySizeChanged() {
        // The listener gets the count after removal, then every row rebinds.
        if (sizeChangedListener != null) {
            sizeChangedListener.onItemSizeChanged(lookItems.size());
        }

        notifyDataSetChanged();
    }

    void setSizeChangedListener(@NonNull final SavedLookHeaderItem.OnSizeChangedListener onSizeChangedListener) {
        this.sizeChangedListener = onSizeChangedListener;
    }

    /**
     * Out-of-range positions log and return null instead of throwing, so callers must handle null.
     */
    public LookEffectItem getItem(final int position) {
        if (position < 0 || position >= lookItems.size()) {
            Log.error("CallingHistorySavedLooksAdapter", "[getItem] lookItems.size()=" + lookItems.size() + " get position=" + position);
            return null;
        }
        return lookItems.get(position);
    }

    boolean isEditMode() {
        return editMode;
    }

    void setEditMode(final boolean editMode) {
        this.editMode = editMode;
    }

    @CallSuper
    @Override
    public int getItemCount() {
        // The count reads lookItems directly, so any change to it must be followed by a notify
        // call.
        return lookItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final LookViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        // Each bind sets a new click listener bound to this item, so a recycled holder deletes the
        // look it now shows.
        final LookEffectItem item = lookItems.get(position);
        holder.nameView.setText(item.getName());
        item.loadThumbnail(holder.thumbnailView);
        holder.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.deleteButton.setOnClickListener(v -> onDeleteClicked(item, v));
    }

    @UiThread
    private void onDeleteClicked(@NonNull final LookEffectItem item, final View view) {
        // Each click starts its own delete; the outcome is only logged.
        createDeleteCompletable(item).subscribe(
            CallingHistorySavedLooksAdapter::onDeleteSuccess,
            CallingHistorySavedLooksAdapter::onDeleteError);
    }

    private static void onDeleteSuccess() throws Exception {
        Log.info("CallingHistorySavedLooksAdapter", "[onItemDeleteListener] item deleted");
    }

    /**
     * A failure is logged; the size notice and refresh still run via doFinally.
     */
    private static void onDeleteError(final Throwable throwable) throws Exception {
        Log.error("CallingHistorySavedLooksAdapter", "[onItemDeleteListener] delete failed", throwable);
    }
}
