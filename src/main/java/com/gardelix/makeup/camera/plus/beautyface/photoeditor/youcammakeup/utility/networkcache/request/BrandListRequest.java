/*
 * Builds the request for an account's brand list and runs it through the inherited request
 * strategy with a pass-through handler, so the subscriber gets the parsed response as it is, with
 * no cache step in between.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.request;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.DataHandlers;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.checks.Checks;

import io.reactivex.Single;

/** The brands of an account; always asked from the network. */
public final class BrandListRequest extends NetworkRequests.RequestObservable<BrandListResponse> {
    private final String id;

    public BrandListRequest(String id) {
        // A null id fails here, at construction, before any network task is built.
        this.id = Checks.checkNotNull(id);
    }

    @Override
    public Single<BrandListResponse> fetch() {
        // The network task pairs the low-level request for this id with its parser, and strategy
        // combines the executed result with the handler.
        return strategy.apply(
                new DataHandlers.PassThroughHandler<BrandListResponse>(),
                executeRequest(NetworkRequests.newTask(
                        com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.BrandListRequest.createRequest(id),
                        com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.BrandListRequest.createParser())));
    }
}
