/*
 * Builds the rule-sync URL immediately and returns the UrlBuilder itself, not a deferred
 * UrlProvider like the other requests in this package, so every value is read when createRequest
 * is called.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.UMAUniqueID;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.utility.UrlBuilder;

public class RuleSyncRequest {

    public static UrlBuilder createRequest(long lastModified) {
        final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getRuleSyncUrl());

        YMKNetworkAPI.addCommonParameters(urlBuilder);

        urlBuilder.addParameter("appversion", Value.getAppVersion());
        // The device's UMA unique id is looked up through the application context held by Globals.
        urlBuilder.addParameter("umaID", UMAUniqueID.getUniqueId(Globals.getInstance().getApplicationContext()));
        urlBuilder.addParameter("lastModified", Long.toString(lastModified));

        return urlBuilder;
    }
}
