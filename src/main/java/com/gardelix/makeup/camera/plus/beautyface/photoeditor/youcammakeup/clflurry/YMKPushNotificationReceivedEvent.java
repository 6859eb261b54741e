/*
 * Records a received push notification as the "YMK_PushNotificationReceived" event. One
 * constructor takes this file's Provider enum and a plain reason string. The other takes the
 * library PushProvider and a PushListener.FilteredReason. Both reduce their inputs to strings and
 * funnel into putFields, which builds the whole parameter map with "ver" = "4". getDefaultParams
 * is overridden to return a new empty map instead of the inherited defaults.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.push.PushListener;
import com.pf.common.push.PushProvider;

import java.util.HashMap;
import java.util.Map;

public class YMKPushNotificationReceivedEvent extends AnalyticsEvent {
    public YMKPushNotificationReceivedEvent(final String nid,
                                            final Provider provider,
                                            final String action,
                                            final String forceFilteredReason
                                            ) {
        super("YMK_PushNotificationReceived");

        putFields(nid, provider.getName(), action, forceFilteredReason);
    }

    public YMKPushNotificationReceivedEvent(final String nid,
                                            final PushProvider pushProvider,
                                            final String action,
                                            final PushListener.FilteredReason forceFilteredReason
                                            ) {
        super("YMK_PushNotificationReceived");

        // Here the provider is reported by its enum constant name(), not a custom label, and the
        // reason by FilteredReason.getValue().
        putFields(nid, pushProvider.name(), action, forceFilteredReason.getValue());
    }

    private void putFields(final String nid,
                      final String provider,
                      final String action,
                      final String forceFilteredReason
                      ) {
        final Map<String, String> params = new HashMap<>();

        // Only "Nid" is left out when null; Provider, initial_id and filteredReason are put even
        // when null, which HashMap accepts.
        if (nid != null) {
            params.put("Nid", nid);
        }

        params.put("Provider", provider);
        params.put("initial_id", action);
        params.put("filteredReason", forceFilteredReason);
        params.put("ver", "4");

        setParams(params);
    }

    @Override
    public Map<String, String> getDefaultParams() {

        return new HashMap<>();
    }

    public enum Provider {
        GOOGLE("GOOGLE"),
        BAIDU("BAIDU"),
        /**
         * APP reports lowercase "app", while the other providers report uppercase labels.
         */
        APP("app")
        ;

        final String mName;

        Provider(final String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }


}
