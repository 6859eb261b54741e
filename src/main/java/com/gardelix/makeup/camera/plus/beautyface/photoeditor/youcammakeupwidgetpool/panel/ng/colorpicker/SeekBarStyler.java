/*
 * Static helpers that tint a SeekBar's thumb or replace its progress drawable. The gradient
 * helpers build a new left-to-right GradientDrawable on every call. The white, black and hue
 * variants never force a redraw.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker;

import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.SeekBar;

/**
 * Colours the colour picker's sliders: the track shows the colour range the slider picks from
 * and the thumb the colour picked. With {@code refresh} the slider is redrawn at once (used while
 * the user drags); otherwise the new look shows on the next draw.
 */
final class SeekBarStyler {

    /**
     * The hues are in rising order, so hues from 0 to 360 run left to right; red appears at both
     * ends because hue wraps around.
     */
    private static final int[] HUES = {
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private SeekBarStyler() {
    }

    static void setThumbColor(SeekBar seekBar, int color, boolean refresh) {
        Drawable thumb = seekBar.getThumb();
        if (thumb != null) {
            // Mutating first keeps the tint on this thumb alone; thumbs from the same resource can
            // share state, so tinting without mutate could recolour other sliders.
            thumb = thumb.mutate();
            // SRC_ATOP paints the colour only where the thumb is opaque, so the thumb keeps its
            // shape.
            thumb.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
            seekBar.setThumb(thumb);
        }
        if (refresh) {
            seekBar.invalidate();
        }
    }

    /** The track runs through the colours from left to right. */
    static void setTrackColors(SeekBar seekBar, int[] colors, boolean refresh) {
        GradientDrawable track = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        // The corners are 2dp, e.g. 6px at density 3.
        track.setCornerRadius(seekBar.getResources().getDisplayMetrics().density * 2);
        seekBar.setProgressDrawable(track);
        if (refresh) {
            seekBar.invalidate();
        }
    }

    static void setTrackFromWhite(SeekBar seekBar, int color) {
        setTrackColors(seekBar, new int[]{Color.WHITE, color}, false);
    }

    static void setTrackFromBlack(SeekBar seekBar, int color) {
        setTrackColors(seekBar, new int[]{Color.BLACK, color}, false);
    }

    static void setHueTrack(SeekBar seekBar) {
        setTrackColors(seekBar, HUES, false);
    }

    /** A plain track: the background colour, with the part up to the thumb left clear. */
    static void setProgressBackground(SeekBar seekBar, int color) {
        Drawable background = new ColorDrawable(color);
        // The progress layer is a transparent clip, so whatever level the bar sets, only the
        // background colour shows.
        Drawable progress = new ClipDrawable(new ColorDrawable(Color.TRANSPARENT), Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{background, progress});
        // These ids let the SeekBar find which layer is the background and which is the progress.
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        seekBar.setProgressDrawable(layers);
    }
}
