/*
 * Parses one incoming JSON batch with Gson into a timestamp and a list of wire envelopes, then
 * exposes those envelopes for iteration; instances come only from parse.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.CollectionUtils;

import java.io.InvalidObjectException;
import java.util.Collections;
import java.util.List;

import ycl.socket.msg.JsonCodec;
import ycl.socket.msg.model.Envelope;

@ConsultationAnnotation
@SuppressWarnings({"unused"})
public final class MessagePack {
    // boxed so the compiler does not inline the value that Gson writes
    @SerializedName("timestamp")
    public final long timeMs = Long.valueOf(Long.MIN_VALUE).longValue();
    // Gson keeps this empty list when the JSON has no "message" key, so getMessages yields
    // nothing.
    private final List<Envelope.WireEnvelope> message = Collections.emptyList();

    private MessagePack() {}

    public static MessagePack parse(String msg) throws InvalidObjectException {
        try {
            return JsonCodec.GSON.fromJson(msg, MessagePack.class);
        } catch (com.google.gson.JsonSyntaxException e) {
            throw new InvalidObjectException("invalid JSON");
        }
    }

    Iterable<? extends Envelope<?>> getMessages() {
        return CollectionUtils.concat(message);
    }

    @Override
    public String toString() {
        // Labelled JSON of the batch, for logging.
        return "\"MessagePack\":" + JsonCodec.GSON.toJson(this);
    }
}
