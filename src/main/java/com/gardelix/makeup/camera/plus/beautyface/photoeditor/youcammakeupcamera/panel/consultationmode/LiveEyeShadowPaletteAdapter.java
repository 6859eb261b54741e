/*
 * Builds the consultation-mode eye shadow palette list on top of EyeShadowPaletteAdapter. The
 * ViewType constants handed to the base constructor create one holder for each row kind: the off
 * row, the palette row, and sub palette rows holding one to five colours. onBindViewHolder runs
 * the base bind and then adds selection state, screen reader text for the off row and luxury
 * styling. Each factory reads ConsultationModeUnit.isAccessibilityMode() when the holder is
 * created, not when it is bound, so a holder keeps the layout of the mode that was on at its
 * creation. Both lookup methods pass a palette id to indexOfPaletteId and return its result
 * unchanged.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AccessibilityUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;
import com.pf.common.AppContext;
import com.pf.ymk.model.SkuBeautyMode;

import java.util.Arrays;

/**
 * Palette adapter for live eye shadow in consultation mode; every holder type picks an
 * accessibility layout when ConsultationModeUnit.isAccessibilityMode() is true.
 */
public class LiveEyeShadowPaletteAdapter extends EyeShadowPaletteAdapter {
    LiveEyeShadowPaletteAdapter(final Activity activity) {
        // The base adapter gets every ViewType constant in declaration order. onBindViewHolder
        // matches rows against ViewType.PALETTE.ordinal(), so that check assumes a row's view type
        // integer equals the constant's place in this list, and reordering the constants changes
        // which rows it matches.
        super(activity, Arrays.asList(ViewType.values()));
    }

    /**
     * Row holder factories. Each constant's createViewHolder only forwards to its own
     * createHolder, which picks the accessibility or the normal layout and inflates it against
     * parent with attachToRoot false. The parent's layout params then apply, while adding the view
     * to the list is left to the adapter machinery.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<PaletteItemViewHolder> {
        NONE {
            @Override
            public PaletteItemViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteItemViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                // Uses the inflater passed in, while the other constants build one from the
                // parent's context.
                return new PaletteItemViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
            }
        },
        PALETTE {
            @Override
            public PaletteItemViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteItemViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_template_live_eye_shadow_accessibility : R.layout.item_template_live_eye_shadow, parent, false);
                // The second argument is the negated accessibility flag, so it is true with the
                // normal layout and false with the accessibility layout.
                return new PaletteItemViewHolder(view, !ConsultationModeUnit.isAccessibilityMode());
            }
        },
        SUB_PALETTE_COLOR_1 {
            @Override
            public PaletteItemViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteItemViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_palette_sku_1_color_cm_accessibility : R.layout.item_palette_sku_1_color_cm, parent, false);
                // SubPaletteViewHolder is returned as a PaletteItemViewHolder, so it is a subtype
                // and the cast in onBindViewHolder also holds for sub palette rows.
                return new SubPaletteViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_2 {
            @Override
            public PaletteItemViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteItemViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_palette_sku_2_color_cm_accessibility : R.layout.item_palette_sku_2_color_cm, parent, false);
                return new SubPaletteViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_3 {
            @Override
            public PaletteItemViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteItemViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_palette_sku_3_color_cm_accessibility : R.layout.item_palette_sku_3_color_cm, parent, false);
                return new SubPaletteViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_4 {
            @Override
            public PaletteItemViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteItemViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_palette_sku_4_color_cm_accessibility : R.layout.item_palette_sku_4_color_cm, parent, false);
                return new SubPaletteViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_5 {
            @Override
            public PaletteItemViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteItemViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_palette_sku_5_color_cm_accessibility : R.layout.item_palette_sku_5_color_cm, parent, false);
                return new SubPaletteViewHolder(view);
            }
        },
    }

    /**
     * The base bind runs first, and this method then sets the selection state and, for some rows,
     * the content description and backgrounds. Its values therefore replace any the base bind set
     * for the same properties.
     */
    @Override
    public void onBindViewHolder(final ColorAdapter.ColorViewHolder viewHolder, final int position) {
        super.onBindViewHolder(viewHolder, position);
        // Every ViewType factory returns a PaletteItemViewHolder or a subclass of it, so this cast
        // holds for every holder this adapter creates.
        final PaletteItemViewHolder holder = (PaletteItemViewHolder) viewHolder;

        holder.setItemSelected(isItemSelected(position));

        // The off row's spoken text joins three parts by plain concatenation, with no separators
        // added here: the turn-off string, the eye shadow feature description, then the button
        // string.
        if(isDefaultItemAt(position)) {
            Resources context = AppContext.getContext().getResources();
            holder.itemView.setContentDescription(context.getString(R.string.accessibility_turn_off)
                + AccessibilityUtils.getFeatureDescription(SkuBeautyMode.FeatureMode.EYE_SHADOW)
                + context.getString(R.string.accessibility_button));
        } else if(holder.getItemViewType() == ViewType.PALETTE.ordinal()) {
            // Only PALETTE rows reach this branch; the item is cast to ColorItem to read its
            // palette.
            final SkuUnit.Palette palette = ((ColorAdapter.ColorItem) getItem3(position)).getPalette();

            // Palettes whose SKU metadata marks them as luxury get the luxury name background and
            // border selector. Other palettes keep whatever the layout and the base bind gave
            // them.
            if(SkuUnit.isLuxurySku(palette.getSkuMetadata())) {
                View name = holder.itemView.findViewById(R.id.itemName);
                View border = holder.itemView.findViewById(R.id.itemBorder);

                name.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
                border.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
            }
        }
    }

    /** Position of the first row (palette or one of its sub palettes) with the given palette id. */
    int indexOfId(String paletteId) {
        return indexOfPaletteId(paletteId);
    }

    /**
     * Same lookup as indexOfId: both delegate to indexOfPaletteId, so for the same id they always
     * return the same position.
     */
    int findPosition(String paletteId) {
        return indexOfPaletteId(paletteId);
    }
}
