/*
 * Builds the All_FB_Status analytics event. When the event is constructed, it checks whether the
 * package com.facebook.katana is installed and stores the result as fb set to 1 or 0, alongside
 * ver 1.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.pf.common.android.PackageUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports whether the Facebook app is installed.
 */
public final class FacebookStatusEvent extends AnalyticsEvent {

    public FacebookStatusEvent() {
        super("All_FB_Status");

        Map<String, String> params = new HashMap<>();
        boolean installed = PackageUtils.isInstalled(Globals.getAppContext(), "com.facebook.katana");
        params.put("fb", String.valueOf(installed ? 1 : 0));
        params.put("ver", "1");
        addParams(params);
    }
}
