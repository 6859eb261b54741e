/*
 * Base for replies that Gson fills by reflection. It keeps the raw status string and maps it to a
 * ResponseStatus. The field starts as the name of OK, so a reply without a status field reads as
 * OK.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.utility.Log;

import java.util.Locale;

@ConsultationAnnotation
public class GsonBaseResponse
{
    public final static Gson gson = new GsonBuilder().create();

    private final String status = YMKNetworkAPI.ResponseStatus.OK.name();

    /**
     * Null or empty text gives ERROR. Other text is upper-cased and looked up by enum name, for
     * example "ok" becomes OK. A name with no enum constant is logged and gives UNKNOWN_STATUS.
     */
    public final YMKNetworkAPI.ResponseStatus getResponseStatus()
    {
        if (TextUtils.isEmpty(this.status)) {
            return YMKNetworkAPI.ResponseStatus.ERROR;
        }

        // Locale.US keeps the upper-casing independent of the device locale's special case rules.
        final String statusName = this.status.toUpperCase(Locale.US);

        try {
            return YMKNetworkAPI.ResponseStatus.valueOf(statusName);
        } catch (Throwable e) {
            Log.error("GsonBaseResponse", "get enum for status: " + this.status + " error: ", e);
            return YMKNetworkAPI.ResponseStatus.UNKNOWN_STATUS;
        }
    }
}
