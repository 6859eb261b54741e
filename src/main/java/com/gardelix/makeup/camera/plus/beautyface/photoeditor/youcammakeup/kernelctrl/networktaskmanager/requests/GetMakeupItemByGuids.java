/*
 * Builds the request that fetches makeup items for a set of guids, and parses the reply into
 * MakeupItemResponse. createRequest fixes the flags, the relation and the guid collection. The
 * anonymous UrlProvider assembles a new UrlBuilder on each get() call, so the endpoint choice,
 * language and country are resolved at that moment. getResponseConverter wraps MakeupItemResponse
 * construction so that any parse error is rethrown through ThrowableUtils.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;
import java.util.Objects;

public final class GetMakeupItemByGuids {

    /**
     * Chooses the value of the "relations" parameter. NONE sends an empty string rather than
     * leaving the parameter out.
     */
    public enum Relation {
        SHOP_THE_LOOK("shopTheLook"),
        NONE("");

        public final String key;

        Relation(String key) {
            this.key = key;
        }
    }

    /**
     * 取得商品資訊
     *
     * @param guids    要指定的 guids
     */
    static UrlProvider createRequest(final Collection<String> guids,
                                   final boolean isDetail,
                                   final Relation relation,
                                   final boolean bUseABTestDomain,
                                   final boolean getFullInfo) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder urlBuilder;
                // bUseABTestDomain only selects which endpoint YMKNetworkAPI returns; the
                // parameters are the same either way.
                urlBuilder = new UrlBuilder(YMKNetworkAPI.getMakeupItemByGuidsUrl(bUseABTestDomain));

                // getFullInfo=true switches the version parameters to the MAKEUP_COLLECTION type;
                // otherwise DEFAULT is used.
                YMKNetworkAPI.addVersionParameters(urlBuilder, getFullInfo ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);
                urlBuilder.addParameter("guids", IdUtils.join(guids));
                urlBuilder.addParameter("lang", Value.getLanguage());
                urlBuilder.addParameter("contentVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
                // isDetail is sent as the literal text "true" or "false".
                urlBuilder.addParameter("mainBody", String.valueOf(isDetail));
                // relation must be non-null, since its key is read here on every build.
                urlBuilder.addParameter("relations", relation.key);
                AppUtils.addCountryParam(urlBuilder, "country");

                return urlBuilder;
            }
        };
    }

    static ResponseConverter<MakeupItemResponse> getResponseConverter() {
        return new ResponseConverter<MakeupItemResponse>() {
            @Override
            public MakeupItemResponse convert(String x) {
                return parseResponse(x);
            }

            // Reached only through convert. A throw from the constructor is rethrown as
            // ThrowableUtils.propagate's result, and a null result becomes a NullPointerException
            // through requireNonNull.
            public MakeupItemResponse parseResponse(String x) {

                try {
                    return new MakeupItemResponse(x);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ThrowableUtils.propagate(e));
                }
            }
        };
    }
}
