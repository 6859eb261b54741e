/*
 * Decides whether the user's current makeup differs from the look recorded in EventHelper.
 * hasUnappliedLook builds a DataEditCenter from the look id and compares its editor for each
 * active mode with the user's edits. When there is no look to compare against, it only asks
 * whether any active mode is set. The EDIT look source counts the edit modes; any other source
 * counts the live camera modes minus the excluded ones and FACE_ART_LAYER_2.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import android.text.TextUtils;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;

import java.util.Collections;

public class LookChangeChecker {

    private static final Iterable<BeautyMode> editModes = DataEditCenter.EDIT_MODES;

    private static final Iterable<BeautyMode> makeupCamModes = FluentIterable.from(ApplyEffectCtrl.LIVE_MODES)
            .filter(Predicates.not(Predicates.in(ApplyEffectCtrl.EXCLUDED_MODES)))
            .filter(Predicates.not(Predicates.in(Collections.singletonList(BeautyMode.FACE_ART_LAYER_2))));

    public static boolean hasUnappliedLook(final DataEditCenter edits, boolean isActuallyAppliedLook) {
        if (TextUtils.isEmpty(EventHelper.getLookId()) || "original".equals(EventHelper.getLookId()) || isMakeupCamLook(isActuallyAppliedLook)) {
            // no look guid to compare against, fall back to check if user has makeup
            return hasAnyMode(edits);
        }

        final DataEditCenter look = DataEditCenter.fromLook(EventHelper.getLookId(), null);
        // A mode that the edits have but the look lacks is not counted as a change.
        for (BeautyMode mode : getActiveModes()) {
            if (look.hasMode(mode)) {
                if (!edits.hasMode(mode)) {
                    return true;
                }

                DataEditCenter.DataEditor editor = edits.getEditor(mode);
                DataEditCenter.DataEditor lookEditor = look.getEditor(mode);
                // A null look editor counts as a match; otherwise any editor that differs from the
                // look's makes the look unapplied.
                if (lookEditor != null && !lookEditor.isSame(editor)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only for a look actually applied from the makeup camera with a non-empty effect other
     * than "original". Such looks are not compared mode by mode.
     */
    private static boolean isMakeupCamLook(boolean isActuallyAppliedLook) {
        return isActuallyAppliedLook && EventHelper.getLookSource() == EventHelper.LookSource.MAKEUP_CAM &&
                !TextUtils.isEmpty(EventHelper.getEffect()) && !"original".equals(EventHelper.getEffect());
    }

    private static boolean hasAnyMode(final DataEditCenter edits) {
        for (BeautyMode mode : getActiveModes()) {
            if (edits.hasMode(mode)) {
                return true;
            }
        }

        return false;
    }

    private static Iterable<BeautyMode> getActiveModes() {
        return EventHelper.getLookSource() == EventHelper.LookSource.EDIT
                ? editModes
                : makeupCamModes;
    }
}
