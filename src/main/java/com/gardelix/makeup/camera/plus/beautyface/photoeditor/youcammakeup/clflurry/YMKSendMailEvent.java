/*
 * Reports a photo mailed from the share page through a Builder holding the address and photo URL;
 * send builds and sends the event, and a null URL becomes an empty photo_url.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * A photo was mailed from the share page; the address domain is sent, never the address.
 */
public class YMKSendMailEvent extends AnalyticsEvent {

    private YMKSendMailEvent(Builder builder) {
        super("YMK_Send_Mail", "1");
        Map<String, String> map = createParams();
        String email = builder.email != null ? builder.email : "";
        // Only the text after the last '@' is kept, so a value with two '@' signs keeps what
        // follows the second one; a null address or one with no '@' gives an empty domain.
        int at = email.lastIndexOf('@');
        map.put("mail_domain", at >= 0 ? email.substring(at + 1) : "");
        map.put("photo_url", builder.photoUrl != null ? builder.photoUrl : "");
        setParams(map);
    }

    public static final class Builder {
        private final String email;
        private final String photoUrl;

        public Builder(String email, String photoUrl) {
            this.email = email;
            this.photoUrl = photoUrl;
        }

        public void send() {
            new YMKSendMailEvent(this).send();
        }
    }
}
