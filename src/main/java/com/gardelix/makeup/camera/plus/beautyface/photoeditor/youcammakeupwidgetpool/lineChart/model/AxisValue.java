/*
 * A single axis position in chart units with an optional text label.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model;

/** A labelled position on an axis, in chart units. */
public class AxisValue {
    private final float value;
    private String label;

    public AxisValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    /** The text shown at the position; the value itself when no label is set. */
    public String getLabel() {
        // The fallback truncates toward zero: 2.7 shows as "2" and -1.5 as "-1".
        return label != null ? label : String.valueOf((int) value);
    }

    public AxisValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
