/*
 * Builds the item lists for the consultation-mode pattern pickers. loadPatterns wraps each SKU
 * pattern in a PatternItem on the database query scheduler, then swaps the adapter's items for the
 * new list on the main thread. Each nested adapter pairs a ViewType enum with a getItemViewType
 * that maps positions to its constants, and each constant inflates a normal or accessibility
 * layout depending on ConsultationModeUnit.isAccessibilityMode. Binding gives each holder its
 * pattern's SKU and marks the row at the selected position. The contour and general adapters use
 * one layout for every row, the eyebrow adapter picks by category, and the eye color adapter puts
 * a "none" row first.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.FragmentAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * Base for the consultation-mode pattern lists. Each subclass passes its own ViewType enum, and
 * the ordinal of each enum constant is the view type number used by getItemViewType and
 * getPatternViewType, so reordering constants changes which layout a position gets.
 */
abstract class MultiBrandPatternAdapter extends FragmentAdapter<CommonPanelItems.PatternItem, CommonPanelItems.FragmentViewHolder> {
    /**
     * Each subclass passes its ViewType values() here, which come in declaration order, so a list
     * index equals the ordinal of the constant at that index.
     */
    public MultiBrandPatternAdapter(Fragment fragment, RecyclerView recyclerView, List<? extends HolderTypeFactory.PaletteViewType<CommonPanelItems.FragmentViewHolder>> viewTypes) {
        super(fragment, recyclerView, viewTypes);
    }

    /** Position of the item that shows the given SKU item, or -1 when no item does. */
    public int indexOf(SkuUnit.SkuItem<?> item) {
        // Linear scan that compares the argument with each row's SKU item using equals, so when
        // two rows share a SKU item the lowest position wins. A null argument never matches and
        // gives -1 once the scan ends.
        for (int i = 0; i < getItemCount(); i++) {
            if (item != null && item.equals(getItem3(i).getSkuItem())) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the position holds a pattern the user can pick (not the default "none" row). */
    public boolean isPatternSelectable(int position) {
        // Short-circuits, so isDefaultItemAt is only asked about positions that isValidPosition
        // accepts. In the eye color list, position 0 holds the default item after loadPatterns and
        // so gives false.
        return isValidPosition(position) && !isDefaultItemAt(position);
    }

    /**
     * fromCallable is lazy, so nothing is built and no items change until the returned Single is
     * subscribed. The callable then fills the list on YmkDatabase.queryScheduler, and the result
     * is delivered on the main thread.
     */
    public Single<List<CommonPanelItems.PatternItem>> loadPatterns(final List<SkuUnit.Pattern2> my100Patterns){
        // Created outside the callable so that the doFinally step below can hand this same list to
        // replaceItems.
        final List<CommonPanelItems.PatternItem> patterns = new ArrayList();
        return Single.fromCallable(new Callable<List<CommonPanelItems.PatternItem>>() {
            public List<CommonPanelItems.PatternItem> call() throws Exception {
                Iterator iterator = my100Patterns.iterator();

                while(iterator.hasNext()) {
                    SkuUnit.Pattern2 sp = (SkuUnit.Pattern2)iterator.next();
                    // Goes through createItem, so a subclass override decides what item each
                    // pattern becomes.
                    patterns.add(MultiBrandPatternAdapter.this.createItem(sp));
                }

                return patterns;
            }
        }).subscribeOn(YmkDatabase.queryScheduler).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(() -> {
            MultiBrandPatternAdapter.this.replaceItems(patterns);
        });
    }

    @Override
    protected CommonPanelItems.PatternItem createItem(SkuUnit.Pattern2 p) {
        return new CommonPanelItems.PatternItem(p);
    }

    @Override
    public void onBindViewHolder(CommonPanelItems.FragmentViewHolder h, int position) {
        // The superclass binding runs first, and the two calls below then set the SKU and the
        // selection flag on every bind, so a recycled holder takes this row's values.
        super.onBindViewHolder(h, position);
        h.bind(getItem3(position).getPattern().getSku());
        // Only the row whose position equals getSelectedPosition is drawn as selected. If that
        // value matches no position, no row is.
        h.setItemSelected(position == this.getSelectedPosition());
    }

    /**
     * Contour list where every row, whatever its content, gets the single PATTERN type, ordinal 0.
     */
    protected static class LiveContourPatternAdapter extends MultiBrandPatternAdapter {

        LiveContourPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(MultiBrandPatternAdapter.LiveContourPatternAdapter.ViewType.values()));
        }

        @Override
        protected int getItemLayoutRes() {
            // Returns the same layout pair that ViewType.PATTERN inflates below, chosen by
            // accessibility mode at the time of the call.
            return ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_contour_pattern_accessibility : R.layout.item_contour_pattern;
        }

        @Override
        protected int getPatternViewType() {
            return MultiBrandPatternAdapter.LiveContourPatternAdapter.ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return MultiBrandPatternAdapter.LiveContourPatternAdapter.ViewType.PATTERN.ordinal();
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<CommonPanelItems.FragmentViewHolder> {
            PATTERN {
                @Override
                public CommonPanelItems.FragmentViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public CommonPanelItems.FragmentViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new CommonPanelItems.FragmentViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_contour_pattern_accessibility : R.layout.item_contour_pattern, parent, false));
                }
            }
        }
    }

    /**
     * General pattern list. Like the contour list, it has one PATTERN type, ordinal 0, for every
     * row, but with the item_pattern layouts.
     */
    protected static class LivePatternAdapter extends MultiBrandPatternAdapter {

        LivePatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(MultiBrandPatternAdapter.LivePatternAdapter.ViewType.values()));
        }

        @Override
        protected int getItemLayoutRes() {
            return ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_accessibility : R.layout.item_pattern;
        }

        @Override
        protected int getPatternViewType() {
            return MultiBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return MultiBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal();
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<CommonPanelItems.FragmentViewHolder> {
            PATTERN {
                @Override
                public CommonPanelItems.FragmentViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public CommonPanelItems.FragmentViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new CommonPanelItems.FragmentViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_accessibility : R.layout.item_pattern, parent, false));
                }
            }
        }
    }

    /**
     * Eyebrow list with two row types, chosen per item by category.
     */
    static class LiveEyebrowPatternAdapter extends MultiBrandPatternAdapter {

        LiveEyebrowPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(LiveEyebrowPatternAdapter.ViewType.values()));
        }

        @Override
        protected int getItemLayoutRes() {
            return ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_accessibility : R.layout.item_pattern_eyebrow;
        }

        @Override
        protected int getPatternViewType() {
            return MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            try {
                // A category equal to "Eyebrow_general" in any letter case, for example
                // "EYEBROW_GENERAL", gives ORIGINAL, ordinal 0. Every other category gives
                // PATTERN, ordinal 1, and so does null, because equalsIgnoreCase(null) is false.
                return "Eyebrow_general".equalsIgnoreCase(((CommonPanelItems.PatternItem)this.getItem3(position)).getCategory()) ? MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal() : MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal();
            } catch (Exception e) {
                // Any exception thrown while reading the item or its category falls back to the
                // ordinary PATTERN layout, so the row still gets a view type.
                return MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal();
            }
        }

        /**
         * Same steps as the base version, with items still made by createItem. Being final, it
         * cannot be changed again below this class.
         */
        @Override
        public final Single<List<CommonPanelItems.PatternItem>> loadPatterns(final List<SkuUnit.Pattern2> my100Patterns) {
            final List<CommonPanelItems.PatternItem> patterns = new ArrayList();
            return Single.fromCallable(new Callable<List<CommonPanelItems.PatternItem>>() {
                public List<CommonPanelItems.PatternItem> call() throws Exception {
                    Iterator iterator = my100Patterns.iterator();

                    while(iterator.hasNext()) {
                        SkuUnit.Pattern2 p = (SkuUnit.Pattern2)iterator.next();
                        patterns.add(MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.this.createItem(p));
                    }

                    return patterns;
                }
            }).subscribeOn(YmkDatabase.queryScheduler).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(() -> {
                MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.this.replaceItems(patterns);
            });
        }

        /**
         * ORIGINAL inflates its own layout for the general eyebrow row, while PATTERN inflates the
         * same pair that getItemLayoutRes returns.
         */
        enum ViewType implements HolderTypeFactory.PaletteViewType<CommonPanelItems.FragmentViewHolder> {
            ORIGINAL {
                @Override
                public CommonPanelItems.FragmentViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public CommonPanelItems.FragmentViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new CommonPanelItems.FragmentViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_original_accessibility : R.layout.item_pattern_original, parent, false));
                }
            },
            PATTERN {
                @Override
                public CommonPanelItems.FragmentViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public CommonPanelItems.FragmentViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new CommonPanelItems.FragmentViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_accessibility : R.layout.item_pattern_eyebrow, parent, false));
                }
            }
        }
    }

    /**
     * Eye color list that keeps a default "none" row ahead of the patterns and gives it its own
     * NONE layout.
     */
    static class LiveEyeColorPatternAdapter extends MultiBrandPatternAdapter {

        LiveEyeColorPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(LiveEyeColorPatternAdapter.ViewType.values()));
        }

        @Override
        protected int getItemLayoutRes() {
            return ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_eye_color_pattern_accessibility_consultation : R.layout.item_pattern_eye_color_pattern_consultation;
        }

        @Override
        public final Single<List<CommonPanelItems.PatternItem>> loadPatterns(final List<SkuUnit.Pattern2> my100Patterns) {
            // This one list goes to replaceItems twice: first holding only the default item, then
            // again in doFinally after the patterns are appended. With n patterns the list ends as
            // n + 1 rows, with the default at position 0.
            final List<CommonPanelItems.PatternItem> patterns = new ArrayList();
            // Show the "none" item right away, before the patterns are loaded.
            patterns.add(LiveEyeColorPatternAdapter.this.defaultItem);
            // Runs as soon as loadPatterns is called, on the calling thread, and not when the
            // Single is subscribed.
            this.replaceItems(patterns);
            return Single.fromCallable(new Callable<List<CommonPanelItems.PatternItem>>() {
                public List<CommonPanelItems.PatternItem> call() throws Exception {
                    Iterator iterator = my100Patterns.iterator();

                    while(iterator.hasNext()) {
                        SkuUnit.Pattern2 EyeColorPattern = (SkuUnit.Pattern2)iterator.next();
                        // Items are built directly here and not through createItem, so an override
                        // of createItem has no effect on this list.
                        patterns.add(new CommonPanelItems.PatternItem(EyeColorPattern));
                    }

                    return patterns;
                }
            }).subscribeOn(YmkDatabase.queryScheduler).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(() -> {
                MultiBrandPatternAdapter.LiveEyeColorPatternAdapter.this.replaceItems(patterns);
            });
        }

        @Override
        protected int getPatternViewType() {
            return MultiBrandPatternAdapter.LiveEyeColorPatternAdapter.ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            // Example: after two patterns load, the rows are [default, p1, p2], giving types 0, 1
            // and 1 (NONE, PATTERN, PATTERN).
            return this.isDefaultItemAt(position) ? findTypeIndex() : this.getPatternViewType();
        }

        private static int findTypeIndex() {
            return MultiBrandPatternAdapter.LiveEyeColorPatternAdapter.ViewType.NONE.ordinal();
        }

        /**
         * NONE inflates the shared color "none" layouts, and PATTERN inflates the same pair that
         * getItemLayoutRes returns.
         */
        enum ViewType implements HolderTypeFactory.PaletteViewType<CommonPanelItems.FragmentViewHolder> {
            NONE {
                @Override
                public CommonPanelItems.FragmentViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public CommonPanelItems.FragmentViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new CommonPanelItems.FragmentViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },
            PATTERN {
                @Override
                public CommonPanelItems.FragmentViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public CommonPanelItems.FragmentViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new CommonPanelItems.FragmentViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_eye_color_pattern_accessibility_consultation : R.layout.item_pattern_eye_color_pattern_consultation, parent, false));
                }
            }
        }
    }
}
