/*
 * Shows the consultation-mode face contour list, serving either the contour or the highlight
 * subtype given at construction, on top of FaceContourPaletteAdapter. ViewType creates the off,
 * palette and sub palette rows, and onBindViewHolder adds selection, off-row screen reader text
 * and luxury styling after the base bind. queryTextures turns the currently selected palette into
 * a pattern list for a SkuUnit by querying PanelDataCenter with the palette's pattern group and
 * SKU id. When that query finds nothing it falls back to the SKU's default patterns. The subType
 * field only chooses the spoken feature name, while queryTextures checks the SkuUnit's own
 * subtypes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AccessibilityUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LiveFaceContourPaletteAdapter extends FaceContourPaletteAdapter {
    /**
     * Read only when binding the off row, to choose its feature description.
     */
    private final ItemSubType subType;

    LiveFaceContourPaletteAdapter(final Activity activity, final ItemSubType subType) {
        // As in the eye shadow adapter, the PALETTE check in onBindViewHolder compares view types
        // with ordinals, so the order of these constants matters.
        super(activity, Arrays.asList(ViewType.values()));

        this.subType = subType;
    }

    /**
     * Each constant's createViewHolder forwards to createHolder. createHolder reads the
     * accessibility flag at creation time and inflates the chosen layout with attachToRoot false.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<PaletteViewHolder> {
        NONE {
            @Override
            public PaletteViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return new PaletteViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
            }
        },
        PALETTE {
            @Override
            public PaletteViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_template_live_contour_accessibility : R.layout.item_template_live_contour, parent, false);
                // The second argument is true for the normal layout and false for the
                // accessibility layout; SUB_PALETTE uses the one-argument constructor instead.
                return new PaletteViewHolder(view, !ConsultationModeUnit.isAccessibilityMode());
            }
        },
        SUB_PALETTE {
            @Override
            public PaletteViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_template_face_contour_sub_palette_accessibility : R.layout.item_template_face_contour_sub_palette, parent, false);
                return new PaletteViewHolder(view);
            }
        },
    }

    @Override
    public void onBindViewHolder(final FaceContourPaletteAdapter.PaletteViewHolder holder, final int position) {
        // The base bind runs first, so the selection, description and backgrounds set below
        // replace any values it set for them.
        super.onBindViewHolder(holder, position);

        holder.setItemSelected(isItemSelected(position));

        if(isDefaultItemAt(position)) {
            Resources context = AppContext.getContext().getResources();
            // Only CONTOUR maps to the contour pattern description; any other subtype, null
            // included, is spoken as face highlight.
            String feature = (this.subType == ItemSubType.CONTOUR) ?
                AccessibilityUtils.getFeatureDescription(SkuBeautyMode.FeatureMode.FACE_CONTOUR_PATTERN) :
                AccessibilityUtils.getFeatureDescription(SkuBeautyMode.FeatureMode.FACE_HIGHLIGHT);

            // The turn-off string, feature description and button string are joined with no
            // separators.
            holder.itemView.setContentDescription(context.getString(R.string.accessibility_turn_off)
                + feature
                + context.getString(R.string.accessibility_button));
        } else if(holder.getItemViewType() == ViewType.PALETTE.ordinal()) {
            // Only PALETTE rows reach this branch; getItem3 is already typed here, so no cast is
            // needed.
            final SkuUnit.Palette palette = getItem3(position).getPalette();

            // Luxury palettes, judged from their SKU metadata, get the luxury name background and
            // border selector.
            if(SkuUnit.isLuxurySku(palette.getSkuMetadata())) {
                View name = holder.itemView.findViewById(R.id.itemName);
                View border = holder.itemView.findViewById(R.id.itemBorder);

                name.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
                border.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
            }
        }
    }

    @Override
    public List<SkuUnit.Pattern2> queryTextures(final SkuUnit skuUnit) {
        // Textures come from the selected row, not from the SkuUnit's own palettes. A selected
        // position of -1 returns an empty list, not the defaults.
        final int selectedPosition = getSelectedPosition();

        if (selectedPosition == -1) {
            return Collections.emptyList();
        }

        final List<SkuUnit.Pattern2> result = new ArrayList<>();
        // The single position value is HIGHLIGHT when the SkuUnit's subtypes contain HIGHLIGHT,
        // and CONTOUR otherwise. The combined CONTOUR and HIGHLIGHT value is always asked for as
        // well.
        final int contourOrHighlight = skuUnit.getSubTypes().contains(ItemSubType.HIGHLIGHT) ?
                TemplateConsts.PatternPosition.HIGHLIGHT.getValue():
                TemplateConsts.PatternPosition.CONTOUR.getValue();
        final int contourAndHighlight = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);

        final List<Integer> positionList = Arrays.asList(
                contourOrHighlight,
                contourAndHighlight
        );

        // Example: for a highlight SKU, the query gets the selected palette's pattern group id,
        // its palette SKU id, the positions HIGHLIGHT and combined, and null as the last argument.
        // The returned list is cast to List<String> without a check.
        final List<String> patternIds = (List<String>)
                PanelDataCenter.queryPatterns(
                ((YMKPrimitiveData.PatternGroup) getItem3(selectedPosition).getPalette().getPatternGroup()).getGroupId(),
                getItem3(selectedPosition).getPalette().getPaletteSkuId(),
                positionList,
                null).getList();

        // A null or empty id list adds nothing to result.
        if(!CollectionUtils.isEmpty(patternIds)) {
            for (final String pid : patternIds) {
                // Each pattern id becomes a Pattern2 carrying the SkuUnit's metadata, so three ids
                // give three entries that share that metadata.
                result.add(new SkuUnit.Pattern2(skuUnit.getSkuMetadata(), pid));
            }
        }

        // The defaults are used only when the query produced no ids; the no-selection case has
        // already returned an empty list above.
        return result.isEmpty() ? skuUnit.getDefaultPatterns():result;
    }

    /** Position of the first row (palette or its sub palette) with the given palette id, as indexOfPalette. */
    int findContourPosition(String paletteId) {
        return indexOfPalette(paletteId);
    }
}
