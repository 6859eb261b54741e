/*
 * Builds the acne-score analytics event. The overall grade and the pimple, blackhead and mark
 * counts for the left, front and right face views are each turned into strings and put under their
 * own keys in one map from createParams. That map is then handed to setParams.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

public class AcneScoreEvent extends AnalyticsEvent {

    public AcneScoreEvent(int geaGrade, int leftPimples, int leftBlackheads, int leftMarks, int frontPimples,
            int frontBlackheads, int frontMarks, int rightPimples, int rightBlackheads, int rightMarks) {

        super("YMK_Acne_Score", "1");

        Map<String, String> params = createParams();

        params.put("gea_grade", String.valueOf(geaGrade));

        params.put("left_pimples", String.valueOf(leftPimples));
        params.put("left_blackheads", String.valueOf(leftBlackheads));
        params.put("left_marks", String.valueOf(leftMarks));

        params.put("front_pimples", String.valueOf(frontPimples));
        params.put("front_blackheads", String.valueOf(frontBlackheads));
        params.put("front_marks", String.valueOf(frontMarks));

        params.put("right_pimples", String.valueOf(rightPimples));
        params.put("right_blackheads", String.valueOf(rightBlackheads));
        params.put("right_marks", String.valueOf(rightMarks));

        // The map is handed over only after all ten values are in it, so the event gets the full
        // set of keys.
        setParams(params);
    }

}
