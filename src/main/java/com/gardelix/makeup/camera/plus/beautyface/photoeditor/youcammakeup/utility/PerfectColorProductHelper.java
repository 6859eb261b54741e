/*
 * Holds a process-wide list of product SKU strings loaded by the config request. The lazily
 * created singleton starts with an empty list. fetchProducts replaces the list on the main thread
 * when the request succeeds; on failure it only logs, and the previous list stays in place.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

public class PerfectColorProductHelper {
    private List<String> products;

    private PerfectColorProductHelper() {
        this.products = Collections.emptyList();
    }

    public static PerfectColorProductHelper getInstance() {
        return PerfectColorProductHelper.Holder.INSTANCE;
    }

    public void fetchProducts() {
        io.reactivex.observers.DisposableSingleObserver<SkuResponse> observer = new io.reactivex.observers.DisposableSingleObserver<SkuResponse>() {
            @Override
            public void onSuccess(SkuResponse response) {
                PerfectColorProductHelper.this.setProducts(response.getSkus());
            }

            @Override
            public void onError(Throwable throwable) {
                Log.error("GetProductForPerfectColorHelper", "GetProductForPerfectColorHelper " + throwable);
            }
        };
        (new NetworkRequests.ConfigRequest()).fetch().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(observer);
    }

    private void setProducts(List<String> products) {
        this.products = products;
    }

    /**
     * Returns the stored list itself, which is the immutable empty list until the first successful
     * fetch.
     */
    public List<String> getProducts() {
        return this.products;
    }

    /**
     * The holder class initializes on the first getInstance call, which the JVM makes thread-safe
     * without locking.
     */
    private static class Holder {
        private static final PerfectColorProductHelper INSTANCE = new PerfectColorProductHelper();

        private Holder() {
        }
    }
}
