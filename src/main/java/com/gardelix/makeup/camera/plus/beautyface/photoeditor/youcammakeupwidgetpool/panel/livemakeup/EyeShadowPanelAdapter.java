/*
 * Adapter that lists eye shadow patterns as EyeShadowItemView rows. The constructor sets up a
 * memory-only image cache and then calls loadItems, which turns pattern ids from
 * collectKeysForMode into items; subclasses override loadItems to choose other ids. getView binds
 * each item's image path and selected flag. setItemChecked updates that flag and, for downloaded
 * patterns, also saves it in PanelDataCenter.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photozoompage.imageloader.ImageLoaderConfig;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EyeShadowPanelAdapter extends FileObj
{

    protected BeautyMode mode;

    protected List<PatternItemView.PatternItemData> items;

    protected ActivityImageLoader controller;

    @Override
    public Object getItem(final int position)
    {
        return getItemAt(position);
    }

    public EyeShadowPanelAdapter(final Context context, final BeautyMode mode)
    {
        super(context);

        this.mode = mode;

        items = new ArrayList<>();

        // The context is cast to Activity here and to FragmentActivity below, so the adapter must
        // be built with a FragmentActivity.
        controller = ActivityImageLoader.forActivity((Activity) context);
        
        // Init image loader
        final ImageLoaderConfig.ImageLoaderConfigBuilder imageLoaderConfigBuilder = new ImageLoaderConfig.ImageLoaderConfigBuilder(context, null);
        imageLoaderConfigBuilder.diskCacheEnabled = false;
        // Disk caching is off and the memory cache is limited to 15 percent, so thumbnails are
        // held only in memory.
        imageLoaderConfigBuilder.setMemCacheSizePercent(0.15f);
        controller.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), imageLoaderConfigBuilder);

        // Runs while a subclass constructor is still inside super, so an override sees its own
        // fields unset; CustomColorPanelAdapter guards for that and calls loadItems again.
        loadItems();
    }

    public static List<String> collectKeysForMode(final BeautyMode beautyMode)
    {
        final List<String> keys = new ArrayList<>();

        keys.addAll(PanelDataCenter.getPatternGuids(beautyMode, YMKPrimitiveData.SourceType.DEFAULT));
        final List<String> reversedDownloadKeys = PanelDataCenter.getPatternGuids(beautyMode, YMKPrimitiveData.SourceType.DOWNLOAD);
        // Download ids are reversed before being appended after the defaults, e.g. downloads [a,
        // b, c] are listed as c, b, a.
        Collections.reverse(reversedDownloadKeys);
        keys.addAll(reversedDownloadKeys);

        final String selectedKey = EffectManager.getInstance().getPatternGuid(beautyMode);

        // The applied pattern goes last when it is missing from both lists but still exists, so
        // the current look stays selectable.
        if (!keys.contains(selectedKey) && PanelDataCenter.hasPattern(selectedKey))
        {
            keys.add(selectedKey);
        }

        return keys;
    }

    protected void loadItems()
    {
        final List<String> keys = collectKeysForMode(mode);
        for (int i = 0; i < keys.size(); i++)
        {
            YMKPrimitiveData.PatternPrimitive bpp = PanelDataCenter.getPattern(keys.get(i));
            if(bpp == null){ // Skip patterns that can't be loaded
                continue;
            }
            items.add(new EyeShadowItemView.EyeShadowItem(bpp));
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    public PatternItemView.PatternItemData getItemAt(final int position)
    {
        // Returns null for any index outside the list rather than throwing.
        if (position < 0 || position >= items.size())
        {
            return null;
        }

        return items.get(position);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        final EyeShadowItemView view;
        if (convertView != null)
        {
            view = (EyeShadowItemView) convertView;
        }

        else
        {
            view = new EyeShadowItemView(mContext);
        }

        // The tag holds the position this view was last bound to.
        view.setTag(position);
        
        view.bindImage(controller, getItemAt(position).path);

        view.setItemSelected(getItemAt(position).selected);
        
        return view;
    }
    
    public void setItemChecked(final int index, final boolean selected)
    {

        final PatternItemView.PatternItemData item = getItemAt(index);
        item.selected = selected;
        // Only downloaded patterns have their selection saved in PanelDataCenter; other sources
        // keep it only in the in-memory item.
        if (item.sourceType != YMKPrimitiveData.SourceType.DOWNLOAD)
        {
            return;
        }

        final YMKPrimitiveData.PatternPrimitive bpp = PanelDataCenter.getPattern(item.id);

        if (bpp != null)
        {
            PanelDataCenter.setPatternSelected(bpp.getId(), selected);
        }
    }

    @Override
    public long getItemId(final int position)
    {
        return 0;
    }
}
