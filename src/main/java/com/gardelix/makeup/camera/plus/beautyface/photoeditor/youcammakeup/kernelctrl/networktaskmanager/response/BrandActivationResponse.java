/*
 * Parses a brand activation reply and formats error text for its failure statuses. The constructor
 * lets BaseResponse handle the raw string, then maps the inherited json into a Response holding an
 * expiry value and an IP. getErrorMessage chooses a localized string resource for each status,
 * adding the formatted expiry time or the IP where that status needs it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.utility.IdParser;
import com.perfectcorp.model.Model;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.json.JSONException;

public class BrandActivationResponse extends BaseResponse {

    public static class Response extends Model {
        public long expiredDate;
        public String ip;
    }

    private Response response;

    public BrandActivationResponse(String response) throws IOException, JSONException {
        super(response);
        // Mapped regardless of status, so the getters read this model even when the reply was not
        // OK.
        this.response = Model.fromJson(Response.class, json);
    }

    public long getExpiredDate() {
        return response.expiredDate;
    }

    public String getIp() {
        return response.ip;
    }

    /** The detail shown with an error: the caller's IP address. */
    public String getDetail() {
        return getIp();
    }

    public static String buildErrorMessage(YMKNetworkAPI.ResponseStatus status, long timestamp, String ip) {
        return getErrorMessage(status, timestamp, ip);
    }

    /**
     * EXPIRED treats timestamp as epoch milliseconds, formats it as yyyy/MM/dd HH:mm:ss in
     * IdParser's locale, and inserts it into the expired message. NOTALLOWED puts the IP on a new
     * line after its message. Any other status, OK included, gives an empty string.
     */
    public static String getErrorMessage(YMKNetworkAPI.ResponseStatus status, long timestamp, String ip){
        switch (status){
            case NOTFOUND:
                return Globals.getAppContext().getString(R.string.consultation_error_not_found);
            case EXPIRED: {
                String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", IdParser.getLocale()).format(timestamp);
                return String.format(Globals.getAppContext().getString(R.string.consultation_error_expired), date);
            }
            case EXCEEDLIMITATION:
                return Globals.getAppContext().getString(R.string.consultation_error_exceed_limitation);
            case NOTALLOWED:
               return Globals.getAppContext().getString(R.string.consultation_error_not_allowed) + "\n" + ip;
            default:
                return "";
        }
    }
}
