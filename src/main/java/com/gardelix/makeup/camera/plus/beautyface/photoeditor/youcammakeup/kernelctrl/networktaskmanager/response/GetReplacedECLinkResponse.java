/*
 * Parses an EC link reply into links, each with an id and items that hold a GUID, an item GUID and
 * a Uri. The model is filled in only when the status is OK.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import android.net.Uri;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.perfectcorp.model.Model;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class GetReplacedECLinkResponse extends BaseResponse {
    private Response response;

    public GetReplacedECLinkResponse(String response) throws IOException, JSONException {
        super(response);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        this.response = Model.fromJson(Response.class, json);
    }

    public ArrayList<ECLink> getECLinks(){
        // Returns a new empty list, created fresh on each call, when the status is not OK or no
        // model was parsed; otherwise it returns the model's own eclinks list.
        return status == YMKNetworkAPI.ResponseStatus.OK && response != null ? response.eclinks : new ArrayList<ECLink>();
    }

    public static class Response extends Model{
        public String status;
        public ArrayList<ECLink> eclinks;
    }

    public static class ECLink extends Model{
        public String id;
        public ArrayList<ECLinkItem> items;
    }

    public static class ECLinkItem extends Model{
        public String guid;
        public String itemGuid;
        public Uri link;
    }

}
