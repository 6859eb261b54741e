/*
 * Builds the request that switches from one brand to another and decodes the JSON reply into a
 * BrandSwitchResponse using the shared GsonHolder instance. The URL is assembled lazily inside the
 * provider, so the language and country used are those in effect when get() runs.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandSwitchResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.gson.GsonHolder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

public final class BrandSwitchRequests {
    
    private static UrlBuilder buildRequest(String brandId, String switchBrandId){
        UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getSwitchBrandUrl());
        YMKNetworkAPI.addCommonParameters(url);
        // Besides the two brand ids, this request carries the current language and, further down,
        // the country.
        url.addParameter("lang", Value.getLanguage());
        url.addParameter("brandId", brandId);
        url.addParameter("switchBrandId", switchBrandId);
        AppUtils.addCountryParam(url, "country");
        return url;
    }
    
    public static UrlProvider createRequest(String brandId, String switchBrandId) {
        return () -> buildRequest(brandId, switchBrandId);
    }
    
    public static ResponseConverter<BrandSwitchResponse> createParser() {
        return new ResponseConverter.GsonConverter<>(GsonHolder.GSON, new TypeToken<BrandSwitchResponse>(){});
    }
    
}
