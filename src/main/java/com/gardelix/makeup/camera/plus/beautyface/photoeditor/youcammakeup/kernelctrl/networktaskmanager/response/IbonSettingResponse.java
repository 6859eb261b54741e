/*
 * Reads an html pack URL and a list of collage strings from the result object of a settings reply,
 * and leaves both null when the status is not OK.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.perfectcorp.model.Model;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IbonSettingResponse extends BaseResponse {

    private String htmlPackUrl = null;

    private List<String> collages;

    public IbonSettingResponse(final String responseStr) throws IOException, JSONException {
        super(responseStr);

        if (this.responseStatus != YMKNetworkAPI.ResponseStatus.OK) {
            this.htmlPackUrl = null;
            return;
        }

        this.parseSettings();
    }

    private void parseSettings() throws IOException, JSONException {
        // A missing result object or collages array throws JSONException out of the constructor.
        final JSONObject result = this.json.getJSONObject("result");

        final JSONArray collages = result.getJSONArray("collages");

        try {
            // If this fails, the error is logged and collages stays null, but htmlPackUrl is still
            // read below.
            this.collages = Model.parseList(String.class, collages);
        } catch (Exception e) {
            Log.error("GetIbonSettingResponse", "parse ibon setting exception", e);
        }

        // getString throws JSONException when htmlPackURL is missing.
        this.htmlPackUrl = result.getString("htmlPackURL");
    }

    public String getHtmlPackUrl() {
        return this.htmlPackUrl;
    }

    public List<String> getCollages() {
        return this.collages;
    }
}
