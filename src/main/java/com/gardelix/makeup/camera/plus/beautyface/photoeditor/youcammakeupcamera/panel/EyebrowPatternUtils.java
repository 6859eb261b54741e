package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Map;

/**
 * The eyebrow sliders' values kept per pattern kind, and the eyebrow look (mode, four colours,
 * gloss, opacity) the live eyebrow panel applies.
 */
public final class EyebrowPatternUtils {
    private EyebrowPatternUtils() {
    }

    /** The eyebrow look taken from a pattern's mask. */
    public static final class EyebrowValues {
        public int mode;
        public int colorOne;
        public int colorTwo;
        public int colorThree;
        public int colorFour;
        public int gloss;
        public int opacity;

        public EyebrowValues(int mode, int colorOne, int colorTwo, int colorThree, int colorFour, int gloss, int opacity) {
            this.mode = mode;
            this.colorOne = colorOne;
            this.colorTwo = colorTwo;
            this.colorThree = colorThree;
            this.colorFour = colorFour;
            this.gloss = gloss;
            this.opacity = opacity;
        }
    }

    /** Three-D patterns start at the original eyebrow's intensity and the look's mode. */
    public static void fillEyebrowValues(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> states, EyebrowValues values) {
        if (!states.containsKey(EyebrowsPanel.PatternMode.THREE_D)) {
            putPatternValues(states, EyebrowsPanel.PatternMode.THREE_D, YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity(), values.mode);
        }
    }

    /** The stored pair (first and second slider) of a pattern kind, or null. */
    public static EyebrowsPanel.PatternValues getPatternValues(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> states, EyebrowsPanel.PatternMode mode) {
        return states.get(mode);
    }

    public static void putPatternValues(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> states, EyebrowsPanel.PatternMode mode, int first, int second) {
        states.put(mode, new EyebrowsPanel.PatternValues(first, second));
    }
}
