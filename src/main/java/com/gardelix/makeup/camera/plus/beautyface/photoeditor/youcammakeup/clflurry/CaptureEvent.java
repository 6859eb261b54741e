/*
 * Builds the capture analytics event from the look and effect ids in EventHelper, an optional
 * AI-transfer flag and, in consultation mode, a source tag. It ends with favorite use and version
 * 8. logFeatureEvent sets a feature on a given event, lets YMKApplyBaseEvent.applyItem use it,
 * then clears it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;

public class CaptureEvent extends YMKApplyBaseEvent {

    public CaptureEvent(boolean aiTransfer) {
        super("YMK_Capture");

        params = new HashMap<>();
        params.put("look_guid", EventHelper.getLookId());
        params.put("effect_guid", EventHelper.getEffect());

        // The key is added only when the flag is true; when it is false, ai_transfer is left out
        // rather than sent as false.
        if (aiTransfer)
            params.put("ai_transfer", booleanToString(true));

        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            // In consultation mode, any source other than these three is reported as CM_GENERIC.
            if (source != Source.AI_TRANSFER && source != Source.BARCODE_SCAN && source != Source.SHADE_FINDER_CAM) {
                source = Source.CM_GENERIC;
            }
            source.addSourceTo(params);
        }
        putFavoriteUse();
        params.put("ver", "8");
    }

    public static void logFeatureEvent(final YMKFeatures.EventFeature feature, final DataEditCenter.DataEditor editor, CaptureEvent event) {
        event.setFeature(feature);
        YMKApplyBaseEvent.applyItem(feature, editor, event);
        // The feature is reset to null afterwards, so the event does not keep it past this call.
        event.setFeature(null);
    }

}
