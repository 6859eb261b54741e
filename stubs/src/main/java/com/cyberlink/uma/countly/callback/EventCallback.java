// Replaces the UMA analytics library's event/session callback.
package com.cyberlink.uma.countly.callback;

public interface EventCallback {
    void onEventStart(String featureName, String eventName);

    void onEventEnd(String featureName, String eventName);
}
