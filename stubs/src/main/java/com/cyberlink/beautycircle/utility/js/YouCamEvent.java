// Replaces the BeautyCircle page events: tells the registered web pages about the app (shop tab, links to open).
package com.cyberlink.beautycircle.utility.js;

import org.json.JSONObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class YouCamEvent {
    private static final List<JsBridge> BRIDGES = new CopyOnWriteArrayList<>();

    private YouCamEvent() {
    }

    public static void register(JsBridge bridge) {
        if (bridge != null && !BRIDGES.contains(bridge)) {
            BRIDGES.add(bridge);
        }
    }

    public static void unregister(JsBridge bridge) {
        BRIDGES.remove(bridge);
    }

    public static boolean isRegistered(JsBridge bridge) {
        return BRIDGES.contains(bridge);
    }

    /** Tells the page which shop tab it shows. */
    public static void initBridge(JsBridge bridge, String tabId, String subTabId) {
        bridge.executeEvent(event("init", "tabId", tabId, "subTabId", subTabId));
    }

    /** Asks the page to open a link. */
    public static void openUrl(JsBridge bridge, String url) {
        bridge.executeEvent(event("openUrl", "url", url));
    }

    static JsBridge.Script event(String name, String... keyValues) {
        JSONObject data = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                data.put(keyValues[i], keyValues[i + 1] != null ? keyValues[i + 1] : JSONObject.NULL);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        String payload = JSONObject.quote(data.toString());
        return () -> "javascript:window.YouCamEvent&&YouCamEvent.dispatch(" + JSONObject.quote(name) + "," + payload + ")";
    }
}
