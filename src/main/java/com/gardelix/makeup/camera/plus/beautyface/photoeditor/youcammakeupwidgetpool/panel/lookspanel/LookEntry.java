/*
 * Bundles one look's primitive data, its LookType and its LookItem purchase flags, all fixed when
 * the entry is built. The only mutable part is the download progress. LooksImageAdapter sets
 * progress through the package-private setProgress: updateProgress stores each tick and
 * refreshItem puts it back to -1. bindState reads progress to choose the text under the item.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.pf.ymk.model.YMKPrimitiveData;

/** One look in the looks list: its data, where it comes from and its purchase and download state. */
public final class LookEntry {
    private final YMKPrimitiveData.LookPrimitive data;
    private final PanelDataCenter.LookType type;
    private final LooksImageAdapter.LookItem item;
    /**
     * Starts at -1, so a new entry shows no percentage until a download reports progress.
     */
    private double progress = -1;

    public LookEntry(YMKPrimitiveData.LookPrimitive data, PanelDataCenter.LookType type, LooksImageAdapter.LookItem item) {
        this.data = data;
        this.type = type;
        this.item = item;
    }

    public String getGuid() {
        // Delegates to data, so an entry built with null data throws here. The adapter matches
        // entries by this guid in indexOf and in the favourites set.
        return data.getGuid();
    }

    public YMKPrimitiveData.LookPrimitive getData() {
        return data;
    }

    public PanelDataCenter.LookType getType() {
        return type;
    }

    public LooksImageAdapter.LookItem getItem() {
        return item;
    }

    /** A look that comes with the app. */
    public boolean isDefault() {
        return type == PanelDataCenter.LookType.DEFAULT;
    }

    public boolean isUserMade() {
        return type == PanelDataCenter.LookType.USERMADE;
    }

    /** Download progress 0..1, or -1 while no download runs. */
    public double getProgress() {
        return progress;
    }

    void setProgress(double progress) {
        this.progress = progress;
    }
}
