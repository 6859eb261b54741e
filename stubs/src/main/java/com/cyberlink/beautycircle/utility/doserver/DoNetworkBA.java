// Replaces the BeautyCircle consultation-server client: beauty-advisor (BA) status of a user.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.BcServer;
import com.pf.common.utility.PromisedTask;
import com.perfectcorp.model.Model;
import com.google.gson.reflect.TypeToken;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DoNetworkBA {
    private static final Map<Long, Result<IsBAResult>> CACHE = new ConcurrentHashMap<>();

    private DoNetworkBA() {
    }

    public static class Result<T> extends Model {
        public T result;

        public T getResult() {
            return result;
        }
    }

    public static class IsBAResult extends Model {
        public String status;
        public Long brandId;
        public boolean online;
        /** The user's advisor id, when the user is an advisor. */
        public long baId;

        public long getBaId() {
            return baId;
        }

        public boolean isOnline() {
            return online;
        }

        public String getStatus() {
            return status;
        }

        public Long getBrandId() {
            return brandId;
        }
    }

    public static PromisedTask<Void, Void, Result<IsBAResult>> isBA(long userId) {
        return isBA(userId, false);
    }

    /** Whether the user is a BA; answers from the last reply unless forceRefresh. */
    public static PromisedTask<Void, Void, Result<IsBAResult>> isBA(long userId, boolean forceRefresh) {
        return BcServer.promise(() -> {
            Result<IsBAResult> cached = CACHE.get(userId);
            if (cached != null && !forceRefresh) {
                return cached;
            }
            Result<IsBAResult> result = BcServer.getJson("/doserver/ba/is-ba", BcServer.params("userId", userId),
                    new TypeToken<Result<IsBAResult>>() { }.getType());
            CACHE.put(userId, result);
            return result;
        });
    }
}
