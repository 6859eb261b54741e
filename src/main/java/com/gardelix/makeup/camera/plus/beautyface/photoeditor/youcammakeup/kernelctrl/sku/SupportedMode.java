/*
 * Lists the places where a sku may appear and offers fixed mode sets for panels to check a sku's
 * mode against. fromMetadata turns a sku's source type text into one constant.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Where a SKU may be shown. Panels ask for a set of modes; each SKU has one mode.
 */
public enum SupportedMode {
    NORMAL,
    EXCLUSIVE,
    CAMERA,
    CONSULTATION,
    EYEBROW,
    HAIR_DYE,
    FACE_CONTOUR,
    SKU_SET;

    /**
     * Every set is an unmodifiable EnumSet, so adding to one throws UnsupportedOperationException.
     */
    public static final Set<SupportedMode> ALL_MODES = Collections.unmodifiableSet(EnumSet.allOf(SupportedMode.class));
    public static final Set<SupportedMode> DEFAULT_MODES = Collections.unmodifiableSet(EnumSet.of(NORMAL, CAMERA));
    public static final Set<SupportedMode> LIVE = Collections.unmodifiableSet(EnumSet.of(NORMAL, CAMERA, CONSULTATION));
    public static final Set<SupportedMode> ONE_BRAND = Collections.unmodifiableSet(EnumSet.of(CONSULTATION));

    /**
     * The mode of a SKU, read from its source type; unknown types are NORMAL.
     */
    public static SupportedMode fromMetadata(SkuMetadata metadata) {
        String source = metadata != null ? metadata.getSourceType() : null;
        if (source == null || source.isEmpty()) {
            return NORMAL;
        }
        try {
            // Upper-cased with Locale.US, so neither case nor the device locale matters; for
            // example, camera gives CAMERA. Text that names no constant, such as hair dye written
            // with a space, makes valueOf throw, and the result falls back to NORMAL.
            return valueOf(source.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return NORMAL;
        }
    }
}
