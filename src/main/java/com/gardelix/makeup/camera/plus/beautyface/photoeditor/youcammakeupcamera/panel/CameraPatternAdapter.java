/*
 * Feeds a RecyclerView of makeup patterns for the camera panels, with one nested adapter per panel
 * style that picks the item layouts and view types. queryItems turns SkuUnit patterns into
 * PatternItems on YmkDatabase.queryScheduler, then hands the same list to replaceItems through
 * doFinally. The eyebrow and eye-color adapters put the inherited defaultItem at the head of that
 * list, and their view types tell it apart from real patterns. The static videoMode flag is
 * written by every constructor and read by the ViewType enums whenever they inflate a holder. A
 * touch listener set on the adapter is attached to each item view on every bind.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.FragmentAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 相機的樣式 Adapter
 */
abstract class CameraPatternAdapter extends FragmentAdapter<CommonPanelItems.PatternItem, CameraPatternAdapter.PatternViewHolder> {

    /**
     * Static, so it is shared by every adapter instance: the most recently constructed adapter
     * decides which layouts all ViewType enums inflate from then on.
     */
    private static boolean videoMode = false;
    /**
     * Null until setTouchListener is called; binding with null clears any listener left on a
     * recycled item view.
     */
    private View.OnTouchListener touchListener;

    /**
     * Private, so only the nested subclasses can construct it. A video consultation forces
     * videoMode to true even when isVideoMode is false.
     */
    private CameraPatternAdapter(Fragment fragment, RecyclerView recyclerView, List<? extends HolderTypeFactory.PaletteViewType<PatternViewHolder>> viewTypes, boolean isVideoMode) {
        super(fragment, recyclerView, viewTypes);
        videoMode = isVideoMode || VideoConsultationUtility.isVideoConsultation();
    }

    /**
     * 建立項目後更新列表
     */
    public io.reactivex.Single<List<CommonPanelItems.PatternItem>> queryItems(final List<SkuUnit.Pattern2> patterns) {
        // One list is shared by both lambdas: buildItems fills it off the main thread and
        // applyItems then passes that same instance to replaceItems.
        final List<CommonPanelItems.PatternItem> items = new ArrayList<>();
        // The Single is cold, so nothing is built until it is subscribed. Because doFinally also
        // runs on error or disposal, a createItem failure still shows the items built before it.
        return io.reactivex.Single.fromCallable(() -> buildItems(patterns, items))
                .subscribeOn(YmkDatabase.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> applyItems(items));
    }

    /**
     * Keeps the input order; an empty pattern list yields an empty list, which clears the adapter
     * once applied.
     */
    private List<CommonPanelItems.PatternItem> buildItems(List<SkuUnit.Pattern2> patterns, List<CommonPanelItems.PatternItem> items) throws Exception {
        for (SkuUnit.Pattern2 pattern : patterns) {
            items.add(createItem(pattern));
        }
        return items;
    }

    private void applyItems(List<CommonPanelItems.PatternItem> items) throws Exception {
        replaceItems(items);
    }

    /**
     * The eye-color adapter's buildItems builds PatternItems directly, so overriding this does not
     * affect that panel.
     */
    @Override
    protected CommonPanelItems.PatternItem createItem(SkuUnit.Pattern2 pattern) {
        return new CommonPanelItems.PatternItem(pattern);
    }

    @Override
    public void onBindViewHolder(PatternViewHolder viewHolder, int position) {
        // The base bind runs first, so this method only adds the touch listener and the pattern
        // binding on top of it.
        super.onBindViewHolder(viewHolder, position);
        viewHolder.itemView.setOnTouchListener(touchListener);
        final CommonPanelItems.PatternItem item = getItem3(position);
        viewHolder.bindPattern(item.getPattern());
    }

    /** Same as queryItems. */
    io.reactivex.Single<List<CommonPanelItems.PatternItem>> setPatterns(final List<SkuUnit.Pattern2> patterns) {
        // queryItems dispatches virtually, so the eyebrow and eye-color adapters' own versions,
        // which add the default item, run through here.
        return queryItems(patterns);
    }

    /** Given to every item view; it may consume a touch before the item is picked. */
    void setTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
        // Rebinding is what applies the new listener to views that are already on screen, because
        // onBindViewHolder is the only place it is attached.
        notifyItemsChanged();
    }

    /** A pattern, not the leading default item, is selected. */
    boolean isPatternSelected() {
        // Returns false when nothing is selected, without asking which item sits at the selected
        // position.
        return hasSelection() && !isDefaultItemAt(getSelectedPosition());
    }

    /**
     * Linear scan by pattern id. A null or empty guid never matches, so it returns NO_POSITION
     * even if an item has an empty id. For example, with ids A, B, C, indexOf("B") is 1.
     */
    int indexOf(String patternGuid) {
        for (int i = 0; i < getItemCount(); i++) {
            if (!TextUtils.isEmpty(patternGuid) && patternGuid.equals(getItem3(i).getPattern().getId())) {
                return i;
            }
        }
        return NO_POSITION;
    }

    /**
     * Matches on id alone, so a different object with the same id is found. A null item returns
     * NO_POSITION without touching the list.
     */
    int indexOfItem(SkuUnit.SkuItem<?> item) {
        for (int i = 0; i < getItemCount(); i++) {
            // The unit's pattern and the listed one are separate instances of the same pattern.
            if (item != null && item.getId().equals(getItem3(i).getPattern().getId())) {
                return i;
            }
        }
        return NO_POSITION;
    }

    /**
     * Single view type: every position, including the first, inflates item_pattern_camera.
     */
    protected static class LivePatternAdapter extends CameraPatternAdapter {

        public LivePatternAdapter(Fragment fragment, RecyclerView recyclerView, boolean isVideoMode) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), isVideoMode);
        }

        @Override
        protected int getItemLayoutRes() {
            return R.layout.item_pattern_camera;
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int i) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
                    return new PatternViewHolder.ItemViewHolder(inflater.inflate(R.layout.item_pattern_camera, root, false));
                }
            };
        }
    }

    /**
     * The only adapter that gives the eyebrow "general" pattern its own ORIGINAL layout.
     */
    static class LiveEyebrowPatternAdapter extends CameraPatternAdapter {
        LiveEyebrowPatternAdapter(Fragment fragment, RecyclerView recyclerView, boolean isVideoMode) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), isVideoMode);
        }

        @Override
        protected int getItemLayoutRes() {
            return R.layout.item_pattern_camera;
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int i) {
            // Position 0 is taken to be the default item that buildItems puts first, so it always
            // gets NONE. For example, ids [default, eyebrow_GENERAL, x] map to NONE, ORIGINAL and
            // PATTERN, because the id check ignores case.
            try {
                if (i == 0) {
                    return ViewType.NONE.ordinal();
                }
                final CommonPanelItems.PatternItem item = getItem3(i);
                return "Eyebrow_general".equalsIgnoreCase(item.getPatternId()) ? ViewType.ORIGINAL.ordinal() : ViewType.PATTERN.ordinal();
            } catch (Exception e) {
                // Any failure while reading the item, such as a position the list does not hold
                // yet, falls back to the ordinary pattern layout rather than failing the layout
                // pass.
                return ViewType.PATTERN.ordinal();
            }
        }

        /**
         * Same threading as the base queryItems. The only change is the default item at index 0,
         * which getItemViewType depends on.
         */
        @Override
        public final io.reactivex.Single<List<CommonPanelItems.PatternItem>> queryItems(final List<SkuUnit.Pattern2> items) {
            final List<CommonPanelItems.PatternItem> patternItems = new ArrayList<>();
            return io.reactivex.Single.fromCallable(() -> buildItems(patternItems, items))
                    .subscribeOn(YmkDatabase.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() -> applyItems(patternItems));
        }

        private List<CommonPanelItems.PatternItem> buildItems(List<CommonPanelItems.PatternItem> patternItems, List<SkuUnit.Pattern2> items) throws Exception {
            // Without this head item, position 0 would hold a real pattern and would be drawn with
            // the NONE layout.
            patternItems.add(defaultItem);
            for (SkuUnit.Pattern2 pattern : items) {
                patternItems.add(createItem(pattern));
            }
            return patternItems;
        }

        private void applyItems(List<CommonPanelItems.PatternItem> patternItems) throws Exception {
            replaceItems(patternItems);
        }

        /**
         * The ordinals NONE=0, ORIGINAL=1 and PATTERN=2 equal each constant's index in the list
         * passed to the constructor, and getItemViewType returns those ordinals.
         */
        enum ViewType implements HolderTypeFactory.PaletteViewType<PatternViewHolder> {
            NONE {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
                    // videoMode is read when the holder is created, not when the adapter is built,
                    // so a later adapter's constructor can change this choice.
                    return new PatternViewHolder.ItemViewHolder(inflater.inflate(videoMode ? R.layout.item_color_none_video : R.layout.item_pattern_none, root, false));
                }
            },

            ORIGINAL {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
                    return new PatternViewHolder.ItemViewHolder(inflater.inflate(R.layout.item_pattern_original_camera, root, false));
                }
            },

            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
                    return new PatternViewHolder.ItemViewHolder(inflater.inflate(R.layout.item_pattern_camera, root, false));
                }
            },
        }
    }

    /**
     * Same single-type scheme as LivePatternAdapter, using the item_pattern_ex_camera layout.
     */
    static class LivePatternExAdapter extends CameraPatternAdapter {

        LivePatternExAdapter(Fragment fragment, RecyclerView recyclerView, boolean isVideoMode) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), isVideoMode);
        }

        @Override
        protected int getItemLayoutRes() {
            return R.layout.item_pattern_ex_camera;
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int i) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
                    return new PatternViewHolder.ItemViewHolder(inflater.inflate(R.layout.item_pattern_ex_camera, root, false));
                }
            }
        }
    }

    /**
     * Same single-type scheme, with face-contour thumbnails as items.
     */
    static class LiveContourPatternAdapter extends CameraPatternAdapter {
        LiveContourPatternAdapter(Fragment fragment, RecyclerView recyclerView, boolean isVideoMode) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), isVideoMode);
        }

        @Override
        protected int getItemLayoutRes() {
            return R.layout.item_thumbnail_face_contour;
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int i) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
                    return new PatternViewHolder.ItemViewHolder(inflater.inflate(R.layout.item_thumbnail_face_contour, root, false));
                }
            };
        }
    }

    /**
     * Switches between two layout sets depending on whether the incoming patterns are custom SKUs.
     * It decides this again on every query.
     */
    static class CameraEyeColorPatternAdapter extends CameraPatternAdapter {

        /**
         * Taken only from the first pattern of the latest query; false for an empty list.
         */
        private boolean hasCustomSku;

        CameraEyeColorPatternAdapter(Fragment fragment, RecyclerView recyclerView, boolean isVideoMode) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), isVideoMode);
        }

        @Override
        protected int getItemLayoutRes() {
            // Follows hasCustomSku, so it changes only after queryItems has run.
            return hasCustomSku ? R.layout.item_camera_pattern_eye_color_pattern : R.layout.item_pattern_eye_color_pattern_camera;
        }

        @Override
        public final io.reactivex.Single<List<CommonPanelItems.PatternItem>> queryItems(final List<SkuUnit.Pattern2> items) {
            // Set before the first replaceItems so that the rebind it causes already uses the new
            // layouts and view types.
            hasCustomSku = !items.isEmpty() && items.get(0).isCustomSku();
            final List<CommonPanelItems.PatternItem> patternItems = new ArrayList<>();
            // Shows only the default item right away, before the background build begins. The same
            // list instance is then extended and applied again when the build finishes.
            patternItems.add(defaultItem);
            replaceItems(patternItems);

            return io.reactivex.Single.fromCallable(() -> buildItems(items, patternItems))
                    .subscribeOn(YmkDatabase.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() -> applyItems(patternItems));
        }

        /**
         * Appends after the default item that is already in the list, building PatternItems
         * directly rather than through createItem.
         */
        private static List<CommonPanelItems.PatternItem> buildItems(List<SkuUnit.Pattern2> items, List<CommonPanelItems.PatternItem> patternItems) throws Exception {
            for (SkuUnit.Pattern2 pattern : items) {
                patternItems.add(new CommonPanelItems.PatternItem(pattern));
            }
            return patternItems;
        }

        private void applyItems(List<CommonPanelItems.PatternItem> patternItems) throws Exception {
            replaceItems(patternItems);
        }

        private int getNoneViewType() {
            // With hasCustomSku true, the BUILT_IN types are used, otherwise the SKU ones. For
            // example, hasCustomSku=false gives NONE_SKU, ordinal 2.
            return (hasCustomSku ? ViewType.NONE_BUILT_IN : ViewType.NONE_SKU).ordinal();
        }

        @Override
        protected int getPatternViewType() {
            return (hasCustomSku ? ViewType.PATTERN_BUILT_IN : ViewType.PATTERN_MAIN_SKU).ordinal();
        }

        @Override
        public int getItemViewType(int i) {
            // Only the default item gets a "none" holder; every other position gets the pattern
            // type for the current mode.
            return isDefaultItemAt(i) ? getNoneViewType() : getPatternViewType();
        }

        /**
         * The four ordinals (0 to 3) index this list. Unlike the other adapters, these create
         * plain PatternViewHolders, not ItemViewHolders.
         */
        enum ViewType implements HolderTypeFactory.PaletteViewType<PatternViewHolder> {
            NONE_BUILT_IN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
                    return new PatternViewHolder(inflater.inflate(videoMode ? R.layout.item_color_none_eye_color_video : R.layout.item_color_none_eye_color, root, false));
                }
            },
            PATTERN_BUILT_IN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
                    return new PatternViewHolder(inflater.inflate(R.layout.item_camera_pattern_eye_color_pattern, root, false));
                }
            },

            NONE_SKU {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
                    return new PatternViewHolder(inflater.inflate(videoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera, root, false));
                }
            },

            PATTERN_MAIN_SKU {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
                    return new PatternViewHolder(inflater.inflate(R.layout.item_pattern_eye_color_pattern_camera, root, false));
                }
            },
        }
    }

    /**
     * Adds a text label to each item, naming the lipstick type read from the pattern's profile.
     */
    static class LipstickPatternAdapter extends CameraPatternAdapter {
        LipstickPatternAdapter(Fragment fragment, RecyclerView recyclerView, boolean isVideoMode) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), isVideoMode);
        }

        @Override
        protected int getItemLayoutRes() {
            // Must agree with the layout that ViewType.PATTERN inflates, since both follow
            // videoMode.
            return videoMode ? R.layout.item_pattern_lipstick_video : R.layout.item_pattern_lipstick;
        }

        @Override
        public void onBindViewHolder(PatternViewHolder viewHolder, int position) {
            super.onBindViewHolder(viewHolder, position);
            final CommonPanelItems.PatternItem patternItem = getItem3(position);
            // Looks up the label view on every bind, so both lipstick layouts need a view with
            // this id.
            final TextView textView = (TextView) viewHolder.itemView.findViewById(R.id.camera_lipstick_pattern_text);
            // Assumes every item's primitive is a YMKPrimitiveData.PatternPrimitive with a profile; any
            // other primitive fails the cast. The label text comes from the profile's lipstick
            // type.
            textView.setText(Globals.getInstance().getString(PanelDataCenter.getLipstickTypeNameResId(((YMKPrimitiveData.PatternPrimitive) patternItem.getPattern().getData()).getProfile().getType())));
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int i) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
                    // The layout depends on videoMode at the time the holder is created; holders
                    // made before a mode change keep their old layout.
                    return new PatternViewHolder.ItemViewHolder(inflater.inflate(videoMode ? R.layout.item_pattern_lipstick_video : R.layout.item_pattern_lipstick, root, false));
                }
            }
        }
    }

    /**
     * Adds nothing to FragmentViewHolder. It exists so the adapter and the ViewType enums share
     * one holder type.
     */
    static class PatternViewHolder extends CommonPanelItems.FragmentViewHolder {
        public PatternViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * A subclass with no extra behavior, used by most ViewType constants in place of the base
         * holder.
         */
        private static class ItemViewHolder extends PatternViewHolder {
            ItemViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
