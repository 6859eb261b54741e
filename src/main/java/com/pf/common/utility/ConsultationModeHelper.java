/*
 * Produces the consultation key: with no quick-launch target it returns IdNormalizer's default;
 * otherwise the target is formatted by ConsultationKeyFormatter and then normalized.
 */
package com.pf.common.utility;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;

public final class ConsultationModeHelper {

    public static String getConsultationKey() {
        // TextUtils.isEmpty is true for both null and zero-length targets, so either one yields
        // the default key.
        if (TextUtils.isEmpty(ConsultationModeUnit.getQuickLaunchTarget())) {
            return IdNormalizer.getDefault();
        }

        String formattedKey = ConsultationKeyFormatter.format(ConsultationModeUnit.getQuickLaunchTarget());
        return IdNormalizer.normalize(formattedKey);
    }

    /** True while a consultation (quick-launch target) is set. */
    public static boolean isEnabled() {
        return !TextUtils.isEmpty(ConsultationModeUnit.getQuickLaunchTarget());
    }
}
