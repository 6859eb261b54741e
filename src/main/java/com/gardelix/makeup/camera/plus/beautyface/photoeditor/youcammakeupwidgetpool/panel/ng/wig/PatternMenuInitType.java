/*
 * Declares six field-less constants that callers compare by identity.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.wig;

enum PatternMenuInitType {
    INIT,
    INIT_AND_USE_MAKEUP_SETTING,
    CHANGE_SKU,

    UPDATE_UI,
    UNDO_REDO,

    APPLY_INPLACE_DOWNLOAD
}
