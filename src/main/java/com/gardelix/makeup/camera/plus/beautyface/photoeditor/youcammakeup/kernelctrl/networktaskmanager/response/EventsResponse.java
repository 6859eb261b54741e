/*
 * Parses an events reply into a map from event id to EventUnit.Event, but only when the status is
 * OK. A static helper does the parsing, and its partial result is kept when a JSON error occurs.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.EventUnit;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsResponse extends BaseResponse {

    /**
     * Empty after a non-OK reply; getEvents returns this live map.
     */
    private final Map<String, EventUnit.Event> events = new HashMap<String, EventUnit.Event>();

    public EventsResponse(final String responseText) throws IOException, JSONException {
        super(responseText);

        if (this.responseStatus != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        this.events.putAll(parseEvents(this.json));
    }

    public Map<String, EventUnit.Event> getEvents() {
        return this.events;
    }

    private static Map<String, EventUnit.Event> parseEvents(final JSONObject json) {
        final Map<String, EventUnit.Event> events = new HashMap<String, EventUnit.Event>();
        try {
            final JSONArray eventArray = json.getJSONArray("results");
            for (int i = 0; i < eventArray.length(); i++) {
                final EventUnit.Event event = new EventUnit.Event((JSONObject) eventArray.get(i));
                // Events that share an id overwrite each other, so the last one in the array wins.
                events.put(event.getId(), event);
            }

        } catch (JSONException e) {
            // A missing results array or any other JSONException is logged, and the events parsed
            // so far are kept.
            Log.error("GetEventsResponse", "parse json exception", e);
        }

        return events;
    }
}
