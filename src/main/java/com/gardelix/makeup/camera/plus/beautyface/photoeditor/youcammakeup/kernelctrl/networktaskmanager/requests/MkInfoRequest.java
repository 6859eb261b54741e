/*
 * Builds the makeup-info request from numeric ids and parses the reply into MkInfoResponse.
 * Besides the joined ids and the language, the URL carries a content version and the country. All
 * of these are computed inside the provider's get, so each call picks up the current language and
 * country. The converter hands the raw body to the MkInfoResponse constructor and rethrows any
 * failure through ThrowableUtils.propagate.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MkInfoResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;
import java.util.Objects;

final class MkInfoRequest {
    static UrlProvider createRequest(final Collection<Long> mkIds) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getMkInfoUrl());
                // mkIds is read and joined by IdUtils.join at get time; the anonymous class holds
                // a reference to the caller's collection, not a copy made in createRequest.
                builder.addParameter("mkIds", IdUtils.join(mkIds));

                final String language = Value.getLanguage();

                builder.addParameter("lang", language);
                // contentVer comes from TemplateUtils.TEMPLATE_VERSION, so the content version sent follows
                // whatever value that constant holds.
                builder.addParameter("contentVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
                // The country goes in under the key "country" as the last parameter, after
                // contentVer.
                AppUtils.addCountryParam(builder, "country");

                return builder;
            }
        };
    }

    static ResponseConverter<MkInfoResponse> createParser() {
        return new ResponseConverter<MkInfoResponse>() {
            @Override
            public MkInfoResponse convert(String responseText) {

                return parseResponse(responseText);
            }

            public MkInfoResponse parseResponse(String string) {
                try {
                    return new MkInfoResponse(string);
                } catch (Throwable e) {
                    // If propagate returns null, requireNonNull turns that into a
                    // NullPointerException thrown here.
                    throw Objects.requireNonNull(ThrowableUtils.propagate(e));
                }
            }
        };
    }

}
