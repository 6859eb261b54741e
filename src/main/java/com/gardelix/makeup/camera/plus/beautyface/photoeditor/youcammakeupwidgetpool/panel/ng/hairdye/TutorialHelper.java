/*
 * Maps editing features to tutorial button ids and resolves those ids to post URIs. Button ids
 * come from the enum constants, found for a BeautyMode through a fixed map. Post ids live in a
 * static map shared by all constants, filled only when a Single from fetchPostIds succeeds.
 * hasPostId and getPostUri therefore give results only after that subscription completes.
 * loadPostIds prefers a cached JSON copy and falls back to a network request under the same cache
 * key.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye;

import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ButtonPostIdResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CacheKeys;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public enum TutorialHelper {
    EYE_SHADOW("tutorial_button_edit_eye_shadow"),
    FACE_CONTOUR("tutorial_button_edit_face_contour_pattern"),
    EYE_WEAR("tutorial_button_edit_eye_wear"),
    HAIRBAND("tutorial_button_edit_hair_band"),
    NECKLACE("tutorial_button_edit_necklace"),
    EARRINGS("tutorial_button_edit_earrings"),
    FACE_ART("tutorial_button_edit_face_art"),
    LIPSTICK("tutorial_button_edit_lipstick"),
    TEETH_WHITENER("tutorial_button_edit_whiten_teeth"),

    BLEMISH_REMOVAL("tutorial_button_edit_blemish_removal"),
    EYE_BROW("tutorial_button_edit_eye_brow"),
    WIG("tutorial_button_edit_wig"),
    HAIR_DYE("tutorial_button_edit_hairdye"),
    HAIR_DYE_FINE_TUNE("tutorial_button_edit_hairdye_fine_tune"),
    SKIN_CARE("tutorial_button_skincare");

    /**
     * Maps button id to post id; fetchPostIds replaces it whole and clearPostIds empties it.
     */
    private static final Map<String, Long> postIds = new HashMap<>();
    /**
     * HAIR_DYE_FINE_TUNE and SKIN_CARE have no mode here, so their ids are reachable only through
     * the instance getButtonId.
     */
    private static final Map<BeautyMode, TutorialHelper> beautyModeMap = new ImmutableMap.Builder<BeautyMode, TutorialHelper>()
            .put(BeautyMode.EYE_SHADOW, EYE_SHADOW)
            .put(BeautyMode.FACE_CONTOUR, FACE_CONTOUR)
            .put(BeautyMode.EYE_WEAR, EYE_WEAR)
            .put(BeautyMode.HAIR_BAND, HAIRBAND)
            .put(BeautyMode.NECKLACE, NECKLACE)
            .put(BeautyMode.EARRINGS, EARRINGS)
            .put(BeautyMode.FACE_ART, FACE_ART)
            .put(BeautyMode.LIP_STICK, LIPSTICK)
            .put(BeautyMode.TEETH_WHITENER, TEETH_WHITENER)
            .put(BeautyMode.BLEMISH_REMOVAL, BLEMISH_REMOVAL)
            .put(BeautyMode.EYE_BROW, EYE_BROW)
            .put(BeautyMode.WIG, WIG)
            .put(BeautyMode.HAIR_DYE, HAIR_DYE)
            .build();
    private final String mButtonId;

    TutorialHelper(final String buttonId) {
        this.mButtonId = buttonId;
    }

    public String getButtonId() {
        return mButtonId;
    }

    public static String getButtonId(final BeautyMode beautyMode) {
        final TutorialHelper value = beautyModeMap.get(beautyMode);
        // A mode without an entry gives the empty string rather than null.
        return (value != null) ? (value.mButtonId) : "";
    }

    public static boolean hasPostId(final String buttonId) {
        return postIds.containsKey(buttonId);
    }

    public static Uri getPostUri(final String buttonId) {
        // A null or empty id is rejected. For an id not in the map the lookup is null and
        // String.valueOf turns it into the text "null", so check hasPostId first.
        if (TextUtils.isEmpty(buttonId)) throw new IllegalArgumentException();

        return Uri.parse("ybc://post/" + String.valueOf(postIds.get(buttonId)));
    }

    public static Single<Map<String, Long>> fetchPostIds() {
        return loadPostIds().doOnSuccess(new Consumer<Map<String, Long>>() {
            @Override
            public void accept(final Map<String, Long> arg) throws Exception {
                processPostIds(arg);
            }

            public void processPostIds(final Map<String, Long> arg) throws Exception {
                Log.info("TutorialHelper", "processTutorialPostIds: " + arg);
                // Clearing before putAll drops ids absent from the new answer. An error leaves the
                // map as it was, since doOnSuccess does not run.
                postIds.clear();
                postIds.putAll(arg);
            }
        });
    }

    public static void clearPostIds() {
        // Clears the cache entry as well as the in-memory map.
        CacheKeys.TUTORIAL_POST_IDS.clear();
        postIds.clear();
    }

    private static Single<Map<String, Long>> loadPostIds() {
        {
            // Serve the cached post ids while the cache is still valid and not empty
            if (!CacheKeys.TUTORIAL_POST_IDS.isExpired()) {
                final JSONObject cache = CacheKeys.TUTORIAL_POST_IDS.getJson();

                final Map<String, Long> response;
                // A missing cache entry counts as an empty answer.
                if (cache != null) {
                    response = ButtonPostIdResponse.parseButtonPostIds(cache);
                } else {
                    response = Collections.emptyMap();
                }

                // An empty parse result falls through to the network, so an empty cached answer
                // never stands in for real ids.
                if (!response.isEmpty()) {
                    return Single.just(response);
                }
            }
        }

        // The request uses the same cache key that was read above.
        return new NetworkRequests.MakeupItemRequest(CacheKeys.TUTORIAL_POST_IDS)
                .fetch().map(new Function<ButtonPostIdResponse, Map<String, Long>>() {
                    @Override
                    public Map<String, Long> apply(final ButtonPostIdResponse arg) throws Exception {
                        return toPostIds(arg);
                    }

                    public Map<String, Long> toPostIds(final ButtonPostIdResponse arg) throws Exception {
                        // Passes on the response's button-to-post-id map unchanged.
                        return arg.getButtonPostIds();
                    }
                });
    }
}
