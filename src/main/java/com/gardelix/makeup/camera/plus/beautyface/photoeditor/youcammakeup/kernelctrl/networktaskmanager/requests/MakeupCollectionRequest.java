/*
 * Builds two kinds of makeup collection request against the same endpoint, each with its own Gson
 * parser. createCollectionRequest lists collections using version, language, content version and
 * country parameters, and its reply is parsed into a CollectionListResponse. createRequest asks
 * for specific collections by GUID and adds a brand id in consultation mode, and createParser
 * turns its reply into a PayloadListResponse. Each provider builds its URL only when get() is
 * called, so language and consultation settings are read at that moment.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PayloadListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import java.util.Collection;

public final class MakeupCollectionRequest {

    public static UrlProvider createCollectionRequest() {
        return () -> {
            return buildCollectionRequest();
        };
    }

    private static UrlBuilder buildCollectionRequest() {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getMakeupCollectionUrl());
        // Version parameters are tagged with the MAKEUP_COLLECTION version type, the same type the
        // GUID request uses.
        YMKNetworkAPI.addVersionParameters(urlBuilder, Value.VersionType.MAKEUP_COLLECTION);
        urlBuilder.addParameter("lang", Value.getLanguage());
        // The content version is fixed at 4.0 for both kinds of request here, instead of coming
        // from a caller.
        urlBuilder.addParameter("contentver", "4.0");
        AppUtils.addCountryParam(urlBuilder, "country");
        return urlBuilder;
    }

    public static ResponseConverter<CollectionListResponse> createCollectionConverter() {
        // The anonymous TypeToken subclass keeps the full generic type, which Gson needs in order
        // to pick the target class at run time.
        return new ResponseConverter.GsonConverter<CollectionListResponse>(GsonBaseResponse.gson, new TypeToken<CollectionListResponse>() {});
    }

    public static UrlProvider createRequest(Collection<String> makeupGuids) {
        return () -> MakeupCollectionRequest.buildUrl(makeupGuids);
    }

    private static UrlBuilder buildUrl(Collection makeupGuids) {
        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getMakeupCollectionUrl());
        YMKNetworkAPI.addVersionParams(builder, Value.VersionType.MAKEUP_COLLECTION);
        builder.addParameter("lang", Value.getLanguage());
        // brandId is added only while consultation mode is on, and its value then comes from
        // ConsultationModeUnit. Otherwise the request carries no brand.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            builder.addParameter("brandId", ConsultationModeUnit.getBrandId());
        }

        builder.addParameter("contentver", "4.0");
        builder.addParameter("type", "MakeupCollection");
        // IdUtils.join turns all the GUIDs into one value, and the type parameter marks the
        // request as a MakeupCollection lookup.
        builder.addParameter("guids", IdUtils.join(makeupGuids));
        AppUtils.addCountryParam(builder, "country");
        return builder;
    }

    public static ResponseConverter<PayloadListResponse> createParser() {
        // GUID lookup replies are parsed with the same shared Gson instance as the list converter,
        // but into a PayloadListResponse.
        return new ResponseConverter.GsonConverter<PayloadListResponse>(GsonBaseResponse.gson, new TypeToken<PayloadListResponse>() {
        });
    }
}
