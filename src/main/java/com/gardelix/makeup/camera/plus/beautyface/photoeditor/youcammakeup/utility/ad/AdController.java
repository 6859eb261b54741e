/*
 * Every static query reports ads as off or not ready and every instance method does nothing or
 * returns null, so nothing built on this controller ever shows an ad. Because isAdsEnabled returns
 * false, AdHelper.create always picks its disabled helper.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pfAD.AdInfo;
import com.pfAD.PFADInitParam;

public class AdController {

    /** A native ad being loaded for a placement. */
    public interface NativeAdLoader {
        boolean isLoaded();
    }

    public enum AnimationType {
        SCALE, FADE_IN, NONE
    }

    public static void post(Runnable runnable) { }

    /**
     * Returns null, so callers must check the result before using it.
     */
    public static AdController getInstance(Activity activity) { return null; }

    public static boolean isEnabled(String placement) { return false; }

    /**
     * Every placement id gets the same shared Settings object, so changing it for one placement
     * changes it for all.
     */
    public static AdConfig.Settings getSettings(String placementId) { return AdConfig.Settings.instance; }
    public static boolean isAdReady() { return false; }
    public static boolean isInterstitialEnabled() { return false; }
    public static boolean isAdsEnabled() { return false; }

    /**
     * Follows isAdsEnabled, so this is false too.
     */
    public static boolean isBannerEnabled() { return isAdsEnabled(); }

    /**
     * No ad unit is ever configured here: the unit has no network ids and no show limits.
     */
    public static AdConfig.AdUnitConfig getAdUnit(String key) { return new AdConfig.AdUnitConfig(key); }

    /**
     * Each call builds a new AdInfo whose network ids are all empty strings, whatever the key.
     */
    public static AdConfig.AdInfo getAdInfo(String key) { return new AdConfig.AdInfo(); }

    /**
     * Always null: no native ad is ever loaded.
     */
    public NativeAdLoader getNativeAdLoader() { return null; }

    public void bindAdView(ViewGroup container, int imageViewId) {}

    public void release() {}

    public void load() { }

    public void init(Activity activity, AdConfig.AdStateListener listener, PFADInitParam param, boolean preload) {}

    public void show(ViewGroup container, int mode) {}

    public void show(ViewGroup container, View view, int mode) {}

    public void animate(AnimationType animationType) {}

    public void load(AdConfig.AdStateListener listener, PFADInitParam param, Activity activity) {}

    public void addListener(AdListenerAdapter listener) {}

    public void setVisible(boolean visible) {}

    public void show() {}

    public void destroy(Activity activity) {}

    public void removeListener(AdListenerAdapter listener) {}

    public void pause() { }

    /**
     * Returns null, which AdHelper.prepare treats as no fresh ad.
     */
    public AdInfo getAdInfo() { return null; }

    public void refresh() { }

    public View getAdView() { return null; }

    public void resume() { }

    public void hide() { }
}
