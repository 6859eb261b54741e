/*
 * Supplies DataPanel with look items built from the favorite look GUIDs, with every item shown.
 * The GUID list is reversed first, so the last stored GUID comes first. If the shop is enabled and
 * cloud metadata exists for a GUID, a thumbnail item is built from that metadata. Otherwise the
 * GUID becomes a file-path item. Entries whose metadata resolves only to the default are dropped.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.CloudLookManager
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCameraView
import io.reactivex.Single
import io.reactivex.functions.Function

class LookGuidPanel(panel: BasePanel, cameraCtrl: LiveCameraView) : DataPanel<LookEffectItem.BaseItem>(panel, cameraCtrl) {
    protected override fun loadItems(): Single<List<LookEffectItem.BaseItem>> {
        return PanelDataCenter.getMakeupCamFavoriteLookGuids().map(LookItemMapper)
    }

    protected override fun shouldShowAll(): Boolean {
        return true
    }

    private object LookItemMapper : Function<MutableList<String>, ArrayList<LookEffectItem.BaseItem>> {
        override fun apply(lookGUIDs: MutableList<String>): ArrayList<LookEffectItem.BaseItem> {
            return mapGuidsToLooks(lookGUIDs)
        }

        private fun mapGuidsToLooks(lookGUIDs: MutableList<String>): ArrayList<LookEffectItem.BaseItem> {
            // Reverses the incoming list in place rather than a copy; for [a, b, c], items are
            // produced for c, b, a.
            lookGUIDs.reverse()
            val looks = ArrayList<LookEffectItem.BaseItem>()
            // Read once per mapping, so every GUID in one pass sees the same shop setting.
            val shopEnabled = CloudLookManager.isShopEnabled()
            for (guid in lookGUIDs) {
                if (shopEnabled and CloudLookManager.hasMetadata(guid)) {
                    // EMPTY is the fallback here, so the identity check below catches GUIDs whose
                    // metadata could not actually be produced.
                    val metadata = CloudLookManager.getMetadataOrDefault(guid, MakeupItemMetadata.EMPTY)
                    // skip entries that only resolve to the default metadata
                    if (metadata == MakeupItemMetadata.EMPTY) {
                        continue
                    }
                    looks.add(LookEffectItem.ThumbnailItem(metadata))
                } else {
                    // Used when the shop is off or no cloud metadata exists; the GUID itself is
                    // handed to the item.
                    looks.add(LookEffectItem.FilePathItem(guid))
                }
            }
            return looks
        }
    }

}
