/*
 * Builds and sends YMK_Skincare_Livecam analytics events whose shared parameters come from static,
 * process-wide state. Static setters turn sending on or off, record whether a score was shown and
 * set the entry source. The builder reads that state in its constructor, so the setters must be
 * called before start for their values to appear. send drops the event silently while sending is
 * disabled, which is the starting state.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.abtest.ABTestController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

public class YMKSkincareLivecam extends AnalyticsEvent {
    public static SkincareLivecamBuilder start(String operation) {
        return new SkincareLivecamBuilder(operation);
    }

    public static void setSendEnabled(final boolean sendEnabled) {
        YMKSkincareLivecam.sendEnabled = sendEnabled;
    }

    public static void resetScoreShow() {
        scoreShowEnabled = false;
    }

    /**
     * The flag latches: only true is stored, so once any call reports a shown score the flag stays
     * set until resetScoreShow clears it.
     */
    public static void markScoreShow(final boolean isScoreShown) {
        if (isScoreShown) {
            scoreShowEnabled = true;
        }
    }

    public static void setSource(Source source) {
        YMKSkincareLivecam.source = source;
    }

    public static class SkincareLivecamBuilder {
        private final Map<String, String> params = new HashMap<>();

        public SkincareLivecamBuilder(final String operation) {
            // Only the back, enter_background and skin_diary operations carry score_show; other
            // operations omit it. A null operation throws here, because switching on a null string
            // raises NullPointerException.
            switch (operation) {
                case "back":
                case "enter_background":
                case "skin_diary":
                    params.put("score_show", booleanToString(scoreShowEnabled));
                    break;
            }

            params.put("operation", operation);
            params.put("ver", "5");
            params.put("source", source.getName());
            // The A/B group is added only when one has been assigned; UNDEFINED leaves the group
            // key out.
            final ABTestController.ABTestSkinCareIntro group = PreferenceHelper.getSkinCareIntroBehavior();
            if (group != ABTestController.ABTestSkinCareIntro.UNDEFINED) {
                params.put("group", group.getValue());
            }
        }

        public SkincareLivecamBuilder setStayTime(final long stayTime) {
            params.put("staytime", String.valueOf(stayTime));
            return this;
        }

        public void send() {
            if (sendEnabled) {
                new YMKSkincareLivecam(params).send();
            }
        }
    }

    private YMKSkincareLivecam(final Map<String, String> params) {
        super("YMK_Skincare_Livecam");
        addParams(params);
    }

    private static boolean sendEnabled = false;
    private static boolean scoreShowEnabled = false;
    private static Source source = Source.LAUNCHER;

    public enum Source {
        LAUNCHER("launcher"),
        LIVECAM("livecam");

        private Source(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        private final String name;
    }
}
