/*
 * Holds two process-wide flags in static fields: whether the brand watermark is visible and
 * whether the watermark tool is on. It also draws the app's label as a text watermark onto a
 * canvas. The nested classes are static holders only, and none is instantiated.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.pf.common.AppContext;

/**
 * Watermark state of the editor: whether the brand watermark shows and whether the watermark tool
 * is enabled (taps on the watermark are handled only while it is).
 */
public final class WatermarkToolbar {

    private WatermarkToolbar() {
    }

    /** Whether the brand (SKU series) watermark is shown. */
    public static final class State {
        /**
         * volatile, so a value set on one thread is seen by readers on other threads.
         */
        private static volatile boolean visible;

        private State() {
        }

        public static void setVisible(boolean visible) {
            State.visible = visible;
        }

        public static boolean isVisible() {
            return visible;
        }
    }

    /** Whether the watermark tool is enabled for the current look. */
    public static final class WatermarkToolbarState {
        private static volatile boolean enabled;

        private WatermarkToolbarState() {
        }

        public static void setEnabled(boolean enabled) {
            WatermarkToolbarState.enabled = enabled;
        }

        public static boolean isEnabled() {
            return enabled;
        }

        public static boolean isDisabled() {
            return !enabled;
        }
    }

    /** The app's watermark drawn on saved photos. */
    public static final class Watermark {
        private Watermark() {
        }

        /** Draws the app name in the bottom-right corner of the rect. */
        public static void draw(Canvas canvas, RectF rect) {
            CharSequence label = AppContext.getContext().getApplicationInfo().loadLabel(AppContext.getContext().getPackageManager());
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setAlpha(180);
            // Text size scales with the rect: a width of 1080 gives 36, and a width of 300 gives
            // 10, which is raised to the minimum of 12.
            paint.setTextSize(Math.max(12f, rect.width() / 30f));
            paint.setTextAlign(Paint.Align.RIGHT);
            float margin = paint.getTextSize() / 2;
            // Right alignment puts the end of the text at the given x. The text therefore ends
            // half a text size in from the right edge, and its baseline sits the same distance
            // above the bottom; at size 36 both insets are 18.
            canvas.drawText(label.toString(), rect.right - margin, rect.bottom - margin, paint);
        }
    }
}
