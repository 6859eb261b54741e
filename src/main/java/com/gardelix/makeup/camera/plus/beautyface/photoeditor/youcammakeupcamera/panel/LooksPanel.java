/*
 * Supplies the live camera's look grid. The views are set up once the activity exists, and
 * createLookAdapter supplies AllLooks. AllLooks reads every look guid from PanelDataCenter and
 * turns each into a file-path item.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCameraView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

/**
 * The live camera's look grid when looks are not paged: every look on the device, newest first.
 */
public class LooksPanel extends BasePanel {

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    @Override
    protected DataPanel<? extends LookEffectItem.BaseItem> createLookAdapter() {
        return new AllLooks(this, makeupCamera);
    }

    /**
     * QuickLooksPanel subclasses it so that locked looks are shown too.
     */
    static class AllLooks extends DataPanel<LookEffectItem.BaseItem> {
        AllLooks(BasePanel panel, LiveCameraView cameraCtrl) {
            super(panel, cameraCtrl);
        }

        @Override
        protected Single<List<LookEffectItem.BaseItem>> loadItems() {
            return PanelDataCenter.getMakeupLookGuids().map(guids -> {
                List<LookEffectItem.BaseItem> items = new ArrayList<>(guids.size());
                // Walks the guids backwards: [a, b, c] becomes c, b, a, so the last guid returned
                // leads the grid.
                for (int i = guids.size() - 1; i >= 0; i--) {
                    items.add(new LookEffectItem.FilePathItem(guids.get(i)));
                }
                return items;
            });
        }
    }
}
