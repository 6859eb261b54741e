/*
 * Holds a chart line's points and drawing settings. Every setter returns the line for chaining,
 * and only the area transparency is clamped.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model;

import java.util.ArrayList;
import java.util.List;

/** A line of points with its colours, area fill and point style. */
public class Line {
    /**
     * The caller's list is kept as it is, so edits to it change the line. A null list becomes an
     * empty one.
     */
    private final List<PointValue> values;
    private int color = 0xFF000000;
    private int areaColor = 0xFF000000;
    private int pointColor = 0xFF000000;
    private ValueShape shape = ValueShape.CIRCLE;
    private boolean cubic;
    private boolean filled;
    private boolean hasPoints = true;
    private boolean hasLabels;
    /**
     * The default of 64 out of 255 makes the fill about a quarter opaque.
     */
    private int areaTransparency = 64;
    private int pointRadius = 6;
    private int strokeWidth = 3;

    public Line(List<PointValue> values) {
        this.values = values != null ? values : new ArrayList<PointValue>();
    }

    public List<PointValue> getValues() {
        return values;
    }

    public int getColor() {
        return color;
    }

    public Line setColor(int color) {
        this.color = color;
        return this;
    }

    public int getAreaColor() {
        return areaColor;
    }

    public Line setAreaColor(int areaColor) {
        this.areaColor = areaColor;
        return this;
    }

    public int getPointColor() {
        return pointColor;
    }

    public Line setPointColor(int pointColor) {
        this.pointColor = pointColor;
        return this;
    }

    public ValueShape getShape() {
        return shape;
    }

    public Line setShape(ValueShape shape) {
        this.shape = shape;
        return this;
    }

    public boolean isCubic() {
        return cubic;
    }

    public Line setCubic(boolean cubic) {
        this.cubic = cubic;
        return this;
    }

    public boolean isFilled() {
        return filled;
    }

    public Line setFilled(boolean filled) {
        this.filled = filled;
        return this;
    }

    public boolean hasPoints() {
        return hasPoints;
    }

    public Line setHasPoints(boolean hasPoints) {
        this.hasPoints = hasPoints;
        return this;
    }

    public boolean hasLabels() {
        return hasLabels;
    }

    public Line setHasLabels(boolean hasLabels) {
        this.hasLabels = hasLabels;
        return this;
    }

    /** Alpha (0-255) of the area fill under the line. */
    public int getAreaTransparency() {
        return areaTransparency;
    }

    public Line setAreaTransparency(int areaTransparency) {
        // Clamped into 0..255: 300 becomes 255 and -5 becomes 0.
        this.areaTransparency = Math.max(0, Math.min(255, areaTransparency));
        return this;
    }

    /** Point radius in dp. */
    public int getPointRadius() {
        return pointRadius;
    }

    public Line setPointRadius(int pointRadius) {
        // Not clamped; any int is stored as given.
        this.pointRadius = pointRadius;
        return this;
    }

    /** Line width in dp. */
    public int getStrokeWidth() {
        return strokeWidth;
    }

    public Line setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }
}
