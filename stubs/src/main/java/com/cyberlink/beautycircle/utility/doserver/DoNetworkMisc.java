// Replaces the BeautyCircle consultation-server client: server time and server-provided texts.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.BcServer;
import com.pf.common.utility.PromisedTask;
import com.perfectcorp.model.Model;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.List;

public final class DoNetworkMisc {
    private DoNetworkMisc() {
    }

    public enum KeyOfServerTexts {
        CALL_PAGE_TITLE
    }

    public static class ServerTime extends Model {
        public Long time;

        public Long getTime() {
            return time;
        }
    }

    public static class ServerText extends Model {
        public String key;
        public String text;

        public String getText() {
            return text;
        }
    }

    public static class ServerTexts extends Model {
        public List<ServerText> texts;

        public List<ServerText> getTexts() {
            return texts;
        }
    }

    public static PromisedTask<Void, Void, ServerTime> getServerTime() {
        return BcServer.promise(() -> BcServer.getJson("/doserver/misc/server-time", null, ServerTime.class));
    }

    public static PromisedTask<Void, Void, ServerTexts> getServerTexts(List<KeyOfServerTexts> keys, String locale) {
        return BcServer.promise(() -> {
            List<String> names = new ArrayList<>();
            for (KeyOfServerTexts key : keys) {
                names.add(key.name());
            }
            return BcServer.getJson("/doserver/misc/server-texts",
                    BcServer.params("keys", TextUtils.join(",", names), "locale", locale), ServerTexts.class);
        });
    }
}
