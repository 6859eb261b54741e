/*
 * Wraps the NetworkRequests classes under the names the camera pages call. The two subclasses pass
 * their arguments to the parent constructor and return its request() result unchanged.
 * PeriodicTask chains two requests into one Single.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PayloadListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendResponses;

import java.util.List;

import io.reactivex.Single;

/** The cached network requests under the names the camera pages use. */
public final class Factory {
    private Factory() {
    }

    /** The products the AI recommends for an uploaded photo (see {@link NetworkRequests.LookRequest}). */
    public static final class GetAIRecommendProducts extends NetworkRequests.LookRequest {
        public GetAIRecommendProducts(String uploadUrl, boolean mainColorEyeShadow) {
            super(uploadUrl, mainColorEyeShadow);
        }

        public Single<RecommendResponses> execute() {
            return request();
        }
    }

    /** The payloads of makeup collections by guid (see {@link NetworkRequests.SkuNameRequest}). */
    public static final class GetMakeupCollection extends NetworkRequests.SkuNameRequest {
        public GetMakeupCollection(List<String> collectionGuids) {
            super(collectionGuids);
        }

        /**
         * Returns request() unchanged, under the name query that callers of this class use.
         */
        public Single<PayloadListResponse> query() {
            return request();
        }
    }

    /** Refreshes the cached data the camera reads on a schedule: the colour products and the collection list. */
    public static final class PeriodicTask {
        public Single<Boolean> execute() {
            // The consultation request starts only after the config request succeeds, and the
            // config value is not used. A failure in either ends the Single with that error; on
            // success, the collections are discarded and TRUE is emitted.
            return new NetworkRequests.ConfigRequest().request()
                    .flatMap(config -> new NetworkRequests.ConsultationResponseRequest().request())
                    .map(collections -> Boolean.TRUE);
        }
    }
}
