// Replaces the BeautyCircle network start-up: fetches the server's list of service addresses once.
package com.cyberlink.beautycircle.model.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.Model;
import java.util.concurrent.ExecutionException;

public final class NetworkManager {
    /** The server's answer; null until init() finished. */
    public static volatile InitResponse initResponse;
    private static ListenableFuture<InitResponse> pending;

    private NetworkManager() {
    }

    public static class InitResponse extends Model {
        public PostApi post;
    }

    public static class PostApi extends Model {
        public String listPostByLookAct;
    }

    public static final class InitTask {
        private final ListenableFuture<InitResponse> future;

        InitTask(ListenableFuture<InitResponse> future) {
            this.future = future;
        }

        /** Waits until the start-up request finished. */
        public InitResponse await() throws InterruptedException, ExecutionException {
            return future.get();
        }
    }

    /** Starts the start-up request unless it ran or is running. */
    public static synchronized InitTask init() {
        if (pending == null || (pending.isDone() && initResponse == null)) {
            pending = BcServer.submit(() -> {
                InitResponse response = BcServer.getJson("/init", null, InitResponse.class);
                initResponse = response;
                return response;
            });
        }
        return new InitTask(pending);
    }
}
