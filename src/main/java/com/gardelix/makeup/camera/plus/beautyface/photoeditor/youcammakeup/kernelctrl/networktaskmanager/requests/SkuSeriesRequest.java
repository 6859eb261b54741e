/*
 * Requests SKU series for a set of customer ids and parses the reply with the SkuSeriesResponse
 * constructor. The other id lists in this package are joined by IdUtils.join, but these ids are
 * joined by the local joinWithComma, and the URL carries no language or country. The join runs
 * each time the provider's get is called.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSeriesResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

public final class SkuSeriesRequest {
    public static UrlProvider createRequest(final Collection<String> customerIds) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getSkuSeriesUrl());
                builder.addParameter("customerIds", joinWithComma(customerIds));
                return builder;
            }
        };
    }

    static ResponseConverter<SkuSeriesResponse> createParser() {
        return new ResponseConverter<SkuSeriesResponse>() {
            @Override
            public SkuSeriesResponse convert(String responseText) {

                return parseResponse(responseText);
            }

            public SkuSeriesResponse parseResponse(String string) {
                try {
                    return new SkuSeriesResponse(string);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ThrowableUtils.propagate(e));
                }
            }
        };
    }

    private static String joinWithComma(Collection<String> collection) {
        // The empty check must come before iterator.next(), which throws NoSuchElementException on
        // an empty collection; an empty collection yields "".
        if (collection.size() <= 0) {
            return "";
        } else {
            Iterator<?> iterator = collection.iterator();
            // The first element is written without a separator and each later one with a leading
            // comma, so ["a","b","c"] becomes "a,b,c" and a single "a" stays "a".
            StringBuilder builder = new StringBuilder().append(iterator.next());

            while (iterator.hasNext()) {
                builder.append(",");
                builder.append(iterator.next());
            }

            return builder.toString();
        }
    }
}
