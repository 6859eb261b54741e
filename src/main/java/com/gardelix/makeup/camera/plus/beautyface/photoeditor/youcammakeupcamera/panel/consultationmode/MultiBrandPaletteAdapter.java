/*
 * Supplies the colour-palette lists for consultation mode; each palette becomes a ColorItem, the
 * selected row is marked, and the default entry is announced as a button that turns the feature
 * off. Each subclass passes every value of its own ViewType enum to the base constructor and
 * returns that enum's ordinals from getItemViewType, so NONE is used for the default entry and
 * COLOR for the rest. The hair adapter shows its palettes at once and swaps in a loaded list
 * later. The lipstick adapter reads the lipstick type from the database on each bind to choose and
 * tint a texture.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ColorUrlResolver;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AccessibilityUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorPickerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;
import com.pf.common.AppContext;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

/**
 * Base for every adapter below; featureMode is kept only to build the spoken label of the default
 * entry.
 */
class MultiBrandPaletteAdapter extends ColorPickerAdapter<ColorAdapter.ColorItem, ColorAdapter.ColorViewHolder> {
    private final SkuBeautyMode.FeatureMode featureMode;

    /**
     * Private, so only the nested subclasses can create it; each one passes its own ViewType
     * values as the delegate list.
     */
    private MultiBrandPaletteAdapter(Activity activity,
                                     List<? extends HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder>> viewTypeDelegates,
                                     SkuBeautyMode.FeatureMode featureMode) {
        super(activity, viewTypeDelegates);
        this.featureMode = featureMode;
    }

    @Override
    protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
        return new ColorAdapter.ColorItem(palette);
    }

    @Override
    public void onBindViewHolder(ColorAdapter.ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Selection state is set on every bind, because a recycled holder would otherwise keep the
        // highlight from the row it showed before.
        holder.setItemSelected(position == getSelectedPosition());
        if (isDefaultItemAt(position)) {
            // the none item is announced as a turn-off button for the feature
            Resources res = AppContext.getContext().getResources();
            // The three parts are joined with no separator, so the strings themselves must supply
            // any spacing.
            holder.itemView.setContentDescription(
                    res.getString(R.string.accessibility_turn_off)
                            + AccessibilityUtils.getFeatureDescription(featureMode)
                            + res.getString(R.string.accessibility_button));
        }
    }

    /**
     * Uses the "_ex" item layouts; LipstickPaletteAdapter builds on this class, so it uses these
     * layouts too.
     */
    static class MultiBrandPaletteExAdapter extends MultiBrandPaletteAdapter {
        MultiBrandPaletteExAdapter(Activity activity, SkuBeautyMode.FeatureMode featureMode) {
            super(activity, Arrays.asList(ViewType.values()), featureMode);
        }

        @Override
        public int getItemViewType(int position) {
            // The default entry gets NONE's ordinal and every other position gets COLOR's; both
            // are positions within the list passed to the constructor.
            return (isDefaultItemAt(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // The accessibility check runs only when a holder is created, so a change of
                    // mode affects new holders only, not ones already in use.
                    return new ColorAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                                    R.layout.item_color_none_accessibility : R.layout.item_color_none_ex, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                        R.layout.consultation_camera_item_accessibility_color : R.layout.item_color_ex, parent, false));
                }
            }
        }
    }

    /**
     * Hair-dye palettes whose rows show a texture image through HairPaletteViewHolder.bindColor;
     * the feature mode is fixed to HAIR_DYE.
     */
    static class LiveHairPaletteAdapter extends MultiBrandPaletteAdapter {
        LiveHairPaletteAdapter(Activity activity) {
            super(activity, Arrays.asList(ViewType.values()), SkuBeautyMode.FeatureMode.HAIR_DYE);
        }

        /** Puts the items with loaded colours in place; the "none" entry stays first. */
        private void isSelectable(List<ColorAdapter.ColorItem> items) {
            // A loaded empty list is ignored, so the items already shown by setItems stay in
            // place.
            if (!items.isEmpty()) {
                // Replacing index 0 keeps the default entry first in the loaded list too.
                items.set(0, defaultItem);
                updateItems(items);
            }
        }

        @Override
        public void setItems(Iterable<SkuUnit.Palette> items) {
            // Items are built and shown right away, so the list is filled before the asynchronous
            // load finishes.
            List<ColorAdapter.ColorItem> newItems = createItems(items);
            // The first created item is replaced by defaultItem. An empty palette list is left
            // empty.
            if (!newItems.isEmpty()) {
                newItems.set(0, defaultItem);
            }
            updateItems(newItems);
            // The loaded items reach isSelectable, which replaces the list again; errors go to the
            // shared error consumer and leave the first list showing.
            HairDyePaletteAdapter.loadItems(items).subscribe(this::isSelectable, RxSchedulers.ERROR_CONSUMER);
        }

        @Override
        public int getItemViewType(int position) {
            // The COLOR ordinal is read from OneBrandPaletteAdapter's enum, not from this class's
            // ViewType.
            return isDefaultItemAt(position) ? ViewType.NONE.ordinal() : OneBrandPaletteAdapter.LiveHairPaletteAdapter.ViewType.COLOR.ordinal();
        }

        @Override
        public void onBindViewHolder(ColorAdapter.ColorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // The cast needs every holder this adapter binds to be a HairPaletteViewHolder; both
            // create methods of this class's ViewType return one.
            HairPaletteViewHolder hairPaletteViewHolder = (HairPaletteViewHolder) holder;
            hairPaletteViewHolder.bindColor(this, getItem3(position));
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
            NONE {
                @Override
                public HairPaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new HairPaletteViewHolder.NoneViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public HairPaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new HairPaletteViewHolder.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_hair_dye_item_color, parent, false));
                }
            }
        }

        /**
         * Holder whose bindColor does nothing by default; only the colour subclass draws a
         * texture, so the default entry gets no image.
         */
        static class HairPaletteViewHolder extends ColorAdapter.ColorViewHolder {
            public HairPaletteViewHolder(View itemView) {
                super(itemView);
            }

            /* package */ void bindColor(MultiBrandPaletteAdapter adapter, ColorAdapter.ColorItem item) {
            }

            private static class ColorViewHolder extends HairPaletteViewHolder {
                final ImageView colorTexture;

                public ColorViewHolder(View itemView) {
                    super(itemView);
                    colorTexture = itemView.findViewById(R.id.colorItemColorTexture);
                }

                /* package */ @Override
                void bindColor(MultiBrandPaletteAdapter adapter, ColorAdapter.ColorItem item) {
                    // The old image is cleared first, so a recycled row never shows the last
                    // texture while Glide loads or when the palette has no colours.
                    colorTexture.setImageBitmap(null);
                    if (item.getPalette().getColors().isEmpty()) {
                        return;
                    }

                    // Only the first colour of the palette picks the texture.
                    YMKPrimitiveData.ColorPrimitive colorPrimitive = item.getPalette().getColors().get(0);

                    // Loading goes through the adapter's activity, and the image fades in once the
                    // texture from the resolved URL arrives.
                    Glide.with(adapter.getActivity())
                        .load(ColorUrlResolver.resolve(colorPrimitive.getTexture(), colorPrimitive.getTextureKey())).transition(new DrawableTransitionOptions()
                        .crossFade()).into(colorTexture);
                }
            }

            private static class NoneViewHolder extends HairPaletteViewHolder {
                public NoneViewHolder(View itemView) {
                    super(itemView);
                }
            }
        }
    }

    /**
     * Plain live-camera palette that uses the consultation_camera_item_color layouts and adds no
     * binding of its own.
     */
    protected static class LivePaletteAdapter extends MultiBrandPaletteAdapter {

        public LivePaletteAdapter(Activity activity, SkuBeautyMode.FeatureMode featureMode) {
            super(activity, Arrays.asList(ViewType.values()), featureMode);
        }

        @Override
        public int getItemViewType(int position) {
            return (isDefaultItemAt(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_item_color, parent, false));
                }
            }
        }
    }

    /**
     * Adds lipstick texture masks to the Ex rows; a holographic texture is tinted with a colour
     * looked up per palette.
     */
    static class LipstickPaletteAdapter extends MultiBrandPaletteExAdapter {
        /**
         * Guava cache with no size limit, keyed by palette id; each key runs lookupLipstick once
         * and then serves the stored result.
         */
        private final LoadingCache<String, YmkDatabaseQuery.LipstickResult.LipstickData> lipstickCache = CacheBuilder.newBuilder().build(CacheLoader.from(MultiBrandPaletteAdapter.LipstickPaletteAdapter::lookupLipstick));
        /**
         * Image loader tied to the activity; it returns lipstick texture drawables by texture
         * name.
         */
        final ActivityImageLoader textureCache;

        LipstickPaletteAdapter(Activity activity) {
            super(activity, SkuBeautyMode.FeatureMode.LIPSTICK);
            this.textureCache = ActivityImageLoader.forActivity(activity);
        }

        private static YmkDatabaseQuery.LipstickResult.LipstickData lookupLipstick(String glossColor) {
            // The query always uses the holographic lipstick type name, and the cache key goes in
            // as the colour argument.
            return PanelDataCenter.queryLipstickData(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getName(), glossColor);
        }

        @Override
        public void onBindViewHolder(ColorAdapter.ColorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.setPalette(getItem3(position).getPalette());
            // The database is queried on the binding thread every time a row is bound; only the
            // holographic colour is cached.
            SQLiteDatabase db = YmkDatabase.readableDatabase();
            String itemId = ((YMKPrimitiveData.PalettePrimitive) getItem3(position).getPalette().getData()).getPaletteGuid();
            List<String> styleTypeList = YmkDatabaseQuery.LipstickDao.queryLipstickTypes(db, itemId, (YMKPrimitiveData.SourceType) null);
            // Only the first stored type counts. For example, an empty type list gives feature "",
            // type null and drawable null, so the else branch sets a null mask.
            String feature = CollectionUtils.isEmpty(styleTypeList) ? "" : styleTypeList.get(0);
            String type = TextUtils.isEmpty(feature) ? null : YMKPrimitiveData.LipstickType.fromName(feature).getTextureName();
            BitmapDrawable drawable = TextUtils.isEmpty(type) ? null : textureCache.getDrawable(type);
            // Both checks are needed: a holographic type whose texture has not loaded falls back
            // to a plain null mask.
            if (YMKPrimitiveData.isHolographic(feature) && drawable != null) {
                YmkDatabaseQuery.LipstickResult.LipstickData data = getCachedLipstick(getItem3(position).getPalette().getId(), lipstickCache);
                // An EMPTY result, including one from a failed lookup, is drawn with the default
                // colour.
                int color = data == YmkDatabaseQuery.LipstickResult.EMPTY ? YMKPrimitiveData.DEFAULT_COLOR : data.getColor();
                holder.setMaskBitmapTinted(drawable.getBitmap(), color);
                // The gloss layer comes from the loader tied to the holder's view; if it is
                // missing, a null gloss bitmap is passed.
                BitmapDrawable gloss = ActivityImageLoader.forView(holder.itemView).getDrawable(YMKPrimitiveData.getGlossTextureName());
                holder.setGlossBitmap(gloss != null ? gloss.getBitmap() : null);
            } else {
                Bitmap bitmap = drawable != null ? drawable.getBitmap() : null;
                holder.setMaskBitmap(bitmap);
            }
        }

        // falls back to the empty result when the lookup fails
        private static YmkDatabaseQuery.LipstickResult.LipstickData getCachedLipstick(String glossColor, LoadingCache<String, YmkDatabaseQuery.LipstickResult.LipstickData> cache) {
            try {
                // Guava wraps loader failures and null loader results in exceptions; catching
                // Throwable catches both. A failed key is not stored in the cache, so it is looked
                // up again on the next bind.
                return cache.get(glossColor);
            } catch (Throwable ignore) {
                return YmkDatabaseQuery.LipstickResult.EMPTY;
            }
        }

    }
}
