/*
 * Parses a service answer into a JSONObject, turns its "status" text into a ResponseStatus, and
 * keeps the raw text alongside. Subclasses call the text constructor first, then read their own
 * keys from the protected json field. The status is fixed at construction, so the getters only
 * read.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON answer of the app's web service: its "status" and the whole object for subclasses to read.
 */
public class BaseResponse {

    protected final JSONObject json;
    protected final YMKNetworkAPI.ResponseStatus responseStatus;
    /** The same as responseStatus, under the name the response classes read. */
    protected final YMKNetworkAPI.ResponseStatus status;
    /** The raw JSON text of the response, kept for caching. */
    protected final String gson;
    private final String rawJson;

    /**
     * Stands for an empty answer that reports OK, with "{}" as its raw text.
     */
    public BaseResponse() {
        this.json = new JSONObject();
        this.responseStatus = YMKNetworkAPI.ResponseStatus.OK;
        this.rawJson = "{}";
        this.status = this.responseStatus;
        this.gson = this.rawJson;
    }

    public BaseResponse(String responseText) throws IOException, JSONException {
        // A null text fails as an IOException; text that is not a JSON object fails as a
        // JSONException from JSONObject.
        if (responseText == null) {
            throw new IOException("empty response");
        }
        this.rawJson = responseText;
        this.json = new JSONObject(responseText);
        this.responseStatus = parseStatus(json.optString("status", null));
        this.status = this.responseStatus;
        this.gson = this.rawJson;
    }

    /**
     * Matching ignores case, so "ok" maps to OK, and Locale.US keeps the upper-casing independent
     * of the device language. No status gives ERROR, and a name not in the enum gives
     * UNKNOWN_STATUS rather than throwing.
     */
    static YMKNetworkAPI.ResponseStatus parseStatus(String status) {
        if (TextUtils.isEmpty(status)) {
            return YMKNetworkAPI.ResponseStatus.ERROR;
        }
        try {
            return YMKNetworkAPI.ResponseStatus.valueOf(status.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return YMKNetworkAPI.ResponseStatus.UNKNOWN_STATUS;
        }
    }

    public YMKNetworkAPI.ResponseStatus getStatus() {
        return responseStatus;
    }

    public String getMessage() {
        // Never null: falls back from "message" to "msg" to an empty string.
        return json.optString("message", json.optString("msg", ""));
    }

    public JSONObject getJson() {
        return json;
    }

    public String getRawJson() {
        return rawJson;
    }

    /** The "result" object of the answer; the whole answer when it has none. */
    public JSONObject getResult() {
        JSONObject result = json.optJSONObject("result");
        // Returns the stored object itself, not a copy, so changes by a caller show in later
        // reads.
        return result != null ? result : json;
    }
}
