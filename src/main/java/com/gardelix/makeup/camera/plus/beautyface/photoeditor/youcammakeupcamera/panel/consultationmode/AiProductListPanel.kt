/*
 * Shows the recommended products for every makeup mode in one list, ordered eye shadow, then
 * lipstick, then blush, and lets a single trigger select and apply all of them. getProductItems
 * sorts the list that getRecommendProducts returns in place. The trigger listener records each
 * non-empty palette id in appliedProducts, marks every row as selected, applies the products and
 * clears the perfect-color selection.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import android.text.TextUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode

class AiProductListPanel : AIProductBasePanel() {

    override fun getProductItems(): List<AIProductAdapter.ProductItem> {
        val order = arrayOf(BeautyMode.EYE_SHADOW, BeautyMode.LIP_STICK, BeautyMode.BLUSH)
        // The cast does not make a new list, so the list returned here must be mutable at runtime,
        // or sortWith throws.
        val all = AIProductBasePanel.getRecommendProducts() as MutableList<AIProductAdapter.ProductItem>
        // A mode not in order gets index -1 and sorts first, and the sort is stable. For example,
        // [BLUSH, LIP_STICK, EYE_SHADOW] becomes [EYE_SHADOW, LIP_STICK, BLUSH].
        all.sortWith(ModeOrderComparator(order))
        return all
    }

    override fun isPatternButtonVisible(): Boolean = false

    override fun initProductTrigger() {
        productAdapter?.setOnTriggerListener(object : HolderTypeFactory.OnTriggerListener {
            override fun onTrigger(event: HolderTypeFactory.TriggerEvent?): Boolean {
                // Everything is already selected
                if (productAdapter?.selectedPositions?.size == productAdapter?.itemCount) {
                    return true
                }
                val positions = ArrayList<Int>()
                // Builds the index list 0..itemCount-1 and adds each row's palette id to
                // appliedProducts once, skipping empty ids.
                for (i in 0 until productAdapter!!.itemCount) {
                    positions.add(i)
                    val paletteId =
                        productAdapter?.getItem3(i)?.paletteId
                            ?: ""
                    if (!TextUtils.isEmpty(paletteId) && !appliedProducts.contains(
                            paletteId
                        )
                    ) {
                        appliedProducts.add(paletteId)
                    }
                }
                // Applies only when the selection is empty or smaller than the full index list.
                // With 3 rows and 1 selected, the selection becomes [0, 1, 2].
                if (CollectionUtils.isEmpty(productAdapter!!.selectedPositions)
                    || productAdapter!!.selectedPositions.size < positions.size
                ) {
                    productAdapter!!.setSelectedPositions(positions)
                    applyProducts(true)
                    setPerfectColorSelected(false)
                }
                return true
            }
        })
    }
}
