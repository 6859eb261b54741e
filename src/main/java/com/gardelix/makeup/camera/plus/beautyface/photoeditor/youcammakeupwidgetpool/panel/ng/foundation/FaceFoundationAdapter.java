/*
 * Backs the foundation shade list. setPalettes puts the NONE palette in front of the given
 * palettes, and each row's view type follows from whether it holds NONE. setSelected records
 * whether the chosen shade is being edited, and binding marks only the selected row as activated
 * while that flag is on. findPosition maps a palette id back to its row, and the refresh methods
 * redraw one row or all of them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.foundation;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Foundation shades: a "none" entry first, then one swatch per palette. The selected swatch shows
 * whether its shade is being edited (activated).
 */
final class FaceFoundationAdapter extends ColorAdapter<ColorAdapter.ColorItem, ColorAdapter.ColorViewHolder> {

    /**
     * getItemViewType returns a constant's ordinal, and the constructor passes values() in
     * declaration order, so each ordinal indexes its own holder factory.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
        NONE {
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        COLOR {
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature, parent, false));
            }
        }
    }

    private boolean editing;

    FaceFoundationAdapter(Activity activity) {
        super(activity, java.util.Arrays.asList(ViewType.values()));
    }

    @Override
    protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
        return new ColorAdapter.ColorItem(palette);
    }

    /** The "none" entry, then the palettes in order: palette i is at position i + 1. */
    public void setPalettes(List<SkuUnit.Palette> palettes) {
        // Two palettes give three rows: NONE at 0 and the palettes at 1 and 2.
        List<SkuUnit.Palette> all = new ArrayList<>(palettes.size() + 1);
        all.add(SkuUnit.Palette.NONE);
        all.addAll(palettes);
        setItems(all);
    }

    @Override
    public int getItemViewType(int position) {
        // Compared by identity with the shared NONE, so only that instance gets the "none" layout.
        return (getItem3(position).getPalette() == SkuUnit.Palette.NONE ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @Override
    public void onBindViewHolder(ColorAdapter.ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Set on every bind, so a row that scrolls back in shows the current editing flag.
        holder.itemView.setActivated(editing && isItemSelected(position));
    }

    /** The position of the palette with this id, or NO_POSITION. */
    int findPosition(String paletteId) {
        // A linear scan that includes the NONE row at 0; the first match wins.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem3(i).getPalette().getId().equals(paletteId)) {
                return i;
            }
        }
        return NO_POSITION;
    }

    void setSelected(int position, boolean editing) {
        this.editing = editing;
        // When setSelectedPosition returns false for a valid row, the row is redrawn anyway so
        // that a changed editing flag shows.
        if (!setSelectedPosition(position) && isValidPosition(position)) {
            notifyItemChanged(position);
        }
    }

    public boolean hasSelectedItem() {
        return getSelectedItem() != null;
    }

    public void refreshItem(int position) {
        if (isValidPosition(position)) {
            notifyItemChanged(position);
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }
}
