/*
 * Receives shade analysis reports from the live makeup pipeline and passes them to the UI thread.
 * It first builds its own report, skin-care result and quality check from the arguments. On the UI
 * thread it logs the colors as hex and hands the analysis data, quality check and preview frame to
 * the callback.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import com.pf.common.AppContext
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl
import com.pf.makeupcam.camera.ShadeAnalysisData
import com.pf.makeupcam.camera.ShadeFinderQualityCheck
import com.pf.makeupcam.camera.ShadeReport
import com.pf.makeupcam.camera.SkinCare

class AnalysisListener(
        private val callback: ShadeFinderCameraCtrl.ShadeAnalysisCallback?
) : ShadeReport.ReportCallback {
    override fun onReport(report: ShadeReport, shadeFinderResult: SkinCare.SkinCareCheckResult, frame: LiveMakeupCtrl.PreviewFrame) {
        // The new ShadeReport and SkinCareCheckResult objects are built before posting, and the
        // runnable reads only these and the frame.
        val shadeReport = ShadeReport(report)
        val skinCareCheckResult = SkinCare.SkinCareCheckResult(shadeFinderResult)
        val shadeFinderQualityCheck = ShadeFinderQualityCheck(skinCareCheckResult, true)
        AppContext.runOnUiThread(Runnable {
            // Masking with 0x00FFFFFF drops the top byte, so 0xFF112233 prints as 112233. %02X
            // only sets a minimum width of two digits.
            val skin_color = String.format("%1\$02X", shadeReport.skin_color and 0x00FFFFFF)
            val pantone_color = String.format("%1\$02X", shadeReport.pantone_color and 0x00FFFFFF)
            Log.debug("ShadeFinderCameraCtrl",
                    "skin_color=" + skin_color +
                            ", pantone_color=" + pantone_color +
                            ", imatch_color_name_1st=" + shadeReport.imatch_color_name_1st +
                            ", imatch_color_name_2nd=" + shadeReport.imatch_color_name_2nd
            )

            callback!!.onAnalyze(ShadeAnalysisData(shadeReport, shadeFinderQualityCheck), shadeFinderQualityCheck, frame)
        })
    }
}
