// Stand-in for the consultation socket client: hands received envelopes to the handler registered for their type and records what is sent (no socket server here).
package ycl.socket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SocketClient {
    public interface MessageHandler<T> {
        void handle(SocketClient client, T envelope);
    }

    private final Map<Class<?>, MessageHandler<?>> handlers = new LinkedHashMap<>();
    private final List<Object> sent = new ArrayList<>();
    private boolean closed;

    public synchronized <T> void register(Class<T> type, MessageHandler<T> handler) {
        handlers.put(type, handler);
    }

    /** Passes a received envelope to the handler for its class; false when none is registered. */
    @SuppressWarnings("unchecked")
    public boolean dispatch(Object envelope) {
        MessageHandler<Object> handler;
        synchronized (this) {
            handler = (MessageHandler<Object>) handlers.get(envelope.getClass());
        }
        if (handler == null || closed) {
            return false;
        }
        handler.handle(this, envelope);
        return true;
    }

    /** Queues a message for the server; false once closed. */
    public synchronized boolean send(Object message) {
        if (closed) {
            return false;
        }
        sent.add(message);
        return true;
    }

    public synchronized List<Object> getSentMessages() {
        return new ArrayList<>(sent);
    }

    public synchronized void close() {
        closed = true;
        handlers.clear();
    }

    public synchronized boolean isClosed() {
        return closed;
    }
}
