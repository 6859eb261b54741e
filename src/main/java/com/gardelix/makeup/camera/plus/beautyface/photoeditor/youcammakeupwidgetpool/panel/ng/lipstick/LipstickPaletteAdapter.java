/*
 * Shows lipstick color swatches in a grid: the default palette gets a "none" cell, and every other
 * palette gets a color cell. When a cell is bound, the adapter's shared swatch image and pattern
 * name are combined with the palette's lipstick type read from the database. Holographic palettes
 * get a tinted mask plus a gloss layer, and all others get a plain mask. Lipstick data for the
 * tint is loaded lazily through a Guava LoadingCache keyed by palette guid, and refreshCache
 * reloads it. setColorAndPattern sets the shared image and pattern name and then redraws the
 * items. queryTextures builds patterns from the first non-default palette's lipstick types and
 * falls back to the SKU's own patterns.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.lipstick;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorPickerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LipstickPaletteAdapter extends ColorPickerAdapter<ColorAdapter.ColorItem, ColorAdapter.ColorViewHolder> {

    /**
     * Keyed by palette guid, as bindColorItem looks entries up with item.getGuid(). The builder
     * sets no size or expiry limit, so an entry stays until refreshCache reloads it.
     */
    private final LoadingCache<String, YmkDatabaseQuery.LipstickResult.LipstickData> bitmapCache;

    /**
     * Stamped onto each palette as it binds. It stays empty until setColorAndPattern runs.
     */
    private String patternName = "";

    /**
     * Fallback swatch image for palettes whose lipstick type yields no image name. While it is
     * null, such cells get a null mask bitmap.
     */
    private BitmapDrawable bitmapDrawable;

    LipstickPaletteAdapter(@NonNull final Activity activity, @NonNull final List<SkuUnit.Palette> items) {

        super(activity, Arrays.asList(ViewType.values()));

        // On a cache miss, the loader runs loadLipstickData with the guid as the pattern id.
        bitmapCache = CacheBuilder.newBuilder().build(CacheLoader.from(LipstickPaletteAdapter::loadLipstickData));

        setPalettes(items);
    }

    /**
     * Always queries the holographic lipstick type, because bindColorItem reads this cache only
     * for holographic items.
     */
    private static YmkDatabaseQuery.LipstickResult.LipstickData loadLipstickData(final String patternId) {
        return PanelDataCenter.queryLipstickData(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getName(), patternId);
    }

    @Override
    public void onBindViewHolder(final ColorAdapter.ColorViewHolder holder, final int position) {

        final SkuUnit.Palette item = getColorGrid(position).getPalette();

        // The current pattern name is written onto the shared palette object on every bind, so
        // each item carries the latest value set by setColorAndPattern.
        item.setPatternName(patternName);

        super.onBindViewHolder(holder, position);

        holder.bindPalette(item);

        // Runs after the base binding and bindPalette, so the mask and gloss set here are the last
        // writes to the holder.
        bindColorItem(holder, item, bitmapDrawable, bitmapCache);

    }

    @Override
    public int getItemViewType(final int position) {
        // The ordinal indexes the factory list given to super, which is built from
        // ViewType.values() in declaration order: NONE is 0 and COLOR is 1.
        return (isDefaultAt(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @SuppressWarnings("Duplicates")
    public static void bindColorItem(final @NonNull ColorAdapter.ColorViewHolder holder,
                                     final @NonNull SkuUnit.Palette item,
                                     final @Nullable BitmapDrawable bitmapDrawable,
                                     final @NonNull LoadingCache<String, YmkDatabaseQuery.LipstickResult.LipstickData> lipstickDataCache) {
        // A default palette keeps its own lipstick type name. Any other palette has it replaced by
        // the database value below.
        String name = item.getLipstickType();

        // LipstickType
        String typeName = null;

        // For a non-default palette, only the first lipstick type from the database is used. If
        // the database has none, name becomes "" (which fails the holographic check) and typeName
        // stays null, so the adapter's shared drawable is used instead.
        if (!item.isDefault()) {
            final List<String> lipstickNames = YmkDatabaseQuery.LipstickDao.queryLipstickTypes(
                    YmkDatabase.readableDatabase(), item.getGuid(), null);

            if (!lipstickNames.isEmpty()) {
                typeName = YMKPrimitiveData.LipstickType.fromName(lipstickNames.get(0)).getImageName();
            }
            // only the first lipstick type is used
            name = lipstickNames.isEmpty() ? "" : lipstickNames.get(0);
        }

        final BitmapDrawable drawable;

        // For example, a palette whose first type maps to an image name gets that image from the
        // view's loader. A palette with no types falls back to bitmapDrawable.
        if (null != typeName) {
            drawable = ActivityImageLoader.forView(holder.itemView).getDrawable(typeName);
        } else {
            drawable = bitmapDrawable;
        }

        if (YMKPrimitiveData.isHolographic(name)) {
            final YmkDatabaseQuery.LipstickResult.LipstickData data = getCachedData(item.getGuid(), lipstickDataCache);
            // EMPTY is a sentinel compared by reference. A missing or failed load therefore tints
            // with DEFAULT_COLOR.
            final int lipstickColor = YmkDatabaseQuery.LipstickResult.EMPTY != data ?
                    data.getColor() : YMKPrimitiveData.DEFAULT_COLOR;

            holder.setMaskBitmapTinted(null != drawable ? drawable.getBitmap() : null, lipstickColor);

            final BitmapDrawable glossDrawable = ActivityImageLoader.forView(holder.itemView).getDrawable(YMKPrimitiveData.getGlossImageName());
            holder.setGlossBitmap(null != glossDrawable ? glossDrawable.getBitmap() : null);
        } else {
            // The gloss layer is hidden explicitly, so a recycled holder that last showed a
            // holographic item does not keep its gloss.
            holder.hideGloss();
            holder.setMaskBitmap(null != drawable ? drawable.getBitmap() : null);
        }
    }

    /**
     * Any throwable from loading yields EMPTY. This includes Guava's exception for a loader that
     * returns null. Guava does not cache failed loads, so the next bind retries the query.
     */
    @Nullable
    private static YmkDatabaseQuery.LipstickResult.LipstickData getCachedData(final String sku,
                                                                              final LoadingCache<String, YmkDatabaseQuery.LipstickResult.LipstickData> cache) {
        try {
            return cache.get(sku);
        } catch (final Throwable ignored) {
            return YmkDatabaseQuery.LipstickResult.EMPTY;
        }
    }

    public void setPalettes(final List<SkuUnit.Palette> palettes) {
        setItems(palettes);
    }

    /**
     * Thin package-visible wrappers over base adapter methods.
     */
    ColorAdapter.ColorItem getColorGrid(final int position) {
        return getItem3(position);
    }

    boolean isDefaultAt(final int position) {
        return isDefaultItemAt(position);
    }

    int positionOf(final SkuUnit.Palette palette) {
        return indexOf(palette);
    }

    void setViewTypeListener(final int viewType, final HolderTypeFactory.OnTriggerListener listener) {
        setOnTriggerListener(viewType, listener);
    }

    List<SkuUnit.Pattern2> getPatterns(final SkuUnit skuUnit) {
        return queryTextures(skuUnit);
    }

    /** Position of the palette with the given guid, or -1. */
    public int indexOf(final String paletteGuid) {
        // Linear scan that returns the first match. Items with a null palette are skipped.
        for (int i = 0; i < getItemCount(); i++) {
            final SkuUnit.Palette palette = getItem3(i).getPalette();
            if (palette != null && palette.getId().equals(paletteGuid)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(final SkuUnit.Palette palette) {
        // A null palette gives -1 without scanning.
        return palette == null ? -1 : indexOf(palette.getId());
    }

    void refreshCache(final String sku) {
        // Guava reloads this guid's entry. Until the reload finishes, the old value is still
        // returned, so callers usually redraw afterwards with refreshPalette.
        bitmapCache.refresh(sku);
    }

    /** Redraws the item of the palette. */
    void refreshPalette(final String paletteGuid) {
        // An unknown guid gives -1 and triggers no redraw.
        final int position = indexOf(paletteGuid);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    @NonNull
    @Override
    public ColorAdapter.ColorItem createItem(@NonNull final SkuUnit.Palette palette) {
        return new ColorAdapter.ColorItem(palette);
    }

    @Override
    public List<SkuUnit.Pattern2> queryTextures(final SkuUnit sku) {
        // Only the first non-default palette is considered. With none, the result is an empty list
        // rather than the SKU's patterns.
        final int index = indexOfFirstNonDefault();
        if (-1 == index) {
            return Collections.emptyList();
        }

        final List<SkuUnit.Pattern2> list = new ArrayList<>();
        // Built-in palettes skip the database and get an empty list, which leads to the fallback
        // below. For example, a palette with types [a, b] yields two Pattern2 objects sharing the
        // SKU's metadata.
        final List<String> lipstickNames = getItem3(index).getPalette().isBuiltin() ?
                Collections.emptyList() : YmkDatabaseQuery.LipstickDao.queryLipstickTypes(YmkDatabase.readableDatabase(),
                (((YMKPrimitiveData.PalettePrimitive) getItem3(index).getPalette().getData()).getGuid()), null);
        //noinspection Duplicates
        if (!CollectionUtils.isEmpty(lipstickNames)) {
            for (final String type : lipstickNames) {
                list.add(new SkuUnit.Pattern2(sku.getSkuMetadata(), type));
            }
        }
        // Returns the SKU's own patterns when no lipstick types were found.
        if (list.isEmpty()) {
            return sku.getPatterns();
        }
        return list;
    }

    public void setColorAndPattern(@NonNull final String color, @NonNull final String pattern) {
        // The image is looked up by name through the activity's loader. All items are then
        // redrawn, so each rebinds with the new image and pattern name.
        bitmapDrawable = ActivityImageLoader.forActivity(getActivity()).getDrawable(color);
        patternName = pattern;
        notifyItemsChanged();
    }

    /** The swatch image of the chosen lipstick finish and the selected pattern's id. */
    void setPatternStyle(@NonNull final String paletteStyle, @NonNull final String patternId) {
        setColorAndPattern(paletteStyle, patternId);
    }

    /**
     * Declaration order fixes the ordinals used by getItemViewType.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {

        NONE {
            @NonNull
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                                 @NonNull final ViewGroup parent) {

                final View view = layoutInflater.inflate(R.layout.item_color_feature_none_ex, parent, false);
                return new ColorAdapter.ColorViewHolder(view);
            }
        },

        COLOR {
            @NonNull
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                                 @NonNull final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_ex, parent, false);
                return new ColorAdapter.ColorViewHolder(view);
            }
        },

    }

}
