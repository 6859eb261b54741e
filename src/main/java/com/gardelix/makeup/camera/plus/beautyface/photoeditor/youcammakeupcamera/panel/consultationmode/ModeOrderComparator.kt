package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import com.pf.ymk.model.BeautyMode

// Orders products by the position of their beauty mode in the given array
internal class ModeOrderComparator(
    private val mOrder: Array<BeautyMode>
) : Comparator<AIProductAdapter.ProductItem> {
    override fun compare(o1: AIProductAdapter.ProductItem, o2: AIProductAdapter.ProductItem): Int {
        // indexOf returns -1 for a mode that is not listed, so unlisted modes compare as equal to
        // each other and come before all listed modes.
        val idx1 = mOrder.indexOf(o1.beautyMode)
        val idx2 = mOrder.indexOf(o2.beautyMode)
        return when {
            idx1 > idx2 -> 1
            idx1 < idx2 -> -1
            else -> 0
        }
    }
}
