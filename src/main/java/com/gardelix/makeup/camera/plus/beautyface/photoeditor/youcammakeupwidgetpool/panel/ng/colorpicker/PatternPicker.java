/*
 * Keeps a row of oval swatches, one per colour, and two indices into it: the selected swatch and
 * the activated swatch. setColors replaces the colours and clears both indices, while
 * updatePatterns rebuilds with the new colours and keeps any index that still fits. Every change
 * to the colours or to either index ends in refreshStates, which restyles all swatches from the
 * two indices. Taps and setSelectedIndex report to the builder's listener, and a tap on the swatch
 * that is already selected reports alternated as true.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour picker's row of swatches, one per colour being edited. Tapping a swatch selects it;
 * tapping the selected one again reports it as alternated (the unit then asks for a colour code).
 */
public final class PatternPicker {
    /**
     * Marks "no swatch"; both indices start at this value.
     */
    public static final int NONE = -1;

    public interface Listener {
        void onSelect(int index, boolean alternated);
    }

    public static final class Builder {
        private final View root;
        /**
         * Defaults to a no-op, so calls to the listener never need a null check.
         */
        private Listener listener = (index, alternated) -> {
        };
        /**
         * Swatch size in dp: 24 by default, or 32 after withDefaultStyle.
         */
        private int swatchDp = 24;

        public Builder(View root) {
            this.root = root;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withDefaultStyle() {
            swatchDp = 32;
            return this;
        }

        public PatternPicker build() {
            return new PatternPicker(this);
        }
    }

    private final LinearLayout row;
    private final Listener listener;
    private final int swatchPx;
    private final List<View> swatches = new ArrayList<>();
    private int selectedIndex = NONE;
    private int activatedIndex = NONE;

    private PatternPicker(Builder builder) {
        listener = builder.listener;
        swatchPx = (int) (builder.swatchDp * builder.root.getResources().getDisplayMetrics().density);
        row = new LinearLayout(builder.root.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        View block = builder.root.findViewById(R.id.color_picker_block);
        // The row goes into the color_picker_block view when that view can hold children,
        // otherwise into the root; if neither can, the row is built but never attached.
        ViewGroup host = block instanceof ViewGroup ? (ViewGroup) block
                : builder.root instanceof ViewGroup ? (ViewGroup) builder.root : null;
        if (host != null) {
            host.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** Selects the swatch and tells the listener (not alternated). */
    public void setSelectedIndex(int index) {
        // Out-of-range indices, including NONE, are ignored and produce no listener call.
        if (index < 0 || index >= swatches.size()) {
            return;
        }
        selectedIndex = index;
        refreshStates();
        listener.onSelect(index, false);
    }

    /**
     * The index is not range-checked; a value outside the row simply matches no swatch in
     * refreshStates.
     */
    public void setActivatedIndex(int index) {
        activatedIndex = index;
        refreshStates();
    }

    /** New colours: the swatches are rebuilt and the selection is cleared. */
    public void setColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
        selectedIndex = NONE;
        activatedIndex = NONE;
        rebuild(colors);
    }

    /** The same entries with changed colours: the selection is kept when it still exists. */
    public void updatePatterns(List<YMKPrimitiveData.ColorPrimitive> colors) {
        rebuild(colors);
        // rebuild has already restyled using the old indices. Here any index past the new end is
        // dropped, e.g. a selection of 3 with three colours becomes NONE, and refreshStates then
        // runs again.
        if (selectedIndex >= swatches.size()) {
            selectedIndex = NONE;
        }
        if (activatedIndex >= swatches.size()) {
            activatedIndex = NONE;
        }
        refreshStates();
    }

    private void rebuild(List<YMKPrimitiveData.ColorPrimitive> colors) {
        row.removeAllViews();
        swatches.clear();
        for (int i = 0; i < colors.size(); i++) {
            // Copied into a final local so that each click lambda captures its own position.
            final int index = i;
            YMKPrimitiveData.ColorPrimitive color = colors.get(i);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            // Color.rgb takes only red, green and blue, so every swatch is fully opaque.
            shape.setColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
            View swatch = new View(row.getContext());
            swatch.setBackground(shape);
            swatch.setOnClickListener(v -> onSwatchClicked(index));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchPx, swatchPx);
            // A quarter-swatch margin on every side, e.g. 16px around a 64px swatch (32dp at
            // density 2).
            params.setMargins(swatchPx / 4, swatchPx / 4, swatchPx / 4, swatchPx / 4);
            row.addView(swatch, params);
            swatches.add(swatch);
        }
        refreshStates();
    }

    private void onSwatchClicked(int index) {
        // The comparison happens before selectedIndex is overwritten, so the first tap on a swatch
        // reports false and a second tap on the same swatch reports true.
        boolean alternated = index == selectedIndex;
        selectedIndex = index;
        refreshStates();
        listener.onSelect(index, alternated);
    }

    private void refreshStates() {
        for (int i = 0; i < swatches.size(); i++) {
            View swatch = swatches.get(i);
            // The cast holds because rebuild gave each swatch its own GradientDrawable, so
            // restroking one swatch leaves the others unchanged.
            GradientDrawable shape = (GradientDrawable) swatch.getBackground();
            // Only the selected swatch gets a ring, one eighth of the swatch wide (8px for a 64px
            // swatch). The stroke colour is white for the activated swatch and dark grey for all
            // others.
            shape.setStroke(i == selectedIndex ? swatchPx / 8 : 0, i == activatedIndex ? Color.WHITE : Color.DKGRAY);
            swatch.setSelected(i == selectedIndex);
            swatch.setActivated(i == activatedIndex);
        }
    }
}
