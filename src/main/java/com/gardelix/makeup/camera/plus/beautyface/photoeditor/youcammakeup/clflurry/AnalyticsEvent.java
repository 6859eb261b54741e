/*
 * Subclasses name an event, build a parameter map with createParams, setParams and addParams, then
 * call send. send merges the default parameters, the event's map and the version, and logs them to
 * UMA as one formatted line. A process-wide event session id, set by setupEventSessionId and
 * passed to SessionEvent, goes into every event once it is set. The static helpers log link opens
 * and push clicks directly, without an instance.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.uma.UMA;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Base of the analytics events: a name, an optional parameter version and the parameter map,
 * handed to the analytics recorder (UMA) when the event is sent.
 */
public class AnalyticsEvent {

    static final String KEY_VERSION = "ver";

    /**
     * Empty until setupEventSessionId runs; getDefaultParams leaves the id out while it is empty.
     */
    private static volatile String eventSessionId = "";

    private String name;
    private final String version;
    protected Map<String, String> params;

    public AnalyticsEvent(String name) {
        this(name, null);
    }

    public AnalyticsEvent(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public final String getName() {
        return name;
    }

    protected final void setName(String name) {
        this.name = name;
    }

    /**
     * A new map holding the version given to the constructor, if there was one.
     */
    protected final Map<String, String> createParams() {
        Map<String, String> map = new HashMap<>();
        if (version != null) {
            map.put(KEY_VERSION, version);
        }
        return map;
    }

    /**
     * A new map holding the given version and operation.
     */
    protected static Map<String, String> createParams(String version, String operation) {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_VERSION, version);
        map.put("operation", operation);
        return map;
    }

    /** Replaces the parameters with a copy of the given map. */
    protected final void setParams(Map<String, String> map) {
        // Copies the map, so later changes to the caller's map do not reach the event; null gives
        // an empty map.
        params = map != null ? new HashMap<>(map) : new HashMap<String, String>();
    }

    /** Adds the given parameters, replacing values under the same keys. */
    protected final void addParams(Map<String, String> map) {
        if (params == null) {
            params = new HashMap<>();
        }
        if (map != null) {
            params.putAll(map);
        }
    }

    /** Null values become empty strings. */
    protected static void prepareParams(Map<String, String> map) {
        // Changes the entries in place through setValue, so the map must support that.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                entry.setValue("");
            }
        }
    }

    /** "yes" or "no". */
    protected static String booleanToString(boolean value) {
        return value ? "yes" : "no";
    }

    /**
     * Parameters every event carries unless it sets them itself: the event session id, once a
     * session was set up.
     */
    public Map<String, String> getDefaultParams() {
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(eventSessionId)) {
            map.put("event_session_id", eventSessionId);
        }
        return map;
    }

    public Map<String, String> getParams() {
        // Returns a copy, so callers cannot change the event's own map.
        return params != null ? new HashMap<>(params) : new HashMap<String, String>();
    }

    /**
     * Hands the event to the recorder with the given parameters. An event without a name is
     * not sent.
     */
    protected void sendEvent(Map<String, String> map) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // Defaults go in first and the given map overrides them; the constructor version is added
        // only when absent, so a "ver" key in the map wins over it.
        Map<String, String> copy = new HashMap<>(getDefaultParams());
        if (map != null) {
            copy.putAll(map);
        }
        if (version != null && !copy.containsKey(KEY_VERSION)) {
            copy.put(KEY_VERSION, version);
        }
        UMA.logEvent(format(name, copy));
    }

    /**
     * The text handed to the recorder: the name, then the parameters sorted by key, for example
     * "YMK_Save {page=savingpage, ver=11}". Null values are written as empty.
     */
    static String format(String name, Map<String, String> map) {
        StringBuilder sb = new StringBuilder(name).append(" {");
        boolean first = true;
        // A TreeMap sorts by key, so the text is the same whatever the HashMap order; keys must be
        // non-null for this sorting.
        for (Map.Entry<String, String> entry : new TreeMap<>(map).entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(entry.getKey()).append('=').append(entry.getValue() != null ? entry.getValue() : "");
        }
        return sb.append('}').toString();
    }

    public AnalyticsEvent send() {
        // Without setParams or addParams, params is null, so only the defaults and the version are
        // sent.
        sendEvent(params);
        return this;
    }

    // --- process-wide ---

    /**
     * Takes the event session id from the launching intent, or starts a new session.
     */
    public static void setupEventSessionId(Intent intent) {
        String id = intent != null ? intent.getStringExtra("EventSessionId") : null;
        // An "EventSessionId" extra such as "abc" is kept as the id; a missing or empty extra, or
        // a null intent, starts a new random UUID.
        eventSessionId = !TextUtils.isEmpty(id) ? id : UUID.randomUUID().toString();
        SessionEvent.setSessionId(eventSessionId);
    }

    public static String getEventSessionId() {
        return eventSessionId;
    }

    /**
     * Records that the app was opened through a link.
     */
    public static void logIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        // Only intents carrying a data URI are logged; a null action, scheme or host is written as
        // "".
        if (data == null) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("action", intent.getAction() != null ? intent.getAction() : "");
        map.put("scheme", data.getScheme() != null ? data.getScheme() : "");
        map.put("host", data.getHost() != null ? data.getHost() : "");
        UMA.logEvent(format("YMK_Open_Link", map));
    }

    /**
     * Records a click on the push notification with the given initial id.
     */
    public static void trackPushClick(String initialId) {
        Map<String, String> map = new HashMap<>();
        // A null id is written as "", so the event is still logged.
        map.put("initial_id", initialId != null ? initialId : "");
        UMA.logEvent(format("YMK_Push_Click", map));
    }
}
