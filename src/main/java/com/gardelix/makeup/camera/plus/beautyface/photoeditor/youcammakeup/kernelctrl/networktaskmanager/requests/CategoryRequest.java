/*
 * Fetches category data for a set of numeric ids and parses the reply with the CategoryResponse
 * constructor. IdUtils.join turns the ids into one parameter each time the provider's get runs.
 * The captured collection is therefore read at that point, so any changes made to it before then
 * are included. The converter passes the whole body text to CategoryResponse and rethrows failures
 * through ThrowableUtils.propagate.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;
import java.util.Objects;

final class CategoryRequest {
    static UrlProvider createRequest(final Collection<Long> categoryIds) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getCategoryUrl());
                final String language = Value.getLanguage();
                builder.addParameter("categoryIds", IdUtils.join(categoryIds));
                builder.addParameter("lang", language);

                return builder;
            }
        };
    }

    static ResponseConverter<CategoryResponse> createParser() {



        // convert only forwards to parseResponse, and the CategoryResponse constructor does the
        // actual parsing of the text.
        return new ResponseConverter<CategoryResponse>() {
            @Override
            public CategoryResponse convert(String responseText) {

                return parseResponse(responseText);
            }

            public CategoryResponse parseResponse(String string) {
                try {
                    return new CategoryResponse(string);
                } catch (Throwable e) {
                    // If propagate returns null, requireNonNull throws a NullPointerException here
                    // in place of the original error.
                    throw Objects.requireNonNull(ThrowableUtils.propagate(e));
                }
            }
        };
    }

}
