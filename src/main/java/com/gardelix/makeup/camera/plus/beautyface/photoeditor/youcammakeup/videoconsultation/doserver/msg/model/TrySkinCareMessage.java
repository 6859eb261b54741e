/*
 * Requests trying a skin-care product by ID; the acknowledgement uses the CONTROL ack action,
 * echoes the product ID and carries the given error code.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;

public class TrySkinCareMessage extends BaseMessage {
    /**
     * Brand and product pair, also embedded in TeachModeMessage to report or apply skin care.
     */
    @com.pf.common.annotation.ConsultationAnnotation
    public static class SkinCareInfo {
        public String brandId;
        public String prodId;
    }

    public String prodId;

    @Override
    public BaseMessage createAck(int errCode) {
        final TrySkinCareMessage msg = new TrySkinCareMessage();
        msg.action = MessageHelper.Action.CONTROL.ack;
        msg.prodId = prodId;
        msg.errorCode = errCode;
        return msg;
    }
}
