/*
 * Lists eye-color patterns as fragment-backed cells: the first position uses the "none" layout and
 * holder, and all others use the pattern-edit layout. loadItems builds the list on the database
 * query scheduler with defaultItem first, then replaces the adapter's items on the main thread.
 * Each bind route ends in the typed overload, which runs the base bind and then shows or hides the
 * coloring marker. Helpers report the last selected pattern's id and the first position that has
 * the pattern layout.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyecolor;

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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

 final class EyeColorPatternAdapter extends FragmentAdapter {
    EyeColorPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(EyeColorPatternAdapter.ViewType.values()));
    }

    // The untyped bind calls all go to the typed overload below.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.onBindViewHolder((EyeColorPatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(CommonPanelItems.FragmentViewHolder holder, int position) {
        this.onBindViewHolder((EyeColorPatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(HolderTypeFactory.TriggerEvent holder, int position) {
        this.onBindViewHolder((EyeColorPatternViewHolder) holder, position);
    }

    String getSelectedPatternName() {
        // Stays null when nothing is selected.
        String eventName = null;

        int position;
        // The update clause runs after each position is read, so every selected position
        // overwrites eventName. Example: selected positions iterated as 2 then 5 return the id of
        // the item at 5.
        for(Iterator iterator = this.getSelectedPositions().iterator(); iterator.hasNext(); eventName = ((EyeColorPatternAdapter.EyeColorPatternItem)this.getItem3(position)).getPatternId()) {
            position = ((Integer)iterator.next()).intValue();
        }

        return eventName;
    }

    public void onBindViewHolder(EyeColorPatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The cast is to the shared PatternItem type, so any pattern item in the list binds here.
        boolean isColoring = ((CommonPanelItems.PatternItem)this.getItem3(position)).isColoring();
        holder.setColoring(isColoring);
    }

    @Override
    protected int getPatternViewType() {
        return EyeColorPatternAdapter.ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Decided by position alone: 0 gets ORIGINAL and every other position gets PATTERN,
        // without reading the item.
        return (position == 0? EyeColorPatternAdapter.ViewType.ORIGINAL: EyeColorPatternAdapter.ViewType.PATTERN).ordinal();
    }

    @Override
    protected CommonPanelItems.PatternItem createItem(SkuUnit.Pattern2 pattern) {
        // Delegates to newPatternItem, so items the base adapter creates are EyeColorPatternItem,
        // the type getSelectedPatternName casts to.
        return newPatternItem(pattern);
    }

    int findFirstPatternPosition() {
        for(int i = 0; i < this.getItemCount(); ++i) {
            // With getItemViewType as above, this is 1 whenever there are at least two items.
            if(this.getItemViewType(i) == EyeColorPatternAdapter.ViewType.PATTERN.ordinal()) {
                return i;
            }
        }
        // With zero or one item this returns 0, the same value as the "none" position.
        return 0;
    }

    /**
     * The list is built on the database scheduler, then the adapter's items are replaced on the
     * thread given to the second scheduler call, once the whole list is built.
     */
    final Single<List<EyeColorPatternAdapter.EyeColorPatternItem>> loadItems(final List<SkuUnit.Pattern2> patternList) {
        // Built outside the callable, so one list backs this Single.
        final List itemList = new ArrayList<>();
        return Single.fromCallable((Callable<List<EyeColorPatternAdapter.EyeColorPatternItem>>) () -> {
            return this.collectItems(itemList, patternList);
        }).subscribeOn(YmkDatabase.queryScheduler).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSuccess(builtItems -> {
            this.addAndNotify(builtItems);
        });
    }

    private List collectItems(List itemList, List patternList) throws Exception {
        // defaultItem goes first so it sits at position 0, the ORIGINAL cell. Three patterns give
        // four items, and an empty list gives only defaultItem.
        itemList.add(defaultItem);
        Iterator iterator = patternList.iterator();

        while(iterator.hasNext()) {
            SkuUnit.Pattern2 pattern = (SkuUnit.Pattern2)iterator.next();
            // Items are built directly here, not through newPatternItem, and follow the patterns'
            // list order.
            EyeColorPatternAdapter.EyeColorPatternItem patternItem = new EyeColorPatternAdapter.EyeColorPatternItem(pattern);
            itemList.add(patternItem);
        }

        return itemList;
    }

    private void addAndNotify(List itemList) throws Exception {
        // The built list replaces the current items rather than being appended to them.
        this.replaceItems(itemList);
    }

    protected EyeColorPatternAdapter.EyeColorPatternItem newPatternItem(SkuUnit.Pattern2 pattern) {
        return new EyeColorPatternAdapter.EyeColorPatternItem(pattern);
    }

    static enum ViewType implements HolderTypeFactory.PaletteViewType<EyeColorPatternAdapter.EyeColorPatternViewHolder> {
        /**
         * ORIGINAL is ordinal 0 and PATTERN ordinal 1; these are the values returned by
         * getItemViewType and getPatternViewType, so the order of the constants matters.
         */
        ORIGINAL {
            @Override
            public EyeColorPatternAdapter.EyeColorPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                // Each constant builds its own holder subclass, and neither subclass adds anything
                // beyond the shared coloring marker.
                EyeColorPatternAdapter.EyeColorPatternViewHolder holder = new EyeColorPatternAdapter.EyeColorPatternViewHolder.EyeColorOriginalViewHolder(root);
                return holder;
            }
        },
        PATTERN {
            @Override
            public EyeColorPatternAdapter.EyeColorPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_eye_color_pattern_edit, parent, false);
                EyeColorPatternAdapter.EyeColorPatternViewHolder holder = new EyeColorPatternAdapter.EyeColorPatternViewHolder.EyeColorPatternEditViewHolder(root);
                return holder;
            }
        };

        private ViewType() {
        }
    }

     static class EyeColorPatternViewHolder extends CommonPanelItems.FragmentViewHolder {
        EyeColorPatternViewHolder(View itemView) {
            super(itemView);
        }

        void setColoring(boolean coloring) {
            // The marker shows only while the item is flagged as coloring.
            setMarkerVisible(coloring);
        }

        private static final class EyeColorPatternEditViewHolder extends EyeColorPatternViewHolder {
            EyeColorPatternEditViewHolder(View itemView) {
                super(itemView);
            }
        }

        private static final class EyeColorOriginalViewHolder extends EyeColorPatternViewHolder {
            EyeColorOriginalViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

     static class EyeColorPatternItem extends CommonPanelItems.PatternItem {
        EyeColorPatternItem(SkuUnit.Pattern2 resource) {
            super(resource);
        }
    }

    @Override
    protected int getItemLayoutRes() {
        // This is the same layout that the PATTERN view type inflates.
        return R.layout.item_pattern_eye_color_pattern_edit;
    }
}
