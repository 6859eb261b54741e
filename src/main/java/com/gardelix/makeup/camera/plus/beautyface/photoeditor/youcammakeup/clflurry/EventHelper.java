/*
 * Holds process-wide static state about the current look id, look name, look source, effect and
 * camera mode, which other classes read back through getters, several of them package-private.
 * Some setters normalise or forward input: setLookId turns an empty or default-original id into
 * "original", and setEffect also passes the effect to EffectUtility. resetToOriginalLook sets all
 * four look fields in one call. createTryoutEvent picks the event class depending on whether a
 * video consultation is running.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.selfie.EffectUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.pf.ymk.model.YMKFeatures;

public class EventHelper {
    private static String currentEffect = "";
    /** 選取 LOOK 的 ID */
    private static String lookId = "";
    /** 選取 LOOK 的 NAME */
    private static String lookName = "";
    /** 記錄服妝來源的 */
    private static LookSource lookSource = LookSource.EDIT;
    /** 紀錄相機模式. */
    private static CamType camType = CamType.MAKEUP;

    /**
     * Volatile so a value set on one thread is seen by readers on another without locking; it is a
     * plain flag with no compare-and-set.
     */
    private static volatile boolean pending;

    public enum LookSource {
        MAKEUP_CAM, EDIT
    }

    public enum CamType {
        MAKEUP("makeup"),
        SKINCARE("skincare"),
        HAIRCAM("haircam"),
        AI_TRANSFER_UPLOAD("ai_transfer_upload"),
        AI_TRANSFER_TAKE_PHOTO("ai_transfer_take_photo"),
        PHOTO_MAKEUP("photo_makeup"),
        SHADE_FINDER_CAM("shadefinder_cam"),
        ;

        /**
         * Holds the label getCamTypeName returns; Enum.name() is unaffected, so SHADE_FINDER_CAM
         * gives "SHADE_FINDER_CAM" from name() but "shadefinder_cam" from this field.
         */
        private final String name;
        CamType(String name){
            this.name = name;
        }
    }

    /**
     * setLookId receives the sentinel "default_original_looks" and stores "original", so after
     * this call getLookId returns "original", not the string passed in.
     */
    public static void resetToOriginalLook(boolean isEdit) {
        EventHelper.setLookId("default_original_looks");
        EventHelper.setLookName("Original");
        EventHelper.setLookSource(isEdit? EventHelper.LookSource.EDIT : EventHelper.LookSource.MAKEUP_CAM);
        EventHelper.setEffect("original");
    }

    public static void setEffect(String effect) {
        currentEffect = effect;
        // Mirrors the value into EffectUtility so both holders stay in step; assigning
        // currentEffect alone would leave EffectUtility with the old effect.
        EffectUtility.setCurrentEffect(currentEffect);
    }

    static String getEffect() {
        return currentEffect;
    }


    public static void setLookId(String id) {
        // TextUtils.isEmpty is true for null and "", so null, "" and the default-original id all
        // store "original"; any other id, including whitespace, is kept as given.
        if (TextUtils.isEmpty(id)
                || "default_original_looks".equals(id)) {
            // 原圖視為沒LOOK
            lookId = "original";
        } else {
            lookId = id;
        }
    }

    public static String getLookId() {
        return lookId;
    }

    public static void setLookName(String name) {
        EventHelper.lookName = name;
    }

    static String getLookName() {
        return lookName;
    }

    public static void setLookSource(LookSource source) {
        lookSource = source;
    }

    static LookSource getLookSource() {
        return lookSource;
    }

    public static YMKTryoutEvent createTryoutEvent(YMKFeatures.EventFeature featuring,
                                   final YMKTryoutEvent.Page page,
                                   final com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel.ButtonController buttonController,
                                   final YMK1To1TryoutEvent.Operation operation) {
        // Returns a YMK1To1TryoutEvent built from featuring, buttonController and operation while
        // a video consultation is active, otherwise a YMKTryoutEvent from featuring and page;
        // arguments the chosen branch does not use are never touched.
        if (VideoConsultationUtility.isVideoConsultation()) {
            return new YMK1To1TryoutEvent(featuring, buttonController, operation);
        } else {
            return new YMKTryoutEvent(featuring, page);
        }
    }

    /** Whether a tryout event waits to be sent; cleared when a camera page starts. */
    public static void setPending(boolean isPending) {
        pending = isPending;
    }

    public static boolean isPending() {
        return pending;
    }

    public static void setCamType(CamType type){
        camType = type;
    }
    public static CamType getCamType(){
        return camType;
    }

    static String getCamTypeName(){
        // Returns the lowercase label such as "haircam", not the constant name; camType starts as
        // MAKEUP, so this gives "makeup" until setCamType is called.
        return camType.name;
    }

}
