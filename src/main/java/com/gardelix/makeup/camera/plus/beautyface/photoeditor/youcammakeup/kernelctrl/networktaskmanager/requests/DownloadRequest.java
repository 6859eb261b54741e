/*
 * Requests download information for a set of item names and parses the reply with the
 * DownloadResponse constructor. The class is public, but createParser is package-private. Callers
 * outside the package can build the URL, but they can reach the converter only through code in
 * this package. The names are joined by IdUtils.join and the language is read each time get runs.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;
import java.util.Objects;

public final class DownloadRequest {
    public static UrlProvider createRequest(final Collection<String> names) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getDownloadUrl());
                // The names collection is captured by reference and joined only when get runs, so
                // it must still hold the intended names at that time.
                builder.addParameter("names", IdUtils.join(names));
                builder.addParameter("lang", Value.getLanguage());

                return builder;
            }
        };
    }

    static ResponseConverter<DownloadResponse> createParser() {
        return new ResponseConverter<DownloadResponse>() {
            @Override
            public DownloadResponse convert(String responseText) {

                return parseResponse(responseText);
            }

            public DownloadResponse parseResponse(String string) {
                try {
                    return new DownloadResponse(string);
                } catch (Throwable e) {
                    // Construction failures go to ThrowableUtils.propagate and its result is
                    // thrown; a null result becomes a NullPointerException through requireNonNull.
                    throw Objects.requireNonNull(ThrowableUtils.propagate(e));
                }
            }
        };
    }

}
