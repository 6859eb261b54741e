/*
 * Chosen by callers to switch a panel between its two item layouts; the enum holds no data.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

/**
 * How a SKU panel shows its items: the usual list, or the perfect-match (recommended) view.
 */
public enum SkuMode {
    NORMAL,
    PERFECT
}
