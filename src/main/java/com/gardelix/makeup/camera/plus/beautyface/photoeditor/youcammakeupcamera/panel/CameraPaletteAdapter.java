/*
 * Provides the RecyclerView adapters for the live camera's makeup palette strips. The base class
 * extends ColorPickerAdapter and adds common work to every row bind: it attaches a shared touch
 * listener, marks store products with a hot icon during video consultation, and tracks rows that
 * show colour-picker colours. Each nested subclass reports a row kind through getItemViewType as
 * the ordinal of its own ViewType enum, and the matching enum constant inflates the layout and
 * builds the view holder. The ViewType constants pick layouts from two static flags, and every
 * constructor rewrites those flags from the launching intent. Items come in through setItems, and
 * the SKU subclasses override it to build two-level lists that start with the default item.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Runnables;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ColorUrlResolver;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.LiveEyelashesPaletteAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorPickerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.DeviceOrientation;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye2.TwoColorDrawable;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.lipstick.LipstickPaletteAdapter;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.cache.BitmapCache;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class CameraPaletteAdapter extends ColorPickerAdapter<ColorAdapter.ColorItem, ColorAdapter.ColorViewHolder> {
    /**
     * Static, so it is shared by every adapter instance and read by the ViewType constants when
     * they inflate rows. Each constructor overwrites it, so the adapter built last decides the
     * layout of rows created after that.
     */
    private static boolean videoLayout;
    /**
     * Set by each constructor from the launching intent. When true it also forces videoLayout to
     * true, and the hair-dye COLOR and TWO_COLORS rows use it to choose their large layouts.
     */
    private static boolean largeLayout;
    /**
     * Never null. setUpdateCallback maps null to a no-op, so setItems can run it without a check.
     */
    private Runnable updateCallback = Runnables.doNothing();
    /**
     * True when the camera was started through an intent. Each bind then tints the "none" item
     * white.
     */
    private boolean fromIntent;
    private View.OnTouchListener touchListener;
    /**
     * Starts as an empty map and is never set to null, so the containsKey check in
     * onBindViewHolder works before updateProducts is first called.
     */
    private Map<String, QueryProductBySkuResponse> products = Collections.emptyMap();

    /** Whether this adapter shows a look's "perfect result" palettes (eye shadow or face contour). */
    boolean isPerfectResultMode() {
        // Decided by the runtime class. Both named adapters are final nested classes, so only
        // their instances answer true.
        return this instanceof EyeShadowPerfectPaletteAdapter || this instanceof FaceContourPerfectPaletteAdapter;
    }

    /** The patterns of the selected palette (see queryTextures). */
    public List<SkuUnit.Pattern2> getPatterns(SkuUnit skuUnit) {
        // Gives the same result as getDefaultPatterns, because both delegate to queryTextures. A
        // subclass override of queryTextures therefore changes both methods.
        return queryTextures(skuUnit);
    }

    /** The patterns the selected palette offers by default (see queryTextures). */
    public List<SkuUnit.Pattern2> getDefaultPatterns(SkuUnit skuUnit) {
        // Identical to getPatterns. The face-contour overrides of queryTextures already fall back
        // to the SKU's default patterns when the selected palette has no matching pattern ids.
        return queryTextures(skuUnit);
    }

    /** Whether the row shows one colour of a SKU palette rather than the palette itself. */
    boolean isSubItem(int position) {
        // Only the two SKU item classes can count as sub items. An item of any other class,
        // including items from the non-SKU adapters, gives false.
        ColorAdapter.ColorItem item = getItem3(position);
        // For eye shadow, every type other than NONE and PALETTE (that is, SUB_PALETTE_COLOR_1 to
        // SUB_PALETTE_COLOR_5) counts as a sub item. A palette with an unsupported colour count is
        // typed NONE, so it does not count.
        if (item instanceof EyeShadowSkuPaletteAdapter.EyeShadowSkuItem) {
            EyeShadowSkuPaletteAdapter.ViewType type = ((EyeShadowSkuPaletteAdapter.EyeShadowSkuItem) item).viewType;
            return type != EyeShadowSkuPaletteAdapter.ViewType.NONE && type != EyeShadowSkuPaletteAdapter.ViewType.PALETTE;
        }
        // Face contour has a single sub-row type, SUB_PALETTE. PALETTE header rows give false.
        return item instanceof FaceContourSkuPaletteAdapter.FaceContourSkuItem
                && ((FaceContourSkuPaletteAdapter.FaceContourSkuItem) item).viewType == FaceContourSkuPaletteAdapter.ViewType.SUB_PALETTE;
    }

    /** The item shows colours picked with the colour picker. */
    boolean isDirty(int position) {
        // The bounds check lets callers pass NO_POSITION (-1) or a stale position and get false
        // instead of a failure from getItem3.
        if (position < 0 || position >= getItemCount()) {
            return false;
        }
        // An item without a palette never counts as dirty.
        SkuUnit.Palette palette = getItem3(position).getPalette();
        // The lookup is keyed by the palette's SKU guid and its id in the shared ColorPickerHelper
        // singleton, so the answer depends on global picker state, not on this adapter.
        return palette != null && ColorPickerHelper.getInstance().isApplied(palette.getSkuGuid(), palette.getId());
    }

    /** Puts every item that shows picked colours back to its palette's own colours. */
    void resetColors() {
        // Walks every position. Only dirty rows are reset and refreshed one by one, so clean rows
        // are not rebound.
        for (int i = 0; i < getItemCount(); i++) {
            if (isDirty(i)) {
                SkuUnit.Palette palette = getItem3(i).getPalette();
                // Records the reset in ColorPickerHelper under the same SKU guid and palette id
                // that isDirty reads.
                ColorPickerHelper.getInstance().markReset(palette.getSkuGuid(), palette.getId());
                notifyItemChanged(i);
            }
        }
    }

    /** Whether this adapter shows the palettes of a SKU (eye shadow or face contour). */
    boolean isSkuMode() {
        return this instanceof EyeShadowSkuPaletteAdapter || this instanceof FaceContourSkuPaletteAdapter;
    }

    /**
     * The list of ViewType constants goes to the superclass. Each subclass's getItemViewType
     * returns an ordinal into that list, and the superclass uses it to create the matching holder.
     */
    CameraPaletteAdapter(Activity activity, List<? extends HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder>> list, boolean videoConsultationUnit) {
        super(activity, list);
        largeLayout = CameraCtrl.isLargeLayout(activity.getIntent());
        // Video layout is used in a video consultation unit, in any global video consultation, or
        // in the large layout. For example, a large-layout launch with no consultation sets both
        // flags to true.
        videoLayout = videoConsultationUnit || VideoConsultationUtility.isVideoConsultation() || largeLayout;
        // Read once from the activity's intent at construction and kept for the adapter's
        // lifetime.
        fromIntent = CameraCtrl.isLaunchedFromIntent(activity.getIntent());
    }

    /**
     * Returns the stored callback, which is never null, so callers such as
     * LiveCallbackPaletteAdapter can run it directly.
     */
    public Runnable getUpdateCallback() {
        return updateCallback;
    }

    /**
     * Stores into the same single field as setUpdateCallback. Whichever of the two is called last
     * wins.
     */
    void setOnRestoreListener(Runnable runnable) {
        setUpdateCallback(runnable);
    }

    void setUpdateCallback(Runnable runnable) {
        // Null becomes the Guava no-op runnable, so run() never has to be guarded.
        updateCallback = runnable == null ? Runnables.doNothing() : runnable;
    }

    @Override
    public void setItems(Iterable<SkuUnit.Palette> iterable) {
        // The superclass replaces the items first, so the callback below sees the new list.
        super.setItems(iterable);
        // Only the base path runs the callback. The SKU, hair and colour subclasses override
        // setItems with replaceItems and skip it, while LiveCallbackPaletteAdapter runs it itself.
        updateCallback.run();
    }

    @Override
    protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
        // Base rows are plain ColorItems. Subclasses override this to attach a row kind or live
        // effect colours.
        return new ColorAdapter.ColorItem(palette);
    }

    /** Given to every item view; it may consume a touch before the item is picked. */
    void setTouchListener(View.OnTouchListener listener) {
        // A null listener clears the touch handling on the next bind, because onBindViewHolder
        // passes the field straight to setOnTouchListener.
        touchListener = listener;
        // Rebinds every row so views that are already bound pick up the new listener, not only
        // views bound later.
        notifyItemsChanged();
    }

    /** A palette, not the leading "none" item, is selected. */
    boolean isPaletteSelected() {
        // Both conditions are needed: with no selection, getSelectedPosition would not name a real
        // row to test.
        return hasSelection() && !isDefaultItemAt(getSelectedPosition());
    }

    /**
     * Compares the given palette's getId with each item's getPaletteGuid. A linear scan returns
     * the first match. In the SKU adapters that first match is the PALETTE header, because
     * setItems places the header before its sub rows.
     */
    public int indexOf(SkuUnit.Palette palette) {
        for (int i = 0; i < getItemCount(); i++) {
            // The unit's palette and the listed one are separate instances of the same palette.
            if (palette != null && palette.getId().equals(getItem3(i).getPaletteGuid())) {
                return i;
            }
        }
        // Also returned for a null palette, because the null check sits inside the loop condition.
        return NO_POSITION;
    }

    /**
     * A null or empty guid never matches, so the method returns NO_POSITION after the scan.
     */
    int indexOf(String paletteGuid) {
        for (int i = 0; i < getItemCount(); i++) {
            if (!TextUtils.isEmpty(paletteGuid) && paletteGuid.equals(getItem3(i).getPaletteGuid())) {
                return i;
            }
        }
        return NO_POSITION;
    }

    /** Products of the consultation's store by SKU id; items with a product show the hot icon. */
    void updateProducts(Map<String, QueryProductBySkuResponse> products) {
        // Null is replaced by an empty map, keeping the field non-null for containsKey during
        // binding.
        this.products = products != null ? products : Collections.<String, QueryProductBySkuResponse>emptyMap();
        // Rebinds all rows so the hot icons follow the new product set.
        notifyItemsChanged();
    }

    @Override
    public void onBindViewHolder(ColorAdapter.ColorViewHolder colorViewHolder, int i) {
        // The superclass binds first, so the settings below override whatever it set on the
        // holder.
        super.onBindViewHolder(colorViewHolder, i);
        colorViewHolder.itemView.setOnTouchListener(touchListener);
        // The selectable marker and bold serial typeface appear only in a video consultation.
        // Otherwise the marker is hidden with GONE, so it takes no space.
        if (VideoConsultationUtility.isVideoConsultation()) {
            final SkuUnit.Palette palette = getItem3(i).getPalette();
            // A row gets the hot icon when its palette id is a key of the products map, for
            // example a palette whose id was returned by the store's SKU query.
            if (palette != null && products.containsKey(palette.getId())) {
                colorViewHolder.shouldShowHotIcon(ResourceUtils.getDimensionPixelSize(R.dimen.t9dp));
            }
            colorViewHolder.isSelectable(View.VISIBLE);
            colorViewHolder.setSerialTypeface(Typeface.DEFAULT_BOLD);
        } else {
            colorViewHolder.isSelectable(View.GONE);
        }
        // The default row's tint turns white only for intent launches. Other launches keep the
        // tint the superclass sets.
        if (fromIntent)
            colorViewHolder.setNoneTint(ResourceUtils.getColor(R.color.white));
    }

    /**
     * Face-contour palettes of one SKU, laid out in two levels. Each distinct palette guid gets a
     * PALETTE header, followed by one SUB_PALETTE row per palette with that guid, all after a
     * leading default item.
     */
    static final class FaceContourSkuPaletteAdapter extends CameraPaletteAdapter {

        @Override
        protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
            // Any palette turned into an item through the superclass path becomes a SUB_PALETTE
            // row.
            return createSubPaletteItem(palette);
        }

        FaceContourSkuPaletteAdapter(Activity activity, boolean videoConsultationUnit) {
            // Registers NONE, PALETTE and SUB_PALETTE, whose ordinals getItemViewType returns.
            super(activity, Arrays.asList(ViewType.values()), videoConsultationUnit);
        }

        /**
         * Builds the list by hand and does not run the update callback.
         */
        @Override
        public void setItems(Iterable<SkuUnit.Palette> iterable) {
            // The raw list and collection hold items and guids. The collection is a list, so each
            // guid check is a linear scan.
            List list = new ArrayList();
            Collection collection = new ArrayList();
            // The default item always takes position 0, ahead of all headers.
            list.add(defaultItem);
            SkuUnit.Palette palette;
            // The for-update clause adds a palette's sub row after the loop body. A header is
            // therefore inserted just before the first sub row of a new guid. For example,
            // palettes A1, B1, A2 (guids A, B, A) give [default, PALETTE A, SUB A1, PALETTE B, SUB
            // B1, SUB A2].
            for (Iterator iterator = iterable.iterator(); iterator
                    .hasNext(); list.add(createSubPaletteItem(palette))) {
                palette = (SkuUnit.Palette) iterator.next();
                if (!collection.contains(palette.getPaletteGuid())) {
                    list.add(new FaceContourSkuPaletteAdapter.FaceContourSkuItem(palette,
                            ViewType.PALETTE));
                    collection.add(palette.getPaletteGuid());
                }
            }

            // Replaces all items in one step with the built list.
            replaceItems(list);
        }

        protected FaceContourSkuPaletteAdapter.FaceContourSkuItem createSubPaletteItem(SkuUnit.Palette palette) {
            return new FaceContourSkuPaletteAdapter.FaceContourSkuItem(palette, ViewType.SUB_PALETTE);
        }

        @Override
        public int getItemViewType(int position) {
            // A position that isDefaultItemAt reports true for uses the NONE layout; every other item
            // is cast to FaceContourSkuItem, so the list may only contain items of that type
            // there.
            return isDefaultItemAt(position) ? ViewType.NONE.ordinal()
                    : ((FaceContourSkuPaletteAdapter.FaceContourSkuItem) getItem3(position)).viewType
                    .ordinal();
        }

        /**
         * Returns the index of the first item whose palette guid equals the argument, or -1 when
         * none does. Because headers come first, a match is the PALETTE header of that guid.
         */
        int indexOfPalette(String paletteName) {
            Iterator iterator = items.iterator();

            ColorAdapter.ColorItem colorDataUnit;
            do {
                if (!iterator.hasNext()) {
                    return -1;
                }

                colorDataUnit = (ColorAdapter.ColorItem) iterator.next();
            }
            while (!colorDataUnit.getPalette().getPaletteGuid().equals(paletteName));

            // A second scan via indexOf finds the position of the matched item. It finds the same
            // item, because indexOf also stops at the first equal element.
            return items.indexOf(colorDataUnit);
        }

        @Override
        public void onBindViewHolder(ColorAdapter.ColorViewHolder colorViewHolder, int i) {
            super.onBindViewHolder(colorViewHolder, i);
            // Selected means this exact position. It is used below only to hide the title when a
            // hint is shown.
            boolean selectable = i == getSelectedPosition();
            // Activation follows isItemSelected, which the superclass defines independently of the
            // position check above.
            colorViewHolder.itemView.setActivated(isItemSelected(i));
            FaceContourSkuPaletteAdapter.FaceContourSkuItem colorDataUnit =
                    (FaceContourSkuPaletteAdapter.FaceContourSkuItem) getItem3(i);
            // True when the palette is hot, new or on trial. The ternary is the negation of "none
            // of the three".
            boolean showTrialHint = !colorDataUnit
                    .getPalette()
                    .isHot() && !colorDataUnit
                    .getPalette()
                    .isNew() && !colorDataUnit
                    .getPalette()
                    .isTrial()
                                    ? false
                                    : true;
            // In consultation mode the hint is also dropped unless the current brand enables SKU
            // hints. Outside consultation mode the value is kept as it is.
            showTrialHint = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ?
                    showTrialHint & ConsultationModeUnit.getCurrentBrand().isSkuHintEnabled() : showTrialHint;
            FaceContourSkuPaletteAdapter.FaceContourSkuViewHolder holder =
                    (FaceContourSkuPaletteAdapter.FaceContourSkuViewHolder) colorViewHolder;
            // The thumbnail comes from FaceContourPaletteAdapter.getTitle and the row text from
            // getDescription, as those helpers are named.
            holder.setThumbnail(FaceContourPaletteAdapter.getTitle(colorDataUnit));
            holder.setTitle(FaceContourPaletteAdapter.getDescription(colorDataUnit));
            // 8 is View.GONE and 0 is View.VISIBLE. The text is hidden when the description is
            // empty, or when this row is selected and shows a hint. For example, a selected trial
            // palette with a description hides its text.
            holder.setTitleVisibility(
                    TextUtils.isEmpty(
                            FaceContourPaletteAdapter.getDescription(colorDataUnit)) || (
                            selectable && showTrialHint) ? 8 : 0);
            // Only SUB_PALETTE rows show colour swatches. Headers and the default row keep just
            // the thumbnail and text.
            if (colorDataUnit.viewType == ViewType.SUB_PALETTE) {
                List<Integer> subColorIndex = colorDataUnit.getPalette().getExportColorIndexes();
                List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
                // With no export indexes, all colours are shown and no markers are set. Otherwise
                // the colours are picked in export order, for example indexes [2, 0] show colour 2
                // then colour 0, and marker 0 reflects adjustment of colour 2.
                if (CollectionUtils.isEmpty(subColorIndex)) {
                    colors = colorDataUnit.getColors();
                } else {
                    for (int markIndex = 0; markIndex < subColorIndex.size(); ++markIndex) {
                        int indexColor = subColorIndex.get(markIndex);
                        colors.add(colorDataUnit.getColors().get(indexColor));
                        holder.setSubColorMarker(markIndex, colorDataUnit, indexColor);
                    }
                }
                // Rebuilds the holder's chooser with exactly the chosen colours.
                holder.setSubColors(colors);
            }
        }

        /**
         * Finds the pattern ids for the selected item's palette, limited to two pattern positions.
         * The first is HIGHLIGHT when the SKU has the HIGHLIGHT subtype and CONTOUR otherwise. The
         * second is the combined contour-and-highlight position.
         */
        @Override
        public List<SkuUnit.Pattern2> queryTextures(SkuUnit skuUnit) {
            int p = this.getSelectedPosition();
            // With no selection there is no palette to query, so the result is an empty list
            // rather than the defaults.
            if (p == -1) {
                return Collections.emptyList();
            } else {
                List list = new ArrayList();
                int contourType = skuUnit.getItemSubTypes()
                        .contains(ItemSubType.HIGHLIGHT) ? TemplateConsts.PatternPosition.HIGHLIGHT
                        .getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue();
                int shadingType = TemplateConsts.PatternPosition
                        .combine(TemplateConsts.PatternPosition.CONTOUR,
                                TemplateConsts.PatternPosition.HIGHLIGHT);
                List types = Arrays.asList(new Integer[]{contourType, shadingType});

                // The query uses the palette primitive's guid and the palette's pattern guid. The
                // null last argument is passed through to PanelDataCenter unchanged.
                List<String> patterns = (List) PanelDataCenter.getPatternIds(((YMKPrimitiveData.PalettePrimitive) ((ColorAdapter
                                .ColorItem) this
                                .getItem3(p)).getPalette()
                                .getData()).getGuid(), ((ColorAdapter.ColorItem) this.getItem3(p))
                                .getPalette().getPatternGuid(), types, null).getResults();
                // Each id becomes a Pattern2 tied to the SKU's metadata.
                if (!CollectionUtils.isEmpty(patterns)) {
                    Iterator iterator = patterns.iterator();

                    while (iterator.hasNext()) {
                        String pattern = (String) iterator.next();
                        list.add(new SkuUnit.Pattern2(skuUnit.getSkuMetadata(), pattern));
                    }
                }

                // Falls back to the SKU's default patterns when the query gave no ids.
                return list.isEmpty() ? skuUnit.getDefaultPatterns() : list;
            }
        }

        /**
         * Delegates unchanged to updateSubPalette.
         */
        void updateColors(List<YMKPrimitiveData.ColorPrimitive> dataItems, String activePatternId) {
            updateSubPalette(dataItems, activePatternId);
        }

        /**
         * Returns the PALETTE header of the guid, because indexOfPalette stops at the first match
         * and headers precede their sub rows.
         */
        int findPairedPosition(String paletteGuid) {
            return indexOfPalette(paletteGuid);
        }

        /**
         * Sets the given colours on every SUB_PALETTE row whose palette guid equals
         * activePatternId. Headers and rows of other guids keep their colours.
         */
        void updateSubPalette(List<YMKPrimitiveData.ColorPrimitive> dataItems, String activePatternId) {
            for (int index = 0; index < getItemCount(); ++index) {
                FaceContourSkuPaletteAdapter.FaceContourSkuItem item =
                        (FaceContourSkuPaletteAdapter.FaceContourSkuItem) getItem3(index);
                if (item.viewType == ViewType.SUB_PALETTE && activePatternId
                        .equals(item.getPalette().getPaletteGuid())) {
                    item.setColors(dataItems);
                }
            }

            // A full refresh, because several rows anywhere in the list may have changed.
            notifyDataSetChanged();
        }

        /**
         * One holder class serves the NONE, PALETTE and SUB_PALETTE layouts. Fields that look up
         * ids are filled from whichever layout was inflated.
         */
        static class FaceContourSkuViewHolder extends ColorAdapter.ColorViewHolder {
            /**
             * Only two marker ids exist, so setSubColorMarker handles mark indexes 0 and 1.
             */
            private static final List<Integer> markerIds =
                    ImmutableList.of(Integer.valueOf(R.id.colorPickerAdjustMarkerIndex1),
                            Integer.valueOf(R.id.colorPickerAdjustMarkerIndex2));
            private final TextView itemNameView = (TextView) this.findView(R.id.itemName);
            private View multiColorView = this.findView(R.id.paletteMultiColor);
            /**
             * Replaced on every setSubColors call, so it always matches the colours last shown.
             */
            private ColorChooserPanel colorChooser;

            FaceContourSkuViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * An empty title becomes INVISIBLE, which keeps its space. The bind then sets the
             * final visibility through setTitleVisibility.
             */
            void setTitle(CharSequence dataItemTitle) {
                if (TextUtils.isEmpty(dataItemTitle)) {
                    this.itemNameView.setVisibility(View.INVISIBLE);
                } else {
                    this.itemNameView.setVisibility(View.VISIBLE);
                    this.itemNameView.setText(dataItemTitle);
                }

            }

            /**
             * Skips the call when the layout has no item name view.
             */
            void setTitleVisibility(int visibility) {
                if (this.itemNameView != null) {
                    this.itemNameView.setVisibility(visibility);
                }

            }

            /**
             * The marker shows when ColorPickerHelper reports that this colour index of the
             * palette, under its SKU guid and palette guid, was adjusted. Otherwise it is
             * INVISIBLE, keeping its space.
             */
            private void setSubColorMarker(int markIndex, FaceContourSkuPaletteAdapter.FaceContourSkuItem dataItems, int colorIndex) {
                findView(markerIds.get(markIndex)).setVisibility(
                        ColorPickerHelper.getInstance().isAdjusted(dataItems.getPalette().getSkuGuid(), dataItems.getPalette().getPaletteGuid(), colorIndex) ?
                        View.VISIBLE : View.INVISIBLE);
            }

            /**
             * Uses the first N chooser ids, where N is the number of colours. The off and on
             * drawables come from FaceContourPaletteAdapter's shared bitmap cache, and no arrows
             * are used.
             */
            void setSubColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
                this.colorChooser = (new ColorChooserPanel.ColorChooserBuilder(this.multiColorView))
                        .setColors(ColorChooserPanel.colorChooserIds
                                .subList(0, colors.size())).setArrowIds
                                (Collections.emptyList()).setOffDrawable(new BitmapDrawable
                (Globals
                        .getAppContext().getResources(), FaceContourPaletteAdapter.bitmapCache
                        .get(Integer.valueOf(R.drawable.colorbtn_eyeshadow_color))))
                        .setOnDrawable(new BitmapDrawable(Globals.getAppContext().getResources(),
                                (Bitmap) FaceContourPaletteAdapter.bitmapCache
                                        .get(Integer
                                                .valueOf
                                                        (R.drawable.colorbtn_eyeshadow_color_shine)))).enableLabels().build();
                // The multi-colour area is shown whenever sub colours are set.
                if (this.multiColorView != null) {
                    this.multiColorView.setVisibility(View.VISIBLE);
                }

                if (this.colorChooser != null) {
                    this.colorChooser.setColors(colors);
                    // With a single colour, the second chooser and second marker are removed with
                    // GONE, so the row shows one swatch.
                    if (colors.size() == 1) {
                        this.colorChooser.getView().findViewById(R.id.colorChooser2).setVisibility(View.GONE);
                        this.findView(R.id.colorPickerAdjustMarkerIndex2).setVisibility(View.GONE);
                    }
                }
            }

            /**
             * Left empty, so colours reach this holder only through setSubColors.
             */
            @Override
            public void setColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
            }
        }

        /**
         * Ordinals match the row kinds stored in FaceContourSkuItem. Only NONE depends on
         * videoLayout.
         */
        enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new FaceContourSkuViewHolder(layoutInflater
                            .inflate(videoLayout ? R.layout.item_color_none_video :
                                            R.layout
                                                    .item_color_none_camera, parent, false));
                }
            }, PALETTE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    // Inflates with the parent's context instead of the given inflater.
                    View view = LayoutInflater.from(parent.getContext()).inflate(R
                            .layout.item_template_live_face_contour, parent, false);
                    return new FaceContourSkuViewHolder(view);
                }
            }, SUB_PALETTE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R
                            .layout.item_template_face_contour_sub_palette, parent, false);
                    return new FaceContourSkuViewHolder(view);
                }
            }

        }

        /**
         * Carries its row kind from construction, and getItemViewType and the bind read it.
         */
        static class FaceContourSkuItem extends ColorAdapter.ColorItem {

            /**
             * Final, so an item never changes kind. To move a palette between header and sub row,
             * setItems must build new items.
             */
            final ViewType viewType;

            public FaceContourSkuItem(SkuUnit.Palette palette, ViewType viewType) {
                super(palette);
                this.viewType = viewType;
            }
        }
    }

    /**
     * Face-contour palettes of a whole look. Each non-default row shows two colour swatches, and
     * items prefer the colours live in the effect engine.
     */
    static final class FaceContourPerfectPaletteAdapter extends CameraPaletteAdapter {
        FaceContourPerfectPaletteAdapter(Activity activity, boolean videoConsultationUnit) {
            super(activity, Arrays.asList(ViewType.values()), videoConsultationUnit);
        }

        @Override
        protected List<YMKPrimitiveData.ColorPrimitive> getColors(ColorAdapter.ColorItem colorItem) {
            return colorItem.getColors();
        }

        @Override
        protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
            // Every palette becomes a FaceContourPerfectItem.
            return new FaceContourPerfectPaletteAdapter.FaceContourPerfectItem(palette);
        }

        @Override
        public int getItemViewType(int position) {
            // Only two row kinds exist: NONE for the default position and PALETTE for all others.
            return (this.isDefaultItemAt(position) ?
                    FaceContourPerfectPaletteAdapter.ViewType.NONE :
                    FaceContourPerfectPaletteAdapter.ViewType.PALETTE).ordinal();
        }

        /**
         * The same pattern lookup and fallback as FaceContourSkuPaletteAdapter.queryTextures,
         * applied to the selected row.
         */
        @Override
        public List<SkuUnit.Pattern2> queryTextures(SkuUnit skuUnit) {
            int position = this.getSelectedPosition();
            if (position == -1) {
                return Collections.emptyList();
            } else {
                List patterns = new ArrayList();
                int contourType = skuUnit.getItemSubTypes()
                        .contains(ItemSubType.HIGHLIGHT) ? TemplateConsts.PatternPosition.HIGHLIGHT
                        .getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue();
                int shadingType = TemplateConsts.PatternPosition
                        .combine(TemplateConsts.PatternPosition.CONTOUR,
                                TemplateConsts.PatternPosition.HIGHLIGHT);

                List types = Arrays.asList(new Integer[]{contourType, shadingType});
                List<String> tempIds = (List) PanelDataCenter.getPatternIds(((YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) this
                        .getItem3(position)).getPalette().getData()).getGuid(),
                        ((ColorAdapter.ColorItem) this.getItem3
                        (position)).getPalette().getPatternGuid(), types, null).getResults();

                if (!CollectionUtils.isEmpty(tempIds)) {
                    Iterator iterator = tempIds.iterator();

                    while (iterator.hasNext()) {
                        String tempId = (String) iterator.next();
                        patterns.add(new SkuUnit.Pattern2(skuUnit.getSkuMetadata(), tempId));
                    }
                }

                // An empty result from the query falls back to the SKU's default patterns.
                return patterns.isEmpty() ? skuUnit.getDefaultPatterns() : patterns;
            }
        }

        /**
         * NONE follows videoLayout. PALETTE uses the two-colour previewer layout whatever the
         * flags are.
         */
        private enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new FaceContourPerfectViewHolder(layoutInflater.inflate(videoLayout ?
                                    R.layout.item_color_none_video : R.layout.item_color_none_camera,
                            parent, false));
                }
            }, PALETTE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new FaceContourPerfectViewHolder.FaceContourPerfectTwoColorViewHolder(layoutInflater.inflate(R.layout.item_live_palette_color_previewer_two_color, parent, false));
                }
            }

        }

        /**
         * Shows the colours of the live face-contour effect when this item's palette is the one
         * applied.
         */
        static class FaceContourPerfectItem extends ColorAdapter.ColorItem {

            public FaceContourPerfectItem(SkuUnit.Palette paletteUnit) {
                super(paletteUnit);
            }

            @Override
            public List<YMKPrimitiveData.ColorPrimitive> getColors() {
                // The palette guid that EffectManager has applied for FACE_CONTOUR. It may be
                // empty when none is applied.
                String t = EffectManager.getInstance().getPaletteGuid(BeautyMode.FACE_CONTOUR);
                SkuUnit.Palette palette = this.getPalette();
                // The guid comparison ignores case. For example, an applied guid "AB" matches a
                // palette guid "ab".
                if (!TextUtils.isEmpty(t) && palette.getPaletteGuid().equalsIgnoreCase(t)) {
                    List<YMKPrimitiveData.ColorPrimitive> colors = EffectManager.getInstance().getColors(BeautyMode.FACE_CONTOUR);
                    // Live colours are returned as an unmodifiable view. A null or empty live list
                    // falls back to the stored colours.
                    return colors != null && !colors.isEmpty() ?
                            Collections.unmodifiableList(colors) : super.getColors();
                } else {
                    return super.getColors();
                }
            }
        }

        /**
         * The holder for the NONE layout and the base of the two-colour holder.
         */
        static class FaceContourPerfectViewHolder extends ColorAdapter.ColorViewHolder {

            FaceContourPerfectViewHolder(View itemView) {
                super(itemView);
            }

            static final class FaceContourPerfectTwoColorViewHolder extends
                    CameraPaletteAdapter.FaceContourPerfectPaletteAdapter.FaceContourPerfectViewHolder {
                private final ColorChooserPanel colorChooser;

                FaceContourPerfectTwoColorViewHolder(View view) {
                    super(view);
                    // Built once per holder with the first two chooser ids, no arrows, labels on,
                    // and the shared face-contour cache bitmaps as the off and on states.
                    this.colorChooser = (new ColorChooserPanel.ColorChooserBuilder(view)).setColors
                            (ColorChooserPanel.colorChooserIds
                                    .subList(0, 2)).setArrowIds(Collections.emptyList())
                            .enableLabels().setOffDrawable(new BitmapDrawable(Globals.getAppContext()
                                    .getResources(), FaceContourPaletteAdapter.bitmapCache
                                            .get(Integer.valueOf(R.drawable.colorbtn_eyeshadow_color))))
                            .setOnDrawable(new BitmapDrawable(Globals.getAppContext().getResources(),
                                    (Bitmap) FaceContourPaletteAdapter.bitmapCache
                                            .get(Integer.valueOf(R
                                                    .drawable.colorbtn_eyeshadow_color_shine)))).build();
                    // The close icon is made invisible but keeps its space.
                    this.findView(R.id.panel_beautify_template_close_icon)
                            .setVisibility(View.INVISIBLE);
                }

                @Override
                public void setColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
                    // Pushes the colours into the two-slot chooser and makes sure the row is
                    // visible.
                    this.colorChooser.setColors(colors);
                    this.itemView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Eye-shadow palettes of one SKU, in the same two-level shape as the face-contour SKU adapter.
     * Each sub row's layout is picked by how many colours it shows, and the RecyclerView is kept
     * so code can scroll between a header and its sub row.
     */
    static final class EyeShadowSkuPaletteAdapter extends CameraPaletteAdapter {

        /**
         * Held weakly so the adapter does not keep a detached RecyclerView alive; set through the
         * onAttachedToRecyclerView override.
         */
        private WeakReference<RecyclerView> recyclerView;

        /**
         * Palettes built through the superclass path also become sub rows typed by colour count.
         */
        @Override
        protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
            return createSubPaletteItem(palette);
        }

        /**
         * Registers the seven row kinds, from NONE through SUB_PALETTE_COLOR_5.
         */
        EyeShadowSkuPaletteAdapter(Activity activity, boolean videoConsultationUnit) {
            super(activity, Arrays.asList(ViewType.values()), videoConsultationUnit);
        }

        /**
         * The same header-then-sub-row build as the face-contour SKU adapter. For example,
         * palettes A1, A2 of guid A give [default, PALETTE A, SUB A1, SUB A2].
         */
        @Override
        public void setItems(Iterable<SkuUnit.Palette> iterable) {
            List list = new ArrayList();
            Collection collection = new ArrayList();
            list.add(defaultItem);
            SkuUnit.Palette palette;
            for (Iterator iterator = iterable.iterator(); iterator
                    .hasNext(); list.add(createSubPaletteItem(palette))) {
                palette = (SkuUnit.Palette) iterator.next();
                if (!collection.contains(palette.getPaletteGuid())) {
                    list.add(new EyeShadowSkuPaletteAdapter.EyeShadowSkuItem(palette,
                            ViewType.PALETTE));
                    collection.add(palette.getPaletteGuid());
                }
            }

            replaceItems(list);
        }

        /**
         * The count shown is the palette's full colour count when its pattern has no id. Otherwise
         * it is the smaller of the export index count and the colour count. For example, a pattern
         * with 3 export indexes on a 5-colour palette gives 3, so SUB_PALETTE_COLOR_3.
         */
        protected EyeShadowSkuPaletteAdapter.EyeShadowSkuItem createSubPaletteItem(SkuUnit.Palette palette) {
            int colorsCount =
                    TextUtils.isEmpty(palette.getPattern().getId()) ? ((YMKPrimitiveData.PalettePrimitive) palette
                            .getData()).getColorCount() :
                            Math.min(palette.getExportColorIndexes().size(), ((YMKPrimitiveData.PalettePrimitive) palette.getData()).getColorCount());
            // Counts 1 to 5 map to their own layouts. Any other count, such as 0 or 6, gives NONE,
            // which uses the default item's layout and is not treated as a sub item.
            return new EyeShadowSkuPaletteAdapter.EyeShadowSkuItem(palette,
                    colorsCount == 1 ? ViewType.SUB_PALETTE_COLOR_1 :
                            (colorsCount == 2 ? ViewType.SUB_PALETTE_COLOR_2 :
                                    (colorsCount == 3 ? ViewType.SUB_PALETTE_COLOR_3 :
                                            (colorsCount == 4 ? ViewType.SUB_PALETTE_COLOR_4 :
                                                    (colorsCount == 5 ?
                                                            ViewType.SUB_PALETTE_COLOR_5 :
                                                            ViewType.NONE)))));
        }

        @Override
        public int getItemViewType(int position) {
            // Positions the superclass marks as default use NONE. Every other row uses the kind
            // stored in its EyeShadowSkuItem.
            return isDefaultItemAt(position) ? ViewType.NONE.ordinal() : ((EyeShadowSkuPaletteAdapter.EyeShadowSkuItem) getItem3(position)).viewType
                    .ordinal();
        }

        /**
         * Returns the first item whose palette guid equals the argument, which is the PALETTE
         * header. Returns -1 when none matches.
         */
        int indexOfPalette(String paletteName) {
            Iterator iterator = items.iterator();

            ColorAdapter.ColorItem unit;
            do {
                if (!iterator.hasNext()) {
                    return -1;
                }

                unit = (ColorAdapter.ColorItem) iterator.next();
            }
            while (!unit.getPalette().getPaletteGuid().equals(paletteName));

            return items.indexOf(unit);
        }

        /**
         * Delegates unchanged to updateSubPalette.
         */
        void updatePaletteColors(List<YMKPrimitiveData.ColorPrimitive> dataItems, String activePatternId) {
            updateSubPalette(dataItems, activePatternId);
        }

        /**
         * Returns the header position for the guid, as indexOfPalette does.
         */
        int findPairedPosition(String paletteGuid) {
            return indexOfPalette(paletteGuid);
        }

        /**
         * Updates only the colour-count rows whose palette guid equals activePatternId. Headers
         * and NONE-typed rows are skipped, then every row is refreshed.
         */
        void updateSubPalette(List<YMKPrimitiveData.ColorPrimitive> dataItems, String activePatternId) {
            for (int index = 0; index < getItemCount(); ++index) {
                EyeShadowSkuPaletteAdapter.EyeShadowSkuItem dataItem =
                        (EyeShadowSkuPaletteAdapter.EyeShadowSkuItem) this.getItem3(index);
                if (activePatternId.equals(dataItem.getPalette().getPaletteGuid()) && (
                        dataItem.viewType == ViewType.SUB_PALETTE_COLOR_1 ||
                                dataItem.viewType == ViewType.SUB_PALETTE_COLOR_2 ||
                                dataItem.viewType == ViewType.SUB_PALETTE_COLOR_3 ||
                                dataItem.viewType == ViewType.SUB_PALETTE_COLOR_4 ||
                                dataItem.viewType == ViewType.SUB_PALETTE_COLOR_5)) {
                    dataItem.setColors(dataItems);
                }
            }

            this.notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ColorAdapter.ColorViewHolder colorViewHolder, int i) {
            super.onBindViewHolder(colorViewHolder, i);
            // Here the hint test uses isItemSelected, the same state that drives activation,
            // unlike the face-contour bind, which compares positions.
            boolean selectable = this.isItemSelected(i);
            colorViewHolder.itemView.setActivated(selectable);
            EyeShadowSkuPaletteAdapter.EyeShadowSkuItem colorDataUnit =
                    (EyeShadowSkuPaletteAdapter.EyeShadowSkuItem) getItem3(i);
            // A hint is wanted when the palette is hot, new or on trial, and in consultation mode
            // only if the brand enables SKU hints.
            boolean showTrialHint = !colorDataUnit
                    .getPalette()
                    .isHot() && !colorDataUnit
                    .getPalette()
                    .isNew() && !colorDataUnit
                    .getPalette()
                    .isTrial()
                                    ? false
                                    : true;
            showTrialHint =
                    QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? showTrialHint & ConsultationModeUnit
                            .getCurrentBrand().isSkuHintEnabled() : showTrialHint;
            EyeShadowSkuPaletteAdapter.EyeShadowSkuViewHolder holder =
                    (EyeShadowSkuPaletteAdapter.EyeShadowSkuViewHolder) colorViewHolder;
            // The thumbnail and name come from the EyeShadowPaletteAdapter helpers.
            holder.setThumbnail(EyeShadowPaletteAdapter.getThumbnail(colorDataUnit));
            holder.setTitle(EyeShadowPaletteAdapter.getName(colorDataUnit));
            // 8 is View.GONE and 0 is View.VISIBLE. The name is hidden when empty, or when the row
            // is selected and has a hint.
            holder.setTitleVisibility(
                    TextUtils.isEmpty(
                            EyeShadowPaletteAdapter.getName(colorDataUnit)) || (selectable && showTrialHint) ?
                            8 : 0);
            // Only the five colour-count rows show swatches and markers.
            if (colorDataUnit.viewType != ViewType.NONE && colorDataUnit.viewType !=
                    ViewType.PALETTE) {
                List<Integer> exportColorIndex = colorDataUnit.getPalette().getExportColorIndexes();
                List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
                // With no export indexes, every colour is shown and marker i reflects colour i.
                if (CollectionUtils.isEmpty(exportColorIndex)) {
                    colors = colorDataUnit.getColors();
                    for (int index = 0; index < colors.size(); ++index) {
                        holder.setSubColorMarker(index, colorDataUnit, index);
                    }
                } else {
                    // Export indexes past the end of the colour list are skipped, but the marker
                    // slot still follows the export position. For example, indexes [0, 7, 2] with
                    // 4 colours show colours 0 and 2, set markers 0 and 2, and leave marker 1
                    // unchanged.
                    for (int markIndex = 0; markIndex < exportColorIndex.size(); ++markIndex) {
                        int index = exportColorIndex.get(markIndex).intValue();
                        if (index < colorDataUnit.getColors().size()) {
                            colors.add(colorDataUnit.getColors().get(index));
                            holder.setSubColorMarker(markIndex, colorDataUnit, index);
                        }
                    }
                }

                holder.setSubColors(colors);
                // The gap shows only when the next row is a PALETTE header, so it separates one
                // palette group from the next. The last row never gets a gap.
                int next = i + 1;
                holder.setGapVisible(
                        next < getItemCount() && ((EyeShadowSkuPaletteAdapter
                                .EyeShadowSkuItem) getItem3(next)).viewType == ViewType.PALETTE);
            }

        }

        /**
         * From a PALETTE header, scrolls to and returns the holder of the row right after it.
         * setItems always places the first sub row there.
         */
        protected BaseItemAdapter.BaseViewHolder findSubPaletteHolder(Activity activity,
                                                 BaseItemAdapter.BaseItem itemDataProvider,
                                                 BaseItemAdapter.BaseViewHolder panelViewHolder) {
            if (panelViewHolder.getItemViewType() == ViewType.PALETTE.ordinal()) {
                // indexOf returns the header, the first row with this guid, so one past it is its
                // first sub row.
                int paletteIndex = this.indexOf(itemDataProvider.getPaletteGuid()) + 1;
                RecyclerView holdersView = this.recyclerView.get();
                if (holdersView != null) {
                    RecyclerViewScrollHelper.scrollToPosition(holdersView, paletteIndex);
                    // The result is null when the target row has not been laid out yet.
                    // RecyclerView only returns holders for attached rows.
                    return (BaseItemAdapter.BaseViewHolder) holdersView.findViewHolderForAdapterPosition(paletteIndex);
                }
            }

            return panelViewHolder;
        }

        /**
         * The reverse of findSubPaletteHolder: from any non-header row it scrolls to and returns
         * the PALETTE header of the same guid.
         */
        protected BaseItemAdapter.BaseViewHolder findPaletteHolder(Activity activity, BaseItemAdapter.BaseItem itemDataProvider, BaseItemAdapter.BaseViewHolder panelViewHolder) {
            if (panelViewHolder.getItemViewType() != ViewType.PALETTE.ordinal()) {
                int paletteIndex = this.indexOf(itemDataProvider.getPaletteGuid());
                RecyclerView holdersView = this.recyclerView.get();
                // When the guid is not listed or the RecyclerView has been collected, the given
                // holder is returned unchanged.
                if (paletteIndex != -1 && holdersView != null) {
                    RecyclerViewScrollHelper.scrollToPosition(this.recyclerView.get(), paletteIndex);
                    return (BaseItemAdapter.BaseViewHolder) holdersView.findViewHolderForAdapterPosition(paletteIndex);
                }
            }

            return panelViewHolder;
        }

        /**
         * Called when the adapter is attached. The weak reference written here is what the two
         * find methods above read.
         */
        @Override
        public void onAttachedToRecyclerView(RecyclerView holdersView) {
            this.recyclerView = new WeakReference<>(holdersView);
        }

        /**
         * Serves all five colour-count layouts. The five swatch and marker slots are looked up by
         * id in whichever layout was inflated.
         */
        public static class EyeShadowSkuMultiViewHolder extends
                CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.EyeShadowSkuViewHolder {
            private static final List<Integer> markerIds =
                    ImmutableList.of(
                            Integer.valueOf(R.id.colorPickerAdjustMarker1),
                            Integer.valueOf(R.id.colorPickerAdjustMarker2),
                            Integer.valueOf(R.id.colorPickerAdjustMarker3),
                            Integer.valueOf(R.id.colorPickerAdjustMarker4),
                            Integer.valueOf(R.id.colorPickerAdjustMarker5));
            private final List<EyeShadowPaletteAdapter.SwatchHolder> swatches;
            private final View gapView;

            EyeShadowSkuMultiViewHolder(View colorView) {
                super(colorView);
                this.swatches = ImmutableList.of(
                        new EyeShadowPaletteAdapter.SwatchHolder(colorView.findViewById(R.id.color1)),
                        new EyeShadowPaletteAdapter.SwatchHolder(colorView.findViewById(R.id.color2)),
                        new EyeShadowPaletteAdapter.SwatchHolder(colorView.findViewById(R.id.color3)),
                        new EyeShadowPaletteAdapter.SwatchHolder(colorView.findViewById(R.id.color4)),
                        new EyeShadowPaletteAdapter.SwatchHolder(colorView.findViewById(R.id.color5))
                );
                // The gap view separates the last sub row of a group from the next header.
                this.gapView = this.findView(R.id.color_gap);
            }

            @Override
            void setSubColorMarker(int markIndex, EyeShadowSkuPaletteAdapter.EyeShadowSkuItem
                    dataItems, int colorIndex) {
                // The marker is visible when ColorPickerHelper reports that colour index of this
                // SKU palette as adjusted, and INVISIBLE otherwise.
                CameraButtonsHelper.of(this.itemView, markerIds.get(markIndex))
                        .setVisibility(ColorPickerHelper.getInstance().isAdjusted(dataItems.getPalette().getSkuGuid(), dataItems.getPalette().getPaletteGuid(), colorIndex) ? View.VISIBLE : View.INVISIBLE);
            }

            /**
             * Fills swatch i with colour i for i below both five and the list size. Swatches
             * beyond the list keep their old state. For example, three colours fill swatches 0 to
             * 2.
             */
            @Override
            public void setSubColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
                // An empty or null list leaves every swatch as it was.
                if (!CollectionUtils.isEmpty(colors)) {
                    for (int i = 0; i < this.swatches.size(); ++i) {
                        if (i < colors.size()) {
                            YMKPrimitiveData.ColorPrimitive color = colors.get(i);
                            EyeShadowPaletteAdapter.SwatchHolder swatch = this.swatches.get(i);
                            swatch.colorView.setColor(color.getColor());
                            // A shimmer colour shows the shimmer image and hides the plain one,
                            // and the reverse for a matte colour.
                            swatch.generalImage.setVisibility(color.isShimmer() ? View.INVISIBLE : View.VISIBLE);
                            swatch.shimmerImage.setVisibility(color.isShimmer() ? View.VISIBLE : View.INVISIBLE);
                        }
                    }

                }
            }

            @Override
            void setGapVisible(boolean visible) {
                this.gapView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

        }

        /**
         * The base holder for NONE and PALETTE rows. Its empty marker, swatch and gap hooks let
         * the bind call them on any row without checking its type.
         */
        static class EyeShadowSkuViewHolder extends ColorAdapter.ColorViewHolder {
            private final TextView itemNameView = (TextView) this.findView(R.id.itemName);

            EyeShadowSkuViewHolder(View itemView) {
                super(itemView);
            }

            void setTitle(CharSequence dataItemTitle) {
                if (TextUtils.isEmpty(dataItemTitle)) {
                    this.itemNameView.setVisibility(View.INVISIBLE);
                } else {
                    this.itemNameView.setVisibility(View.VISIBLE);
                    this.itemNameView.setText(dataItemTitle);
                }

            }

            void setTitleVisibility(int visibility) {
                if (this.itemNameView != null) {
                    this.itemNameView.setVisibility(visibility);
                }

            }

            void setSubColorMarker(int i, EyeShadowSkuPaletteAdapter.EyeShadowSkuItem colorDataUnit, int colorIndex) {
            }

            void setSubColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
            }

            void setGapVisible(boolean visible) {
            }

            @Override
            public void setColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
            }
        }

        /**
         * NONE follows videoLayout. PALETTE uses the eye-shadow template, and each colour count
         * has its own sub-row layout.
         */
        static enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new EyeShadowSkuPaletteAdapter.EyeShadowSkuViewHolder(layoutInflater.inflate(videoLayout ?
                                    R.layout.item_color_none_video : R.layout.item_color_none_camera,
                            parent, false));
                }
            }, PALETTE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                            .item_template_eye_shadow, parent, false);
                    // In a video consultation the header uses different backgrounds for its name
                    // and border.
                    if (VideoConsultationUtility.isVideoConsultation()) {
                        view.findViewById(R.id.itemName).setBackgroundResource(R.drawable
                                .item_text_background_rounded_sku_ba);
                        view.findViewById(R.id.item_border).setBackgroundResource(R.drawable
                                .eye_shadow_item_border_sku_ba);
                    }

                    return new EyeShadowSkuPaletteAdapter.EyeShadowSkuViewHolder(view);
                }
            }, SUB_PALETTE_COLOR_1 {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                            .item_palette_sku_1_color, parent, false);
                    return new EyeShadowSkuPaletteAdapter.EyeShadowSkuMultiViewHolder(view);
                }
            }, SUB_PALETTE_COLOR_2 {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                            .item_palette_sku_2_color, parent, false);
                    return new EyeShadowSkuPaletteAdapter.EyeShadowSkuMultiViewHolder(view);
                }
            }, SUB_PALETTE_COLOR_3 {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                            .item_palette_sku_3_color, parent, false);
                    return new EyeShadowSkuPaletteAdapter.EyeShadowSkuMultiViewHolder(view);
                }
            }, SUB_PALETTE_COLOR_4 {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                            .item_palette_sku_4_color, parent, false);
                    return new EyeShadowSkuPaletteAdapter.EyeShadowSkuMultiViewHolder(view);
                }
            }, SUB_PALETTE_COLOR_5 {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                            .item_palette_sku_5_color, parent, false);
                    return new EyeShadowSkuPaletteAdapter.EyeShadowSkuMultiViewHolder(view);
                }
            };
        }

        /**
         * Public but final. It carries the row kind that createSubPaletteItem picked from the
         * colour count.
         */
        public static final class EyeShadowSkuItem extends ColorAdapter.ColorItem {
            private final ViewType viewType;

            public EyeShadowSkuItem(SkuUnit.Palette paletteUnit, ViewType viewType) {
                super(paletteUnit);
                this.viewType = viewType;
            }
        }
    }

    /**
     * Eye-shadow palettes of a whole look. Each non-default row shows up to five colours, drawn
     * from the live effect when the palette is applied.
     */
    static final class EyeShadowPerfectPaletteAdapter extends CameraPaletteAdapter {
        EyeShadowPerfectPaletteAdapter(Activity activity, boolean videoConsultationUnit) {
            super(activity, Arrays.asList(ViewType.values()), videoConsultationUnit);
        }

        /**
         * Chooses which colours the row shows, then passes them to the holder. The NONE holder
         * ignores them.
         */
        @Override
        public void onBindViewHolder(ColorAdapter.ColorViewHolder colorViewHolder, int i) {
            super.onBindViewHolder(colorViewHolder, i);
            List pTemp;
            List refColor;
            // When the palette's pattern has an id, only the exported colours are shown, in export
            // order, and out-of-range indexes are dropped. For example, exports [4, 1] over 3
            // colours show colour 1 only.
            if (!TextUtils.isEmpty(((ColorAdapter.ColorItem) this.getItem3(i)).getPalette().getPattern().getId())) {
                refColor = ((ColorAdapter.ColorItem) this.getItem3(i)).getColors(); // data item
                pTemp = ((ColorAdapter.ColorItem) this.getItem3(i)).getPalette().getExportColorIndexes(); // export color
                List paletteTemp = new ArrayList();
                for (int n = 0; n < pTemp.size(); ++n) {
                    if ((Integer) pTemp.get(n) < refColor.size()) {
                        paletteTemp.add(refColor.get((Integer) pTemp.get(n)));
                    }
                }
                pTemp = paletteTemp; // palette's dataItems
            } else {
                // Without a pattern id, all of the item's colours are shown as they are.
                pTemp = ((ColorAdapter.ColorItem) this.getItem3(i)).getColors();
            }

            ((EyeShadowPerfectViewHolder) colorViewHolder)
                    .setPaletteColors(pTemp);
        }

        /**
         * Every palette becomes an EyeShadowPerfectItem, whose getColors prefers the live effect
         * colours.
         */
        @Override
        protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
            return new EyeShadowPerfectItem(palette);
        }

        @Override
        public int getItemViewType(int position) {
            // Only two row kinds exist: NONE for the default position and PALETTE for all others.
            return (this.isDefaultItemAt(position) ?
                    EyeShadowPerfectPaletteAdapter.ViewType.NONE :
                    EyeShadowPerfectPaletteAdapter.ViewType.PALETTE).ordinal();
        }

        /**
         * NONE follows videoLayout. PALETTE always uses the multi-colour previewer layout.
         */
        private enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new EyeShadowPerfectViewHolder(layoutInflater.inflate(videoLayout ?
                                    R.layout.item_color_none_video : R.layout.item_color_none_camera,
                            parent, false));
                }
            }, PALETTE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new EyeShadowPerfectViewHolder.EyeShadowPerfectMultiColorViewHolder(layoutInflater.inflate(R.layout.item_live_palette_color_previewer_multi_color, parent, false));
                }
            };

        }

        /**
         * The NONE holder. Its empty setPaletteColors lets the bind call it on every row.
         */
        static class EyeShadowPerfectViewHolder extends ColorAdapter.ColorViewHolder {
            EyeShadowPerfectViewHolder(View itemView) {
                super(itemView);
            }

            void setPaletteColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
            }

            static final class EyeShadowPerfectMultiColorViewHolder extends
                    EyeShadowPerfectViewHolder {
                /**
                 * One static cache shared by all multi-colour holders, so the two chooser bitmaps
                 * are decoded once rather than per row.
                 */
                private static final BitmapCache<Integer> bitmapCache = new BitmapCache<Integer>(64) {
                    @Override
                    protected Bitmap create(Integer drawableId) {
                        // The superclass create is tried first. When it gives no valid bitmap, the
                        // resource is decoded directly.
                        Bitmap bitmap = (Bitmap) super.create(drawableId);
                        if (Bitmaps.isValid(bitmap)) {
                            return bitmap;
                        } else {
                            Bitmap bitmap1 = BitmapFactory.decodeResource(Globals.getAppContext().getResources(), drawableId);
                            // When decoding also fails, a 1×1 ARGB bitmap is returned, so the
                            // BitmapDrawables built from the cache always get a bitmap.
                            return Bitmaps.isValid(bitmap1) ? bitmap1 : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                        }
                    }
                };
                private final ColorChooserPanel colorChooser;

                EyeShadowPerfectMultiColorViewHolder(View itemView) {
                    super(itemView);
                    // Built once with the first five chooser ids, no arrows, labels on, and the
                    // cached off and on bitmaps.
                    this.colorChooser = (
                            new ColorChooserPanel.ColorChooserBuilder(itemView))
                            .setColors(
                                    ColorChooserPanel.colorChooserIds.subList(0, 5))
                            .setArrowIds(Collections.emptyList())
                            .enableLabels()
                            .setOffDrawable(new BitmapDrawable(Globals.getAppContext()
                                    .getResources(), bitmapCache
                                    .get(R.drawable.colorbtn_eyeshadow_color))
                            ).setOnDrawable(new BitmapDrawable(Globals.getAppContext().getResources(),
                                    bitmapCache
                                            .get(R.drawable.colorbtn_eyeshadow_color_shine))).build();
                    // The close icon is made invisible but keeps its space in the row.
                    this.findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
                }

                /**
                 * Passes the colours the adapter picked to the five-slot chooser.
                 */
                @Override
                void setPaletteColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
                    this.colorChooser.setColors(colors);
                }

                /**
                 * Left empty, so colours arrive only through setPaletteColors.
                 */
                @Override
                public void setColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
                }
            }
        }

        /**
         * Merges the colours of the live eye-shadow effect into this palette when it is the
         * applied one.
         */
        static class EyeShadowPerfectItem extends ColorAdapter.ColorItem {
            public EyeShadowPerfectItem(SkuUnit.Palette paletteUnit) {
                super(paletteUnit);
            }

            @Override
            public List<YMKPrimitiveData.ColorPrimitive> getColors() {
                // The palette guid that EffectManager has applied for EYE_SHADOW. It may be empty.
                String t = EffectManager.getInstance().getPaletteGuid(BeautyMode.EYE_SHADOW);
                SkuUnit.Palette palette = this.getPalette();
                // The guid comparison ignores case. Any other palette keeps its stored colours.
                if (!TextUtils.isEmpty(t) && palette.getPaletteGuid().equalsIgnoreCase(t)) {
                    List colors = EffectManager.getInstance().getColors(BeautyMode.EYE_SHADOW);
                    // Empty live colours fall back to the stored list.
                    if (CollectionUtils.isEmpty(colors)) {
                        return super.getColors();
                    }
                    // With a pattern guid, the live colours replace the stored ones only at the
                    // exported positions. For example, stored [a, b, c, d], exports [3, 1] and
                    // live [x, y] give [a, y, c, x].
                    if (!TextUtils.isEmpty(palette.getPatternGuid())) {
                        List patternColors = new ArrayList(super.getColors());
                        List exportColor = palette.getExportColorIndexes();

                        for (int i = 0; i < exportColor.size(); ++i) {
                            // Export indexes past the stored list, and live colours beyond the
                            // export count, are skipped.
                            if ((Integer) exportColor.get(i) < patternColors.size() && i < colors.size()) {
                                patternColors.set((Integer) exportColor.get(i), colors.get(i));
                            }
                        }

                        // The merged list, or the live list when there is no pattern, is then
                        // written into the palette primitive. Each call to getColors therefore
                        // also updates the stored palette colours.
                        colors = patternColors;
                    }

                    ((YMKPrimitiveData.PalettePrimitive) palette.getData()).setColors(colors);
                    return !CollectionUtils.isEmpty(colors) ?
                            Collections.unmodifiableList(colors) : super.getColors();
                } else {
                    return super.getColors();
                }
            }
        }
    }

    /**
     * Eyelash SKU palettes shown as thumbnail and name rows, with a leading default row.
     */
    static class EyelashesAdapter extends CameraPaletteAdapter {
        EyelashesAdapter(Activity activity, boolean videoConsultationUnit) {
            super(activity, Arrays.asList(ViewType.values()), videoConsultationUnit);
        }

        @Override
        public int getItemViewType(int position) {
            // NONE for the default position and PALETTE for every other row.
            return (isDefaultItemAt(position) ? ViewType.NONE : ViewType.PALETTE).ordinal();
        }

        @Override
        public void onBindViewHolder(ColorAdapter.ColorViewHolder holder, int i) {
            // Both row kinds use EyelashViewHolder, so the cast holds for the default row too.
            super.onBindViewHolder(holder, i);
            ((EyelashViewHolder) holder).bind(((ColorAdapter.ColorItem) this.getItem3(i)));
        }

        public enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
            NONE {
                @Override
                public EyelashesAdapter.EyelashViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new EyelashViewHolder(layoutInflater.inflate(videoLayout ? R.layout.item_color_none_video :
                            R.layout.item_color_none_camera, parent, false));
                }
            },
            PALETTE {
                @Override
                public EyelashesAdapter.EyelashViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new EyelashViewHolder(layoutInflater.inflate(R.layout.item_template_eyelash_sku, parent, false));
                }
            }
        }

        /**
         * Holds the name, close icon and new icon of the eyelash template. The two icons are
         * hidden once, when the holder is created.
         */
        static class EyelashViewHolder extends ColorAdapter.ColorViewHolder {
            private final TextView nameView = (TextView) this.findView(R.id.panel_beautify_template_name);
            private final View closeIconView = this.findView(R.id.panel_beautify_template_close_icon);
            private final View newIconView;

            EyelashViewHolder(View itemView) {
                super(itemView);
                // GONE removes the close icon's space for the life of the holder. Binding never
                // shows it again.
                this.closeIconView.setVisibility(View.GONE);
                this.newIconView = this.findView(R.id.panel_beautify_template_new_icon);
                this.newIconView.setVisibility(View.GONE);
            }

            void setTitle(CharSequence dataItemTitle) {
                this.nameView.setText(dataItemTitle);
            }

            final void setTitleVisibility(int visibility) {
                if (this.nameView != null) {
                    this.nameView.setVisibility(visibility);
                }

            }

            void bind(ColorAdapter.ColorItem colorDataUnit) {
                // The thumbnail comes from the panel data that LiveEyelashesPaletteAdapter finds
                // for the item's palette.
                this.setThumbnail(LiveEyelashesPaletteAdapter.findPanelData(colorDataUnit.getPalette()).getThumbnail());
                this.setTitle(colorDataUnit.getName());
                // An empty name is hidden with GONE, so the row collapses without its text.
                this.setTitleVisibility(TextUtils.isEmpty(colorDataUnit.getName()) ? View.GONE : View.VISIBLE);
            }
        }
    }

    static class LiveHairPaletteAdapter extends CameraPaletteAdapter {
        /**
         * Collects the subscription of every two-colour drawable load started by this adapter's
         * holders.
         */
        private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

        LiveHairPaletteAdapter(Activity activity, boolean videoConsultationUnit) {
            super(activity, Arrays.asList(ViewType.values()), videoConsultationUnit);
        }

        @Override
        @SuppressLint({"CheckResult"})
        public void setItems(Iterable<SkuUnit.Palette> iterable) {
            // The list comes from toItems. Position 0 is then overwritten with the default item.
            List list = this.toItems(iterable);
            // toItems must return a mutable, non-empty list; slot 0 is overwritten with the
            // default item.
            list.set(0, defaultItem);
            // Swaps in the list without running the update callback.
            replaceItems(list);
        }

        @Override
        public int getItemViewType(int position) {
            // The default position uses NONE. An item with exactly two colours uses TWO_COLORS,
            // and any other count, such as one or three, uses COLOR.
            return isDefaultItemAt(position) ?
                    ViewType.NONE.ordinal() :
                    (this.isTwoColors(position) ?
                            ViewType.TWO_COLORS : ViewType.COLOR).ordinal();
        }

        @Override
        public void onBindViewHolder(ColorAdapter.ColorViewHolder viewHolder, int position) {
            super.onBindViewHolder(viewHolder, position);
            // For a two-colour row, the load left from the holder's previous row is cancelled
            // before a new one starts. Without that, an older result could land on the recycled
            // view.
            if (this.getItemViewType(position) == ViewType.TWO_COLORS.ordinal()) {
                LiveHairViewHolder twoColorViewHolder = (LiveHairViewHolder) viewHolder;
                twoColorViewHolder.clearTwoColors();
                twoColorViewHolder.bindTwoColors(this, ((ColorAdapter.ColorItem) this
                        .getItem3(position)).getColors());
            } else {
                ((LiveHairViewHolder) viewHolder).bindColor(this,
                        (ColorAdapter.ColorItem) this.getItem3(position));
            }
        }

        /**
         * Counts colours through getColorCount, which the base item class defines.
         */
        private boolean isTwoColors(int position) {
            return ((ColorAdapter.ColorItem) this.getItem3(position)).getColorCount() ==
                    2;
        }

        /**
         * The base of the three hair holders. Its empty bind hooks let the adapter call them on
         * any row.
         */
        static class LiveHairViewHolder extends ColorAdapter.ColorViewHolder {
            public LiveHairViewHolder(View itemView) {
                super(itemView);
                // The rotation is set once, when the holder is created: 1 gives 90°, 3 gives 270°,
                // and anything else gives 0°. A recycled holder keeps the rotation it was created
                // with.
                if (1 == DeviceOrientation.getDisplayRotation()) {
                    itemView.setRotation(90.0F);
                } else if (3 == DeviceOrientation.getDisplayRotation()) {
                    itemView.setRotation(270.0F);
                } else {
                    itemView.setRotation(0.0F);
                }

            }

            void bindTwoColors(LiveHairPaletteAdapter paletteAdapter, List<YMKPrimitiveData.ColorPrimitive> colors) {
            }

            void bindColor(CameraPaletteAdapter paletteAdapter, ColorAdapter.ColorItem colorDataUnit) {
            }

            void clearTwoColors() {
            }

            private static class LiveHairTwoColorViewHolder extends LiveHairViewHolder {
                /**
                 * One static scheduler over the pool from createExecutor, shared by every
                 * two-colour holder.
                 */
                private static final io.reactivex.Scheduler scheduler = io.reactivex.schedulers.Schedulers.from(createExecutor());
                /**
                 * The view gets the two-colour drawable as its background. Its tag holds the
                 * current load.
                 */
                private final View twoColorView = this.findView(R.id.twoColorView);

                LiveHairTwoColorViewHolder(View itemView) {
                    super(itemView);
                }

                @Override
                void clearTwoColors() {
                    // The pending load's Disposable is stored under the
                    // LiveHairDyeSkuSetDrawableTask tag. Disposing it stops that load from
                    // reaching this view.
                    Object disposable = this.twoColorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
                    if (disposable != null) {
                        ((io.reactivex.disposables.Disposable) disposable).dispose();
                    }

                    // Clearing the background stops a recycled row from showing the previous
                    // colours while the new pair loads.
                    this.twoColorView.setBackground(null);
                }

                @Override
                void bindTwoColors(LiveHairPaletteAdapter paletteAdapter, List<YMKPrimitiveData.ColorPrimitive> colors) {
                    // Wraps the decode in a FutureTask so it can be cancelled with an interrupt
                    // while it runs.
                    FutureTask<Optional<TwoColorDrawable>> loadColorTask =
                            new FutureTask<>(new CameraPaletteAdapter.LiveHairPaletteAdapter.LiveHairViewHolder.
                                    LiveHairTwoColorViewHolder.LoadColorsTask(colors));
                    // The load runs on the shared pool and absent results are dropped. The task is
                    // cancelled when the stream ends or is disposed. The drawable is set as the
                    // background on the main thread, and errors go to logLoadError.
                    io.reactivex.disposables.Disposable disposable = io.reactivex.Observable
                            .fromCallable((Callable<Optional<TwoColorDrawable>>) () -> loadDrawable(loadColorTask))
                            .subscribeOn(scheduler)
                            .filter((io.reactivex.functions.Predicate<Optional<TwoColorDrawable>>) Optional::isPresent)
                            .map(Optional::get)
                            .doFinally(() -> {
                                cancelTask(loadColorTask);
                            })
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe((io.reactivex.functions.Consumer<TwoColorDrawable>) this.twoColorView::setBackground,
                                    (io.reactivex.functions.Consumer<Throwable>) (error) -> {
                                logLoadError(loadColorTask, error);
                            });
                    // Kept in the view's tag so the next clearTwoColors can dispose this load.
                    this.twoColorView.setTag(R.id.LiveHairDyeSkuSetDrawableTask, disposable);
                    // Also added to the adapter's composite, so all loads can be disposed through
                    // the adapter.
                    paletteAdapter.disposables.add(disposable);
                }

                /**
                 * Returns absent when the task was cancelled. Otherwise get() returns the result,
                 * or throws ExecutionException when the decode failed.
                 */
                private static Optional<TwoColorDrawable> loadDrawable(FutureTask<Optional<TwoColorDrawable>> loadColorTask) throws Exception {
                    // Runs the task on this worker thread so that cancelling it interrupts the loading.
                    loadColorTask.run();
                    return loadColorTask.isCancelled() ?
                            Optional.absent() : loadColorTask.get();
                }

                /**
                 * cancel(true) interrupts the worker if the task is still running. Once the task
                 * has finished, it changes nothing.
                 */
                private static void cancelTask(FutureTask<Optional<TwoColorDrawable>> loadColorTask) throws Exception {
                    loadColorTask.cancel(true);
                }

                /**
                 * Errors after a cancellation come from the interrupt, not from a real decode
                 * failure, so only non-cancelled tasks are logged.
                 */
                private static void logLoadError(FutureTask<Optional<TwoColorDrawable>> loadColorTask, Throwable e) throws Exception {
                    if (!loadColorTask.isCancelled()) {
                        Log.error("LiveHairPaletteAdapter", "Prepare drawable failed", e);
                    }

                }

                /**
                 * The core and maximum size are both 2×CPUs−1, so a 4-core device gets 7 threads
                 * and a 1-core device gets 1. The queue is unbounded, so the pool never grows past
                 * the core size.
                 */
                private static Executor createExecutor() {
                    int CPUCount = Runtime.getRuntime().availableProcessors();
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(CPUCount * 2 - 1, CPUCount
                            * 2 - 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue(),
                            new ThreadFactories() {
                                @Override
                                protected String getNamePrefix() {
                                    return "LiveHairDyeSkuSetDrawableExecutor#";
                                }
                            });
                    // Lets idle core threads end after the 10-second keep-alive, so the pool holds
                    // no threads when no loads are running.
                    executor.allowCoreThreadTimeOut(true);
                    return executor;
                }

                /**
                 * Decodes the texture files of the first two colours into a TwoColorDrawable,
                 * checking for interruption before and between decodes.
                 */
                private static final class LoadColorsTask implements Callable<Optional<TwoColorDrawable>> {
                    private final List<YMKPrimitiveData.ColorPrimitive> colors;

                    LoadColorsTask(List<YMKPrimitiveData.ColorPrimitive> colors) {
                        this.colors = colors;
                    }

                    @Override
                    public Optional<TwoColorDrawable> call() throws Exception {
                        // An interrupt from cancelTask makes the task throw before any decoding
                        // starts.
                        checkInterrupted();
                        // A null or empty list gives absent, with a debug log.
                        if (CollectionUtils.isEmpty(this.colors)) {
                            Log.debug("LiveHairPaletteAdapter", "No color can be used.");
                            return Optional.absent();
                        } else {
                            // Each colour's file path comes from ColorUrlResolver, using its
                            // colour id and texture.
                            Bitmap mainBitmap = BitmapFactory
                                    .decodeFile(ColorUrlResolver.resolve(this.colors.get(0).getColorId(), this.colors.get(0).getTexture()));
                            checkInterrupted();
                            Bitmap secondBitmap = BitmapFactory
                                    .decodeFile(ColorUrlResolver.resolve(this.colors.get(1).getColorId(), this.colors.get(1).getTexture()));
                            checkInterrupted();
                            // The two bitmaps are passed to TwoColorDrawable in list order.
                            return Optional.of(new TwoColorDrawable(mainBitmap, secondBitmap));
                        }
                    }

                    /**
                     * Reads the thread's interrupt flag without clearing it, and throws
                     * InterruptedException when the flag is set.
                     */
                    private static void checkInterrupted() throws InterruptedException {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("Task might be canceled.");
                        }
                    }
                }
            }

            /**
             * The single-colour hair row, which shows the texture of the palette's first colour.
             */
            private static class LiveHairColorViewHolder extends LiveHairViewHolder {
                final ImageView colorTexture;

                public LiveHairColorViewHolder(View itemView) {
                    super(itemView);
                    this.colorTexture = (ImageView) itemView.findViewById(R.id.colorItemColorTexture);
                }

                @Override
                void bindColor(CameraPaletteAdapter paletteAdapter, ColorAdapter.ColorItem colorDataUnit) {
                    // Clearing first stops a recycled row from showing the previous texture while
                    // Glide loads.
                    this.colorTexture.setImageBitmap((Bitmap) null);
                    // A palette with no colours leaves the image empty.
                    if (!colorDataUnit.getPalette().getPaletteColors().isEmpty()) {
                        YMKPrimitiveData.ColorPrimitive color = (YMKPrimitiveData.ColorPrimitive) colorDataUnit.getPalette().getPaletteColors().get(0);
                        // Glide is tied to the adapter's activity and loads the resolved texture
                        // path with a cross-fade.
                        Glide.with(paletteAdapter.getActivity())
                                .load(ColorUrlResolver.resolve(color.getColorId(), color.getTexture()))
                                .transition((new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions()).crossFade()).into(this.colorTexture);
                    }

                }
            }

            /**
             * The hair default row. It adds nothing to the empty base hooks.
             */
            private static class LiveHairNoneViewHolder extends LiveHairViewHolder {
                public LiveHairNoneViewHolder(View itemView) {
                    super(itemView);
                }
            }
        }

        /**
         * NONE picks its layout from videoLayout. COLOR and TWO_COLORS pick theirs from
         * largeLayout.
         */
        static enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
            NONE {
                @Override
                public LiveHairPaletteAdapter.LiveHairViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new LiveHairPaletteAdapter.LiveHairViewHolder.LiveHairNoneViewHolder(layoutInflater.inflate(videoLayout ? R.layout.item_color_none_hair : R.layout.item_color_none_hair_dye_camera, parent, false));
                }
            }, COLOR {
                @Override
                public LiveHairPaletteAdapter.LiveHairViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new LiveHairPaletteAdapter.LiveHairViewHolder.LiveHairColorViewHolder(layoutInflater.inflate(largeLayout ? R.layout.item_color_hair_dye_large : R.layout.item_color_hair_dye_camera, parent, false));
                }
            }, TWO_COLORS {
                @Override
                public LiveHairPaletteAdapter.LiveHairViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new LiveHairPaletteAdapter.LiveHairViewHolder.LiveHairTwoColorViewHolder(layoutInflater.inflate(largeLayout ? R.layout.item_two_colors_hair_dye_large : R.layout.item_two_colors_hair_dye_camera, parent, false));
                }
            };
        }
    }

    /** The swatch palettes of the live eyebrow panel: plain colour swatches, like {@link LivePaletteAdapter}. */
    static final class LiveSwatchAdapter extends LivePaletteAdapter {
        LiveSwatchAdapter(Activity activity, boolean videoConsultationUnit) {
            super(activity, videoConsultationUnit);
        }
    }

    /**
     * A plain colour strip whose setItems uses toItems as it is and does not run the update
     * callback.
     */
    static class LiveColorPaletteAdapter extends LivePaletteAdapter {
        LiveColorPaletteAdapter(Activity activity, boolean videoConsultationUnit) {
            super(activity, videoConsultationUnit);
        }

        @Override
        public void setItems(Iterable<SkuUnit.Palette> iterable) {
            // Position 0 keeps whatever toItems produced.
            replaceItems(toItems(iterable));
        }

        @Override
        public int getItemViewType(int position) {
            // NONE for the default position and COLOR for every other row.
            return (this.isDefaultItemAt(position) ?
                    LivePaletteAdapter.ViewType.NONE
                    : LivePaletteAdapter.ViewType.COLOR).ordinal();
        }
    }

    /**
     * Lipstick swatches on the wider ex layouts. Every row is drawn with one adapter-wide drawable
     * and pattern name, and with holographic lipstick data cached by colour name.
     */
    static class LiveLipstickPaletteAdapter extends
            CameraPaletteAdapter.LivePaletteExAdapter {
        /**
         * A Guava LoadingCache keyed by colour name. Each key is loaded once through
         * loadLipstickData, and no size limit or expiry is set.
         */
        private final LoadingCache<String, YmkDatabaseQuery.LipstickResult.LipstickData> lipstickCache =
                CacheBuilder.newBuilder().build(
                        CacheLoader
                                .from((name) -> loadLipstickData(name))
                );
        /**
         * One drawable for every row. setColorAndPattern sets it, and it starts as null.
         */
        BitmapDrawable drawable;
        /**
         * Starts empty. Each bind copies it into the row's palette.
         */
        String patternName = "";

        LiveLipstickPaletteAdapter(Activity activity, boolean videoConsultationUnit) {
            super(activity, videoConsultationUnit);
        }

        /**
         * Looks up the lipstick data of the holographic type for the given colour name.
         */
        private static YmkDatabaseQuery.LipstickResult.LipstickData loadLipstickData(String colorName) {
            return PanelDataCenter.queryLipstickData(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getName(), colorName);
        }

        /**
         * The pattern name is written into the item's palette before the superclass bind, so both
         * that bind and bindColorItem read the current pattern.
         */
        @Override
        public void onBindViewHolder(ColorAdapter.ColorViewHolder colorViewHolder, int i) {
            ((ColorAdapter.ColorItem) this.getItem3(i)).getPalette().setPatternName(this.patternName);
            // The superclass bind runs first. The palette and lipstick binding below build on it.
            super.onBindViewHolder(colorViewHolder, i);
            colorViewHolder.bindPalette(((ColorAdapter.ColorItem) this.getItem3(i)).getPalette());
            LipstickPaletteAdapter
                    .bindColorItem(colorViewHolder, ((ColorAdapter.ColorItem) this.getItem3(i))
                    .getPalette(), this.drawable, this.lipstickCache);
        }

        /**
         * The drawable for the colour comes from the activity's ActivityImageLoader.
         */
        public void setColorAndPattern(String color, String pattern) {
            this.drawable =
                    ActivityImageLoader.forActivity(getActivity()).getDrawable(color);
            this.patternName = pattern;
            // A full refresh rebinds every row with the new drawable and pattern name.
            notifyDataSetChanged();
        }

        /**
         * Reloads the entry for this key through the same loader, so later reads see new lipstick
         * data.
         */
        void refreshCache(String colorUrl) {
            this.lipstickCache.refresh(colorUrl);
        }
    }

    /**
     * A default row followed by colour rows, using the ex layouts.
     */
    static class LivePaletteExAdapter extends CameraPaletteAdapter {
        LivePaletteExAdapter(Activity activity, boolean videoConsultationUnit) {
            super(activity, Arrays.asList(ViewType.values()), videoConsultationUnit);
        }

        @Override
        public int getItemViewType(int position) {
            return (this.isDefaultItemAt(position) ? LivePaletteExAdapter.ViewType.NONE :
                    LivePaletteExAdapter.ViewType.COLOR).ordinal();
        }

        /**
         * Both constants choose between the ex video and ex camera layouts by videoLayout.
         */
        enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new ColorAdapter.ColorViewHolder(layoutInflater.inflate(videoLayout ?
                                    R.layout.item_color_none_ex_video :
                                    R.layout.item_color_none_ex_camera, parent,
                            false));
                }
            }, COLOR {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new ColorAdapter.ColorViewHolder(layoutInflater.inflate(videoLayout ?
                            R.layout.item_color_ex_video :
                            R.layout.item_color_ex_camera, parent, false));
                }
            }
        }

    }

    /**
     * A colour strip with no "none" row. Every position, including 0, uses the COLOR layout.
     */
    protected static final class LiveCallbackPaletteAdapter extends
            CameraPaletteAdapter.LivePaletteAdapter {
        LiveCallbackPaletteAdapter(Activity activity, boolean videoConsultationUnit) {
            super(activity, videoConsultationUnit);
        }

        @Override
        public int getItemViewType(int position) {
            // Ignores isDefaultItemAt, so even a default item at position 0 is drawn as a colour.
            return LivePaletteAdapter.ViewType.COLOR.ordinal();
        }

        @Override
        public void setItems(Iterable<SkuUnit.Palette> iterable) {
            // Replaces every item from the palettes, then runs the update callback as the base
            // setItems does.
            this.replaceAllItems(iterable);
            this.getUpdateCallback().run();
        }
    }

    /**
     * The plain camera colour strip: a default row and then one swatch per palette. Several
     * adapters above extend it.
     */
    protected static class LivePaletteAdapter extends CameraPaletteAdapter {
        public LivePaletteAdapter(Activity activity, boolean videoConsultationUnit) {
            super(activity, Arrays.asList(ViewType.values()), videoConsultationUnit);
        }

        @Override
        public int getItemViewType(int position) {
            return (this.isDefaultItemAt(position) ? LivePaletteAdapter.ViewType.NONE :
                    LivePaletteAdapter.ViewType.COLOR).ordinal();
        }

        /**
         * NONE and COLOR each choose between the video and camera layouts by videoLayout.
         */
        enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new ColorAdapter.ColorViewHolder(layoutInflater.inflate(videoLayout ?
                                    R.layout.item_color_none_video : R.layout.item_color_none_camera,
                            parent, false));
                }
            }, COLOR {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new ColorAdapter.ColorViewHolder(layoutInflater
                            .inflate(videoLayout ? R.layout.item_color_video :
                                            R.layout.item_color_camera, parent,
                                    false));
                }
            }
        }

    }
}
