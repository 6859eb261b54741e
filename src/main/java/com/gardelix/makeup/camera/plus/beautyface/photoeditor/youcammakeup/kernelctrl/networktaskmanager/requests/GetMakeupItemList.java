/*
 * Builds a paged request for the looks in one makeup category and parses the reply into
 * MakeupItemResponse. createRequest captures the category, start index, page size and order. The
 * anonymous provider adds the common, template-version and country parameters each time get() is
 * called.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;

public class GetMakeupItemList {

    /**
     * The order's name field is the exact string sent as the "order" parameter; for example, TOP
     * sends "TOP".
     */
    public enum Order {
        TOP("TOP"),
        NEW("NEW");

        Order(String name) {
            this.name = name;
        }

        final String name;;
    }

    static UrlProvider createRequest(final long categoryId, final int sindex, final int count, final GetMakeupItemList.Order order) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getMakeupItemListUrl());
                YMKNetworkAPI.addCommonParameters(urlBuilder);
                urlBuilder.addParameter("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
                // Numeric arguments are sent as decimal text: categoryId 12, sindex 0 and count 20
                // become "12", "0" and "20".
                urlBuilder.addParameter("categoryId", String.valueOf(categoryId));
                urlBuilder.addParameter("sindex", String.valueOf(sindex));
                urlBuilder.addParameter("count", String.valueOf(count));
                urlBuilder.addParameter("order", order.name);
                AppUtils.addCountryParam(urlBuilder, "country");
                // The type is fixed to "Look", so this request never asks for other item types.
                urlBuilder.addParameter("type", "Look");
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

            // Construction failures are rethrown through ThrowableUtils.propagate. requireNonNull
            // turns a null propagate result into a NullPointerException.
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
