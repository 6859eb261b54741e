/*
 * Maps a group index and an effect index to asset paths for filter thumbnails and live-preview
 * adjustment files, and remembers which effect is current. Static initialization builds two
 * parallel group lists in the same order (scenery, photo effect, food, artistic), so the same
 * index pair picks matching entries in both. It also decides once whether the locale's country is
 * in an East Asian set, which switches photo-effect thumbnails to an East folder. The two list
 * methods flatten every group, in order, into full paths.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.selfie;

import com.pf.common.utility.IdParser;

import java.util.ArrayList;
import java.util.Locale;

public class EffectUtility {
    /**
     * Thumbnail names for group 1; entry 0, Original.jpg, lines up with "NATURAL" in
     * photoEffectFiles, and the remaining 14 line up by name.
     */
    private static String[] photoEffectNames =
            new String[]{
                    "Original.jpg",
                    "Candy.jpg",
                    "Aesthetic.jpg",
                    "Gentle.jpg",
                    "Cool.jpg",
                    "Retro.jpg",
                    "Forest.jpg",
                    "Fresh.jpg",
                    "Elegant.jpg",
                    "Softlight.jpg",
                    "Vintage.jpg",
                    "BlackWhite.jpg",
                    "Red.jpg",
                    "Warm.jpg",
                    "Light.jpg"
            };
    /**
     * Same 12-entry order as artisticFiles, so index j names the thumbnail of the same filter.
     */
    private static String[] artisticNames =
            new String[]{
                    "artistic_orchid.jpg",
                    "artistic_newage.jpg",
                    "artistic_crescent.jpg",
                    "artistic_gloom.jpg",
                    "artistic_hippie.jpg",
                    "artistic_coffee.jpg",
                    "artistic_nostalgia.jpg",
                    "artistic_modern.jpg",
                    "artistic_matrix.jpg",
                    "artistic_memory.jpg",
                    "artistic_noir.jpg",
                    "artistic_ochre.jpg"
            };
    /**
     * Same 12-entry order as foodFiles.
     */
    private static String[] foodNames =
            new String[]{
                    "food_cake.jpg",
                    "food_savory.jpg",
                    "food_cuisine.jpg",
                    "food_teatime.jpg",
                    "food_redscale.jpg",
                    "food_feast.jpg",
                    "food_divine.jpg",
                    "food_hazel.jpg",
                    "food_smoked.jpg",
                    "food_flavorful.jpg",
                    "food_tempting.jpg",
                    "food_past.jpg"
            };
    /**
     * Same 12-entry order as sceneryFiles.
     */
    private static String[] sceneryNames =
            new String[]{
                    "scenery_film.jpg",
                    "scenery_london.jpg",
                    "scenery_spring.jpg",
                    "scenery_autumn.jpg",
                    "scenery_zephyr.jpg",
                    "scenery_process.jpg",
                    "scenery_tinted.jpg",
                    "scenery_crystal.jpg",
                    "scenery_verdant.jpg",
                    "scenery_ancient.jpg",
                    "scenery_dawn.jpg",
                    "scenery_dusk.jpg"
            };
    /**
     * Entry 0 is a bare token rather than a file, and getLivePreviewPath returns it unchanged
     * instead of building an asset path from it.
     */
    private static String[] photoEffectFiles =
            new String[]{
                    "NATURAL",
                    "Candy.pdadj",
                    "Aesthetic.pdadj",
                    "Gentle.pdadj",
                    "Cool.pdadj",
                    "Retro.pdadj",
                    "Forest.pdadj",
                    "Fresh.pdadj",
                    "Elegant.pdadj",
                    "Softlight.pdadj",
                    "Vintage.pdadj",
                    "BlackWhite.pdadj",
                    "Red.pdadj",
                    "Warm.pdadj",
                    "Light.pdadj"
            };
    private static String[] artisticFiles =
            new String[]{
                    "artistic_orchid.pdadj",
                    "artistic_newage.pdadj",
                    "artistic_crescent.pdadj",
                    "artistic_gloom.pdadj",
                    "artistic_hippie.pdadj",
                    "artistic_coffee.pdadj",
                    "artistic_nostalgia.pdadj",
                    "artistic_modern.pdadj",
                    "artistic_matrix.pdadj",
                    "artistic_memory.pdadj",
                    "artistic_noir.pdadj",
                    "artistic_ochre.pdadj"
            };
    private static String[] foodFiles =
            new String[]{
                    "food_cake.pdadj",
                    "food_savory.pdadj",
                    "food_cuisine.pdadj",
                    "food_teatime.pdadj",
                    "food_redscale.pdadj",
                    "food_feast.pdadj",
                    "food_divine.pdadj",
                    "food_hazel.pdadj",
                    "food_smoked.pdadj",
                    "food_flavorful.pdadj",
                    "food_tempting.pdadj",
                    "food_past.pdadj"
            };
    private static String[] sceneryFiles =
            new String[]{
                    "scenery_film.pdadj",
                    "scenery_london.pdadj",
                    "scenery_spring.pdadj",
                    "scenery_autumn.pdadj",
                    "scenery_zephyr.pdadj",
                    "scenery_process.pdadj",
                    "scenery_tinted.pdadj",
                    "scenery_crystal.pdadj",
                    "scenery_verdant.pdadj",
                    "scenery_ancient.pdadj",
                    "scenery_dawn.pdadj",
                    "scenery_dusk.pdadj"
            };
    /**
     * Index order here (0 scenery, 1 photo effect, 2 food, 3 artistic) is what callers' group
     * indices mean, and it must match liveGroups.
     */
    private static ArrayList<String[]> thumbnailGroups = null;
    private static ArrayList<String[]> liveGroups = null;
    /**
     * Set once at class load; nothing reassigns it, so a later locale change is not picked up.
     */
    private static boolean eastLocale = false;
    /**
     * Starts as "original", so isOriginalEffect returns true until setCurrentEffect is called.
     */
    private static String currentEffect;

    static {
        thumbnailGroups = new ArrayList<String[]>();
        thumbnailGroups.add(sceneryNames);
        thumbnailGroups.add(photoEffectNames);
        thumbnailGroups.add(foodNames);
        thumbnailGroups.add(artisticNames);

        liveGroups = new ArrayList<String[]>();
        liveGroups.add(sceneryFiles);
        liveGroups.add(photoEffectFiles);
        liveGroups.add(foodFiles);
        liveGroups.add(artisticFiles);

        eastLocale = isEastAsiaLocale();
        currentEffect = "original";
    }

    /**
     * Groups are flattened in order, 12 scenery, 15 photo-effect, 12 food and 12 artistic entries,
     * giving 51 paths, with the photo effects at positions 12 to 26.
     */
    public static ArrayList<String> getThumbnailPaths() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < thumbnailGroups.size(); i++) {
            String[] group = thumbnailGroups.get(i);
            for (int j = 0; j < group.length; j++) {
                list.add(getThumbnailPath(i, j));
            }
        }

        return list;
    }

    /**
     * Also yields 51 entries in the same order; position 12 is the plain "NATURAL" token rather
     * than an asset path.
     */
    public static ArrayList<String> getLivePreviewPaths() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < liveGroups.size(); i++) {
            String[] group = liveGroups.get(i);
            for (int j = 0; j < group.length; j++) {
                list.add(getLivePreviewPath(EffectMode.Live, i, j));
            }
        }

        return list;
    }

    public static String getLivePreviewPath(EffectMode mode, int groupIndex, int effectIndex) {
        String effectName = "";
        if (mode == EffectMode.Live) {
            // These two marker values are passed through without the asset prefix.
            if ("ORIGINAL".equals(liveGroups.get(groupIndex)[effectIndex])
                    || "NATURAL".equals(liveGroups.get(groupIndex)[effectIndex])) {
                return liveGroups.get(groupIndex)[effectIndex];
            }

            effectName = "assets://livePreview/pdadj/" + liveGroups.get(groupIndex)[effectIndex];
        }

        return effectName;
    }

    /**
     * Reads the country from IdParser's locale and matches CN, HK, TW, SG, JP or KR
     * case-insensitively; any other value, including an empty country, gives false.
     */
    public static boolean isEastAsiaLocale() {
        Locale locale = IdParser.getLocale();
        String cc = locale.getCountry();
        boolean result = false;
        if (cc != null) {
            if (cc.equalsIgnoreCase("CN")
                    || cc.equalsIgnoreCase("HK")
                    || cc.equalsIgnoreCase("TW")
                    || cc.equalsIgnoreCase("SG")
                    || cc.equalsIgnoreCase("JP")
                    || cc.equalsIgnoreCase("KR")) {
                result = true;
            }
        }

        return result;
    }

    public static String getThumbnailPath(int groupIndex, int effectIndex) {
        // An out-of-range effect index, such as (0, 20) or (2, -1), falls back to the original
        // thumbnail, but an out-of-range group index still throws from ArrayList.get.
        if (effectIndex < 0 || effectIndex >= thumbnailGroups.get(groupIndex).length) {
            return "assets://livePreview/thumbnail/Original.jpg";
        }

        // Only group 1 has East variants: (1, 2) gives ".../thumbnail/East/Aesthetic.jpg" in an
        // East Asian locale and ".../thumbnail/Aesthetic.jpg" elsewhere.
        if (groupIndex == 1 && eastLocale) {
            return "assets://livePreview/thumbnail/East/"
                    + thumbnailGroups.get(groupIndex)[effectIndex];
        }

        return "assets://livePreview/thumbnail/" + thumbnailGroups.get(groupIndex)[effectIndex];
    }

    public static boolean isOriginalEffect() {
        // The comparison is case-sensitive, so "Original" does not count as the original effect.
        return "original".equals(currentEffect);
    }

    public static void setCurrentEffect(String effect) {
        currentEffect = effect;
    }

    /**
     * Of these modes, the shown code branches only on Live, in getLivePreviewPath.
     */
    public enum EffectMode {
        Edit, Live, Capture, LiveEdit, CaptureEdit
    }
}
