// Replaces the maker's common library (com.pf.common.utility.ListenerRegistry): listeners kept by their interface.
package com.pf.common.utility;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerRegistry {

    /** Marks an interface whose listeners are kept here. */
    public interface Marker {
    }

    /** Called once per registered listener. */
    public interface Callback<L> {
        void call(L listener);
    }

    private final Map<Class<?>, List<Object>> listeners = new ConcurrentHashMap<>();

    public <L extends Marker> void add(Class<L> type, L listener) {
        List<Object> list = listeners.get(type);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(type, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public <L extends Marker> void remove(Class<L> type, L listener) {
        List<Object> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    /** Calls the callback with each listener of the type, in the order they were added. */
    public <L extends Marker> void forEach(Class<L> type, Callback<L> callback) {
        List<Object> list = listeners.get(type);
        if (list != null) {
            for (Object listener : list) {
                callback.call(type.cast(listener));
            }
        }
    }
}
