package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PayloadListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;

/**
 * Fetches makeup collection payloads for the given GUIDs, parsed with the Gson instance from
 * GsonBaseResponse.
 */
public final class MakeupCollectionRequest {
    public static UrlProvider createRequest(Collection<String> makeupGuids) {
        return () -> MakeupCollectionRequest.buildUrl(makeupGuids);
    }

    private static UrlBuilder buildUrl(Collection makeupGuids) {
        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getMakeupCollectionUrl());
        // The version params use the MAKEUP_COLLECTION type, so the versions sent match this
        // content kind.
        YMKNetworkAPI.addVersionParams(builder, Value.VersionType.MAKEUP_COLLECTION);
        builder.addParam("lang", Value.getLanguage());
        // brandId is sent only while the QuickLaunchSettings2 setting is on, checked each time the
        // URL is built; otherwise the parameter is left out.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isEnabled()) {
            builder.addParam("brandId", ConsultationModeUnit.getBrandId());
        }

        // contentver is fixed at "4.0" and type at "MakeupCollection"; changing either changes
        // which payloads the server is asked for.
        builder.addParam("contentver", "4.0");
        builder.addParam("type", "MakeupCollection");
        // The GUIDs are joined by IdUtils into one query value, read at build time.
        builder.addParam("guids", IdUtils.join(makeupGuids));
        AppUtils.addCountryParam(builder, "country");
        return builder;
    }

    public static ResponseConverter<PayloadListResponse> createParser() {
        return new ResponseConverter.GsonConverter<PayloadListResponse>(GsonBaseResponse.gson, new TypeToken<PayloadListResponse>() {
        });
    }
}
