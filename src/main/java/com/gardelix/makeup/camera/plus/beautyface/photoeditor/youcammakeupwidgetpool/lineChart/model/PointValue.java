/*
 * A mutable x/y point in chart units.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model;

/** One point of a line, in chart units. */
public class PointValue {
    private float x;
    private float y;

    /**
     * The constructor goes through set, so set is the only place the coordinates are written.
     */
    public PointValue(float x, float y) {
        set(x, y);
    }

    public PointValue set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
