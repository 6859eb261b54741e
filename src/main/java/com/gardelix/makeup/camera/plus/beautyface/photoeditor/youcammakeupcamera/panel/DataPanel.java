/*
 * Turns a subclass's item load into a grid update. reload() takes the Single from loadItems and
 * moves its result to the main thread. It drops unavailable items unless shouldShowAll says to
 * keep them, then replaces the adapter's data with what remains. The returned Completable reports
 * only completion or the load's error.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCameraView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * A look grid filled from one data source: a subclass loads its items, and {@link #reload()}
 * puts them in the grid.
 */
public abstract class DataPanel<T extends LookEffectItem.BaseItem> extends LookAdapter {
    protected final BasePanel panel;

    protected DataPanel(BasePanel panel, LiveCameraView cameraCtrl) {
        super(cameraCtrl);
        this.panel = panel;
    }

    protected abstract Single<List<T>> loadItems();

    /** False hides the looks that are not available (locked) from the grid. */
    protected boolean shouldShowAll() {
        return false;
    }

    public Completable reload() {
        return loadItems()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(items -> {
                    List<eu.davidea.flexibleadapter.items.IFlexible> shown = new ArrayList<>(items.size());
                    for (T item : items) {
                        // Example: three items with one locked give two cells, while a subclass
                        // returning true from shouldShowAll shows all three.
                        if (shouldShowAll() || item.isAvailable()) {
                            shown.add(item);
                        }
                    }
                    updateDataSet(shown);
                })
                .ignoreElement();
    }
}
