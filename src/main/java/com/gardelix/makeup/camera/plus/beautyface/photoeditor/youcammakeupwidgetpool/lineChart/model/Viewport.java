/*
 * Holds a rectangle in chart units with y growing upward, so width is right minus left and height
 * is top minus bottom. The chart maps this rectangle onto its pixel area.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model;

/** A chart-unit rectangle; top is the largest y, bottom the smallest. */
public class Viewport {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public Viewport(float left, float top, float right, float bottom) {
        set(left, top, right, bottom);
    }

    /**
     * Copies the four edges, so the new viewport and other change independently.
     */
    public Viewport(Viewport other) {
        this(other.left, other.top, other.right, other.bottom);
    }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float width() {
        return right - left;
    }

    public float height() {
        return top - bottom;
    }
}
