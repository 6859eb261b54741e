/*
 * Builds the face-contour palette list. It holds a default row first, then for each palette one
 * header row per distinct palette id, followed by a sub-palette row that shows that palette's
 * colours in a ColorChooserPanel. Binding sets each row's name and activated state. For
 * sub-palette rows it also sets the chosen colours, the adjusted-colour markers and an
 * accessibility description. updateSubPalette replaces the colours that a palette's sub rows show,
 * and queryTextures asks PanelDataCenter for the pattern names of the first non-default row.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorPickerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.pf.common.cache.BitmapCache;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FaceContourPaletteAdapter extends ColorPickerAdapter<FaceContourPaletteAdapter.PaletteItem, FaceContourPaletteAdapter.PaletteViewHolder>
{
    public static class PaletteViewHolder extends ColorAdapter.ColorViewHolder
    {
        /**
         * There are two marker slots, so a palette may list at most two marker indexes; a third
         * index would fail in markerIds.get.
         */
        private static final List<Integer> markerIds = ImmutableList.of(R.id.colorPickerAdjustMarkerIndex1, R.id.colorPickerAdjustMarkerIndex2);
        private final TextView nameView = (TextView) findView(R.id.itemName);
        private View multiColorView = findView(R.id.paletteMultiColor);
        private ColorChooserPanel subPaletteController;

        public PaletteViewHolder(View itemView)
        {
            this(itemView, true);
        }

        public PaletteViewHolder(View itemView, boolean useName)
        {
            super(itemView, useName);
        }

        /**
         * Empty or null text hides the name but keeps its space, since it uses INVISIBLE rather
         * than GONE.
         */
        public void setName(CharSequence text)
        {
            if (TextUtils.isEmpty(text)) {
                nameView.setVisibility(View.INVISIBLE);
            } else {
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(text);
            }
        }

        public void setNameVisibility(int visibility)
        {
            if (nameView != null) {
                nameView.setVisibility(visibility);
            }
        }

        /**
         * Shows the marker in this slot when ColorPickerHelper reports the sub item at position
         * colorId as adjusted for this palette's SKU guid and id. Otherwise the marker is hidden
         * but still laid out.
         */
        private void updateMarker(int index, FaceContourPaletteAdapter.PaletteItem item, int colorId)
        {
            int markerId = markerIds.get(index);
            View view = findView(markerId);
            view.setVisibility(ColorPickerHelper.getInstance().isAdjusted(item.getPalette().getSkuGuid(), item.getPalette().getId(), colorId)? View.VISIBLE:View.INVISIBLE);
        }

        /**
         * Builds a new ColorChooserPanel on every bind. items.size() sets how many chooser slots
         * are used and must not exceed colorChooserIds, or subList would throw.
         */
        void bindSubPalette(final List<ColorPrimitive> items)
        {
            subPaletteController = new ColorChooserPanel.ColorChooserBuilder(multiColorView)
                .setColors(ColorChooserPanel.colorChooserIds.subList(0, items.size()))
                .setArrowIds(Collections.<Integer>emptyList())
                .setOffDrawable(new BitmapDrawable(Globals.getAppContext().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color)))
                .setOnDrawable(new BitmapDrawable(Globals.getAppContext().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                .enableLabels()
                .build();

            if (multiColorView != null) {
                multiColorView.setVisibility(View.VISIBLE);
            }

            if (subPaletteController != null) {
                subPaletteController.setColors(items);

                // With a single colour, the second chooser and the second marker are removed from
                // the layout.
                if (items.size() == 1) {
                    subPaletteController.getView().findViewById(R.id.colorChooser2).setVisibility(View.GONE);
                    findView(R.id.colorPickerAdjustMarkerIndex2).setVisibility(View.GONE);
                }
            }
        }

        /**
         * Does nothing; sub-palette colours arrive through bindSubPalette instead.
         */
        @Override
        public void setColors(List<ColorPrimitive> colorPrimitives) {}
    }

    public static final class PaletteItem extends ColorAdapter.ColorItem
    {
        private final ViewType type;

        /** The colors a sub-palette row shows; the palette's own colors until the panel sets others. */
        private List<ColorPrimitive> subItems;

        public PaletteItem(SkuUnit.Palette palette, ViewType type)
        {
            super(palette);
            this.type = type;
        }

        /**
         * Copies the palette's colours on first use, so changes to the returned list stay in this
         * item.
         */
        List<ColorPrimitive> getSubItems()
        {
            if (subItems == null) {
                subItems = new ArrayList<ColorPrimitive>(getPalette().getColors());
            }
            return subItems;
        }

        /**
         * Stores the list as given, without copying; getSubItems then returns it instead of the
         * palette's colours.
         */
        void setSubItems(List<ColorPrimitive> subItems)
        {
            this.subItems = subItems;
        }
    }

    /**
     * Static cache shared by all instances, holding resource bitmaps keyed by drawable id and
     * constructed with a size of 64.
     */
    public static final BitmapCache<Integer> bitmapCache = new BitmapCache<Integer>(64)
    {
        @Override
        protected Bitmap create(Integer resourceId)
        {
            return loadBitmap(resourceId);
        }

        // Every path returns a bitmap: the base cache's result if valid, otherwise the decoded
        // resource, otherwise a 1x1 transparent ARGB_8888 placeholder, so the drawables built from
        // it never get null.
        protected Bitmap loadBitmap(int resourceId)
        {
            // Try the base cache's bitmap first, then decode the resource
            Bitmap b = super.create(resourceId);
            if (Bitmaps.isValid(b)) {
                return b;
            }

            Resources r = Globals.getAppContext().getResources();
            b = BitmapFactory.decodeResource(r, resourceId);
            if (Bitmaps.isValid(b)) {
                return b;
            }

            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    };

    public FaceContourPaletteAdapter(Activity activity)
    {
        this(activity, Arrays.asList(ViewType.values()));
    }

    public FaceContourPaletteAdapter(Activity activity, List<? extends HolderTypeFactory.PaletteViewType<PaletteViewHolder>> typeList)
    {
        super(activity, typeList, false);
    }

    public void onBindViewHolder(PaletteViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        // Together with hideNameWhenLast, this decides whether the last row hides its name.
        boolean isLastPosition = position == getItemCount() - 1;
        holder.itemView.setActivated(isItemSelected(position));
        PaletteItem item = getItem3(position);

        boolean hasProductInfo = item.getPalette().hasProductInfo() || item.getPalette().hasPurchaseInfo() || item.getPalette().hasSampleInfo();
        // In consultation mode, product info only counts when the current brand allows product
        // detail; otherwise any product, purchase or sample info counts.
        boolean hideNameWhenLast = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()
                ? hasProductInfo & ConsultationModeUnit.getCurrentBrand().isProductDetailAllowed()
                : hasProductInfo;

        holder.setName(getTitle(item));
        // This call runs second, so the description is the text the name view keeps.
        holder.setName(getDescription(item));
        // For example, a row with a description is VISIBLE unless it is last and hideNameWhenLast
        // holds; a row with no description is GONE.
        holder.setNameVisibility(!TextUtils.isEmpty(getDescription(item)) && (!isLastPosition || !hideNameWhenLast) ? View.VISIBLE : View.GONE);

        if (item.type == ViewType.SUB_PALETTE) {
            List<Integer> list = item.getPalette().getMarkerIndexes();
            List<ColorPrimitive> subItems = new ArrayList<>();
            // Without marker indexes, the row shows all sub items. With them, it shows only the
            // listed positions in list order and updates marker slot i for the i-th index; for
            // example, indexes [2, 0] show sub item 2 and then sub item 0.
            if (CollectionUtils.isEmpty(list))
                subItems = item.getSubItems();
            else {
                for (int i = 0; i < list.size(); i++) {
                    int index = list.get(i);
                    ColorPrimitive primitive = item.getSubItems().get(index);
                    subItems.add(primitive);
                    holder.updateMarker(i, item, index);
                }
            }
            holder.bindSubPalette(subItems);

            // This finds the first row with this palette id, which setItems makes the header, so
            // the first sub row after it gets offset 1.
            int paletteIndex = indexOfPalette(item.getPalette().getPaletteId());
            SkuUnit.Palette palette = item.getPalette();
            String localizedTitle = SkuManager2.getInstance().getPaletteTitle(palette.getSkuId(), palette.getPaletteId(), SkuUnit.isSkuInWhiteList(palette.getSkuId()));
            // Uses the palette description when no localized title exists.
            if (android.text.TextUtils.isEmpty(localizedTitle)) {
                localizedTitle = SkuManager2.getInstance().getPaletteDescription(palette.getSkuId(), palette.getPaletteId(), SkuUnit.isSkuInWhiteList(palette.getSkuId()));
            }
            // The label is the colour count, then the sub-palette string, then the row's offset
            // from its header; for example, 2 colours at offset 1 gives "2", the string, then "1".
            String label = subItems.size()+ Globals.getAppContext().getString(R.string.accessibility_sub_palette)+(position - paletteIndex);
            holder.itemView.setContentDescription(localizedTitle + " " + label + Globals.getAppContext().getString(R.string.accessibility_button));
        }
    }

    @Override
    public void setItems(final Iterable<SkuUnit.Palette> palettes)
    {
        List<PaletteItem> items = new ArrayList<>();
        Collection<String> paletteIds = new ArrayList<>();

        // The default item always sits at position 0.
        items.add(defaultItem);

        // paletteIds remembers ids across the whole input, so a header is added only the first
        // time an id appears, even when repeats are not adjacent. Every palette still gets its own
        // createItem row; for example, A, A, B gives default, A header, A row, A row, B header, B
        // row.
        for (SkuUnit.Palette palette : palettes) {
            if (!paletteIds.contains(palette.getPaletteId())) {
                items.add(new PaletteItem(palette, ViewType.PALETTE));
                paletteIds.add(palette.getPaletteId());
            }
            items.add(createItem(palette));
        }

        replaceItems(items);
    }

    @Override
    public int getItemViewType(int position)
    {
        // The default row is always NONE, whatever its item's type.
        if (isDefaultItemAt(position)) {
            return ViewType.NONE.ordinal();
        }

        PaletteItem item = getItem3(position);
        // The ordinal is the view type id, which lines up with ViewType.values() as the
        // one-argument constructor passes it.
        return item.type.ordinal();
    }

    @Override
    protected PaletteItem createItem(SkuUnit.Palette palette)
    {
        // Compares by identity against the NONE constant; any other palette becomes a sub-palette
        // row.
        if (palette == SkuUnit.Palette.NONE) {
            return new PaletteItem(palette, ViewType.NONE);
        } else {
            return new PaletteItem(palette, ViewType.SUB_PALETTE);
        }
    }

    public static String getTitle(ColorAdapter.ColorItem item)
    {
        SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString();
        String skuId = item.getPalette().getSkuId();
        String paletteId = item.getPalette().getId();

        return SkuManager2.getInstance().getPatternTitle(skuId, paletteId, SkuUnit.isSkuInWhiteList(skuId));
    }

    public static String getDescription(ColorAdapter.ColorItem item)
    {
        SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString();
        String skuId = item.getPalette().getSkuId();
        String paletteId = item.getPalette().getId();

        return SkuManager2.getInstance().getPaletteDescription(skuId, paletteId, SkuUnit.isSkuInWhiteList(skuId));
    }

    public int indexOfPalette(final String paletteId)
    {
        // Returns the position of the first item whose palette id equals paletteId, or -1 if none
        // does; indexOf finds that same item again.
        for (final PaletteItem item : items) {
            if (item.getPalette().getPaletteId().equals(paletteId)) {
                return items.indexOf(item);
            }
        }

        return -1;
    }

    /** Whether a sub-palette row is in the list. */
    boolean isShowingSubPalette()
    {
        // Scans the rows and returns true as soon as any row is a sub-palette row.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem3(i).type == ViewType.SUB_PALETTE) {
                return true;
            }
        }
        return false;
    }

    void updateSubPalette(List<ColorPrimitive> subItems, String paletteId)
    {
        // Every sub-palette row with this id gets the same list object. paletteId must be
        // non-null, since equals is called on it.
        for (int i = 0; i < getItemCount(); i++) {
            PaletteItem item = getItem3(i);
            if (item.type == ViewType.SUB_PALETTE && paletteId.equals(item.getPalette().getPaletteId()))
                item.setSubItems(subItems);
        }

        // Refreshes all rows even when no item matched.
        notifyItemsChanged();
    }

    @Override
    public List<SkuUnit.Pattern2> queryTextures(SkuUnit skuUnit)
    {
        // Returns an empty list when only default rows exist.
        int index = indexOfFirstNonDefault();
        if (index == -1) {
            return Collections.emptyList();
        }

        List<SkuUnit.Pattern2> patterns = new ArrayList<>();

        // Highlight SKUs query the highlight position and all others the contour position;
        // loadIndex adds the combined contour and highlight position to the query.
        int paletteIndex = (skuUnit.getSubTypes().contains(ItemSubType.HIGHLIGHT)? TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR).getValue();
        int loadIndex = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);

        PaletteItem item = getItem3(index);
        List<Integer> patternIndexes = Arrays.asList(paletteIndex, loadIndex);
        List<String> texturesName = PanelDataCenter.queryPatternNames(((YMKPrimitiveData.PalettePrimitive) item.getPalette().getPrimitiveData()).getData(), item.getPalette().getKey(), patternIndexes, null).getNames();
        if (!CollectionUtils.isEmpty(texturesName)) {
            for (String textureName : texturesName) {
                patterns.add(new SkuUnit.Pattern2(skuUnit.getSkuMetadata(), textureName));
            }
        }

        // Falls back to the SKU's default patterns when no names came back.
        return patterns.isEmpty()? skuUnit.getDefaultPatterns() : patterns;
    }

    /**
     * Three row kinds, each inflating its own layout into a PaletteViewHolder. Their order matters
     * because getItemViewType returns ordinals as the view type ids.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<PaletteViewHolder>
    {
        NONE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_face_contour_none, parent, false);
                return new PaletteViewHolder(view);
            }
        },
        PALETTE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_face_contour, parent, false);
                return new PaletteViewHolder(view);
            }
        },
        SUB_PALETTE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_face_contour_sub_palette, parent, false);
                return new PaletteViewHolder(view);
            }
        };
    }
}
