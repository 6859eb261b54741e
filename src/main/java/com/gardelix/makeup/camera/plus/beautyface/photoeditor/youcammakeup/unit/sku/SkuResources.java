/*
 * Chooses the layout resource of a SKU series item. forMode ignores its mode and returns a new
 * instance, and sizes returns a Sizes whose compact flag stays false until setCompact changes it.
 * Every compact choice depends on whether the current consultation brand turns on the
 * accessibility UI.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.ymk.model.BeautyMode;

/** Item layouts of the SKU series list: the wide perfect-series item or the compact one-brand item. */
final class SkuResources {
    private SkuResources() {
    }

    static SkuResources forMode(BeautyMode mode) {
        return new SkuResources();
    }

    Sizes sizes() {
        return new Sizes();
    }

    static final class Sizes {
        private boolean compact;

        void setCompact(boolean compact) {
            this.compact = compact;
        }

        int resolveFullWidth() {
            return compact ? resolveCompact() : R.layout.item_sku_perfect_series;
        }

        int resolveCompact() {
            return ConsultationModeUnit.getCurrentBrand().isAccessibilityUiEnabled()
                    ? R.layout.item_live_one_brand_sku_series_accessibility : R.layout.item_live_one_brand_sku_series;
        }

        int resolveCompactFor(boolean consultationMode) {
            // Outside consultation mode this is always the plain one-brand layout, never the
            // accessibility one.
            return consultationMode ? resolveCompact() : R.layout.item_live_one_brand_sku_series;
        }

        int resolveFullWidthFor(boolean consultationMode) {
            // In consultation mode the full-width request also yields the compact layout; the
            // compact flag is not read here.
            return consultationMode ? resolveCompact() : R.layout.item_sku_perfect_series;
        }
    }
}
