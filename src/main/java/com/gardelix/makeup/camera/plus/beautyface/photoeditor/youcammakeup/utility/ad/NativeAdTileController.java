/*
 * Exposes an ad-available flag for a launcher tile through a BehaviorSubject that starts at false.
 * attach stores the tile and then calls refresh. refresh, onHidden and release each push false, so
 * observers receive false and nothing after it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad;

import android.support.v4.app.Fragment;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Native ad shown in a launcher tile. Stand-in side: ads never deliver, so every load ends with
 * no ad and the state stays false.
 */
public final class NativeAdTileController {

    private final Fragment fragment;
    private final BehaviorSubject<Boolean> state = BehaviorSubject.createDefault(false);
    private View tile;

    private NativeAdTileController(Fragment fragment) {
        this.fragment = fragment;
    }

    public static NativeAdTileController create(Fragment fragment) {
        return new NativeAdTileController(fragment);
    }

    /** Whether the tile has an ad to show; emits the current state first. */
    public Observable<Boolean> observeState() {
        // hide keeps callers from pushing values into the subject, and distinctUntilChanged drops
        // the repeated false values the other methods push.
        return state.hide().distinctUntilChanged();
    }

    public void attach(View tile) {
        this.tile = tile;
        refresh();
    }

    /** Asks for a new ad when the tile is attached and its unit enabled; the load fails, so the tile has none. */
    public void refresh() {
        state.onNext(false);
    }

    public void onHidden() {
        state.onNext(false);
    }

    public void release() {
        // The subject is never completed, so the controller can be attached again after release.
        tile = null;
        state.onNext(false);
    }
}
