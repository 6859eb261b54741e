/*
 * Defines the steps a panel can take in its colour picker as a base class with empty defaults. The
 * void methods do nothing, and each Completable method returns an already completed Completable,
 * so anything chained after it runs at once. A panel overrides only the steps it supports. The
 * parameters of applyShimmer and applyBrow are passed through as the picker reports them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Completable;

/**
 * What a panel does for its colour picker ({@link ColorPickerUnit}). Every step has a default, so a
 * panel overrides only the steps it takes part in. C is the colour type the panel keeps.
 */
public abstract class ColorPickerPresenter<C extends YMKPrimitiveData.ColorPrimitive> {

    /** The picked colours changed (editing finished); the panel previews them. */
    public void onColorsChanged(List<C> colors) {
    }

    /** Makes the panel's palette take the picked colours; runs before {@link #onColorsChanged}. */
    public Completable onApply() {
        // Already complete, so whatever the caller chains after it runs immediately.
        return Completable.complete();
    }

    /** The picker opened: the panel keeps the colours it had, for reset and compare. */
    public void onOpen() {
    }

    /** The picker closed. */
    public void onClose() {
    }

    /** Back to the colours kept when the picker opened. */
    public void onReset() {
    }

    /** Try the picked colours in the live camera. */
    public void onOpenCamera() {
    }

    /** Pick a colour from a photo. */
    public void onOpenPhoto() {
    }

    /** The compare button is held: show the colours kept when the picker opened. */
    public void onCompareStart() {
    }

    /** The compare button is released: show the picked colours again. */
    public void onCompareEnd() {
    }

    /** A colour, pattern, shimmer or brow value is being changed. */
    public void onEdited() {
    }

    public Completable applyPattern(ColorPickerAdjuster.PatternItem pattern) {
        // The default ignores the pattern and completes at once.
        return Completable.complete();
    }

    public Completable applyShimmer(int texId, int shimmer, int light, int strength, int saturation,
                                    int contrast, int lightRotatedDegree) {
        // The default ignores every value and completes at once.
        return Completable.complete();
    }

    public Completable applyBrow(int arch, int thickness, int definition, int headLocation, int tailLocation) {
        // The default ignores every value and completes at once.
        return Completable.complete();
    }

    /** The user confirmed the upload dialog. */
    public void onUploadConfirmed() {
    }

    /** Uploads the edited SKU set (brand console). */
    public Completable uploadSkuSet() {
        // The default completes without uploading anything.
        return Completable.complete();
    }
}
