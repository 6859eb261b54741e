/*
 * Builds a hidden horizontal row of round swatches under the given root view and fills it from the
 * editor of the current DataEditCenter. Each setDataEditCenter call clears and rebuilds the row,
 * so the swatches show the editor's colours only as they were at that call. Each tap reads the
 * listener field at tap time, so setListener may come before or after the centre is set.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

/**
 * Offers the colours of an edit (its current editor) as swatches in the adjuster: tapping one
 * picks that colour; the first swatch keeps the colour being adjusted.
 */
final class DataEditHelper {

    /**
     * onColorPicked answers a tap on a colour swatch, and onUseCurrentColor answers a tap on the
     * leading transparent swatch.
     */
    interface ColorListener {
        void onColorPicked(YMKPrimitiveData.ColorPrimitive color);

        void onUseCurrentColor();
    }

    private final LinearLayout row;
    private DataEditCenter dataEditCenter;
    private ColorListener listener;

    DataEditHelper(View rootView) {
        row = new LinearLayout(rootView.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The row is attached only when the root can hold children; otherwise it is built but
        // never placed anywhere.
        if (rootView instanceof ViewGroup) {
            ((ViewGroup) rootView).addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        row.setVisibility(View.GONE);
    }

    DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }

    void setDataEditCenter(DataEditCenter dataEditCenter) {
        this.dataEditCenter = dataEditCenter;
        rebuild();
    }

    void setListener(ColorListener listener) {
        this.listener = listener;
    }

    private List<YMKPrimitiveData.ColorPrimitive> colors() {
        // A null centre and a centre with no editor both give an empty list, which rebuild turns
        // into a hidden row.
        DataEditCenter.DataEditor editor = dataEditCenter != null ? dataEditCenter.getEditor() : null;
        return editor != null ? editor.getColors() : Collections.<YMKPrimitiveData.ColorPrimitive>emptyList();
    }

    private void rebuild() {
        row.removeAllViews();
        List<YMKPrimitiveData.ColorPrimitive> colors = colors();
        // The swatch size is 28dp in pixels, e.g. 84px at density 3, which gives a 7px grey ring
        // and 21px side margins in addSwatch.
        int size = (int) (28 * row.getResources().getDisplayMetrics().density);
        addSwatch(Color.TRANSPARENT, size, v -> {
            if (listener != null) {
                listener.onUseCurrentColor();
            }
        });
        for (final YMKPrimitiveData.ColorPrimitive color : colors) {
            addSwatch(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()), size, v -> {
                if (listener != null) {
                    // Every tap hands the listener a new ColorPrimitive built from the list entry,
                    // not the entry itself.
                    listener.onColorPicked(new YMKPrimitiveData.ColorPrimitive(color));
                }
            });
        }
        // The row stays hidden when the editor has no colours, even though the leading swatch was
        // added.
        row.setVisibility(colors.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void addSwatch(int color, int size, View.OnClickListener onClick) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        shape.setStroke(size / 12, Color.GRAY);
        View swatch = new View(row.getContext());
        swatch.setBackground(shape);
        swatch.setOnClickListener(onClick);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(size / 4, 0, size / 4, 0);
        row.addView(swatch, params);
    }
}
