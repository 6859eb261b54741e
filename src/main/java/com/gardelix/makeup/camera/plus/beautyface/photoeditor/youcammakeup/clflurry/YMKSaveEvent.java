/*
 * Builds the "YMK_Save" event on top of YMKApplyBaseEvent. The constructor records the page,
 * stores the save button in a static field that the Page constants read, then adds change, effect,
 * user-created and page parameters. The static changed flag is shared by all instances, so
 * setChanged must run before construction for the flag to be current. The static logFeature
 * helpers set a feature on an event, apply it, then clear it. resetFavoriteUse sends immediately,
 * except for photo-picker saves from the saving page. For those, it first computes in the
 * background a "bit_map" sum of bit values for the look's effects that the user changed.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.state.EditState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData.Effect;
import com.pf.ymk.model.YMKPrimitiveData.LookPrimitive;

import java.util.Map;

public class YMKSaveEvent extends YMKApplyBaseEvent {

    /**
     * Kept so that resetFavoriteUse can tell whether this save came from SAVING_PAGE.
     */
    private Page page;

    public YMKSaveEvent(final Page page, final SaveButton saveButton, final boolean isUserCreated) {
        super("YMK_Save", null);
        this.page = page;
        // This assignment must come before page.addParams, because LIVE_CAM_PREVIEW reads the
        // static saveButton there. Moving it later would report the previous instance's button.
        YMKSaveEvent.saveButton = saveButton;

        // Even with a PHOTO_PICKER source, a SAVING_PAGE page still writes "change" later through
        // its own addParams.
        switch (source) {
            case PHOTO_PICKER: // no "change" flag is added for the photo picker here
                break;

            default:
                addChange(params);
        }

        params.put("effect_guid", EventHelper.getEffect());
        params.put("user_create", booleanToString(isUserCreated));

        // The source call comes before page.addParams, so whatever SAVING_PAGE writes through
        // source.addSourceTo is applied last.
        source.removeSourceFrom(params);
        page.addParams(params);

        putFavoriteUse();
    }

    @Override
    void putVersion() {
        // ensureParams runs before the put so that params is ready when the version is written;
        // this event reports "ver" = "11".
        ensureParams();
        params.put("ver", "11");
    }

    /**
     * These static fields are shared by every YMKSaveEvent. saveButton holds the button from the
     * most recent constructor call, and changed holds the last value passed to setChanged.
     */
    private static SaveButton saveButton;
    private static boolean changed;

    public static void logFeatureSave(final YMKFeatures.EventFeature feature, final DataEditCenter.DataEditor dataEditor, final YMKSaveEvent event) {
        event.setFeature(feature);
        applyItem(feature, dataEditor, event);
        // The feature is reset to null after applying, so a later call on the same event does not
        // inherit it.
        event.setFeature(null);
    }

    public static void logFeatureInt(final YMKFeatures.EventFeature feature, final int intensity, final YMKApplyBaseEvent event) {
        // FaceReshaper and EyeEnlarger count as "none" only at exactly -1000, while other features
        // count as "none" at any value of -1 or below. For example, intensity -50 is logged for
        // FaceReshaper but skipped for Blush, and 0 is logged for both.
        final boolean isIntensityNone = (feature == YMKFeatures.EventFeature.FaceReshaper || feature == YMKFeatures.EventFeature.EyeEnlarger)
                ? (intensity == -1000) : (intensity <= -1f);
        if (isIntensityNone) {
            return;
        }
        event.setFeature(feature);
        applyIntensity(feature, intensity, event);
        event.setFeature(null);
    }

    public static void logFeatureBool(final YMKFeatures.EventFeature feature, final Boolean usedAndNotCancelled, final YMKApplyBaseEvent event) {
        event.setFeature(feature);
        applyBoolean(feature, usedAndNotCancelled, event);
        event.setFeature(null);
    }

    public static void setChanged(boolean changed) {
        YMKSaveEvent.changed = changed;
    }

    /**
     * Reads the static changed flag at call time, so the value depends on the last setChanged.
     */
    private static void addChange(final Map<String, String> saveMap) {
        saveMap.put("change", booleanToString(changed));
    }

    /**
     * LIVECAM_AUTO writes only its page name. LIVE_CAM_PREVIEW also writes save_btn, and
     * SAVING_PAGE also writes the source and the change flag.
     */
    public enum Page {
        LIVECAM_AUTO("livecam_auto"),
        LIVE_CAM_PREVIEW("livecam_preview") {
            @Override
            void addParams(final Map<String, String> channelMap) {
                super.addParams(channelMap);
                saveButton.addParams(channelMap);
            }
        },

        SAVING_PAGE("savingpage") {
            @Override
            void addParams(final Map<String, String> channelMap) {
                super.addParams(channelMap);
                source.addSourceTo(channelMap);
                addChange(channelMap);
            }
        };

        private final String name;

        Page(final String name) {
            this.name = name;
        }

        void addParams(final Map<String, String> channelMap) {
            channelMap.put("page", name);
        }
    }

    public enum SaveButton {
        SHARE("share"),
        SAVE("save"),
        /**
         * ELSE writes an empty save_btn value rather than leaving the key out.
         */
        ELSE(""),
        ;

        private final String name;

        SaveButton(final String name) {
            this.name = name;
        }

        void addParams(final Map<String, String> channelMap) {
            channelMap.put("save_btn", name);
        }
    }

    public void resetFavoriteUse() {
        // Every combination except a PHOTO_PICKER source on SAVING_PAGE sends at once without a
        // bit_map.
        if (source != Source.PHOTO_PICKER || page != Page.SAVING_PAGE) {
            send();
            return;
        }
        ensureParams();

        // the "bit_map" value is computed in the background before the event is sent
        io.reactivex.Single.fromCallable(() -> computeDiffs())
                .subscribeOn(CLFlurryAgentHelper.SCHEDULER)
                .subscribe(RxCallbacks.onSuccess(this::onBitmapReady));
    }

    private static String computeDiffs() throws Exception {
        return countDiffs(getLookGuid());
    }

    /**
     * Adds the computed sum as "bit_map", then sends; this is the deferred send for the
     * photo-picker saving-page case.
     */
    private void onBitmapReady(final String binary) throws Exception {
        params.put("bit_map", binary);
        send();
    }

    // Sums the BinaryCode values of the look's effects that differ from the current edit.
    private static String countDiffs(final String lookGuid) {
        // A fresh DataEditCenter with only the look applied serves as the reference, and each
        // effect of the look is compared against the current edit. For example, if the eye shadow
        // (64) and the lipstick (1) differ, the result is "65". Unchanged looks give "0".
        final DataEditCenter currentResult = EditState.currentEditResult();
        final LookPrimitive look = PanelDataCenter.getLookPrimitive(lookGuid);
        final DataEditCenter lookAppliedResult = new DataEditCenter();
        lookAppliedResult.applyLook(look, null);
        int effectCodeCountSum = 0;
        for (final Effect effect : PanelDataCenter.getEffects(look)) {
            if (!isSameEffect(effect, lookAppliedResult, currentResult)) {
                Log.debug("YMKSaveEvent", effect.getBeautyMode() + " is not the same");
                effectCodeCountSum += effectCode(effect, currentResult);
            }
        }

        return String.valueOf(effectCodeCountSum);
    }

    private static boolean isSameEffect(final Effect effect, final DataEditCenter lookAppliedResult, final DataEditCenter currentResult) {
        final BeautyMode mode = effect.getBeautyMode();

        // Modes outside these nine cases always count as changed. effectCode then finds no
        // matching entry for them and returns NONE, so they add 0.
        switch (mode) {
            case WIG:
                return lookAppliedResult.getWig().isSame(currentResult.getWig());

            case FACE_CONTOUR:
                return lookAppliedResult.getFaceContour().isSame(currentResult.getFaceContour());

            case SKIN_TONER:
                return lookAppliedResult.getSkinToner().isSame(currentResult.getSkinToner());

            case EYE_SHADOW:
                return lookAppliedResult.getEyeShadow().isSame(currentResult.getEyeShadow());

            case BLUSH:
                return lookAppliedResult.getBlush().isSame(currentResult.getBlush());

            case EYE_LINES:
                return lookAppliedResult.getEyeLines().isSame(currentResult.getEyeLines());

            case EYE_LASHES:
                return lookAppliedResult.getEyeLashes().isSame(currentResult.getEyeLashes());

            case EYE_BROW:
                return lookAppliedResult.getEyeBrow().isSame(currentResult.getEyeBrow());

            case LIP_STICK:
                return lookAppliedResult.getLipStick().isSame(currentResult.getLipStick());

            default:
                return false;
        }
    }

    private static int effectCode(final Effect effect, final DataEditCenter currentResult) {
        final BeautyMode mode = effect.getBeautyMode();
        final BinaryCode binaryCode;

        // For eye lashes, the code reads the subtype name of the current pattern. A missing lash
        // setting or pattern, or a name equal to "none" in any case, is looked up as an empty
        // name. A MASCARA subtype adds 8, an EYELASHES subtype adds 4, and anything else adds 0.
        // Every other mode is looked up with ItemSubType.NONE.
        switch (mode) {
            case EYE_LASHES:
                final String lashType = ((currentResult.getEyeLashes() == null || currentResult.getEyeLashes().getPattern() == null)
                        ? "none"
                        : currentResult.getEyeLashes().getPattern().getSubTypeName());

                binaryCode = BinaryCode.find(mode, ItemSubType.fromName(mode, "none".equalsIgnoreCase(lashType) ? "" : lashType));
                break;

            default:
                binaryCode = BinaryCode.find(mode, ItemSubType.NONE);
                break;
        }

        return binaryCode.getValue();
    }

    @SuppressWarnings("unused")
    private enum BinaryCode {
        /**
         * Each value is a distinct single bit, from WIG at 512 down to LIPSTICK at 1, and NONE
         * contributes 0.
         */
        WIG(BeautyMode.WIG, ItemSubType.NONE, 1 << 9),
        FACE_CONTOUR(BeautyMode.FACE_CONTOUR, ItemSubType.NONE, 1 << 8),
        FOUNDATION(BeautyMode.SKIN_TONER, ItemSubType.NONE, 1 << 7),
        EYESHADOW(BeautyMode.EYE_SHADOW, ItemSubType.NONE, 1 << 6),
        BLUSH(BeautyMode.BLUSH, ItemSubType.NONE, 1 << 5),
        EYELINER(BeautyMode.EYE_LINES, ItemSubType.NONE, 1 << 4),
        EYELASHES(BeautyMode.EYE_LASHES, ItemSubType.MASCARA, 1 << 3),
        FAKE_EYELASHES(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES, 1 << 2),
        EYEBROWS(BeautyMode.EYE_BROW, ItemSubType.NONE, 1 << 1),
        LIPSTICK(BeautyMode.LIP_STICK, ItemSubType.NONE, 1),
        NONE(BeautyMode.UNDEFINED, ItemSubType.NONE, 0);

        private final BeautyMode beautyMode;
        private final ItemSubType itemSubType;
        private final int value;

        BinaryCode(BeautyMode beautyMode, ItemSubType itemSubType, int value) {
            this.beautyMode = beautyMode;
            this.itemSubType = itemSubType;
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        /**
         * Returns the first entry in declaration order whose mode matches. For EYE_LASHES, the
         * subtype must match too. There the break leaves only the switch, so the loop moves on to
         * the next entry. If nothing matches, the result is NONE.
         */
        private static BinaryCode find(BeautyMode beautyMode, ItemSubType itemSubType) {
            for (final BinaryCode binaryCode : BinaryCode.values()) {
                if (binaryCode.beautyMode == beautyMode) {
                    switch (beautyMode) {
                        case EYE_LASHES:
                            if (itemSubType == binaryCode.itemSubType) {
                                return binaryCode;
                            } else {
                                break;
                            }

                        default:
                            return binaryCode;
                    }
                }
            }

            return NONE;
        }
    }

}
