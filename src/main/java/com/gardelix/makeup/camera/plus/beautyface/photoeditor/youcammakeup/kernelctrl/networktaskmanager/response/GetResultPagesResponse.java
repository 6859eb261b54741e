package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import android.net.Uri;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.perfectcorp.model.Cache;
import com.perfectcorp.model.Model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Parses the look-act result pages reply and can be stored in the model cache. The constructor
 * fills the result list only when the status is OK. The action codes used in the cache key are not
 * part of the reply and must be set with setActCodes or setIds before getCacheId or toCache is
 * called. buildId combines the user id and those codes into the key.
 */
public class GetResultPagesResponse extends BaseResponse implements Cache.Cacheable {


    private List<ResultListItem> resultList;
    private Iterable<String> actCodes;

    public GetResultPagesResponse(String response) throws IOException, JSONException {
        super(response);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        resultList = Model.parseList(ResultListItem.class, json.getJSONArray("resultList"));
    }

    public static class ResultListItem extends Model {
        public String action;
        public String actionTip;
        public ArrayList<ArticleItem> items;
    }

    public static class ArticleItem extends Model {
        public String title;
        public String description;
        public Uri url;
        public Uri deeplink;
        public Uri avatar;
        public String userName;
    }

    /**
     * Null when the reply status was not OK.
     */
    public List<ResultListItem> getResultList() {
        return resultList;
    }

    public List<ResultListItem> getResults() {
        return getResultList();
    }

    public void setActCodes(Iterable<String> actCodes) {
        this.actCodes = actCodes;
    }

    public void setIds(java.util.Collection<String> ids) {
        setActCodes(ids);
    }

    /**
     * Gives the same key that getCacheId returns once the same ids are set, without needing a
     * response object.
     */
    public static String getCacheKey(java.util.Collection<String> ids) {
        return buildId(ids);
    }

    @Override
    public String getCacheId() {
        return buildId(actCodes);
    }

    /**
     * Example: user id 7 and codes a, b give "ListPostByLookAct_7_a_b", and null codes give
     * "ListPostByLookAct_7". Order matters, so the same codes in a different order produce a
     * different key.
     */
    public static String buildId(Iterable<String> actCodes){
        StringBuilder builder = new StringBuilder("ListPostByLookAct_");
        builder.append(AccountManager.getUserId());

        if (actCodes != null) {
            for (String actCode : actCodes) {
                builder.append("_");
                builder.append(actCode);
            }
        }

        return builder.toString();
    }

    @Override
    public Cache toCache() {
        Cache cache = new Cache();
        cache.id = getCacheId();
        cache.type = getClass().getName();
        // lastModified is the time toCache runs, and data is the inherited gson value.
        cache.lastModified = new Date();
        cache.data = gson;
        return cache;
    }

}
