/*
 * Color list adapter for the lipstick panel that binds holographic swatches itself. In holographic
 * mode, each item with a key gets its color from lipstick data that is looked up by that key and
 * cached per key, plus the default thumbnail bitmap. Any other type, and position 0, use the base
 * adapter's binding. The type starts as NONE and is set by the panel when a pattern is chosen.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.pf.common.utility.EmptyChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

final class LipstickAdapter extends LivePanelAdapter {
    /**
     * Starts as NONE, so every item uses the base binding until setLipstickType is called.
     */
    private YMKPrimitiveData.LipstickType lipstickType = YMKPrimitiveData.LipstickType.NONE;
    /**
     * No size or expiry is configured, so an entry loads on first request through loadLipstickData
     * and stays for the adapter's lifetime.
     */
    private final    LoadingCache<String, YmkDatabaseQuery.LipstickResult.LipstickData> lipstickCache
            =
            CacheBuilder.newBuilder()
                        .build(
                                CacheLoader.from(
                                        LipstickAdapter::loadLipstickData));

    private static YmkDatabaseQuery.LipstickResult.LipstickData loadLipstickData(String lipColorCode) {
        // Always queries with the holographic type id, since the cache is read only in holographic
        // mode.
        return PanelDataCenter.getLipstickData
                (YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getId(),
                        lipColorCode);
    }

    LipstickAdapter(Context context, BeautyMode beautyMode) {
        super(context, beautyMode);
    }

    void setLipstickType(YMKPrimitiveData.LipstickType type){
        lipstickType = type;

    }
    @Override
    protected void bindImage(final ApplyImageStateTask holder, final int position) {
        String lipColorCode = keyAt(position);
        // keyAt returns null for position 0, so that item never takes the holographic path.
        if ((YMKPrimitiveData.LipstickType.HOLOGRAPHIC == lipstickType) &&!EmptyChecker.isEmpty(lipColorCode)) {
            YmkDatabaseQuery.LipstickResult.LipstickData lipstickData = loadCachedResult(lipColorCode, lipstickCache);
            // EMPTY, which stands for a failed load, shows the default color.
            holder.setImageColor(image, (lipstickData != YmkDatabaseQuery.LipstickResult.EMPTY)
                    ? lipstickData.getColor()
                    : YMKPrimitiveData.DEFAULT_COLOR);
            BitmapDrawable drawable = ActivityImageLoader.with(holder).loadDrawable(YMKPrimitiveData.getDefaultThumbnail());
            Bitmap bitmap=(drawable != null ? drawable.getBitmap() : null);
            holder.setBitmap(bitmap);
        } else {
            // The holder is reset before the base binding so that state set by a holographic
            // binding is cleared first.
            holder.reset();
            super.bindImage(holder, position);
        }
    }

    private String keyAt(int position) {
        if (this.itemKeys == null) {
            return null;
        }
        // Position 0 has no key, so keys are shifted by one: position 3 reads itemKeys index 2.
        if (position > 0 ) {
            return this.itemKeys.get(position - 1); // position 0 has no entry in itemKeys
        }
        return null;
    }

    private static YmkDatabaseQuery.LipstickResult.LipstickData loadCachedResult(String key,
            LoadingCache<String, YmkDatabaseQuery.LipstickResult.LipstickData> lipstickCache) {
        // Any failure from the cache load, checked or not, becomes EMPTY, so bindImage gets no
        // exception from here.
        try {
            return lipstickCache.get(key);
        } catch (Throwable e) {
            return YmkDatabaseQuery.LipstickResult.EMPTY;
        }
    }

}
