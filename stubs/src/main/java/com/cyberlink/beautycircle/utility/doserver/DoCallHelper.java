// Replaces the BeautyCircle consultation-call helper: the web address that starts a call with an advisor.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.BcServer;
import com.pf.common.utility.UrlBuilder;
import com.google.common.util.concurrent.ListenableFuture;

public final class DoCallHelper {
    private DoCallHelper() {
    }

    public static ListenableFuture<UrlBuilder> buildCallUrl(DoNetworkUser.BAInfo baInfo, String previousPage) {
        return BcServer.submit(() -> {
            UrlBuilder builder = new UrlBuilder(BcServer.url("/doserver/call/start", null));
            if (baInfo != null && baInfo.getUser() != null) {
                builder.addParameter("baId", String.valueOf(baInfo.getUser().getId()));
            }
            if (baInfo != null && baInfo.getBrand() != null) {
                builder.addParameter("brandId", String.valueOf(baInfo.getBrand().getBrandId()));
            }
            builder.addParameter("previousPage", previousPage);
            return builder;
        });
    }
}
