// Replaces the BeautyCircle user client: profiles, settings, records, skin-care products and subscription state.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.UserSetting;
import com.pf.common.utility.PromisedTask;
import com.perfectcorp.model.network.account.UserInfo;

public final class NetworkUser {
    private NetworkUser() {
    }

    public static PromisedTask<Void, Void, UserInfo> queryUserInfo(long currentUserId, Long targetUserId, String token) {
        return BcServer.promise(() -> BcServer.getJson("/user/info",
                BcServer.params("curUserId", currentUserId, "targetId", targetUserId, "token", token), UserInfo.class));
    }

    public static PromisedTask<Void, Void, UserSetting> getUserSetting(long userId) {
        return BcServer.promise(() -> BcServer.getJson("/user/setting", BcServer.params("userId", userId), UserSetting.class));
    }

    /** Sends only the flags given (null leaves one as it is). */
    public static PromisedTask<Void, Void, String> updateUserSetting(String token, Boolean autoFollow, Boolean messageNotFollowed) {
        return BcServer.promise(() -> BcServer.post("/user/update-setting",
                BcServer.params("token", token, "autoFollow", autoFollow, "messageNotFollowed", messageNotFollowed)));
    }

    public static PromisedTask<Void, Void, String> deleteRecord(String token, String type, String uid) {
        return BcServer.promise(() -> BcServer.post("/user/delete-record", BcServer.params("token", token, "type", type, "uid", uid)));
    }

    public static PromisedTask<Void, Void, String> updateIap(String token, String type, String accountHoldToken) {
        return BcServer.promise(() -> BcServer.post("/user/update-iap",
                BcServer.params("token", token, "type", type, "accountHoldToken", accountHoldToken)));
    }

    public static PromisedTask<Void, Void, UserInfo.CheckIAPResponse> checkIAP(String token) {
        return BcServer.promise(() -> BcServer.getJson("/user/check-iap", BcServer.params("token", token), UserInfo.CheckIAPResponse.class));
    }

    /** The skin-care products suited to a skin analysis, as the server's JSON. */
    public static PromisedTask<Void, Void, String> querySkinCareProducts(String token, Object geaGrade, Object acneTypes,
                                                                         Object acneAreas, boolean sensitive, Object doctor,
                                                                         Object tight, String locale, String brandId,
                                                                         String productType, String appVersion) {
        return BcServer.promise(() -> BcServer.get("/user/skincare-products", BcServer.params("token", token,
                "geaGrade", geaGrade, "acneTypes", acneTypes, "acneAreas", acneAreas, "sensitive", sensitive,
                "doctor", doctor, "tight", tight, "locale", locale, "brandId", brandId, "productType", productType,
                "appVersion", appVersion), null));
    }
}
