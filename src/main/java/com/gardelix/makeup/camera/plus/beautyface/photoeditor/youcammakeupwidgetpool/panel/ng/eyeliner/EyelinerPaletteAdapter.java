/*
 * Feeds the eyeliner colour palette list. A default item from the superclass sits at position 0,
 * followed by one ColorItem per palette. Default rows use the NONE layout and every other row the
 * COLOR layout, with view types keyed by enum ordinal. Helpers look rows up by palette id, clear
 * cached colours and choose which patterns apply.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeliner;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorPickerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class EyelinerPaletteAdapter extends ColorPickerAdapter<ColorAdapter.ColorItem, ColorAdapter.ColorViewHolder> {

    /**
     * The constants' ordinals are the view type ids getItemViewType returns, so their order here
     * fixes those ids.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
        NONE {
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public ColorAdapter.ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        COLOR {
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public ColorAdapter.ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                // Inflates from the parent's context rather than the inflater passed in.
                return new ColorAdapter.ColorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false));
            }
        }
    }

    EyelinerPaletteAdapter(Activity activity, Iterable<SkuUnit.Palette> palettes) {
        super(activity, Arrays.asList(ViewType.values()));
        // Rows are the superclass default item followed by the palettes in iteration order: 3
        // palettes give 4 rows, with the palettes at positions 1 to 3.
        replaceItems(CollectionUtils.concat(Collections.singletonList(super.defaultItem), super.toItems(palettes)));
    }

    /** The first real palette's own pattern when it names one, otherwise the SKU's patterns. */
    List<SkuUnit.Pattern2> getPatterns(SkuUnit skuUnit) {
        // Only the first non-default row is examined. If it has no real pattern the loop breaks,
        // and with no non-default row the loop just ends; both cases fall back to the SKU's
        // patterns.
        for (int i = 0; i < getItemCount(); i++) {
            if (!isDefaultItemAt(i)) {
                SkuUnit.Pattern2 pattern = getItem3(i).getPalette().getPattern();
                if (pattern != null && pattern != SkuUnit.Pattern2.NONE) {
                    return Collections.singletonList(pattern);
                }
                break;
            }
        }
        return skuUnit.getPatterns();
    }

    /** The colour picker changed colours: the rows load their colours again. */
    void resetColors() {
        for (int i = 0; i < getItemCount(); i++) {
            // Every row, including the default one, loses its colours, and then all rows rebind.
            getItem3(i).setColors(null);
        }
        notifyDataSetChanged();
    }

    /** The position of the palette with the same id, or -1. */
    public int indexOf(SkuUnit.Palette palette) {
        // Matches by id with equals, and the first hit wins: with the default item at 0, the first
        // palette passed to the constructor is found at 1.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem3(i).getPalette().getId().equals(palette.getId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int index) {
        return (isDefaultItemAt(index) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @Override
    public ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
        return new ColorAdapter.ColorItem(palette);
    }
}
