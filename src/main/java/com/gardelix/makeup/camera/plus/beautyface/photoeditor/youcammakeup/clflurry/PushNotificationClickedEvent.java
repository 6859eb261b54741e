/*
 * Builds the push notification click event from the notification id, the provider and the initial
 * id.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * A push notification was clicked; see {@link YMKPushNotificationReceivedEvent} for the receipt.
 */
public class PushNotificationClickedEvent extends AnalyticsEvent {

    public PushNotificationClickedEvent(String nid, String provider, String initialId) {
        super("YMK_Push_Notification_Clicked", "1");
        Map<String, String> map = createParams();
        // Nid is left out entirely when null, while Provider and initial_id are always put in.
        if (nid != null) {
            map.put("Nid", nid);
        }
        map.put("Provider", provider);
        map.put("initial_id", initialId);
        setParams(map);
    }
}
