/*
 * Backs a RecyclerView of face-contour pattern thumbnails for a fragment. The list starts with the
 * inherited default item, which getItemViewType maps to the NONE layout, while every other row
 * uses PATTERN. The base class builds both holders through the ViewType factories it is given.
 * loadPatterns first swaps in a list holding only the default item, then fills that same list off
 * the main thread and swaps it in again when the Single ends. Long-press listeners are looked up
 * per view type when a holder is created, so they must be registered before rows are inflated.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.FragmentAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

final class FaceContourPatternAdapter extends FragmentAdapter<FaceContourPatternAdapter.FacePatternItem, FaceContourPatternAdapter.FaceContourViewHolder> {

    /**
     * The base class receives these constants in declaration order, and each constant's ordinal is
     * its view type value, so reordering them changes the numbers returned by getItemViewType and
     * getPatternViewType.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<FaceContourViewHolder> {

        NONE {
            @Override
            public FaceContourViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Inflates from the parent's context rather than the supplied inflater, and does
                // not attach the view, so the RecyclerView can add it itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumbnail_face_contour_none, parent, false);
                return new FaceContourViewHolder(view);
            }
        },
        PATTERN {
            @Override
            public FaceContourViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumbnail_face_contour, parent, false);
                return new FaceContourViewHolder(view);
            }
        },
    }

    public static final class FacePatternItem extends CommonPanelItems.PatternItem {

        FacePatternItem(@NonNull SkuUnit.Pattern2 pattern) {
            super(pattern);
        }

        /**
         * Every pattern row reports itself as not selectable.
         */
        public boolean isSelectable() {
            return false;
        }
    }

    static class FaceContourViewHolder extends CommonPanelItems.FragmentViewHolder {

        FaceContourViewHolder(View view) {
            super(view);
        }
    }

    FaceContourPatternAdapter(final Fragment fragment, final RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Override
    protected FacePatternItem createItem(@NonNull SkuUnit.Pattern2 pattern) {
        return new FacePatternItem(pattern);
    }

    @Override
    public void onBindViewHolder(@NonNull FaceContourViewHolder holder, int position) {
        // The base binding runs first, then the holder receives this row's pattern.
        super.onBindViewHolder(holder, position);
        holder.bindPattern(getItem3(position).getPattern());
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(final int position) {
        final ViewType viewType = ViewType.PATTERN;

        // The default item maps to NONE wherever it sits; every other row, such as position 3 in a
        // loaded list, gets PATTERN's ordinal.
        if (isDefaultItemAt(position)) {
            return ViewType.NONE.ordinal();
        }

        return viewType.ordinal();
    }

    /**
     * Keyed by view type ordinal, so one listener serves every row of that type.
     */
    private final android.util.SparseArray<HolderTypeFactory.OnTriggerListener> longTriggerListeners = new android.util.SparseArray<>();

    /** A long press on a row of this view type goes to the listener. */
    void setLongTriggerListener(int viewType, HolderTypeFactory.OnTriggerListener listener) {
        longTriggerListeners.put(viewType, listener);
    }

    @NonNull
    @Override
    public FaceContourViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final FaceContourViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // This is the only place the map is read, so a listener set after holders of that type
        // exist does not reach them.
        final HolderTypeFactory.OnTriggerListener listener = longTriggerListeners.get(viewType);
        if (listener != null) {
            // The long click counts as handled only when the holder still has an adapter position
            // and the listener returns true; otherwise the event falls through.
            holder.itemView.setOnLongClickListener(v -> holder.getAdapterPosition() != NO_POSITION && listener.onTrigger(holder));
        }
        return holder;
    }

    @NonNull
    public final Single<List<FacePatternItem>> loadPatterns(@NonNull final Iterable<SkuUnit.Pattern2> patterns) {
        final List<FacePatternItem> items = new ArrayList<>();

        // The default item goes in before any loaded pattern, so it stays at position 0.
        items.add(defaultItem);

        // Shows the default-only list at once while the patterns load.
        replaceItems(items);

        return Single.fromCallable(new Callable<List<FacePatternItem>>() {
                    @Override
                    public List<FacePatternItem> call() throws Exception {
                        for (SkuUnit.Pattern2 pattern : patterns) {
                            // Items are built directly here rather than through createItem.
                            final FacePatternItem item = new FacePatternItem(pattern);

                            items.add(item);
                        }

                        return items;
                    }
                })
                .subscribeOn(YmkDatabase.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> replaceItems(items));
    }

    @Override
    protected int getItemLayoutRes() {
        // The base class gets the same layout that the PATTERN view type inflates.
        return R.layout.item_thumbnail_face_contour;
    }
}
