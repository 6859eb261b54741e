/*
 * Performs one init round trip. call blocks on the request to the configured server address and
 * rejects any answer whose status isn't OK. It stores the answer and its raw JSON before returning
 * getApiDomain, so the domain returned is the one the new answer names.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;

import java.util.concurrent.Callable;

import io.reactivex.schedulers.Schedulers;

/**
 * Runs the init request against the configured server and keeps its answer; the value handed to
 * the task manager is the API domain the answer names.
 */
public final class YMKInitDomainHandler implements Callable<String> {

    /**
     * Volatile, so an answer stored on the request thread is seen by readers on other threads. It
     * is null until an OK answer arrives, and again after clear.
     */
    private static volatile InitResponse initResponse;

    public static InitResponse getInitResponse() {
        return initResponse;
    }

    static void clear() {
        initResponse = null;
    }

    @Override
    public String call() throws Exception {
        InitResponse response = RequestBuilderHelper.loadDomainResponse(YMKNetworkAPI.getServerUrl())
                .build(NetworkTaskManagerProvider.getInstance(), Schedulers.io())
                .blockingGet();
        if (response.getStatus() != YMKNetworkAPI.ResponseStatus.OK) {
            throw new YMKNetworkAPI.StatusErrorException("init: " + response.getStatus());
        }
        initResponse = response;
        PreferenceHelper.setInitResponseJson(response.getRawJson());
        return YMKNetworkAPI.getApiDomain();
    }
}
