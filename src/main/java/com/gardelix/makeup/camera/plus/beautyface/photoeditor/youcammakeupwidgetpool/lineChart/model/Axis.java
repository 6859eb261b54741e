/*
 * Holds an axis's values and drawing settings. The setters return the axis so calls can be
 * chained.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model;

import java.util.ArrayList;
import java.util.List;

/** An axis: its labelled values and how they are drawn. */
public class Axis {
    /**
     * The list given is kept, not copied, so later changes by the caller show up in the axis. A
     * null list becomes an empty one.
     */
    private final List<AxisValue> values;
    private int textSize = 12;
    private int maxLabelChars;
    /**
     * Colours are ARGB ints; 0xFF000000 is opaque black.
     */
    private int textColor = 0xFF000000;
    private int lineColor = 0xFF000000;

    public Axis(List<AxisValue> values) {
        this.values = values != null ? values : new ArrayList<AxisValue>();
    }

    public List<AxisValue> getValues() {
        return values;
    }

    /** Text size in sp. */
    public int getTextSize() {
        return textSize;
    }

    public Axis setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    /** Longest label the axis makes room for; 0 sizes the room from the labels. */
    public int getMaxLabelChars() {
        return maxLabelChars;
    }

    public Axis setMaxLabelChars(int maxLabelChars) {
        // Negative values are clamped, so -3 becomes 0, meaning the room is sized from the labels.
        this.maxLabelChars = Math.max(0, maxLabelChars);
        return this;
    }

    public int getTextColor() {
        return textColor;
    }

    public Axis setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public int getLineColor() {
        return lineColor;
    }

    public Axis setLineColor(int lineColor) {
        this.lineColor = lineColor;
        return this;
    }
}
