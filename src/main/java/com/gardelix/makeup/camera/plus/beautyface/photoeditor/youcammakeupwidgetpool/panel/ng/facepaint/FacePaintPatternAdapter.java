/*
 * Supplies the face art pattern list. Row 0 is the default no-pattern item, followed by each
 * available face art pattern, and loadPatterns rebuilds this list. Selection is kept as row
 * positions in the base adapter plus a set of selected ids that have no row. The owner registers a
 * long-press listener per view type and a delete listener, and uses them to switch edit mode on;
 * while edit mode is on and a delete listener is set, dispatchTrigger routes taps to that listener
 * instead of the normal per-type trigger.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facepaint;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.FragmentAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class FacePaintPatternAdapter extends FragmentAdapter<CommonPanelItems.PatternItem, FacePaintPatternAdapter.ItemViewHolder> {

    // Selected pattern ids that have no row in the list.
    private final Set<String> selected = new HashSet<>();
    /**
     * Keyed by view type ordinal and attached to each holder when it is created, so entries must
     * be registered before rows are created.
     */
    private final android.util.SparseArray<HolderTypeFactory.OnTriggerListener> longClickListeners = new android.util.SparseArray<>();
    private HolderTypeFactory.OnTriggerListener deleteListener;
    /**
     * While true, taps go to deleteListener when one is set; changing it rebinds every row.
     */
    private boolean editMode;

    public FacePaintPatternAdapter(final Fragment fragment, final RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        // Rows are loaded at construction, so the list is filled before it is bound.
        loadPatterns();
    }

    /**
     * Returns the live set, not a copy, so later clearSelected or addSelected calls show through
     * to anything holding it.
     */
    Set<String> findTypeIndex() {
        return selected;
    }

    void clearSelected() {
        selected.clear();
    }

    void addSelected(String id) {
        selected.add(id);
    }

    /**
     * Row 0 is always the default item; patterns follow in the order PanelDataCenter returns them,
     * and any that are not available are skipped. All rows are replaced, so callers holding
     * positions must map them again.
     */
    public void loadPatterns() {
        final List<CommonPanelItems.PatternItem> list = new ArrayList<>();
        list.add(defaultItem);
        final List<String> patternIds = PanelDataCenter.getPatternIds(BeautyMode.FACE_ART, true);
        for (int i = 0; i < patternIds.size(); i++) {
            if (PanelDataCenter.isPatternAvailable(patternIds.get(i))) {
                final String patternId = patternIds.get(i);
                list.add(new CommonPanelItems.PatternItem(new SkuUnit.Pattern2(SkuManager2.NO_SKU_METADATA, patternId)));
            }
        }
        replaceItems(list);
    }

    /**
     * Collects the keys of the selected rows in the iteration order of getSelectedPositions; rows
     * with an empty key add nothing, and hidden ids are not included.
     */
    public List<String> getPatternNames() {
        final List<String> list = new ArrayList<>();
        final Iterator<Integer> iterator = getSelectedPositions().iterator();
        while (iterator.hasNext()) {
            final int intValue = iterator.next();
            if (!TextUtils.isEmpty(((CommonPanelItems.PatternItem)getItem3(intValue)).getKey())) {
                list.add(((CommonPanelItems.PatternItem)getItem3(intValue)).getKey());
            }
        }
        return list;
    }

    @Override
    protected CommonPanelItems.PatternItem createItem(final SkuUnit.Pattern2 pattern) {
        return new CommonPanelItems.PatternItem(pattern);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder itemViewHolder, final int n) {
        super.onBindViewHolder(itemViewHolder, n);
        // The activated state mirrors the selection, so the row's layout can show it as picked.
        itemViewHolder.itemView.setActivated(this.isItemSelected(n));
        itemViewHolder.setThumbnail(this.getItem3(n).getThumbnail());
    }

    /** In edit mode the user deletes downloaded patterns instead of picking them. */
    void enterEditMode() {
        setEditMode(true);
    }

    void exitEditMode() {
        setEditMode(false);
    }

    private void setEditMode(boolean on) {
        // Rows are rebound only on an actual change, since notifyDataSetChanged rebinds every row.
        if (editMode != on) {
            editMode = on;
            notifyDataSetChanged();
        }
    }

    boolean isEditMode() {
        return editMode;
    }

    boolean hasEditableItems() {
        // Scans every row, including row 0.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem3(i).isDeletable()) {
                return true;
            }
        }
        return false;
    }

    /** A long press on a row of this type. */
    void setOnItemLongClickListener(int viewType, HolderTypeFactory.OnTriggerListener listener) {
        longClickListeners.put(viewType, listener);
    }

    /** A tap on a row while in edit mode. */
    void setOnItemDeleteListener(HolderTypeFactory.OnTriggerListener listener) {
        deleteListener = listener;
    }

    /** The position of the pattern with this id, or -1. */
    public int indexOf(String patternId) {
        return indexOfKey(patternId);
    }

    void setSingleSelection(int position) {
        setSelectedPosition(position);
    }

    /**
     * Reads the current positions, adds one and stores the set back with setSelectedPositions; a
     * position that is already present leaves the set unchanged.
     */
    void addSelection(int position) {
        Set<Integer> positions = getSelectedPositions();
        positions.add(position);
        setSelectedPositions(positions);
    }

    void removeSelection(int position) {
        Set<Integer> positions = getSelectedPositions();
        positions.remove(position);
        setSelectedPositions(positions);
    }

    int getSelectionCount() {
        return getSelectedPositions().size();
    }

    @Override
    public boolean dispatchTrigger(ItemViewHolder holder) {
        // Holders that are no longer in the list report NO_POSITION and fall through to the normal
        // trigger.
        if (editMode && deleteListener != null && holder.getAdapterPosition() != NO_POSITION) {
            return deleteListener.onTrigger(holder);
        }
        return super.dispatchTrigger(holder);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = super.onCreateViewHolder(parent, viewType);
        final HolderTypeFactory.OnTriggerListener longClick = longClickListeners.get(viewType);
        if (longClick != null) {
            // The listener is looked up once per holder by view type; a holder with no position
            // returns false, so the press is not consumed.
            holder.itemView.setOnLongClickListener(v -> holder.getAdapterPosition() != NO_POSITION && longClick.onTrigger(holder));
        }
        return holder;
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(final int n) {
        ViewType viewType;
        // The default item's row uses NONE and every other row uses PATTERN; these ordinals are
        // the keys the panel registers its listeners under.
        if (this.isDefaultItemAt(n)) {
            viewType = ViewType.NONE;
        }
        else {
            viewType = ViewType.PATTERN;
        }
        return viewType.ordinal();
    }

    /**
     * Each constant ignores the inflater it is given and inflates from the parent's context: NONE
     * with the empty-feature layout and PATTERN with the face paint thumbnail layout.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<ItemViewHolder> {
        NONE {
            @Override
            public ItemViewHolder createViewHolder(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
                return this.inflateViewHolder(layoutInflater, viewGroup);
            }

            public ItemViewHolder inflateViewHolder(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
                return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_color_feature_none, viewGroup, false));
            }
        },
        PATTERN {
            @Override
            public ItemViewHolder createViewHolder(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
                return this.inflateViewHolder(layoutInflater, viewGroup);
            }

            public ItemViewHolder inflateViewHolder(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
                return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_thumbnail_face_paint, viewGroup, false));
            }
        }
    }

    static class ItemViewHolder extends CommonPanelItems.FragmentViewHolder
    {
        public ItemViewHolder(final View view) {
            super(view);
        }
    }

    @Override
    protected int getItemLayoutRes() {
        // Same layout as the PATTERN view type.
        return R.layout.item_thumbnail_face_paint;
    }
}
