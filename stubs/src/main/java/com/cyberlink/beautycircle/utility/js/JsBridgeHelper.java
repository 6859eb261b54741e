// Replaces the BeautyCircle bridge helper: sends a message object to a page as JSON.
package com.cyberlink.beautycircle.utility.js;

import com.perfectcorp.model.Model;

public final class JsBridgeHelper {
    private JsBridgeHelper() {
    }

    public static void send(JsBridge bridge, Model message) {
        if (bridge == null) {
            return;
        }
        bridge.executeEvent(YouCamEvent.event("message", "data", message != null ? Model.toJson(message) : null));
    }
}
