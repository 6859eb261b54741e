// Replaces the BeautyCircle refresh bus: listeners told when the follow state changes elsewhere.
package com.cyberlink.beautycircle.utility;

import android.os.Bundle;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RefreshManager {
    public static final Refresher followRefresher = new Refresher();

    private RefreshManager() {
    }

    public interface Listener {
        void onEvent(Bundle event);
    }

    public static final class Refresher {
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        public void addListener(Listener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(Listener listener) {
            listeners.remove(listener);
        }

        public void notify(Bundle event) {
            for (Listener listener : listeners) {
                listener.onEvent(event);
            }
        }
    }
}
