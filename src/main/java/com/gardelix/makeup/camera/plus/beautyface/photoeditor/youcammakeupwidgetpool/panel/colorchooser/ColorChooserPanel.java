/*
 * A row of tappable color swatches with optional arrow markers, built over an existing view tree
 * by a builder. The builder collects the root view, the swatch and arrow view ids (five of each by
 * default), the label settings and the on and off drawables. build() passes the builder to the
 * private constructor, which finds each swatch and arrow view under the root, wraps each swatch
 * view and hides the arrows. Callers then fill swatches with setColors or setTexts, mark one with
 * select and showArrow, and read the choice back with getSelectedIndex. Selection is held only in
 * each swatch view's activated flag; the panel keeps no index of its own.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.colorchooser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.ImmutableList;
import com.makeramen.roundedimageview.RoundedImageView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import w.RoundedColorView;
import w.StrokeTextView;

public final class ColorChooserPanel
{
    private final View root;
    private final List<ColorSwatch> swatches;
    private final List<View> arrows;
    private final int fillColor;
    private final int strokeColor;
    private final Drawable offDrawable;
    private final Drawable onDrawable;
    private final BitmapTransformation transformation;
    /**
     * Default swatch view ids, used by the builder unless setColors or setChooserIds replaces
     * them; the list is immutable.
     */
    public static final List<Integer> colorChooserIds;
    public static final List<Integer> colorArrowIds;

    static 
    {
        colorChooserIds = ImmutableList.of(Integer.valueOf(R.id.colorChooser1), Integer.valueOf(R.id.colorChooser2), Integer.valueOf(R.id.colorChooser3), Integer.valueOf(R.id.colorChooser4), Integer.valueOf(R.id.colorChooser5));
        colorArrowIds = ImmutableList.of(Integer.valueOf(R.id.colorArrow1), Integer.valueOf(R.id.colorArrow2), Integer.valueOf(R.id.colorArrow3), Integer.valueOf(R.id.colorArrow4), Integer.valueOf(R.id.colorArrow5));
    }

    private ColorChooserPanel(ColorChooserBuilder builder)
    {
        root = builder.root;
        // fillColor and strokeColor must be assigned before createSwatches runs, because
        // createSwatch reads these fields, not the builder, when labels are enabled.
        fillColor = builder.fillColor;
        strokeColor = builder.strokeColor;
        offDrawable = builder.offDrawable;
        onDrawable = builder.onDrawable;
        transformation = builder.transformation;
        swatches = createSwatches(builder);
        arrows = findArrowViews(builder.arrowIds);
        // All arrows start INVISIBLE whatever the layout declared, so the first showArrow call
        // shows exactly one arrow.
        hideArrows();
    }

    /**
     * Makes one swatch per id in builder.colors, and the swatch index is the id's position in that
     * list. Each id must resolve to a view under root, because ColorSwatch calls methods on the
     * view it gets.
     */
    private List<ColorSwatch> createSwatches(ColorChooserBuilder builder)
    {
        List result = new ArrayList();
        for (int i = 0; i < builder.colors.size(); i++)
        {
            int key = (Integer) builder.colors.get(i);
            View swatchView = root.findViewById(key);
            ColorSwatch swatch = createSwatch(swatchView, i, builder);
            result.add(swatch);
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * A click listener is attached only when the builder has one. With labels enabled, the label
     * is the 1-based position, so index 0 shows "1". The transformation is only stored here and is
     * applied later by loadImage.
     */
    private ColorSwatch createSwatch(View swatchView, final int swatchIndex, ColorChooserBuilder builder)
    {
        ColorSwatch swatch = new ColorSwatch(swatchView,
                                             builder.listener != null ? createClickListener(swatchIndex, builder.listener) : null);
        if (builder.labelsEnabled)
        {
            swatch.setTextFillColor(fillColor);
            swatch.setTextStrokeColor(strokeColor);
            swatch.setText(String.valueOf(swatchIndex + 1));
            swatch.setTextHeightRatio(builder.heightRatio);
        }
        if (builder.transformation != null)
        {
            swatch.setTransformation(builder.transformation);
        }
        return swatch;
    }

    private View.OnClickListener createClickListener(final int swatchIndex, final OnSwatchSelectedListener listener)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The activated state is read before deselectAll clears it, so the listener learns
                // whether the tapped swatch was already selected. The tapped swatch is not
                // re-activated here; the listener must call select to mark it.
                boolean activated = v.isActivated();
                deselectAll();
                hideArrows();
                listener.onSwatchSelected(swatchIndex, activated);
            }
        };
    }

    /**
     * Arrow views are kept in the order of arrowIds, so showArrow(i) shows the view of the i-th
     * id.
     */
    private List<View> findArrowViews(Iterable<Integer> arrowIds)
    {
        List arrowViews = new ArrayList();
        for (Integer arrowId : arrowIds)
        {
            int key = arrowId;
            arrowViews.add(root.findViewById(key));
        }
        return Collections.unmodifiableList(arrowViews);
    }

    /**
     * A null or empty list returns at once and leaves every swatch as it was. Otherwise swatch i
     * takes entry i, and swatches past the list are set to GONE. With 5 swatches and 3 colors,
     * swatches 0 to 2 are shown and 3 and 4 are gone; extra colors beyond the swatch count are
     * ignored.
     */
    public void setColors(List<YMKPrimitiveData.ColorPrimitive> colors)
    {
        if (colors == null || colors.isEmpty())
        {
            return;
        }
        for (int i = 0; i < swatches.size(); i++)
        {
            ColorSwatch swatch = swatches.get(i);
            if (i < colors.size())
            {
                YMKPrimitiveData.ColorPrimitive color = colors.get(i);
                swatch.show();
                swatch.setColor(color.getColor());
                // The image is onDrawable when the color is on and offDrawable otherwise. Either
                // one is null unless the builder set it.
                swatch.setImage(pickDrawable(color.isOn()));
            }
            else
            {
                swatch.hide();
            }
        }
    }

    /**
     * Each text is an image address that Glide loads into swatch i. texts must not be null. An
     * empty entry leaves that swatch's visibility and image unchanged instead of hiding it, so
     * only swatches past the list are hidden.
     */
    public void setTexts(Context context, List<String> texts)
    {
        for (int i = 0; i < swatches.size(); i++)
        {
            ColorSwatch swatch = swatches.get(i);
            if (i < texts.size())
            {
                String text = texts.get(i);
                if (!TextUtils.isEmpty(text))
                {
                    swatch.show();
                    swatch.loadImage(context, text);
                }
            }
            else
            {
                swatch.hide();
            }
        }
    }

    /**
     * Clears every swatch and then activates one, so at most one is selected. Arrows are not
     * touched. An index outside the swatch list makes List.get throw.
     */
    public void select(int index)
    {
        deselectAll();
        swatches.get(index).setActivated(true);
    }

    /**
     * Returns the first activated swatch, or -1 when none is activated, for example after reset or
     * a click.
     */
    public int getSelectedIndex()
    {
        for (int i = 0; i < swatches.size(); i++)
        {
            if (swatches.get(i).isActivated())
            {
                return i;
            }
        }
        return -1;
    }

    private Drawable pickDrawable(boolean property)
    {
        return property ? onDrawable : offDrawable;
    }

    
    /**
     * All arrows are hidden first. With no arrow ids configured the method returns there;
     * otherwise index must be within the arrow list.
     */
    public void showArrow(int index)
    {
        hideArrows();
        if (arrows.isEmpty())
        {
            return;
        }
        arrows.get(index).setVisibility(View.VISIBLE);
    }

    public void reset()
    {
        deselectAll();
        hideArrows();
    }

    /**
     * Same as reset.
     */
    public void resetState()
    {
        reset();
    }

    public void deselectAll()
    {
        for (ColorSwatch swatch : swatches)
        {
            swatch.setActivated(false);
        }
    }

    /**
     * INVISIBLE keeps the arrow's layout space, unlike ColorSwatch.hide, which uses GONE.
     */
    private void hideArrows()
    {
        for (View arrow : arrows)
        {
            arrow.setVisibility(View.INVISIBLE);
        }
    }

    public View getView()
    {
        return root;
    }

    public static interface OnSwatchSelectedListener
    {
        /**
         * position is the swatch index; initiallySelected is whether that swatch was activated
         * before the click cleared all selections.
         */
        void onSwatchSelected(int position, boolean initiallySelected);
    }

    /**
     * Wraps one swatch view and the color, texture and label children found in it by id. The
     * texture and label views may be missing and are null-checked; the color view is not.
     */
    private static final class ColorSwatch
    {
        private final View view;
        private final RoundedColorView colorView;
        private final RoundedImageView textureImageView;
        private final StrokeTextView strokeText;
        /**
         * Set after construction by createSwatch and read only by loadImage.
         */
        private BitmapTransformation transformation;

        public ColorSwatch(View root, View.OnClickListener onClick)
        {
            view = root;
            if (onClick != null)
            {
                view.setOnClickListener(onClick);
            }
            colorView = (RoundedColorView) root.findViewById(R.id.colorView);
            textureImageView = (RoundedImageView) root.findViewById(R.id.textureImageView);
            strokeText = (StrokeTextView) root.findViewById(R.id.strokeText);
        }

        public void setActivated(boolean activated)
        {
            view.setActivated(activated);
        }

        public boolean isActivated()
        {
            return view.isActivated();
        }

        public void show()
        {
            view.setVisibility(View.VISIBLE);
        }

        public void hide()
        {
            // GONE frees the swatch's layout space, so the remaining swatches close up.
            view.setVisibility(View.GONE);
        }

        public void setColor(int color)
        {
            colorView.setColor(color);
        }

        public void setImage(Drawable drawable)
        {
            if (textureImageView != null)
            {
                textureImageView.setImageDrawable(drawable);
            }
        }

        public void loadImage(Context context, String imageUrl)
        {
            if (textureImageView != null)
            {
                // The current drawable is captured as the placeholder before the view is cleared,
                // so the old image stays visible until the new one cross-fades in.
                RequestOptions options = new RequestOptions().placeholder(textureImageView.getDrawable());

                if (transformation != null)
                {
                    options.transform(transformation);
                }
                textureImageView.setImageBitmap(null);
                Glide.with(context).load(imageUrl).transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade()).apply(options).into(textureImageView);
            }
        }

        public void setTextHeightRatio(float heightRatio)
        {
            if (strokeText != null)
            {
                strokeText.setTextHeightRatio(heightRatio);
            }
        }

        public void setTextFillColor(int color)
        {
            if (strokeText != null)
            {
                strokeText.setTextFillColor(color);
            }
        }

        public void setTextStrokeColor(int color)
        {
            if (strokeText != null)
            {
                strokeText.setTextStrokeColor(color);
            }
        }

        public void setText(String text)
        {
            if (strokeText != null)
            {
                strokeText.setText(text);
            }
        }

        public void setTransformation(BitmapTransformation transformation)
        {
            this.transformation = transformation;
        }
    }

    /**
     * Defaults apply unless changed: label fill and stroke colors, the default id lists, and a
     * label height ratio of 0.4. Labels stay off until enableLabels is called.
     */
    public static final class ColorChooserBuilder
    {
        private final View root;
        private OnSwatchSelectedListener listener;
        private boolean labelsEnabled;
        private int fillColor = Color.parseColor("#FF3A3A3A");
        private int strokeColor = Color.parseColor("#99FFFFFF");
        private BitmapTransformation transformation;
        /**
         * Holds swatch view ids, not color values; each id becomes one swatch.
         */
        private List<Integer> colors = ColorChooserPanel.colorChooserIds;
        private List<Integer> arrowIds = ColorChooserPanel.colorArrowIds;
        private float heightRatio = 0.4F;
        private Drawable offDrawable;
        private Drawable onDrawable;

        public ColorChooserBuilder(View root)
        {
            this.root = root;
        }

        public ColorChooserBuilder setListener(OnSwatchSelectedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public ColorChooserBuilder enableLabels()
        {
            labelsEnabled = true;
            return this;
        }

        public ColorChooserBuilder setOffDrawable(Drawable offDrawable)
        {
            this.offDrawable = offDrawable;
            return this;
        }

        public ColorChooserBuilder setOnDrawable(Drawable onDrawable)
        {
            this.onDrawable = onDrawable;
            return this;
        }

        public ColorChooserBuilder setColors(Collection<Integer> colors)
        {
            // Copied into a Guava ImmutableList, which throws on a null element.
            this.colors = ImmutableList.copyOf(colors);
            return this;
        }

        /** The shine drawn over a chosen swatch (as setOnDrawable). */
        public ColorChooserBuilder setColorMask(Drawable colorMask)
        {
            return setOnDrawable(colorMask);
        }

        /** The drawable of a swatch that is not chosen (as setOffDrawable). */
        public ColorChooserBuilder setColorNormal(Drawable colorNormal)
        {
            return setOffDrawable(colorNormal);
        }

        /** Unchosen swatches use the normal drawable once setColorNormal gives one; kept for the callers' chain. */
        public ColorChooserBuilder enableColorNormal()
        {
            return this;
        }

        /** The swatch view ids, as setColors. */
        public ColorChooserBuilder setChooserIds(Collection<Integer> chooserIds)
        {
            return setColors(chooserIds);
        }

        public ColorChooserBuilder setArrowIds(Collection<Integer> arrowIds)
        {
            // An empty collection leaves the panel with no arrows, and showArrow then does
            // nothing.
            this.arrowIds = ImmutableList.copyOf(arrowIds);
            return this;
        }

        public ColorChooserBuilder setHeightRatio(float heightRatio)
        {
            this.heightRatio = heightRatio;
            return this;
        }

        public ColorChooserBuilder setTransformation(BitmapTransformation transformation)
        {
            this.transformation = transformation;
            return this;
        }

        /**
         * Each call makes a new panel over the same root views. When a listener is set, its click
         * listeners replace those of any earlier panel.
         */
        public ColorChooserPanel build()
        {
            return new ColorChooserPanel(this);
        }
    }
}
