/*
 * Gives a fragment a helper for its launcher native ad. The helper is a no-op when ads are off and
 * otherwise drives an AdController. prepare initialises the controller and returns an Observable
 * that reports whether an ad exists. attach places the ad in the root view's container, onShow and
 * onHide follow visibility, and destroy releases the controller. Every active helper shares one
 * static 30-second timer whose task re-shows the ad.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.utility.IntervalTimer;
import com.pf.common.utility.PermissionChecker;
import com.pfAD.AdInfo;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;

public abstract class AdHelper {

    /**
     * The choice is made once, from isAdsEnabled at creation time.
     */
    public static AdHelper create(final Fragment fragment) {
        if (!AdController.isAdsEnabled()) {
            return new DisabledAdHelper();
        }

        return new ActiveAdHelper(fragment);
    }

    /**
     * Initialize and load an Ad.
     *
     * @return Observable which emits false when no Ad is available.
     */
    public abstract Observable<Boolean> prepare();

    public abstract void attach(final View rootView);

    public abstract void onShow();

    public abstract void onHide();

    public abstract void destroy();

    private static class DisabledAdHelper extends AdHelper {

        @Override
        public Observable<Boolean> prepare() {
            // No ad is available when ads are disabled, so emit false.
            return Observable.just(false);
        }

        @Override
        public void attach(View rootView) {

        }

        @Override
        public void onShow() {

        }

        @Override
        public void onHide() {

        }

        @Override
        public void destroy() {

        }
    }

    private static class ActiveAdHelper extends AdHelper {

        private final Fragment fragment;
        private AdController adController = new AdController();
        private boolean visible;
        /**
         * The timer is static and shared by all active helpers. Each constructor replaces its
         * task, so the most recently built helper's refresh is the one that runs.
         */
        private static final IntervalTimer timer = new IntervalTimer(30000L);
        private boolean firstShow;
        private boolean shouldRetry;
        private boolean adAvailable;
        /**
         * Size 1 means late subscribers get only the last value. If a fresh ad exists or the
         * controller reports ready, nothing is emitted and subscribers keep waiting.
         */
        private final ReplaySubject<Boolean> readySubject = ReplaySubject.createWithSize(1);

        public ActiveAdHelper(final Fragment fragment) {
            this.fragment = fragment;

            timer.setTask(refreshRunnable);
        }

        private static void logEvent(String event) { }

        private final AdListenerAdapter listener = new AdListenerAdapter() { };

        private final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // The controller is null after destroy. The ad is shown only while the fragment
                // passes its permission check.
                if (null != adController && PermissionChecker.forFragment(fragment).pass()) {
                    adController.show();
                }
            }
        };

        /**
         * prepare has no null check on the controller, so it must run before destroy.
         */
        @Override
        public Observable<Boolean> prepare() {
            adController.init(null, listener, AdConfig.launcherParam(), false);
            // The listener is removed right after init. attach and onShow add it back.
            adController.removeListener(listener);

            final AdInfo adInfo    = adController.getAdInfo();
            // The ad counts as fresh only when info exists and reports itself valid.
            boolean      adIsFresh = null != adInfo && adInfo.isValid();

            if (adIsFresh) {
                adAvailable = true;
            }
            else if (!AdController.isAdReady()) {
                readySubject.onNext(false);
            }

            return readySubject;
        }

        @Override
        public void attach(final View rootView) {
            // The root view's layout must contain this container id.
            ViewGroup adContainer = (ViewGroup) rootView.findViewById(R.id.SimpleNativeAdContainer);
            if (AdController.isAdsEnabled() && null != adController) {
                adController.show(adContainer, rootView, 0);
                // The listener is added back only if prepare found a fresh ad.
                if (adAvailable) {
                    adController.addListener(listener);
                }
            }
        }

        @Override
        public void onShow() {
            logEvent("Launcher Show");

            visible = true;

            // After destroy, onShow only records that the view is visible.
            if (adController == null) {
                return;
            }

            if (firstShow) {
                firstShow = false;
                timer.restart();
                // Runs the refresh once right away instead of waiting for the first timer tick.
                refreshRunnable.run();
            }
            else if (shouldRetry) {
                showWhenReady();
            }
            else {
                adController.addListener(listener);
            }
        }

        @Override
        public void onHide() {
            visible = false;

            logEvent("Launcher Hide");

            // Stopping the timer keeps refreshes from running while the view is hidden.
            timer.stop();
        }

        @Override
        public void destroy() {
            if (null != adController) {
                adController.destroy(null);
                // Once this is null, attach, onShow and the refresh runnable all skip the
                // controller.
                adController = null;
            }

            // Clears the shared timer's task, so it has nothing left to run.
            timer.setTask(null);
        }

        private void showWhenReady() {
            // The timer starts only when the view is visible and a retry was asked for.
            if (visible && shouldRetry) {
                timer.start();
            }
        }
    }
}
