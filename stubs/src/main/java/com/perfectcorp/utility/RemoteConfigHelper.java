// Replaces the remote-config helper: values from the app's defaults XML (no remote config service here); logged events are recorded.
package com.perfectcorp.utility;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import org.xmlpull.v1.XmlPullParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RemoteConfigHelper {
    private static final Map<Integer, Map<String, String>> DEFAULTS = new HashMap<>();
    private static final List<String> EVENTS = new ArrayList<>();

    private RemoteConfigHelper() {
    }

    /** The key/value entries of a remote-config defaults XML. */
    static synchronized Map<String, String> defaults(Context context, int xmlRes) {
        Map<String, String> values = DEFAULTS.get(xmlRes);
        if (values != null) {
            return values;
        }
        values = new HashMap<>();
        try {
            XmlResourceParser parser = context.getResources().getXml(xmlRes);
            String key = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag) && key != null) {
                        values.put(key, parser.getText().trim());
                        key = null;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
            parser.close();
        } catch (Exception e) {
            values.clear();
        }
        DEFAULTS.put(xmlRes, values);
        return values;
    }

    public static String getString(Context context, int xmlRes, String key, String defaultValue) {
        String value = defaults(context, xmlRes).get(key);
        return value != null ? value : defaultValue;
    }

    public static boolean getBoolean(Context context, int xmlRes, String key, boolean defaultValue) {
        String value = defaults(context, xmlRes).get(key);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public static synchronized void logEvent(Context context, String name, Bundle params) {
        EVENTS.add(name + (params != null ? params.toString() : ""));
    }

    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(EVENTS);
    }
}
