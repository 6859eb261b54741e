/*
 * Carries a downloaded template to the page that applies it. A serialized UseTemplate sits in the
 * page's intent, and the page reads it with getUseTemplate or takes it with handlePendingDownload.
 * Two static flags are shared by all pages: useEnabled gates the taking, so a template waits in
 * the intent until use is enabled, and liveMode records whether the live camera or the photo
 * editor is the target. Taking a template removes it from the intent, so it is applied only once
 * even if the page asks again.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.content.Intent;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import java.io.Serializable;

/**
 * Hands a template that was just downloaded (from the store, a deep link or a collection) to the
 * page that applies it: the template travels in the page's intent.
 */
public final class DownloadUseUtils {

    /**
     * Key of the serialized UseTemplate that getUseTemplate reads and handlePendingDownload
     * removes.
     */
    static final String EXTRA_TEMPLATE = "EXTRA_KEY_DOWNLOADED_TEMPLATE";
    static final String EXTRA_DOWNLOAD_USE = "EXTRA_KEY_DOWNLOAD_USE";

    /**
     * Volatile flags shared by every page, so a value set on one thread is seen on the thread that
     * handles the download.
     */
    private static volatile boolean liveMode;
    private static volatile boolean useEnabled;

    private DownloadUseUtils() {
    }

    /** A downloaded template to apply, with the mode and feature it belongs to. */
    public static class UseTemplate implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String typeGUID;
        public final String paletteGUID;
        public final MakeupMode makeupMode;
        /** Filled in from the pattern when a template names none (accessories). */
        public BeautyMode beautyMode;
        /** Whether the template comes from a makeup collection. */
        public final boolean fromCollection;
        public final String collectionGUID;

        public UseTemplate(String typeGUID, MakeupMode makeupMode, BeautyMode beautyMode) {
            // Neither a palette nor a collection: paletteGUID and collectionGUID stay null and
            // fromCollection is false.
            this(typeGUID, null, makeupMode, beautyMode, false, null);
        }

        public UseTemplate(String typeGUID, String paletteGUID, MakeupMode makeupMode, BeautyMode beautyMode) {
            this(typeGUID, paletteGUID, makeupMode, beautyMode, false, null);
        }

        public UseTemplate(String typeGUID, MakeupMode makeupMode, BeautyMode beautyMode, boolean fromCollection, String collectionGUID) {
            this(typeGUID, null, makeupMode, beautyMode, fromCollection, collectionGUID);
        }

        private UseTemplate(String typeGUID, String paletteGUID, MakeupMode makeupMode, BeautyMode beautyMode,
                boolean fromCollection, String collectionGUID) {
            this.typeGUID = typeGUID;
            this.paletteGUID = paletteGUID;
            this.makeupMode = makeupMode;
            this.beautyMode = beautyMode;
            this.fromCollection = fromCollection;
            this.collectionGUID = collectionGUID;
        }

        public String getPatternId() {
            return typeGUID;
        }

        public String getPaletteId() {
            return paletteGUID;
        }

        /** The one id a deep link's template goes by: the palette for color-only features, else the pattern. */
        public static String templateId(BeautyMode mode, String patternGuid, String paletteGuid) {
            // Example: BLUSH with pattern p and palette q gives q; any mode outside the four
            // palette modes gives p.
            return usesPalette(mode) ? paletteGuid : patternGuid;
        }

        /**
         * Whether the feature's template id names a color palette rather than a pattern: the
         * color-only features (foundation, blush, lipstick, hair color).
         */
        public static boolean usesPalette(BeautyMode mode) {
            return mode == BeautyMode.SKIN_TONER || mode == BeautyMode.BLUSH
                    || mode == BeautyMode.LIP_STICK || mode == BeautyMode.HAIR_DYE;
        }
    }

    /** The template handed to the activity, null when there is none. */
    public static UseTemplate getUseTemplate(Activity activity) {
        // A null activity and an activity without an intent both give null, so callers need not
        // check either.
        Intent intent = activity != null ? activity.getIntent() : null;
        if (intent == null) {
            return null;
        }
        Object template = intent.getSerializableExtra(EXTRA_TEMPLATE);
        // The instanceof test also turns a missing extra, or any other type put under the key,
        // into null.
        return template instanceof UseTemplate ? (UseTemplate) template : null;
    }

    /** Marks the intent: the page it opens applies the template it downloads. */
    public static void setupIntent(Intent intent, boolean downloadUse) {
        intent.putExtra(EXTRA_DOWNLOAD_USE, downloadUse);
    }

    /** Whether templates handed over are applied now (the editor is ready for them). */
    public static void setUseEnabled(boolean enabled) {
        useEnabled = enabled;
    }

    /** Whether the template is to be used in the live camera rather than the photo editor. */
    public static void setLiveMode(boolean live) {
        liveMode = live;
    }

    public static boolean isLiveMode() {
        return liveMode;
    }

    /** Completes once the template pending in the activity's intent has been taken over. */
    public static io.reactivex.Completable awaitPendingDownload(final Activity activity) {
        // Runs handlePendingDownload on each subscribe and drops the template it returns, so
        // subscribing is what takes the template out of the intent; with use disabled it completes
        // at once and leaves the template in place.
        return io.reactivex.Completable.fromAction(() -> handlePendingDownload(activity));
    }

    /**
     * Takes the template handed to the activity once applying is enabled: it is removed from the
     * intent, so it is applied once. Returns it, or null.
     */
    public static UseTemplate handlePendingDownload(Activity activity) {
        // While use is off, the template stays in the intent, so a later call after
        // setUseEnabled(true) still finds it.
        if (!useEnabled) {
            return null;
        }
        UseTemplate template = getUseTemplate(activity);
        if (template != null) {
            // getUseTemplate returned non-null, so the activity and its intent are known to be
            // non-null here; removing the extra makes a second call return null.
            activity.getIntent().removeExtra(EXTRA_TEMPLATE);
        }
        return template;
    }
}
