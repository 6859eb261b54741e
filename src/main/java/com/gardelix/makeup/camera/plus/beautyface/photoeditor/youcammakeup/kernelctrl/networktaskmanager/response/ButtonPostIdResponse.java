/*
 * Turns a JSON server reply into a map from button id to post id. The constructor first lets
 * BaseResponse parse the text into its status and JSON object. Only when the status is OK does it
 * fill the map through the static parser.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonPostIdResponse extends BaseResponse {
    private Map<String, Long> buttonPostIdMap;

    public ButtonPostIdResponse(String jsonString)
            throws IOException, JSONException {
        super(jsonString);

        // When the status is not OK the map field is never assigned, so getButtonPostIds returns
        // null rather than an empty map.
        if (this.responseStatus != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        buttonPostIdMap = parseButtonPostIds(this.json);
    }

    public Map<String, Long> getButtonPostIds(){
        return buttonPostIdMap;
    }

    public static Map<String, Long> parseButtonPostIds(final JSONObject json) {
        Map<String, Long> map = new HashMap<String, Long>();
        try {
            JSONArray jsonArray = json.getJSONArray("resultList");
            // Each element is read as an object. A repeated buttonId keeps the postId of its last
            // occurrence, and a missing postId is stored as 0 by optLong.
            for(int i = 0; i<jsonArray.length(); i++) map.put( ( (JSONObject)jsonArray.get(i) ).optString("buttonId"), ( (JSONObject)jsonArray.get(i)).optLong("postId") );
        } catch (JSONException e) {
            // A missing or non-array "resultList" stops parsing, and the map built so far is
            // returned. In that case the map is empty.
            e.printStackTrace();
        }
        return map;
    }
}
