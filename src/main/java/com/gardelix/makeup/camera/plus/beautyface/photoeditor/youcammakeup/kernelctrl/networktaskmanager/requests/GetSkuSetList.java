/*
 * Builds the sku-set list request for a set of guids, plus the Gson converter for
 * SkuSetListResponse. The Mode decides the identification parameters. PREVIEW and EXCLUSIVE send
 * their own platform, product, version and versiontype, along with OS level, an optional forced IP
 * country and the language. DEFAULT sends the shared common parameters instead. After that branch,
 * every mode adds the same content version, type, guids and country fields, plus brand and
 * cross-country filters when their conditions hold.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;

public final class GetSkuSetList {

    /**
     * Holds the fixed identification values for the modes that send them. DEFAULT's empty strings
     * are never sent, because that mode takes the common-parameter branch.
     */
    public enum Mode {
        DEFAULT("", "", "", ""),
        EXCLUSIVE("all", "Exclusive", "1.0", "all"),
        PREVIEW("all","Preview", "1.0", "all");

        Mode(String platform, String product, String version, String versionType) {
            this.platform = platform;
            this.product = product;
            this.version = version;
            this.versionType = versionType;
        }

        final String platform;
        final String product;
        final String version;
        final String versionType;
    }

    /**
     * Creates a request for the sku set list of the given guids.
     */
    public static UrlProvider createSkuSetListRequest(final Collection<String> guids, final boolean isCountryAllowed, final Mode mode) {
        // Only the arguments are captured here. Preference, test-config and language values are
        // read when the provider builds the URL.
        return () -> buildSkuSetListRequest(mode, guids, isCountryAllowed);
    }

    private static UrlBuilder buildSkuSetListRequest(Mode mode, Collection guids, boolean isCountryAllowed) {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSkuSetListUrl());
        // mode must be non-null, since switching on a null enum throws a NullPointerException.
        switch (mode) {
            case PREVIEW:
            case EXCLUSIVE:
                addModeParams(urlBuilder, mode);
                break;
            case DEFAULT:
                YMKNetworkAPI.addCommonParameters(urlBuilder);
                break;
            default:
                break;
        }
        // The brand id is added only while consultation mode is enabled in the quick launch
        // settings, whatever the mode.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            urlBuilder.addParameter("brandId", ConsultationModeUnit.getBrandId());
        }
        urlBuilder.addParameter("contentver", Float.valueOf(2.0F));
        urlBuilder.addParameter("type", "SkuSet");
        urlBuilder.addParameter("guids", IdUtils.join(guids));
        AppUtils.addCountryParam(urlBuilder, "country");
        // isCountryAllowed=true adds filterType=crossCountry; false leaves the parameter out
        // rather than sending a different value.
        if (isCountryAllowed) {
            urlBuilder.addParameter("filterType", "crossCountry");
        }
        return urlBuilder;
    }

    private static void addModeParams(UrlBuilder urlBuilder, Mode mode) {
        urlBuilder.addParameter("platform", mode.platform);
        urlBuilder.addParameter("product", mode.product);
        urlBuilder.addParameter("version", mode.version);
        urlBuilder.addParameter("versiontype", mode.versionType);
        // The device API level is sent as its decimal number, such as "30" on API level 30.
        urlBuilder.addParameter("osversion", String.valueOf(Build.VERSION.SDK_INT));

        // A forced IP country from the test configuration is sent only when it is non-empty.
        String country = TestConfigHelper.getInstance().getForceIpCountry();
        if (!TextUtils.isEmpty(country)) {
            urlBuilder.addParameter("forceIPCountry", country);
        }

        urlBuilder.addParameter("lang", Value.getLanguage());
    }

    public static ResponseConverter<SkuSetListResponse> getSkuSetResponseConverter() {
        // The empty-bodied TypeToken subclass keeps SkuSetListResponse as the runtime target type
        // for the shared Gson instance.
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson,
                new TypeToken<SkuSetListResponse>() {
                    // empty body
                });
    }
}
