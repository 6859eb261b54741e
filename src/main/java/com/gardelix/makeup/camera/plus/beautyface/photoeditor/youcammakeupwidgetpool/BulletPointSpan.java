/*
 * LeadingMarginSpan that reserves room for a filled circle on every line and draws the circle on
 * the first line of each paragraph.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Puts a round bullet of the given radius in front of every paragraph it covers, with the given
 * gap between the bullet and the text; the bullet takes the text colour.
 */
public class BulletPointSpan implements LeadingMarginSpan {

    private final float radius;
    private final float gap;

    public BulletPointSpan(float radius, float gap) {
        this.radius = radius;
        this.gap = gap;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Diameter plus gap, rounded: radius 4 and gap 6 give a 14 px margin on every line, so
        // wrapped lines align with the first line's text.
        return Math.round(2 * radius + gap);
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        // Only the first line of a paragraph gets a bullet.
        if (!first) {
            return;
        }
        // The paint is shared with the text drawing, so its style is put back after the fill.
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        float centerY = (top + bottom) / 2f;
        // dir is -1 for right-to-left text, so the centre sits one radius inward from the margin
        // edge x on either side.
        canvas.drawCircle(x + dir * radius, centerY, radius, paint);
        paint.setStyle(style);
    }
}
