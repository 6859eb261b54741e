// Stand-in for the Facebook Audience Network SDK interstitial (com.facebook.ads): never delivers an ad; every load fails through the listener.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Context context;
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean destroyed;
    private int loadCount;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    /**
     * This is always false here, while the real SDK returns true once a load has succeeded.
     */
    public boolean isAdLoaded() {
        return false;
    }

    public int getLoadCount() {
        return loadCount;
    }

    public void loadAd() {
        if (destroyed) {
            return;
        }
        loadCount++;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null && !destroyed) {
                listener.onError(this, AdError.NO_FILL);
            }
        });
    }

    /** Nothing loaded, so nothing is shown. */
    public boolean show() {
        return false;
    }

    @Override
    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
