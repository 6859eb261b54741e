/*
 * Builds the request that emails a photo for a brand, with an optional user name, type, product
 * list and SMTP server, and returns the reply as plain text. Callers fill a Builder, whose
 * constructor requires the email, brand id and photo URL, then turn it into a Params of final
 * fields and pass that to createRequest. The provider reads those fields each time get() assembles
 * the URL.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;

import org.json.JSONArray;

public final class SendEmailRequests {

    static com.pf.common.network.ResponseConverter<String> createParser() {
        return new ResponseConverter.StringConverter();
    }

    static com.pf.common.network.UrlProvider createRequest(final SendEmailRequests.Params params) {
        return new com.pf.common.network.UrlProvider() {
            @Override public UrlBuilder get() {
                UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getSendEmailUrl());
                YMKNetworkAPI.addCommonParameters(url);
                url.addParameter("brandId", params.brandId);
                url.addParameter("email", params.email);
                url.addParameter("photoURL", params.photoUrl);
                if (!TextUtils.isEmpty(params.userName)) {
                    url.addParameter("userName", params.userName);
                }
                // receiveFlag is always sent and defaults to false when the builder's setter was
                // never called.
                url.addParameter("receiveFlag", params.receiveFlag);
                if (!TextUtils.isEmpty(params.type)) {
                    url.addParameter("type", params.type);
                }
                // An empty array is treated like no array, so the skus parameter is left out in
                // both cases.
                if (params.skus != null && params.skus.length() > 0) {
                    url.addParameter("skus", params.skus);
                }
                if (!TextUtils.isEmpty(params.smtpServer)) {
                    url.addParameter("smtpServer", params.smtpServer);
                }
                return url;
            }
        };
    }
    
    public static final class Params {
        public final String email;
        public final String brandId;
        public final String photoUrl;
        public final String userName;
        public final String type;
        public final boolean receiveFlag;
        /**
         * Package-private, unlike the other fields. It holds the same JSONArray given to the
         * builder, so later changes to that array show up in requests.
         */
        final JSONArray skus;
        public final String smtpServer;
        
        private Params(Builder builder) {
            this.email = builder.email;
            this.brandId = builder.brandId;
            this.photoUrl = builder.photoUrl;
            this.userName = builder.userName;
            this.type = builder.type;
            this.receiveFlag = builder.receiveFlag;
            this.skus = builder.skus;
            this.smtpServer = builder.smtpServer;
        }
        
    }
    
    public static final class Builder {
        private final String email;
        private final String brandId;
        private final String photoUrl;
        private String userName;
        private String type;
        private boolean receiveFlag;
        private JSONArray skus;
        private String smtpServer;
        
        public Builder(String email, String brandId, String photoUrl) {
            // A null for any of the three required values fails here with a NullPointerException,
            // before any request is made.
            this.email = Objects.requireNonNull(email);
            this.brandId = Objects.requireNonNull(brandId);
            this.photoUrl = Objects.requireNonNull(photoUrl);
        }
    
        public SendEmailRequests.Builder receiveFlag(boolean bool) {
            this.receiveFlag = bool;
            return this;
        }
    
        public SendEmailRequests.Builder skus(JSONArray skus) {
            this.skus = skus;
            return this;
        }
    
        /** The products shown in the mail, as a JSON array text; text that is not an array sends none. */
        public SendEmailRequests.Builder products(String productsJson) {
            try {
                // Null or empty text clears skus. For example, ["A1","B2"] yields two entries,
                // while {} or malformed text raises JSONException and also clears it.
                this.skus = TextUtils.isEmpty(productsJson) ? null : new JSONArray(productsJson);
            } catch (org.json.JSONException e) {
                this.skus = null;
            }
            return this;
        }

        public SendEmailRequests.Builder smtpServer(String smtpServer) {
            this.smtpServer = smtpServer;
            return this;
        }
        
        public SendEmailRequests.Params build() {
            // Copies the builder's current values, so the builder can be changed and built again
            // without affecting Params made earlier. The skus array is the exception, since it is
            // shared rather than copied.
            return new SendEmailRequests.Params(this);
        }
    
        
    }
}
