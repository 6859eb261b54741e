/*
 * Builds the request for a makeup item tree for one brand and category, and parses its reply into
 * a GetTreeResponse. get() combines the common parameters with the language, the template content
 * version, the current category content version, the category id and the brand. It adds edit and
 * live mode flags only for the Edit and Live display types. The converter builds the
 * GetTreeResponse from the raw text and rethrows any failure through ThrowableUtils.propagate.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetTreeResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.MoreMakeupActivity;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;

final class MoreMakeupRequest {

    static UrlProvider createMakeupRequest(
            final String brandId,
            final long categoryId,
            final MakeupItemTreeManager.DisplayMakeupType displayMakeupType) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getMakeupTreeUrl());
                YMKNetworkAPI.addCommonParameters(urlBuilder);
                urlBuilder.addParameter("lang", Value.getLanguage());
                urlBuilder.addParameter("contentVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
                // categoryContentVersion is a static field of MoreMakeupActivity that is read on
                // each get() call, so a change made there before the request is sent shows up in
                // the URL.
                urlBuilder.addParameter("categoryContentVer", String.valueOf(MoreMakeupActivity.categoryContentVersion));
                urlBuilder.addParameter("categoryId", String.valueOf(categoryId));
                urlBuilder.addParameter("brandId", brandId);
                // The two flags are sent together or not at all, and any display type other than
                // Edit or Live leaves both out.
                if (displayMakeupType == MakeupItemTreeManager.DisplayMakeupType.Edit ||
                        displayMakeupType == MakeupItemTreeManager.DisplayMakeupType.Live) {
                    // Exactly one flag is true. Edit sends editMode true and liveMode false, and
                    // Live sends editMode false and liveMode true.
                    urlBuilder.addParameter("editMode", String.valueOf(displayMakeupType == MakeupItemTreeManager.DisplayMakeupType.Edit));
                    urlBuilder.addParameter("liveMode", String.valueOf(displayMakeupType == MakeupItemTreeManager.DisplayMakeupType.Live));
                }
                AppUtils.addCountryParam(urlBuilder, "country");

                return urlBuilder;
            }
        };
    }

    static ResponseConverter<GetTreeResponse> createTemplateConverter() {
        return new ResponseConverter<GetTreeResponse>() {

            @Override
            public GetTreeResponse convert(String response) {
                try {
                    // Any Throwable from the GetTreeResponse constructor goes through
                    // ThrowableUtils.propagate, and requireNonNull makes sure the thrown value is
                    // not null.
                    return new GetTreeResponse(response);
                } catch (Throwable t) {
                    throw Objects.requireNonNull(ThrowableUtils.propagate(t));
                }
            }
        };
    }

}
