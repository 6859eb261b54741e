/*
 * Builds the eye shadow item list for one palette. When a SKU id is given, it takes the pattern
 * ids that this palette and SKU yield. Otherwise it merges the palette's pattern ids by source and
 * may append the currently applied eye shadow pattern. Ids whose pattern cannot be loaded are
 * dropped, and each remaining pattern becomes an item in the inherited list.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

public class CustomColorPanelAdapter extends EyeShadowPanelAdapter
{
    private String panelId;

    private String subId;

    public CustomColorPanelAdapter(Context context, BeautyMode mode, String panelId, String skuId)
    {
        super(context, mode);
        this.panelId = panelId;
        this.subId = skuId;
        // The superclass constructor already called loadItems before panelId was set, so that call
        // returned early; this second call is the one that fills the list.
        loadItems();
    }

    public static List<String> collectKeysFor(final String panelId, final String selectedKeyId)
    {
        final List<String> keys = new ArrayList<>();
        addAllUnique(keys, PanelDataCenter.getPatternIds(panelId, YMKPrimitiveData.SourceType.CUSTOM));
        addAllUnique(keys, PanelDataCenter.getPatternIds(panelId, YMKPrimitiveData.SourceType.DEFAULT));
        addAllUnique(keys, PanelDataCenter.getPatternIds(panelId, YMKPrimitiveData.SourceType.DOWNLOAD));
        addAllUnique(keys, PanelDataCenter.getPatternIds(panelId, YMKPrimitiveData.SourceType.SKU));

        final int selectedColorCount =  PanelDataCenter.getMasks(selectedKeyId).size();
        final int selectablePanelColorCount = PanelDataCenter.getPalette(panelId).getColorCount();
        // The applied pattern is appended only when it is not listed yet, exists, and has as many
        // masks as the palette has colors. For example, 3 masks for a 3-color palette adds it,
        // while 2 masks would leave it out.
        if (!keys.contains(selectedKeyId) && PanelDataCenter.hasPattern(selectedKeyId) && selectedColorCount == selectablePanelColorCount)
        {
            keys.add(selectedKeyId);
        }

        return keys;
    }

    @Override
    protected void loadItems()
    {
        if (panelId == null)
        {
            return;
        }
        List<String> keys;
        if (!TextUtils.isEmpty(subId))
        {
            keys = PanelDataCenter.queryPatternIdsForPalette(panelId, subId, null, null);
        }
        else
        {
            String selectedKeyId = EffectManager.getInstance().getPatternGuid(BeautyMode.EYE_SHADOW);
            keys = collectKeysFor(panelId, selectedKeyId);
        }

        for (int i = 0; i < keys.size(); i++)
        {
            YMKPrimitiveData.PatternPrimitive bpp = PanelDataCenter.getPattern(keys.get(i));
            if(bpp == null){ // Skip patterns that can't be loaded
               continue;
            }
            items.add(new EyeShadowItemView.EyeShadowItem(bpp));
        }
    }

    /**
     * Appends each id from src that is not already in dest, keeping first-seen order, so an id
     * found under CUSTOM keeps that place even if DEFAULT also has it.
     */
    private static void addAllUnique(final List<String> dest, final List<String> src)
    {
        for (final String s : src)
        {
            if (!dest.contains(s))
            {
                dest.add(s);
            }
        }
    }
}
