/*
 * Builds a list cell as stacked child views: background layers, a color swatch, a mask image, a
 * texture image and a new-item marker, added in that order so later ones draw on top. The swatch
 * shows up to four colors. The mask shows an image as it is or tinted with one color, and the
 * texture sits above both. The cell also holds a copy of a makeup color list for callers to read
 * back.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import w.MultiColorView;

/**
 * Color cell of the live color lists: a round swatch of one to four colors, or an image (a mask
 * tinted with a color, or a texture) drawn over it. It can keep the makeup colors loaded for it.
 */
public class ApplyImageStateTask extends AbstractColorItemView {

    private final MultiColorView colorView;
    private final ImageView maskView;
    private final ImageView textureView;
    private final View newIconView;
    private List<YMKPrimitiveData.ColorPrimitive> makeupColors = Collections.emptyList();

    public ApplyImageStateTask(Context context) {
        super(context);
        // Background and border get ids so findViewById can reach them; both draw beneath the
        // swatch.
        View background = new View(context);
        background.setId(R.id.nullItemBackground);
        addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        View border = new View(context);
        border.setId(R.id.whiteBorder);
        addView(border, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        colorView = addColorView(context);
        maskView = addImageView(context);
        textureView = addImageView(context);
        newIconView = new View(context);
        newIconView.setVisibility(GONE);
        addView(newIconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** A cell whose background comes from the given layout, with the swatch drawn over it. */
    public ApplyImageStateTask(Context context, int layoutRes) {
        super(context);
        // The inflated layout is attached first, so the swatch and images added after it draw over
        // it.
        LayoutInflater.from(context).inflate(layoutRes, this, true);
        colorView = addColorView(context);
        maskView = addImageView(context);
        textureView = addImageView(context);
        View icon = findViewById(R.id.panel_beautify_template_new_icon);
        // When the layout has no such icon, a detached placeholder view stands in, so
        // setNewIconVisible needs no null check.
        newIconView = icon != null ? icon : new View(context);
    }

    private MultiColorView addColorView(Context context) {
        MultiColorView view = new MultiColorView(context);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    private ImageView addImageView(Context context) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Images start hidden, leaving only the swatch visible.
        view.setVisibility(GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    /** One color, or transparent for none. */
    public void setColor(YMKPrimitiveData.ColorPrimitive color) {
        // Null gives a transparent swatch, which lets the layers below show through.
        colorView.setBackgroundColor(color != null ? color.getColor() : Color.TRANSPARENT);
    }

    @Override
    public void setColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
        // Null or empty clears the swatch to transparent, and one color fills it. Two to four
        // colors are handed to the swatch view, and beyond four only the first four are shown.
        if (colors == null || colors.isEmpty()) {
            colorView.setBackgroundColor(Color.TRANSPARENT);
        } else if (colors.size() == 1) {
            colorView.setBackgroundColor(colors.get(0).getColor());
        } else if (colors.size() == 2) {
            colorView.setColors(colors.get(0).getColor(), colors.get(1).getColor());
        } else if (colors.size() == 3) {
            colorView.setColors(colors.get(0).getColor(), colors.get(1).getColor(), colors.get(2).getColor(), 1f);
        } else {
            colorView.setColors(colors.get(0).getColor(), colors.get(1).getColor(), colors.get(2).getColor(), colors.get(3).getColor());
        }
    }

    /** Shows one color primitive as the swatch. */
    public void showPrimitive(Context context, YMKPrimitiveData.ColorPrimitive color) {
        setColor(color);
    }

    /** Shows the image as it is over the swatch. */
    public void setImage(Bitmap image) {
        // Clearing the filter first keeps a tint from an earlier setImageColor off this image.
        maskView.clearColorFilter();
        maskView.setImageBitmap(image);
        maskView.setVisibility(image != null ? VISIBLE : GONE);
    }

    /** Shows the image painted in one color, as a colored mask. */
    public void setImageColor(Bitmap image, int color) {
        maskView.setImageBitmap(image);
        // SRC_ATOP paints the color only where the image has pixels, so the image's shape is kept
        // and filled with that color.
        maskView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        maskView.setVisibility(image != null ? VISIBLE : GONE);
    }

    /** Shows a texture bitmap on top. */
    public void setBitmap(Bitmap bitmap) {
        // The texture has its own view above the mask, so both can show at once.
        textureView.setImageBitmap(bitmap);
        textureView.setVisibility(bitmap != null ? VISIBLE : GONE);
    }

    /** Drops the images, leaving the plain swatch. */
    public void reset() {
        // Only the images are dropped; the swatch colors and the makeup colors stay.
        setImage(null);
        setBitmap(null);
    }

    public List<YMKPrimitiveData.ColorPrimitive> getMakeupColors() {
        return makeupColors;
    }

    public void setMakeupColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
        // Stored as a copy, so changes to the caller's list do not reach the cell; null becomes an
        // empty list.
        makeupColors = colors != null ? new ArrayList<>(colors) : Collections.<YMKPrimitiveData.ColorPrimitive>emptyList();
    }

    public void clearColors() {
        // The shared empty list is immutable, so callers of getMakeupColors cannot add to it.
        makeupColors = Collections.emptyList();
    }

    @Override
    public void setNewIconVisible(boolean isVisible) {
        newIconView.setVisibility(isVisible ? VISIBLE : GONE);
    }
}
