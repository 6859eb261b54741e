/*
 * Lists hair-dye palettes, showing a "none" cell for palettes without colours and a swatch of the
 * first colour otherwise. setItems lets the base ColorAdapter build the items, then asks
 * VenusHelper to prepare the palettes and refreshes the items on the main thread when that
 * completes. The static loaders return the same preparation, or items with their colour lists
 * filled in, built off the main thread. View types are ViewType ordinals: getItemViewType picks
 * one per item, and the matching constant creates the holder.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ColorUrlResolver;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.Palette;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.rx.RxSchedulers;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HairDyePaletteAdapter extends ColorAdapter<ColorAdapter.ColorItem, HairDyePaletteAdapter.HairDyePaletteViewHolder>
{
    HairDyePaletteAdapter(final Activity activity)
    {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @SuppressLint("CheckResult")
    @Override
    public void setItems(final Iterable<Palette> palettes)
    {
        super.setItems(palettes);
        // palettes is walked again here after the base class used it, so it must be re-iterable.
        // The subscription's Disposable is not kept, hence the CheckResult suppression.
        loadPaletteTextures(palettes).subscribe(this::notifyItemsChanged, RxSchedulers.ERROR_CONSUMER);
    }

    /**
     * Returns exactly what loadPaletteTextures does.
     */
    public static io.reactivex.Completable fromSkuSets(final Iterable<Palette> palettes) {
        return loadPaletteTextures(palettes);
    }

    public static io.reactivex.Completable loadPaletteTextures(final Iterable<Palette> palettes)
    {
        // Despite its name, this list holds one palette id per palette, in iteration order; that
        // is what preparePalettes receives.
        final List<String> textureUrls = new ArrayList<>();
        for (final Palette palette : palettes)
        {
            textureUrls.add(palette.getPaletteId());
        }
        // Completes on the main thread once the palettes are prepared; the emitted value is
        // dropped.
        return VenusHelper.getInstance().preparePalettes(textureUrls).observeOn(AndroidSchedulers.mainThread()).ignoreElement();
    }

    @Override
    public int getItemViewType(final int position)
    {
        final Palette palette = getItem3(position).getPalette();
        // A palette whose colour list is null or empty gets the ORIGINAL cell, and any other gets
        // the COLOR swatch.
        return (isEmptyPalette(palette) ? ViewType.ORIGINAL : ViewType.COLOR).ordinal();
    }

    static boolean isEmptyPalette(final Palette palette)
    {
        final List<? extends YMKPrimitiveData.ColorPrimitive> colors = palette.getColors();
        return colors == null || colors.isEmpty();
    }

    /** The "no palette" entry: null or the NONE palette. */
    static boolean isNone(final Palette palette)
    {
        return palette == null || palette == Palette.NONE;
    }

    /** Position of the item showing the palette with the same id, or -1. */
    public int indexOf(final Palette palette)
    {
        if (palette == null)
        {
            return -1;
        }
        for (int i = 0; i < getItemCount(); i++)
        {
            final Palette itemPalette = getItem3(i).getPalette();
            // Matches by identity first, then by id equality; items with a null palette are
            // skipped, and the first match wins.
            if (itemPalette == palette || (itemPalette != null && itemPalette.getId().equals(palette.getId())))
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(final HairDyePaletteViewHolder holder, final int position)
    {
        super.onBindViewHolder(holder, position);
        // For a NoneViewHolder this is the empty base bindItem, so only SwatchViewHolder loads an
        // image.
        holder.bindItem(this, getItem3(position));
    }

    @Override
    public ColorItem createItem(final Palette palette)
    {
        // Unlike createColorItems, this sets no colour list on the item.
        return new ColorItem(palette);
    }

    public static io.reactivex.Single<List<ColorAdapter.ColorItem>> loadItems(final Iterable<Palette> palettes) {
        // Returns exactly what createColorItems does.
        return createColorItems(palettes);
    }

    /** Items for the palettes with their colours loaded, built off the main thread and delivered on it. */
    public static io.reactivex.Single<List<ColorAdapter.ColorItem>> createColorItems(final Iterable<Palette> palettes) {
        // Runs on subscription, on an io thread. Each palette needs a non-null colour list, whose
        // entries are copied into a new list for the item.
        return io.reactivex.Single.fromCallable(() -> {
            List<ColorAdapter.ColorItem> items = new ArrayList<>();
            for (Palette palette : palettes) {
                ColorAdapter.ColorItem item = new ColorAdapter.ColorItem(palette);
                item.setColors(new ArrayList<YMKPrimitiveData.ColorPrimitive>(palette.getColors()));
                items.add(item);
            }
            return items;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    static class HairDyePaletteViewHolder extends ColorAdapter.ColorViewHolder
    {
        public HairDyePaletteViewHolder(final View itemView)
        {
            super(itemView);
        }

        void bindItem(final HairDyePaletteAdapter adapter, final ColorItem item)
        {
        }

        private static class NoneViewHolder extends HairDyePaletteViewHolder
        {
            public NoneViewHolder(final View itemView)
            {
                super(itemView);
            }
        }

        private static class SwatchViewHolder extends HairDyePaletteViewHolder
        {
            final ImageView colorTexture;

            public SwatchViewHolder(final View hostView)
            {
                super(hostView);
                colorTexture = (ImageView) hostView.findViewById(R.id.colorItemColorTexture);
            }

            @Override
            void bindItem(HairDyePaletteAdapter adapter, final ColorItem item)
            {
                // Clearing first keeps a recycled holder from showing the previous palette's
                // swatch while loading, or at all when this palette has no colours.
                colorTexture.setImageBitmap(null);
                if (item.getPalette().getColors().isEmpty()) return;
                // Only the first colour of the palette is shown.
                YMKPrimitiveData.ColorPrimitive color = item.getPalette().getColors().get(0);

                Glide.with(adapter.getActivity())
                        .load(ColorUrlResolver.resolve(color.getColor(), color.getTexture()))
                        .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                        .into(colorTexture);
            }
        }
    }

    enum ViewType implements HolderTypeFactory.PaletteViewType<HairDyePaletteViewHolder>
    {
        /**
         * The ordinals are the ints getItemViewType returns, so reordering the constants changes
         * which holder each type creates.
         */
        ORIGINAL
                {
                    @Override
                    public HairDyePaletteViewHolder createViewHolder(final LayoutInflater store, final ViewGroup parent)
                    {
                        return createHolder(store, parent);
                    }

                    public HairDyePaletteViewHolder createHolder(final LayoutInflater store, final ViewGroup parent)
                    {
                        // The none layout, for which nothing further is bound.
                        return new HairDyePaletteViewHolder.NoneViewHolder(
                                store.inflate(R.layout.item_color_feature_none, parent, false));
                    }
                },
        COLOR
                {
                    @Override
                    public HairDyePaletteViewHolder createViewHolder(final LayoutInflater store, final ViewGroup parent)
                    {
                        return createHolder(store, parent);
                    }

                    public HairDyePaletteViewHolder createHolder(final LayoutInflater store, final ViewGroup parent)
                    {
                        // The swatch layout, holding the colorItemColorTexture image that
                        // SwatchViewHolder fills.
                        return new HairDyePaletteViewHolder.SwatchViewHolder(
                                store.inflate(R.layout.item_color_hair_dye, parent, false));
                    }
                },
    }
}
