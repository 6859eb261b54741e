// Stand-in for the consultation socket server's client: no socket server can be reached, so the
// dispatcher keeps the handlers and messages it is given and fails every send ("not connected").
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc.callback.CallListener;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ycl.socket.SocketClient;
import ycl.socket.msg.model.WireMessage;

/** Sends the call's messages to the other side and hands received envelopes to their handlers. */
public class MessageDispatcher {
    private final Map<Class<?>, SocketClient.MessageHandler<?>> handlers = new LinkedHashMap<>();
    private final List<WireMessage> sent = new ArrayList<>();
    private CallListener callListener;
    private DoNetworkCall.MsgOffset offset;
    private boolean closed;

    public <T> void register(Class<T> type, SocketClient.MessageHandler<T> handler) {
        handlers.put(type, handler);
    }

    public void setCallListener(CallListener callListener) {
        this.callListener = callListener;
    }

    public CallListener getCallListener() {
        return callListener;
    }

    /** Where in the call's message stream to resume. */
    public void sendOffset(DoNetworkCall.MsgOffset offset) {
        this.offset = offset;
    }

    public DoNetworkCall.MsgOffset getOffset() {
        return offset;
    }

    /** Sends a message; without a socket server the send fails. */
    public ListenableFuture<Void> send(WireMessage message) {
        sent.add(message);
        return Futures.immediateFailedFuture(new IllegalStateException(closed ? "dispatcher closed" : "not connected"));
    }

    /** The messages given to send, in order. */
    public List<WireMessage> getSentMessages() {
        return Collections.unmodifiableList(sent);
    }

    public boolean isRegistered(Class<?> type) {
        return handlers.containsKey(type);
    }

    public void close() {
        closed = true;
        handlers.clear();
        if (callListener != null) {
            callListener.onDisconnected();
        }
    }
}
