/*
 * Reads the init answer. Almost every getter reads the "result" object, or the whole answer when
 * there is no such object. The store addresses instead come from the top-level "info" object and
 * are read once into Info. Getters give empty strings or 0 for absent keys, and null for absent
 * business and upgrade parts, so callers must check those two. The helper objects are built anew
 * from the JSON on each call.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of the init request: the service domains, store addresses and app settings.
 */
public class InitResponse extends BaseResponse {

    private final JSONObject result;
    private final Info info;

    public InitResponse(String responseText) throws IOException, JSONException {
        super(responseText);
        JSONObject r = json.optJSONObject("result");
        this.result = r != null ? r : json;
        // Info is read from the top level, not from result. It is built even when the key is
        // absent, and then all its addresses are null.
        this.info = new Info(json.optJSONObject("info"));
    }

    public Info getInfo() {
        return info;
    }

    public String getApiDomain() {
        // Falls back to the production domain, then to an empty string; with only
        // "productiondomain" sent, that value becomes the API domain.
        return result.optString("apiDomain", result.optString("productiondomain", ""));
    }

    public String getProductionDomain() {
        return result.optString("productiondomain", "");
    }

    public String getTestbedDomain() {
        return result.optString("testbeddomain", "");
    }

    public String getLookTransferDomain() {
        return result.optString("lookTransferDomain", "");
    }

    public String getAdDomain() {
        return result.optString("adDomain", "");
    }

    public String getAdTestbedDomain() {
        return result.optString("adTestbedDomain", "");
    }

    public String getFeedbackDomain() {
        return result.optString("feedbackdomain", "");
    }

    public String getFeedbackTestbedDomain() {
        return result.optString("feedbacktestbeddomain", "");
    }

    public String getHeServerDomain() {
        return result.optString("heServerDomain", "");
    }

    public String getAmazonCdnDomain() {
        return result.optString("amazonCDNDomain", "");
    }

    public String getCompanyDomain() {
        return result.optString("perfectcorpdomain", "");
    }

    public String getCompanyTestbedDomain() {
        return result.optString("perfectcorptestbeddomain", "");
    }

    public String getAppVersion() {
        return result.optString("appVersion", "");
    }

    public String getSendFeedback() {
        return result.optString("sendFeedback", "");
    }

    /**
     * Like the other int getters, this gives 0 when the key is absent, which callers cannot tell
     * from a sent 0.
     */
    public int getAdHours() {
        return result.optInt("adHours");
    }

    public int getAllowNotifyStartHour() {
        return result.optInt("allowNotifyStartHour");
    }

    public int getAllowNotifyEndHour() {
        return result.optInt("allowNotifyEndHour");
    }

    public int getPollMins() {
        return result.optInt("pollMins");
    }

    public String getCountryCode() {
        return result.optString("countryCode", "");
    }

    public long getMid() {
        return result.optLong("mid");
    }

    public boolean hasNotice() {
        // True when the "notice" value, taken as text, is non-empty; an absent key gives false.
        return !result.optString("notice", "").isEmpty();
    }

    /**
     * Never null: an absent consultation part gives an empty end date.
     */
    public String getConsultationEndDate() {
        return getConsultationInfo().endDate;
    }

    public ConsultationInfo getConsultationInfo() {
        return new ConsultationInfo(result.optJSONObject("consultation"));
    }

    public BusinessInfo getBusinessInfo() {
        JSONObject o = result.optJSONObject("business");
        // Null when the answer has no "business" object. getConsultationInfo differs: it always
        // returns an object.
        return o != null ? new BusinessInfo(o) : null;
    }

    public UpgradeInfo getUpgradeInfo() {
        JSONObject o = result.optJSONObject("upgrade");
        return o != null ? new UpgradeInfo(o) : null;
    }

    public JSONObject getQuickLaunchSetting() {
        return result.optJSONObject("quickLaunch");
    }

    public JSONObject getBeautyCircleSetting() {
        return result.optJSONObject("bcSetting");
    }

    public String getRuleConfig() {
        JSONObject o = result.optJSONObject("ruleConfig");
        // The rule object written back to JSON text, or an empty string when absent.
        return o != null ? o.toString() : "";
    }

    public int getRuleVersion() {
        return result.optInt("ruleVersion");
    }

    /**
     * The store and collection addresses of the "info" object.
     */
    public static class Info {
        public final String storeUrl;
        public final String storeTestbedUrl;
        public final String collectionUrl;
        public final String collectionTestbedUrl;
        public final String itemUrl;
        public final String itemTestbedUrl;

        public Info(JSONObject o) {
            JSONObject j = o != null ? o : new JSONObject();
            // Null, not empty, when a key is absent, so callers can tell an absent address from an
            // empty one.
            storeUrl = j.optString("storeUrl", null);
            storeTestbedUrl = j.optString("storeTestbedUrl", null);
            collectionUrl = j.optString("collectionUrl", null);
            collectionTestbedUrl = j.optString("collectionTestbedUrl", null);
            itemUrl = j.optString("itemUrl", null);
            itemTestbedUrl = j.optString("itemTestbedUrl", null);
        }
    }

    public static class ConsultationInfo {
        public final String startDate;
        public final String endDate;

        ConsultationInfo(JSONObject o) {
            // An absent part gives empty dates rather than a null object.
            JSONObject j = o != null ? o : new JSONObject();
            startDate = j.optString("startDate", "");
            endDate = j.optString("endDate", "");
        }
    }

    public static class BusinessInfo {
        public final String contactUsUrl;

        BusinessInfo(JSONObject o) {
            // Only built from a present object, so o is never null here.
            contactUsUrl = o.optString("contactUsUrl", "");
        }
    }

    public static class UpgradeInfo {
        public final String title;
        public final String buildHint;
        public final String buttonText;
        public final boolean forceUpgrade;

        UpgradeInfo(JSONObject o) {
            title = o.optString("title", "");
            buildHint = o.optString("buildHint", "");
            buttonText = o.optString("buttonText", "");
            forceUpgrade = o.optBoolean("forceUpgrade");
        }

        /** The server announced an upgrade: some text or the force flag was sent. */
        public boolean isValid() {
            // Any one of the four suffices. For example, a title alone with forceUpgrade false is
            // valid, while all empty and false is not.
            return forceUpgrade || !android.text.TextUtils.isEmpty(title) || !android.text.TextUtils.isEmpty(buildHint)
                    || !android.text.TextUtils.isEmpty(buttonText);
        }
    }
}
