/*
 * Applies the blush effect for the currently selected pattern, using the recommended color codes
 * when isVisible is true and the original ones otherwise. It returns without applying anything if
 * there are no codes or no valid selected pattern. Otherwise it turns each code into a color
 * primitive, records the pattern in PanelDataCenter, and then waits for the camera to apply the
 * effect.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import java.util.concurrent.ExecutionException

class AiBlushPanel : AIProductBasePanel() {

    override fun getBeautyMode(): BeautyMode = BeautyMode.BLUSH

    override fun updateColorIconState(isVisible: Boolean) {
        val colorStringList: List<String> = if (isVisible) {
            AIProductBasePanel.getRecommendColorCodes(getBeautyMode())
        } else {
            AIProductBasePanel.getOriginalColorCodes(getBeautyMode())
        }
        if (CollectionUtils.isEmpty(colorStringList)) {
            return
        }

        val selectedPatternPosition = patternAdapter?.selectedPosition ?: -1
        if (!patternAdapter!!.isValidPosition(selectedPatternPosition)) {
            return
        }

        // Unlike the eye shadow and lipstick panels, every code goes through createColor, even for
        // recommendations, and colorMap is not consulted.
        val colorPrimitiveList = ArrayList<YMKPrimitiveData.ColorPrimitive>()
        for (colorStr in colorStringList) {
            colorPrimitiveList.add(AIProductBasePanel.createColor(getBeautyMode(), colorStr))
        }
        val patternItem = patternAdapter?.getCurrentItem() ?: return
        val patternPrimitive = patternItem.pattern
        val paletteId = patternPrimitive.guid
        // The pattern selection is recorded before the effect is applied, so it stays recorded
        // even if applying fails.
        PanelDataCenter.selectPattern(
            getBeautyMode(),
            paletteId
        )

        val builder =
            makeupCamera.applyEffectCtrl.newBuilder().setBeautyMode(getBeautyMode())
                .setPatternGuid(paletteId).setSource("ai_product")
                .setColors(colorPrimitiveList)
        val request = builder.build()
        // Interrupts and execution failures are caught and ignored, so the method returns normally
        // whether or not the effect was applied.
        try {
            // Block until the effect has been applied
            makeupCamera.applyEffect(request).get()
        } catch (e: InterruptedException) {
        } catch (e: ExecutionException) {
        }
    }
}
