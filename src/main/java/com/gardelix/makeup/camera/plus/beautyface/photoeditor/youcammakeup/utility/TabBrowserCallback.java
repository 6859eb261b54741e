/*
 * Tracks a custom tab's lifetime for analytics. Navigation events report loading and loaded states
 * through a browser listener. Tab shown and hidden events keep a session counter that attaches the
 * callback on the first show and detaches it when the count returns to zero. Each show starts an
 * analytics session, and each hide ends one a second later on the main thread. reportLoadedOnce
 * ends one extra session, only the first time it runs.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyberlink.beautycircle.controller.clflurry.ChromeTabLoadEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.CLFlurryAgentHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.pf.common.customtabs.CustomTabsHelper;
import com.pf.common.utility.Log;

public class TabBrowserCallback extends CustomTabsHelper.Callback {
    private final String tag = "BaseCallback";
    /**
     * Bound to the main looper, so the delayed session end runs on the main thread whichever
     * thread delivered the event.
     */
    private final Handler handler;
    private int sessionCount;
    private boolean reported;
    private YMKClickFeatureRoomPromotionButtonEvent.BrowserStateListener browserListener;
    private long startTime;

    public TabBrowserCallback(YMKClickFeatureRoomPromotionButtonEvent.BrowserStateListener browserListener, long startTime) {
        handler = new Handler(Looper.getMainLooper());
        this.browserListener = browserListener;
        this.startTime = startTime;
    }

    @Override
    public void onNavigationEvent(int type, Bundle extras) {
        switch (type)
        {
            case 1:
                // Skipped while the status is already LOADING, so repeated events of this type
                // send a single LOADING report.
                if (browserListener != null && browserListener.getStatus() != YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING) {
                    browserListener.setBrowserType(YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    browserListener.setBrowserStatus(YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING).build().send();
                }
                // A startTime of 0 means no start time was given, and no ChromeTabLoadEvent is
                // built.
                if (startTime != 0L){
                    new ChromeTabLoadEvent(ChromeTabLoadEvent.timestamp(System.currentTimeMillis()), startTime, "loading");
                }
                break;
            case 2:
                if (browserListener != null) {
                    browserListener.setBrowserType(YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    browserListener.setBrowserStatus(YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADED).build().send();
                    // Clearing the listener makes LOADED a one-time report; later events of types
                    // 1 and 2 send nothing through it.
                    browserListener = null;
                }
                if (startTime != 0L){
                    new ChromeTabLoadEvent(ChromeTabLoadEvent.timestamp(System.currentTimeMillis()), startTime, "loaded");
                }
                break;
            case 5: //tab shown
            {
                Log.debug("BaseCallback", "TAB_SHOWN");
                // Only the first show while the count is zero attaches; further shows just
                // increase the count.
                if (++sessionCount == 1) {
                    attach(this);
                }
                CLFlurryAgentHelper.onStartSession(getAppContext());
                reportLoadedOnce();
                break;
            }
            case 6: //tab hidden
            {
                Log.debug("BaseCallback", "TAB_HIDDEN");
                onTabHidden();
                break;
            }
        }
    }

    private void onTabHidden() {

        // A hide without a matching show is ignored, so the count never goes below zero.
        if (sessionCount <= 0) {
            return;
        }
        --sessionCount;
        if (sessionCount == 0) {
            detach(this);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CLFlurryAgentHelper.onEndSession(getAppContext());
            }
        }, 1000);
    }

    private Context getAppContext() {
        return Globals.getAppContext();
    }

    @Override
    protected void onServiceLost() {
        /**
         * The tab service was lost without the tab being hidden;
         * end the open sessions and reset the session counter.
         */
        if (sessionCount <= 0) {
            return;
        }
        Log.info("BaseCallback", "Service lost. Recover the session counter. (counter=" + sessionCount + ")");
        // Ends all but one open session at once and lets onTabHidden close the last. For example,
        // a count of 3 ends two sessions here; onTabHidden then drops the count to 0, detaches,
        // and ends the third session after 1000 ms.
        while (sessionCount > 1) {
            CLFlurryAgentHelper.onEndSession(getAppContext());
            --sessionCount;
        }
        onTabHidden();
        reportLoadedOnce();
    }

    private void reportLoadedOnce() {
        if (!reported) {
            reported = true;
            CLFlurryAgentHelper.onEndSession(Globals.getAppContext().getApplicationContext());
        }
    }
}
