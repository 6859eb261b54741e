/*
 * Builds the init request, which reports device, locale and app details to a given base URL, and
 * parses its reply into an InitResponse. get() first adds the common parameters and the device
 * values. It then compares the URL built so far with the one saved in quick-launch preferences,
 * adds a NEW, SAME or UPDATE status and saves the new URL. Last, it adds a stored country code if
 * there is one. The saved URL is shared state that every get() call overwrites, so a second call
 * with unchanged device values reports SAME.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Key;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.ThrowableUtils;
import com.pf.common.utility.UrlBuilder;

final class InitRequest {

    static UrlProvider createInitRequest(final String baseUrl) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                // The init path is appended to the caller's baseUrl rather than taken from
                // YMKNetworkAPI, so the host is whatever the caller passes.
                UrlBuilder urlBuilder = new UrlBuilder(baseUrl + "/service/V2/init");
                YMKNetworkAPI.addCommonParameters(urlBuilder);
                urlBuilder.addParameter("phoneid", Value.getPhoneId());
                urlBuilder.addParameter("timezone", Value.getTimezone());
                urlBuilder.addParameter("sr", Value.getScreenSize(Globals.getAppContext()));
                urlBuilder.addParameter("lang", Value.getLanguage());
                urlBuilder.addParameter("model", Value.DEVICE_MODEL);
                urlBuilder.addParameter("vendor", Value.VENDOR);
                urlBuilder.addParameter("resolution", Value.getResolution(Globals.getAppContext()));
                urlBuilder.addParameter("hwid", Value.getHardwareId(Globals.getAppContext()));
                urlBuilder.addParameter("appversion", Value.getAppVersion());

                urlBuilder.addParameter("umaId", UMAUniqueID.getUniqueId(Globals.getAppContext()));

                // Status is worked out before the country code is added. The saved URL and the
                // comparison therefore cover only the common and device parameters, and a change
                // in the stored country code alone never turns SAME into UPDATE.
                updateStatus(urlBuilder);
                addCountryCodeParam(urlBuilder);

                return urlBuilder;
            }

            // Compares this request with the previously stored one to report NEW, SAME or UPDATE.
            private void updateStatus(UrlBuilder urlBuilder) {
                String previousUrl = QuickLaunchPreferenceHelper.getInitUrl();
                // build() runs before status is added, so the saved URL never contains a status
                // value and stays comparable from one call to the next.
                String currentUrl = urlBuilder.build();

                Key.Init.Parameter.Status status = Key.Init.Parameter.Status.NEW;
                // An empty or missing saved URL gives NEW. Otherwise an identical URL gives SAME,
                // and any changed parameter, such as a new timezone or appversion, gives UPDATE.
                if (!TextUtils.isEmpty(previousUrl)) {
                    status = previousUrl.equals(currentUrl)
                            ? Key.Init.Parameter.Status.SAME
                            : Key.Init.Parameter.Status.UPDATE;
                }

                // The current URL is saved whatever the status, so the next call compares against
                // this one.
                QuickLaunchPreferenceHelper.setInitUrl(currentUrl);
                urlBuilder.addParameter("status", status.toString());
            }

            private void addCountryCodeParam(UrlBuilder urlBuilder) {
                String countryCode = QuickLaunchPreferenceHelper.getCountryCode();
                // countryCode is sent only when a non-empty code has been saved in quick-launch
                // preferences.
                if (!TextUtils.isEmpty(countryCode)) {
                    urlBuilder.addParameter("countryCode", countryCode);
                }
            }
        };
    }

    static ResponseConverter<InitResponse> createInitConverter() {
        return new ResponseConverter<InitResponse>() {

            @Override
            public InitResponse convert(String responseText) {
                try {
                    // Any Throwable from the InitResponse constructor goes through
                    // ThrowableUtils.propagate and is rethrown from convert.
                    return new InitResponse(responseText);
                } catch (Throwable t) {
                    throw ThrowableUtils.propagate(t);
                }
            }
        };
    }

}
