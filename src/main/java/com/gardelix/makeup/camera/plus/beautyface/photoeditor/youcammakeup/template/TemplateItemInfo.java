package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

/**
 * Common read-only view of a makeup item: ids, mode, subtype and display name, whatever source it
 * came from.
 */
public interface TemplateItemInfo {
    /**
     * May return null when mode = FACE_CONTOUR and {HightLight, CONTOUR}
     * are different
     */
    String getPatternId();

    /**
     * May return null when mode = FACE_CONTOUR and {HightLight, CONTOUR}
     * are different
     */
    String getPaletteId();

    String getColorId();

    String getSkuId();

    BeautyMode getBeautyMode();

    boolean isColorPickerItem();

    String getItemName();

    /**
     * Returns the underlying object the item wraps.
     */
    Object getSource();

    ItemSubType getItemSubType();
}
