/*
 * Keeps one static map from palette GUID to BrandAction, a holder of an action code.
 * ConcurrentHashMap lets threads fill and read it without locking, and it rejects null keys and
 * values.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Result-page actions of branded palettes: the action code a palette GUID leads to. Palettes
 * without an entry fall back to the lip-color actions.
 */
public final class ActionTable {

    /** Palette GUID to its brand action. */
    public static final Map<String, BrandAction> brandActions = new ConcurrentHashMap<>();

    private ActionTable() {
    }

    public static final class BrandAction {
        public final String mActionCode;

        public BrandAction(String actionCode) {
            mActionCode = actionCode;
        }
    }
}
