/*
 * Holds the colour and pattern lists of an AI recommendation answer that Gson fills in, and hands
 * each list out through a getter that never returns null. The field initializers cover keys the
 * answer leaves out, while orEmpty covers keys sent as explicit null, which Gson writes over the
 * initializer.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.ConsultationAnnotation;

import java.util.Collections;
import java.util.List;

/** Parts of the AI recommendation answer (parsed with Gson) that the perfect-colour mode reads. */
@ConsultationAnnotation
public class AiRecommendResponse {

    /**
     * Colour codes per feature, as the products have them and as recommended for the photo (an
     * entry may be null where nothing is recommended), and the lipstick pattern ids.
     */
    @ConsultationAnnotation
    public static class MiscRecommend {
        /**
         * Each default is the shared immutable empty list, so a caller must not add to a list it
         * got back unless the answer supplied one.
         */
        private List<String> eyeShadowColors = Collections.emptyList();
        private List<String> eyeShadowRecommendColors = Collections.emptyList();
        private List<String> blushColors = Collections.emptyList();
        private List<String> blushRecommendColors = Collections.emptyList();
        private List<String> lipstickColors = Collections.emptyList();
        private List<String> lipstickRecommendColors = Collections.emptyList();
        private List<String> lipstickPatterns = Collections.emptyList();

        public List<String> getEyeShadowColors() {
            return orEmpty(eyeShadowColors);
        }

        public List<String> getEyeShadowRecommendColors() {
            return orEmpty(eyeShadowRecommendColors);
        }

        public List<String> getBlushColors() {
            return orEmpty(blushColors);
        }

        public List<String> getBlushRecommendColors() {
            return orEmpty(blushRecommendColors);
        }

        public List<String> getLipstickColors() {
            return orEmpty(lipstickColors);
        }

        public List<String> getLipstickRecommendColors() {
            return orEmpty(lipstickRecommendColors);
        }

        public List<String> getLipstickPatterns() {
            return orEmpty(lipstickPatterns);
        }

        /**
         * Every getter goes through here, so a null list reaches callers as an empty one; for
         * example a "blushColors": null key yields a list of size 0.
         */
        private static List<String> orEmpty(List<String> list) {
            return list != null ? list : Collections.<String>emptyList();
        }
    }
}
