/*
 * When the panel resumes, it loads the favorite look GUIDs and splits them into custom looks and
 * all others. It then sends a live-camera tab-show event carrying the three totals. The counting
 * runs inside the Rx chain, and the resulting LookCounts is delivered on the main thread, where it
 * is logged and sent. Failures go to the shared ErrorLogger. The subscription is handed to
 * addDisposable.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel

import android.os.Bundle
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.pf.common.utility.Log
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class FavoriteLookEffectPanel : BasePanel() {

    /**
     * Carries the totals from the flatMap to the subscriber; favoriteTotal always equals
     * pfLookTotal + myLookTotal, since each GUID lands in exactly one bucket.
     */
    private class LookCounts(val favoriteTotal: Int, val pfLookTotal: Int, val myLookTotal: Int)

    companion object {

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViews()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so one tab-show event is sent each time the panel returns to the
        // foreground.
        loadFavoriteLookGuids()
    }

    private fun loadFavoriteLookGuids() {
        addDisposable(
                PanelDataCenter.getMakeupCamFavoriteLookGuids().flatMap { guids ->
                    val favoriteTotal = guids.size
                    var pfLookTotal = 0
                    var myLookTotal = 0
                    for (guid in guids) {
                        // A GUID whose primitive lookup returns null yields null here, which is
                        // not CUSTOM, so it counts as a pf look; for example, [a, b, c] with b
                        // custom and c unresolved gives totals 3, 2, 1.
                        if (PanelDataCenter.getLookPrimitive(guid)?.sourceType == YMKPrimitiveData.SourceType.CUSTOM) {
                            myLookTotal++
                        } else {
                            pfLookTotal++
                        }
                    }
                    // flatMap needs a Single back, so the finished counts are wrapped in one.
                    Single.just(LookCounts(favoriteTotal, pfLookTotal, myLookTotal))
                }.observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<LookCounts> { counts ->
                    Log.debug("FavoriteLookEffectPanel", "getMakeupCamFavoriteLookGuids succeed with " +
                            "favoriteTotal: ${counts.favoriteTotal}, pfLookTotal: ${counts.pfLookTotal}, myLookTotal: ${counts.myLookTotal}")
                    // makeupCamera's mode and tab category are read when the result arrives on the
                    // main thread, not when loading started.
                    YMKLiveCamEvent(YMKLiveCamEvent.Operation.TAB_PAGE_SHOW, makeupCamera.mode, makeupCamera.tabCategory)
                            .setLookTotals(counts.favoriteTotal, counts.pfLookTotal, counts.myLookTotal).send()
                }, ErrorLogger))
    }

    /**
     * Stateless, so a single object serves as the error consumer for every load.
     */
    private object ErrorLogger : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            Log.error("FavoriteLookEffectPanel", "getMakeupCamFavoriteLookGuids error: ", throwable)
        }
    }

    override fun hasFavoriteTab(): Boolean {
        return true
    }

    override fun setPanelEnabled(isOpen: Boolean) {
        super.setPanelEnabled(false)
    }
}
