// Replacement client of the consultation socket server: connects to the system property
// doserver.socket.url (tcp://HOST:PORT; unset = not connected, sends fail), writes one JSON
// Envelope per line and hands each received line's envelope to its handler on the main thread.
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg;

import android.os.Handler;
import android.os.Looper;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc.callback.CallListener;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import ycl.socket.SocketClient;
import ycl.socket.msg.JsonCodec;
import ycl.socket.msg.model.Envelope;
import ycl.socket.msg.model.WireMessage;

/** Sends the call's messages to the other side and hands received envelopes to their handlers. */
public class MessageDispatcher {
    /**
     * Read once per dispatcher; a value that isn't tcp with a host and a positive port leaves the
     * dispatcher unconnected.
     */
    public static final String SOCKET_URL_PROPERTY = "doserver.socket.url";

    /**
     * Only routes decoded envelopes to the registered handlers; all socket input and output is
     * done in this class.
     */
    private final SocketClient client = new SocketClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the connect first and then every send, so sends queue behind the connect and
     * go out in the order they were called.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("doserver-socket-%d").build());
    private final URI uri;
    private CallListener callListener;
    private DoNetworkCall.MsgOffset offset;
    /**
     * closed and socket are read by the writer, reader and calling threads, which is why both are
     * volatile.
     */
    private volatile boolean closed;
    private volatile Socket socket;
    private Writer out;
    /**
     * Touched only on the writer thread; the first envelope sent gets 1.
     */
    private long seq;

    public MessageDispatcher() {
        uri = socketUri();
        if (uri != null) {
            // The connect runs on the writer thread, so a send made right after construction waits
            // for it instead of finding no socket.
            writer.execute(this::connect);
        }
    }

    private static URI socketUri() {
        try {
            URI uri = URI.create(System.getProperty(SOCKET_URL_PROPERTY, ""));
            return "tcp".equals(uri.getScheme()) && uri.getHost() != null && uri.getPort() > 0 ? uri : null;
        } catch (IllegalArgumentException e) {
            // A malformed value is treated like a missing one.
            return null;
        }
    }

    /** On the writer thread: opens the socket and starts the reader. */
    private void connect() {
        try {
            Socket s = new Socket(uri.getHost(), uri.getPort());
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            socket = s;
            // Handles a close that raced the connect: the new socket is closed at once and no
            // reader starts.
            if (closed) {
                s.close();
                return;
            }
            // Reads run on their own daemon thread so the writer thread stays free for sends.
            Thread reader = new Thread(() -> read(s), "doserver-socket-reader");
            reader.setDaemon(true);
            reader.start();
        } catch (Exception e) {
            // A failed connect leaves socket null, so every later send fails with not connected;
            // no retry is made.
            socket = null;
        }
    }

    private void read(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Blank lines are skipped without being decoded.
                if (line.trim().isEmpty()) {
                    continue;
                }
                final Envelope.WireEnvelope envelope;
                try {
                    envelope = JsonCodec.GSON.fromJson(line, Envelope.WireEnvelope.class);
                } catch (RuntimeException e) {
                    continue; // Not an envelope: skip the line.
                }
                // Dispatch is posted to the main thread, so handlers run there in the order the
                // lines arrived.
                mainHandler.post(() -> client.dispatch(envelope));
            }
        } catch (Exception e) {
            // The socket was closed or failed: stop reading.
        }
        // End of stream or a read error reports a disconnect only when close wasn't the cause,
        // because close reports its own.
        if (!closed) {
            mainHandler.post(() -> {
                // Checked again on the main thread, since close may have run between the post and
                // its execution.
                if (!closed && callListener != null) {
                    callListener.onDisconnected();
                }
            });
        }
    }

    public <T> void register(Class<T> type, SocketClient.MessageHandler<T> handler) {
        client.register(type, handler);
    }

    public void setCallListener(CallListener callListener) {
        this.callListener = callListener;
    }

    public CallListener getCallListener() {
        return callListener;
    }

    /** Where in the call's message stream to resume. */
    public void sendOffset(DoNetworkCall.MsgOffset offset) {
        // Only stored for getOffset; this method writes nothing to the socket.
        this.offset = offset;
    }

    public DoNetworkCall.MsgOffset getOffset() {
        return offset;
    }

    /** Writes the message as one envelope line; the future succeeds once the line is written. */
    public ListenableFuture<Void> send(WireMessage message) {
        // Fails at once, without queueing, when the dispatcher is closed or no usable URL was
        // configured.
        if (closed || uri == null) {
            return Futures.immediateFailedFuture(new IllegalStateException(closed ? "dispatcher closed" : "not connected"));
        }
        final SettableFuture<Void> future = SettableFuture.create();
        try {
            writer.execute(() -> {
                try {
                    // Checked again on the writer thread: the connect may have failed, or close
                    // may have come after the send was queued.
                    if (closed || socket == null) {
                        throw new IllegalStateException(closed ? "dispatcher closed" : "not connected");
                    }
                    Envelope.WireEnvelope envelope = new Envelope.WireEnvelope();
                    // Example: three sends get seq 1, 2 and 3; a send that fails while writing
                    // still uses up its number.
                    envelope.seq = ++seq;
                    envelope.timestamp = System.currentTimeMillis();
                    envelope.data = message;
                    // One JSON object per newline-terminated line, which matches the reader's
                    // line-by-line decoding.
                    out.write(JsonCodec.GSON.toJson(envelope) + "\n");
                    out.flush();
                    future.set(null);
                } catch (Exception e) {
                    future.setException(e);
                }
            });
        } catch (RejectedExecutionException e) {
            // After close has shut the writer down, execute rejects the task, and the future fails
            // the same way as any other send after close.
            future.setException(new IllegalStateException("dispatcher closed"));
        }
        return future;
    }

    public void close() {
        // closed is set first so the reader's exit and any queued sends see it, and then neither
        // report nor write.
        closed = true;
        client.close();
        // shutdown still runs the sends already queued; they then fail on the closed check.
        writer.shutdown();
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignored) {
                // Already closed.
            }
        }
        if (callListener != null) {
            // The listener is told directly on the calling thread here, not posted to the main
            // thread like the reader's report.
            callListener.onDisconnected();
        }
    }
}
