// Replaces the BeautyCircle consultation-server client core: loads the server settings and keeps the log.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.BcServer;
import com.pf.common.utility.PromisedTask;
import com.perfectcorp.model.Model;

public final class DoNetworkManager {
    private static final DoNetworkManager INSTANCE = new DoNetworkManager();
    private static volatile LogWriter logger = Logger.NO_OP;

    /** The settings from the server; null until load() succeeded. */
    public Config config;

    public enum UserRole {
        USER, BA
    }

    public enum GiftType {
        POU_ENTER_CONSULTATION("POU_ENTER_CONSULTATION", "ENTER_CONSULTATION");

        private final String type;
        private final String on;

        GiftType(String type, String on) {
            this.type = type;
            this.on = on;
        }

        public String getType() {
            return type;
        }

        public String getOn() {
            return on;
        }
    }

    public static class Config extends Model {
        public boolean enableConsult;
        public Misc misc;
    }

    public static class Misc extends Model {
        public String introVideo;
        public String introCover;
        public int minAge;
        public AppVersion appVer;
    }

    public static class AppVersion extends Model {
        public String minimum;
    }

    private DoNetworkManager() {
    }

    public static DoNetworkManager getInstance() {
        return INSTANCE;
    }

    public static LogWriter logger() {
        return logger;
    }

    public static void setLogger(LogWriter writer) {
        logger = writer != null ? writer : Logger.NO_OP;
    }

    /** Fetches the server settings into getInstance().config. */
    public static PromisedTask<Void, Void, DoNetworkManager> load() {
        return BcServer.promise(() -> {
            Config config = BcServer.getJson("/doserver/config", null, Config.class);
            INSTANCE.config = config;
            return INSTANCE;
        });
    }
}
