/*
 * Applies lipstick from the recommended or original color codes. getPatternId picks the pattern
 * for the current product's sku when recommendations are shown, and otherwise falls back to the
 * first pattern returned by getPatterns. A separate request with the palette guid "ai_product" and
 * that pattern supplies the settings. The colors are prepared, the palette key is recorded in
 * PanelDataCenter, and then the method waits for the effect to be applied.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import android.text.TextUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.pf.common.utility.CollectionUtils
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import java.util.concurrent.ExecutionException

class LipStickPanel : AIProductBasePanel() {

    override fun getBeautyMode(): BeautyMode = BeautyMode.LIP_STICK

    /**
     * Waits on getPatterns through blockingGet, so the calling thread is held until the patterns
     * arrive. If isVisible is true but the current item has an empty paletteId, it falls back to
     * the first pattern.
     */
    fun getPatternId(isVisible: Boolean): String {
        if (isVisible) {
            val sku = productAdapter?.getCurrentItem()?.paletteId ?: ""
            if (!TextUtils.isEmpty(sku)) {
                return PanelDataCenter.getPatternPrimitive(sku).guid
            }
        }
        // Fall back to the first available pattern
        val patternIdList = AIProductBasePanel.getPatterns(getBeautyMode()).blockingGet()
        // Returns an empty string when there are no patterns; that empty id then goes into both
        // builders.
        return if (CollectionUtils.isEmpty(patternIdList)) "" else patternIdList[0]
    }

    override fun updateColorIconState(isVisible: Boolean) {
        val colorStringList: List<String> = if (isVisible) {
            AIProductBasePanel.getRecommendColorCodes(getBeautyMode())
        } else {
            AIProductBasePanel.getOriginalColorCodes(getBeautyMode())
        }
        if (CollectionUtils.isEmpty(colorStringList)) {
            return
        }

        val paletteId = getPatternId(isVisible)
        // This request is used only to derive the settings passed to builder2. Its palette guid is
        // the source string, while builder2 uses the pattern id as its palette guid.
        val request = ApplyEffectCtrl.Builder().setBeautyMode(getBeautyMode())
            .setPaletteGuid("ai_product").setPatternGuid(paletteId).build()

        val colorPrimitiveList = ArrayList<YMKPrimitiveData.ColorPrimitive>()
        for (str in colorStringList) {
            val colorStr = AIProductBasePanel.trimColorCode(str)
            // Unlike the eye shadow panel, paletteItem is set only on newly created primitives;
            // colorMap entries are used as stored.
            val primitive: YMKPrimitiveData.ColorPrimitive = if (isVisible &&
                colorMap.keys.contains(colorStr)
            ) {
                colorMap[colorStr]!!
            } else {
                val colorPrimitive = AIProductBasePanel.createColor(
                    getBeautyMode(),
                    str
                )
                colorPrimitive.paletteItem = AIProductBasePanel.paletteOf(getBeautyMode())
                colorPrimitive
            }
            colorPrimitiveList.add(primitive)
        }


        val builder2 = makeupCamera.applyEffectCtrl.newBuilder().setBeautyMode(getBeautyMode())
            .setPaletteGuid(paletteId).setSource("ai_product")
            .setColors(colorPrimitiveList)
            .setSettings(PanelDataCenter.getSettings(request))
        PanelDataCenter.selectPattern(
            getBeautyMode(),
            builder2.paletteKey(0)
        )

        val request2 = builder2.build()
        // Interrupts and execution failures are caught and ignored, so the method returns normally
        // either way.
        try {
            // Block until the effect has been applied
            makeupCamera.applyEffect(request2).get()
        } catch (e: InterruptedException) {
        } catch (e: ExecutionException) {
        }
    }

    override fun isPatternButtonVisible(): Boolean = false
}
