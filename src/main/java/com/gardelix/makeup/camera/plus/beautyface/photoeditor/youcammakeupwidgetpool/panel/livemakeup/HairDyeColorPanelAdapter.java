/*
 * Hair dye color list built on LivePanelAdapter, where position 0 is the none item and position n
 * shows panels[n-1]. Beyond the palettes passed in, only a palette with exactly expectedSize
 * colors is added, and item views are cached per palette id instead of recycled. For each color
 * item, getView reuses the view's makeup colors or loads the palette's colors on the database
 * scheduler. It then draws two colors as a pair and any other count as the palette's first color.
 * Subscriptions collect in disposables until dispose is called.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class HairDyeColorPanelAdapter extends LivePanelAdapter
{
    /**
     * Holds every color load started by getView; dispose cancels them all.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private final int expectedSize;
    private final Context context;

    /**
     * Views keyed by palette id; getView ignores the recycled view and reuses the one stored here,
     * so each palette keeps its own view.
     */
    private Map<String, ApplyImageStateTask> viewsByKey = new HashMap<>();

    @SuppressLint("CheckResult")
    HairDyeColorPanelAdapter(final Context context, final BeautyMode mode, final int size)
    {
        // Palettes load inside super, which calls addPanelsForMode before expectedSize is set
        // here, so the size check there sees 0 and lists nothing; it runs again once the size is
        // set, and a palette it adds then gets its key and color.
        super(context, mode, size);
        this.context = context;
        expectedSize = size;
        addPanelsForMode(panels, mode);
        // addPanelsForMode adds at most one palette, and before that call panels and itemKeys had
        // equal lengths, so panels.get(itemKeys.size()) is exactly the new palette.
        if (panels.size() > itemKeys.size())
        {
            addPanel(panels.get(itemKeys.size()));
        }
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup)
    {
        final String key = getPanelAt(position).getId();
        final ApplyImageStateTask boundItem = getOrCreateView(key);

        // Position 0 resolves to PalettePrimitive.EMPTY through getPanelAt and shows the none
        // texture without a border.
        if (position == 0)
        {
            boundItem.findViewById(R.id.nullItemBackground)
                    .setBackgroundResource(R.drawable.texture_contact_none);

            boundItem.findViewById(R.id.whiteBorder).setVisibility(View.GONE);
        }
        else
        {
           // Show the item's makeup colors, or the panel's colors when it has none
           disposables.add(io.reactivex.Single.fromCallable(new Callable<List<YMKPrimitiveData.ColorPrimitive>>()
            {
                @Override
                public List<YMKPrimitiveData.ColorPrimitive> call() throws Exception
                {
                    return boundItem.getMakeupColors();
                }
            }).flatMap((io.reactivex.functions.Function<List<YMKPrimitiveData.ColorPrimitive>, io.reactivex.SingleSource<List<YMKPrimitiveData.ColorPrimitive>>>) colorPrimitives ->
            {
                // Colors are cleared before either branch; the subscriber below sets them again
                // from whichever list arrives.
                boundItem.clearColors();
                if (!CollectionUtils.isEmpty(colorPrimitives))
                {
                    return io.reactivex.Single.just(colorPrimitives);
                }

                // Loads the palette's colors on the database query scheduler and delivers them on
                // the main thread, so the subscriber below updates the view on the UI thread.
                return loadColorsAt(position);
            }).subscribe((io.reactivex.functions.Consumer<List<YMKPrimitiveData.ColorPrimitive>>) colorPrimitives ->
            {
                final List<YMKPrimitiveData.ColorPrimitive> basePrimitives = new ArrayList<>();
                if (!CollectionUtils.isEmpty(colorPrimitives))
                {
                    basePrimitives.addAll(colorPrimitives);
                }
                boundItem.setMakeupColors(basePrimitives);
                // Exactly two colors are drawn as a pair. Zero, one, or three or more colors fall
                // back to the palette's first color; for example, a three-color list shows only
                // colors[position - 1].
                if (CollectionUtils.isEmpty(basePrimitives) || basePrimitives.size() != 2)
                {
                    boundItem.showPrimitive(context, getColor(position));
                }
                else
                {
                    boundItem.setColors(basePrimitives);
                }
            }, (io.reactivex.functions.Consumer<Throwable>) throwable ->
            {
                // On any error the item still shows the palette's first color.
                boundItem.showPrimitive(context, getColor(position));
            }));
        }

        // The view is stored under its key here, including views that getOrCreateView has just
        // created.
        viewsByKey.put(key, boundItem);
        return boundItem;
    }

    /**
     * Works like the base version but also rejects the applied palette when it has no colors or a
     * color count other than expectedSize, e.g. a 3-color palette when expectedSize is 2.
     */
    @Override
    protected void addPanelsForMode(List<YMKPrimitiveData.PalettePrimitive> panels, BeautyMode mode)
    {
        String panelId = EffectManager.getInstance().getPaletteGuid(mode);
        if (!itemKeys.contains(panelId) && PanelDataCenter.hasPalette(panelId))
        {
            YMKPrimitiveData.PalettePrimitive panel = PanelDataCenter.getPalette(panelId);
            List<YMKPrimitiveData.ColorPrimitive> panelColors = PanelDataCenter.getPaletteColors(panel);
            if (CollectionUtils.isEmpty(panelColors) || panelColors.size() != expectedSize)
            {
                return;
            }
            for (YMKPrimitiveData.PalettePrimitive p : panels)
            {
                if (SkuUnit.hasSameColors(PanelDataCenter.getPaletteColors(p), p.getColorCount(), panelColors,
                        panel.getColorCount()))
                {
                    return;
                }
            }
            panels.add(panel);
        }
    }

    private ApplyImageStateTask getOrCreateView(String panelKey)
    {
        // An empty key always gets a fresh view without a lookup.
        if (TextUtils.isEmpty(panelKey))
        {
            return new ApplyImageStateTask(mContext, R.layout.hair_dye_color_select_items);
        }
        ApplyImageStateTask view = viewsByKey.get(panelKey);
        if (view == null)
        {
            view = new ApplyImageStateTask(mContext, R.layout.hair_dye_color_select_items);
        }
        return view;
    }

    int getExpectedSize()
    {
        return expectedSize;
    }

    void dispose()
    {
        disposables.dispose();
    }

    /**
     * Mapped through getPanelAt, so a selected position of 0 yields PalettePrimitive.EMPTY.
     */
    YMKPrimitiveData.PalettePrimitive getSelectedPanel()
    {
        return getPanelAt(getSelectedPosition());
    }

    /**
     * Returns a new list, empty when PanelDataCenter gives no colors.
     */
    List<YMKPrimitiveData.ColorPrimitive> loadPaletteColors(final YMKPrimitiveData.PalettePrimitive p)
    {
        final List<YMKPrimitiveData.ColorPrimitive> primitivePanelColors = new ArrayList<>();
        final List<YMKPrimitiveData.ColorPrimitive> panelColors = PanelDataCenter.getColors(p);
        if (!CollectionUtils.isEmpty(panelColors))
        {
            primitivePanelColors.addAll(panelColors);
        }
        return primitivePanelColors;
    }

    /**
     * Returns the adapter position for a palette id, compared ignoring case: the panel index plus
     * one, 0 for an empty key or no panels, and -1 when no palette matches.
     */
    int indexOfKey(String itemKey)
    {
        if (TextUtils.isEmpty(itemKey) || CollectionUtils.isEmpty(panels))
        {
            return 0;
        }
        int i = 0;
        for (i = 0; i < panels.size(); i++)
        {
            if (panels.get(i).getId().equalsIgnoreCase(itemKey))
            {
                return i + 1;
            }
        }
        return -1;
    }

    private io.reactivex.Single<List<YMKPrimitiveData.ColorPrimitive>> loadColorsAt(int position)
    {
        YMKPrimitiveData.PalettePrimitive p = getPanelAt(position);
        return PanelDataCenter.loadColors(p)
                .subscribeOn(YmkDatabase.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

    }

    /**
     * Converts an adapter position to a palette: 1..size map to panels[position - 1]; 0 and
     * anything out of range give PalettePrimitive.EMPTY.
     */
    private YMKPrimitiveData.PalettePrimitive getPanelAt(int itemIndex)
    {
        if (!CollectionUtils.isEmpty(panels)
                && itemIndex > 0 && itemIndex <= panels.size())
        {
            return panels.get(itemIndex - 1);
        }
        return YMKPrimitiveData.PalettePrimitive.EMPTY;
    }

}
