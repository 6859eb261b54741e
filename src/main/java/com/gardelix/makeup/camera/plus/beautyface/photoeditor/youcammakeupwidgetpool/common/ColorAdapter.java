/*
 * Shows palette swatches in a list, one row per palette item. onBindViewHolder paints the swatch
 * colours in one of two ways. It uses colours already cached on the item, or, inside a
 * BaseFragmentActivity, it loads them off the main thread and writes them back through
 * applyColors. Each bind then sets the serial number's text and visibility from the
 * consultation-mode settings, and sets the hot icon and the colour-picker adjust marker.
 * Subclasses turn each SkuUnit.Palette into an item through createItem, and setItems, setSkus,
 * setSkuItems, setPalettes and setData all end in setItems and replaceItems. ColorViewHolder finds
 * its views once and null-checks most of them before use.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import w.MultiColorView;
import w.TintableImageView;
import w.TwoColorGradientView;

/**
 * ITEM is the per-row model wrapping a palette, and VH is the holder that draws it; both are
 * nested types defined below.
 */
public abstract class ColorAdapter<ITEM extends ColorAdapter.ColorItem, VH extends ColorAdapter.ColorViewHolder>
        extends BaseItemAdapter<ITEM, VH>
{
    public ColorAdapter(
            final Activity activity,
            final List<? extends HolderTypeFactory.PaletteViewType<VH>> paletteView
    )
    {
        this(activity,paletteView, true);
    }


    public ColorAdapter(
            final Activity activity,
            final List<? extends HolderTypeFactory.PaletteViewType<VH>> paletteView,
            boolean startWithEmpty
    )
    {
        super(activity,paletteView, startWithEmpty);
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position)
    {
        super.onBindViewHolder(holder, position);

        final ITEM item = getItem3(position);

        Activity activity = getActivity();
        // Only a BaseFragmentActivity can take the subscription through addDisposable, so the
        // asynchronous load runs only there; any other activity reads the palette's colours
        // synchronously through the deprecated getColors.
        if (activity instanceof BaseFragmentActivity) {
            // Colours cached on the item by an earlier applyColors are reused here, so rebinding a
            // row whose load has finished does not query again.
            if (! CollectionUtils.isEmpty(item.getColors())) {
                holder.setColors(item.getColors());
            }
            else {
                final BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) activity;
                // The colour source is loaded on YmkDatabase.queryScheduler and the result is
                // delivered on the main thread, because the holder's views may only be touched
                // there. Errors go to RxSchedulers.ERROR_CONSUMER. The row position is captured so
                // that applyColors can check the holder still shows it.
                baseFragmentActivity.addDisposable(
                        item.
                                getPalette().
                                getColorSource().
                                load().
                                subscribeOn(YmkDatabase.queryScheduler).
                                observeOn(AndroidSchedulers.mainThread()).
                                subscribe((final List<YMKPrimitiveData.ColorPrimitive> colors)->applyColors(holder, position, colors), RxSchedulers.ERROR_CONSUMER)
                );
            }
        }
        else {
            List<YMKPrimitiveData.ColorPrimitive> colorPrimitive = getColors(item);
            holder.setColors(colorPrimitive);
        }
        holder.setSerialText(item.getSerialNumber());
        // The serial number is hidden with GONE, so it takes no space, unless
        // shouldShowSerialNumber allows it for this position.
        holder.setSerialVisibility(shouldShowSerialNumber(position) ?  View.VISIBLE :  View.GONE);
        holder.setHotIconVisible(item.getPalette().isHot());

        // The marker shows when ColorPickerHelper reports a picked colour applied for this
        // palette's SKU guid together with this item's key.
        holder.setAdjustMarkerVisible(
                ColorPickerHelper.
                        getInstance().isApplied(
                        getItem3(position).getPalette().getSkuGuid(),
                          getItem3(position).getKey()
                    )
        );
    }


    /**
     * The load finishes after the bind, and by then the holder may have been recycled for another
     * row. The getBoundPosition check drops the result in that case: a load started for position 3
     * is ignored once the holder shows position 7, so colours never land on the wrong row.
     */
    private void applyColors(
            final VH holder,
            final int position,
            final List<YMKPrimitiveData.ColorPrimitive> colorPrimitives) throws Exception
    {
        // Every item, the default key item included, caches and shows its loaded colors.
        if (holder.getBoundPosition() == position)
        {
            // Storing the colours on the item makes the next bind of this position take the
            // synchronous branch in onBindViewHolder.
            getItem3(position).setColors(colorPrimitives);
            holder.setColors(colorPrimitives);
        }
    }


    @Deprecated
    protected List<YMKPrimitiveData.ColorPrimitive> getColors(ITEM item)
    {
        // A new list is returned, so the holder never works on the palette's own list.
        return new java.util.ArrayList<YMKPrimitiveData.ColorPrimitive>(item.getPalette().getColors());
    }


    //region Bind ViewHolder
    //-------------------------------------------------------------------------------------------

    private boolean isSelectable(final int position)
    {
        // Selectable means this is the selected position and its SKU item has a badge, a label or
        // a tag. In consultation mode the current brand must also enable the selected mark;
        // outside it no brand check is made.
        boolean isCurrentItem = position == getSelectedPosition();

        final SkuUnit.SkuItem<?> skuItem = getItem3(position).getSkuItem();

        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            if (isCurrentItem && ConsultationModeUnit.getCurrentBrand().isSelectedMarkEnabled()) {
                if (skuItem.hasBadge() || skuItem.hasLabel() || skuItem.hasTag()) {
                    return true;
                }
            }
        }
        else {
            if (isCurrentItem) {
                if (skuItem.hasBadge() || skuItem.hasLabel() || skuItem.hasTag()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean shouldShowSerialNumber(final int position)
    {
        final boolean selectable = isSelectable(position);

        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled())
        {
            // Only in consultation mode, and only when the brand enables serial numbers, is the
            // number shown, and then only for a row that is not selectable. For example, a
            // selected row with a badge hides its number while the unselected rows show theirs.
            // Outside consultation mode the number is never shown.
            return ConsultationModeUnit.getCurrentBrand().isSerialNumberEnabled() && !selectable;
        }
        else {
            return false;
        }
    }
    //-------------------------------------------------------------------------------------------
    //endregion


    //region Support old APIs
    //-------------------------------------------------------------------------------------------

    @Deprecated
    public void setItems(Iterable<SkuUnit.Palette> items)
    {
        // toItems builds the items and replaceItems installs them. Subclasses may override
        // setItems, as ColorPickerAdapter does to put its default item first.
        replaceItems(toItems(items));
    }

    /**
     * Makes one item per palette through createItem, keeping the input order; an empty input gives
     * an empty list.
     */
    protected final List<ITEM> toItems(Iterable<SkuUnit.Palette> items)
    {
        final List<ITEM> itemList = new ArrayList<>();

        for (SkuUnit.Palette palette : items) {
            itemList.add(createItem(palette));
        }

        return itemList;
    }

    protected abstract ITEM createItem(SkuUnit.Palette palette);

    /** One item per SKU, standing for the SKU's first palette. */
    public void setSkus(java.util.Collection<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata> skus)
    {
        // Each SKU is paired with the default palette id that SkuTemplateUtils gives for its guid.
        // The list goes through setItems so that any override, such as a prepended default item,
        // still applies.
        final List<SkuUnit.Palette> palettes = new ArrayList<>();
        for (com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata sku : skus) {
            palettes.add(new SkuUnit.Palette(sku,
                    com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils.getDefaultPaletteId(sku.getGuid())));
        }
        setItems(palettes);
    }

    /** One item per style, standing for the first palette of the style's SKU; styles without a known SKU are left out. */
    public void setSkuItems(List<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuStyle> styles)
    {
        final List<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata> skus = new ArrayList<>();
        for (com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuStyle style : styles) {
            // A style with an empty guid is skipped before any lookup. Otherwise SkuManager2 is
            // asked with the guid and with whether SkuUnit whitelists it, and a null answer drops
            // the style.
            final com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata sku =
                    android.text.TextUtils.isEmpty(style.getGuid()) ? null
                            : com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2.getInstance()
                                    .getSku(style.getGuid(), SkuUnit.isWhiteListed(style.getGuid()));
            if (sku != null) {
                skus.add(sku);
            }
        }
        setSkus(skus);
    }

    /** Selects exactly the given positions (several at once) and redraws the changed rows. */
    public void setSelections(List<Integer> positions)
    {
        setSelectedPositions(positions);
    }

    protected List<ITEM> createItems(Iterable<SkuUnit.Palette> items)
    {
        return toItems(items);
    }

    /**
     * The items are installed as given, without toItems or any setItems override, so a subclass's
     * default item is not added here.
     */
    public void updateItems(List<ITEM> items)
    {
        replaceItems(items);
    }

    /** True when the position holds an item standing for a real palette (not the "none" item). */
    public boolean isColorItem(int position)
    {
        // An invalid position gives false before getItem3 is reached, so out-of-range lookups do
        // not happen here.
        if (!isValidPosition(position)) {
            return false;
        }
        SkuUnit.Palette palette = getItem3(position).getPalette();
        return palette != null && palette != SkuUnit.Palette.NONE;
    }

    /**
     * Only stored and read by the two accessors below; nothing else in this class uses it.
     */
    private int orientation;

    public void setPalettes(List<SkuUnit.Palette> palettes)
    {
        setItems(palettes);
    }

    public void setData(List<SkuUnit.Palette> palettes)
    {
        setItems(palettes);
    }

    /** Layout orientation (brand index) the holders bind with. */
    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
    }

    public int getOrientation()
    {
        return orientation;
    }

    /** Position of the first item of this SKU, -1 when none. */
    public int findPosition(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata sku)
    {
        // A null SKU gives -1 without calling indexOfSku.
        return sku == null ? -1 : indexOfSku(sku.getGuid());
    }

    public int getPaletteIndex(SkuUnit.Palette palette)
    {
        return indexOf(palette);
    }

    /** Position of the item standing for this palette, -1 when none. */
    public int indexOf(SkuUnit.Palette palette)
    {
        // A null palette skips the loop and gives -1. Items are matched by palette guid, not by
        // instance, so a different Palette object with the same guid matches; the first match
        // wins, and items without a palette are passed over.
        for (int i = 0; palette != null && i < getItemCount(); i++) {
            SkuUnit.Palette itemPalette = getItem3(i).getPalette();
            if (itemPalette != null && palette.getGuid().equals(itemPalette.getGuid())) {
                return i;
            }
        }
        return -1;
    }
    //-------------------------------------------------------------------------------------------
    //endregion



    public static class ColorViewHolder extends BaseItemAdapter.BaseViewHolder
    {
        protected final MultiColorView             colorView;
        private final TintableImageView maskImage;
        private final View              hotIconView;
        private final TextView                     serialText;
        private final TwoColorGradientView gradientView;
        private final TintableImageView noneImage;
        private final View adjustMarkerView;
        private final View glossMaskView;

        /**
         * The one-argument constructor passes enableRTL as true.
         */
        public ColorViewHolder(View root)
        {
            this(root, true);
        }

        public ColorViewHolder(View root, boolean enableRTL)
        {
            super(root, enableRTL);
            // Follow the display rotation: 1 is 90 degrees, 3 is 270 degrees
            if (1 == DeviceOrientation.getDisplayRotation()) {
                root.setRotation(90f);
            }
            else if (3 == DeviceOrientation.getDisplayRotation()) {
                root.setRotation(270f);
            }
            else {
                root.setRotation(0f);
            }

            // Views are looked up once per holder; most setters below check their view for null
            // before using it.
            this.colorView = (MultiColorView)     findView(R.id.colorItemColor);
            this.maskImage = (TintableImageView)  findView(R.id.colorItemMask);
            this.hotIconView = findView(R.id.colorItemHotIcon);
            this.serialText = (TextView) findView(R.id.colorItemSerialNumber);
            this.gradientView = (TwoColorGradientView) findView(R.id.colorItemGradientColor);
            this.noneImage = (TintableImageView) findView(R.id.btn_livecam_none);
            this.glossMaskView = findView(R.id.colorGlossMask);
            this.adjustMarkerView = findView(R.id.colorPickerAdjustMarker);
        }



        public final void setMaskBitmap(Bitmap bitmap)
        {
            if (maskImage != null)
            {
                // The bitmap is wrapped with the view's Resources so the drawable gets the display
                // density, then it goes through setMaskDrawable, which re-applies the tint.
                setMaskDrawable(new BitmapDrawable(maskImage.getContext().getResources(), bitmap));
            }
        }

        public final void setMaskDrawable(Drawable drawable)
        {
            if (maskImage != null)
            {
                maskImage.setImageDrawable(drawable);
                maskImage.refreshTint();
            }
        }

        public final void setMaskBitmapTinted(Bitmap bitmap, int color)
        {
            if (maskImage != null)
            {
                maskImage.setImageBitmap(bitmap);
                // The colour is used for every view state, because ColorStateList.valueOf makes a
                // single-colour list.
                maskImage.setColorFilter(ColorStateList.valueOf(color));
            }
        }


        public final void setGlossBitmap(Bitmap bitmap)
        {
            if (glossMaskView != null)
            {
                // The gloss appears only once a bitmap is set, and stays visible until hideGloss.
                glossMaskView.setBackground(new BitmapDrawable(glossMaskView.getContext().getResources(), bitmap));
                glossMaskView.setVisibility(View.VISIBLE);
            }
        }

        public final void hideGloss()
        {
            if (glossMaskView != null)
            {
                glossMaskView.setVisibility(View.GONE);
            }
        }

        public void setColors(List<YMKPrimitiveData.ColorPrimitive> colors)
        {
            if (colorView == null)
            {
                return;
            }

            // The colour count picks the layout. One colour fills the background and also
            // re-colours the serial text; two, three (passed with 0.8f) and four colours go to
            // MultiColorView. Zero or more than four colours leave a transparent background. The
            // serial colour is updated only in the single-colour case.
            switch(colors.size())
            {
                case 1:
                    YMKPrimitiveData.ColorPrimitive one = colors.get(0);

                    updateSerialColor(one);
                    colorView.setBackgroundColor(one.getColor());
                    break;

                case 2:
                    YMKPrimitiveData.ColorPrimitive first = colors.get(0);
                    YMKPrimitiveData.ColorPrimitive second = colors.get(1);
                    colorView.setColors(
                            first.getColor(),
                            second.getColor()
                    );
                    break;

                case 3:
                    YMKPrimitiveData.ColorPrimitive top  = colors.get(0);
                    YMKPrimitiveData.ColorPrimitive mid  = colors.get(1);
                    YMKPrimitiveData.ColorPrimitive down  = colors.get(2);
                    colorView.setColors(
                            top.getColor(),
                            mid.getColor(),
                            down.getColor(),
                            0.8f
                    );
                    break;

                case 4:
                    YMKPrimitiveData.ColorPrimitive topLeft  = colors.get(0);
                    YMKPrimitiveData.ColorPrimitive topRight = colors.get(1);
                    YMKPrimitiveData.ColorPrimitive downLeft = colors.get(2);
                    YMKPrimitiveData.ColorPrimitive downRight= colors.get(3);
                    colorView.setColors(
                            topLeft.getColor(),
                            topRight.getColor(),
                            downLeft.getColor(),
                            downRight.getColor()
                    );
                    break;

                default:
                    colorView.setBackgroundColor(0x00000000);
            }
        }

        protected void updateSerialColor(final YMKPrimitiveData.ColorPrimitive colors)
        {
            if (serialText == null)
            {
                return;
            }

            int textColor;
            // Near-white colours, with every channel at least 0xE6 (230), get grey 0x8A text so
            // the number stays readable. For example, RGB(240, 235, 250) gives grey, while
            // RGB(240, 200, 250) fails the green test and gets getSerialDefaultColor. A null
            // colour also gets the default.
            if (colors!= null && colors.getRed() >= 0xE6 && colors.getGreen() >= 0xE6 && colors.getBlue() >=0xE6)
            {
               textColor = Color.rgb(0x8A, 0x8A, 0x8A);
            }
            else
            {
               textColor = getSerialDefaultColor();
            }

            serialText.setTextColor(textColor);
        }

        /**
         * Subclasses override this to change the text colour used on colours that are not light.
         */
        protected int getSerialDefaultColor()
        {
            return Color.WHITE;
        }

        protected final void setHotIconVisible(boolean isVisible)
        {
            if (hotIconView != null)
                hotIconView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        /** Shows or hides (View.VISIBLE / View.GONE) the serial number that marks a selectable item. */
        public final void isSelectable(int visibility)
        {
            if (serialText != null) {
                serialText.setVisibility(visibility);
            }
        }

        /** Shows the hot icon at the given size in pixels. */
        public final void shouldShowHotIcon(int sizePx)
        {
            // When the view has layout params, both width and height are set to sizePx and a
            // re-layout is requested. The icon is shown either way, and the new size stays after a
            // later hide.
            if (hotIconView != null && hotIconView.getLayoutParams() != null)
            {
                hotIconView.getLayoutParams().width = sizePx;
                hotIconView.getLayoutParams().height = sizePx;
                hotIconView.requestLayout();
            }
            setHotIconVisible(true);
        }

        /** The palette's two-color gradient (same as bindGradient). */
        public void bindPalette(SkuUnit.Palette palette)
        {
            bindGradient(palette);
        }

        /** The image at the path in the row's thumbnail view, when the layout has one. */
        public void createItem(SkuUnit.Palette palette)
        {
            // Only binds the palette's gradient through bindPalette.
            bindPalette(palette);
        }

        public void setPalette(SkuUnit.Palette palette)
        {
            bindPalette(palette);
        }

        public void setThumbnail(String path)
        {
            final android.widget.ImageView thumbnail = findView(R.id.thumbnail);
            // A null or empty path, or a layout without R.id.thumbnail, leaves the view unchanged.
            // Otherwise Glide loads the path into the view.
            if (thumbnail != null && path != null && !path.isEmpty())
            {
                com.bumptech.glide.Glide.with(thumbnail).load(path).into(thumbnail);
            }
        }

        final void setSerialText(String serialNumber)
        {
            // The literal text "null", in any letter case, is treated as missing, so the previous
            // serial text is kept.
            if (serialText == null || "null".equalsIgnoreCase(serialNumber))
            {
                return;
            }

            serialText.setText(serialNumber);
        }

        public final void setSerialVisibility(int visibility)
        {
            if (serialText != null)
                serialText.setVisibility(visibility);
        }

        public final void setSerialTextSize(int textSizePx)
        {
            if (serialText != null)
            {
                // The size is taken as raw pixels, not scaled pixels.
                serialText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            }
        }

        public final void setSerialTypeface(Typeface typeface)
        {
            if (serialText != null)
            {
                serialText.setTypeface(typeface);
            }
        }

        void setGradientColors (int leftColor, int rightColor)
        {
            // This setter and setGradientVisible use the gradient view without a null check, so
            // any layout bound through bindGradient must contain R.id.colorItemGradientColor.
            gradientView.setColors(leftColor, rightColor);
        }

        void setGradientVisible (boolean visible)
        {
            // The view is hidden as INVISIBLE, so it keeps its space in the layout.
            gradientView.setVisibility( visible ? View.VISIBLE : View.INVISIBLE);
        }

        public void bindGradient(SkuUnit.Palette palette)
        {
            // With fewer than two colours the gradient is hidden. With two or more, it is shown
            // only when PanelDataCenter has a lipstick style for the palette guid that is not
            // single-colour, and then runs from the first colour to the second; any further
            // colours are ignored.
            if ( palette.getColors().size() < 2)
            {
                setGradientVisible(false);
            }
            else
            {
                YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(palette.getGuid());
                if( style != null && !style.getStyle().isSingleColor())
                {
                    setGradientColors(palette.getColors().get(0).getColor(), palette.getColors().get(1).getColor());
                    setGradientVisible(true);
                }
                else
                {
                    setGradientVisible(false);
                }
            }
        }

        public void setNoneTint(int color)
        {
            if (noneImage != null)
            {
                ColorStateList colorStateList = ColorStateList.valueOf(color);
                // Tints the "none" image with one colour for every state.
                noneImage.setColorFilter(colorStateList);
            }
        }

        void setAdjustMarkerVisible(boolean visible)
        {
            if (adjustMarkerView != null)
                adjustMarkerView.setVisibility( visible ? View.VISIBLE : View.GONE);
        }
    }



    /**
     * Wraps a palette. getGuid and getId both give the palette guid, and the SKU accessors give
     * null when there is no palette.
     */
    public static class ColorItem extends BaseItemAdapter.BaseItem
    {
        public ColorItem(SkuUnit.Palette palette)
        {
            super(palette);
        }

        public String getGuid()
        {
            return getPaletteGuid();
        }

        public String getId()
        {
            return getPaletteGuid();
        }

        public String getSkuId()
        {
            return getPalette() != null ? getPalette().getSkuId() : null;
        }

        public com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata getSkuMetadata()
        {
            return getPalette() != null ? getPalette().getSkuMetadata() : null;
        }

        public List<YMKPrimitiveData.ColorPrimitive> getPrimitives()
        {
            return getColors();
        }

        /** The item's name, "" when it has none. */
        public String getDescription()
        {
            return getName() != null ? getName() : "";
        }

        /** Shows this one colour for the item, e.g. the one picked with the colour picker. */
        public void setPrimitive(YMKPrimitiveData.ColorPrimitive primitive)
        {
            // A non-null colour becomes a one-element immutable list; null is passed to setColors
            // unchanged.
            setColors(primitive != null ? java.util.Collections.singletonList(primitive) : null);
        }

        public void setCustomColor(YMKPrimitiveData.ColorPrimitive color)
        {
            setPrimitive(color);
        }

        public int getColorCount()
        {
            // Counts the colours held on the item, which may differ from the palette's own colours
            // after setPrimitive.
            return getColors().size();
        }

        /** The palette's colours, read when subscribed; empty for an item without a palette. */
        public io.reactivex.Single<List<YMKPrimitiveData.ColorPrimitive>> getColorsSingle()
        {
            // fromCallable defers the read until subscription, so the list reflects the palette at
            // that moment; a new list is returned each time.
            return io.reactivex.Single.fromCallable(() -> getPalette() != null
                    ? new java.util.ArrayList<YMKPrimitiveData.ColorPrimitive>(getPalette().getColors())
                    : new java.util.ArrayList<YMKPrimitiveData.ColorPrimitive>());
        }
    }
}
