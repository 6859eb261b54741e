/*
 * Lists eyebrow patterns as fragment-backed cells, with a leading "none" cell, a distinct layout
 * for the pattern whose id is Eyebrow_general, and a marker on patterns flagged as coloring.
 * loadItems builds the item list from a pattern iterable on the database query scheduler and swaps
 * it into the adapter on the main thread. Binding runs through the typed overload, which defers to
 * the base bind and then sets the marker. Lookups map a pattern guid back to its position and
 * report whether the current selection is a valid position.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyebrows;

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

public class EyebrowsPatternAdapter extends FragmentAdapter {
    /**
     * Compared case-insensitively against item pattern ids to pick the ORIGINAL layout.
     */
    public static final String ORIGINAL_ID = "Eyebrow_general";

    EyebrowsPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(EyebrowsPatternAdapter.ViewType.values()));
    }

    @Override
    protected CommonPanelItems.PatternItem createItem(SkuUnit.Pattern2 pattern) {
        // Going through newPatternItem keeps items made by the base adapter the same type as those
        // built by loadItems, which matters because getItemViewType and the typed bind both cast
        // to that type.
        return this.newPatternItem(pattern);
    }

    // The untyped bind calls all go to the typed overload below.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.onBindViewHolder((EyebrowsPatternAdapter.EyebrowPatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(CommonPanelItems.FragmentViewHolder holder, int position) {
        this.onBindViewHolder((EyebrowsPatternAdapter.EyebrowPatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(HolderTypeFactory.TriggerEvent holder, int position) {
        this.onBindViewHolder((EyebrowsPatternAdapter.EyebrowPatternViewHolder) holder, position);
    }

    public void onBindViewHolder(EyebrowsPatternAdapter.EyebrowPatternViewHolder holder, int position) {
        // The base bind runs first, then the coloring marker is set from the item at that
        // position.
        super.onBindViewHolder(holder, position);
        boolean isColoring = ((EyebrowPatternItem) this.getItemAt(position)).isColoring();
        holder.setColoring(isColoring);
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // Position 0 is always the "none" cell, whatever item it holds.
            if(position == 0) {
                return ViewType.NONE.ordinal();
            }
            EyebrowPatternItem e = (EyebrowPatternItem)this.getItemAt(position);
            // Example: an item whose pattern id is EYEBROW_GENERAL gets ORIGINAL, since case is
            // ignored; any other id gets PATTERN.
            return ( ORIGINAL_ID.equalsIgnoreCase(e.getPatternId())? ViewType.ORIGINAL: ViewType.PATTERN).ordinal();
        } catch(Exception ex) {
            return ViewType.PATTERN.ordinal();
        }
    }

    /**
     * The list is built on the database scheduler, then the adapter's items are replaced on the
     * thread given to the second scheduler call, once the whole list is built.
     */
    public final Single<List<EyebrowPatternItem>> loadItems(Iterable<SkuUnit.Pattern2> patternList) {
        // Built outside the callable, so one list backs this Single.
        final List itemList = new ArrayList<>();
        return Single.fromCallable((Callable<List<EyebrowPatternItem>>) () -> {
            return this.collectItems(itemList, patternList);
        }).subscribeOn(YmkDatabase.queryScheduler).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSuccess(builtItems -> {
            this.addAndNotify(builtItems);
        });
    }

    private List collectItems(List itemList, Iterable patternList) throws Exception {
        // defaultItem goes first so it lands at position 0, where getItemViewType places the
        // "none" cell. With n patterns the list holds n + 1 items, and an empty iterable gives
        // just defaultItem.
        itemList.add(defaultItem);
        Iterator colorItem = patternList.iterator();

        while (colorItem.hasNext()) {
            SkuUnit.Pattern2 pattern = (SkuUnit.Pattern2) colorItem.next();
            // Patterns keep their iteration order.
            EyebrowPatternItem patternItem = this.newPatternItem(pattern);
            itemList.add(patternItem);
        }

        return itemList;
    }

    private void addAndNotify(List itemList) throws Exception {
        // The built list replaces the current items rather than being appended to them.
        this.replaceItems(itemList);
    }

    boolean hasValidSelection() {
        // Checks the single selected position as reported by getSelectedPosition.
        return isValidPosition(getSelectedPosition());
    }

    Object getItemAt(int position) {
        return getItem3(position);
    }

    /** Position of the pattern with the given guid, or -1 (the "none" cell is no pattern: an absent pattern's empty guid is not found). */
    public int indexOf(String patternGuid) {
        for (int i = 0; i < getItemCount(); i++) {
            SkuUnit.Pattern2 pattern = ((CommonPanelItems.PatternItem) getItem3(i)).getPattern();
            // The match is exact and case-sensitive, unlike the ORIGINAL_ID check, and the first
            // matching position is returned.
            if (pattern != null && pattern.isValid() && pattern.getId().equals(patternGuid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both createItem and collectItems use this, so an override changes the item type for
     * base-made items and loaded items alike.
     */
    protected EyebrowPatternItem newPatternItem(SkuUnit.Pattern2 pattern) {
        return new EyebrowPatternItem(pattern);
    }

    /**
     * getItemViewType and getPatternViewType return ordinals, so reordering these constants
     * changes which layout each position gets.
     */
    static enum ViewType implements HolderTypeFactory.PaletteViewType<EyebrowsPatternAdapter.EyebrowPatternViewHolder> {
        NONE {
            @Override
            public EyebrowsPatternAdapter.EyebrowPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Every view type here inflates from the parent's context and ignores the inflater
                // argument.
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_none, parent, false);
                EyebrowsPatternAdapter.EyebrowPatternViewHolder holder = new EyebrowsPatternAdapter.EyebrowPatternViewHolder(root);
                return holder;
            }
        },
        ORIGINAL {
            @Override
            public EyebrowsPatternAdapter.EyebrowPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_eyebrow_original, parent, false);
                EyebrowsPatternAdapter.EyebrowPatternViewHolder holder = new EyebrowsPatternAdapter.EyebrowPatternViewHolder(root);
                return holder;
            }
        },
        PATTERN {
            @Override
            public EyebrowsPatternAdapter.EyebrowPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
                EyebrowsPatternAdapter.EyebrowPatternViewHolder holder = new EyebrowsPatternAdapter.EyebrowPatternViewHolder(root);
                return holder;
            }
        };

        private ViewType() {
        }
    }

    public static class EyebrowPatternViewHolder extends CommonPanelItems.FragmentViewHolder {
        public EyebrowPatternViewHolder(View itemView) {
            super(itemView);
        }

        void setColoring(boolean coloring) {
            // The marker shows only while the item is flagged as coloring.
            setMarkerVisible(coloring);
        }
    }

    public static final class EyebrowPatternItem extends CommonPanelItems.PatternItem {
        public EyebrowPatternItem(SkuUnit.Pattern2 resource) {
            super(resource);
        }
    }

    @Override
    protected int getItemLayoutRes() {
        // This is the same layout that the PATTERN view type inflates.
        return R.layout.item_pattern_feature;
    }
}
