/*
 * Lists the shapes a line's points can be drawn as.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model;

/** How the points of a line are drawn. */
public enum ValueShape {
    CIRCLE, SQUARE
}
