/*
 * Holds only the ViewType enum of the hair dye SKU-set list and cannot be instantiated.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye.adapter;

/**
 * Cell kinds of the hair dye SKU-set list (see HairDyeSkuSetAdapter): the leading header cell and
 * the colour cells.
 */
public final class SkuSetAdapter {

    private SkuSetAdapter() {
    }

    public enum ViewType {
        HAIR_DYE_SKU_SET_HEADER,
        HAIR_DYE_SKU_SET_COLOR
    }
}
