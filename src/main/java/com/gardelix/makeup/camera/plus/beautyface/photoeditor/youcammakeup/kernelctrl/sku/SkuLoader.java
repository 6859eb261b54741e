/*
 * Turns a collection of sku guids into a stream of SkuLoadResult, downloading each guid on its own
 * through SkuManager2.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import io.reactivex.Observable;

import java.util.Collection;
import java.util.Collections;

/**
 * Loads skus one after another through {@link SkuManager2} and reports each outcome by guid.
 */
public final class SkuLoader {
    private static final SkuLoader INSTANCE = new SkuLoader();

    private SkuLoader() {
    }

    public static SkuLoader getInstance() {
        return INSTANCE;
    }

    /** One result per guid, in the given order; a failed sku does not stop the others. */
    public Observable<SkuLoadResult<String>> load(Collection<String> skuGuids) {
        // concatMap waits for each guid's download to finish before it starts the next, so results
        // keep the input order. An error becomes a failed result instead of ending the stream.
        // last() keeps only the final emission per guid, and an IllegalStateException result
        // stands in when a download emits nothing.
        return Observable.fromIterable(skuGuids)
                .concatMap(guid -> SkuManager2.getInstance()
                        .downloadSkuByGuids(Collections.singletonList(guid))
                        .map(result -> new SkuLoadResult<>(guid, result.isPresent() ? null : result.getError()))
                        .onErrorReturn(t -> new SkuLoadResult<>(guid, t))
                        .last(new SkuLoadResult<>(guid, new IllegalStateException("no result for " + guid)))
                        .toObservable());
    }
}
