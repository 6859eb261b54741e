// Replaces the BeautyCircle feedback models: the app's feedback settings and the report sent.
package com.cyberlink.beautycircle.model.network;

import com.perfectcorp.model.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NetworkFeedback {
    private NetworkFeedback() {
    }

    public static class FeedbackConfig implements Serializable {
        public String product;
        public String version;
        public String umaId;
        public String sr;
        public String codeName;
        public List<?> attachmentPath = Collections.emptyList();
    }

    public static class FeedbackReport extends Model {
        public String email;
        public String description;
        public String product;
        public String version;
        public String timeZone;
        public String sr;
        public String language;
        public String vendor;
        public String model;
        public String resolution;
        public String umaId;
        public String codeName;
        public boolean rooted;
        public ArrayList<NetworkFile.AttachmentInfo> attachments = new ArrayList<>();
    }
}
