/*
 * Finds makeup patterns that ship with the app. findBuiltinPattern fetches a pattern by GUID from
 * PanelDataCenter and wraps it in an Item only when its source is DEFAULT and its beauty mode is
 * the one asked for. Item then reads the file name and the colour flag from that pattern.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.support.annotation.Nullable;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

/**
 * The makeup items that ship with the app: patterns of the built-in database (source DEFAULT),
 * whose files lie under assets://makeup/.
 */
public final class MakeupItemCatalog {

    /**
     * Prefix of pattern paths that getFileName strips off.
     */
    private static final String ASSET_FOLDER = "assets://makeup/";

    private MakeupItemCatalog() {
    }

    public static final class Item {
        private final YMKPrimitiveData.PatternPrimitive pattern;

        Item(YMKPrimitiveData.PatternPrimitive pattern) {
            this.pattern = pattern;
        }

        /** The item's file, relative to the built-in makeup folder. */
        public String getFileName() {
            String path = pattern.getPath();
            return path != null && path.startsWith(ASSET_FOLDER) ? path.substring(ASSET_FOLDER.length()) : path;
        }

        public boolean hasColor() {
            return pattern.getWigModelMode() == YMKPrimitiveData.WigModelMode.COLORED;
        }
    }

    /** The built-in pattern with this GUID for the mode, or null when it is not built in. */
    @Nullable
    public static Item findBuiltinPattern(String guid, BeautyMode beautyMode) {
        YMKPrimitiveData.PatternPrimitive pattern = PanelDataCenter.getPattern(guid);
        // Each check gives null on its own, so a pattern of another source, or one for a different
        // mode, is never offered as built in.
        if (pattern == null || pattern.getSourceType() != YMKPrimitiveData.SourceType.DEFAULT || pattern.getBeautyMode() != beautyMode) {
            return null;
        }
        return new Item(pattern);
    }
}
