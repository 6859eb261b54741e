/*
 * Builds the sku requests and their response converters: sku details by guid through two endpoint
 * versions, and the sku tree, which is reused for list and type lookups. Each create method
 * captures its arguments and returns a provider whose builder is assembled only on request. At
 * that time it reads the SkuRequestConfig fields, consultation mode and country. Each build also
 * logs the full URL through ConsultationModeUnit. The by-guid converter takes the same config, so
 * GetSkusResponse can tag every parsed sku with config.requestType.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku;

import com.pf.common.utility.ThrowableUtils;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuRequestTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuRequestTask.SkuRequestConfig;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;
import java.util.Objects;

public final class SkuRequestFactory {
    /**
     * Creates a request for get sku entries with given parameters
     *
     * @param requestConfig the configuration for the request
     * @return a newly created request
     */
    public static UrlProvider createSkusByGuidRequest(final SkuRequestConfig requestConfig) {
        return () -> buildSkusByGuidUrl(requestConfig);
    }

    private static UrlBuilder buildSkusByGuidUrl(SkuRequestConfig requestConfig) {
        // preferCache picks the main-body endpoint for the config's server type and, further down,
        // adds mainBody=1. Otherwise the full endpoint is used without that parameter.
        String apiUrl = requestConfig.preferCache ? YMKNetworkAPI.getSkusByGuidsMainBodyUrl(requestConfig.serverType) : YMKNetworkAPI.getSkusByGuidsUrl(requestConfig.serverType);
        UrlBuilder appendParams = new UrlBuilder(apiUrl);
        // allowPartial selects MAKEUP_COLLECTION version parameters; otherwise DEFAULT is used.
        YMKNetworkAPI.addVersionParameters(appendParams,
                requestConfig.allowPartial ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);
        appendParams.addParameter("lang", requestConfig.accountId);
        appendParams.addParameter("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        // String.valueOf(4.0F) sends the text "4.0".
        appendParams.addParameter("skuFormatVer", String.valueOf(4.0F));
        appendParams.addParameter("guids", IdUtils.join(requestConfig.extraIds));
        // Sends true when config.verifyStatus is set or when SkuManager2 reports debug mode, and
        // false only when both are off.
        appendParams.addParameter("ignoreStatus", requestConfig.verifyStatus || SkuManager2.isDebugMode());
        if (requestConfig.preferCache) {
            appendParams.addParameter("mainBody", String.valueOf(1));
        }
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            appendParams.addParameter("brandId", ConsultationModeUnit.getBrandId());
        }
        AppUtils.addCountryParam(appendParams, "country");
        // build() is called here only for the log line; the same builder is then returned to the
        // caller.
        ConsultationModeUnit.logInfo("GetSkus", "get sku by guid url=" + appendParams.build());
        return appendParams;
    }

    public static ResponseConverter<GetSkusResponse> getSkusByGuidConverter(SkuRequestConfig requestConfig) {
        // The config is captured so that its requestType reaches every GetSkusResponse this
        // converter creates.
        return (x) -> parseSkusByGuidResponse(requestConfig, x);
    }

    private static GetSkusResponse parseSkusByGuidResponse(
            SkuRequestConfig requestConfig, String x) {
        try {
            return new GetSkusResponse(x, requestConfig.requestType);
        } catch (Throwable e) {
            // A parse failure is rethrown as ThrowableUtils.propagate's result, and a null result
            // becomes a NullPointerException.
            throw Objects.requireNonNull(ThrowableUtils.propagate(e));
        }
    }

    /**
     * Creates a request which will fetch sku tree from server
     *
     * @param requestType   requestType to get sku tree
     * @param requestConfig the configuration for the request
     * @return a newly created request
     */
    public static UrlProvider createSkuTreeRequest(final String requestType, final SkuRequestConfig requestConfig) {
        return () -> buildSkuTreeRequest(requestConfig, requestType);
    }

    private static UrlBuilder buildSkuTreeRequest(SkuRequestConfig requestConfig, String requestType) {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSkuTreeUrl());
        YMKNetworkAPI.addCommonParameters(urlBuilder);
        urlBuilder.addParameter("lang", requestConfig.accountId);
        urlBuilder.addParameter("type", requestType);
        urlBuilder.addParameter("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        // secretIds and brandId are taken from the config as they are, with secretIds joined into
        // one parameter.
        urlBuilder.addParameter("secretIds", IdUtils.join(requestConfig.secretIds));
        urlBuilder.addParameter("skuFormatVer", String.valueOf(4.0F));
        urlBuilder.addParameter("brandId", requestConfig.brandId);
        AppUtils.addCountryParam(urlBuilder, "country");
        ConsultationModeUnit.logInfo("GetSkus", "get sku tree url=" + urlBuilder.build());
        return urlBuilder;
    }

    /** The SKU tree of the config's request type. */
    public static UrlProvider createSkuListRequest(final SkuRequestConfig requestConfig) {
        // Same tree request, using the config's own requestType as the type.
        return createSkuTreeRequest(requestConfig.requestType, requestConfig);
    }

    public static UrlProvider createSkuTypeRequest(final String type, final SkuRequestConfig requestConfig) {
        // Same tree request, but the explicit type replaces config.requestType in the "type"
        // parameter.
        return createSkuTreeRequest(type, requestConfig);
    }

    public static ResponseConverter<SkuTypeResponse> getSkuTypeConverter() {
        // The empty anonymous TypeToken subclass keeps SkuTypeResponse as the runtime target type
        // for Gson.
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, new TypeToken<SkuTypeResponse>() {
        });
    }

    public static ResponseConverter<SkuListResponse> getSkuListConverter() {
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, new TypeToken<SkuListResponse>() {
        });
    }

    /**
     * get by guid v2 api, at most 30 guids per query
     */
    public static UrlProvider createSkusByGuidsV2Request(final Collection<String> guids, final SkuRequestTask.SkuRequestConfig requestConfig) {
        // The limit is checked when the request is created, not when it is built. So 31 guids
        // throw IllegalArgumentException at once, while exactly 30 pass.
        if (guids.size() > 30) {
            throw new IllegalArgumentException("getSkuByGuidsV2 api only support 30 skus in one query");
        }
        // The collection is captured by reference, so changes made after creation show up in the
        // built URL without being checked again.
        return () -> buildSkusByGuidsV2Request(requestConfig, guids);
    }

    private static UrlBuilder buildSkusByGuidsV2Request(SkuRequestConfig requestConfig, Collection<String> guids) {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSkusByGuidsV2Url());
        // Unlike the first by-guid request, this one uses the common parameters. It sends no
        // mainBody, ignoreStatus, brandId or version-type choice.
        YMKNetworkAPI.addCommonParameters(urlBuilder);
        urlBuilder.addParameter("lang", requestConfig.accountId);
        urlBuilder.addParameter("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        urlBuilder.addParameter("skuFormatVer", String.valueOf(4.0F));
        urlBuilder.addParameter("guids", IdUtils.join(guids));
        AppUtils.addCountryParam(urlBuilder, "country");
        ConsultationModeUnit.logInfo("GetSkus", "get sku by guid v2 url=" + urlBuilder.build());
        return urlBuilder;
    }
}
