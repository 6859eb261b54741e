/*
 * Draws a line chart and lets the user pick one point by touch. Setting data can recompute the
 * maximum and current viewports from the points' extent. Each draw fits a content rectangle inside
 * the view's padding, the chart padding and the room the axis labels need. Both inner renderers
 * then map chart units to pixels through toPixelX and toPixelY, using that rectangle and the
 * current viewport. Axes are drawn first and lines over them. A tap picks the nearest point within
 * a touch radius, stores it as the selection and reports selection or deselection to the listener.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.listener.LineChartOnValueSelectListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.Axis;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.AxisValue;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.Line;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.LineChartData;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.PointValue;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.SelectedValue;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.ValueShape;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.Viewport;

import java.util.List;

/**
 * A line chart: the lines of a {@link LineChartData} inside a viewport, with a bottom and a left
 * axis, and one point the user can select by touch.
 */
public class LineChartView extends View {

    /**
     * Never null, because the setters swap null for an empty data set, so drawing and hit testing
     * can walk its lines without checks.
     */
    private LineChartData data = new LineChartData(null);
    /**
     * Both viewports start as x 0 to 1 and y 0 to 100. They keep those edges until data with
     * points, or viewports set explicitly, replace them.
     */
    private Viewport maximumViewport = new Viewport(0, 100, 1, 0);
    private Viewport currentViewport = new Viewport(maximumViewport);
    /**
     * Recomputed on every draw, and touch hit testing reads the rectangle of the last draw; before
     * the first draw it is empty and every point maps to its corner.
     */
    private final RectF contentRect = new RectF();
    /**
     * Chart padding, added to the view's own padding when the content rectangle is laid out.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private boolean viewportCalculationEnabled = true;
    private boolean valueSelectionEnabled;
    private boolean zoomEnabled = true;
    private boolean scrollEnabled = true;
    /**
     * Line and point index -1 with type NONE stands for no selection; the same value is rebuilt
     * wherever the selection is cleared.
     */
    private SelectedValue selectedValue = new SelectedValue(-1, -1, SelectedValue.SelectedValueType.NONE);
    private LineChartOnValueSelectListener listener;
    /**
     * Replaceable through setChartRenderer. As an inner class, a custom renderer has to be created
     * against this view, since it reads the view's data and content rectangle.
     */
    private ChartRenderer chartRenderer = new ChartRenderer();
    private final AxesRenderer axesRenderer = new AxesRenderer();

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueTouchListener(LineChartOnValueSelectListener listener) {
        this.listener = listener;
    }

    /** With calculation on, the viewports follow the data's extent whenever data are set. */
    public void setViewportCalculationEnabled(boolean enabled) {
        this.viewportCalculationEnabled = enabled;
    }

    public void setValueSelectionEnabled(boolean enabled) {
        this.valueSelectionEnabled = enabled;
        if (!enabled) {
            // Clearing here does not call the listener's deselection callback.
            selectedValue = new SelectedValue(-1, -1, SelectedValue.SelectedValueType.NONE);
            invalidate();
        }
    }

    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    public ChartRenderer getChartRenderer() {
        return chartRenderer;
    }

    public void setChartRenderer(ChartRenderer renderer) {
        // Null falls back to a new default renderer, so onDraw never meets a null renderer.
        this.chartRenderer = renderer != null ? renderer : new ChartRenderer();
        invalidate();
    }

    public AxesRenderer getAxesRenderer() {
        return axesRenderer;
    }

    /** Extra room around the drawing, in pixels. */
    public void setChartPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        invalidate();
    }

    public LineChartData getLineChartData() {
        return data;
    }

    public void setLineChartData(LineChartData data) {
        this.data = data != null ? data : new LineChartData(null);
        if (viewportCalculationEnabled) {
            // Only with calculation on are both viewports reset to the data's extent, discarding
            // any current viewport set earlier.
            calculateViewport();
        }
        invalidate();
    }

    public Viewport getMaximumViewport() {
        return maximumViewport;
    }

    public void setMaximumViewport(Viewport viewport) {
        // Stored as a copy, so later edits to the caller's object do not reach the chart; the
        // getters, by contrast, return the live objects.
        this.maximumViewport = new Viewport(viewport);
        invalidate();
    }

    public Viewport getCurrentViewport() {
        return currentViewport;
    }

    public void setCurrentViewport(Viewport viewport) {
        this.currentViewport = new Viewport(viewport);
        invalidate();
    }

    public SelectedValue getSelectedValue() {
        return selectedValue;
    }

    /** Selects the point and tells the listener, as a touch would. */
    public void selectValue(SelectedValue value) {
        // Set first so that a null argument becomes the empty selection. pointAt then returns null
        // for anything that does not resolve to an existing point, so the listener only hears
        // about a real point.
        setSelectValue(value);
        PointValue point = pointAt(selectedValue);
        if (listener != null && point != null) {
            listener.onValueSelected(selectedValue.getLineIndex(), selectedValue.getPointIndex(), point);
        }
    }

    /** Selects the point without telling the listener (to follow another chart). */
    public void setSelectValue(SelectedValue value) {
        selectedValue = value != null ? value : new SelectedValue(-1, -1, SelectedValue.SelectedValueType.NONE);
        invalidate();
    }

    /** Redraws after the data's values or colours were changed in place. */
    public void refreshChart() {
        if (viewportCalculationEnabled) {
            calculateViewport();
        }
        invalidate();
    }

    private void calculateViewport() {
        // Starts inverted so the first point sets all four edges; for example, points (1,5) and
        // (3,2) give left 1, right 3, bottom 2, top 5. With no points at all, left stays above
        // right and the early return keeps the previous viewports.
        float left = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = Float.MAX_VALUE;
        float top = -Float.MAX_VALUE;
        for (Line line : data.getLines()) {
            for (PointValue point : line.getValues()) {
                left = Math.min(left, point.getX());
                right = Math.max(right, point.getX());
                bottom = Math.min(bottom, point.getY());
                top = Math.max(top, point.getY());
            }
        }
        if (left > right) {
            return;
        }
        maximumViewport = new Viewport(left, top, right, bottom);
        // The current viewport is a separate copy, so later changes to it leave the maximum
        // intact.
        currentViewport = new Viewport(maximumViewport);
    }

    private PointValue pointAt(SelectedValue value) {
        // Guards against a selection left over from earlier data whose line or point no longer
        // exists.
        if (value == null || !value.isSet() || value.getLineIndex() >= data.getLines().size()) {
            return null;
        }
        List<PointValue> values = data.getLines().get(value.getLineIndex()).getValues();
        return value.getPointIndex() < values.size() ? values.get(value.getPointIndex()) : null;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    float toPixelX(float x) {
        float width = currentViewport.width();
        // Maps linearly from the current viewport onto the content rectangle, and a zero width
        // puts every x on the left edge instead of dividing by zero. Example: viewport 0 to 10,
        // rect left 50 and width 200, x 5 gives 50 + 0.5 × 200 = 150.
        return contentRect.left + (width == 0 ? 0 : (x - currentViewport.left) / width * contentRect.width());
    }

    float toPixelY(float y) {
        float height = currentViewport.height();
        // Measured up from the rectangle's bottom because screen y grows downward. Example:
        // viewport bottom 0 and top 100, rect bottom 500 and height 400, y 25 gives 500 - 0.25 ×
        // 400 = 400. A zero height puts every y on the bottom edge.
        return contentRect.bottom - (height == 0 ? 0 : (y - currentViewport.bottom) / height * contentRect.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Axis axisY = data.getAxisYLeft();
        Axis axisX = data.getAxisXBottom();
        // The left label column is as wide as the y axis needs, and the bottom strip is one line
        // of x text plus 4dp; a missing axis takes no room.
        float labelWidth = axisY != null ? axesRenderer.labelWidth(axisY) : 0;
        float labelHeight = axisX != null ? sp(axisX.getTextSize()) + dp(4) : 0;
        // The content rectangle is what remains after view padding, chart padding and the label
        // room, with a further 8dp kept free at the top.
        contentRect.set(getPaddingLeft() + paddingLeft + labelWidth, getPaddingTop() + paddingTop + dp(8),
                getWidth() - getPaddingRight() - paddingRight, getHeight() - getPaddingBottom() - paddingBottom - labelHeight);
        // A view too small for its labels and padding draws nothing rather than drawing into an
        // inverted rectangle.
        if (contentRect.width() <= 0 || contentRect.height() <= 0) {
            return;
        }
        // Axes go first so lines, points and value labels paint over the axis lines.
        axesRenderer.draw(canvas);
        chartRenderer.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!valueSelectionEnabled) {
            return super.onTouchEvent(event);
        }
        // Down has to be consumed, or the later events of the gesture, including up, are not
        // delivered to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        // Moves and other actions are swallowed; a selection happens only on up.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        // Every point is tested in pixel space against the rectangle of the last draw. The strict
        // less-than keeps the first of equally near points, which is the lower line index and then
        // the lower point index.
        float touchRadius = dp(24);
        int bestLine = -1;
        int bestPoint = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int l = 0; l < data.getLines().size(); l++) {
            List<PointValue> values = data.getLines().get(l).getValues();
            for (int p = 0; p < values.size(); p++) {
                float dx = toPixelX(values.get(p).getX()) - event.getX();
                float dy = toPixelY(values.get(p).getY()) - event.getY();
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                if (distance <= touchRadius && distance < bestDistance) {
                    bestDistance = distance;
                    bestLine = l;
                    bestPoint = p;
                }
            }
        }
        // A hit selects and notifies through selectValue. A miss clears an existing selection and
        // reports the deselection once, and a miss with nothing selected changes nothing.
        if (bestLine >= 0) {
            selectValue(new SelectedValue(bestLine, bestPoint, SelectedValue.SelectedValueType.LINE));
        } else if (selectedValue.isSet()) {
            setSelectValue(null);
            if (listener != null) {
                listener.onValueDeselected();
            }
        }
        // Runs the view's click path, so a click listener and its accessibility event fire for
        // every handled tap, hit or miss.
        performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Draws the lines: area fill, the line itself, its points and value labels. */
    public class ChartRenderer {
        /**
         * Shared by fill, stroke, points and labels. Each step sets style and colour before
         * drawing, because the previous step leaves them changed.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Rebuilt for each line by buildPath and reused for that line's fill and stroke.
         */
        private final Path path = new Path();

        void draw(Canvas canvas) {
            List<Line> lines = data.getLines();
            for (int l = 0; l < lines.size(); l++) {
                Line line = lines.get(l);
                List<PointValue> values = line.getValues();
                // Empty lines are skipped, which keeps values.get(0) and the last index valid
                // below.
                if (values.isEmpty()) {
                    continue;
                }
                buildPath(line);
                if (line.isFilled()) {
                    // The fill copies the line path and closes it along the content bottom under
                    // the last and first points, so the area always reaches the bottom axis line.
                    Path area = new Path(path);
                    area.lineTo(toPixelX(values.get(values.size() - 1).getX()), contentRect.bottom);
                    area.lineTo(toPixelX(values.get(0).getX()), contentRect.bottom);
                    area.close();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(line.getAreaColor());
                    // Alpha is set after the colour because setColor replaces the whole ARGB
                    // value, alpha included.
                    paint.setAlpha(line.getAreaTransparency());
                    canvas.drawPath(area, paint);
                }
                // The stroke is drawn after the fill so the line stays visible on top of the area;
                // its width is given in dp.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(line.getStrokeWidth()));
                paint.setColor(line.getColor());
                canvas.drawPath(path, paint);
                for (int p = 0; p < values.size(); p++) {
                    // The selected point is matched by both indices, so drawPoint can enlarge it
                    // and show it even on lines that hide their points.
                    boolean selected = selectedValue.isSet() && selectedValue.getLineIndex() == l && selectedValue.getPointIndex() == p;
                    drawPoint(canvas, line, values.get(p), selected);
                }
            }
        }

        private void buildPath(Line line) {
            // Reset so the previous line's segments do not carry over.
            path.reset();
            List<PointValue> values = line.getValues();
            float prevX = 0;
            float prevY = 0;
            for (int i = 0; i < values.size(); i++) {
                float x = toPixelX(values.get(i).getX());
                float y = toPixelY(values.get(i).getY());
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (line.isCubic()) {
                    // Both control points sit at the horizontal midpoint, one at the previous y
                    // and one at the current y, which gives a curve that is flat at each point.
                    // Example: from (0,100) to (40,60) the controls are (20,100) and (20,60).
                    float midX = (prevX + x) / 2;
                    path.cubicTo(midX, prevY, midX, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                prevX = x;
                prevY = y;
            }
        }

        private void drawPoint(Canvas canvas, Line line, PointValue point, boolean selected) {
            float x = toPixelX(point.getX());
            float y = toPixelY(point.getY());
            if (line.hasPoints() || selected) {
                // The selected point is drawn at 1.5 times the line's radius, and a square uses
                // the radius as half its side.
                float radius = dp(line.getPointRadius()) * (selected ? 1.5f : 1f);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(line.getPointColor());
                if (line.getShape() == ValueShape.SQUARE) {
                    canvas.drawRect(x - radius, y - radius, x + radius, y + radius, paint);
                } else {
                    canvas.drawCircle(x, y, radius, paint);
                }
            }
            if (line.hasLabels() || selected) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(line.getColor());
                paint.setTextSize(sp(10));
                paint.setTextAlign(Paint.Align.CENTER);
                // The label is the y value rounded to a whole number, for example 12.6 shows as
                // 13. It is centred above the point by its radius plus 6dp.
                canvas.drawText(String.valueOf(Math.round(point.getY())), x, y - dp(line.getPointRadius()) - dp(6), paint);
            }
        }
    }

    /** Draws the axes' labels and the bottom axis line; one x label can be highlighted. */
    public class AxesRenderer {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * -1 matches no label index, so no x label is bold.
         */
        private int highlightIndex = -1;

        /** Index of the bottom-axis label drawn bold; -1 for none. */
        public void setHighlightIndex(int index) {
            this.highlightIndex = index;
            // This is the chart view's invalidate, so changing the highlight redraws the chart.
            invalidate();
        }

        public int getHighlightIndex() {
            return highlightIndex;
        }

        float labelWidth(Axis axis) {
            paint.setTextSize(sp(axis.getTextSize()));
            float width = 0;
            // A fixed character count gives a width that does not depend on the labels; for
            // example, 3 measures the text 000 at the axis size. Otherwise the widest actual label
            // is used.
            if (axis.getMaxLabelChars() > 0) {
                char[] chars = new char[axis.getMaxLabelChars()];
                java.util.Arrays.fill(chars, '0');
                width = paint.measureText(chars, 0, chars.length);
            } else {
                for (AxisValue value : axis.getValues()) {
                    width = Math.max(width, paint.measureText(value.getLabel()));
                }
            }
            // Adds a 4dp gap between the labels and the content rectangle.
            return width + dp(4);
        }

        void draw(Canvas canvas) {
            Axis axisX = data.getAxisXBottom();
            if (axisX != null) {
                paint.setColor(axisX.getLineColor());
                paint.setStrokeWidth(dp(1));
                canvas.drawLine(contentRect.left, contentRect.bottom, contentRect.right, contentRect.bottom, paint);
                paint.setTextSize(sp(axisX.getTextSize()));
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(axisX.getTextColor());
                List<AxisValue> values = axisX.getValues();
                for (int i = 0; i < values.size(); i++) {
                    // The typeface is set per label and reset after the loop. The paint is shared,
                    // so the y labels drawn next would otherwise stay bold.
                    paint.setTypeface(i == highlightIndex ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    // Labels are centred on their value's x, with the baseline one text size plus
                    // 2dp below the axis, inside the strip onDraw reserved.
                    canvas.drawText(values.get(i).getLabel(), toPixelX(values.get(i).getValue()),
                            contentRect.bottom + sp(axisX.getTextSize()) + dp(2), paint);
                }
                paint.setTypeface(Typeface.DEFAULT);
            }
            Axis axisY = data.getAxisYLeft();
            if (axisY != null) {
                paint.setColor(axisY.getLineColor());
                paint.setStrokeWidth(dp(1));
                canvas.drawLine(contentRect.left, contentRect.top, contentRect.left, contentRect.bottom, paint);
                paint.setTextSize(sp(axisY.getTextSize()));
                // Right alignment puts each label's end 2dp left of the content rectangle, inside
                // the column measured by labelWidth.
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setColor(axisY.getTextColor());
                for (AxisValue value : axisY.getValues()) {
                    // Adding a third of the text size moves the baseline down so the text sits
                    // roughly centred on the value's y.
                    canvas.drawText(value.getLabel(), contentRect.left - dp(2), toPixelY(value.getValue()) + sp(axisY.getTextSize()) / 3, paint);
                }
            }
        }
    }
}
