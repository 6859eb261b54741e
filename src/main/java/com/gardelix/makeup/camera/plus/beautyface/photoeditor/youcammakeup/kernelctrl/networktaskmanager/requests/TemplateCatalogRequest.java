/*
 * Builds the template-catalog URL from a set of tags and parses the reply with
 * TemplateCatalog.parseCatalog. The lambda defers buildUrl until get is called, and the tags are
 * then joined by IdUtils.join under the key "ids".
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateCatalog;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;

public final class TemplateCatalogRequest {
    static UrlProvider createRequest(final Collection<String> tags) {
        return () -> TemplateCatalogRequest.buildUrl(tags);
    }

    private static UrlBuilder buildUrl(Collection tags) {
        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getTemplateCatalogUrl());
        builder.addParameter("ids", IdUtils.join(tags));
        return builder;
    }

    static ResponseConverter<TemplateCatalog.TemplateResponse> createParser() {
        // A method reference fits here because ResponseConverter has the single abstract convert
        // method; parseCatalog receives the body text and returns a TemplateResponse.
        return TemplateCatalog::parseCatalog;
    }
}
