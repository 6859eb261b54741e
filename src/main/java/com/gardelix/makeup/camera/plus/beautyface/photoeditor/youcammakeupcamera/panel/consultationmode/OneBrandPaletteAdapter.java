/*
 * Colour palette list adapters for consultation mode, each turning SkuUnit.Palette entries into
 * ColorAdapter.ColorItem rows and marking the selected row. Every subclass passes its own
 * two-constant ViewType enum to the base adapter and returns a constant's ordinal from
 * getItemViewType, so the "none" entry and real colours get different holders. Most holders
 * inflate a layout chosen at creation time by whether ConsultationModeUnit reports accessibility
 * mode. The shade-finder and hair adapters then call a bind hook on their own holder types. The
 * hair adapter shows its items at once and swaps them again when richer colour items arrive
 * asynchronously, and the lipstick adapter tints a mask bitmap with a colour read through a cache.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShadeFinderUtils;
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
 * Base palette adapter, its holder factories given as a list built from an enum's values(), which
 * are in declaration order, so a constant's ordinal equals its index in that list.
 */
class OneBrandPaletteAdapter extends ColorPickerAdapter<ColorAdapter.ColorItem, ColorAdapter.ColorViewHolder> {
    /**
     * Feature whose description goes into the "turn off" accessibility label of the default item.
     * It is set once in the constructor and used nowhere else.
     */
    private final SkuBeautyMode.FeatureMode featureMode;

    public OneBrandPaletteAdapter(final Activity activity, final List<? extends HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder>> viewTypes, SkuBeautyMode.FeatureMode mode) {
        super(activity, viewTypes);
        this.featureMode=mode;
    }

    /** Shows the given items (the "none" item included) in place of the current ones. */
    void replaceAllItems(List<ColorAdapter.ColorItem> items) {
        replaceItems(items);
    }

    /** The activity the palette is shown in; its holders load colour textures with it. */
    Activity getContext() {
        return getActivity();
    }

    @Override
    protected ColorAdapter.ColorItem createItem(final SkuUnit.Palette palette) {
        return new ColorAdapter.ColorItem(palette);
    }

    @Override
    public void onBindViewHolder(final ColorAdapter.ColorViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        holder.setItemSelected(position == getSelectedPosition());
        if( isDefaultItemAt(position) ) {
            // The label is built from application-context resources, joined as "turn off" text +
            // feature description + "button" text, with no separator added between the parts.
            Resources r = AppContext.getContext().getResources();
            holder.itemView.setContentDescription(r.getString(R.string.accessibility_turn_off) + AccessibilityUtils.getFeatureDescription(featureMode)+ r.getString(R.string.accessibility_button));
        }
    }

    /**
     * Palette whose layout choice compares items with the default item by reference.
     */
    protected static class LivePaletteAdapter extends OneBrandPaletteAdapter {

        public LivePaletteAdapter(final Activity activity, SkuBeautyMode.FeatureMode mode) {
            super(activity, Arrays.asList(ViewType.values()), mode);
        }

        @Override
        public int getItemViewType(final int position) {
            // Uses ==, so only the exact defaultItem instance is drawn as NONE; a different object
            // holding the same palette is drawn as COLOR.
            return (getItem3(position) == defaultItem ? LivePaletteAdapter.ViewType.NONE : LivePaletteAdapter.ViewType.COLOR).ordinal();
        }

        /**
         * NONE and COLOR each delegate createViewHolder to createHolder, which reads the
         * accessibility flag when the holder is created; holders made earlier keep the layout they
         * were inflated with.
         */
        enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public ColorAdapter.ColorViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final int id = ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none;
                    return new ColorAdapter.ColorViewHolder(inflater.inflate(id, parent, false));
                }
            },
            /**
             * Colour cells use the consultation camera colour layout, or its accessibility
             * variant.
             */
            COLOR {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public ColorAdapter.ColorViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final int id = ConsultationModeUnit.isAccessibilityMode()?R.layout.consultation_camera_item_accessibility_color:R.layout.consultation_camera_item_color;
                    return new ColorAdapter.ColorViewHolder(inflater.inflate(id, parent, false));
                }
            };
        }
    }

    /**
     * Same NONE layouts as LivePaletteAdapter, but colour cells use item_color_ex outside
     * accessibility mode. LipstickPaletteAdapter inherits this layout rule.
     */
    static class LivePaletteExAdapter extends OneBrandPaletteAdapter {
        LivePaletteExAdapter(final Activity activity, SkuBeautyMode.FeatureMode mode) {
            super(activity, Arrays.asList(ViewType.values()),mode);
        }

        @Override
        public int getItemViewType(final int position) {
            // Here the layout follows isDefaultItemAt(position) rather than defaultItem. Every
            // position for which it is true is drawn with the "none" layout.
            return (isDefaultItemAt(position) ? LivePaletteExAdapter.ViewType.NONE : LivePaletteExAdapter.ViewType.COLOR).ordinal();
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public ColorAdapter.ColorViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final int id = ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none;
                    return new ColorAdapter.ColorViewHolder(inflater.inflate(id, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public ColorAdapter.ColorViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    // Only this layout id differs from LivePaletteAdapter's COLOR constant.
                    final int id = ConsultationModeUnit.isAccessibilityMode() ? R.layout.consultation_camera_item_accessibility_color : R.layout.item_color_ex;
                    return new ColorAdapter.ColorViewHolder(inflater.inflate(id, parent, false));
                }
            };
        }
    }

    /**
     * Skin-tone palette whose holders show shade-finder category labels and a hot icon for best
     * matches. Its feature mode is fixed to SKIN_TONE.
     */
    static class ShadeFinderPaletteAdapter extends OneBrandPaletteAdapter {

        public ShadeFinderPaletteAdapter(final Activity activity) {
            super(activity, Arrays.asList(ViewType.values()),SkuBeautyMode.FeatureMode.SKIN_TONE);
        }

        @Override
        public int getItemViewType(final int position) {
            return (isDefaultItemAt(position) ? ShadeFinderPaletteAdapter.ViewType.NONE : ShadeFinderPaletteAdapter.ViewType.COLOR).ordinal();
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                // Unlike the other adapters, this NONE holder always uses item_color_none and
                // ignores accessibility mode.
                public OneBrandPaletteAdapter.ShadeFinderPaletteAdapter.ShadeFinderViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new OneBrandPaletteAdapter.ShadeFinderPaletteAdapter.ShadeFinderViewHolder.ShadeNoneViewHolder(inflater.inflate(R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public ColorAdapter.ColorViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    // Colour cells get a ShadeCategoryViewHolder, whose layout must contain
                    // shadeCategoryText.
                    return new OneBrandPaletteAdapter.ShadeFinderPaletteAdapter.ShadeFinderViewHolder.ShadeCategoryViewHolder(inflater.inflate(R.layout.consultation_camera_shade_finder_item_color, parent, false));
                }
            };
        }

        @Override
        public void onBindViewHolder(final ColorAdapter.ColorViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            final OneBrandPaletteAdapter.ShadeFinderPaletteAdapter.ShadeFinderViewHolder h = (OneBrandPaletteAdapter.ShadeFinderPaletteAdapter.ShadeFinderViewHolder) holder;
            h.bind(this, getItem3(position));
        }

        /**
         * Holder base for the shade finder, whose bind hook does nothing. The none holder keeps
         * that empty hook.
         */
        static class ShadeFinderViewHolder extends ColorAdapter.ColorViewHolder {

            public ShadeFinderViewHolder(final View view) {
                super(view);
            }

            void bind(final OneBrandPaletteAdapter adapter, final ColorAdapter.ColorItem item) {

            }

            private static class ShadeNoneViewHolder extends OneBrandPaletteAdapter.ShadeFinderPaletteAdapter.ShadeFinderViewHolder {

                public ShadeNoneViewHolder(final View view) {
                    super(view);
                }

            }

            private static class ShadeCategoryViewHolder extends OneBrandPaletteAdapter.ShadeFinderPaletteAdapter.ShadeFinderViewHolder {
                /**
                 * Looked up once in the constructor and reused whenever the holder is rebound.
                 */
                private final TextView categoryText;

                public ShadeCategoryViewHolder(final View view) {
                    super(view);
                    this.categoryText = view.findViewById(R.id.shadeCategoryText);
                }

                @Override
                void bind(final OneBrandPaletteAdapter adapter, final ColorAdapter.ColorItem item) {
                    // Requires the palette to carry a shade. Its guid keys both the category
                    // lookup and the label lookup.
                    final String shadeGuid = item.getPalette().getShade().getGuid();
                    final List<ShadeFinderUtils.ShadeFinderCategory> categories = ShadeFinderUtils.getItemCategories(shadeGuid);
                    // Items in the NONE category get an empty label. The hot icon below is always set,
                    // shown only for BEST_MATCH items.
                    if (!categories.contains(ShadeFinderUtils.ShadeFinderCategory.NONE)) {
                        this.categoryText.setText(ShadeFinderUtils.getItemLabel(shadeGuid));
                    } else {
                        this.categoryText.setText("");
                    }
                    this.setHotIconVisible(categories.contains(ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH));
                }
            }
        }
    }

    /**
     * Hair-dye palette with the feature mode fixed to HAIR_DYE. Colour cells show a texture image
     * loaded from a URL.
     */
    static class LiveHairPaletteAdapter extends OneBrandPaletteAdapter {

        LiveHairPaletteAdapter(final Activity activity) {
            super(activity, Arrays.asList(ViewType.values()),SkuBeautyMode.FeatureMode.HAIR_DYE);
        }

        /** Puts the items with loaded colours in place; the "none" entry stays first. */
        private void updateHairColors(final List<ColorAdapter.ColorItem> items) {
            // An empty emission is ignored, so the items set earlier stay on screen.
            if (items.isEmpty()) {
                return;
            }
            // Overwrites whatever the emitted list holds at index 0 with the adapter's own default
            // item, so the first slot is always the "none" entry.
            items.set(0, this.defaultItem);
            this.replaceAllItems(items);
        }

        @Override
        public void setItems(final Iterable<SkuUnit.Palette> palettes) {
            final List<ColorAdapter.ColorItem> items = toItems(palettes);
            // set(0, …) throws IndexOutOfBoundsException when toItems returns an empty list, and
            // replaces the first converted item otherwise.
            items.set(0, this.defaultItem);
            this.replaceAllItems(items);
            HairDyePaletteAdapter
                    .createColorItems(palettes)
                    .subscribe(this::updateHairColors, RxSchedulers.ERROR_CONSUMER);
        }

        @Override
        public int getItemViewType(final int position) {
            // Every position the base reports as default gets the NONE holder; all others get
            // COLOR.
            return (isDefaultItemAt(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public HairPaletteViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final int id = ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none;
                    return new HairPaletteViewHolder.HairNoneViewHolder(inflater.inflate(id, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public HairPaletteViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final int id = ConsultationModeUnit.isAccessibilityMode() ? R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_hair_dye_item_color;
                    return new HairPaletteViewHolder.HairColorViewHolder(inflater.inflate(id, parent, false));
                }
            };
        }

        @Override
        public void onBindViewHolder(final ColorAdapter.ColorViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            // Both ViewType constants create HairPaletteViewHolder subclasses, which is what makes
            // this cast valid.
            final OneBrandPaletteAdapter.LiveHairPaletteAdapter.HairPaletteViewHolder h = (OneBrandPaletteAdapter.LiveHairPaletteAdapter.HairPaletteViewHolder) holder;
            h.bind(this, getItem3(position));
        }

        static class HairPaletteViewHolder extends ColorAdapter.ColorViewHolder {

            public HairPaletteViewHolder(final View view) {
                super(view);
            }

            /**
             * No-op for the "none" holder; only HairColorViewHolder overrides it.
             */
            void bind(final OneBrandPaletteAdapter adapter, final ColorAdapter.ColorItem item) {
            }

            private static class HairNoneViewHolder extends OneBrandPaletteAdapter.LiveHairPaletteAdapter.HairPaletteViewHolder {

                public HairNoneViewHolder(final View view) {
                    super(view);
                }

            }

            private static class HairColorViewHolder extends OneBrandPaletteAdapter.LiveHairPaletteAdapter.HairPaletteViewHolder {
                /**
                 * Must exist as colorItemColorTexture in both the hair-dye colour layout and the
                 * accessibility colour layout, since either may be inflated.
                 */
                final ImageView colorTexture;

                public HairColorViewHolder(final View view) {
                    super(view);
                    this.colorTexture = view.findViewById(R.id.colorItemColorTexture);
                }

                @Override
                void bind(final OneBrandPaletteAdapter adapter, final ColorAdapter.ColorItem item) {
                    // Clearing first stops a recycled holder from showing the previous item's
                    // texture while loading, or when the palette has no colours.
                    colorTexture.setImageBitmap(null);
                    if (item.getPalette().getColors().isEmpty()) {
                        return;
                    }
                    // Only the first colour is shown, and it must be a ColorPrimitive or the cast
                    // throws.
                    final YMKPrimitiveData.ColorPrimitive color = (YMKPrimitiveData.ColorPrimitive) item.getPalette().getColors().get(0);
                    // The texture URL comes from the colour's brand guid and colour guid together.
                    final String colorUrl = ColorUrlResolver.resolve(color.getBrandGuid(),color.getColorGuid());
                    // Glide with an Activity ties the request to that activity's lifecycle; the
                    // image cross-fades in over the cleared view.
                    Glide.with(adapter.getContext())
                            .load(colorUrl)
                            .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                            .into(colorTexture);
                }
            }
        }
    }

    /**
     * Lipstick palette that draws each colour cell as a mask, tinted with the stored lipstick
     * colour and topped with a gloss bitmap when possible.
     */
    static class LipstickPaletteAdapter extends LivePaletteExAdapter {
        /**
         * Loads mask images by image key for the activity this adapter was built with.
         */
        final ActivityImageLoader imageLoader;

        /**
         * Guava cache keyed by palette id with no size limit or expiry set, so each looked-up
         * record stays for the adapter's lifetime. A loader that returns null or throws makes
         * get() throw, which getCachedLipstick absorbs.
         */
        private final LoadingCache<String, YmkDatabaseQuery.LipstickResult.LipstickData> lipstickCache = CacheBuilder.newBuilder().build(CacheLoader.from(id -> queryLipstick(id)));

        LipstickPaletteAdapter(final Activity activity) {
            super(activity,SkuBeautyMode.FeatureMode.LIPSTICK);
            this.imageLoader = ActivityImageLoader.forActivity(activity);
        }

        /**
         * Every lookup uses the holographic lipstick type name together with the record id.
         */
        private static YmkDatabaseQuery.LipstickResult.LipstickData queryLipstick(final String recordId) {
            return PanelDataCenter.queryLipstickData(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getName(), recordId);
        }

        @Override
        public void onBindViewHolder(final ColorAdapter.ColorViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            // Calls the holder's own createItem with the palette before the mask is chosen.
            holder.createItem(getItem3(position).getPalette());

            // The database is queried on every bind, not only the first time a palette is seen.
            final SQLiteDatabase db = YmkDatabase.readableDatabase();
            // The null is cast so the SourceType overload of queryColorNames is the one called.
            final List<String> colorNames = YmkDatabaseQuery.LipstickDao.queryColorNames(db, getItem3(position).getPalette().getId(),(YMKPrimitiveData.SourceType)null);

            final String maskEffect;
            final String lipstickText = !CollectionUtils.isEmpty(colorNames) ? colorNames.get(0) : "";
            // The first colour name picks a LipstickType, and that type's image key names the mask
            // image.
            maskEffect = !TextUtils.isEmpty(lipstickText) ? YMKPrimitiveData.LipstickType.fromName(lipstickText).getImageKey() : null;
            final BitmapDrawable maskDrawable = TextUtils.isEmpty(maskEffect) ? null : this.imageLoader.getDrawable(maskEffect);

            // Without a valid name or a loaded mask, the holder gets the untinted mask, or null,
            // and no gloss.
            if (!YMKPrimitiveData.isValid(lipstickText) || maskDrawable == null) {
                holder.setMaskBitmap(maskDrawable == null ? null : maskDrawable.getBitmap());
            }
            else {
                final YmkDatabaseQuery.LipstickResult.LipstickData lipstickData = getCachedLipstick(getItem3(position).getPalette().getId(), lipstickCache);
                // A missing record tints with YMKPrimitiveData.DEFAULT_COLOR instead of the stored
                // colour.
                final int color = lipstickData == YmkDatabaseQuery.LipstickResult.NOT_FOUND ? YMKPrimitiveData.DEFAULT_COLOR : lipstickData.getColor();

                // The mask is tinted with the cached colour; for a missing record that is the
                // default colour.
                holder.setMaskBitmapTinted(maskDrawable.getBitmap(), color);

                // The gloss image is loaded through the loader found from the holder's view, using
                // the default image key, and a null drawable gives a null gloss.
                final BitmapDrawable drawable = ActivityImageLoader.forView(holder.itemView).getDrawable(YMKPrimitiveData.getDefaultImageKey());
                holder.setGlossBitmap(drawable == null ? null : drawable.getBitmap());
            }
        }

        /**
         * Any Throwable from the cache, including loader failures and null results, is turned into
         * NOT_FOUND, so binding never fails on a lookup.
         */
        private static YmkDatabaseQuery.LipstickResult.LipstickData getCachedLipstick(final String recordId, final LoadingCache<String, YmkDatabaseQuery.LipstickResult.LipstickData> cache) {
            try {
                return cache.get(recordId);
            } catch (final Throwable e) {
                return YmkDatabaseQuery.LipstickResult.NOT_FOUND;
            }
        }
    }
}
