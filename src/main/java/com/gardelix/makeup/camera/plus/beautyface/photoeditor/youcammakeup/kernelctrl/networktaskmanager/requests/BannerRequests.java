/*
 * Builds banner-content requests and parses replies with a shared Gson instance into a
 * BannerResponse. fetchBanner wires a URL provider and the parser into a task from
 * NetworkRequests. The provider calls buildRequest on every get(), so each build of a
 * launcher-banner URL advances a process-wide sequence counter. That counter and the time of the
 * last launcher request are static state shared by every caller.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BannerResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.BannerUtils.BannerAdUnitType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.AppContext;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlBuilder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class BannerRequests {
    public final static Gson gson = new GsonBuilder().create();
    /**
     * Next sequence value sent with GENERIC_LAUNCHER_BANNER requests. It starts at 0 and returns
     * to 0 once a day has passed since the previous launcher request.
     */
    public static AtomicInteger sequenceNumber = new AtomicInteger(0);
    /**
     * Wall-clock time of the last launcher-banner build. A value of 0 means there has been none
     * yet, which stops the first build from triggering a reset.
     */
    private static long lastRequestTime = 0L;
    private final static long RESET_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1L);

    static ResponseConverter<BannerResponse> bannerParser() {
        return new ResponseConverter.GsonConverter<>(gson, new TypeToken<BannerResponse>() {
        });
    }
    
    public static RequestTask.Builder<BannerResponse> fetchBanner(BannerAdUnitType bannerAdUnitType) {
        // Passing empty item and brand ids makes buildRequest leave out the adUnitItemID and
        // brandId parameters.
        return NetworkRequests.newTask(createRequest(bannerAdUnitType, "", ""), BannerRequests.bannerParser());
    }
    
    static UrlProvider createRequest(final BannerAdUnitType bannerAdUnitType, final String adUnitItemId, final String brandId) {
        return () -> buildRequest(bannerAdUnitType, adUnitItemId, brandId);
    }
    
    private static UrlBuilder buildRequest(final BannerAdUnitType bannerAdUnitType, final String adUnitItemId, final String brandId){
        final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getBannerUrl());
        YMKNetworkAPI.addCommonParameters(url);
        for (String adUnitId : bannerAdUnitType.getAdUnitIds()) {
            url.addParameter("adUnitIDs", adUnitId);
        }
        if (!TextUtils.isEmpty(adUnitItemId)) {
            url.addParameter("adUnitItemID", adUnitItemId);
        }
    
        if (!TextUtils.isEmpty(brandId)) {
            url.addParameter("brandId", brandId);
        }
    
        url.addParameter("contentVer", "7.0");
        url.addParameter("appVersion", Value.getAppVersion());
        if (bannerAdUnitType == BannerAdUnitType.GENERIC_LAUNCHER_BANNER) {
            // Restart the launcher sequence once a day has passed since the last request
            if(lastRequestTime != 0L && System.currentTimeMillis() - lastRequestTime >= RESET_INTERVAL_MILLIS) {
                sequenceNumber.set(0);
            }
            Integer sequence = sequenceNumber.getAndIncrement();
            Log.debug("GetBanner","GENERIC_LAUNCHER_BANNER, sequenceNumber:" + sequence);
            url.addParameter("sequence", sequence);
            // This is set after the sequence is taken, so the next call compares against this
            // request.
            lastRequestTime = System.currentTimeMillis();
        }
        url.addParameter("umaId", UMAUniqueID.getUniqueId(AppContext.getContext()));
        AppUtils.addCountryParam(url, "country");
    
        return url;
    }
}
