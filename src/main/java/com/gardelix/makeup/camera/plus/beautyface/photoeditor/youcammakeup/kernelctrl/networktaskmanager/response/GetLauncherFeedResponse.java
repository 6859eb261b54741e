/*
 * Parses a launcher feed reply into a list of cards, each identified by a cardId.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.perfectcorp.model.Model;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class GetLauncherFeedResponse extends BaseResponse {

    private List<ResultListItem> resultList;

    public GetLauncherFeedResponse(String response) throws IOException, JSONException {
        super(response);
        // On any status other than OK the list stays null, so getResultList can return null.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        // getJSONArray throws JSONException if an OK reply has no resultList array.
        resultList = Model.parseList(ResultListItem.class, json.getJSONArray("resultList"));
    }

    public static class ResultListItem extends Model {
        public String cardId;
    }

    public List<ResultListItem> getResultList(){
        return resultList;
    }

}
