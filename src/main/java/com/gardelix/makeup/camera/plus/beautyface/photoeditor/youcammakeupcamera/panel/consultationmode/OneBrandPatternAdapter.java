/*
 * Builds and binds the item lists for the consultation-mode pattern pickers, with one nested
 * subclass per picker kind. In each subclass, the Single returned by loadPatternItems turns a list
 * of SkuUnit.Pattern2 into PatternItem rows on YmkDatabase.queryScheduler. It then hands that same
 * list to replaceItems on the Android main thread. The subclasses differ in the layouts they
 * inflate and in how getItemViewType maps a position to a ViewType ordinal. That ordinal must line
 * up with the ViewType list each one passes to the constructor.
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
import java.util.List;

/**
 * The private constructor means only the classes nested here can extend this adapter. Each one
 * passes Arrays.asList of its own ViewType values, so a constant's index in that list equals its
 * ordinal.
 */
abstract class OneBrandPatternAdapter extends FragmentAdapter<CommonPanelItems.PatternItem, CommonPanelItems.FragmentViewHolder> {
    private OneBrandPatternAdapter(Fragment fragment, RecyclerView recyclerView, List<? extends HolderTypeFactory.PaletteViewType<CommonPanelItems.FragmentViewHolder>> viewTypes) {
        super(fragment, recyclerView, viewTypes);
    }

    /**
     * Nothing runs until the returned Single is subscribed. The list is shared by the callable,
     * which fills it in the background, and by doOnSuccess, which commits it on the main thread,
     * so the emitted items and the committed list are the same object. A null source makes the
     * loop throw, which reaches the subscriber as an error and skips the commit.
     */
    public io.reactivex.Single<List<CommonPanelItems.PatternItem>> loadPatternItems(List<SkuUnit.Pattern2> source) {
        final List<CommonPanelItems.PatternItem> dstList = new ArrayList<>();
        return io.reactivex.Single.fromCallable(() -> collectItems(source, dstList))
                .subscribeOn(YmkDatabase.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(items -> commitItems(dstList));
    }

    /**
     * Appends one item per pattern, in source order, through createItem. An empty source yields an
     * empty list, which is still committed.
     */
    private List<CommonPanelItems.PatternItem> collectItems(List<SkuUnit.Pattern2> source, List<CommonPanelItems.PatternItem> dstList) throws Exception {
        for (final SkuUnit.Pattern2 pattern : source) {
            dstList.add(createItem(pattern));
        }
        return dstList;
    }

    /** Position of the item that shows the given pattern, or -1 when no item does. */
    public int findPosition(SkuUnit.Pattern2 pattern) {
        // This is a linear scan that returns the first match, using equals on each item's pattern.
        // A null pattern never matches, so the loop runs to the end and returns -1.
        for (int i = 0; i < getItemCount(); i++) {
            if (pattern != null && pattern.equals(getItem3(i).getPattern())) {
                return i;
            }
        }
        return -1;
    }

    private void commitItems(List<CommonPanelItems.PatternItem> dstList) throws Exception {
        replaceItems(dstList);
    }

    /**
     * The base collectItems calls this for every pattern, so overriding it changes what each
     * loaded row holds.
     */
    @Override
    protected CommonPanelItems.PatternItem createItem(SkuUnit.Pattern2 pattern2) {
        return new CommonPanelItems.PatternItem(pattern2);
    }

    @Override
    public void onBindViewHolder(CommonPanelItems.FragmentViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The cast assumes every row is a PatternItem. The selected mark is set only here, by
        // comparing with getSelectedPosition, so a row's highlight changes only when that row is
        // bound again.
        CommonPanelItems.PatternItem patternItem = (CommonPanelItems.PatternItem) getItem3(position);
        holder.setDisplayText(patternItem.getDisplayText());
        holder.setItemSelected(position == getSelectedPosition());
    }

    /**
     * Plain pattern picker in which every row uses the single PATTERN type.
     */
    protected static class LivePatternAdapter extends OneBrandPatternAdapter {
        LivePatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getItemLayoutRes() {
            // Accessibility mode switches to the accessibility layout. The same check is repeated
            // when PATTERN inflates a holder, so the two choices must be kept in step.
            return ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_accessibility : R.layout.item_pattern;
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            // Every position maps to PATTERN, ordinal 0, which is the only entry in the list given
            // to the constructor.
            return ViewType.PATTERN.ordinal();
        }

        /**
         * The accessibility check is read again each time a holder is inflated, not cached.
         */
        enum ViewType implements HolderTypeFactory.PaletteViewType<CommonPanelItems.FragmentViewHolder> {
            PATTERN {
                @Override
                public CommonPanelItems.FragmentViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                    return newViewHolder(layoutInflater, viewGroup);
                }

                public CommonPanelItems.FragmentViewHolder newViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                    return new CommonPanelItems.FragmentViewHolder(layoutInflater.inflate(
                            ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_accessibility : R.layout.item_pattern, viewGroup, false));
                }
            },
        }
    }

    /**
     * Contour pattern picker, built the same way as LivePatternAdapter but using the contour
     * layouts.
     */
    protected static class LiveContourPatternAdapter extends OneBrandPatternAdapter {
        LiveContourPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getItemLayoutRes() {
            return ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_contour_pattern_accessibility : R.layout.item_contour_pattern;
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<CommonPanelItems.FragmentViewHolder> {
            PATTERN {
                @Override
                public CommonPanelItems.FragmentViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                    return newViewHolder(layoutInflater, viewGroup);
                }

                public CommonPanelItems.FragmentViewHolder newViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                    return new CommonPanelItems.FragmentViewHolder(layoutInflater.inflate(
                            ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_contour_pattern_accessibility : R.layout.item_contour_pattern, viewGroup, false));
                }
            },
        }
    }

    /**
     * Eye-colour picker whose first row is the default item, drawn with the NONE layout ahead of
     * the loaded patterns.
     */
    static class LiveEyeColorPatternAdapter extends OneBrandPatternAdapter {
        LiveEyeColorPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getItemLayoutRes() {
            return ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_eye_color_pattern_accessibility_consultation : R.layout.item_pattern_eye_color_pattern_consultation;
        }

        @Override
        public final io.reactivex.Single<List<CommonPanelItems.PatternItem>> loadPatternItems(List<SkuUnit.Pattern2> source) {
            final List<CommonPanelItems.PatternItem> dstList = new ArrayList<>();
            // The default item is committed as soon as loadPatternItems is called, before any
            // subscription, so that row shows while patterns load. The patterns are later appended
            // behind it in the same list, and the whole list is committed again on success.
            dstList.add(this.defaultItem);
            replaceItems(dstList);
            return io.reactivex.Single.fromCallable(() -> collectItems(source, dstList))
                    .subscribeOn(YmkDatabase.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSuccess(items -> commitItems(dstList));
        }
        /**
         * NONE is ordinal 0 and PATTERN is ordinal 1, which matches their order in
         * ViewType.values() as given to the constructor.
         */
        private static int findTypeIndex() {
            return ViewType.NONE.ordinal();
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            // For example, with the default item at position 0 and two patterns after it,
            // positions 0, 1 and 2 give types 0, 1 and 1.
            return isDefaultItemAt(position) ? findTypeIndex() : getPatternViewType();
        }

        /**
         * This static loop builds each PatternItem directly, so it does not go through createItem.
         */
        private static List<CommonPanelItems.PatternItem> collectItems(List<SkuUnit.Pattern2> source, List<CommonPanelItems.PatternItem> dstList) throws Exception {
            for (final SkuUnit.Pattern2 pattern : source) {
                dstList.add(new CommonPanelItems.PatternItem(pattern));
            }
            return dstList;
        }
        private void commitItems(List<CommonPanelItems.PatternItem> dstList) throws Exception {
            replaceItems(dstList);
        }

        /**
         * NONE inflates the "none" colour layout used for the default row, and PATTERN inflates
         * the eye-colour pattern layout.
         */
        enum ViewType implements HolderTypeFactory.PaletteViewType<CommonPanelItems.FragmentViewHolder> {
            NONE {
                @Override
                public CommonPanelItems.FragmentViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                    return newViewHolder(layoutInflater, viewGroup);
                }

                public CommonPanelItems.FragmentViewHolder newViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                    return new CommonPanelItems.FragmentViewHolder(layoutInflater.inflate(
                            ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, viewGroup, false));
                }
            },
            PATTERN {
                @Override
                public CommonPanelItems.FragmentViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                    return newViewHolder(layoutInflater, viewGroup);
                }

                public CommonPanelItems.FragmentViewHolder newViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                    return new CommonPanelItems.FragmentViewHolder(layoutInflater.inflate(
                            ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_eye_color_pattern_accessibility_consultation : R.layout.item_pattern_eye_color_pattern_consultation, viewGroup, false));
                }
            }
        }
    }

    /**
     * Eyebrow picker in which the pattern whose id is "Eyebrow_general" gets the ORIGINAL row and
     * every other pattern gets PATTERN.
     */
    static class LiveEyebrowPatternAdapter extends OneBrandPatternAdapter {
        LiveEyebrowPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getItemLayoutRes() {
            // In accessibility mode this uses the shared accessibility pattern layout rather than
            // an eyebrow-specific one.
            return ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_accessibility : R.layout.item_pattern_eyebrow;
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            try {
                // The id comparison ignores case, so "EYEBROW_GENERAL" also yields ORIGINAL (0). A
                // null id simply fails the match and yields PATTERN (1).
                return "Eyebrow_general".equalsIgnoreCase(((CommonPanelItems.PatternItem)getItem3(position)).getPattern().getId()) ? ViewType.ORIGINAL.ordinal() : ViewType.PATTERN.ordinal();
            } catch (Exception e) {
                // Any failure while reading the item, such as a row that is not a PatternItem or
                // has no pattern, falls back to the ordinary PATTERN row.
                return ViewType.PATTERN.ordinal();
            }
        }

        @Override
        public final io.reactivex.Single<List<CommonPanelItems.PatternItem>> loadPatternItems(List<SkuUnit.Pattern2> source) {
            final List<CommonPanelItems.PatternItem> dstList = new ArrayList<>();
            return io.reactivex.Single.fromCallable(() -> collectItems(source, dstList))
                    .subscribeOn(YmkDatabase.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSuccess(items -> commitItems(dstList));
        }

        private List<CommonPanelItems.PatternItem> collectItems(List<SkuUnit.Pattern2> source, List<CommonPanelItems.PatternItem> dstList) throws Exception {
            for (final SkuUnit.Pattern2 pattern : source) {
                dstList.add(createItem(pattern));
            }
            return dstList;
        }

        private void commitItems(List<CommonPanelItems.PatternItem> dstList) throws Exception {
            replaceItems(dstList);
        }

        /**
         * ORIGINAL (ordinal 0) inflates the "original" layouts, and PATTERN (ordinal 1) inflates
         * the eyebrow pattern layouts.
         */
        enum ViewType implements HolderTypeFactory.PaletteViewType<CommonPanelItems.FragmentViewHolder> {
            ORIGINAL {
                @Override
                public CommonPanelItems.FragmentViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                    return newViewHolder(layoutInflater, viewGroup);
                }

                public CommonPanelItems.FragmentViewHolder newViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                    return new CommonPanelItems.FragmentViewHolder(layoutInflater.inflate(
                            ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_original_accessibility : R.layout.item_pattern_original, viewGroup, false));
                }
            },
            PATTERN {
                @Override
                public CommonPanelItems.FragmentViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                    return newViewHolder(layoutInflater, viewGroup);
                }

                public CommonPanelItems.FragmentViewHolder newViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                    return new CommonPanelItems.FragmentViewHolder(layoutInflater.inflate(
                            ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_accessibility : R.layout.item_pattern_eyebrow, viewGroup, false));
                }
            }
        }
    }

}
