/*
 * Applies eye shadow for the selected pattern from the recommended or original color codes. For
 * recommendations, a code is looked up in colorMap by its trimmed form; in every other case a new
 * primitive is created from the raw code. Each primitive is tagged with the mode's palette. The
 * builder also carries per-shade settings from createRequest, and PanelDataCenter records the
 * builder's palette key at index 0 before the call waits for the effect to be applied.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.pf.common.utility.CollectionUtils
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.makeupcam.camera.EyeShadowSetting
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import java.util.concurrent.ExecutionException

class AiEyeShadowPanel : AIProductBasePanel() {

    override fun getBeautyMode(): BeautyMode = BeautyMode.EYE_SHADOW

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

        val patternItem = patternAdapter?.getCurrentItem() ?: return
        val patternPrimitive = patternItem.pattern
        val paletteId = patternPrimitive.guid
        val colorPrimitiveList = ArrayList<YMKPrimitiveData.ColorPrimitive>()
        for (str in colorStringList) {
            // The trimmed code is used only as the colorMap key; createColor receives the
            // untrimmed string.
            val colorStr = AIProductBasePanel.trimColorCode(str)
            val colorPrimitive: YMKPrimitiveData.ColorPrimitive =
                if (isVisible && colorMap.keys.contains(colorStr)) {
                    colorMap[colorStr]!!
                } else {
                    AIProductBasePanel.createColor(
                        getBeautyMode(),
                        str
                    )
                }
            // For reused primitives, this assignment changes the object stored in colorMap itself.
            colorPrimitive.paletteItem = AIProductBasePanel.paletteOf(getBeautyMode())
            colorPrimitiveList.add(colorPrimitive)
        }

        val builder =
            makeupCamera.applyEffectCtrl.newBuilder().setBeautyMode(getBeautyMode())
                .setPaletteGuid(paletteId).setSource("ai_product")
                .setColors(colorPrimitiveList)
                .setSettings(createRequest(paletteId, "ai_product", colorPrimitiveList))
        PanelDataCenter.selectPattern(
            getBeautyMode(),
            builder.paletteKey(0)
        )

        val request = builder.build()
        // Interrupts and execution failures are swallowed, so the caller cannot tell whether the
        // effect was applied.
        try {
            // Block until the effect has been applied
            makeupCamera.applyEffect(request).get()
        } catch (e: InterruptedException) {
        } catch (e: ExecutionException) {
        }
    }

    companion object {

        /**
         * Returns whatever PanelDataCenter.getSettings produces for a standalone EYE_SHADOW
         * request built from these shades and this palette guid. An empty color list yields a
         * request with no entries.
         */
        fun createRequest(
            patternId: String,
            paletteId: String,
            paletteColors: List<YMKPrimitiveData.ColorPrimitive>
        ): Any? {
            // One color item per palette color, each at its own index
            val colorItemList: MutableList<EyeShadowSetting.Shade> =
                ArrayList()
            // Each shade gets 0 as its third argument, its list index as the fourth, and a single
            // color. Three colors give shades at indices 0, 1 and 2.
            for (i in paletteColors.indices) {
                colorItemList.add(
                    EyeShadowSetting.Shade(
                        patternId,
                        paletteId,
                        0,
                        i,
                        listOf(paletteColors[i])
                    )
                )
            }
            // A fresh Builder is used rather than the camera's; the built request only feeds
            // getSettings.
            val request = ApplyEffectCtrl.Builder().setEntries(colorItemList)
                .setPaletteGuid(paletteId)
                .setBeautyMode(BeautyMode.EYE_SHADOW).build()
            return PanelDataCenter.getSettings(request)
        }
    }
}
