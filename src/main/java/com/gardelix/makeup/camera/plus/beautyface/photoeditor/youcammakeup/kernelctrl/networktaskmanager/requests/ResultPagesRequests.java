/*
 * Builds the request for result pages by look action codes and parses its reply. The base URL is
 * not fixed: it comes from NetworkManager's init response, so building the URL blocks until that
 * setup finishes. The converter builds a GetResultPagesResponse from the raw string and rethrows
 * any failure.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.beautycircle.model.network.NetworkManager;
import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import com.pf.common.network.UrlProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

class ResultPagesRequests {

    static UrlProvider resultPagesRequest(final Iterable<String> actCodes) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                return buildResultPagesRequest(actCodes);
            }
        };
    }

    /**
     * The URL starts empty and stays empty if setup fails or is interrupted, or if the init
     * response or its post section is missing. The error is only logged at debug level, and the
     * actCode parameters are still appended.
     */
    private static UrlBuilder buildResultPagesRequest(Iterable<String> actCodes) {
        String url = "";
        try {
            // Wait for the network setup so the look-act URL is known.
            NetworkManager.init().await();
            if (NetworkManager.initResponse != null && NetworkManager.initResponse.post != null) {
                url = NetworkManager.initResponse.post.listPostByLookAct;
            }
        } catch (InterruptedException | ExecutionException | NullPointerException e) {
            Log.debug("GetResultPages", "", e);
        }
        UrlBuilder builder = new UrlBuilder(url);
        // Adds one actCode parameter per code, in iteration order.
        for (String actCode : actCodes) {
            builder.addParameter("actCode", actCode);
        }
        return builder;
    }

    static ResponseConverter<GetResultPagesResponse> resultPagesResponse() {
        return new ResponseConverter<GetResultPagesResponse>() {
            @Override
            public GetResultPagesResponse convert(String response) {
                return parseResultPages(response);
            }
        };
    }

    private static GetResultPagesResponse parseResultPages(String response) {
        try {
            return new GetResultPagesResponse(response);
        } catch (Throwable e) {
            // Any Throwable from the constructor, including JSONException, is handed to
            // ThrowableUtils.propagate and rethrown. If propagate returns null, requireNonNull
            // throws a NullPointerException instead, so the method never returns normally here.
            throw Objects.requireNonNull(ThrowableUtils.propagate(e));
        }
    }
}
