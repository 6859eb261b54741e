/*
 * Requests trying a look by GUID; the acknowledgement always uses the CONTROL ack action, echoes
 * the GUID and carries the given error code.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;

public class TryLookMessage extends BaseMessage {
    public String guid;

    @Override
    public BaseMessage createAck(int errCode) {
        final TryLookMessage msg = new TryLookMessage();
        msg.action = MessageHelper.Action.CONTROL.ack;
        msg.guid = guid;
        msg.errorCode = errCode;
        return msg;
    }
}
