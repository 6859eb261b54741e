/*
 * Creates paged requests for beauty categories and for the films of one category, each paired with
 * a converter that builds the matching response object from the reply body. Paging uses a start
 * index and a count, so fetching items 20 to 29 means startIndex 20 and count 10. Every provider
 * rebuilds its URL on each get(), reading the language, the country and the static contentVer
 * sources at that moment. createPageRequest reuses the film URL, so the same endpoint feeds either
 * FilmResponse or CategoryPageResponse, depending on which converter is paired with it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.FilmResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.BeautyCategoryManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.FilmListAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.utility.ThrowableUtils;
import com.pf.common.utility.UrlBuilder;

final class CategoryRequests {

    static com.pf.common.network.UrlProvider createCategoryRequest(final int startIndex, final int count) {
        return new com.pf.common.network.UrlProvider() {
            @Override
            public UrlBuilder get() {
                final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getCategoryUrl());
                YMKNetworkAPI.addCommonParameters(url);
                url.addParameter("lang", Value.getLanguage());
                // contentVer is taken from BeautyCategoryManager.scale when the URL is built. A
                // later change to that static value therefore alters later requests from the same
                // provider.
                url.addParameter("contentVer", String.valueOf(BeautyCategoryManager.scale));
                // Both paging values are sent as decimal strings; for example, startIndex 0 and
                // count 30 give sindex=0 and count=30.
                url.addParameter("sindex", String.valueOf(startIndex));
                url.addParameter("count", String.valueOf(count));
                AppUtils.addCountryParam(url, "country");
                return url;
            }
        };
    }
    
    static com.pf.common.network.ResponseConverter<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse> categoryParser() {
        return new com.pf.common.network.ResponseConverter<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse>() {
            @Override
            public com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse convert(String body) {
                return parseResponse(body);
            }

            public com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse parseResponse(final String body) {
                try {
                    return new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse(body);
                } catch (Throwable e) {
                    // Any Throwable from the constructor, checked ones included, is rethrown
                    // through ThrowableUtils.propagate, so convert needs no throws clause.
                    throw ThrowableUtils.propagate(e);
                }
            }
        };
    }

    static com.pf.common.network.UrlProvider createFilmRequest(final long categoryId, final int startIndex, final int count) {
        return new com.pf.common.network.UrlProvider() {
            @Override
            public UrlBuilder get() {
                final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getFilmUrl());
                YMKNetworkAPI.addCommonParameters(url);
                url.addParameter("lang", Value.getLanguage());
                // For films, contentVer comes from FilmListAdapter.aspectRatio instead, read at
                // the moment get() runs.
                url.addParameter("contentVer", String.valueOf(FilmListAdapter.aspectRatio));
                // categoryId selects whose films are paged. It is a long and is sent as its
                // decimal text.
                url.addParameter("categoryId", String.valueOf(categoryId));
                url.addParameter("sindex", String.valueOf(startIndex));
                url.addParameter("count", String.valueOf(count));
                AppUtils.addCountryParam(url, "country");
                return url;
            }
        };
    }

    static com.pf.common.network.ResponseConverter<FilmResponse> filmParser() {
        return new com.pf.common.network.ResponseConverter<FilmResponse>() {
            @Override
            public FilmResponse convert(String response) {
                return parseResponse(response);
            }

            public FilmResponse parseResponse(final String response) {
                try {
                    return new FilmResponse(response);
                } catch (Throwable e) {
                    throw ThrowableUtils.propagate(e);
                }
            }
        };
    }

    /** One page of the films (items) of a category. */
    static com.pf.common.network.UrlProvider createPageRequest(long categoryId, int startIndex, int count) {
        // Produces the same URL as a film request. Only the converter from getPageConverter
        // differs, and it turns the body into a CategoryPageResponse.
        return createFilmRequest(categoryId, startIndex, count);
    }

    static com.pf.common.network.ResponseConverter<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryPageResponse> getPageConverter() {
        return body -> {
            try {
                // Parse failures are rethrown the same way as in the other converters of this
                // class.
                return new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryPageResponse(body);
            } catch (Throwable e) {
                throw ThrowableUtils.propagate(e);
            }
        };
    }
}
