/*
 * Builds the YMK_Tryout analytics event on top of YMKApplyBaseEvent. It adds the page, the shared
 * static source, a user-selected marker and any active barcode. Flags set through setFlags are
 * read by every later event. In consultation mode, the public constructor overwrites the shared
 * source with CM_GENERIC unless the source is one of three kept values. applyFeature sets the
 * feature on an event only for the inherited applyItem call and then clears it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.DataEditor;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ExclusiveModeUnit;
import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class YMKTryoutEvent extends YMKApplyBaseEvent {

    public enum Page {
        LIVE_CAM("livecam") {
            @Override
            void putPage(Map<String, String> params) {
                // The live camera page writes the source only for AI_TRANSFER and
                // SHADE_FINDER_CAM.
                super.putPage(params);
                if(source == Source.AI_TRANSFER || source == Source.SHADE_FINDER_CAM)
                    source.addSourceTo(params);
            }
        },
        FEATURE_ROOM("featureroom") {
            @Override
            void putPage(Map<String, String> params) {
                super.putPage(params);
                // The feature room page writes every source except BARCODE_SCAN.
                if(source != Source.BARCODE_SCAN)
                    source.addSourceTo(params);
            }
        },
        HAIR_CAM("haircam"),
        /**
         * NONE writes nothing, so the event carries no page key at all.
         */
        NONE("") {
            @Override
            void putPage(Map<String, String> params) {
            }
        };

        final private String name;

        Page(final String pageName) {
            name = pageName;
        }

        /**
         * The default behaviour, used as-is by HAIR_CAM, writes only the page name.
         */
        void putPage(Map<String, String> params) {
            params.put("page", name);
        }
    }

    private static boolean userSelected = false;
    private static boolean kissEnabled = false;

    public YMKTryoutEvent(final YMKFeatures.EventFeature feature, final Page page) {
        this("YMK_Tryout", feature, page);
        putFavoriteUse();
        // The flags are not cleared here; they keep their values until the next setFlags call.
        params.put("is_user_selected", resetFavoriteUse());
        if (!TextUtils.isEmpty(ExclusiveModeUnit.getBarcode())) {
            params.put("barcode_id", ExclusiveModeUnit.getBarcode());
        }
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            // A source of AI_TRANSFER, BARCODE_SCAN or SHADE_FINDER_CAM is kept. Any other source
            // is replaced by CM_GENERIC, and because source is shared, the replacement also
            // affects later events.
            if (!(source == Source.AI_TRANSFER || source == Source.BARCODE_SCAN || source == Source.SHADE_FINDER_CAM))
                source = Source.CM_GENERIC;
            source.addSourceTo(params);
        }
    }

    @Override
    void putVersion() {
        ensureParams();
        // This overrides the base version, so Tryout events report ver 19.
        params.put("ver", "19");
    }

    private static String resetFavoriteUse() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            // In consultation mode kiss takes precedence: if kissEnabled is true the result is
            // "kiss" whatever userSelected holds. Outside that mode, kiss is ignored.
            return kissEnabled ? "kiss" : booleanToString(userSelected);
        }
        return booleanToString(userSelected);
    }

    public static void setFlags(final boolean favoriteUse, final boolean kissUse) {
        userSelected = favoriteUse;
        kissEnabled = kissUse;
    }

    public static void applyFeature(final YMKFeatures.EventFeature feature,
                                    final DataEditor dataEditor,
                                    YMKTryoutEvent event) {
        event.setFeature(feature);
        YMKApplyBaseEvent.applyItem(feature, dataEditor, event);
        // The feature is reset to null after applyItem, so the event does not keep it afterwards.
        event.setFeature(null);
    }

    YMKTryoutEvent(final String name, final YMKFeatures.EventFeature feature, Page page) {
        super(name, feature);
        // Except for BARCODE_SCAN, the source entry is removed first, so the chosen Page decides
        // whether the source is written back.
        if (source != Source.BARCODE_SCAN) {
            source.removeSourceFrom(params);
        }
        page.putPage(params);
    }
}
