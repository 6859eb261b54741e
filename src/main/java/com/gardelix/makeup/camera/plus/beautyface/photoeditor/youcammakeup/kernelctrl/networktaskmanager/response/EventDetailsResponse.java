/*
 * Parses the answer's events array into a map keyed by each event's id, built once in the
 * constructor.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.EventUnit;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of the requested events, by event id.
 */
public class EventDetailsResponse extends BaseResponse {

    private final Map<String, EventUnit.Event> events = new HashMap<>();

    public EventDetailsResponse(String responseText) throws IOException, JSONException {
        super(responseText);
        JSONArray array = json.optJSONArray("events");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // An event without "eventId" is keyed by the empty string, and a repeated id keeps
                // only the last event.
                events.put(obj.optString("eventId"), new EventUnit.Event(obj));
            }
        }
    }

    public Map<String, EventUnit.Event> getEvents() {
        // Returns the map itself, so changes by a caller show in later calls.
        return events;
    }
}
