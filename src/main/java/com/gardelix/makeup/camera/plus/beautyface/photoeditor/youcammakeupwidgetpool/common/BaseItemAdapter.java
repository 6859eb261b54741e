/*
 * Adds per-row button listeners, a lock flag, selection helpers and the BaseItem row model to the
 * list adapter. Every listener setter passes through wrap, so the getters never return null and a
 * row can call a listener without a check. A BaseItem is either palette-backed, taking its key
 * from the palette, or a pattern built from a key, template data and display fields; the palette
 * getters return null or UNDEFINED for patterns. Selection itself lives in the base adapter, and
 * these methods read it through getSelectedPosition.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common;

import android.app.Activity;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List adapter whose items may stand for a palette and cache the colors loaded for it.
 */
public abstract class BaseItemAdapter<ITEM extends BaseItemAdapter.BaseItem, VH extends BaseItemAdapter.BaseViewHolder>
        extends ItemListAdapter<ITEM, VH> {

    public BaseItemAdapter(Activity activity, List<? extends PaletteViewType<VH>> viewTypes) {
        this(activity, viewTypes, true);
    }

    /** With {@code startWithEmpty} the adapter starts on an empty list that items can be removed from later. */
    public BaseItemAdapter(Activity activity, List<? extends PaletteViewType<VH>> viewTypes, boolean startWithEmpty) {
        // With false, the shared immutable empty list is passed in, so the adapter starts on a
        // list that can't be changed in place.
        super(activity, viewTypes, startWithEmpty ? new ArrayList<ITEM>() : Collections.<ITEM>emptyList());
    }

    /** The selected item, or null when nothing valid is selected. */
    public ITEM getSelectedItem() {
        int position = getSelectedPosition();
        // getSelectedPosition gives NO_POSITION (-1) when nothing is selected, and a selected
        // position can lie past the end after the list shrinks; both fail isValidPosition and give
        // null.
        return isValidPosition(position) ? getItem3(position) : null;
    }

    /**
     * All start as NONE, so a button tapped before any listener is set does nothing and reports
     * the tap unhandled.
     */
    private OnTriggerListener moreInfoListener = OnTriggerListener.NONE;
    private OnTriggerListener purchaseListener = OnTriggerListener.NONE;
    private OnTriggerListener freeSampleListener = OnTriggerListener.NONE;
    private OnTriggerListener beautyCircleListener = OnTriggerListener.NONE;
    private boolean locked;

    /** Listeners of the more-info, purchase, free-sample and community buttons of a row. */
    public void setMoreInfoListener(OnTriggerListener listener) {
        // wrap turns null into NONE, so passing null removes the listener.
        moreInfoListener = wrap(listener);
    }

    public OnTriggerListener getMoreInfoListener() {
        return moreInfoListener;
    }

    public void setPurchaseListener(OnTriggerListener listener) {
        purchaseListener = wrap(listener);
    }

    public OnTriggerListener getPurchaseListener() {
        return purchaseListener;
    }

    public void setFreeSampleListener(OnTriggerListener listener) {
        freeSampleListener = wrap(listener);
    }

    public OnTriggerListener getFreeSampleListener() {
        return freeSampleListener;
    }

    public void setBeautyCircleListener(OnTriggerListener listener) {
        beautyCircleListener = wrap(listener);
    }

    public OnTriggerListener getBeautyCircleListener() {
        return beautyCircleListener;
    }

    public void setTriggerListener(OnTriggerListener listener) {
        // Sets the base adapter's default listener, used for taps on rows of every view type that
        // has no listener of its own.
        setOnTriggerListener(listener);
    }

    private OnTriggerListener dismissListener = OnTriggerListener.NONE;
    private OnTriggerListener deleteTrigger = OnTriggerListener.NONE;

    public void setDismissListener(OnTriggerListener listener) {
        dismissListener = wrap(listener);
    }

    public OnTriggerListener getDismissListener() {
        return dismissListener;
    }

    /** Listener of a row's delete button. */
    public void setDeleteTrigger(OnTriggerListener listener) {
        deleteTrigger = wrap(listener);
    }

    public OnTriggerListener getDeleteTrigger() {
        return deleteTrigger;
    }

    /** A locked adapter keeps its selection when the selected item is deleted. */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getSelectedIndex() {
        // With several positions selected, this is the lowest one.
        return getSelectedPosition();
    }

    public void resetSelection() {
        // Clears every selected position and rebinds the rows that were selected.
        clearSelection();
    }

    /** Position of the first item of this SKU, -1 when none. */
    public int indexOfSku(String skuGuid) {
        for (int i = 0; i < getItemCount(); i++) {
            // A null guid never matches, so the scan returns -1. For pattern items getSkuGuid is
            // their key, so they match by key.
            if (skuGuid != null && skuGuid.equals(getItem3(i).getSkuGuid())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An item of the list: a palette, or a pattern described by its key, template data, name,
     * thumbnail, new flag and type. Loaded colors are cached on it.
     */
    public static class BaseItem implements ItemListAdapter.ListItem {
        private final SkuUnit.SkuItem<?> skuItem;
        private final String key;
        private final TemplateData templateData;
        private final String name;
        private final String thumbnail;
        private final String type;
        private boolean isNew;
        /**
         * Never null: it starts empty and setColors turns null into an empty list.
         */
        private List<YMKPrimitiveData.ColorPrimitive> colors = Collections.emptyList();

        public BaseItem() {
            // The no-argument item wraps SkuUnit.Palette.NONE, so it is palette-backed and keyed
            // by that palette's id.
            this(SkuUnit.Palette.NONE);
        }

        public BaseItem(SkuUnit.Palette palette) {
            this.skuItem = palette;
            // The palette's id doubles as the key; the pattern fields stay null and isNew starts
            // false.
            this.key = palette.getId();
            this.templateData = null;
            this.name = null;
            this.thumbnail = null;
            this.type = null;
        }

        public BaseItem(String key, TemplateData templateData, String name, String thumbnail, boolean isNew, String type) {
            // With no SKU item, getPalette, getPaletteGuid and getSerialNumber give null,
            // getBeautyMode gives UNDEFINED, and getSkuGuid falls back to the key.
            this.skuItem = null;
            this.key = key;
            this.templateData = templateData;
            this.name = name;
            this.thumbnail = thumbnail;
            this.isNew = isNew;
            this.type = type;
        }

        /** The palette this item stands for; null for pattern items. */
        public SkuUnit.Palette getPalette() {
            // Only the palette constructor sets skuItem, so this is null exactly for pattern
            // items.
            return skuItem instanceof SkuUnit.Palette ? (SkuUnit.Palette) skuItem : null;
        }

        public String getPaletteGuid() {
            SkuUnit.Palette palette = getPalette();
            return palette != null ? palette.getId() : null;
        }

        public SkuUnit.SkuItem<?> getSkuItem() {
            return skuItem;
        }

        /** The SKU of the item; pattern items are keyed by it. */
        public String getSkuGuid() {
            return skuItem != null ? skuItem.getSkuGuid() : key;
        }

        public com.pf.ymk.model.BeautyMode getBeautyMode() {
            SkuUnit.Palette palette = getPalette();
            return palette != null ? palette.getData().getBeautyMode() : com.pf.ymk.model.BeautyMode.UNDEFINED;
        }

        public String getKey() {
            return key;
        }

        public TemplateData getTemplateData() {
            return templateData;
        }

        public String getName() {
            return name;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getType() {
            return type;
        }

        public boolean isNew() {
            return isNew;
        }

        /** Clears the new flag once the item has been seen. */
        public void refresh() {
            isNew = false;
        }

        public String getSerialNumber() {
            SkuUnit.Palette palette = getPalette();
            return palette != null ? palette.getSerialNumber() : null;
        }

        public List<YMKPrimitiveData.ColorPrimitive> getColors() {
            return colors;
        }

        public void setColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
            this.colors = colors != null ? colors : Collections.<YMKPrimitiveData.ColorPrimitive>emptyList();
        }
    }

    public static class BaseViewHolder extends HolderTypeFactory.TriggerEvent {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public BaseViewHolder(View itemView, boolean enableRTL) {
            super(itemView, enableRTL);
        }
    }
}
