/*
 * Callback interface for selection changes on a line chart.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.listener;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.PointValue;

/** Told when the user touches a point of a line chart, or touches away from the selection. */
public interface LineChartOnValueSelectListener {
    /**
     * The point itself comes along with its indexes, so a listener can read its coordinates
     * without looking up the chart data.
     */
    void onValueSelected(int lineIndex, int pointIndex, PointValue value);

    void onValueDeselected();
}
