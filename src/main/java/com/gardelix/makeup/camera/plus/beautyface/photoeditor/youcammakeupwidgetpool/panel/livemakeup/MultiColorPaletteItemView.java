/*
 * Color item that shows a set of colors through a ColorChooserPanel with labels and a shine
 * drawable for the on state. It also has a new marker it can show or hide, and its close icon is
 * hidden on creation.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

public final class MultiColorPaletteItemView extends AbstractColorItemView
{
    /**
     * Loaded once from the app resources when the class initializes and shared by every instance.
     */
    private static final Drawable shineDrawable = Globals.getInstance().getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);

    private final ColorChooserPanel palette;

    private final View newIcon;

    public MultiColorPaletteItemView(final Context context)
    {
        super(context);
        inflate(context, R.layout.item_palette_color_camera_multi_color, this);
        // The chooser is built over the first five color slot ids with no arrows.
        palette = new ColorChooserPanel.ColorChooserBuilder(this).setColors(ColorChooserPanel.colorChooserIds.subList(0, 5)).setArrowIds(Collections.emptyList()).enableLabels().setOnDrawable(shineDrawable).build();
        newIcon = findViewById(R.id.panel_beautify_template_new_icon);
        findViewById(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
    }

    @Override
    public void setColors(final List<YMKPrimitiveData.ColorPrimitive> colors)
    {
        palette.setColors(colors);
    }

    @Override
    public void setNewIconVisible(final boolean isVisible)
    {
        // INVISIBLE rather than GONE keeps the marker's space in the layout.
        newIcon.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }
}
