// Stand-in for the UMA analytics library's event queue: keeps the events logged until they are flushed.
package com.cyberlink.uma.countly;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Countly {
    private static final List<String> QUEUE = new ArrayList<>();
    private static final List<FlushListener> LISTENERS = new CopyOnWriteArrayList<>();

    private Countly() {
    }

    public interface FlushListener {
        /** Called for each event sent, with the number still queued. */
        void onFlushProgress(int remainingQueueSize);

        /** Called once the queue is empty after a flush. */
        void onFlushDone();
    }

    public static void addFlushListener(FlushListener listener) {
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void removeFlushListener(FlushListener listener) {
        LISTENERS.remove(listener);
    }

    public static void queue(String event) {
        synchronized (QUEUE) {
            QUEUE.add(event);
        }
    }

    public static boolean hasPendingEvents() {
        synchronized (QUEUE) {
            return !QUEUE.isEmpty();
        }
    }

    /** Sends the queued events (here: takes them off the queue), reporting the progress. */
    public static List<String> flush() {
        List<String> sent = new ArrayList<>();
        while (true) {
            int remaining;
            synchronized (QUEUE) {
                if (QUEUE.isEmpty()) {
                    break;
                }
                sent.add(QUEUE.remove(0));
                remaining = QUEUE.size();
            }
            for (FlushListener listener : LISTENERS) {
                listener.onFlushProgress(remaining);
            }
        }
        for (FlushListener listener : LISTENERS) {
            listener.onFlushDone();
        }
        return sent;
    }
}
