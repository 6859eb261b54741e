/*
 * Reuses LooksPanel's AllLooks but keeps locked looks too, and marks the grid preloaded so no cell
 * offers a download.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

/**
 * The look grid of consultation mode: the brand's looks are all on the device, so every look is
 * listed and none offers a download.
 */
public class QuickLooksPanel extends LooksPanel {

    @Override
    protected DataPanel<? extends LookEffectItem.BaseItem> createLookAdapter() {
        DataPanel<LookEffectItem.BaseItem> adapter = new AllLooks(this, makeupCamera) {
            @Override
            protected boolean shouldShowAll() {
                return true;
            }
        };
        // Set on the new adapter before it is returned, so the cells see the flag from their first
        // bind.
        adapter.getPanelConfig().setPreloaded(true);
        return adapter;
    }
}
