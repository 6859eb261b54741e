/*
 * Builds the request URLs and Gson response converters for the skin care endpoints: the list
 * last-modified stamp, brand summaries, brand info by id, and product info by id. Each create
 * method returns a UrlProvider lambda that assembles its UrlBuilder only when invoked. The base
 * URL from YMKNetworkAPI and the common parameters are therefore read at request time, not when
 * the provider is created. Each converter uses the shared GsonBaseResponse.gson instance with a
 * TypeToken for its response class.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.network.UrlProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;

public final class SkinCareApis {
    public static UrlProvider createSkinCareListRequest() {
        return () -> buildSkinCareListRequest();
    }

    private static UrlBuilder buildSkinCareListRequest() {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSkincareListLastModifiedUrl());
        YMKNetworkAPI.addCommonParameters(urlBuilder);
        // The answer is the skincare list last-modified stamp, parsed by getSkinCareListParser.
        AppUtils.addCountryParam(urlBuilder, "country");

        return urlBuilder;
    }

    public static ResponseConverter<SkinCareListResponse> getSkinCareListParser() {
        // The anonymous TypeToken subclass keeps the generic type at runtime, so Gson knows which
        // class to build.
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, new TypeToken<SkinCareListResponse>() {
        });
    }


    public static UrlProvider createSkinCareRequest() {
        return () -> buildSkinCareRequest();
    }

    private static UrlBuilder buildSkinCareRequest() {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSkincareBrandsUrl());
        YMKNetworkAPI.addCommonParameters(urlBuilder);
        AppUtils.addCountryParam(urlBuilder, "country");
        return urlBuilder;
    }

    public static ResponseConverter<BrandsResponse> getBrandsParser() {
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, new TypeToken<BrandsResponse>() {
        });
    }

    public static UrlProvider createBrandsRequest(final Collection<String> collection) {
        // The lambda holds the collection itself, so ids added to or removed from it before the
        // provider is invoked do show up in the URL.
        return () -> buildBrandsRequest(collection);
    }

    private static UrlBuilder buildBrandsRequest(Collection collection) {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSkincareBrandInfoUrl());
        YMKNetworkAPI.addCommonParameters(urlBuilder);
        // All ids travel in a single brandIds parameter, in the form that IdUtils.join produces.
        urlBuilder.addParameter("brandIds", IdUtils.join(collection));
        return urlBuilder;
    }

    public static ResponseConverter<BrandListResponse> getBrandListParser() {
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, new TypeToken<BrandListResponse>() {
        });
    }

    public static UrlProvider createProductsRequest(Collection<String> products) {
        return () -> buildProductsRequest(products);
    }

    private static UrlBuilder buildProductsRequest(Collection collection) {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSkincareProductInfoUrl());
        YMKNetworkAPI.addCommonParameters(urlBuilder);
        // Same shape as the brand lookup, with the ids under the productIds parameter.
        urlBuilder.addParameter("productIds", IdUtils.join(collection));
        return urlBuilder;
    }

    public static ResponseConverter<ProductListResponse> getProductListParser() {
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, new TypeToken<ProductListResponse>() {
        });
    }
}
