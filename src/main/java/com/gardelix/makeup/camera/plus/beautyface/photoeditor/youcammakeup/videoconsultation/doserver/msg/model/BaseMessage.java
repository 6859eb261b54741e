/*
 * Base for consultation messages carrying an action and an error code; each subclass builds its
 * own acknowledgement reply.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model;

import ycl.socket.msg.JsonCodec;

@com.pf.common.annotation.ConsultationAnnotation
public abstract class BaseMessage {
    public String action;
    public int errorCode;

    abstract public BaseMessage createAck(final int errCode);

    @Override
    public final String toString() {
        // Renders every public field of the concrete message as JSON through the shared codec.
        return JsonCodec.GSON.toJson(this);
    }
}
