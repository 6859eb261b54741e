// Replaces the BeautyCircle account model: the signed-in user as the account server describes it.
package com.perfectcorp.model.network.account;


import com.perfectcorp.model.Model;

import java.util.ArrayList;
import java.util.Date;

public class UserInfo extends Model {
    public long id;
    public String uniqueId;
    public String displayName;
    public String email;
    public String avatarUrl;
    public String region;
    public Date birthDay;
    public Credit credit;

    public static class Credit extends Model {
        public Long credit;
        public Long timeLimitCoin;
    }

    public static class CheckIAPInfo extends Model {
        public boolean subscribed;
        public boolean accountHold;
        public String orderId;
        public String productId;
    }

    public static class CheckIAPResponse extends Model {
        public ArrayList<CheckIAPInfo> results = new ArrayList<>();
    }
}
