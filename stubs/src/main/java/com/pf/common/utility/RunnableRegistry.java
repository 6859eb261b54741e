// Replaces the maker's common library (com.pf.common.utility.RunnableRegistry): registered runnables, the last one run first.
package com.pf.common.utility;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RunnableRegistry {

    private final LinkedHashMap<Integer, Runnable> runnables = new LinkedHashMap<>();
    private int nextId = 1;

    /** @return the id to unregister it with */
    public synchronized int register(Runnable runnable) {
        int id = nextId++;
        runnables.put(id, runnable);
        return id;
    }

    public synchronized boolean unregister(int id) {
        return runnables.remove(id) != null;
    }

    public synchronized boolean isEmpty() {
        return runnables.isEmpty();
    }

    /** Removes the most recently registered runnable and runs it. */
    public void runLast() {
        Runnable last = null;
        synchronized (this) {
            Integer lastId = null;
            for (Map.Entry<Integer, Runnable> entry : runnables.entrySet()) {
                lastId = entry.getKey();
                last = entry.getValue();
            }
            if (lastId != null) {
                runnables.remove(lastId);
            }
        }
        if (last != null) {
            last.run();
        }
    }
}
