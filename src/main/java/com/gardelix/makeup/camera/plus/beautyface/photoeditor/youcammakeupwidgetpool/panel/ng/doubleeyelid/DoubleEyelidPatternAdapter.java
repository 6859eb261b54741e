/*
 * Supplies the pattern list for the double-eyelid panel: a "none" entry always at position 0,
 * followed by the available patterns. Construction shows the none entry at once, then collects
 * pattern ids on the database scheduler and replaces the list on the main thread. View-type
 * ordinals serve as the adapter's view type ids, both here and where the panel registers its
 * listeners. getSelectedPatternId turns the current selection back into a pattern key.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.doubleeyelid;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.rx.RxCallbacks;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

final class DoubleEyelidPatternAdapter extends CommonPanelItems<DoubleEyelidPatternAdapter.PatternItem, DoubleEyelidPatternAdapter.PatternViewHolder> {

    /**
     * Ordinals are the view type ids, so reordering the constants changes which layout each
     * position gets. Both holders are inflated with the parent's context and ignore the passed
     * inflater.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<PatternViewHolder> {
        NONE() {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                return new PatternViewHolder(view);
            }
        },
        PATTERN() {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
                return new PatternViewHolder(view);
            }
        };
    }

    static final class PatternViewHolder extends CommonPanelItems.FragmentViewHolder {

        PatternViewHolder(View contentView) {
            super(contentView);
        }

    }

    static class PatternItem extends CommonPanelItems.PatternItem {

        private PatternItem(SkuUnit.Pattern2 details) {
            super(details);
        }

        static final class SkuPatternItem extends PatternItem {

            SkuPatternItem(SkuUnit.Pattern2 details) {
                super(details);
            }

        }

        /**
         * Wraps Pattern2.EMPTY and is the item shown at position 0.
         */
        static final class EmptyPatternItem extends PatternItem {

            EmptyPatternItem() {
                super(SkuUnit.Pattern2.EMPTY);
            }

        }

    }

    DoubleEyelidPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        loadItems();
    }

    private void loadItems() {
        // Default ids come first; collection and premium ids are appended only after a purchase,
        // in that order.
        final List<String> sampleIds = PanelDataCenter.getIds(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.DEFAULT);
        if (IAPInfo.getInstance().isPurchased()) {
            sampleIds.addAll(PanelDataCenter.getIds(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION));
            sampleIds.addAll(PanelDataCenter.getIds(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM));
        }

        // Show the "none" item right away, then append the pattern items in the background.
        final List<PatternItem> emptyList = new ArrayList<>();
        emptyList.add(new PatternItem.EmptyPatternItem());
        replaceItems(emptyList);

        // The same list holding the none item is filled in the background and handed to
        // replaceItems again in doFinally, so the adapter gets a list on both success and error.
        Single.fromCallable((Callable<List<PatternItem>>) () -> DoubleEyelidPatternAdapter.appendSkuItems(sampleIds, emptyList))
            .subscribeOn(YmkDatabase.queryScheduler)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doFinally(() -> DoubleEyelidPatternAdapter.this.updateItems(emptyList))
            .subscribe(RxCallbacks.emptyObserver());
    }

    /**
     * Keeps the id order and skips any id that isPatternAvailable rejects, so the list can stay at
     * just the none item.
     */
    private static List<PatternItem> appendSkuItems(List<String> sampleIds, List<PatternItem> items) throws Exception {
        for (int i = 0; i < sampleIds.size(); i++) {
            String sampleId = sampleIds.get(i);
            if (PanelDataCenter.isPatternAvailable(sampleId)) {
                items.add(new PatternItem.SkuPatternItem(new SkuUnit.Pattern2(SkuManager2.PERFECT_METADATA, sampleId)));
            }

        }
        return items;
    }

    private void updateItems(List<PatternItem> list) throws Exception {
        replaceItems(list);
    }

    /**
     * Walks every selected position and keeps the last key, so it returns null when nothing is
     * selected.
     */
    String getSelectedPatternId() {
        String patternId = null;
        for (int visibleItemIndex : getSelectedPositions()) {
            patternId = getItem3(visibleItemIndex).getKey();
        }
        return patternId;
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bindPattern(getItem3(position).getPattern());
    }

    @Override
    protected int getPatternViewType() {
        return DoubleEyelidPatternAdapter.ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the none layout, which matches loadItems placing the empty item
        // first.
        ViewType viewType = (position == 0) ? ViewType.NONE : ViewType.PATTERN;
        return viewType.ordinal();
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.item_pattern_feature;
    }
}
