/*
 * Supplies the guid look panel with the makeup look GUIDs from PanelDataCenter in reversed order,
 * and turns on the new flag for its items.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.paging

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCameraView
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * A look panel for guid looks
 */
class LookGuidPagingPanel(panel: PagingPanel, cameraCtrl: LiveCameraView) : LookEffectAdapter<LookEffectItem.BaseItem>(panel, cameraCtrl) {

    override fun reloadLooks(): Single<List<String>> {
        return PanelDataCenter.getMakeupLookGuids().map(object : Function<MutableList<String>, List<String>> {
            override fun apply(lookGUIDs: MutableList<String>): List<String> {
                // The panel shows the looks in reverse order.
                lookGUIDs.reverse()
                // The list is reversed in place, and the same mutable instance it arrived as is
                // returned.
                return lookGUIDs
            }
        })
    }

    override fun isNewFlagEnabled(): Boolean {
        return true
    }
}
