/*
 * Turns eye-shadow palettes into a flat picker list: a default row first, then a PALETTE header
 * the first time each palette id appears, then one sub-palette row for every palette entry. Each
 * sub-palette row's type comes from its colour count, from one to five. Binding runs the base
 * binding, sets the activated state and the name, and then, for sub-palette rows only, fills the
 * swatches and the adjustment markers. It also shows a gap before the next header and builds an
 * accessibility description. The ViewType ordinals serve as RecyclerView view types, and
 * PaletteItemViewHolder's empty hooks only do work in SubPaletteViewHolder.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.makeramen.roundedimageview.RoundedImageView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorPickerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import w.RoundedColorView;

public class EyeShadowPaletteAdapter extends ColorPickerAdapter {
    EyeShadowPaletteAdapter(Activity activity) {
        // Allows every ViewType constant, so all six row layouts can be created.
        this(activity, Arrays.asList(ViewType.values()));
    }

    public EyeShadowPaletteAdapter(Activity activity,
                                   List permitViewTypes) {
        super(activity, permitViewTypes, false);
    }

    @Override
    protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
        // Items the base class creates also go through toPaletteItem, so they carry a view type
        // chosen from their colour count.
        return toPaletteItem(palette);
    }

    @Override
    public void onBindViewHolder(ColorAdapter.ColorViewHolder viewHolder, int position) {
        // The cast holds because every ViewType constant creates a PaletteItemViewHolder or a
        // subclass of it.
        bindPaletteItem((PaletteItemViewHolder) viewHolder, position);
    }

    public void bindPaletteItem(PaletteItemViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        boolean activated = isItemSelected(position);
        viewHolder.itemView.setActivated(activated);

        PaletteItem item = (PaletteItem) getItem3(position);

        // At this point showGap means the palette has any primary, sub or other colours; in
        // consultation mode, the current brand must also be active.
        boolean showGap = item.getPalette().hasPrimaryColors() || item.getPalette().hasSubColors() || item.getPalette().hasOtherColors();

        showGap = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? showGap & ConsultationModeUnit.getCurrentBrand().isActive() : showGap;

        viewHolder.setNameText(getTitle(item));
        viewHolder.setNameText(getSubtitle(item));
        // The name shows only when the subtitle is non-empty and the row is either not activated
        // or has no such colours. For example, an activated row with sub colours gets GONE.
        viewHolder.setNameVisibility(
                !TextUtils.isEmpty(getSubtitle(item)) && (!activated || !showGap) ? View.VISIBLE : View.GONE);

        // Header and default rows end here; only sub-palette rows get swatches, markers, a gap and
        // a description.
        if (item.viewType == ViewType.NONE || item.viewType == ViewType.PALETTE) {
            return;
        }

        List<YMKPrimitiveData.ColorPrimitive> subColors;
        List<Integer> indexes = item.getPalette().getColorIndexList();
        // With no index list, every colour is shown in order and marker i follows colour i. With a
        // list, each listed index picks a colour, and indexes at or past the colour count are
        // skipped. For example, indexes [2,0] over 3 colours show colour 2 and then colour 0, and
        // marker 0 checks adjustment of colour 2.
        if (CollectionUtils.isEmpty(indexes)) {
            subColors = item.getColors();
            for (int i = 0; i < subColors.size(); i++) {
                viewHolder.setMarkerVisible(i, item, i);
            }
        } else {
            subColors = new ArrayList<>();
            for (int i = 0; i < indexes.size(); i++) {
                int index = indexes.get(i);
                if (index < item.getColors().size()) {
                    subColors.add(item.getColors().get(index));
                    viewHolder.setMarkerVisible(i, item, index);
                }
            }
        }

        viewHolder.setSwatchColors(subColors);
        int nextIndex = position + 1;
        // The gap shows only when the next row is a PALETTE header, which makes this the last sub
        // row of its group; the final row in the list never gets a gap.
        showGap = nextIndex < getItemCount() && ((PaletteItem) getItem3(nextIndex)).viewType == ViewType.PALETTE;
        viewHolder.setGapVisible(showGap);

        // This is the first row with this palette id. setItems puts the header before its sub
        // rows, so position minus this index is 1 for the first sub row.
        int currentPaletteIndex = indexOfPaletteId(item.getPalette().getPaletteId());
        SkuUnit.Palette palette = item.getPalette();
        // The label is looked up first, and the fallback label is used only if it comes back
        // empty.
        String skuName = SkuManager2.getInstance().getLabel(palette.getSkuId(), palette.getPaletteId(),
                SkuUnit.isSkuInWhiteList(palette.getSkuId()));
        if (TextUtils.isEmpty(skuName)) {
            skuName = SkuManager2.getInstance().getFallbackLabel(palette.getSkuId(), palette.getPaletteId(),
                    SkuUnit.isSkuInWhiteList(palette.getSkuId()));
        }
        String buttonDesp = Globals.getAppContext().getString(R.string.accessibility_sub_palette);
        // The description is built as colour count, then the sub-palette text, then the row's
        // place in its group. For example, the second sub row with 3 colours gives "3" + text +
        // "2", followed by the sku name in front and the button text at the end.
        buttonDesp = subColors.size() + buttonDesp + (position - currentPaletteIndex);
        viewHolder.itemView.setContentDescription(
                skuName + " " + buttonDesp + Globals.getAppContext().getString(R.string.accessibility_button));
    }

    @Override
    public void setItems(Iterable items) {
        // A header is added only on the first sighting of an id, while every entry gets its own
        // sub row. For example, ids A, A, B give default, header A, sub A, sub A, header B, sub B.
        List getAllPalettes = new ArrayList<>();
        List<String> paletteIds = new ArrayList<>();
        getAllPalettes.add(defaultItem);
        for (SkuUnit.Palette palette : ((Iterable<SkuUnit.Palette>) items)) {
            if (!paletteIds.contains(palette.getPaletteId())) {
                getAllPalettes.add(new PaletteItem(palette, ViewType.PALETTE));
                paletteIds.add(palette.getPaletteId());
            }
            getAllPalettes.add(toPaletteItem(palette));
        }
        replaceItems(getAllPalettes);
    }

    @Override
    public int getItemViewType(int position) {
        // The default row always reports NONE, whatever type the item itself holds.
        return isDefaultItemAt(position) ? ViewType.NONE.ordinal() : ((PaletteItem) getItem3(position)).viewType.ordinal();
    }

    protected PaletteItem toPaletteItem(SkuUnit.Palette palette) {
        ViewType viewType = ViewType.NONE;
        int colorCount;
        // When there is a non-empty sub-palette name, the colour count is capped by the index-list
        // size. For example, 5 colours with 3 indexes give SUB_PALETTE_COLOR_3.
        boolean isDynamit = !TextUtils.isEmpty(palette.getSubPaletteName());
        if (isDynamit) {
            colorCount = Math.min(palette.getColorIndexList().size(),
                    ((YMKPrimitiveData.PalettePrimitive) palette.getData()).getColorCount());
        } else {
            colorCount = ((YMKPrimitiveData.PalettePrimitive) palette.getData()).getColorCount();
        }

        // Counts outside 1..5 keep NONE, so such a row uses the none layout and its bind stops
        // before the swatches.
        switch (colorCount) {
            case 1:
                viewType = ViewType.SUB_PALETTE_COLOR_1;
                break;
            case 2:
                viewType = ViewType.SUB_PALETTE_COLOR_2;
                break;
            case 3:
                viewType = ViewType.SUB_PALETTE_COLOR_3;
                break;
            case 4:
                viewType = ViewType.SUB_PALETTE_COLOR_4;
                break;
            case 5:
                viewType = ViewType.SUB_PALETTE_COLOR_5;
                break;
            default:
                break;
        }
        return new PaletteItem(palette, viewType);
    }

    public static String getTitle(ColorAdapter.ColorItem item) {
        String skuId = item.getPalette().getSkuId();
        String paletteId = item.getPalette().getId();
        // The title is resolved by SkuManager2 from the sku id and palette id, with the sku's
        // whitelist status passed in.
        return SkuManager2.getInstance().getTitleText(skuId, paletteId, SkuUnit.isSkuInWhiteList(skuId));
    }

    public static String getName(ColorAdapter.ColorItem item) {
        return getTitle(item);
    }

    public static String getThumbnail(ColorAdapter.ColorItem item) {
        return item.getThumbnail();
    }

    public static String getSubtitle(ColorAdapter.ColorItem item) {
        String skuId = item.getPalette().getSkuId();
        String paletteId = item.getPalette().getId();
        // The subtitle is the fallback label for the same sku and palette id.
        return SkuManager2.getInstance().getFallbackLabel(skuId, paletteId, SkuUnit.isSkuInWhiteList(skuId));
    }

    public int indexOfPaletteId(String paletteId) {
        // Every row, including the default one, is cast to PaletteItem. The first match wins, and
        // indexOf finds its position; -1 means no row has the id.
        for (PaletteItem item : (List<PaletteItem>) items) {
            if (item.getPalette().getPaletteId().equals(paletteId)) {
                return items.indexOf(item);
            }
        }
        return -1;
    }

    /**
     * Replaces the colours only on sub-palette rows with this id, leaving the header untouched,
     * then refreshes all rows. paletteId must not be null.
     */
    void setSubPaletteColors(List<YMKPrimitiveData.ColorPrimitive> colors, String paletteId) {
        for (int i = 0; i < getItemCount(); i++) {
            PaletteItem item = (PaletteItem) getItem3(i);
            if (paletteId.equals(item.getPalette().getPaletteId())) {
                if (item.viewType == ViewType.SUB_PALETTE_COLOR_1
                        || item.viewType == ViewType.SUB_PALETTE_COLOR_2
                        || item.viewType == ViewType.SUB_PALETTE_COLOR_3
                        || item.viewType == ViewType.SUB_PALETTE_COLOR_4
                        || item.viewType == ViewType.SUB_PALETTE_COLOR_5) {
                    item.setColors(colors);
                }
            }
        }
        notifyItemsChanged();
    }

    static public class PaletteItemViewHolder extends ColorAdapter.ColorViewHolder {

        private final TextView nameView;

        public PaletteItemViewHolder(View itemView) {
            this(itemView, true);
        }

        public PaletteItemViewHolder(View itemView, boolean enabled) {
            super(itemView, enabled);
            nameView = (TextView) findView(R.id.itemName);
        }

        /**
         * An empty name is hidden with INVISIBLE, so the row keeps its layout space.
         */
        public void setNameText(CharSequence nameText) {
            if (TextUtils.isEmpty(nameText)) {
                nameView.setVisibility(View.INVISIBLE);
            } else {
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(nameText);
            }
        }

        private int checkedIndex = -1;

        /** Which sub-colour of the row is shown as checked; -1 for none. */
        public void setCheckedIndex(int index) {
            // The row counts as activated for any non-negative index.
            checkedIndex = index;
            itemView.setActivated(index >= 0);
        }

        public void setNameVisibility(int visibility) {
            if (nameView != null) {
                nameView.setVisibility(visibility);
            }
        }

        /**
         * Left empty; colours reach these rows only through setSwatchColors.
         */
        @Override
        public void setColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
        }

        /**
         * setSwatchColors, setGapVisible and setMarkerVisible do nothing for NONE and PALETTE
         * rows; only SubPaletteViewHolder gives them effect.
         */
        void setSwatchColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
        }

        void setGapVisible(boolean visible) {
        }

        void setMarkerVisible(int index, PaletteItem item, int origIndex) {
        }
    }

    static public class SubPaletteViewHolder extends PaletteItemViewHolder {
        /**
         * Marker ids are looked up by swatch position, so the position must be below five.
         */
        private static final List<Integer> markerIds =
                ImmutableList.of(
                        R.id.colorPickerAdjustMarker1,
                        R.id.colorPickerAdjustMarker2,
                        R.id.colorPickerAdjustMarker3,
                        R.id.colorPickerAdjustMarker4,
                        R.id.colorPickerAdjustMarker5);
        private final List<SwatchHolder> swatches;
        private final View gapView;

        public SubPaletteViewHolder(View itemView) {
            super(itemView);
            // Each SwatchHolder looks up its three views inside the matching color1..color5 child.
            swatches =
                    ImmutableList.of(
                            new SwatchHolder(itemView.findViewById(R.id.color1)),
                            new SwatchHolder(itemView.findViewById(R.id.color2)),
                            new SwatchHolder(itemView.findViewById(R.id.color3)),
                            new SwatchHolder(itemView.findViewById(R.id.color4)),
                            new SwatchHolder(itemView.findViewById(R.id.color5)));

            gapView = findView(R.id.color_gap);
        }

        @Override
        void setMarkerVisible(int index, PaletteItem item, int origIndex) {
            // The marker is visible only when ColorPickerHelper reports that this sku guid,
            // palette id and original colour index have been adjusted; otherwise it is INVISIBLE
            // and keeps its space.
            CameraButtonsHelper.of(itemView, markerIds.get(index))
                    .setVisibility(!ColorPickerHelper.getInstance()
                            .isAdjusted(item.getPalette().getSkuGuid(), item.getPalette().getId(), origIndex)
                            ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        void setSwatchColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
            // A null or empty list leaves the swatches as they were, and swatches beyond the list
            // size are not touched.
            if (CollectionUtils.isEmpty(colors)) {
                return;
            }
            for (int i = 0; i < swatches.size(); i++) {
                if (i < colors.size()) {

                    YMKPrimitiveData.ColorPrimitive color = colors.get(i);

                    SwatchHolder swatch = swatches.get(i);
                    swatch.colorView.setColor(color.getColorValue());
                    // Exactly one of the two texture images is visible: the shimmer one for
                    // shimmer colours, the general one for all others.
                    swatch.generalImage.setVisibility(color.isShimmer() ? View.INVISIBLE : View.VISIBLE);
                    swatch.shimmerImage.setVisibility(color.isShimmer() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }

        @Override
        void setGapVisible(boolean visible) {
            // GONE is used so that a hidden gap takes no space.
            gapView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    static public class SwatchHolder {
        public final RoundedColorView colorView;
        public final RoundedImageView generalImage;
        public final RoundedImageView shimmerImage;

        public SwatchHolder(View itemView) {
            colorView = (RoundedColorView) itemView.findViewById(R.id.colorView);
            generalImage = (RoundedImageView) itemView.findViewById(R.id.textureGeneralImageView);
            shimmerImage = (RoundedImageView) itemView.findViewById(R.id.textureShimmerImageView);
        }
    }

    public static final class PaletteItem extends ColorAdapter.ColorItem {
        /**
         * Set by setItems or toPaletteItem, it decides both the view type and how far
         * bindPaletteItem goes.
         */
        private final ViewType viewType;

        public PaletteItem(SkuUnit.Palette palette, ViewType viewType) {
            super(palette);
            this.viewType = viewType;
        }
    }

    /**
     * getItemViewType returns these ordinals, so reordering the constants changes the view-type
     * ints.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<PaletteItemViewHolder> {
        NONE() {
            @Override
            public PaletteItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                View view = inflater.inflate(R.layout.item_color_feature_none, viewGroup, false);
                return new PaletteItemViewHolder(view);
            }
        },
        PALETTE() {
            @Override
            public PaletteItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_template_eye_shadow, viewGroup, false);
                return new PaletteItemViewHolder(view);
            }
        },
        /**
         * The five sub-palette constants differ only in their layout, for one to five swatches,
         * and all of them create a SubPaletteViewHolder.
         */
        SUB_PALETTE_COLOR_1() {
            @Override
            public PaletteItemViewHolder createViewHolder(LayoutInflater inflater,
                                                          ViewGroup viewGroup) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_palette_sku_1_color, viewGroup, false);
                return new SubPaletteViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_2() {
            @Override
            public PaletteItemViewHolder createViewHolder(LayoutInflater inflater,
                                                          ViewGroup viewGroup) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_palette_sku_2_color, viewGroup, false);
                return new SubPaletteViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_3() {
            @Override
            public PaletteItemViewHolder createViewHolder(LayoutInflater inflater,
                                                          ViewGroup viewGroup) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_palette_sku_3_color, viewGroup, false);
                return new SubPaletteViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_4() {
            @Override
            public PaletteItemViewHolder createViewHolder(LayoutInflater inflater,
                                                          ViewGroup viewGroup) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_palette_sku_4_color, viewGroup, false);
                return new SubPaletteViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_5() {
            @Override
            public PaletteItemViewHolder createViewHolder(LayoutInflater inflater,
                                                          ViewGroup viewGroup) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_palette_sku_5_color, viewGroup, false);
                return new SubPaletteViewHolder(view);
            }
        }
    }
}
