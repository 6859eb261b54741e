/*
 * Packs the six numbers of one skin analysis into an analytics event, each stored as decimal text
 * under its own key; for example, a skin age of 32 goes in as "32" under skin_age.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * The scores of one skin analysis.
 */
public class YMKSkincareScoreEvent extends AnalyticsEvent {

    public YMKSkincareScoreEvent(int skinAge, int totalScore, int spot, int wrinkle, int texture, int darkCircle) {
        super("YMK_Skincare_Score", "1");
        Map<String, String> map = createParams();
        map.put("skin_age", String.valueOf(skinAge));
        map.put("total_score", String.valueOf(totalScore));
        map.put("spot", String.valueOf(spot));
        map.put("wrinkle", String.valueOf(wrinkle));
        map.put("texture", String.valueOf(texture));
        map.put("dark_circle", String.valueOf(darkCircle));
        setParams(map);
    }
}
