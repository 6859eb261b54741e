/*
 * Exposes LiveEyebrowPanel's static eyebrow helpers outside that class. The pattern-value lookups
 * pass straight through, and the values subclass adds a mode field that fillEyebrowValues keeps
 * equal to the shape.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPanel;

import java.util.Map;

/**
 * The eyebrow slider values kept per pattern kind, shared with {@link LiveEyebrowPanel}'s statics.
 */
public final class EyebrowPatternUtils {
    private EyebrowPatternUtils() {
    }

    /** The eyebrow look of {@link LiveEyebrowPanel.EyebrowValues}, with its shape also kept as the mode. */
    public static final class EyebrowValues extends LiveEyebrowPanel.EyebrowValues {
        public int mode;

        public EyebrowValues(int mode, int colorOne, int colorTwo, int colorThree, int colorFour, int gloss, int opacity) {
            super(mode, colorOne, colorTwo, colorThree, colorFour, gloss, opacity);
            // The same mode value is passed to the superclass and also kept here.
            this.mode = mode;
        }
    }

    public static void fillEyebrowValues(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> states, EyebrowValues values) {
        LiveEyebrowPanel.fillEyebrowValues(states, values);
        // Set after the delegate has filled the values, so mode follows whatever shape the stored
        // states gave.
        values.mode = values.shape;
    }

    public static EyebrowsPanel.PatternValues getPatternValues(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> states, EyebrowsPanel.PatternMode mode) {
        return LiveEyebrowPanel.getPatternValues(states, mode);
    }

    /**
     * Writes the two slider values for one pattern kind into the shared map; what first and second
     * mean is up to LiveEyebrowPanel.
     */
    public static void putPatternValues(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> states, EyebrowsPanel.PatternMode mode, int first, int second) {
        LiveEyebrowPanel.putPatternValues(states, mode, first, second);
    }
}
