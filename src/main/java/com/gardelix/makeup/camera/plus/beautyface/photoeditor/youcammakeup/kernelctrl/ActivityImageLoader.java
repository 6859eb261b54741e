/*
 * Keeps one image loader per Activity in a static map and loads its bitmaps from assets, wrapping
 * them as drawables held in a memory cache. forActivity returns the stored loader or builds one
 * through create, which turns disk caching off, sizes the memory cache at 0.15 and attaches that
 * cache through the Activity's support fragment manager. getDrawable checks the cache by key,
 * falls back to loadBitmap on a miss and stores what it decodes, while the display methods hand a
 * uri and ImageView to the base class. remove drops an Activity's entry from the map.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photozoompage.imageloader.ImageLoaderBase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photozoompage.imageloader.ImageLoaderConfig;
import com.pf.common.checks.Checks;
import com.pf.common.utility.AssetUtils;

import java.util.Map;

public class ActivityImageLoader extends ImageLoaderBase
{
    /**
     * Keyed by Activity, so forActivity hands back the same loader for the same Activity until
     * remove is called for it.
     */
    private static final Map<Activity, ActivityImageLoader> instances = new java.util.HashMap<>();

    public static ActivityImageLoader with(View v)
    {
        return forView(v);
    }

    public BitmapDrawable loadDrawable(String uri)
    {
        return getDrawable(uri);
    }

    public static ActivityImageLoader forView(View v)
    {
        // The view's context must itself be an Activity, otherwise this cast throws
        // ClassCastException.
        return forActivity((Activity) v.getContext());
    }

    public static ActivityImageLoader forActivity(Activity activity)
    {
        // A stored loader is reused; only on a miss is a new one built and put in the map, so
        // repeated calls for one Activity share a cache.
        ActivityImageLoader instance = instances.get(Checks.checkNotNull(activity));
        if (instance != null)
        {
            return instance;
        }

        instance = create(activity);
        instances.put(activity, instance);
        return instance;
    }

    /**
     * 创建新的实例并配置缓存
     */
    public static ActivityImageLoader create(Activity activity)
    {
        ImageLoaderConfig.ImageLoaderConfigBuilder configBuilder = new ImageLoaderConfig.ImageLoaderConfigBuilder(activity, null);
        // With disk caching off and the memory share set to 0.15, drawables from this loader live
        // only in memory.
        configBuilder.diskCacheEnabled = false;
        configBuilder.setMemCacheSizePercent(0.15f);

        ActivityImageLoader imageLoader = new ActivityImageLoader(activity);
        // The Activity must be a FragmentActivity, since the cache is registered with its support
        // fragment manager.
        imageLoader.addImageCache(((FragmentActivity) activity).getSupportFragmentManager(), configBuilder);
        return imageLoader;
    }


    public static void remove(Activity activity) {
        ActivityImageLoader instance = instances.get(Checks.checkNotNull(activity));
        if (instance != null) {
            instances.remove(Checks.checkNotNull(activity));
        }
    }


    private ActivityImageLoader(Activity activity)
    {
        super(activity);
    }

    // 图片从 assets 读取
    @Override
    public Bitmap loadBitmap(Object o, boolean reload)
    {
        // The reload flag plays no part; the key object is turned into a string and used as the
        // asset path.
        return AssetUtils.loadBitmap(String.valueOf(o));
    }

    public static void displayImage(ImageView imageView, String url) {
        // Looks up the loader through the view's Activity, so the ImageView's context must be that
        // Activity.
        ActivityImageLoader.forView(imageView).displayUrl(url, imageView);
    }

    @Override
    @Deprecated
    public void display(Object o, ImageView imageView, Object optionsObj)
    {
        super.display(o, imageView, optionsObj);
    }

    public void displayUrl(String uri, ImageView imageView)
    {
        // Passes false as the options object to the base display.
        display(uri, imageView, false);
    }

    /**
     * Returns null for an empty uri or when the asset cannot be decoded. A cache hit is returned
     * as is; a miss is loaded and stored under the same key, so a second call for the same uri
     * skips loading. With no config, nothing is cached.
     */
    public BitmapDrawable getDrawable(String uri) {
        BitmapDrawable drawable = null;
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        ImageLoaderConfig config = getConfig();
        if (config != null) {
            drawable = config.getDrawable(getCacheKey(uri));
        }
        if (drawable != null) {
            return drawable;
        }

        Bitmap bitmap = loadBitmap(uri, false);
        if (bitmap != null) {
            drawable = new BitmapDrawable(resources, bitmap);
            if (config != null) {
                config.putDrawable(getCacheKey(uri), drawable);
            }
        }
        return drawable;
    }

    public void displayWithListener(String uri, ImageView imageView, ImageLoadListener imageLoadListener)
    {
        super.displayWithListener(uri, imageView, imageLoadListener);
    }
}
