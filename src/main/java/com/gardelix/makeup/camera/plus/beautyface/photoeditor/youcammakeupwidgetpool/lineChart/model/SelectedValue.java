/*
 * Holds an immutable selection: a line index, a point index and a type.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model;

/** The selected point: the line and the point's index in it. */
public class SelectedValue {

    public enum SelectedValueType {
        NONE, LINE
    }

    private final int lineIndex;
    private final int pointIndex;
    private final SelectedValueType type;

    public SelectedValue(int lineIndex, int pointIndex, SelectedValueType type) {
        this.lineIndex = lineIndex;
        this.pointIndex = pointIndex;
        // A null type is stored as NONE, so getType never returns null.
        this.type = type != null ? type : SelectedValueType.NONE;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public SelectedValueType getType() {
        return type;
    }

    /** Whether it names a point (indexes not negative). */
    public boolean isSet() {
        // All three conditions must hold: (-1, -1, LINE) is not set, and neither is (0, 0, null),
        // because its type became NONE.
        return lineIndex >= 0 && pointIndex >= 0 && type != SelectedValueType.NONE;
    }
}
